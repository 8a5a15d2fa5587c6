/*
 * Robolectric tests that drive the map screen through its waypoint features: showing or hiding
 * saved waypoints, a pin's popup (rename, open in a maps app, directions, delete), guidance to a
 * pin, waypoints sent by intent, saving a POI, and the drop-a-pin form. Each test seeds rows with
 * addWaypoint, opens MapActivity through open, then acts with touch, choose and the popup helpers
 * and checks the database, the pins, dialogs and started intents. idle advances the main looper in
 * 100 ms steps with short real sleeps, so background queries can post their results. mActivity is
 * shared state: each open call replaces it, and every later helper acts on the newest activity.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.renvinor.BasicMapComponent;
import com.renvinor.components.MapPos;
import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;

import server.OutsideServices;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Waypoints on the map, each job begun from Home's map button or by the intent another screen sends. */
@RunWith(RobolectricTestRunner.class)
public class MapWaypointsTest {

    /**
     * The application under test; the database, preferences and shadows are all reached through
     * it.
     */
    private Application mApp;
    /**
     * Set by each open call; helpers such as latestDialog lookups, guidance and dropPinAtCentre
     * read views from whichever activity was opened last.
     */
    private MapActivity mActivity;

    /**
     * Runs before every test: mounts external storage, clears the last known location, grants fine
     * location permission and binds the launch helper to the application.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cleared so that no position from an earlier test leaks into the popup's distance or the
        // options list, which the guidance test expects to have only two entries.
        ApplicationGlobals.sLastKnownLocation = null;
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Launch.bindRecorder(mApp);
    }

    @After
    public void tearDown() {
        // the fix is kept process-wide: other tests start without one
        ApplicationGlobals.sLastKnownLocation = null;
    }

    /** Home's map button, or an intent of another screen when one is given. */
    private MapFragment open(Intent intent) {
        // Home is started in both cases, even when an intent is given, so the map opens above a
        // real Home activity.
        HomeActivity home = Launch.home(mApp, null, null).get();
        if (intent == null) {
            home.findViewById(R.id.home_btn_1).performClick();
            // The intent Home's button would have started is taken from the shadow and replayed
            // into a fresh MapActivity.
            intent = shadowOf(home).getNextStartedActivity();
        }
        // setup() takes the activity through create, start, resume and visible; then 2000 ms of
        // idling lets the first waypoint query and layout finish.
        mActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle(2000);
        return mActivity.getMapFragment();
    }

    /** Lets the clock run, and background tasks (the waypoint query) finish and report back. */
    private static void idle(long millis) {
        // For example, idle(2000) makes 20 passes, each moving the looper 100 ms and sleeping 5 ms
        // of real time so that worker threads can run and post back.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Dispatches a single touch event straight to the view, with the same down and event time; it
     * is recycled right after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Feeds one simulated GPS reading to the location manager's shadow with 5 m accuracy.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // the GPS reports at most once a second
        idle(1000);
        // Time stamps are read after the idle, so each reading is dated by the advanced clock and
        // is newer than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Gives the map's location listeners half a second to update distances, the guidance panel
        // and directions.
        idle(500);
    }




