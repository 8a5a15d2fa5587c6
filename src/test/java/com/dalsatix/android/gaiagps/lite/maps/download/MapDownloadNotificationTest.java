/*
 * Drives MapDownloadNotification through one download's life and reads each result from
 * Robolectric's shadow NotificationManager under the download row id. The row is made running,
 * given progress on its single param row, and then switched to status 11. updateNotification is
 * called after each change, so the notification must be rebuilt from the stored row each time and
 * not from anything the test passes in.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;

import com.dalsatix.android.gaiagps.lite.activity.SplashScreenActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadNotificationTest {

    @Test
    public void runningDownloadShowsProgressThenCompletionOpensTheList() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Status 2 with zoom 10 only gives one param row, whose total file count is 2.
        int id = DownloadTestData.insert("Harbour", 2, 10, 10, "/tmp");
        ContentValues progress = new ContentValues();
        progress.put("thread_2_downloaded_count", 1);
        // A count of 1 for thread 2 on that row makes 1 of 2 files, which the view below must show
        // as "1/2" and "50%".
        int paramId = MapUtils.getMapDownloadInfo(id, null, null).getMapParamInfoArr()[0].mId;
        app.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, paramId), progress, null, null);
        MapDownloadNotification notifier = new MapDownloadNotification(app);

        notifier.updateNotification(app);
        Notification running = shadowOf(nm).getNotification(id);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The RemoteViews are inflated so the texts the notification sets can be read back.
        View shown = running.contentView.apply(app, null);
        assertEquals("1/2", ((TextView) shown.findViewById(R.id.description)).getText().toString());
        assertEquals("50%", ((TextView) shown.findViewById(R.id.progress_text)).getText().toString());
        Intent tap = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dalsatix.intent.action.MAP_DOWNLOAD_LIST", tap.getAction());
        assertEquals(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), tap.getData());

        // Once the status is 11, the notification must drop the ongoing flag and show the
        // completion text.
        ContentValues done = new ContentValues();
        done.put("status", 11);
        app.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), done, null, null);
        notifier.updateNotification(app);
        Notification complete = shadowOf(nm).getNotification(id);
        assertEquals(0, complete.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(app.getString(R.string.msg_download_complete),
                shadowOf(complete).getContentText());
    }
}
