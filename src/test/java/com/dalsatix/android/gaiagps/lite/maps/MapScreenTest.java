/*
 * Robolectric tests that drive the map screen through its user-facing jobs. Each test opens
 * MapActivity with an intent, then works its views, menus, dialogs and touch events, and feeds it
 * simulated location, sensor and connectivity input. Assertions check the map component, saved
 * preferences, toasts and database rows. Services are started once for the class; each test's
 * setup mounts storage, grants location permissions, clears the process-wide last fix and binds
 * the track recording service. Helpers advance the main looper clock and poll with real sleeps for
 * background searches, POI fetches and tile downloads. Several tests change static
 * ApplicationGlobals fields and restore them so later tests start clean.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.webkit.WebView;
import android.widget.EditText;
import android.location.LocationManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.maps.view.CompassView;
import com.dalsatix.android.gaiagps.lite.maps.view.WaypointOverlay;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.maps.search.MapSearchSuggestionProvider;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;
import com.renvinor.BasicMapComponent;
import com.renvinor.components.MapPos;
import com.renvinor.components.WgsPoint;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.dalsatix.android.gaiagps.lite.Launch;

import server.OutsideServices;

/** The map screen's jobs, each begun as Home begins them: an intent to MapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Handle returned by Launch.startServices, held for the whole class and handed back to
     * Launch.stopServices after the last test.
     */
    private static OutsideServices sServices;
    private Application mApp;
    /**
     * Set by open on each call; tests use it to pause, resume or deliver new intents to the same
     * activity, and mActivity holds that activity.
     */
    private ActivityController<MapActivity> mController;
    private MapActivity mActivity;

    @BeforeClass
    public static void startServices() throws Exception {
        // Set before the services start, so any AWT use inside them runs without a display.
        System.setProperty("java.awt.headless", "true");
        sServices = Launch.startServices();
    }

    @AfterClass
    public static void stopServices() {
        Launch.stopServices(sServices);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every test starts with storage mounted; the no-SD-card test overrides this after setup
        // and before it opens the map.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both location permissions are granted so the activity can register for fixes without a
        // permission prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a fresh process: no fix known yet
        ApplicationGlobals.sLastKnownLocation = null;
        // A real TrackRecordingService is created, and its binder is registered for that component
        // name, so the activity's bindService call connects to it.
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TrackRecordingService.class), service.onBind(null));
    }

    @After
    public void forgetFix() {
        // the fix is process-wide: other tests begin without one
        ApplicationGlobals.sLastKnownLocation = null;
    }

    private MapFragment open(Intent intent) {
        // The caller's action and extras are kept; only the target class is set, so an empty
        // intent opens the plain map.
        intent.setClass(mApp, MapActivity.class);
        // setup() runs create, start, resume and makes the window visible, so views have sizes
        // before any touch is sent.
        mController = Robolectric.buildActivity(MapActivity.class, intent).setup();
        mActivity = mController.get();
        // Two seconds of looper time let posted start-up work and first draws run before the map
        // fragment is read.
        idle(2);
        return mActivity.getMapFragment();
    }

    /**
     * The argument is multiplied by 1000, so it counts seconds of main-looper time: idle(5) runs
     * every task due in the next 5000 ms, and idle(0) runs only what is already due.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis * 1000L));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so each call is a separate instant; a long press
        // is made by idling between the DOWN and UP calls.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled after dispatch, so the view must not keep a reference to it.
        e.recycle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The GPS reports a fix. */
    private void fix(double lat, double lon) {
        // The fix comes from the GPS provider, with 250 m altitude and 5 m accuracy, so the
        // altitude panel has a value to show.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(250);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Current wall-clock and elapsed-realtime stamps make the fix look fresh rather than
        // stale.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager delivers the fix to the registered listeners, and idle(1)
        // lets the map and panels handle it.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1);
    }

    private void chooseInDialog(int item) {
        // Clicks the list item at that index in the most recent dialog, so the dialog must already
        // be showing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(1);
    }

    /** Types into the waypoint overlay's fields by id, then saves it. */
    private void enterWaypoint(String title, Object... idsAndTexts) {
        ((EditText) mActivity.findViewById(R.id.title)).setText(title);
        // Arguments come in pairs of a view id (Integer) and its text (String); an odd count ends
        // with an index error, and wrong types raise a cast error.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) mActivity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // The save click follows the typed fields, so its handler reads the final values.
        mActivity.findViewById(R.id.button_save).performClick();
        idle(1);
    }

    /** The saved waypoint's pin on the map and its row. */
    private Place waypoint(BasicMapComponent c, String title, double lat, double lon, double within) {
        // Returns the first pin whose label matches the title exactly; places with an id of zero
        // or less, such as search pins, are skipped.
        for (Place place : c.getAllPlaces()) {
            if (place.getId() > 0 && title.equals(place.getLabel().getLabel())) {
                // The place id is the database row id, so the pin and its stored title and
                // coordinates are checked together, with coordinates within the given tolerance.
                MapDownloadInfo row = MapUtils.getMapDownloadInfo(place.getId(), null, null);
                assertEquals(title, row.mTitle);
                assertEquals(lat, row.mLatitude, within);
                assertEquals(lon, row.mLongitude, within);
                return place;
            }
        }
        // No matching pin fails the test rather than returning null.
        throw new AssertionError("no waypoint " + title);
    }

    /** Picks the row of the latest list dialog that reads as the string given. */
    private void choose(int stringId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their displayed text against the resolved string, so the test does
        // not depend on row order.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (mApp.getString(stringId).equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                idle(1);
                return;
            }
        }
        // A missing row fails the test and names the string that was sought.
        throw new AssertionError("no " + mApp.getString(stringId));
    }

    /** The place of that name once the background fetches have put it on the map, or null. */
    private static Place awaitPlace(BasicMapComponent c, String name) throws InterruptedException {
        // Up to 100 rounds of a 50 ms real sleep plus 100 ms of looper time: about 5 s of real
        // time before null, which is why an expected absence makes a test slow.
        for (int i = 0; i < 100; i++) {
            for (Place place : c.getAllPlaces()) {
                if (name.equals(place.getLabel().getLabel())) {
                    return place;
                }
            }
            // The real sleep lets background threads finish their fetches, and the looper idle
            // then runs the results they posted to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /** Waits for the background work (search, POI fetches) to post its result, then for the map to settle. */
    private static void await(String toastText) throws InterruptedException {
        // Polls up to 100 times, 50 ms each, until the latest toast reads as expected; if it never
        // does, the loop just ends and later assertions decide.
        for (int i = 0; i < 100 && !toastText.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // One more second lets the map finish moving after the result toast.
        idle(1);
    }

    private static void assertCentre(BasicMapComponent c, double lat, double lon) {
        // A tolerance of 1e-3 degrees, about 100 m of latitude, absorbs rounding in the map's
        // pixel-based centre.
        assertEquals(lat, c.getMiddlePoint().getLat(), 1e-3);
        assertEquals(lon, c.getMiddlePoint().getLon(), 1e-3);
    }

    /** Draws the map until the tile under its centre has been fetched into the file cache. */
    private boolean centreTileCached(MapFragment map) throws InterruptedException {
        BasicMapComponent c = map.getMapComponent();
        // The centre is converted to map pixel coordinates at the current zoom, the same scale
        // that tile paths are built from.
        MapPos pos = map.getMapSource().wgsToMapPos(c.getMiddlePoint().toInternalWgs(), c.getZoom());
        // pos.getX() / 256 * 256 rounds down to the tile's top-left corner when coordinates are
        // integers: x = 1000 gives 768, the tile spanning 768 to 1023.
        String key = map.getMapSource().buildPath(pos.getX() / 256 * 256, pos.getY() / 256 * 256, c.getZoom());
        // A second cache object is opened on the same GaiaGPS/Cache directory under external
        // storage, so contains() sees files the map wrote.
        FastAndroidFileSystemCache cache = new FastAndroidFileSystemCache(mApp, "network_cache",
                new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Cache"), 50, true);
        // Up to 50 rounds of draw, a 100 ms sleep and a looper idle: about 5 s before returning
        // false, which is how the offline case shows no fetch.
        for (int i = 0; i < 50 && !cache.contains(key); i++) {
            // a canvas without a bitmap: Robolectric's legacy canvas records the drawing
            map.getMapView().draw(new Canvas());
            Thread.sleep(100);
            idle(0);
        }
        return cache.contains(key);
    }

    @Test
    public void mapShowsTilesOfTheChosenSourceAndPansAndZooms() throws Exception {
        // An empty intent opens the map at its start-up centre and zoom: zoom 10 at latitude
        // 40.4406.
        MapFragment map = open(new Intent());
        BasicMapComponent c = map.getMapComponent();
        assertEquals(map.getMapSource().getDisplayName(), text(R.id.title_text));
        assertEquals(10, c.getZoom());
        assertEquals(40.4406, c.getMiddlePoint().getLat(), 1e-3);
        assertTrue(centreTileCached(map));

        // drag the map to the left: the centre moves east
        View view = map.getMapView();
        double lon = c.getMiddlePoint().getLon();
        // The DOWN, MOVE and UP sequence drags 100 px to the left, which should bring land to the
        // east into the centre.
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        idle(1);
        assertTrue(c.getMiddlePoint().getLon() > lon);

        // the zoom controls shown on touch zoom in and tell the level
        View zoomIn = mActivity.findViewById(R.id.zoom_controls)
                .findViewById(mApp.getResources().getIdentifier("zoomIn", "id", "android"));
        // A tap with no movement makes the zoom controls appear before the button is clicked.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.zoom_controls).getVisibility());
        zoomIn.performClick();
        // Five seconds cover the zoom animation and the toast.
        idle(5);
        assertEquals(11, c.getZoom());
        assertEquals(mApp.getString(R.string.toast_zoom_level, 11), ShadowToast.getTextOfLatestToast());
        assertTrue(centreTileCached(map));

        // a double tap zooms in at the point tapped
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 60, 60);
            touch(view, MotionEvent.ACTION_UP, 60, 60);
        }
        idle(1);
        assertEquals(12, c.getZoom());

        // the scale bar is drawn on the map
        Canvas canvas = new Canvas();
        view.draw(canvas);
        // The scale bar's label is taken to be the last text drawn; at zoom 12 it reads 5 km.
        String scale = shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text;
        assertEquals("5 " + mApp.getString(R.string.unit_km), scale);
    }

    @Test
    public void searchCentresThePlaceOrTypedPointAndKeepsTheQuery() throws Exception {
        // The search intent is delivered at creation, so the query runs while the screen opens.
        MapFragment map = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Denver"));
        BasicMapComponent c = map.getMapComponent();
        // Waits for the geocoder's success toast with the found name, then checks that the map
        // centre and the first pin match Denver.
        await(mApp.getString(R.string.success_found, "Denver, Colorado"));
        assertCentre(c, 39.7392, -104.9903);
        assertEquals("Denver, Colorado", c.getAllPlaces()[0].getLabel().getLabel());

        // The suggestion provider is queried with the prefix den, and the earlier query should
        // come back in the SUGGEST_COLUMN_QUERY column.
        Cursor cursor = mApp.getContentResolver().query(Uri.parse("content://"
                + MapSearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/den"),
                null, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals("Denver", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        cursor.close();

        // newIntent sends a second search to the running activity; a pair of decimal numbers is
        // taken as coordinates and centred after one idle, with no background search.
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "-33.5, 151.25"));
        idle(1);
        assertCentre(c, -33.5, 151.25);
        assertEquals(mApp.getString(R.string.success_found, "-33.5, 151.25"), ShadowToast.getTextOfLatestToast());

        // An unknown name raises the not-found toast and leaves the centre where the previous
        // search put it.
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Atlantis"));
        await(mApp.getString(R.string.failure_not_found));
        assertCentre(c, -33.5, 151.25);

        // an address with numbers round its comma is searched, not taken for a point
        ShadowToast.reset();
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "12 Main St, Springfield 62704"));
        await(mApp.getString(R.string.failure_not_found));
        assertCentre(c, -33.5, 151.25);
    }

    @Test
    public void waypointsAreCreatedByLongPressButtonAndMenuInEachCoordinateFormat() throws Exception {
        MapFragment map = open(new Intent());
        BasicMapComponent c = map.getMapComponent();
        View view = map.getMapView();

        // long press, drop pin, decimal coordinates typed: the map follows them
        touch(view, MotionEvent.ACTION_DOWN, 150, 150);
        // Holding for two seconds between DOWN and UP passes the long-press threshold, which opens
        // the mark-waypoint dialog.
        idle(2);
        touch(view, MotionEvent.ACTION_UP, 150, 150);
        assertEquals(mApp.getString(R.string.dialog_title_mark_waypoint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        chooseInDialog(WaypointOverlay.OPTION_DROP_PIN);
        ((EditText) mActivity.findViewById(R.id.lat)).setText("38.8895");
        ((EditText) mActivity.findViewById(R.id.lon)).setText("-77.0353");
        // Five seconds after the fields change, the map has moved to the typed point.
        idle(5);
        assertCentre(c, 38.8895, -77.0353);
        enterWaypoint("Mall", R.id.lat, "38.8895", R.id.lon, "-77.0353");
        assertEquals(mApp.getString(R.string.toast_waypoint_created), ShadowToast.getTextOfLatestToast());
        waypoint(c, "Mall", 38.8895, -77.0353, 1e-4);
        // The save button is gone, so saving closed the waypoint overlay.
        assertFalse(mActivity.findViewById(R.id.button_save).isShown());

        // the same title again is refused
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        chooseInDialog(WaypointOverlay.OPTION_DROP_PIN);
        // A title that differs only in case from Mall is refused, so the duplicate check ignores
        // case.
        enterWaypoint("mall", R.id.lat, "10", R.id.lon, "10");
        assertEquals(mApp.getString(R.string.error_download_waypoint_duplicate_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(MapUtils.isDuplicateMapTitle(mApp, "10", -1, 2));
        // Cancel closes the refused overlay before the next entry opens a new one.
        mActivity.findViewById(R.id.button_cancel).performClick();

        // the other coordinate formats of the setting (DDM before DMS: the first view found holds an id)
        Object[][] entries = {
            {2, R.id.lat_deg, "38", R.id.lat_min, "53.37", R.id.lon_deg, "-77", R.id.lon_min, "2.118"},
            {1, R.id.lat_deg, "38", R.id.lat_min, "53", R.id.lat_sec, "22.2", R.id.lon_deg, "-77", R.id.lon_min, "2", R.id.lon_sec, "7.08"},
            {3, R.id.zone, "18", R.id.easting, "323478", R.id.northing, "4306483"},
            {4, R.id.mgrs, "18S UJ 23478 06483"}};
        // Each row's first item is the coordinate-format setting, and the rest are id and text
        // pairs. Arrays.copyOfRange drops that first item, and every row must save at 38.8895,
        // -77.0353 within 1e-4.
        for (Object[] entry : entries) {
            ApplicationGlobals.sPreferredCoordinateType = (Integer) entry[0];
            mActivity.findViewById(R.id.btn_create_waypoint).performClick();
            chooseInDialog(WaypointOverlay.OPTION_DROP_PIN);
            enterWaypoint("Format " + entry[0], java.util.Arrays.copyOfRange(entry, 1, entry.length));
            waypoint(c, "Format " + entry[0], 38.8895, -77.0353, 1e-4);
        }
        // The setting is static and process-wide, so it is reset for later tests.
        ApplicationGlobals.sPreferredCoordinateType = 0;

        // near me and my location need a fix
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        // Without a fix, near me only raises the retrieving toast; the fix that follows lets the
        // second try open the overlay.
        chooseInDialog(WaypointOverlay.OPTION_DROP_PIN_NEAR_ME);
        assertEquals(mApp.getString(R.string.toast_retrieving_current_loc), ShadowToast.getTextOfLatestToast());
        fix(47.6062, -122.3321);
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        chooseInDialog(WaypointOverlay.OPTION_DROP_PIN_NEAR_ME);

        // An empty title makes the save use the title field's hint, and the hint is read back to
        // find the pin.
        enterWaypoint("", new Object[0]);
        String hint = ((EditText) mActivity.findViewById(R.id.title)).getHint().toString();
        // the pin marks the fix to a pixel or two
        waypoint(c, hint, 47.6062, -122.3321, 2e-3);

        // my location is saved at once, under a new timestamped title, and the map stays
        fix(47.61, -122.34);
        // titles are timestamped to the second: wait until the next one differs from the last
        String title = mApp.getString(R.string.msg_mark_waypoint_title_hint);
        // Waits up to 40 × 50 ms = 2 s for the timestamped hint to change, so the next save does
        // not collide with the previous title.
        for (int i = 0; i < 40 && MapUtils.getSavedMapTitleHint(title).equals(hint); i++) {
            Thread.sleep(50);
        }
        // The centre is recorded before the menu click, so the check can show that saving my
        // location did not move the map.
        WgsPoint centre = c.getMiddlePoint();
        shadowOf(mActivity).clickMenuItem(R.id.menu_waypoints_drop_pin_save_my_location);
        idle(1);
        assertEquals(mApp.getString(R.string.toast_waypoint_created), ShadowToast.getTextOfLatestToast());
        Place last = c.getAllPlaces()[0];
        // The newest pin is the one with the highest id, since ids grow with each insert.
        for (Place place : c.getAllPlaces()) {
            last = place.getId() > last.getId() ? place : last;
        }
        assertTrue(last.getLabel().getLabel().startsWith("Waypoint "));
        // A tolerance of 1e-9 shows the pin holds the fix's exact coordinates, with no pixel
        // rounding.
        waypoint(c, last.getLabel().getLabel(), 47.61, -122.34, 1e-9);
        assertCentre(c, centre.getLat(), centre.getLon());
    }

    @Test
    public void eachMapSourceChosenFromTheTitleShowsItsTiles() throws Exception {
        MapFragment map = open(new Intent());
        // Display names and source ids are parallel arrays: index i in one matches index i in the
        // other.
        String[] names = MapSourceFactory.getMapSourceDisplayNames(mApp);
        String[] ids = MapSourceFactory.getMapSourceValues(mApp);
        // one source of each class: EarthNC, EPSG:4326, EPSG:3785
        for (int i : new int[] {4, 3, 0}) {
            // Tapping the title opens the map-source list, and clicking row i switches the source.
            mActivity.findViewById(R.id.title_view).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mApp.getString(R.string.pref_dialog_title_map_source), shadowOf(dialog).getTitle());
            shadowOf(dialog).clickOnItem(i);
            idle(4);
            assertEquals(names[i], text(R.id.title_text));
            assertEquals(Integer.parseInt(ids[i]), map.getMapSource().getSourceId());
            // The choice is stored as the id string under global.map.source.
            assertEquals(ids[i], ApplicationGlobals.sSharedPreferences.getString("global.map.source", null));
            // The source name is the failure message, so a failed fetch reports which source
            // failed.
            assertTrue(names[i], centreTileCached(map));
        }
    }

    @Test
    public void poiLayersAreSelectedShownAndHiddenAndAPoiOpensItsPage() throws Exception {
        // The last position and zoom are saved before the map opens, so it starts at zoom 17 over
        // the dock; commit() writes them synchronously.
        ApplicationGlobals.sSharedPreferences.edit().putFloat("global.last.lat", 38.9767f)
                .putFloat("global.last.lon", -76.4858f).putInt("global.last.zoom", 17).commit();
        MapFragment map = open(new Intent());
        BasicMapComponent c = map.getMapComponent();
        // No POI layer is selected yet, so the dock must not appear even after the full wait.
        assertNull(awaitPlace(c, "Annapolis City Dock"));

        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_poi_select);
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // The third row of the layer list is camping, so the list order is fixed.
        assertEquals(mApp.getString(R.string.label_poi_camping), shadowOf(select).getItems()[2].toString());
        // The positive button, with the default checks, selects every layer, stored as 0,1,2,3,4.
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("0,1,2,3,4", ApplicationGlobals.sSharedPreferences.getString("poi.select", null));
        Place dock = awaitPlace(c, "Annapolis City Dock");
        assertTrue(dock instanceof AbstractPOIPlace);
        assertNotNull(awaitPlace(c, "Annapolis Harbor Marina"));
        assertNotNull(awaitPlace(c, "Annapolis Yacht Basin"));

        // tap the POI, then its balloon: the popup shows its page
        View view = map.getMapView();
        // The dock sits at the map centre, so a tap at the view's middle hits it.
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(1);
        // A draw after the tap lays out the balloon, so its height can be read.
        view.draw(new Canvas());
        // The balloon sits above the pin: centre y, minus the icon's anchor height at zoom 17,
        // minus half the balloon height, gives the balloon's middle.
        int balloon = y - dock.getIcon().getAnchorY(17) - mActivity.findViewById(R.id.baloon_view).getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, balloon);
        touch(view, MotionEvent.ACTION_UP, x, balloon);
        idle(2);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_title_poi), shadowOf(popup).getTitle());
        assertEquals("Annapolis City Dock", ((TextView) popup.findViewById(R.id.baloon_heading)).getText().toString());
        WebView page = (WebView) popup.findViewById(R.id.dialog_snippet);
        // The POI page is checked through the data last loaded into the WebView.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<b>Annapolis City Dock</b><br/>Transient slips"));
        // Cancelling the popup means the next latest dialog is the layer list.
        popup.cancel();

        // show none: the POIs go
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_poi_select);
        // The neutral button clears every layer, stored as an empty string, and removes all POI
        // places.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(2);
        assertEquals("", ApplicationGlobals.sSharedPreferences.getString("poi.select", null));
        for (Place place : c.getAllPlaces()) {
            assertFalse(place.getLabel().getLabel(), place instanceof AbstractPOIPlace);
        }
    }

    @Test
    public void belowZoom13EarthNcLeavesItsMarkersOff() throws Exception {
        // Saving zoom 12 opens the map below 13.
        ApplicationGlobals.sSharedPreferences.edit().putFloat("global.last.lat", 38.98f)
                .putFloat("global.last.lon", -76.47f).putInt("global.last.zoom", 12).commit();
        MapFragment map = open(new Intent());
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_poi_select);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the marker would come in the same batch as the anchorage
        assertNotNull(awaitPlace(map.getMapComponent(), "Spa Creek Anchorage"));
        for (Place place : map.getMapComponent().getAllPlaces()) {
            assertFalse(place.getLabel().getLabel().equals("Severn River Light"));
        }
    }

    @Test
    public void myLocationAndFollowMeCentreTheFixAndThePanelsTellIt() throws Exception {
        MapFragment map = open(new Intent());
        BasicMapComponent c = map.getMapComponent();
        // Before any fix, the message panel shows locating.
        assertEquals(mApp.getString(R.string.msg_locating), text(R.id.label_message));
        // no footer panels or handles before a fix
        assertShown(false, R.id.loc_info_panel, R.id.alt_info_panel, R.id.waypoint_guidance_info_panel,
                R.id.btn_footer_show_all_handle, R.id.btn_footer_handle);
        // Asking for my location without a fix only raises a toast and leaves a request pending.
        shadowOf(mActivity).clickMenuItem(R.id.menu_mylocation);
        assertEquals(mApp.getString(R.string.toast_retrieving_current_loc), ShadowToast.getTextOfLatestToast());

        // the first fix: the panels tell it and the pending request centres it
        fix(40.5, -80.1);
        // With the fix, the message panel hides and the location and altitude panels show the text
        // that UnitUtils builds from the stored last fix.
        assertFalse(mActivity.findViewById(R.id.message_panel).isShown());
        assertEquals(UnitUtils.getLocationMessage(ApplicationGlobals.sLastKnownLocation), text(R.id.loc_message));
        assertEquals(UnitUtils.getAltitudeMessage(ApplicationGlobals.sLastKnownLocation), text(R.id.alt_message));
        assertShown(true, R.id.loc_info_panel, R.id.alt_info_panel, R.id.btn_footer_show_all_handle, R.id.btn_footer_handle);
        assertShown(false, R.id.waypoint_guidance_info_panel);
        // Closing the altitude panel hides only that panel.
        mActivity.findViewById(R.id.alt_info_panel).findViewById(R.id.btn_close).performClick();
        assertShown(false, R.id.alt_info_panel);
        assertCentre(c, 40.5, -80.1);
        // WgsPoint takes longitude first: (-79.9, 40.4) is latitude 40.4, longitude -79.9.
        c.setMiddlePoint(new WgsPoint(-79.9, 40.4));
        idle(5);
        // Without a pending request or follow-me, a new fix does not move the map.
        fix(40.51, -80.11);
        assertCentre(c, 40.4, -79.9);
        shadowOf(mActivity).clickMenuItem(R.id.menu_mylocation);
        idle(1);
        assertCentre(c, 40.51, -80.11);

        // follow me keeps the map on each fix until the map is dragged
        mActivity.findViewById(R.id.btn_mylocation_disabled).performClick();
        idle(1);
        assertEquals(mApp.getString(R.string.toast_tracking_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.findViewById(R.id.btn_mylocation_enabled).isShown());
        fix(40.6, -80.2);
        assertCentre(c, 40.6, -80.2);
        View view = map.getMapView();
        // A drag while following turns follow-me off, and the next fix leaves the dragged centre
        // in place.
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        idle(1);
        assertEquals(mApp.getString(R.string.toast_tracking_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.findViewById(R.id.btn_mylocation_disabled).isShown());
        WgsPoint dragged = c.getMiddlePoint();
        fix(40.7, -80.3);
        assertCentre(c, dragged.getLat(), dragged.getLon());
    }

    private void assertShown(boolean shown, int... ids) {
        // Each failure names the view's resource entry, so the message shows which panel was
        // wrong.
        for (int id : ids) {
            assertEquals(mApp.getResources().getResourceEntryName(id), shown, mActivity.findViewById(id).isShown());
        }
    }

    @Test
    public void theMarkerTakesTheFirstGpsFixAfterANetworkOneAndTheFixesStillComeAfterAGpsPause() throws Exception {
        MapFragment map = open(new Intent());
        // A network fix carries only coordinates, and the location marker still takes it.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(40.0);
        network.setLongitude(-80.0);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
        idle(1);
        assertEquals(40.0, map.getActiveLocationSource().getLocationMarker().getLocation().getLat(), 1e-6);
        // The first GPS fix after the network one replaces it on the marker.
        fix(40.5, -80.1);
        assertEquals(40.5, map.getActiveLocationSource().getLocationMarker().getLocation().getLat(), 1e-6);

        // paused and resumed from the title bar: the next fix reaches the panels again
        mActivity.findViewById(R.id.btn_2).performClick();
        mActivity.findViewById(R.id.btn_3).performClick();
        // After both title-bar clicks, a new fix still reaches the location panel.
        fix(40.6, -80.2);
        assertEquals(UnitUtils.getLocationMessage(ApplicationGlobals.sLastKnownLocation), text(R.id.loc_message));
    }

    @Test
    public void measureDistanceSumsTheTappedPoints() throws Exception {
        MapFragment map = open(new Intent());
        BasicMapComponent c = map.getMapComponent();
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_measure_distance);
        // The total label appears only once measure mode is on.
        TextView total = (TextView) mActivity.findViewById(R.id.label_distance);
        assertTrue(total.isShown());
        View view = map.getMapView();
        // Taps at x = 60, 160 and 260 on y = 200 drop three points, 100 px apart.
        for (int x = 60; x <= 260; x += 100) {
            touch(view, MotionEvent.ACTION_DOWN, x, 200);
            touch(view, MotionEvent.ACTION_UP, x, 200);
            idle(1);
        }
        Place[] places = c.getAllPlaces();
        assertEquals(3, places.length);
        // The third place's label carries the count 3.
        assertEquals(mApp.getString(R.string.label_place_with_count, 3), places[2].getLabel().getLabel());
        // 200 pixels at zoom 10 and latitude 40.48 (35 px above the centre): 200 x 116.2 m on the sphere
        assertEquals("Total: 23.2 km", total.getText().toString());

        View overlay = mActivity.findViewById(R.id.measure_distance_overlay);
        // Clear removes every measure point, and close hides the total.
        overlay.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, c.getAllPlaces().length);
        overlay.findViewById(R.id.btn_close).performClick();
        idle(1);
        assertFalse(total.isShown());
    }

    @Test
    public void compassFollowsTheSettingWhenTheMapComesBack() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the map opens, so the compass can register as their
        // listener when it starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        open(new Intent());
        CompassView compass = (CompassView) mActivity.findViewById(R.id.compass_view);
        assertTrue(compass.isShown());
        assertTrue(shadowOf(sensors).hasListener(compass));

        // Settings: compass off, then back to the map
        mController.pause();
        ApplicationGlobals.sSharedPreferences.edit().putBoolean("global.compass.visible", false).commit();
        ApplicationGlobals.sCompassVisible = false;
        mController.resume();
        idle(1);
        assertFalse(compass.isShown());
        assertFalse(shadowOf(sensors).hasListener(compass));
    }
    @Test
    public void filtersOfflineModeClearAndReload() throws Exception {
        // A coordinate search puts exactly one pin on the map.
        MapFragment map = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "40.45, -80.0"));
        BasicMapComponent c = map.getMapComponent();
        assertEquals(1, c.getAllPlaces().length);

        // image filters: night, then removed
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_filters_image);
        // Row 0 of the image-filter list sets filter 0 in the static field and the stored
        // preference.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(4);
        assertEquals(0, ApplicationGlobals.sImageFilter);
        assertEquals("0", ApplicationGlobals.sSharedPreferences.getString("global.image.filter", null));
        mActivity.findViewById(R.id.btn_more).performClick();
        // Removing all filters stores -1.
        choose(R.string.menu_filters_remove_all);
        idle(4);
        assertEquals("-1", ApplicationGlobals.sSharedPreferences.getString("global.image.filter", null));

        // offline: the title says so and no tile is fetched; online fetches again
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_app_mode_offline);
        assertEquals(mApp.getString(R.string.menu_app_mode_offline), text(R.id.title_desc));
        assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.offline.mode", false));
        // The map is moved to a new area, so its centre tile is not already cached and a fetch
        // would show.
        c.setMiddlePoint(new WgsPoint(-80.5, 40.9));
        idle(5);
        // In offline mode no fetch happens, and the check runs its full wait before returning
        // false.
        assertFalse(centreTileCached(map));
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_app_mode_online);
        // Going online hides the offline line under the title.
        assertFalse(mActivity.findViewById(R.id.title_desc).isShown());
        assertTrue(centreTileCached(map));

        // clear map takes the pin away
        c.setMiddlePoint(new WgsPoint(-80.0, 40.45));
        idle(5);
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_clear_map);
        assertEquals(0, c.getAllPlaces().length);

        // reload: the loading indicator shows while the map repaints
        mActivity.findViewById(R.id.btn_refresh).performClick();
        // Right after the click, both loading indicators show; four seconds later the fullscreen
        // one is gone.
        assertTrue(mActivity.findViewById(R.id.fullscreen_loading_indicator).isShown());
        assertTrue(mActivity.findViewById(R.id.title_refresh_progress).isShown());
        idle(4);
        assertFalse(mActivity.findViewById(R.id.fullscreen_loading_indicator).isShown());
        assertTrue(centreTileCached(map));
    }

    @Test
    public void networkLossIsToldOnceAndMapMoveBroadcastMovesTheMap() throws Exception {
        MapFragment map = open(new Intent());
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo up = cm.getActiveNetworkInfo();
        // A null active network with a connectivity broadcast simulates losing the connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        // The lost-connection dialog gives the cache figure of 50 as its format argument.
        assertEquals(mApp.getString(R.string.error_no_internet_only_cache, 50), shadowOf(lost).getMessage());
        lost.dismiss();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        // A second loss broadcast shows no new dialog, so the latest is still the dismissed one.
        assertEquals(lost, ShadowAlertDialog.getLatestAlertDialog());

        // regained: the map fetches its tiles again
        shadowOf(cm).setActiveNetworkInfo(up);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        assertTrue(centreTileCached(map));

        // The move broadcast carries lat and lon as double extras.
        mApp.sendBroadcast(new Intent("dalsatix.intent.action.MAP_MOVE").putExtra("lat", 47.6).putExtra("lon", -122.3));
        idle(1);
        assertCentre(map.getMapComponent(), 47.6, -122.3);
    }
    @Test
    public void aSavedMapOpensWithItsSourceCentreAndZoom() throws Exception {
        MapDownloadInfo area = new MapDownloadInfo("Bay", "", "", 1, 2, 37.8, -122.4, 12, 10, 13);
        // Inserting the row gives it the id that the view intent passes under id.
        MapUtils.addWaypointToDB(area);
        MapFragment map = open(new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW").putExtra("id", area.mId));
        BasicMapComponent c = map.getMapComponent();
        // The saved map opens on source 2, which also becomes the stored source preference, at
        // zoom 12 and the row's centre.
        assertEquals(2, map.getMapSource().getSourceId());
        assertEquals(map.getMapSource().getDisplayName(), text(R.id.title_text));
        assertEquals("2", ApplicationGlobals.sSharedPreferences.getString("global.map.source", null));
        assertEquals(12, c.getZoom());
        assertCentre(c, 37.8, -122.4);
        assertTrue(centreTileCached(map));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheActionBarListsTheSourcesAndTheMenuHoldsTheMapChoices() throws Exception {
        // The xlarge-land qualifier makes the app detect a Honeycomb tablet before the map opens.
        assertTrue(ApplicationGlobals.sHoneycombTablet);
        try {
            MapFragment map = open(new Intent());
            // the action bar does the jobs of the phone's title bar and buttons
            assertShown(false, R.id.title_container, R.id.btn_mylocation_disabled, R.id.btn_create_waypoint, R.id.btn_more);
            ActionBar bar = mActivity.getActionBar();
            assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
            assertEquals(0, bar.getSelectedNavigationIndex());
            Menu menu = shadowOf(mActivity).getOptionsMenu();
            assertTrue(menu.findItem(R.id.menu_follow_me_off).isVisible());
            assertTrue(menu.findItem(R.id.menu_app_mode_offline).isVisible());
            assertTrue(menu.findItem(R.id.menu_download).isVisible());

            // a source chosen from the list switches the map
            bar.setSelectedNavigationItem(1);
            idle(4);
            assertEquals(2, map.getMapSource().getSourceId());

            // the menu's map choices
            mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_app_mode_offline));
            assertTrue(ApplicationGlobals.sOfflineMode);
            assertTrue(menu.findItem(R.id.menu_offline_text).isVisible());
            mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_app_mode_online_text));
            assertFalse(ApplicationGlobals.sOfflineMode);
            assertFalse(menu.findItem(R.id.menu_offline_text).isVisible());
            mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_poi_show_all));
            assertEquals("0,1,2,3,4", ApplicationGlobals.sSharedPreferences.getString("poi.select", null));
            mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_poi_hide_all));
            assertEquals("", ApplicationGlobals.sSharedPreferences.getString("poi.select", null));

            // the handle hides and shows the action bar; home closes the map
            mActivity.findViewById(R.id.btn_bar_handle).performClick();
            idle(1);
            assertFalse(bar.isShowing());
            mActivity.findViewById(R.id.btn_bar_handle).performClick();
            idle(1);
            assertTrue(bar.isShowing());
            // Home finishes the activity.
            shadowOf(mActivity).clickMenuItem(android.R.id.home);
            assertTrue(mActivity.isFinishing());
        } finally {
            // The flag is static, so it is cleared even if an assertion fails, and later tests
            // start in phone layout.
            ApplicationGlobals.sHoneycombTablet = false;
        }
    }

    @Test
    public void withoutAnSdCardTheMapSaysSoAndKeepsTilesInMemory() throws Exception {
        // Storage is removed after setUp mounted it, so the map opens without a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MapFragment map = open(new Intent());
        assertEquals(mApp.getString(R.string.error_sd_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Nothing is written to the file cache; drawing still puts tile bitmaps on the canvas,
        // kept in memory.
        assertFalse(centreTileCached(map));
        Canvas canvas = new Canvas();
        map.getMapView().draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("Bitmap for "));

        // the cache cleared in Settings meanwhile: the map comes back
        mController.pause();
        // A resume after the cache was cleared resets the flag.
        ApplicationGlobals.sCacheCleared = true;
        mController.resume();
        assertFalse(ApplicationGlobals.sCacheCleared);
    }
}