    /**
     * Robolectric keeps only the newest shown AlertDialog, so after any click that opens a dialog
     * this returns that dialog.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks the row of the latest list dialog that reads as the string given. */
    private void choose(int stringId) {
        CharSequence[] items = shadowOf(latestDialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            // Rows are matched by their full text; an entry absent from the list, such as guidance
            // with no position yet, ends in the AssertionError below.
            if (mApp.getString(stringId).equals(items[i].toString())) {
                shadowOf(latestDialog()).clickOnItem(i);
                // One second lets the chosen action open its next dialog or start its intent.
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no " + mApp.getString(stringId));
    }

    /**
     * Writes a row straight to the waypoint table with the given title and coordinates; the id
     * returned is the mId field as it stands after addWaypointToDB.
     */
    private static int addWaypoint(String title, double lat, double lon) {
        MapDownloadInfo info = new MapDownloadInfo(title, "", "", 2, -1, lat, lon, 12, 12, 12);
        MapUtils.addWaypointToDB(info);
        return info.mId;
    }

    /** The pin of that name on the map, or null. */
    private static Place pin(MapFragment map, String name) {
        // Linear scan returning the first place whose name matches; the name is the receiver of
        // equals, so places without a name never throw.
        for (Place place : map.getMapComponent().getAllPlaces()) {
            if (name.equals(place.getName())) {
                return place;
            }
        }
        return null;
    }

    /** Taps the pin at the map's centre, then its balloon: the pin's popup opens. */
    private AlertDialog openPopup(MapFragment map) {
        // the saved waypoints in view are read in the background
        for (int i = 0; i < 50 && map.getMapComponent().getAllPlaces().length == 0; i++) {
            idle(100);
        }
        View view = map.getMapView();
        return openPopup(map, view.getWidth() / 2, view.getHeight() / 2, 28);
    }

    /** Taps a place where it is drawn, then its balloon above it. */
    private AlertDialog openPopup(MapFragment map, int x, int y, int anchorY) {
        View view = map.getMapView();
        // A down and up at the same point select the place drawn there, which shows its balloon.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(500);
        // the balloon is laid out as the map draws the selected place
        view.draw(new Canvas());
        view.draw(new Canvas());
        // The second tap lands at the balloon's vertical middle: with y 400, anchorY 28 and a
        // balloon 60 px high it is 400 - 28 - 30 = 342.
        int balloon = y - anchorY - mActivity.findViewById(R.id.baloon_view).getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, balloon);
        touch(view, MotionEvent.ACTION_UP, x, balloon);
        idle(500);
        // The popup opened by the balloon tap is read as the latest dialog, so a tap that misses
        // returns whatever dialog was shown before.
        return latestDialog();
    }

    @Test
    public void savedWaypointsAreShownOrHiddenAsSet() {
        // Settings left "show waypoints" off
        ApplicationGlobals.sSharedPreferences.edit().putBoolean("global.waypoints.visible", false).commit();
        // Both the stored preference and the in-memory flag are set before the map opens, so the
        // map starts with saved waypoints hidden.
        ApplicationGlobals.sWaypointsVisible = false;
        int id = addWaypoint("Summit", 40.44, -80.0);
        MapFragment map = open(null);
        assertNull(pin(map, "Summit"));

        // More options: show waypoints puts the saved ones in view on the map and keeps the choice
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_show_waypoints);
        // The pins come from a background query, so the check polls up to five seconds.
        for (int i = 0; i < 50 && pin(map, "Summit") == null; i++) {
            idle(100);
        }
        assertEquals(id, pin(map, "Summit").getId());
        assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.waypoints.visible", false));

        // the Waypoints menu hides them again
        Menu menu = new PopupMenu(mActivity, null).getMenu();
        mActivity.onPrepareOptionsMenu(menu);
        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_waypoint_options));
        // After the waypoint options item is chosen, the item that turns automatic display off
        // must be visible.
        assertTrue(menu.findItem(R.id.menu_waypoints_auto_mode_off).isVisible());
        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_waypoints_auto_mode_off));
        assertNull(pin(map, "Summit"));
        assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.waypoints.visible", true));
    }

    @Test
    public void aPinsPopupRenamesOpensInMapsAppGivesDirectionsAndDeletes() {
        // A second row titled "Lake" exists so that renaming to "lake" collides with a title that
        // differs only in case.
        int id = addWaypoint("Summit", 40.440556, -79.99611);
        addWaypoint("Lake", 41.0, -79.0);
        MapFragment map = open(null);
        // The position lies about 0.14 degrees south and 0.2 degrees east of Summit, so the popup
        // reads 22.8 km on a north-west bearing of 314 degrees.
        fix(40.3, -79.8);

        AlertDialog popup = openPopup(map);
        assertEquals(mApp.getString(R.string.dialog_title_waypoint), shadowOf(popup).getTitle());
        assertEquals("Summit", ((TextView) popup.findViewById(R.id.baloon_heading)).getText().toString());
        String text = ((TextView) popup.findViewById(R.id.baloon_text)).getText().toString();
        assertTrue(text, text.startsWith("22.8 km 314\u00B0W\n"));
        // For a saved waypoint the positive button is labelled with the delete confirmation title.
        assertEquals(mApp.getString(R.string.dialog_title_confirm_delete_waypoint),
                popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // More options: rename, refused for a title in use, then done; the pin takes the new name
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        choose(R.string.download_action_rename_waypoint);
        ((EditText) latestDialog().findViewById(R.id.title)).setText("lake");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The refused rename shows the duplicate-title error, and the row keeps its old title.
        assertEquals(mApp.getString(R.string.error_download_waypoint_duplicate_title),
                shadowOf(latestDialog()).getMessage());
        assertEquals("Summit", MapUtils.getMapDownloadInfo(id, null, null).mTitle);

        // The earlier popup was replaced by the rename dialogs, so the pin is tapped again for
        // each further action.
        openPopup(map).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        choose(R.string.download_action_rename_waypoint);
        ((EditText) latestDialog().findViewById(R.id.title)).setText("Peak");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("Peak", MapUtils.getMapDownloadInfo(id, null, null).mTitle);
        assertEquals(id, pin(map, "Peak").getId());
        // After the rename the map holds only the pin named "Peak"; no pin with the old name is
        // left behind.
        assertNull(pin(map, "Summit")); // each pass over the area pins a waypoint once

        // open in a maps app; directions from the fix
        openPopup(map).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        choose(R.string.menu_open_google_map);
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the saved coordinates and the new title in a geo URI.
        assertEquals("geo:0,0?q=40.440556,-79.99611 (Peak)&z=10", view.getData().toString());
        openPopup(map).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        choose(R.string.menu_driving_directions);
        // The directions URL takes its start from the simulated position and its destination from
        // the waypoint.
        assertEquals("http://maps.google.com/maps?saddr=40.3,-79.8&daddr=40.440556,-79.99611",
                shadowOf(mActivity).getNextStartedActivity().getData().toString());

        // delete: the row and the pin go
        openPopup(map).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Deleting removes the database row as well as the pin, and a toast confirms it.
        assertNull(MapUtils.getMapDownloadInfo(id, null, null));
        assertNull(pin(map, "Peak"));
        assertEquals(mApp.getString(R.string.toast_waypoint_delete_done), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asserts that the guidance panel is visible before returning its message, so a hidden panel
     * fails the test here.
     */
    private String guidance() {
        View panel = mActivity.findViewById(R.id.waypoint_guidance_info_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return ((TextView) panel.findViewById(R.id.waypoint_guidance_message)).getText().toString();
    }

    @Test
    public void guidanceToAPinTellsDistanceAndBearingAsTheFixMoves() {
        addWaypoint("Summit", 40.440556, -79.99611);
        MapFragment map = open(null);

        // no fix yet: no guidance offered; cancelling goes back to the popup
        openPopup(map).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        List<CharSequence> items = Arrays.asList(shadowOf(latestDialog()).getItems());
        // With no position the More options list has just two entries: guidance and directions
        // both need a current location.
        assertEquals(2, items.size());
        assertFalse(items.contains(mApp.getString(R.string.menu_waypoint_guidance)));
        assertFalse(items.contains(mApp.getString(R.string.menu_driving_directions)));
        latestDialog().cancel();
        idle(500);
        // Cancelling the options dialog brings the waypoint popup back as the latest dialog, and
        // that popup is reused after the position arrives.
        AlertDialog popup = latestDialog();
        assertEquals(mApp.getString(R.string.dialog_title_waypoint), shadowOf(popup).getTitle());

        fix(40.3, -79.8);
        // A position alone does not start guidance; the panel appears only once guidance is
        // chosen.
        assertFalse(mActivity.findViewById(R.id.waypoint_guidance_info_panel).isShown());
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        choose(R.string.menu_waypoint_guidance);
        assertEquals("22.8 km 314\u00B0W to Summit 0\u00B0N", guidance());
        fix(40.44, -80.1);
        // Moving to 40.44, -80.1 leaves the target 0.1 degrees due east, so the message changes to
        // 8.8 km at 89 degrees east.
        assertEquals("8.8 km 89\u00B0E to Summit 0\u00B0N", guidance());

        // clear map ends guidance and takes its line off the map drawn
        assertEquals(1, linesDrawn(map));
        mActivity.findViewById(R.id.btn_more).performClick();
        choose(R.string.menu_clear_map);
        assertFalse(mActivity.findViewById(R.id.waypoint_guidance_info_panel).isShown());
        assertEquals(0, linesDrawn(map));
    }

    /**
     * Draws the map view onto a fresh shadowed canvas and counts the path paints recorded during
     * that single draw.
     */
    private static int linesDrawn(MapFragment map) {
        Canvas canvas = new Canvas();
        map.getMapView().draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    @Test
    public void aSavedWaypointSentToTheMapIsGuidedToOrIsAPinToRemove() {
        // saved waypoints are not shown by themselves here: only the one sent is on the map
        ApplicationGlobals.sSharedPreferences.edit().putBoolean("global.waypoints.visible", false).commit();
        ApplicationGlobals.sWaypointsVisible = false;
        int id = addWaypoint("Summit", 40.5, -80.2);
        // Home is started without keeping it, and the position is given before the map opens, so
        // the guidance intent finds a location at once.
        Launch.home(mApp, null, null);
        fix(40.3, -79.8);

        // guidance, as the saved waypoints list sends it: the map fits the fix and the target
        Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW").setClass(mApp, MapActivity.class);
        // The extras mirror what the saved waypoints list sends: the row id, and a flag asking for
        // guidance.
        MapFragment map = open(new Intent(intent).putExtra("id.waypoint", id).putExtra("waypoint_guidance", true));
        assertEquals("40.6 km 304\u00B0W to Summit 0\u00B0N", guidance());
        BasicMapComponent c = map.getMapComponent();
        // The map frames both points: its centre is the midpoint, (40.3 + 40.5) / 2 = 40.4 and
        // (-79.8 + -80.2) / 2 = -80.0, at zoom 9.
        assertEquals(9, c.getZoom());
        assertEquals(40.4, c.getMiddlePoint().getLat(), 1e-6);
        assertEquals(-80.0, c.getMiddlePoint().getLon(), 1e-6);
        // The guided pin is added with id 0, not the row id, so it stands apart from the
        // saved-waypoint pins.
        assertEquals(0, pin(map, "Summit").getId());

        // opened to be seen: its pin's popup only removes it from the map, the row stays
        map = open(new Intent(intent).putExtra("id.waypoint", id));
        AlertDialog popup = openPopup(map);
        // A waypoint sent in this way gets a remove-pin button in place of delete.
        assertEquals(mApp.getString(R.string.dialog_title_confirm_remove_pin),
                popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(pin(map, "Summit"));
        // Removing the pin leaves the database row untouched.
        assertEquals("Summit", MapUtils.getMapDownloadInfo(id, null, null).mTitle);
    }

    /** Where a place is drawn on the map view. */
    private static int[] screen(MapFragment map, Place place) {
        // Converts both the map centre and the place to map pixels at the current zoom; for
        // example, in a 480 px wide view, a place 30 px east of the centre gives x = 240 + 30 =
        // 270.
        BasicMapComponent c = map.getMapComponent();
        MapPos centre = map.getMapSource().wgsToMapPos(c.getMiddlePoint().toInternalWgs(), c.getZoom());
        MapPos at = map.getMapSource().wgsToMapPos(place.getWgs().toInternalWgs(), c.getZoom());
        return new int[] { map.getMapView().getWidth() / 2 + at.getX() - centre.getX(),
                map.getMapView().getHeight() / 2 + at.getY() - centre.getY() };
    }

    @Test
    public void aPoisPopupSavesItAsAWaypointOnce() throws Exception {
        // Headless mode is set before the outside services start in this JVM; they are stopped in
        // the finally block even when an assertion fails.
        System.setProperty("java.awt.headless", "true");
        OutsideServices services = Launch.startServices();
        try {
            // the map was left over Annapolis with every POI layer chosen, saved waypoints not shown
            ApplicationGlobals.sSharedPreferences.edit().putFloat("global.last.lat", 38.9784f)
                    .putFloat("global.last.lon", -76.4922f).putInt("global.last.zoom", 13)
                    .putBoolean("global.waypoints.visible", false).commit();
            ApplicationGlobals.sWaypointsVisible = false;
            // Together with the stored last position and zoom, this makes the map open over the
            // same area with POI layers on and saved waypoints hidden.
            ApplicationGlobals.sPOIOptionsSelected.add("0");
            MapFragment map = open(null);
            BasicMapComponent c = map.getMapComponent();
            // POIs lie close together: the one in view farthest from the others is tapped
            AbstractPOIPlace poi = null;
            // the layers report one by one: wait until their count has stayed the same a while
            for (int i = 0, n = 0, same = 0; i < 100 && (n == 0 || same < 10); i++) {
                idle(100);
                Thread.sleep(50);
                same = c.getAllPlaces().length == n ? same + 1 : 0;
                n = c.getAllPlaces().length;
            }
            int w = map.getMapView().getWidth();
            int h = map.getMapView().getHeight();
            int[] xy = null;
            double best = 0;
            // For each place, the distance in pixels to its nearest neighbour is found; the POI
            // strictly inside the view with the largest such distance is kept, so the tap cannot
            // hit another place.
            for (Place place : c.getAllPlaces()) {
                int[] p = screen(map, place);
                double nearest = Double.MAX_VALUE;
                for (Place other : c.getAllPlaces()) {
                    int[] o = screen(map, other);
                    if (other != place) {
                        nearest = Math.min(nearest, Math.hypot(p[0] - o[0], p[1] - o[1]));
                    }
                }
                if (place instanceof AbstractPOIPlace && p[0] > 0 && p[0] < w && p[1] > 0 && p[1] < h && nearest > best) {
                    poi = (AbstractPOIPlace) place;
                    xy = p;
                    best = nearest;
                }
            }
            // The icon's anchor at the current zoom gives how far above the drawn point the
            // balloon starts.
            int anchorY = poi.getIcon().getAnchorY(c.getZoom());
            AlertDialog popup = openPopup(map, xy[0], xy[1], anchorY);
            assertEquals(mApp.getString(R.string.dialog_title_poi), shadowOf(popup).getTitle());
            assertEquals(poi.getName(), ((TextView) popup.findViewById(R.id.baloon_heading)).getText().toString());
            // The POI popup's positive button saves the POI as a waypoint.
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // the row is written off the main thread
            MapDownloadInfo[] saved = new MapDownloadInfo[0];
            // The insert runs off the main thread, so the query is retried up to 100 times until a
            // row with the POI's name appears.
            for (int i = 0; i < 100 && saved.length == 0; i++) {
                idle(100);
                Thread.sleep(20);
                saved = MapUtils.getMapDownloadInfoArr("title = ?", new String[] { poi.getName() }, true);
            }
            assertEquals(1, saved.length);
            // The saved row takes the POI's address as its description and the POI's latitude.
            assertEquals(poi.getAddress(), saved[0].mDescription);
            assertEquals(poi.getLatitude(), saved[0].mLatitude, 1e-6);

            // once only: the second time the title is refused and the popup comes back (the same
            // POI's balloon is clicked again: later layers may have put another POI on top of it)
            map.showPOIDialog(poi);
            idle(500);
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(500);
            assertEquals(mApp.getString(R.string.error_download_waypoint_duplicate_title), shadowOf(latestDialog()).getMessage());
            // Dismissing the error returns to the POI popup, and still only one row has that
            // title.
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(500);
            assertEquals(mApp.getString(R.string.dialog_title_poi), shadowOf(latestDialog()).getTitle());
            assertEquals(1, MapUtils.getMapDownloadInfoArr("title = ?", new String[] { poi.getName() }, true).length);
        } finally {
            Launch.stopServices(services);
        }
    }

    /** Waypoint, "Drop a pin": the form reads the map centre, where the pin stands, to a pixel. */
    private WgsPoint dropPinAtCentre(MapFragment map) {
        // Opens the create-waypoint list; its first entry, the drop-a-pin form, is chosen by
        // index.
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        idle(1000);
        WgsPoint centre = map.getMapComponent().getMiddlePoint();
        // The form's fields must agree with the map centre within 0.002 degrees; the centre is
        // returned for later checks.
        assertEquals(centre.getLat(), Double.parseDouble(((EditText) mActivity.findViewById(R.id.lat)).getText().toString()), 2e-3);
        assertEquals(centre.getLon(), Double.parseDouble(((EditText) mActivity.findViewById(R.id.lon)).getText().toString()), 2e-3);
        return centre;
    }

    @Test
    public void theDroppedPinIsDraggedToThePointSaved() {
        MapFragment map = open(null);
        fix(40.45, -80.0);
        dropPinAtCentre(map);
        View marker = mActivity.findViewById(R.id.waypoint_marker);
        // dragged, then cancelled: the next pin's form reads the centre again
        touch(marker, MotionEvent.ACTION_DOWN, 160, 240);
        touch(marker, MotionEvent.ACTION_MOVE, 200, 300);
        touch(marker, MotionEvent.ACTION_UP, 200, 300);
        idle(500);
        mActivity.findViewById(R.id.button_cancel).performClick();
        idle(1000);
        // The form opened after cancelling reads the centre again, which shows the cancelled drag
        // was discarded.
        WgsPoint centre = dropPinAtCentre(map);
        // only the latitude typed: it is saved with the centre's longitude
        ((EditText) mActivity.findViewById(R.id.lat)).setText("40.5");
        ((EditText) mActivity.findViewById(R.id.title)).setText("Typed");
        mActivity.findViewById(R.id.button_save).performClick();
        idle(1000);
        // Only the latitude was edited, so the row pairs 40.5 with the centre's longitude.
        MapDownloadInfo typed = MapUtils.getMapDownloadInfoArr("title = 'Typed'", null, true)[0];
        assertEquals(40.5, typed.mLatitude, 1e-9);
        assertEquals(centre.getLon(), typed.mLongitude, 2e-3);

        dropPinAtCentre(map);
        // the pin's tip follows the finger, held 57 px above it
        touch(marker, MotionEvent.ACTION_DOWN, 160, 240);
        touch(marker, MotionEvent.ACTION_MOVE, 180, 270);
        touch(marker, MotionEvent.ACTION_MOVE, 200, 300);
        touch(marker, MotionEvent.ACTION_UP, 200, 300);
        idle(500);
        // The finger ends at y 300 and the pin's tip stands 57 px higher, at y 243, so that screen
        // point converted to latitude and longitude must equal the saved row exactly.
        WgsPoint tip = map.convertScreenPointToWgs(200, 243);
        ((EditText) mActivity.findViewById(R.id.title)).setText("Dragged");
        mActivity.findViewById(R.id.button_save).performClick();
        idle(1000);
        MapDownloadInfo saved = MapUtils.getMapDownloadInfoArr("title = 'Dragged'", null, true)[0];
        assertEquals(tip.getLat(), saved.mLatitude, 1e-9);
        assertEquals(tip.getLon(), saved.mLongitude, 1e-9);
    }

    @Test
    public void utmCoordinatesSouthOfTheEquatorAreTypedWithTheHemisphereChoice() {
        // Set before the map opens, so the form shows the UTM fields used below: zone, zone
        // spinner, easting and northing.
        ApplicationGlobals.sPreferredCoordinateType = 3;
        open(null);
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        idle(1000);
        ((EditText) mActivity.findViewById(R.id.title)).setText("Sydney");
        ((EditText) mActivity.findViewById(R.id.zone)).setText("56");
        ((Spinner) mActivity.findViewById(R.id.zone_spinner)).setSelection(1);
        ((EditText) mActivity.findViewById(R.id.easting)).setText("334901");
        ((EditText) mActivity.findViewById(R.id.northing)).setText("6252289");
        // The half second lets the form react to the spinner selection before saving.
        idle(500);
        mActivity.findViewById(R.id.button_save).performClick();
        idle(1000);
        MapDownloadInfo saved = MapUtils.getMapDownloadInfoArr("title = 'Sydney'", null, true)[0];
        // The typed UTM values must be stored as a southern latitude, -33.8568, with longitude
        // 151.2153, to within 0.0001 degrees.
        assertEquals(-33.8568, saved.mLatitude, 1e-4);
        assertEquals(151.2153, saved.mLongitude, 1e-4);
    }
}
