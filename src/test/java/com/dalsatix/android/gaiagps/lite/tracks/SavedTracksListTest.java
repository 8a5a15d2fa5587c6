/*
 * Robolectric tests that drive the saved-tracks tab and the recording screens through the same
 * clicks, menus and dialogs a user would. Before each test the recording service is bound through
 * Launch.bindRecorder. Tracks are stored with TracksTest.storeTrack, and the list is reached
 * through home and the saved screen by openTracksTab. The private helpers replay the input:
 * contextAction builds and fires a row's context menu by reflection, option fills and picks an
 * options item, and press clicks a button on the latest dialog and drains the main looper.
 * waitForToast polls Launch.settle until a toast text shows. Results are checked in the provider
 * through utils and in started intents, files, map places and drawn paths.
 */
package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.ChartActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.StatsActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.renvinor.components.Place;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The saved tracks tab and the recording's stats, chart and stop, run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SavedTracksListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();
    /**
     * The bound service lets tests start or end a track directly instead of through the map.
     */
    private ITrackRecordingService recorder;

    @Before
    public void setUp() {
        // Runs before each test, so every activity built later finds the recording service bound.
        recorder = Launch.bindRecorder(app);
    }

    /** Home, Saved, then the Tracks tab (index 2) as the tab host starts it. */
    private SavedTracksListActivity openTracksTab() {
        // The home screen's third button starts the saved screen. Its intent is taken from the
        // shadow application and given "index" 2 to pick the Tracks tab.
        HomeActivity home = Launch.home(app, null, null).get();
        home.findViewById(R.id.home_btn_3).performClick();
        Intent saved = shadowOf(app).getNextStartedActivity().putExtra("index", 2);
        SavedResourceTabActivity tabs = Robolectric.buildActivity(SavedResourceTabActivity.class, saved).setup().get();
        // The list activity is built on its own from the content intent of the tab host's current
        // tab.
        Intent content = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(SavedTracksListActivity.class, content).setup().get();
    }

    /** Long-presses the row at the position and picks the context item with that label. */
    private static boolean contextAction(SavedTracksListActivity list, int position, int label) throws Exception {
        // The row view is built from the adapter. The ListView's private mContextMenuInfo is set
        // to that row's position and item id so the activity's menu code sees the pressed row. The
        // menu itself is an internal ContextMenuBuilder made by reflection. Items are found by the
        // string resource id given as label, so the activity must use those ids as item ids.
        ListView listView = list.getListView();
        View row = listView.getAdapter().getView(position, null, listView);
        ReflectionHelpers.setField(listView, "mContextMenuInfo",
                new AdapterView.AdapterContextMenuInfo(row, position, listView.getAdapter().getItemId(position)));
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ClassParameter.from(Context.class, list));
        listView.createContextMenu(menu);
        MenuItem item = menu.findItem(label);
        // False tells the caller the row offered no such item. The rename and export callers
        // ignore it; only the assertions elsewhere use it.
        if (item == null) return false;
        // Delivers the item as a context-menu selection, the path the framework takes after a long
        // press.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        return true;
    }

    private static void option(SavedTracksListActivity list, int id) {
        // A PopupMenu supplies an empty Menu. Only onPrepareOptionsMenu fills it, so an item the
        // activity adds only in onCreateOptionsMenu would not be found and null would be selected.
        Menu menu = new PopupMenu(list, null).getMenu();
        list.onPrepareOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(id));
    }

    private static AlertDialog dialog() {
        // Throws a ClassCastException if the most recent dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Draining the main looper lets the work posted by the click run before the test checks
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForToast(int textId) {
        // Gives the toast up to 100 Launch.settle rounds, then fails through the assertion if it
        // never showed.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(app.getString(textId)); i++) Launch.settle();
        assertTrue(ShadowToast.showedToast(app.getString(textId)));
    }

    @Test
    public void rowOpensDetailsAndContextOpensTheTrackDrawnOnTheMap() throws Exception {
        long id = TracksTest.storeTrack(utils, "Ridge");
        SavedTracksListActivity list = openTracksTab();
        // The track id is passed as the row's item id; the details intent must carry it back.
        list.getListView().performItemClick(null, 0, id);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(SavedResourceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The extra is read as an int, so the test expects an int extra holding the id, which
        // holds while ids fit in an int.
        assertEquals(id, details.getIntExtra("id.track", -1));

        assertTrue(contextAction(list, 0, R.string.download_action_open_main_map));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        // Three seconds of looper time let the map load the track before its places are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        boolean end = false;
        for (Place place : map.getMapFragment().getMapComponent().getAllPlaces()) {
            // Looks for a place named with the common_end string, " - " and the track name, i.e.
            // "… - Ridge".
            end |= (app.getString(R.string.common_end) + " - Ridge").equals(place.getName());
        }
        assertTrue(end);
    }

    @Test
    public void renameRefusesADuplicateThenRenames() throws Exception {
        long ridge = TracksTest.storeTrack(utils, "Ridge");
        long id = TracksTest.storeTrack(utils, "Lake");
        SavedTracksListActivity list = openTracksTab();
        // Row 0 is the track stored last, "Lake", which is why its id is what gets renamed.
        contextAction(list, 0, R.string.download_action_rename);
        ((EditText) dialog().findViewById(R.id.title)).setText("ridge");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_download_track_duplicate_title),
                shadowOf(dialog()).getMessage().toString());
        // OK on the error message brings the rename dialog back, which the next lines fill in
        // again.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.title)).setText("Lake shore");
        ((EditText) dialog().findViewById(R.id.notes)).setText("windy");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lake shore", utils.getTrack(id).getName());
        assertEquals("windy", utils.getTrack(id).getDescription());

        // closed with back, one track's dialog is not the next track's
        contextAction(list, 0, R.string.download_action_rename);
        dialog().cancel();
        // Row 1 is "Ridge". Its dialog must start from Ridge's values, and the title typed into
        // Lake's cancelled dialog must not leak into it.
        contextAction(list, 1, R.string.download_action_rename);
        ((EditText) dialog().findViewById(R.id.title)).setText("Ridge top");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lake shore", utils.getTrack(id).getName());
        assertEquals("Ridge top", utils.getTrack(ridge).getName());
    }

    @Test
    public void deleteAsksThenDeletesTheTrack() throws Exception {
        long id = TracksTest.storeTrack(utils, "Ridge");
        SavedTracksListActivity list = openTracksTab();
        assertTrue(contextAction(list, 0, R.string.download_action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(utils.getTrack(id));
    }

    @Test
    public void exportOneAndExportAllWriteGpxTheImporterReadsBack() throws Exception {
        // Export writes under external storage, so the shadow storage must report it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TracksTest.storeTrack(utils, "Ridge");
        TracksTest.storeTrack(utils, "Loop & back");
        SavedTracksListActivity list = openTracksTab();
        File dir = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Tracks");
        // Row 0 is "Loop & back", stored last, so only its file may exist after a single export.
        contextAction(list, 0, R.string.menu_export_track);
        waitForToast(R.string.export_done);
        // what a file name may not hold becomes "_"
        assertTrue(new File(dir, "Loop _ back.gpx").isFile());
        assertFalse(new File(dir, "Ridge.gpx").exists());

        ShadowToast.reset();
        // Export-all goes through the options menu and must add Ridge.gpx next to the file already
        // written.
        option(list, R.id.menu_export_all_tracks);
        waitForToast(R.string.export_done);
        // Clearing the provider before the import makes the two tracks read back the only ones
        // present.
        utils.deleteAllTracks();
        GpxImporter.importGPXFile(new FileInputStream(new File(dir, "Ridge.gpx")), utils);
        GpxImporter.importGPXFile(new FileInputStream(new File(dir, "Loop _ back.gpx")), utils);
        // The test expects "Loop & back" first and "Ridge" second, although Ridge's file was
        // imported first.
        Track loop = utils.getAllTracks().get(0);
        assertEquals("Loop & back", loop.getName());
        // 1000 ms is the time of storeTrack's first location, so the start time survives the GPX
        // round trip.
        assertEquals(1000L, loop.getStatistics().getStartTime());
        assertEquals("Ridge", utils.getAllTracks().get(1).getName());

        // two tracks of one name each keep a file
        TracksTest.storeTrack(utils, "Ridge");
        ShadowToast.reset();
        option(list, R.id.menu_export_all_tracks);
        waitForToast(R.string.export_done);
        // Counting names that start with "Ridge" matches the second file whatever suffix it is
        // given.
        assertEquals(2, dir.list((folder, name) -> name.startsWith("Ridge")).length);
    }

    @Test
    public void deleteAllFromTheMenuDeletesEveryTrack() throws Exception {
        TracksTest.storeTrack(utils, "Ridge");
        TracksTest.storeTrack(utils, "Lake");
        SavedTracksListActivity list = openTracksTab();
        option(list, R.id.menu_delete_all);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deletion is waited for in up to 100 settle rounds before the list of tracks must be
        // empty.
        for (int i = 0; i < 100 && !utils.getAllTracks().isEmpty(); i++) Launch.settle();
        assertTrue(utils.getAllTracks().isEmpty());
    }

    @Test
    public void importPicksAGpxFileInTheFileBrowser() throws Exception {
        File file = new File(app.getCacheDir(), "walk.gpx");
        FileOutputStream out = new FileOutputStream(file);
        // The GPX has no namespace; the browser import must still accept it.
        out.write(("<gpx><trk><name>Walk</name><trkseg><trkpt lat=\"45\" lon=\"7\"/>"
                + "<trkpt lat=\"45.001\" lon=\"7\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        out.close();
        SavedTracksListActivity list = openTracksTab();
        option(list, R.id.menu_import_track);
        // no SD card: the browser starts at "/"; walk down to the file
        ListView files = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // the header row that names the folder does nothing when tapped
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // Walks the canonical path one part at a time after dropping the leading "/":
        // ".../cache/walk.gpx" is clicked as "data", then each folder, then "walk.gpx". Rows from
        // 1 on are matched on their map's "f" value, and the last matching row wins. A missing
        // name leaves position at -1, which makes getView fail.
        for (String name : file.getCanonicalPath().substring(1).split("/")) {
            int position = -1;
            for (int i = 1; i < files.getCount(); i++) {
                String title = ((java.util.Map<?, ?>) files.getItemAtPosition(i)).get("f").toString();
                if (title.equals(name)) position = i;
            }
            View row = files.getAdapter().getView(position, null, files);
            files.performItemClick(row, position, position);
        }
        waitForToast(R.string.toast_tracks_imported);
        assertEquals("Walk", utils.getAllTracks().get(0).getName());
    }

    @Test
    public void statsAndChartFollowTheRecording() throws Exception {
        // Starts recording from the map, as in MapRecordingTest, then feeds the same two locations
        // 60 s and 0.001° apart.
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent("dalsatix.intent.action.START_TRACKING")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(TracksTest.fix(45, 7, 1000L));
        shadowOf(lm).simulateLocation(TracksTest.fix(45.001, 7, 61000L));
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.btn_track_stats).performClick();
        Intent stats = shadowOf(app).getNextStartedActivity();
        StatsActivity statsScreen = Robolectric.buildActivity(StatsActivity.class, stats).setup().get();
        // 111.2 m shows as "111 m" on the stats screen.
        assertEquals("111 m", ((TextView) statsScreen.findViewById(R.id.total_distance_register)).getText().toString());
        map.findViewById(R.id.btn_track_graph).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        // Drawing onto a Robolectric canvas records the paths so their points can be counted.
        chart.findViewById(R.id.elevation_chart).draw(canvas);
        // the line drawn through the points that have an elevation
        assertEquals(2, shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints().size());
        // Ends the recording this test started through the map.
        recorder.endCurrentTrack();
    }

    @Test
    public void stopFromHomeAsksOnTheMapAndDiscardDeletesTheTrack() throws Exception {
        // Starts a track through the bound service, so home must show the stop label without any
        // map having been opened.
        long id = recorder.startNewTrack();
        HomeActivity home = Launch.home(app, null, null).get();
        Launch.settle();
        assertEquals(app.getString(R.string.menu_track_record_stop),
                ((TextView) home.findViewById(R.id.home_btn_2)).getText().toString());
        home.findViewById(R.id.home_btn_2).performClick();
        // Home's stop button starts MapActivity. The map opened from that intent shows the stop
        // dialog after two seconds of looper time.
        Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The neutral button discards: recording stops and the track is deleted from the provider.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(recorder.isRecording());
        assertNull(utils.getTrack(id));
    }
}
