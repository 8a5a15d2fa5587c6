package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.LiveFolders;

import com.dalsatix.android.gaiagps.lite.livefolder.LiveFolderActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadProviderTest {

    @Test
    public void insertUpdateDeleteKeepTheZoomRowsWithTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        int id = DownloadTestData.insert("Lake", 1, 10, 12, "/tmp");
        assertEquals(MapDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Uri paramsUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id);
        Cursor params = resolver.query(paramsUri, new String[] { "_id", "zoom" }, null, null, "zoom");
        assertEquals(3, params.getCount());
        params.moveToFirst();
        long firstParamId = params.getLong(0);
        params.close();

        ContentValues progress = new ContentValues();
        progress.put("thread_2_downloaded_count", 2);
        resolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, firstParamId), progress, null, null);
        ContentValues paused = new ContentValues();
        paused.put("status", 3);
        resolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), paused, null, null);

        Cursor c = resolver.query(paramsUri, new String[] { "thread_2_downloaded_count" }, null, null, "zoom");
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.moveToNext();
        assertEquals(0, c.getInt(0));
        c.close();
        c = resolver.query(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), new String[] { "status" }, null, null, null);
        c.moveToFirst();
        assertEquals(3, c.getInt(0));
        c.close();

        resolver.delete(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), null, null);
        c = resolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, new String[] { "_id" }, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        c = resolver.query(paramsUri, new String[] { "_id" }, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void liveFolderListsQueuedRunningAndCompletedMaps() {
        DownloadTestData.insert("Bay", 11, 10, 10, "/tmp");
        DownloadTestData.insert("Paused", 3, 10, 10, "/tmp");
        DownloadTestData.insert("Anchorage", 2, 10, 10, "/tmp");

        LiveFolderActivity activity = Robolectric.buildActivity(LiveFolderActivity.class,
                new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).create().get();
        Intent folder = shadowOf(activity).getResultIntent();
        assertEquals(LiveFolderActivity.CONTENT_URI, folder.getData());

        Cursor c = activity.getContentResolver().query(folder.getData(), null, null, null, null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(c.getColumnIndex(LiveFolders.NAME))).append(';');
        }
        c.close();
        assertEquals("Anchorage;Bay;", names.toString());
    }
}
