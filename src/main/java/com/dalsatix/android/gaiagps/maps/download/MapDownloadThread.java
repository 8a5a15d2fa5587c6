/*
 * Downloads one strip of map tiles, columns mStartX to mEndX across the row range in a
 * MapDownloadInfo, fetching each tile over HTTP and storing its bytes in a
 * CustomAndroidFileSystemCache keyed by the tile URL. Tiles are walked column by column, first
 * skipping as many as an earlier run recorded for this thread number, so a restarted download
 * resumes. After each stored tile the running count goes to the download's content-provider row,
 * and a failure writes an error status there instead. Another thread stops the work by setting
 * mPaused, which is polled before each request, after each response and on every read.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.util.Log;

import com.dalsatix.android.gaiagps.maps.MapSource;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.maps.util.CustomAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapDownloadThread extends Thread {

  /**
   * Extra attempts allowed per tile, shared between bad status codes and length mismatches and
   * reset only after a tile is stored; with 3, a tile gets at most 4 requests before the download
   * fails.
   */
  private static final int RETRY_MAX = 3;

  private final MapDownloadInfo mMapDownloadInfo;
  private final CustomAndroidFileSystemCache mCache;
  private final Context mContext;
  /**
   * Set from another thread to stop the download; volatile so the polling loop sees the change. On
   * pause this thread returns without writing any status.
   */
  public volatile boolean mPaused = false;
  private final int mStartX;
  private final int mEndX;
  /**
   * Tiles this thread stored in earlier runs, read once at construction; run skips that many
   * tiles, in x-then-y order, before requesting any.
   */
  private final int mCurrentFileCount;
  private final int mThreadNumber;

  public MapDownloadThread(Context context, MapDownloadInfo mapDownloadInfo,
                           CustomAndroidFileSystemCache cache, int threadNumber, int startX,
                           int endX) {
    setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    mContext = context;
    mMapDownloadInfo = mapDownloadInfo;
    mCache = cache;
    mThreadNumber = threadNumber;
    mStartX = startX;
    mEndX = endX;
    // Number 1 resumes from the thread-1 count and any other number from the thread-2 count,
    // matching the column notifyChange writes.
    if (mThreadNumber == 1) {
      mCurrentFileCount = mapDownloadInfo.mThread1DownloadCount;
    } else {
      mCurrentFileCount = mapDownloadInfo.mThread2DownloadCount;
    }
  }


  @Override
  public void run() {

    String parentUrl = null;
    MapDownloadInfo dlInfo = mMapDownloadInfo;
    MapSource mapSource = MapSourceFactory.getMapSource(dlInfo.mSourceType);
    File destDir = new File(dlInfo.mDestinationPath);
    // Checked before the wake lock and HTTP client exist, so this early exit has nothing to
    // release.
    if (destDir.exists() == false) {
      Log.e("GaiaGPS", "destination dir does not exist " + dlInfo.mDestinationPath);
      notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
      return;
    }

    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaiaGPS");
    HttpClient httpClient = new DefaultHttpClient();
    try {
      wakeLock.acquire();

      HttpGet httpGetReq = null;
      InputStream responseInputStream = null;
      int fileSize = -1;
      int statusCode = -1;

      // The loops treat the right and bottom values as inclusive end indices; totalTiles is used
      // only in log output.
      Rect tileBounds = new Rect(mStartX, dlInfo.mParamStartY, mEndX, dlInfo.mParamEndY);
      int totalTiles = MapUtils.getTotalTileCount(tileBounds);
      // debug logs
      if (ApplicationGlobals.sLogV) {
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". total tiles to download " + totalTiles);
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". current file count " + mCurrentFileCount);
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". startX " + mStartX);
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". endX " + mEndX);
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". startY " + dlInfo.mParamStartY);
        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". endY " + dlInfo.mParamEndY);
      }

      int tileSize = mapSource.getTileSize();
      // Counts skipped tiles as well as stored ones, so the value written to the row is cumulative
      // across runs: with mCurrentFileCount 5 the first five tiles only raise it to 5, and the
      // next stored tile records 6.
      int downloadFileCount = 0;
      int retryCount = 0;

      for (int x = mStartX; x <= mEndX; x++) {
        for (int y = dlInfo.mParamStartY; y <= dlInfo.mParamEndY; y++) {

          if (mPaused) {
            if (ApplicationGlobals.sLogV) {
              Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
            }
            return;
          }

          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Pause is false. thread " + this.getId());
          }

          // skip tiles already downloaded in an earlier run
          if (downloadFileCount < mCurrentFileCount) {
            downloadFileCount += 1;
            continue;
          }

          // buildPath receives pixel offsets, not tile indices; with a tile size of 256, tile x=3,
          // y=5 becomes 768, 1280.
          int tx = x * tileSize;
          int ty = y * tileSize;
          parentUrl = mapSource.buildPath(tx, ty, dlInfo.mParamZoom);

          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS",
                "Thread " + mThreadNumber + ". initiating download for " + parentUrl);
          }
          httpGetReq = new HttpGet(parentUrl);

          HttpResponse response = httpClient.execute(httpGetReq);

          // Checked again after the blocking request, so a pause that arrived meanwhile drops the
          // response unread.
          if (mPaused) {
            if (ApplicationGlobals.sLogV) {
              Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
            }

            return;
          }

          statusCode = response.getStatusLine().getStatusCode();

          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "Thread " + mThreadNumber + ". reseponse received: "
                + statusCode);
          }

          if (statusCode != HttpURLConnection.HTTP_OK) {
            final String errMsg = "Thread " + mThreadNumber + ". unexpected response code "
                + statusCode + " for url " + parentUrl;
            Log.e("GaiaGPS", errMsg);

            // retry the same tile
            if (retryCount < MapDownloadThread.RETRY_MAX) {
              retryCount += 1;
              // Decrementing y lets the loop's y++ land on the same tile again; on the first row y
              // briefly drops below mParamStartY and is restored.
              y--;
              continue;
            } else {
              // Thrown outside the inner try, so it reaches the InvalidServerResponseException
              // handler and reports STATUS_SERVER_ERROR.
              throw new InvalidServerResponseException(errMsg);
            }
          }

          // Reset per tile so an earlier tile's Content-Length is never compared with this body; a
          // non-numeric header makes parseInt throw, ending the download through the generic
          // handler.
          fileSize = -1;
          Header contentLengthFld = response.getFirstHeader("Content-Length");
          if (contentLengthFld != null) {
            fileSize = Integer.parseInt(contentLengthFld.getValue());
            if (ApplicationGlobals.sLogV) {
              Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Content-Length: " + fileSize);
            }
          }

          byte[] buff = new byte[MapDownloadConstants.BUFFER_SIZE];

          int bytesRead = 0;
          int byteCount = 0;
          responseInputStream = response.getEntity().getContent();

          ByteArrayOutputStream bin = new ByteArrayOutputStream();

          try {

            while (true) {
              // Polled on every chunk so a pause interrupts a slow body; the bytes buffered so far
              // are discarded.
              if (mPaused) {
                if (ApplicationGlobals.sLogV) {
                  Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
                }
                return;
              }

              bytesRead = responseInputStream.read(buff);
              if (bytesRead == -1) {
                break;
              }

              byteCount += bytesRead;

              bin.write(buff, 0, bytesRead);

            }

            // The tile is cached and counted only when the length is unknown or matches. Otherwise
            // the same tile is requested again, sharing the retry limit used for bad responses.
            if (fileSize == -1 || fileSize == byteCount) {

              // The only place tile data is stored; resetting retryCount here gives each tile its
              // own retry allowance.
              mCache.cache(parentUrl, bin.toByteArray(), 2);
              downloadFileCount += 1;
              retryCount = 0;
            } else {
              if (ApplicationGlobals.sLogV) {
                Log.d("GaiaGPS",
                    "Thread " + mThreadNumber + ". mismatched content length. Bytes read "
                        + byteCount);
              }
              if (retryCount < MapDownloadThread.RETRY_MAX) {
                retryCount += 1;
                y--;
                continue;
              }
              throw new IOException("Thread " + mThreadNumber
                  + ". mismatched content length for url " + parentUrl);
            }


          } catch (Exception e) {
            e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
          } finally {
            if (ApplicationGlobals.sLogV) {
              Log.v("GaiaGPS", "Thread " + mThreadNumber + ". file written.");
            }
          }

          // Reached only after a tile is stored, writing the cumulative count and modified time to
          // this download's row.
          notifyChange(downloadFileCount);
          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "Thread " + mThreadNumber + ". tiles downloaded "
                + downloadFileCount + "/" + totalTiles);
          }

        }
      }

    } catch (FileNotFoundException fe) {

      notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
      ExceptionHandler.handleFatalException(fe);

    } catch (InvalidServerResponseException ie) {
      notifyError(MapDownloadConstants.STATUS_SERVER_ERROR);
      ExceptionHandler.handleFatalException(ie);
    } catch (Exception e) {

      // Other failures, such as a connection error from execute, are classed by current
      // connectivity: network error when offline, unknown error otherwise.
      if (MapDownloadHelper.isNetworkAvailable(mContext)) {
        notifyError(MapDownloadConstants.STATUS_UNKNOWN_ERROR);
      } else {
        notifyError(MapDownloadConstants.STATUS_NETWORK_ERROR);
      }

      ExceptionHandler.handleFatalException(e);
    } finally {
      if (httpClient != null) {
        try {
          httpClient.getConnectionManager().shutdown();
        } catch (Exception ignore) {
        }
      }
      if (wakeLock != null) {
        wakeLock.release();
      }
    }
  }

  // not used
  private FileOutputStream openFileOutputStream(File destDir, int x, int y) throws Exception {
    File file = new File(destDir, x + "_" + y + ".mgm");
    if (file.exists()) {
      file.delete();
    }
    FileOutputStream fos = new FileOutputStream(file);
    return fos;
  }

  /**
   * Updates the row whose id is mMapDownloadInfo.mId; the count goes into this thread's column and
   * only when non-zero, the modified time is always refreshed, and status is left unchanged.
   */
  private void notifyChange(int downloadFileCount) {
    ContentValues values = new ContentValues();
    values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());

    if (downloadFileCount != 0) {
      if (mThreadNumber == 1) {
        values.put(MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, downloadFileCount);
      } else {
        values.put(MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT, downloadFileCount);
      }
    }

    mContext.getContentResolver().update(
        ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, mMapDownloadInfo.mId), values,
        null, null);
  }

  /**
   * Writes an error status code and a fresh modified time; progress counts stay as they were, so a
   * later run can still resume from them.
   */
  private void notifyError(int status) {
    ContentValues values = new ContentValues();
    values.put(MapDownloadConstants.COLUMN_STATUS, status);
    values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());

    mContext.getContentResolver().update(
        ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, mMapDownloadInfo.mId), values,
        null, null);
  }

  /**
   * Marks a non-200 response that persisted through retries; its own catch clause, placed before
   * the generic one, keeps it from being classed by connectivity.
   */
  private class InvalidServerResponseException extends IOException {
    public InvalidServerResponseException() {
      super();
    }

    public InvalidServerResponseException(String message) {
      super(message);
    }
  }
}
