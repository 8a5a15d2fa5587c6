package com.dalsatix.android.gaiagps.maps.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.maps.util.CustomAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;

import java.io.File;

public class MapDownloadService extends Service {
	private LocalBinder mBinder = new LocalBinder();
	private ServiceHandler mServiceHandler;
	private MapDownloadNotification mDownloadNotifier;
	private DownloadContentObserver mContentObserver;
	private MapDownloadThread mDownloadThread1;
	private MapDownloadThread mDownloadThread2;
	private CustomAndroidFileSystemCache mCache;
	private boolean mDownloadInProgress;
	private int mRunningDownloadId=-1;
	@Override
	public void onCreate() {
		super.onCreate();
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(
				Thread.getDefaultUncaughtExceptionHandler()));
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: onCreate called..");
		}
		mDownloadInProgress=false;
		mServiceHandler=new ServiceHandler();
		mContentObserver=new DownloadContentObserver();
		// The observer is registered for descendants too, so each per-download row update,
		// including thread progress, triggers a refresh.
		getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI, true, mContentObserver);
		mDownloadNotifier=new MapDownloadNotification(this);
		// Old notifications from an earlier run are cleared before the first update.
		mDownloadNotifier.clearAll();
		mDownloadNotifier.updateNotification();
		setForeground(true);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: onStart called..");
		}
		onUpdateDownloads();
		mDownloadNotifier.updateNotification();
	}
	@Override
	public IBinder onBind(Intent intent) {
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: onBind called..");
		}
		return mBinder;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mContentObserver!=null){
			getContentResolver().unregisterContentObserver(mContentObserver);
		}
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: onDestroy called..");
		}
	}
	/**
	 * Insert the new download record into the database
	 * @param downloadInfo
	 */
	private void onStartDownload(MapDownloadInfo downloadInfo){
		ContentValues values=new ContentValues();
		values.put("title", downloadInfo.mTitle);
		values.put("description", downloadInfo.mDescription);
		values.put("destination_path", downloadInfo.mDestinationPath);
		values.put("resource_type", downloadInfo.mResourceType);
		values.put("source_type", downloadInfo.mSourceType);
		values.put("lat", downloadInfo.mLatitude);
		values.put("lon", downloadInfo.mLongitude);
		values.put("start_x", downloadInfo.mParamStartX);
		values.put("start_y", downloadInfo.mParamStartY);
		values.put("end_x", downloadInfo.mParamEndX);
		values.put("end_y", downloadInfo.mParamEndY);
		values.put("zoom", downloadInfo.mParamZoom);
		values.put("total_file_count", downloadInfo.mTotalFileCount);
		values.put("thread_1_downloaded_count", 0);
		values.put("thread_2_downloaded_count", 0);
		values.put("status", 1); //pending

		Uri result=getContentResolver().insert(MapDownloadConstants.CONTENT_URI, values);
		// The id is taken from the second path segment of the inserted row's URI, so CONTENT_URI
		// must have exactly one segment before the id.
		downloadInfo.mId=Integer.parseInt(result.getPathSegments().get(1));
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: added new download to db "+downloadInfo.mTitle);
		}
	}
	/**
	 * Stops the download threads. Threads check for the
	 * pause flag periodically
	 * @param downloadId download Id
	 */
	private void onPauseDownload(int downloadId){
		boolean isRunningDownload=(downloadId==mRunningDownloadId);
		if (isRunningDownload && mDownloadThread1!=null){

			Log.v("GaiaGPS", "download service: stopping thread 1 "+mDownloadThread1.getId());
			mDownloadThread1.mPaused=true;
		}
		if (isRunningDownload && mDownloadThread2!=null){
			Log.v("GaiaGPS", "download service: stopping thread 2 "+mDownloadThread2.getId());
			mDownloadThread2.mPaused=true;
		}
		ContentValues values=new ContentValues();
		values.put("status", 3); //paused
		values.put("modified_time", System.currentTimeMillis());
		getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, downloadId), values, null, null);
		// The flag is cleared before the threads actually exit, so a refresh that follows may
		// start a new download while the old threads are still finishing.
		if (isRunningDownload)
			mDownloadInProgress=false;
	}
	/**
	 * Splits the X range of the given download between two download
	 * threads, starts them and marks the download record as running
	 * @param downloadInfo download info
	 */
	private void startDownloadThreads(MapDownloadInfo downloadInfo){
		mDownloadInProgress = true;
		mRunningDownloadId=downloadInfo.mId;
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: starting threads for download "+downloadInfo.mTitle);
		}
		mCache=new CustomAndroidFileSystemCache(getBaseContext(), 
				Integer.toString(downloadInfo.mId), new File(downloadInfo.mDestinationPath), (downloadInfo.mTotalFileCount)*1024*1024, false);
		mCache.initialize();
		// Worked split: startX 10, endX 15 gives range 5, thread 1 takes 10..12 and thread 2 takes
		// 13..15. Both ends are inclusive, so no column is skipped or fetched twice.
		int range=(int)(downloadInfo.mParamEndX-downloadInfo.mParamStartX);

		int firstStartX=downloadInfo.mParamStartX;
		int firstEndX=downloadInfo.mParamStartX+(range/2);
		int secondStartX=firstEndX+1;
		int secondEndX=downloadInfo.mParamEndX;
		mDownloadThread1=new MapDownloadThread(this, downloadInfo, mCache, 1, firstStartX, firstEndX);
		mDownloadThread1.start();
		if (ApplicationGlobals.sLogV)
			Log.v("GaiaGPS", "download service: started thread 1 "+mDownloadThread1.getId());

		//try to sleep for 2 seconds
		if (secondStartX<=secondEndX){
			final MapDownloadThread downloadThread2=new MapDownloadThread(this, downloadInfo, mCache, 2, secondStartX, secondEndX);
			mDownloadThread2=downloadThread2;
			new Thread(){
				public void run(){
					try {
						// This sleep runs on a separate thread, so the main looper is not blocked.
						Thread.sleep(2000);
					} catch (InterruptedException e) {

					}
					downloadThread2.start();
				}
			}.start();
			if (ApplicationGlobals.sLogV)
				Log.v("GaiaGPS", "download service: started thread 2 "+mDownloadThread2.getId());
		}	
		ContentValues values=new ContentValues();
		// notification_updated is reset so the completion check in onUpdateDownloads can fire
		// again for this record.
		values.put("status", 2); //running
		values.put("notification_updated", 0);
		values.put("modified_time", System.currentTimeMillis());
		getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, downloadInfo.mId), 
				values,	null, null);
		

	}
	/**
	 * Run through the download list and update download status, sending notification
	 */
	private void onUpdateDownloads(){
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: Is download in progress "+mDownloadInProgress);
		}
		Cursor cursor=null;
		SparseArray<MapDownloadInfo> sparseArray;
		int status;
		boolean pendingDownloadsExists=false;
		boolean runningDownloadsExists=false; 
		boolean networkErrorDownloadsExists=false;

		try {
			//statuses: 2 running, 1 pending, 21 network error
			cursor=getContentResolver().query(MapDownloadConstants.CONTENT_URI, MapDownloadProvider.sAppReadableColumnsArray, 
					"status IN (?,?,?) ", new String[]{Integer.toString(2),
					Integer.toString(1),Integer.toString(21)}, "_id");
			//sort by id so that downloads are in FIFO order

			if (cursor==null){
				if (ApplicationGlobals.sLogV){
					Log.v("GaiaGPS", "download service: cursor is null. stopping service.");
				}
				stopDownloadService(); //no downloads exists stop service
				return;
			}
			else{
				int count=cursor.getCount();
				if (ApplicationGlobals.sLogV){
					Log.v("GaiaGPS", "download service: total count "+count);
				}
				if (count==0){
					if (ApplicationGlobals.sLogV){
						Log.v("GaiaGPS","no more downloads to process. stopping service.");
					}
					stopDownloadService(); //no downloads exists stop service
					return;
				}
				sparseArray=new SparseArray<MapDownloadInfo>(count);
				while	(cursor.moveToNext()){
					int index=0;
					// The argument order must match the column order of sAppReadableColumnsArray;
					// reordering either side silently shifts every field.
					MapDownloadInfo downloadInfo=new MapDownloadInfo(cursor.getInt(index++), cursor.getString(index++), 
							cursor.getString(index++), 
							cursor.getString(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getDouble(index++), 
							cursor.getDouble(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getInt(index++), 
							cursor.getLong(index++), 
							cursor.getLong(index++),
							cursor.getInt(index++), 
							cursor.getInt(index++)); 
										
					status=downloadInfo.mStatus;
					//keep only the first download of each status
					if (sparseArray.get(status)==null){
						sparseArray.put(status, downloadInfo);
						switch (status){
						case 1: //pending
							pendingDownloadsExists=true;
							break;
						case 2: //running
							runningDownloadsExists=true;
							break;
						case 21: //network error
							networkErrorDownloadsExists=true;	
							break;
						}
					}
				}
			}
		}
		finally{
			if (cursor!=null)
				cursor.close();		
		}
		if (ApplicationGlobals.sLogV){
			Log.v("GaiaGPS", "download service: Downloads - " +
					"Running["+runningDownloadsExists+"] " +
					"Pending["+pendingDownloadsExists+"] "+	
					"Network Error["+networkErrorDownloadsExists+"]");
		}	
		//if there is no running download and download flag is still on,  turn the flag
		//off and flush the cache
		if (mDownloadInProgress && !runningDownloadsExists){
			mDownloadInProgress=false;
			try{
				if (mCache!=null)
					mCache.deinitialize();
			}
			catch (Exception e){
				Log.e("GaiaGPS", "download service: failed to flush cache", e);
			}

		}
		//if there are no downloads in progress and network is not available
		//stop service. if any downloads are waiting, pending or error resuming
		//service would pick them up
		if (!mDownloadInProgress && !MapDownloadHelper.isNetworkAvailable(this)){
			if (ApplicationGlobals.sLogV){
				Log.v("GaiaGPS","download service: network not available. stopping service.");
			}
			stopDownloadService();
			return;
		}
		//if download in  in progress see if any more files are remaining 
		if (mDownloadInProgress && runningDownloadsExists){
			MapDownloadInfo downloadInfo=sparseArray.get(2);
			// Completion is seen when the combined thread counts reach the total. The record must
			// still be in running state and have notification_updated 0.
			if (downloadInfo.mNotificationUpdated==0 && 
					(downloadInfo.mThread1DownloadCount+downloadInfo.mThread2DownloadCount)>=downloadInfo.mTotalFileCount){
				ContentValues values=new ContentValues();
				values.put("status", 11); //completed
				values.put("modified_time", System.currentTimeMillis());
				getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, downloadInfo.mId), 
						values,	null, null); //update db
				if (ApplicationGlobals.sLogV)
					Log.v("GaiaGPS", "download service: download complete "+downloadInfo.mTitle);
				mDownloadInProgress=false; //no long in progress
				// Clearing this stops the restart branch below from starting threads again on the
				// download that just finished.
				runningDownloadsExists=false; //download is complete no longer running
				mCache.deinitialize();
			}
		}
		//if downloading is not in progress and there is an error on network, resume that download
		if (!mDownloadInProgress && networkErrorDownloadsExists){
			MapDownloadInfo downloadInfo=sparseArray.get(21);
			startDownloadThreads(downloadInfo);
		}

		//if a running download exists but no threads are working on it, restart it
		if (!mDownloadInProgress && runningDownloadsExists){
			MapDownloadInfo downloadInfo=sparseArray.get(2);
			startDownloadThreads(downloadInfo);
		}
		//start first pending download and set download in process flag
		if (!mDownloadInProgress && pendingDownloadsExists){ 
			MapDownloadInfo downloadInfo=sparseArray.get(1);
			// A pending record with notification_updated not 0 is not started here.
			if (downloadInfo.mNotificationUpdated==0){
				startDownloadThreads(downloadInfo);
			}
		}

	}
	/**
	 * Post delayed message to stop service
	 */
	private void stopDownloadService(){
		// The stop is delayed 3 seconds so a content change arriving in that window can cancel it
		// (see DownloadContentObserver).
		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(ServiceHandler.MESSAGE_STOP_SERVICE), 3000); 
	}
	/**
	 * Handler to deal queuing refresh and stopping service. Most
	 * notifications are received when downloaded files are inserted
	 * into the db. Since a file can finish downloading in a 
	 * thread < 1  second this handler kicks in 
	 *
	 */
	private class ServiceHandler extends Handler{
		private static final int MESSAGE_STOP_SERVICE=0;
		private static final int MESSAGE_QUEUE_FOR_UPDATE=1;

		public void handleMessage(Message msg) {
			switch (msg.what){
			case MESSAGE_STOP_SERVICE:
				stopSelf();
				break;
			case MESSAGE_QUEUE_FOR_UPDATE:
				if (ApplicationGlobals.sLogV){
					Log.v("GaiaGPS", "download service: ContentObserver received notification. updating.");
				}
				onUpdateDownloads();	
				mDownloadNotifier.updateNotification();
				break;
			default:
			}
		}
	};
	private class DownloadContentObserver extends ContentObserver{

		public DownloadContentObserver() {
			super(new Handler());
		}
		public void onChange(boolean selfChange) {
			// Any database change cancels a pending stop, since new or changed rows may need work.
			mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			//wait for 1 second
			if (!mServiceHandler.hasMessages(ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE)){
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE), 1000);
			}

		}
	}	
	/**
	 * Implemented binder interface. Used to start downloads, pause downloads
	 * and to refresh the download list
	 *
	 */
	private class LocalBinder extends IMapDownloadService.Stub{
		@Override
		public void updateDownloads() throws RemoteException {
			if (ApplicationGlobals.sLogV){
				Log.v("GaiaGPS", "download service: updateDownloads called..");
			}
			onUpdateDownloads();
		}
		@Override
		public void pauseDownload(int downloadId) throws RemoteException {
			if (ApplicationGlobals.sLogV){
				Log.v("GaiaGPS", "download service: pauseDownload called..");
			}
			onPauseDownload(downloadId);
		}
		@Override
		public void startDownload(MapDownloadInfo downloadInfo)
		throws RemoteException {
			if (ApplicationGlobals.sLogV){
				Log.v("GaiaGPS", "download service: startDownload called..");
			}
			onStartDownload(downloadInfo);	
			
		}
	}
}
