/*
 * Turns the rows of the map download content provider into status bar notifications, one per row
 * and keyed by the row's _id. updateNotification runs three passes in turn. Rows with status 2 get
 * an ongoing progress notification, rows with status 3 get a notification with a paused caption,
 * and rows in five other statuses get a failed or complete notification. Each pass queries only
 * rows whose notification_updated is 0. The paused and finished passes set that column to 1 after
 * posting, so those rows are notified once. Status 2 rows are never flagged, so they are posted
 * again with fresh counts on every call.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;

public class MapDownloadNotification {

    private NotificationManager mNotificationManager;

    private Context mContext;

    /**
     * Caches the system NotificationManager, which every pass and clearAll use.
     */
    MapDownloadNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * All three passes post under the row id. A row that has moved from status 2 to a later status
     * therefore has its ongoing notification replaced, not shown beside the new one.
     */
    public void updateNotification() {
        updateActiveNotification();
        updatePausedNotification();
        updateCompletedNotification();
    }

    /**
     * cancelAll removes every notification this app has posted, not only the ones posted by these
     * passes.
     */
    public void clearAll() {
        mNotificationManager.cancelAll();
    }

    /**
     * Updates active download notifications, ie, not paused, in error, complete, etc.,
     * but actually 'downloading'.
     */
    private void updateActiveNotification() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(
                MapDownloadConstants.CONTENT_URI,
                new String[] {
                        "_id", "title",
                        "total_file_count",
                        "thread_1_downloaded_count",
                        "thread_2_downloaded_count"
                },
                "status=? AND notification_updated=?",
                new String[] {
                        Integer.toString(2), "0"
                }, "_id");
        // A null cursor ends this pass without posting anything. The other passes still run.
        if (c == null) {
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS",
                        "download service notification: cursor is null. not updating completed notifications.");
            }
            return;
        }
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS",
                    "download service notification: Active downloads " + c.getCount());
        }

        // On an empty cursor isAfterLast is already true, so the loop body never runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int id = c.getInt(0);
            String title = c.getString(1);
            int totalFileCount = c.getInt(2);
            int thread1DownloadCount = c.getInt(3);
            int thread2DownloadCount = c.getInt(4);

            // Progress is counted in files, not bytes. For example, 30 files from one thread and
            // 25 from the other give 55 of a total of 200.
            int totalFilesDownloaded = thread1DownloadCount + thread2DownloadCount;

            Notification n = new Notification();
            n.icon = android.R.drawable.stat_sys_download;
            // The ongoing flag keeps the user from swiping this notification away while the row
            // still has status 2.
            n.flags |= Notification.FLAG_ONGOING_EVENT;

            // full view
            RemoteViews expandedView = new RemoteViews(
                    ApplicationUtils.getAppPackage(),
                    R.layout.status_bar_ongoing_event_progress_bar);
            expandedView.setTextViewText(R.id.title, title);

            // Shows the raw counts, such as "55/200". The progress bar then uses the total as its
            // maximum and the sum as its position, with indeterminate off.
            expandedView.setTextViewText(R.id.description, totalFilesDownloaded + "/"
                    + totalFileCount);
            expandedView.setProgressBar(R.id.progress_bar, totalFileCount, totalFilesDownloaded,
                    false);
            expandedView.setTextViewText(R.id.progress_text,
                    getDownloadingText(totalFileCount,totalFilesDownloaded));
            expandedView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
            n.contentView = expandedView;

            Intent intent = new Intent(mContext, SavedMapsListActivity.class);
            intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
            // Appending the row id gives each intent distinct data. PendingIntent.getActivity with
            // request code 0 therefore still yields a separate PendingIntent for each download
            // instead of reusing one.
            intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI + "/"
                    + id));
            n.contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0); 

            // notification_updated is not changed here, so the next updateNotification call finds
            // this row again and replaces the notification with newer counts.
            mNotificationManager.notify(id, n);

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Updates paused download notifications
     */
    private void updatePausedNotification() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(
                MapDownloadConstants.CONTENT_URI,
                new String[] {
                        "_id", "title",
                        "modified_time"
                },
                "status =? AND notification_updated=?",
                new String[] {
                        Integer.toString(3), "0"
                }, "_id");
        if (c == null) {
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS",
                        "download service notification: cursor is null. not updating paused notifications.");
            }
            return;
        }
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS",
                    "download service notification: Paused downloads " + c.getCount());
        }

        c.moveToFirst();
        while (!c.isAfterLast()) {
            int id = c.getInt(0);
            String title = c.getString(1);
            // modified_time is read before the update below changes it, so the notification shows
            // when the row last changed, not when it was posted.
            long datetime = c.getLong(2);

            Notification n = new Notification();
            String caption = mContext.getResources().getString(R.string.download_paused);
            n.icon = android.R.drawable.stat_sys_download_done;

            Intent intent = new Intent(mContext, SavedMapsListActivity.class);
            intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
            intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI + "/"
                    + id));
            // deleteIntent is sent when the user clears the notification, and the content intent
            // when the user taps it. Both carry the same row URI.
            n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            n.setLatestEventInfo(mContext, title, caption,
                    PendingIntent.getActivity(mContext, 0, intent, 0));
            n.when = datetime;
            mNotificationManager.notify(id, n);

            // Setting notification_updated to 1 drops this row from later queries in this pass.
            // The paused notification is then posted once, until something sets the flag back to
            // 0.
            ContentValues values = new ContentValues();
            values.put("notification_updated", 1);
            values.put("modified_time", System.currentTimeMillis());
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, id), values, null,
                    null);

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Update notifications for finished downloads
     */
    private void updateCompletedNotification() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(
                MapDownloadConstants.CONTENT_URI,
                new String[] {
                        "_id", "title",
                        "modified_time", "status"
                },
                "status IN (?,?,?,?,?) AND notification_updated=?", new String[] {
                        Integer.toString(11),
                        Integer.toString(24),
                        Integer.toString(21),
                        Integer.toString(22),
                        Integer.toString(23),
                        "0"
                }, "_id");

        if (c == null) {
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS",
                        "download service notification: cursor is null. not updating active notifications.");
            }
            return;
        }
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS",
                    "download service notification: Completed downloads " + c.getCount());
        }

        c.moveToFirst();

        while (!c.isAfterLast()) {
            int id = c.getInt(0);
            String title = c.getString(1);
            long datetime = c.getLong(2);
            String caption;
            // The status column is requested fourth in the projection, so it is read at index 3.
            int status = c.getInt(3);

            Notification n = new Notification();
            // verify status error or success
            if (MapDownloadHelper.isStatusError(status)) {
                caption = mContext.getResources().getString(R.string.msg_download_failed);
                n.icon = R.drawable.stat_notify_error;
            } else {
                caption = mContext.getResources().getString(R.string.msg_download_complete);
                n.icon = R.drawable.stat_notify_success;
            }

            Intent intent = new Intent(mContext, SavedMapsListActivity.class);
            intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
            intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI + "/"
                    + id));
            
            n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            n.setLatestEventInfo(mContext, title, caption,
                    PendingIntent.getActivity(mContext, 0, intent, 0));
            n.when = datetime;
            // Replaces any ongoing progress notification posted earlier under the same row id.
            mNotificationManager.notify(id, n);

            // The same flagging as in the paused pass, so each finished row is announced only
            // once.
            ContentValues values = new ContentValues();
            values.put("notification_updated", 1);
            values.put("modified_time", System.currentTimeMillis());
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, id), values, null,
                    null);

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Receives file counts even though the parameters are named for bytes. Long arithmetic keeps
     * current times 100 from overflowing int for int inputs. Integer division truncates: 55 of 200
     * gives 5500 / 200 = 27, returned as "27%". A total of 0 or less returns an empty string
     * instead of dividing by zero.
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        long progress = currentBytes * 100 / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }
}
