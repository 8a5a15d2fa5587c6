/*
 * Runs offline map downloads one at a time, tracking each download as a row reached through a
 * content provider and fetching it with four worker threads that share one file cache. Bound
 * clients add rows, pause a download or ask for an update through the binder. A ContentObserver on
 * the download and parameter URIs turns bursts of database changes into a single update message
 * one second later. onUpdateDownloads reads rows that are running, pending or in an error status,
 * marks a finished download complete, starts threads for the next candidate and schedules a
 * delayed self-stop when nothing is in progress. Synchronized methods guard the thread fields,
 * mCache and mDownloadInProgress.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

import java.io.File;

/**
 * Service class to manage downloading of offline maps.
 *
 */
public class MapDownloadService extends Service {

	/**
	 * Built in onCreate with no looper argument, so stop and update messages run one after another
	 * on the thread that created the service.
	 */
	private ServiceHandler mServiceHandler;
	private DownloadContentObserver mContentObserver;
	private MapDownloadNotification mDownloadNotifier; 
	/**
	 * The four slots are null when no threads exist; startDownloadThreads starts a download only
	 * if all four are null, and stopThreads nulls each slot once its thread has ended.
	 */
	private MapDownloadThread mDownloadThread1;
	private MapDownloadThread mDownloadThread2;
	private MapDownloadThread mDownloadThread3;
	private MapDownloadThread mDownloadThread4;
	private LocalBinder mBinder = new LocalBinder();
	/**
	 * Opened for the download being run and shared by its four threads; it is deinitialized and
	 * nulled on pause, on completion, when no running row remains, and in onDestroy.
	 */
	private FastAndroidFileSystemCache mCache;
	/**
	 * Set when threads are started and cleared on pause, on completion or when the running row
	 * disappears; most branches of onUpdateDownloads test it.
	 */
	private boolean mDownloadInProgress;
	
	
	private class ServiceHandler extends Handler
	{
		// Messages を振り分ける際の、メッセージID  
		private static final int MESSAGE_STOP_SERVICE = 0;		
        private static final int MESSAGE_QUEUE_FOR_UPDATE = 1;

		
		@Override
		public void handleMessage(Message msg) 
		{
		     switch (msg.what) 
		     {
			     case MESSAGE_STOP_SERVICE: // サービスを停止する
			    	 MapDownloadService.this.stopSelf();
			       break;
			     // The notification is refreshed only after the update has changed statuses and
			     // threads, so it reflects the new state.
			     case MESSAGE_QUEUE_FOR_UPDATE: // DBが更新された		  
						if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: ContentObserver received notification. updating.");
			    	 onUpdateDownloads();
			    	 mDownloadNotifier.updateNotification(getBaseContext());
			       break;
			     default:
			       break;
			  }  // switch

		}  // handleMessage

	}  // ServiceHandler
	
	
	/**
	 * DBの更新を通知する ContentObserver
	 */
	private class DownloadContentObserver extends ContentObserver
	{
		public DownloadContentObserver()
		{
			 // The Handler is created inside onCreate, so onChange callbacks are delivered on that
			 // same thread.
			 super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			 // A database change cancels a scheduled stop, so the service lives on until the
			 // coming update has decided again.
			 mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			 // At most one update is queued at a time, so many row writes within one second lead
			 // to a single onUpdateDownloads call.
			 if (!mServiceHandler.hasMessages(ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE)) 
			 {
			      mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(
			    		  ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE), 1 * 1000); // 1秒後に
			 }
		}
	}
	
	
	/**
	 * Binder calls arrive on binder threads and reach the synchronized methods; each one first
	 * cancels a scheduled stop.
	 */
	private class LocalBinder extends IMapDownloadService.Stub
	{
		@Override
		public void startDownload(MapDownloadInfo downloadInfo) throws RemoteException
		{
		     mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: startDownload called..");

			// This only inserts a pending row; threads are started later by the update that the
			// insert triggers through the observer.
			onStartDownload(downloadInfo);
		}
		
		@Override
		public void pauseDownload(int downloadId) throws RemoteException
		{
		     mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: pauseDownload called..");

			onPauseDownload(downloadId);
		}
		
		@Override
		public void updateDownloads() throws RemoteException
		{
		     mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: updateDownloads called..");

			onUpdateDownloads();
		}
	}
	
	
	@Override
	public void onCreate() 
	{
	     super.onCreate();
	     
	     Thread t = Thread.currentThread();
	     // Wraps the previous default handler, so uncaught exceptions on this thread pass through
	     // ExceptionHandler first.
	     t.setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	     
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: onCreate called..");

	     mDownloadInProgress = false;
	     mServiceHandler = new ServiceHandler();
	     mContentObserver = new DownloadContentObserver();

	     // Content Observer を登録する
	     getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD, true, mContentObserver );
	     // Descendant notifications are on, so changes to single rows (a URI ending in a row id)
	     // also reach the observer.
	     getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, true, mContentObserver );
	     
	     mDownloadNotifier = new MapDownloadNotification(this);
	     mDownloadNotifier.clearAll();
	     mDownloadNotifier.updateNotification(getBaseContext());
	}
	

	@Override
	public void onStart(Intent intent, int startId) 
	{
		// A start request cancels any scheduled stop and runs an update at once instead of waiting
		// for a database change.
		super.onStart(intent, startId);
	     mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: onStart called..");

		onUpdateDownloads();
		mDownloadNotifier.updateNotification(getBaseContext());
	}
	

	@Override
	public IBinder onBind(Intent intent) 
	{
	     mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: onBind called..");

		// The same binder instance is handed to every client.
		return mBinder;
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mServiceHandler != null)
		{
			// Dropping all queued messages keeps a pending update or stop from running after
			// destruction.
			mServiceHandler.removeCallbacksAndMessages(null);
		}
		     
		// Content Observer の登録を解除する
	    if (mContentObserver != null) 
	    {
	    	getContentResolver().unregisterContentObserver(mContentObserver);
	    }
	    
	    // Cache をクローズする
	    if (mCache != null) 
	    {
	    	mCache.deinitialize();
	    	mCache = null;
	    }
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: onDestroy called..");

	}
	
	
	/**
	 * Builds one row holding the download's metadata plus, for every zoom level in the parameter
	 * array, eleven columns prefixed with that zoom, e.g. zoom 12 gives 12_start_x, 12_end_y and
	 * 12_thread_3_downloaded_count.
	 */
	private synchronized void onStartDownload(MapDownloadInfo downloadInfo)
	{
		ContentValues values = new ContentValues();			
		values.put("title", downloadInfo.mTitle); 
		values.put("description", downloadInfo.mDescription);
		values.put("destination_path", downloadInfo.mDestinationPath);
		values.put("resource_type", downloadInfo.mResourceType);
		values.put("source_type",  downloadInfo.mSourceType);
		values.put("lat",  downloadInfo.mLatitude);
		values.put("lon",  downloadInfo.mLongitude);
		values.put("map_zoom",  downloadInfo.mMapZoom);
		values.put("start_zoom", downloadInfo.mStartZoom);
		values.put("end_zoom",  downloadInfo.mEndZoom);
		// Pending with notification_updated 0 is the combination onUpdateDownloads accepts for
		// starting a download.
		values.put("status", MapDownloadConstants.STATUS_PENDING); // pending
		values.put("notification_updated", 0);
		
		MapDownloadParamInfo[] downloadParamInfoArr = downloadInfo.getMapParamInfoArr();
		for (MapDownloadParamInfo downloadParamInfo : downloadParamInfoArr)
		{
			int zoom = downloadParamInfo.mZoom;
			values.put(zoom + "_download_id", downloadInfo.mId);
			values.put(zoom + "_start_x", downloadParamInfo.mStartX);
			values.put(zoom + "_start_y", downloadParamInfo.mStartY);
			values.put(zoom + "_end_x", downloadParamInfo.mEndX);
			values.put(zoom + "_end_y", downloadParamInfo.mEndY);
			values.put(zoom + "_zoom", downloadParamInfo.mZoom);
			values.put(zoom + "_total_file_count", downloadParamInfo.mTotalFileCount);
			// One progress counter per worker thread, numbered 1 to 4 like the threads started in
			// startDownloadThreads.
			values.put(zoom + "_thread_1_downloaded_count", 0);
			values.put(zoom + "_thread_2_downloaded_count", 0);	
			values.put(zoom + "_thread_3_downloaded_count", 0);		
			values.put(zoom + "_thread_4_downloaded_count", 0);	
		}
		
		Uri uri = getContentResolver().insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);
		// Expects the returned URI path to be table/id, e.g. segments [table, 17] give the id 17;
		// a null URI would throw here.
		downloadInfo.mId = Integer.parseInt(uri.getPathSegments().get(1));
		
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: added new download to db " + downloadInfo.mTitle);

		
	}  // onStartDownload
	
	
	/**
	 * Threads are stopped before the status is written, so no worker writes progress after the row
	 * is marked paused. Paused rows are outside the update query, so the closing onUpdateDownloads
	 * may start a network-error or pending download next, or schedule a stop.
	 */
	private synchronized void onPauseDownload(int downloadId)
	{
		stopThreads();
		
		// Only a running download (status 2) can be paused
		MapDownloadInfo downloadInfo = MapUtils.getMapDownloadInfo(downloadId, 
				"status IN (?) ", 
				new String[]{Integer.toString(MapDownloadConstants.STATUS_RUNNING)});
	
		// Null when the id is not currently running; then only the threads and cache are stopped.
		if (downloadInfo != null)
		{
			ContentValues values = new ContentValues();
			values.put("status", MapDownloadConstants.STATUS_PAUSED); // paused
			values.put("modified_time", System.currentTimeMillis());
			getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, downloadId), values, null, null);
		}
		
		mDownloadInProgress = false;
		if (mCache != null)
		{
			mCache.deinitialize();
			mCache = null;
		}
		onUpdateDownloads();
	}
	
	
	/**
	 * For each slot it keeps setting mPaused and polls every 100 ms until the thread has ended,
	 * then clears the slot. The service monitor is held the whole time, so other synchronized
	 * calls wait until all four threads have exited; this only returns once the workers stop on
	 * mPaused. Nested synchronized blocks are allowed because Java monitors are reentrant, and an
	 * interrupted sleep is ignored and the loop goes on.
	 */
	private void stopThreads()
	{
		// Downloadスレッドが 1 つでもあれば、全部とめる
		synchronized(this)
		{
			if (mDownloadThread1 != null)
			{
				Log.v("GaiaGPS", "download service: stopping thread 1 " + mDownloadThread1.getId());
				while (mDownloadThread1 != null && mDownloadThread1.isAlive())
				{
					try
					{
						synchronized(this)
						{
							// Set on every pass, so the flag stays raised until the thread exits.
							mDownloadThread1.mPaused = true;
						}
						Thread.sleep(100);
					}
					catch(Exception exc) 
					{
					}
				}
				Log.v("GaiaGPS", "download service: stopped thread 1 " + mDownloadThread1.getId());
				mDownloadThread1 = null;
			}
			
			// Same wait-and-clear sequence for the second slot, and likewise for the third and
			// fourth below.
			if (mDownloadThread2 != null)
			{
				Log.v("GaiaGPS", "download service: stopping thread 2 " + mDownloadThread2.getId());
				while (mDownloadThread2 != null && mDownloadThread2.isAlive())
				{
					try
					{
						synchronized(this)
						{
							mDownloadThread2.mPaused = true;
						}
						Thread.sleep(100);
					}
					catch(Exception exc) 
					{
					}
				}
				Log.v("GaiaGPS", "download service: stopped thread 2 " + mDownloadThread2.getId());
				mDownloadThread2 = null;
			}
			
			if (mDownloadThread3 != null)
			{
				Log.v("GaiaGPS", "download service: stopping thread 3 " + mDownloadThread3.getId());
				while (mDownloadThread3 != null && mDownloadThread3.isAlive())
				{
					try
					{
						synchronized(this)
						{
							mDownloadThread3.mPaused = true;
						}
						Thread.sleep(100);
					}
					catch(Exception exc) 
					{
					}
				}
				Log.v("GaiaGPS", "download service: stopped thread 3 " + mDownloadThread3.getId());
				mDownloadThread3 = null;
			}
			
			if (mDownloadThread4 != null)
			{
				Log.v("GaiaGPS", "download service: stopping thread 4 " + mDownloadThread4.getId());
				while (mDownloadThread4!= null && mDownloadThread4.isAlive())
				{
					try
					{
						synchronized(this)
						{
							mDownloadThread4.mPaused = true;
						}
						Thread.sleep(100);
					}
					catch(Exception exc) 
					{
					}
				}
				Log.v("GaiaGPS", "download service: stopped thread 4 " + mDownloadThread4.getId());
				mDownloadThread4 = null;
			}
		}
		
	}  // stopThreads
	
	
	/**
	 * Runs only when no download is in progress and every slot is empty; otherwise nothing is
	 * started in this pass.
	 */
	private synchronized void startDownloadThreads(MapDownloadInfo downloadInfo)
	{
		// Start the download threads
		if (!mDownloadInProgress && mDownloadThread1 == null && mDownloadThread2 == null && mDownloadThread3 == null && mDownloadThread4 == null)
		{
			mDownloadInProgress = true;
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: starting threads for download " + downloadInfo.mTitle);

			// Cache をオープンする
		    mCache = new FastAndroidFileSystemCache(this.getBaseContext(), Integer.toString(downloadInfo.mId), new File(downloadInfo.mDestinationPath), downloadInfo.getTotalFileCount(), false);
		    // Initialized before any thread starts, since all four threads receive this cache.
		    mCache.initialize();

			mDownloadThread1 = new MapDownloadThread(this, downloadInfo, mCache, 1);
			mDownloadThread1.start();
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: started thread 1 " + mDownloadThread1.getId());
			
			mDownloadThread2 = new MapDownloadThread(this, downloadInfo, mCache, 2);
			mDownloadThread2.start();
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: started thread 2 " + mDownloadThread2.getId());
			
			mDownloadThread3 = new MapDownloadThread(this, downloadInfo, mCache, 3);
			mDownloadThread3.start();
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: started thread 3 " + mDownloadThread3.getId());
			
			mDownloadThread4 = new MapDownloadThread(this, downloadInfo, mCache, 4);
			mDownloadThread4.start();
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: started thread 4 " + mDownloadThread4.getId());
			
			ContentValues values = new ContentValues();
			values.put("status", MapDownloadConstants.STATUS_RUNNING); // running
			values.put("notification_updated", 0);
			values.put("modified_time", System.currentTimeMillis());
			// Marking the row running also fires the observer, which queues the next progress
			// check.
			getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, downloadInfo.mId), values, null, null);
		}
		else
		{
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: UNABLE to start threads. Already in progress.." + downloadInfo.mTitle);

			// Leftover threads with no download in progress are stopped here, so a later update
			// can start threads again; while a download is in progress its threads are left
			// running.
			if (!mDownloadInProgress)
			{
				stopThreads();
			}
		}
	}
	
	
	private synchronized void onUpdateDownloads()
	{
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: Is download in progress " + mDownloadInProgress);
		
		MapDownloadInfo[] downloadInfoArr;
		int count;
		boolean pendingRecordFound = false;
		boolean runningRecordFound = false;
		boolean networkErrorRecordFound = false;
		SparseArray<MapDownloadInfo> downloadRecords;
		
		// Process the downloads:
		// 1. Stop the threads if a record has one of the stopping statuses (21-24)
		// 2. Stop the service if no download is running and the network is down
		// 3. Check if we have any running records.  If the downloaded file count matches the total file count then mark it complete.
		// 4. If there are no running records and there are network error records then try and process one.
		// 5. If there are no running records and there are pending records then try and run one. Multiple downloads are not allowed.
		// 6. If there are no downloads in progress then stop the service
		downloadInfoArr = MapUtils.getMapDownloadInfoArr("status IN (?,?,?,?,?,?) ", 
				new String[]{Integer.toString(MapDownloadConstants.STATUS_RUNNING),
				Integer.toString(MapDownloadConstants.STATUS_PENDING),
				Integer.toString(MapDownloadConstants.STATUS_FILE_ERROR),
				Integer.toString(MapDownloadConstants.STATUS_NETWORK_ERROR),
				Integer.toString(MapDownloadConstants.STATUS_SERVER_ERROR),
				Integer.toString(MapDownloadConstants.STATUS_UNKNOWN_ERROR)
		}, true);
		count = downloadInfoArr.length;

		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: total count " + count);

		if (count == 0) 
		{
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "no more downloads to process. stopping service.");
			// No pending, running or error rows remain, so only the delayed stop is scheduled.
			stopDownloadService();
		} 
		else 
		{
			// Keyed by status, it keeps only the first row of each status in query order; with
			// pending rows A then B, only A is a candidate this pass.
			downloadRecords = new SparseArray<MapDownloadInfo>(count);

			// Loop through all the records
			for (MapDownloadInfo downloadInfo : downloadInfoArr)
			{
				int itemStatus = downloadInfo.mStatus;
				if (downloadRecords.get(itemStatus) == null) 
				{
					downloadRecords.put(itemStatus, downloadInfo);
					switch (itemStatus) 
					{
						case MapDownloadConstants.STATUS_RUNNING: // running
							runningRecordFound = true;
							break;
						case MapDownloadConstants.STATUS_PENDING: // pending
							pendingRecordFound = true;
							break;
						case MapDownloadConstants.STATUS_NETWORK_ERROR: // network error
							networkErrorRecordFound = true;
							break;
						default:
							break;
					}
				}
				
				// While a download runs, any row in an error status with notification_updated 0
				// stops all worker threads; the in-progress flag is cleared further down if no
				// running row remains.
				if (mDownloadInProgress && downloadInfo.mNotificationUpdated == 0)
				{
					switch(itemStatus)
					{
						case MapDownloadConstants.STATUS_NETWORK_ERROR:
						case MapDownloadConstants.STATUS_FILE_ERROR:
						case MapDownloadConstants.STATUS_SERVER_ERROR:
						case MapDownloadConstants.STATUS_UNKNOWN_ERROR:
							stopThreads();
							break;
						default:
							break;
					}
				}
				
			}  // for
			
			if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: Downloads - Running[" + runningRecordFound + "] Pending[" + pendingRecordFound + "] Network Error[" + networkErrorRecordFound + "]");

			// The running row has changed status, e.g. a worker set an error, so the flag is
			// cleared and the cache closed; an exception from deinitialize is ignored.
			if (mDownloadInProgress && !runningRecordFound)
			{
				// No download is running any more
				mDownloadInProgress = false;
				
				// Cache をクローズする
			    try
			    {
					if (mCache != null) 
					{
						mCache.deinitialize();
						mCache = null;
					}
			    }
			    catch(Exception exc) {}

			}
			
			if (!mDownloadInProgress)
			{
				// Check network availability if no downloads are currently running
				boolean available = MapDownloadHelper.isNetworkAvailable(this);
				// With nothing in progress and no network, the service schedules its stop and
				// leaves pending rows for a later start.
				if (!available) 
				{
					if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: network not available. stopping service.");
					stopDownloadService();
					return;
				}
			}
			
			if (mDownloadInProgress && runningRecordFound)
			{
				// Check download progress of the current download. If the
				// downloaded file count matches the total file count then mark it complete.
				MapDownloadInfo downloadInfo = downloadRecords.get(MapDownloadConstants.STATUS_RUNNING);
				// The download counts as done once downloaded files reach the total, e.g. 500 of
				// 500; rows with notification_updated set are skipped.
				if (downloadInfo.mNotificationUpdated == 0 &&
					 downloadInfo.getDownloadedFileCount() >= downloadInfo.getTotalFileCount())
				{
					// Thumbnail の保存
					MapUtils.saveMapThumbnail(this.getBaseContext(), downloadInfo, mCache);
					
					// First update the status to complete.
					ContentValues values = new ContentValues();
					values.put("status", MapDownloadConstants.STATUS_COMPLETED); // complete
					values.put("modified_time", System.currentTimeMillis());
					getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, downloadInfo.mId), values, null, null);
					if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "download service: download complete " + downloadInfo.mTitle);

					mDownloadInProgress = false;
					// Clearing both flags keeps the branch below from restarting the finished
					// download and lets a network-error or pending row start in this same pass.
					runningRecordFound = false;
					
					// Cache をクローズする
					mCache.deinitialize();
					mCache = null;
				}
			}
			
			// Candidates are tried in order network error, then running, then pending; once one
			// starts, mDownloadInProgress is true and the later branches are skipped.
			if (!mDownloadInProgress && networkErrorRecordFound)
			{
				MapDownloadInfo downloadInfo = downloadRecords.get(MapDownloadConstants.STATUS_NETWORK_ERROR);
				startDownloadThreads(downloadInfo);
			}
			
			// A row still marked running with no threads of its own, e.g. after the service was
			// created again, is resumed.
			if (!mDownloadInProgress && runningRecordFound)
			{
				MapDownloadInfo downloadInfo = downloadRecords.get(MapDownloadConstants.STATUS_RUNNING);
				startDownloadThreads(downloadInfo);
			}
			
			if (!mDownloadInProgress && pendingRecordFound)
			{
				MapDownloadInfo downloadInfo = downloadRecords.get(MapDownloadConstants.STATUS_PENDING);
				
				// Pending rows whose notification_updated is set are not started.
				if (downloadInfo.mNotificationUpdated == 0)
				{
					startDownloadThreads(downloadInfo);
				}
			}
			// Nothing could be started, so any leftover threads are stopped and the service is
			// scheduled to stop.
			if (!mDownloadInProgress)
			{
				stopThreads();
				stopDownloadService();
			}
		}

	}  // onUpdateDownloads
	
	
	/**
	 * Stops the service after a delay of 3 seconds.
	 */
	private void stopDownloadService()
	{
		// Removing first keeps a single stop message, so each call restarts the 3 second delay;
		// any binder call, start, bind or database change during that time cancels it.
		mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(ServiceHandler.MESSAGE_STOP_SERVICE), 3 * 1000); // 3秒後にサービスを停止する
	}
	
}
