/*
 * Checks what a live folder lists for downloads. LiveFolderActivity answers the create-live-folder
 * intent with its CONTENT_URI, and querying that URI yields one NAME per listed download.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.LiveFolders;

import com.dalsatix.android.gaiagps.lite.livefolder.LiveFolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadProviderTest {

    @Test
    public void liveFolderListsQueuedRunningAndCompletedMaps() {
        // The three rows have statuses 11, 3 and 2. The expected names leave out the status-3 row
        // and put Anchorage before Bay.
        DownloadTestData.insert("Bay", 11, 10, 10, "/tmp");
        DownloadTestData.insert("Paused", 3, 10, 10, "/tmp");
        DownloadTestData.insert("Anchorage", 2, 10, 10, "/tmp");

        LiveFolderActivity activity = Robolectric.buildActivity(LiveFolderActivity.class,
                new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).create().get();
        Intent folder = shadowOf(activity).getResultIntent();
        assertEquals(LiveFolderActivity.CONTENT_URI, folder.getData());

        Cursor c = activity.getContentResolver().query(folder.getData(), null, null, null, null);
        StringBuilder names = new StringBuilder();
        // A ';' follows every name, so the expected string ends with one.
        while (c.moveToNext()) {
            names.append(c.getString(c.getColumnIndex(LiveFolders.NAME))).append(';');
        }
        c.close();
        assertEquals("Anchorage;Bay;", names.toString());
    }
}
