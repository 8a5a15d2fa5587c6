/*
 * Downloads map tiles for one of four threads that share a map download, and stores them through a
 * companion writer thread. For each zoom level in the download's parameter list, run() takes one
 * quarter of the tile columns by thread number and skips the tiles this thread has already
 * recorded. It fetches each remaining tile over HTTP, retrying up to three times, and queues the
 * bytes. FileCacheWriter takes queued tiles in order, writes them to the file cache and stores
 * this thread's progress count through the content resolver. Failures set an error status on the
 * download row, and setting mPaused makes run() return at its next check.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * The thread number passed in decides both which quarter of the columns run() downloads and which
 * progress column notifyChange updates.
 */
public class MapDownloadThread extends Thread {
    private MapDownloadInfo mMapDownloadInfo;
    
    /**
     * Written by another thread and read before each tile, after each response and before each
     * read from a response body. A true value makes run() return, and the finally block still
     * stops the writer. Because progress counts are stored per tile, a later run skips the tiles
     * already done.
     */
    public volatile boolean mPaused = false;
    private final FastAndroidFileSystemCache mCache;
    
    private final Context mContext;
    private FileCacheWriter mFileCacheWriter;
    private final int mThreadNumber;
    
    /**
     * Retries for a failed request or read. A tile is requested at most RETRY_MAX + 1 times before
     * the failure propagates. The counter resets after each stored or skipped tile and for each
     * zoom level.
     */
    private static final int RETRY_MAX = 3;
    
    public MapDownloadThread(Context context, MapDownloadInfo mapDownloadInfo, 
            FastAndroidFileSystemCache cache, int threadNumber) {
        // Wraps the current default uncaught exception handler, so a crash on this thread goes
        // through ExceptionHandler.
        setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(getDefaultUncaughtExceptionHandler()));
        
