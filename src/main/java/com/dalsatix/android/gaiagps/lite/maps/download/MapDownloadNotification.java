/*
 * Builds status-bar notifications for map downloads from records queried through
 * MapUtils.getMapDownloadInfoArr. Each notification is keyed by the download's id, so a later
 * notification for the same map replaces the earlier one. updateNotification runs three passes in
 * turn: running downloads get a non-dismissable progress notification, paused ones a paused
 * notice, and completed or failed ones a success or failure notice. Every pass selects only rows
 * whose notification_updated is 0. The paused and finished passes set it to 1 after posting, so
 * those notices are sent once, while running rows are re-posted with fresh counts on each call.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.SplashScreenActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/**
 * Manages updating Notification for map downloads.
 */
public class MapDownloadNotification {

	private Context mContext;
	private NotificationManager mNotificationManager;
	
	MapDownloadNotification(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Each call re-posts every running download's progress and sends any paused or finished
	 * notices not yet marked as sent.
	 */
	public void updateNotification(Context context) {
		updateActiveNotification(context);
		updatePausedNotification(context);
		updateCompletedNotification(context);
	}

	/**
	 * Removes all notifications from the notifications bar.
	 */
	public void clearAll() {
		// Cancels every notification this app posted, including the ongoing progress ones the user
		// cannot clear.
		mNotificationManager.cancelAll();
	}
	
	private void updateActiveNotification(Context context) {
		String selection = "status=? AND notification_updated=?";
		// notification_updated is matched as 0 but never set in this pass, so the same running
		// rows are selected again on the next call.
		String[] selectionArgs = new String[] { Integer.toString(MapDownloadConstants.STATUS_RUNNING), "0" };

		MapDownloadInfo[] listInfo = MapUtils.getMapDownloadInfoArr(selection, selectionArgs, true);
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "download service notification: Active downloads " + listInfo.length);
		}
		for (int i = 0; i < listInfo.length; i++) {
			MapDownloadInfo mapInfo = listInfo[i];
			
			int notifyId = mapInfo.mId;
			String mapName = mapInfo.mTitle;
			// Counts are tile files, not bytes.
			int totalCount = mapInfo.getTotalFileCount();
			// downloadCount is the sum of the four per-thread counts that MapDownloadInfo adds up.
			int downloadCount = mapInfo.getDownloadedFileCount();
			
			Notification notif = new Notification();
			notif.icon = android.R.drawable.stat_sys_download;
			// FLAG_NO_CLEAR keeps the user from swiping the notification away while the download
			// runs. A later pass replaces it by posting under the same id.
			notif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.common_status_bar_ongoing_event_progress_bar);
			expandedView.setTextViewText(R.id.title, mapName);
			// With 120 of 480 tiles done, this shows 120/480, the bar at a quarter and 25% as
			// progress text.
			expandedView.setTextViewText(R.id.description, Integer.toString(downloadCount) + "/" + Integer.toString(totalCount));
			expandedView.setProgressBar(R.id.progress_bar, totalCount, downloadCount, false);
			expandedView.setTextViewText(R.id.progress_text, getDownloadingText(totalCount, downloadCount));
			expandedView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
			notif.contentView = expandedView;
			
