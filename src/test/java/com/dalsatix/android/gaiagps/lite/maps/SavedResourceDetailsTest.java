/*
 * Drives SavedResourceDetailsActivity under Robolectric for three kinds of saved item: a waypoint
 * opened with the "id.waypoint" extra, a saved map opened through a MAP_DOWNLOAD_VIEW content Uri,
 * and a track opened with "id.track". Each test first writes its item to the database through
 * MapUtils or MyTracksProviderUtilsImpl, then opens the screen with open(). open() also fills the
 * shared menu field, so it must run before any menu.pick. Dialogs are confirmed with ok(). Work
 * that finishes later is waited on by draining the main looper or by looping on Launch.settle
 * before the database is checked.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.tracks.ChartActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.StatsActivity;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TripStatistics;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The details screen of a saved map, waypoint and track, opened with the intents the lists and Home send. */
@RunWith(RobolectricTestRunner.class)
public class SavedResourceDetailsTest {

    /**
     * Robolectric's application; started activities and toasts are read back from it through
     * shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and replaced on each call; it is null until the first open.
     */
    private MenuHolder menu;

    @Before
    public void setUp() {
        Launch.bindRecorder(app);
        // No GPS fix yet (the field is process-wide).
        ApplicationGlobals.sLastKnownLocation = null;
        // The device's SD card is in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Inserts a row of the given type and returns info.mId as it stands after addWaypointToDB. The
     * tests use type 2 for a waypoint and 1 for a saved map. That id is what the screen's extras
     * and Uri carry.
     */
    private static int add(String title, int type, double lat, double lon) {
        MapDownloadInfo info = new MapDownloadInfo(title, "", "", type, 0, lat, lon, 13, 13, 13);
        MapUtils.addWaypointToDB(info);
        return info.mId;
    }

    /**
     * setClass changes the caller's intent in place so it targets the details screen. setup() runs
     * the lifecycle through resume, so the item is loaded before the menu is prepared.
     */
    private SavedResourceDetailsActivity open(Intent intent) {
        SavedResourceDetailsActivity details = Robolectric.buildActivity(SavedResourceDetailsActivity.class,
                intent.setClass(app, SavedResourceDetailsActivity.class)).setup().get();
        menu = new MenuHolder(details);
        return details;
    }

    /** The options menu as the screen prepares it, and a way to pick an item. */
    private static class MenuHolder {
        final SavedResourceDetailsActivity details;
        final Menu menu;

        MenuHolder(SavedResourceDetailsActivity details) {
            this.details = details;
            // A PopupMenu with no anchor view gives a plain Menu that the activity can fill.
            this.menu = new PopupMenu(details, null).getMenu();
            // Prepared only once, here, so each item's visibility reflects the screen as it
            // opened; later changes are not seen by isVisible checks.
            details.onPrepareOptionsMenu(menu);
        }

        void pick(int id) {
            details.onOptionsItemSelected(menu.findItem(id));
            // Runs whatever the choice posted to the main thread before the test looks for a
            // dialog, toast or started activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Confirms the most recent dialog, which must be an AlertDialog, then drains the looper so the
     * dialog or save it triggers has happened.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SavedResourceDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void waypointNotesAreSavedAsTypedAndRenameRefusesADuplicateAndKeepsThem() {
        // A second waypoint, so the rename below has a title to collide with.
        add("Lake", 2, 41.0, -79.0);
        int id = add("Summit", 2, 40.0, -80.0);
        SavedResourceDetailsActivity details = open(new Intent().putExtra("id.waypoint", id));
        assertEquals("Summit", text(details, R.id.map_title));
        assertTrue(menu.menu.findItem(R.id.menu_waypoint_guidance).isVisible());

        EditText notes = (EditText) details.findViewById(R.id.notes);
        // Notes are written through as they are typed: after one letter the stored description is
        // already "N".
        notes.append("N");
        assertEquals("N", MapUtils.getMapDownloadInfo(id, null, null).mDescription);
        notes.append("orth face");
        assertEquals("North face", MapUtils.getMapDownloadInfo(id, null, null).mDescription);

        menu.pick(R.id.menu_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("LAKE");
        ok();
        // "LAKE" differs from "Lake" only in case and is still refused, so the duplicate check
        // ignores case.
        assertEquals(app.getString(R.string.error_download_duplicate_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Dismissing the error brings back the rename dialog, which is again the latest dialog and
        // can be edited.
        ok();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("Summit Peak");
        ok();
        // Lets the rename finish before the title is read from the screen and the database.
        Launch.settle();
        assertEquals("Summit Peak", text(details, R.id.map_title));
        assertEquals("Summit Peak", MapUtils.getMapDownloadInfo(id, null, null).mTitle);
        // the rename keeps the notes typed on the screen
        assertEquals("North face", MapUtils.getMapDownloadInfo(id, null, null).mDescription);
    }

    @Test
    public void waypointOpensOnTheMapGuidesWithAFixAndDeletes() {
        int id = add("Summit", 2, 40.0, -80.0);
        SavedResourceDetailsActivity details = open(new Intent().putExtra("id.waypoint", id));
        // btn_1 starts MapActivity with this waypoint's id in the same "id.waypoint" extra.
        details.findViewById(R.id.btn_1).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(id, map.getIntExtra("id.waypoint", -1));

        // No fix yet: the screen asks to wait instead.
        menu.pick(R.id.menu_waypoint_guidance);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_waypoint_wait), ShadowToast.getTextOfLatestToast());
        // A fix about 1.1 km north of the waypoint (0.01 degree of latitude).
        Location fix = new Location("gps");
        fix.setLatitude(40.01);
        fix.setLongitude(-80.0);
        ApplicationGlobals.sLastKnownLocation = fix;
        // The fix is cleared in finally because the field is process-wide and would leak into
        // later tests if pick threw.
        try {
            menu.pick(R.id.menu_waypoint_guidance);
        } finally {
            ApplicationGlobals.sLastKnownLocation = null;
        }
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("waypoint_guidance", false));

        menu.pick(R.id.menu_delete);
        ok();
        // The screen finishes only once the delete has run, so settle up to 100 times, then assert
        // rather than hang.
        for (int i = 0; i < 100 && !details.isFinishing(); i++) Launch.settle();
        assertTrue(details.isFinishing());
        assertNull(MapUtils.getMapDownloadInfo(id, null, null));
    }

    @Test
    public void savedMapFromTheNotificationUriOpensOnTheMap() {
        // Type 1 is a saved map; its id becomes the last path segment of the content Uri below.
        int id = add("Ridge area", 1, 40.5, -80.2);
        SavedResourceDetailsActivity details = open(new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW",
                Uri.parse("content://gaiagps_lite_downloads/download/" + id)));
        assertEquals(app.getString(R.string.title_saved_map), ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ridge area", text(details, R.id.map_title));
        assertTrue(text(details, R.id.size).contains("tiles"));
        // The preview is drawn after its delay, then the loading indicator goes.
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
        // Three simulated seconds cover the preview's delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(android.view.View.GONE, details.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
        menu.pick(R.id.menu_open_main_map);
        // The map receives a saved map's id under "id", not "id.waypoint".
        assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("id", -1));

        // An id that is not saved closes the screen.
        SavedResourceDetailsActivity missing = Robolectric.buildActivity(SavedResourceDetailsActivity.class,
                new Intent(app, SavedResourceDetailsActivity.class).putExtra("id", id + 100)).create().get();
        // Only create() runs, so the screen decides to finish while loading its item: id + 100 is
        // not the id of the row added here.
        assertTrue(missing.isFinishing());
    }

    @Test
    public void trackShowsItsDistanceStatsGraphExportAndDeletes() {
        MyTracksProviderUtils tracks = new MyTracksProviderUtilsImpl(app);
        Track track = new Track();
        track.setName("Morning walk");
        TripStatistics stats = track.getStatistics();
        // 2345 m, shown rounded to one decimal as "2.3 km".
        stats.setTotalDistance(2345);
        stats.setStartTime(1000L);
        tracks.insertTrack(track);
        ArrayList<Location> points = new ArrayList<Location>();
        // Three points one minute apart, each 0.01 degree further north.
        for (int i = 0; i < 3; i++) {
            Location point = new Location("gps");
            point.setLatitude(40.0 + i * 0.01);
            point.setLongitude(-80.0);
            point.setTime(1000L + i * 60000L);
            points.add(point);
        }
        tracks.bulkInsertTrackPoints(track, points);
        tracks.updateTrack(track);

        // The provider hands back a long id; the screen reads an int extra.
        SavedResourceDetailsActivity details = open(new Intent().putExtra("id.track", (int) track.getId()));
        assertEquals("Morning walk", text(details, R.id.map_title));
        assertEquals("2.3 " + app.getString(R.string.unit_km), text(details, R.id.size));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(android.view.View.GONE, details.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
        details.findViewById(R.id.btn_track_stats).performClick();
        assertEquals(StatsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The stats button also stores the track id under the selected-track preference.
        assertEquals(track.getId(), ApplicationGlobals.sSharedPreferences.getLong(app.getString(R.string.selected_track_key), -1));
        details.findViewById(R.id.btn_track_graph).performClick();
        assertEquals(ChartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The export lands under external storage, which setUp marks as mounted, in a file named
        // after the track.
        File gpx = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Tracks/Morning walk.gpx");
        assertTrue(menu.menu.findItem(R.id.menu_export_track).isVisible());
        menu.pick(R.id.menu_export_track);
        // The export finishes later, so settle until its done toast shows, at most 100 times.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(app.getString(R.string.export_done)); i++) Launch.settle();
        assertTrue(gpx.length() > 0);

        ((EditText) details.findViewById(R.id.notes)).setText("Sunny");
        // Track notes are also saved as typed, with no save step.
        assertEquals("Sunny", tracks.getTrack(track.getId()).getDescription());
        menu.pick(R.id.menu_delete);
        ok();
        // Unlike the waypoint delete, this one is visible at once, without settling.
        assertNull(tracks.getTrack(track.getId()));
        assertTrue(details.isFinishing());
    }
}