        mContext = context;
        mMapDownloadInfo = mapDownloadInfo;
        mCache = cache;
        mThreadNumber = threadNumber;
        // The writer gets the same thread number, so its progress updates go to this thread's own
        // column.
        mFileCacheWriter = new FileCacheWriter(mThreadNumber, context.getContentResolver(), cache);
        
    }

    public void run() {       
        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". new thread started..");
        
        // Started before the destination check, so the early return below stops the writer
        // again.
        mFileCacheWriter.start();
        
        MapDownloadInfo info = mMapDownloadInfo;
        MapDownloadParamInfo[] paramInfoArr = info.getMapParamInfoArr();
        
        IMapSource mapSource = MapSourceFactory.getMapSource(mContext, info.mSourceType);
        
        // the destination dir must exist. if not set error and return
        File file = new File(info.mDestinationPath);
        if (!file.exists()) {
            Log.e("GaiaGPS", "destination dir does not exist " + info.mDestinationPath);
            notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
            mFileCacheWriter.stopRunning();
            return;
        }
        
        // A partial wake lock keeps the CPU running while tiles download with the screen off. It
        // is acquired inside the try so that the finally block releases it on every exit,
        // including the pause returns.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaiaGPS");
        
        MapDownloadParamInfo paramInfo;
        
        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Number of zoom levels to download.. "+paramInfoArr.length);
        
        // Each download thread has its own client, and the client's connection manager is shut
        // down in the finally block.
        HttpClient httpClient = ApplicationUtils.getHttpClient();
        
        try {
            wl.acquire();
            
            // reused for every tile request
            HttpGet httpGet = new HttpGet();
            // Read buffer reused for every chunk of every response body.
            byte[] buff = new byte[MapDownloadConstants.BUFFER_SIZE];
            // buildPath writes the tile URL into this buffer. Its text then serves as the request
            // URI and as the cache key.
            StringBuffer buffer = new StringBuffer();
            
            for (int i=0; i<paramInfoArr.length; i++) {
                paramInfo = paramInfoArr[i];
                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Info=ParamInfo. startX["+paramInfo.mStartX+"] startY["+paramInfo.mStartY+"] endX["+paramInfo.mEndX+"] endY["+paramInfo.mEndY+"] zoom["+paramInfo.mZoom+"]");
                
                // the x range is split into four parts, one per download thread
                int singleRowTileCount = (paramInfo.mEndX-paramInfo.mStartX)/4;
                
                int thread1StartX = paramInfo.mStartX;
                int thread1EndX = thread1StartX+singleRowTileCount;
                int thread2StartX = thread1EndX+1;
                int thread2EndX = thread2StartX+singleRowTileCount;
                int thread3StartX = thread2EndX+1;
                int thread3EndX = thread3StartX+singleRowTileCount;
                int thread4StartX = thread3EndX+1;
                int thread4EndX = thread4StartX+singleRowTileCount;
                
                int startX = 0;
                int endX = 0;
                int currentFileCount = 0;
                
                switch (mThreadNumber) {
                    case 1:
                        startX = thread1StartX;
                        endX = thread1EndX;
                        // The count stored earlier for this thread at this zoom level. The loop
                        // below skips that many tiles to resume.
                        currentFileCount = paramInfo.mThread1DownloadCount;
                        break;
                    
                    case 2:
                        startX = thread2StartX;
                        endX = thread2EndX;
                        currentFileCount = paramInfo.mThread2DownloadCount;
                        break;
                        
                    case 3:
                        startX = thread3StartX;
                        endX = thread3EndX;
                        currentFileCount = paramInfo.mThread3DownloadCount;
                        break;
                        
                    case 4:
                        startX = thread4StartX;
                        endX = thread4EndX;
                        currentFileCount = paramInfo.mThread4DownloadCount;
                        break;
                }
                
                // With few columns the later parts start past the end. For example, mStartX 5 and
                // mEndX 6 give a count of 0, so thread 3 starts at 7 and downloads nothing at this
                // zoom.
                if (startX>paramInfo.mEndX) {
                    if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Info=Thread. No files to downlod. zoom["+paramInfo.mZoom+"]");
                    continue;
                }
                
                if (endX>paramInfo.mEndX) {
                    endX = paramInfo.mEndX; 
                }
                
                // Used only in log messages, where it gives the size of this thread's share.
                int total = MapUtils.getTotalTileCount(new Rect(startX, paramInfo.mStartY, endX, paramInfo.mEndY));
                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Info=Thread. total["+total+"] current["+currentFileCount+"] startX["+startX+"] startY["+paramInfo.mStartY+"] endX["+endX+"] endY["+paramInfo.mEndY+"] zoom["+paramInfo.mZoom+"]");
                
                int tileSize = mapSource.getTileSize();
                
                int downloadCount = 0;
                int statusCode = 0;
                String url = null;
                int retryCount = 0;  
                
                // Tiles are visited column by column, x outer and y inner. The stored count is
                // therefore a position in this order, and skipping by count alone resumes at the
                // right tile.
                for (int x=startX; x<=endX; x++) {
                    for (int y=paramInfo.mStartY; y<=paramInfo.mEndY; y++) {
                        
                        if (mPaused) {
                            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Pause is true. Thread terminated.");
                            return;
                        } else {
                            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Pause is false. thread "+getId());
                        }
                        
                        /* check for file writer exception */
                        if (mFileCacheWriter.mError) {
                            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". FileCacheWriter error is true. Thread terminated.");
                            // A write failure on the writer thread is rethrown as
                            // FileNotFoundException, so the outer handler records a file error
                            // status for the download.
                            throw new FileNotFoundException(mFileCacheWriter.mException.getMessage());
                        }
                        
                        // Example: with currentFileCount 5 and y running from 0 to 9, the tiles at
                        // startX with y 0 to 4 are passed over without a request, and downloading
                        // starts at y 5.
                        if (downloadCount<currentFileCount) {
                            downloadCount++;                            
                            continue;
                        }
                        
                        // Tile indices become pixel coordinates for buildPath. For example, a tile
                        // size of 256 and x = 3 give pixelX = 768.
                        int pixelX = x * tileSize;
                        int pixelY = y * tileSize;

                        mapSource.buildPath(pixelX, pixelY, paramInfo.mZoom, buffer);
                        
                        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". initiating download for "+buffer);
                        
                        httpGet.setURI(URI.create(buffer.toString()));
                        
                        HttpResponse response;
                        try {
                            response = httpClient.execute(httpGet);
                            
                            if (response == null) {
                                continue;
                            }
                        } catch (Exception e) {
                            String msg = "Thread "+mThreadNumber+". unexpected error "+e.getMessage();
                            Log.e("GaiaGPS", msg, e);
                            
                            if (retryCount<RETRY_MAX) {
                                retryCount++;
                                // Decrementing y before continue makes the loop increment return
                                // to the same tile, so the same URL is requested again.
                                y--;
                                continue;
                            }
                            
                            e.printStackTrace();
                            // Rethrown with its own type, so a missing HTTP response reaches its
                            // own handler and other failures land in the generic handler.
                            throw e;
                        }
                        
                        try {
                            
                            // Checked again because the request may have taken long. Returning
                            // here still runs the finally that consumes the response entity.
                            if (mPaused) {
                                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Pause is true. Thread terminated.");
                                return;
                            }
                            
                            int contentLength = -1;
                            statusCode = response.getStatusLine().getStatusCode();
                            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". reseponse received: "+statusCode);
                            
                            if (statusCode!=HttpStatus.SC_OK) {
                                // a missing tile is counted and skipped
                                if (statusCode==HttpStatus.SC_NOT_FOUND) {
                                    // A 404 counts as done, so the stored progress still moves
                                    // past the tile. The writer records it, without data, after
                                    // the tiles queued before it.
                                    downloadCount++; 
                                    retryCount = 0;   
                                    // This entry has no mData, so the writer stores no file and
                                    // only records the new count.
                                    FileCacheWriter.FileCacheInfo skipped = new FileCacheWriter.FileCacheInfo();
                                    skipped.mId = paramInfo.mId;
                                    skipped.mCount = downloadCount;
                                    mFileCacheWriter.push(skipped);
                                    
                                    Log.e("GaiaGPS", "Thread "+mThreadNumber+". received 404. skipping tile.. "+buffer);
                                    continue;
                                }
                                
                                url = buffer.toString();
                                String msg = "Thread "+mThreadNumber+". unexpected response code "+statusCode+" for url "+url;
                                Log.e("GaiaGPS", msg);
                                
                                if (retryCount<RETRY_MAX) {
                                    retryCount++;
                                    // Same repeat-the-tile step as above, for a status other than
                                    // 200 or 404.
                                    y--;
                                    continue;
                                }
                                // After the retries run out, a bad status ends this thread with a
                                // server error status.
                                throw new InvalidServerResponseException(msg);
                            }
                            
                            Header header = response.getFirstHeader("Content-Length");
                            if (header!=null) {
                                String value = header.getValue();
                                // A non-numeric header value throws outside the read try below, so
                                // it goes to the generic handler at the end of run().
                                contentLength = Integer.parseInt(value);
                                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Content-Length: "+contentLength);
                            }
                            
                            int bytesReadSoFar = 0;
                            
                            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                            InputStream inputStream = response.getEntity().getContent();
                            try {
                                int bytesRead = 0;                            
                                do {
                                    if (mPaused) {
                                        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". Pause is true. Thread terminated.");
                                        return;
                                    }
                                    
                                    bytesRead = inputStream.read(buff);
                                    if (bytesRead!=-1) {
                                        bytesReadSoFar += bytesRead;   
                                        bytesOut.write(buff, 0, bytesRead);
                                    } else {
                                        // When there is no Content-Length header, contentLength
                                        // stays -1 and a body of any length is accepted. Otherwise
                                        // the byte count must match exactly.
                                        if (contentLength == -1 || contentLength == bytesReadSoFar) {
                                            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". writing file.");
                                            
                                            // mCount becomes the number of tiles done so far in
                                            // this thread's share at this zoom level, and the skip
                                            // loop relies on this on resume. The writer keeps
                                            // queue order, so the stored count only grows.
                                            downloadCount++;  
                                            retryCount = 0;
                                            FileCacheWriter.FileCacheInfo tile = new FileCacheWriter.FileCacheInfo();
                                            url = buffer.toString();
                                            tile.mUrl = url;
                                            tile.mData = bytesOut.toByteArray();
                                            tile.mId = paramInfo.mId;
                                            tile.mCount = downloadCount;
                                            
                                            mFileCacheWriter.push(tile);
                                        } else {
                                            // A short or long body is not counted; the handler
                                            // below requests the same tile again.
                                            if (ApplicationGlobals.sLogV) Log.d("GaiaGPS", "Thread "+mThreadNumber+". mismatched content length. Bytes read "+bytesReadSoFar);
                                            throw new IOException("mismatched content length. Bytes read "+bytesReadSoFar);
                                        }
                                        
                                        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". tiles downloaded "+downloadCount+"/"+total);
                                        // Leaves the read loop once the tile is queued. The
                                        // finally blocks then close the stream and release the
                                        // response.
                                        break;
                                    }
                                } while(true);
                                
                            } catch (Exception e) {
                                String msg = "Thread "+mThreadNumber+". unexpected error "+e.getMessage();
                                Log.e("GaiaGPS", msg, e);
                                
                                if (retryCount<RETRY_MAX) {
                                    retryCount++;
                                    y--;
                                    // This continue passes through both finally blocks, so the
                                    // stream is closed and the entity consumed before the retry.
                                    continue;
                                }
                                
                                e.printStackTrace();
                                // Read failures that run out of retries are reported as a server
                                // error, not as an unknown error.
                                throw new InvalidServerResponseException(e.getMessage());
                            } finally {
                                // Closes the body stream whether the read succeeded, failed or
                                // returned on pause.
                                if (inputStream!=null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            }
                        } finally {
                            try {
                                // Consuming the entity frees the client's connection before the
                                // reused HttpGet sends the next request.
                                if (response!=null && response.getEntity()!=null) {
                                    response.getEntity().consumeContent();
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }
            
        } catch (FileNotFoundException fe) {
            // Reached when the writer has failed. The message comes from the writer's exception.
            Log.v("GaiaGPS", "Thread "+mThreadNumber+". FILE ERROR.");
            notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
            ExceptionHandler.logException(fe);
        } catch (NoHttpResponseException ne) {
            Log.v("GaiaGPS", "Thread "+mThreadNumber+". NO HTTP RESP ERROR.");
            notifyError(MapDownloadConstants.STATUS_SERVER_ERROR);
            ExceptionHandler.logException(ne);
        } catch (InvalidServerResponseException ie) {
            Log.v("GaiaGPS", "Thread "+mThreadNumber+". INVALID SERVER RESP ERROR.");
            notifyError(MapDownloadConstants.STATUS_SERVER_ERROR);
            ExceptionHandler.logException(ie);
        } catch (Exception e) {
            // Any other failure is reported as a network error when no network is available, and
            // as an unknown error otherwise.
            if (MapDownloadHelper.isNetworkAvailable(mContext)) {
                Log.v("GaiaGPS", "Thread "+mThreadNumber+". UNKNOWN ERROR.");
                notifyError(MapDownloadConstants.STATUS_UNKNOWN_ERROR);
            } else {
                Log.v("GaiaGPS", "Thread "+mThreadNumber+". NETWORK ERROR.");
                notifyError(MapDownloadConstants.STATUS_NETWORK_ERROR);
            }
            ExceptionHandler.logException(e);
        } finally {
            if (wl!=null) {
                wl.release();
            }
            
            // Lets the writer drain what is still queued and then exit. The pause returns above
            // also reach this call.
            mFileCacheWriter.stopRunning();
            
            try {
                // Closes this thread's client connections. Errors here are ignored, so the end of
                // run() is still reached.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // no op
            }
        }
        
        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". thread ended..");
    }
    
    /**
     * Single consumer thread that owns the cache writes and the progress updates for one download
     * thread. The download thread pushes entries, and this thread applies them in order. It keeps
     * running after stopRunning until the queue is empty.
     */
    static class FileCacheWriter extends Thread {
        static class FileCacheInfo {
            /**
             * Cache key for mData. It is not set for skipped 404 tiles.
             */
            String mUrl;
            byte[] mData;
            /**
             * Row id in the download parameter table whose progress count is updated.
             */
            int mId;
            int mCount;
        }
        
        /**
         * Set once a write or update fails, and read by the download thread before each tile so
         * that it stops.
         */
        private volatile boolean mError;
        private volatile Exception mException;
        
        private final int mThreadNumber;
        /**
         * Synchronized list used as a FIFO queue. The download thread only adds, and run() only
         * takes from the head.
         */
        private List<FileCacheInfo> mQueue = Collections.synchronizedList(new ArrayList<FileCacheInfo>());
        private boolean mKeepRunning = true;
        /**
         * Monitor used to wake run() when an entry is pushed or the writer is stopped.
         */
        private Object mLock = new Object();
        
        private ContentResolver mContentResolver;
        
        private final FastAndroidFileSystemCache mCache;
        
        FileCacheWriter(int threadNumber, ContentResolver contentResolver,
                FastAndroidFileSystemCache cache) {
            mThreadNumber = threadNumber;
            mContentResolver = contentResolver;
            mCache = cache;
        }
        
        /**
         * Adds the entry before notifying, so that a woken run() finds it in the queue.
         */
        public synchronized void push(FileCacheInfo data) {
            mQueue.add(data);
            
            try {
                synchronized (mLock) {
                    mLock.notify();
                }    
            } catch (Exception e) {
                Log.e("GaiaGPS", "Thread "+mThreadNumber+". Error while notifying.", e);
            }
        }
        
        /**
         * Clears the flag and wakes a waiting run(). Entries still queued are written before run()
         * exits.
         */
        public void stopRunning() {
            mKeepRunning = false;
            
            try {
                synchronized (mLock) {
                    mLock.notify();
                }    
            } catch (Exception e) {
                Log.e("GaiaGPS", "Thread "+mThreadNumber+". Error while notifying.", e);
            }
        }
        
        public void run() {
            // The loop ends only when stopping has been requested and the queue is empty, so a
            // stop never drops queued tiles.
            while (mKeepRunning || (!mQueue.isEmpty())) {
                if (!mQueue.isEmpty()) {
                    try {
                        FileCacheInfo data = mQueue.get(0);
                        // Removes the head entry. FileCacheInfo does not override equals, so
                        // remove() matches this exact object.
                        mQueue.remove(data);
                        
                        // Entries without data, pushed for 404 tiles, skip the cache and only
                        // advance the stored count.
                        if (data.mData != null) mCache.cache(data.mUrl, data.mData, 2);
                        
                        notifyChange(data.mId, data.mCount);
                        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". file written.");
                    } catch (Exception e) {
                        // The failed entry has already been removed, so it is not retried. The
                        // download thread sees mError before its next tile and stops.
                        mException = e;
                        mError = true;
                        
                        Log.e("GaiaGPS", "Thread "+mThreadNumber+". Error in writting file.", e);
                    }
                } else {
                    try {
                        synchronized (mLock) {
                            // The queue and flag are checked again under the lock, so a push or
                            // stop before this wait is not missed.
                            if (mKeepRunning && mQueue.isEmpty()) mLock.wait();
                        }    
                    } catch (Exception e) {
                        Log.e("GaiaGPS", "Thread "+mThreadNumber+". Error while waiting.", e);
                    }
                }
            }
        }
        
        /**
         * Writes modified_time and this thread's count column to the parameter row with the given
         * id. A count of 0, or a thread number outside 1 to 4, updates only the time. Separate
         * columns let the four threads of a download record their progress independently.
         */
        private void notifyChange(int id, int downloadCount) {
            ContentValues values = new ContentValues();
            values.put("modified_time", System.currentTimeMillis());
            if (downloadCount!=0) {
                switch (mThreadNumber) {
                    case 1:
                        values.put("thread_1_downloaded_count", downloadCount);
                        break;
                    
                    case 2:
                        values.put("thread_2_downloaded_count", downloadCount);
                        break;
                        
                    case 3:
                        values.put("thread_3_downloaded_count", downloadCount);
                        break;
                        
                    case 4:
                        values.put("thread_4_downloaded_count", downloadCount);
                        break;
                }
            }
            
            
            mContentResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id),
                    values,
                    null,
                    null);
            
            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Thread "+mThreadNumber+". updated count.. "+downloadCount);
        }
    }
    
    /**
     * Sets the status column on the download's own row, not the parameter row, so the error is
     * recorded for the whole download.
     */
    private void notifyError(int errorCode) {
        ContentValues values = new ContentValues();
        values.put("status", errorCode);
        values.put("modified_time", System.currentTimeMillis());
        
        mContext.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mMapDownloadInfo.mId),
                values,
                null,
                null);
    }
    
    /**
     * Subclass of IOException for bad status codes and failed body reads after retries. The
     * handler in run() catches it before the generic Exception and sets a server error status.
     */
    private static class InvalidServerResponseException extends IOException {
        public InvalidServerResponseException(String msg) {
            super(msg);
        }
    }
}
