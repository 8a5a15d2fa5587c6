/*
 * Exercises the saved items tab screen, SavedResourceTabActivity, and its waypoints list,
 * SavedWaypointsListActivity, under Robolectric. setUp stores two waypoints, Summit then Lake. The
 * list shows them newest first, so Lake is row 0 and Summit row 1. openWaypointsTab goes from Home
 * to the tab screen, builds the list activity from the current tab's content intent, and waits for
 * the adapter to load. Row actions go through contextAction, which builds a row's context menu and
 * picks an item by label; options go through onPrepareOptionsMenu and onOptionsItemSelected.
 * Dialogs are confirmed with ok().
 */
package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.listadapter.SavedWaypointsListAdapter;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListActivity;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The saved items tabs and the waypoints tab, opened from Home as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SavedWaypointsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ids of the two waypoints setUp adds; Lake, added later, is listed first.
     */
    private int summitId;
    private int lakeId;

    @Before
    public void setUp() {
        Launch.bindRecorder(app);
        // No GPS fix yet (the field is process-wide).
        ApplicationGlobals.sLastKnownLocation = null;
        summitId = addWaypoint("Summit", 40.12345, -80.5);
        lakeId = addWaypoint("Lake", 41.0, -79.25);
    }

    private static int addWaypoint(String title, double lat, double lon) {
        // Type 2 marks a waypoint; the id is read after addWaypointToDB has stored the row.
        MapDownloadInfo info = new MapDownloadInfo(title, "", "", 2, 0, lat, lon, 13, 13, 13);
        MapUtils.addWaypointToDB(info);
        return info.mId;
    }

    /** Home, Saved, then the tab with the given index as the tab host starts it. */
    private SavedWaypointsListActivity openWaypointsTab(int rows) {
        HomeActivity home = Launch.home(app, null, null).get();
        home.findViewById(R.id.home_btn_3).performClick();
        // The extra picks tab index 1, the waypoints tab.
        Intent saved = shadowOf(app).getNextStartedActivity().putExtra("index", 1);
        SavedResourceTabActivity tabs = Robolectric.buildActivity(SavedResourceTabActivity.class, saved).setup().get();
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        assertEquals(app.getString(R.string.title_saved_waypoint), tabs.getTitle().toString());
        // The list activity is built directly from the current tab's content intent.
        Intent content = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
        SavedWaypointsListActivity list = Robolectric.buildActivity(SavedWaypointsListActivity.class, content)
                .setup().get();
        waitForRows(list, rows);
        return list;
    }

    private static void waitForRows(SavedWaypointsListActivity list, int count) {
        // getCount()==0 means the adapter has not filled yet. With nothing saved it still holds
        // one row, the no-items message, so waiting for 0 waypoints waits for that row instead of
        // passing at once. The loop stops after 100 settles.
        for (int i = 0; i < 100 && (adapter(list).getCount() == 0 || adapter(list).getDownloadCount() != count); i++) {
            Launch.settle();
        }
        // One more settle lets work queued with the last load finish before the count is asserted.
        Launch.settle();
        assertEquals(count, adapter(list).getDownloadCount());
    }

    private static SavedWaypointsListAdapter adapter(SavedWaypointsListActivity list) {
        return (SavedWaypointsListAdapter) list.getListView().getAdapter();
    }

    private static View row(SavedWaypointsListActivity list, int position) {
        ListView listView = list.getListView();
        // A null convert view makes the adapter build a fresh row, so the row shows current data
        // rather than a recycled view.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** Long-presses a row and picks the context menu item with the given label. */
    private static boolean contextAction(SavedWaypointsListActivity list, int position, int label) throws Exception {
        // ContextMenuBuilder is a hidden platform class, so it is created by reflection with the
        // list as its context.
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ClassParameter.from(Context.class, list));
        // Creating the wrapper's context menu lets the row's context-menu listener add its items,
        // as a long-press would.
        row(list, position).findViewById(R.id.wrapper).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by group id, which these tests compare with the label's string
            // resource id.
            if (item.getGroupId() == label) {
                list.onContextItemSelected(item);
                return true;
            }
        }
        // false when no item carries that label; the guidance test uses this to show the item is
        // not offered.
        return false;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsHoldMapsWaypointsAndTracks() {
        Intent saved = new Intent(app, SavedResourceTabActivity.class);
        SavedResourceTabActivity tabs = Robolectric.buildActivity(SavedResourceTabActivity.class, saved).setup().get();
        TabHost host = tabs.getTabHost();
        // With no "index" extra, the first tab, maps, is current.
        assertEquals(0, host.getCurrentTab());
        // Switching tabs also switches the screen's title.
        host.setCurrentTab(2);
        assertEquals(SavedTracksListActivity.class.getName(),
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.title_saved_track), tabs.getTitle().toString());
        host.setCurrentTab(0);
        assertEquals(SavedMapsListActivity.class.getName(),
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        tabs.findViewById(R.id.btn_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The home button starts Home and closes the tab screen.
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void listShowsNewestFirstAndOpensDetails() {
        SavedWaypointsListActivity list = openWaypointsTab(2);
        View first = row(list, 0);
        assertEquals("Lake", ((TextView) first.findViewById(R.id.line1)).getText().toString());
        // Coordinates are shown to five decimals.
        assertEquals("Centre: 41.00000, -79.25000", ((TextView) first.findViewById(R.id.line2)).getText().toString());
        assertEquals("Summit", ((TextView) row(list, 1).findViewById(R.id.line1)).getText().toString());
        row(list, 1).findViewById(R.id.wrapper).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(SavedResourceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Clicking the wrapper opens details for that row's waypoint.
        assertEquals(summitId, details.getIntExtra("id.waypoint", -1));
    }

    @Test
    public void openOnMapAndGuidanceOnlyWithAFix() throws Exception {
        SavedWaypointsListActivity list = openWaypointsTab(2);
        // Row 0 is Lake, the newer waypoint.
        assertTrue(contextAction(list, 0, R.string.download_action_open_main_map));
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("dalsatix.intent.action.MAP_DOWNLOAD_VIEW", map.getAction());
        assertEquals(lakeId, map.getIntExtra("id.waypoint", -1));
        // No location fix yet: no guidance offered.
        assertFalse(contextAction(list, 0, R.string.menu_waypoint_guidance));

        Location fix = new Location("gps");
        fix.setLatitude(40.0);
        fix.setLongitude(-80.0);
        ApplicationGlobals.sLastKnownLocation = fix;
        // Cleared in finally because sLastKnownLocation is process-wide.
        try {
            // Row 1 is Summit.
            assertTrue(contextAction(list, 1, R.string.menu_waypoint_guidance));
        } finally {
            ApplicationGlobals.sLastKnownLocation = null;
        }
        Intent guidance = shadowOf(app).getNextStartedActivity();
        assertEquals(summitId, guidance.getIntExtra("id.waypoint", -1));
        assertTrue(guidance.getBooleanExtra("waypoint_guidance", false));
    }

    @Test
    public void renameKeepsTheTitleWhenBlankAndRefusesADuplicate() throws Exception {
        SavedWaypointsListActivity list = openWaypointsTab(2);
        contextAction(list, 1, R.string.download_action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("  ");
        ((EditText) dialog.findViewById(R.id.notes)).setText("steep");
        // A title of only spaces keeps the old one, while the notes from the same dialog are still
        // saved.
        ok();
        Launch.settle();
        MapDownloadInfo summit = MapUtils.getMapDownloadInfo(summitId, null, null);
        assertEquals("Summit", summit.mTitle);
        assertEquals("steep", summit.mDescription);

        contextAction(list, 1, R.string.download_action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("lake");
        // "lake" matches "Lake" apart from case and is refused.
        ok();
        assertEquals(app.getString(R.string.error_download_duplicate_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Dismissing the error brings back the rename dialog.
        ok();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("Summit Peak");
        ok();
        // leaving the screen at once still saves the title
        new Instrumentation().callActivityOnPause(list);
        // Pausing straight after OK, then resuming, shows the save survives leaving the screen.
        new Instrumentation().callActivityOnResume(list);
        Launch.settle();
        assertEquals("Summit Peak", MapUtils.getMapDownloadInfo(summitId, null, null).mTitle);
        // The row can lag the database, so re-read it up to 100 times until it shows the new
        // title.
        for (int i = 0; i < 100 && !"Summit Peak".equals(((TextView) row(list, 1).findViewById(R.id.line1)).getText().toString()); i++) {
            Launch.settle();
        }
        assertEquals("Summit Peak", ((TextView) row(list, 1).findViewById(R.id.line1)).getText().toString());
    }

    @Test
    public void deleteOneThenDeleteAll() throws Exception {
        // Camp is newest, so the order is Camp, Lake, Summit, and row 2 is Summit.
        addWaypoint("Camp", 40.5, -80.1);
        SavedWaypointsListActivity list = openWaypointsTab(3);
        contextAction(list, 2, R.string.download_action_delete);
        ok();
        // Rows drop from 3 to 2 once the delete has run.
        waitForRows(list, 2);
        assertNull(MapUtils.getMapDownloadInfo(summitId, null, null));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_waypoint_delete_done)));

        // The options menu is prepared once and reused for both delete-all picks.
        Menu menu = new PopupMenu(list, null).getMenu();
        list.onPrepareOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.menu_delete_all));
        ok();
        // With every waypoint gone, the adapter shows one placeholder row holding the no-items
        // message.
        waitForRows(list, 0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_waypoints_delete_done)));
        assertEquals(app.getString(R.string.error_no_saved_items),
                ((TextView) row(list, 0).findViewById(R.id.line1)).getText().toString());

        // With nothing left, delete all asks nothing.
        ShadowDialog.reset();
        // reset() cleared the last dialog, so a null here shows delete all opened none.
        list.onOptionsItemSelected(menu.findItem(R.id.menu_delete_all));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
