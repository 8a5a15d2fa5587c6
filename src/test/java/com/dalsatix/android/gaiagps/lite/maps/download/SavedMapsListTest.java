/*
 * Tests SavedMapsListActivity's rows, context menu and dialogs over a fixture made before each
 * test. The fixture is a complete "Bay" (status 11, zoom 10) and a running "Reef" (status 2, zooms
 * 10 to 11) with progress written on Reef's second param row. The activity loads its list off the
 * main thread, so setUp polls until both rows exist. The dialog helpers then idle the main looper
 * or wait for a toast before results are read back through MapUtils.getMapDownloadInfo.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedMapsListActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SavedMapsListTest {
    private SavedMapsListActivity mList;
    private int mRunning;
    private int mComplete;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mComplete = DownloadTestData.insert("Bay", 11, 10, 10, "/tmp");
        // Reef has two zoom groups of 2 files each, 4 files in all.
        mRunning = DownloadTestData.insert("Reef", 2, 10, 11, "/tmp");
        ContentValues progress = new ContentValues();
        // Threads 1 and 3 each count one file on Reef's second param row, 2 files in all, which
        // the list must show as "2/4".
        progress.put("thread_1_downloaded_count", 1);
        progress.put("thread_3_downloaded_count", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM.buildUpon()
                .appendPath(Integer.toString(MapUtils.getMapDownloadInfo(mRunning, null, null).getMapParamInfoArr()[1].mId)).build(),
                progress, null, null);
        mList = Robolectric.buildActivity(SavedMapsListActivity.class).setup().get();
        // the list loads on a background thread
        for (int i = 0; i < 50 && row(0) == null; i++) {
            // This runs up to 50 rounds of a 20 ms sleep followed by a zero-length looper idle,
            // which runs whatever the loader has posted.
            Thread.sleep(20);
            idle(0);
        }
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns null until the adapter holds both fixture rows, so setUp waits for the full list and
     * not just the first row. getView is given no recycled view, so it builds a fresh row each
     * time.
     */
    private View row(int position) {
        ListView list = mList.getListView();
        if (list.getAdapter().getCount() < 2) {
            return null;
        }
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RoboMenuItem item(int action, int id) {
        // The item id carries the download id and the group id carries the action's string
        // resource, the pair onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(action);
        return item;
    }

    private String title(int id) {
        return MapUtils.getMapDownloadInfo(id, null, null).mTitle;
    }

    @Test
    public void listShowsProgressAndOpensAMapOnTheMapAndInDetails() {
        // The running download is listed before the completed one.
        View running = row(0);
        assertEquals("Reef", text(running, R.id.line1));
        assertEquals(mList.getString(R.string.download_in_progress_prefix), text(running, R.id.line2));
        // This is 2 of Reef's 4 files, from the progress written in setUp.
        assertEquals("2/4", text(running, R.id.indicator));
        View complete = row(1);
        assertEquals("Bay", text(complete, R.id.line1));
        assertEquals(MapUtils.getSavedMapDescription(mList.getString(R.string.msg_download_map_description), 37.8, -122.4),
                text(complete, R.id.line2));

        // Tapping the row's wrapper opens the details screen with the download id in the "id"
        // extra.
        complete.findViewById(R.id.wrapper).performClick();
        Intent details = shadowOf(mList).getNextStartedActivity();
        assertEquals(SavedResourceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(mComplete, details.getIntExtra("id", -1));

        mList.onContextItemSelected(item(R.string.download_action_open_main_map, mComplete));
        Intent map = shadowOf(mList).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("dalsatix.intent.action.MAP_DOWNLOAD_VIEW", map.getAction());
        assertEquals(mComplete, map.getIntExtra("id", -1));
    }

    private void rename(int id, String title) {
        // The rename dialog is taken as the latest AlertDialog, the new title is typed into its
        // R.id.title field and confirmed, and 200 ms of looper time lets the change apply.
        mList.onContextItemSelected(item(R.string.download_action_rename, id));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    @Test
    public void renameKeepsTheTitleWhenBlankAndRefusesADuplicate() {
        // A title made only of spaces leaves the old title in place.
        rename(mRunning, "  ");
        assertEquals("Reef", title(mRunning));
        // "bay" differs from the existing "Bay" only in case and is still refused, with a dialog
        // showing the duplicate-title message.
        rename(mRunning, "bay");
        assertEquals(mList.getString(R.string.error_download_duplicate_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Reef", title(mRunning));
        // a waypoint's title is free for a map
        MapUtils.addWaypointToDB(new MapDownloadInfo("Cove", "", "", 2, 0, 40.0, -80.0, 13, 13, 13));
        rename(mRunning, "Cove");
        assertEquals("Cove", title(mRunning));
    }

    private void confirm() throws InterruptedException {
        // Presses OK on the latest dialog and then waits up to 50 rounds for a toast. Any toast
        // ends the wait, so an older toast must be cleared first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    @Test
    public void deleteAndDeleteAllSkipTheRunningDownload() throws Exception {
        // A paused download, status 3, which can be deleted on its own.
        int paused = DownloadTestData.insert("Cove", 3, 10, 10, "/tmp");
        mList.onContextItemSelected(item(R.string.download_action_delete, paused));
        confirm();
        assertEquals(mList.getString(R.string.toast_map_delete_done), ShadowToast.getTextOfLatestToast());
        assertEquals(null, MapUtils.getMapDownloadInfo(paused, null, null));

        // Clears the first toast so the next confirm waits for the delete-all toast.
        ShadowToast.reset();
        mList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
        confirm();
        assertEquals(mList.getString(R.string.toast_maps_delete_done), ShadowToast.getTextOfLatestToast());
        assertEquals(null, MapUtils.getMapDownloadInfo(mComplete, null, null));
        // Reef, which is running with status 2, survives delete all.
        assertEquals("Reef", title(mRunning));
        // Querying the param URI with the deleted download's id must return no rows.
        assertEquals(0, mList.getContentResolver().query(
                ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, mComplete), null, null, null, null).getCount());
    }
}