			Intent intent = new Intent(mContext, SplashScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
			// Appending the id makes the data URI differ per download. PendingIntents that share
			// request code 0 therefore stay distinct for different maps instead of being merged.
			intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + notifyId));
			notif.contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			
			// Posting with the download id as the notification id updates the existing entry in
			// place.
			mNotificationManager.notify(notifyId, notif);
			
		}
	}
	
	private void updatePausedNotification(Context context) {
		String selection = "status =? AND notification_updated=?";
		String[] selectionArgs = new String[] { Integer.toString(MapDownloadConstants.STATUS_PAUSED), "0" };

		MapDownloadInfo[] listInfo = MapUtils.getMapDownloadInfoArr(selection, selectionArgs, true);
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "download service notification: Paused downloads " + listInfo.length);
		}
		for (int i = 0; i < listInfo.length; i++) {
			MapDownloadInfo mapInfo = listInfo[i];
			
			int notifyId = mapInfo.mId;
			String mapName = mapInfo.mTitle;
			long modifiedTime = mapInfo.mModifiedTime;
			
			Notification notif = new Notification();
			String caption = mContext.getResources().getString(R.string.download_paused);
			notif.icon = android.R.drawable.stat_sys_download_done;
			Intent intent = new Intent(mContext, SplashScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
			intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + notifyId));
			notif.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			notif.setLatestEventInfo(mContext, mapName, caption, PendingIntent.getActivity(mContext, 0, intent, 0));
			// The timestamp is the stored modified time from the query, read before the update
			// below overwrites it.
			notif.when = modifiedTime;
			mNotificationManager.notify(notifyId, notif);
			
			// update that we have sent notification for this map
			ContentValues updateValues = new ContentValues();
			// Marks the row so that later calls skip it while the flag stays at 1. The refreshed
			// modified_time records when the notice was sent.
			updateValues.put("notification_updated", 1);
			updateValues.put("modified_time", System.currentTimeMillis());
			Uri updateUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, notifyId);
			mContext.getContentResolver().update(updateUri, updateValues, null, null);
		}
	}
	
	private void updateCompletedNotification(Context context) {
		// Completed and the four error statuses share one pass, and isStatusError picks the
		// caption and icon for each row.
		String selection = "status IN (?,?,?,?,?) AND notification_updated=?";
		String[] selectionArgs = new String[] { Integer.toString(MapDownloadConstants.STATUS_COMPLETED), 
												Integer.toString(MapDownloadConstants.STATUS_UNKNOWN_ERROR),
												Integer.toString(MapDownloadConstants.STATUS_NETWORK_ERROR),
												Integer.toString(MapDownloadConstants.STATUS_FILE_ERROR),
												Integer.toString(MapDownloadConstants.STATUS_SERVER_ERROR),
												"0" };

		MapDownloadInfo[] listInfo = MapUtils.getMapDownloadInfoArr(selection, selectionArgs, true);
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "download service notification: Completed/Error downloads " + listInfo.length);
		}
		for (int i = 0; i < listInfo.length; i++) {
			MapDownloadInfo mapInfo = listInfo[i];
			
			int notifyId = mapInfo.mId;
			String mapName = mapInfo.mTitle;
			long modifiedTime = mapInfo.mModifiedTime;
			int status = mapInfo.mStatus;
			
			Notification notif = new Notification();
			String caption;
			if (MapDownloadHelper.isStatusError(status)) {
				caption = mContext.getResources().getString(R.string.msg_download_failed);
				// The error icon comes from the app's resources, while the running notification
				// uses the platform download icon.
				notif.icon = R.drawable.stat_notify_error;
			} else {
				caption = mContext.getResources().getString(R.string.msg_download_complete);
				notif.icon = R.drawable.stat_notify_success;
			}
			Intent intent = new Intent(mContext, SplashScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
			intent.setData(Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + notifyId));
			notif.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			notif.setLatestEventInfo(mContext, mapName, caption, PendingIntent.getActivity(mContext, 0, intent, 0));
			notif.when = modifiedTime;
			mNotificationManager.notify(notifyId, notif);
			
			// update that we have sent notification for this map
			ContentValues updateValues = new ContentValues();
			updateValues.put("notification_updated", 1);
			updateValues.put("modified_time", System.currentTimeMillis());
			Uri updateUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, notifyId);
			mContext.getContentResolver().update(updateUri, updateValues, null, null);
		}
	}

	private String getDownloadingText(long totalCount, long doneCount) {
		// A zero or negative total gives an empty string, which avoids dividing by zero.
		if (totalCount <= 0) {
			return "";
		}
		// Long arithmetic keeps doneCount * 100 from overflowing the int range for large
		// counts.
		long progress = doneCount * 100 / totalCount;	
		// Integer division truncates, so 1 of 3 gives 33 and 100 appears only once doneCount
		// reaches totalCount.
		StringBuilder sb = new StringBuilder();
		sb.append(progress);
		sb.append('%');
		return sb.toString();
	}
}
