/*
 * Moves map downloads once from an older SQLite database file into the current content provider.
 * checkForDBMigration says whether migration is needed: the done flag in shared preferences is
 * unset and the old database file exists. migrateDB opens the old file through a static helper,
 * reads every download row with its per-zoom parameter rows, and inserts each download as one row
 * whose parameter columns are flattened under zoom-prefixed keys. It then walks each download's
 * tile ranges through its map source and a file-system cache, and finally sets the done flag. Both
 * read methods use the static mOpenHelper, so they work only between its creation and the close in
 * migrateDB's finally block.
 */
package com.dalsatix.android.gaiagps.lite.maps.download.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.File;

public class MapDownloadMigrator {

    /**
     * Returns true only when the done flag is false and the old database file exists. Once the
     * flag is set, the file is not checked again.
     */
    public static boolean checkForDBMigration(final Context context) {
        boolean migrationNeeded = false;
        SharedPreferences prefs = ApplicationGlobals.sSharedPreferences;
        boolean done = prefs.getBoolean("global.migration.done", false);

        if (!done) {
            // migration is needed when the older download database still exists
            String path = context.getDatabasePath(DB_NAME).getPath();

            File file = new File(path);
            if (file.exists()) {
                migrationNeeded = true;
            }
        }

        return migrationNeeded;
    }

    /**
     * The done flag is written only after the try/finally block finishes. If a read, insert or
     * cache step throws, the helper is still closed, the exception propagates and the flag stays
     * unset, so checkForDBMigration asks for migration again on the next check.
     */
    public static void migrateDB(Context context) {

        // open old database
        if (mOpenHelper == null) {
            // The helper is created lazily and kept in the static field so getMapDownloadInfoArr
            // and getMapDownloadParamInfo can reach the old database.
            mOpenHelper = new DatabaseHelper(context);
        }

        try {
            // retrieve data from old DB and insert into new one.
            ContentResolver resolver = context.getContentResolver();
            MapDownloadInfo[] mapDownloadInfoArr = getMapDownloadInfoArr();
            for (MapDownloadInfo mapDownloadInfo : mapDownloadInfoArr) {
                // updateDB must run before updateCacheDB because it replaces mId with the new row
                // id, and the cache is named after that id.
                updateDB(resolver, mapDownloadInfo);

                updateCacheDB(context, mapDownloadInfo);
            }
        } finally {
            // close old database
            mOpenHelper.close();
            // Clearing the field makes the next migrateDB build a fresh helper instead of reusing
            // the closed one.
            mOpenHelper = null;
        }

        // set done flag
        SharedPreferences prefs = ApplicationGlobals.sSharedPreferences;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("global.migration.done", true);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    /**
     * Reads the downloads table in _ID order into an array sized by the cursor's row count, then
     * loads each download's parameter rows with a separate query.
     */
    private static MapDownloadInfo[] getMapDownloadInfoArr() {
        MapDownloadInfo[] mapDownloadInfoArr;

        // open readable database.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_DOWNLOADS);
        Cursor cursor = null;
        try {
            // sort by id, to retrieve the data according to creation order.
            cursor = qb.query(db, sDownloadReadableColumnsArray, null, null, null, null, MapDownloadConstants._ID + " ASC");

            if (cursor == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                return null;
            }

            mapDownloadInfoArr = new MapDownloadInfo[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                // load info from cursors.

                int col = 0;
                // Column indexes follow the order of sDownloadReadableColumnsArray; reordering
                // that array means reordering these reads.
                int id = cursor.getInt(col++);
                String title = cursor.getString(col++);
                String description = cursor.getString(col++);
                String destinationPath = cursor.getString(col++);
                int resourceType = cursor.getInt(col++);
                int sourceType = cursor.getInt(col++);
                double latitude = cursor.getDouble(col++);
                double longitude = cursor.getDouble(col++);
                int mapZoom = cursor.getInt(col++);
                int startZoom = cursor.getInt(col++);
                int endZoom = cursor.getInt(col++);
                long createdTime = cursor.getLong(col++);
                long modifiedTime = cursor.getLong(col++);
                int status = cursor.getInt(col++);
                int notificationUpdated = cursor.getInt(col++);
                MapDownloadInfo mapDownloadInfo = new MapDownloadInfo(
                        id, title, description, destinationPath,
                        resourceType, sourceType, latitude, longitude,
                        mapZoom, startZoom, endZoom,
                        createdTime, modifiedTime,
                        status, notificationUpdated);

                mapDownloadInfoArr[index] = mapDownloadInfo;
                index++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Parameter lookups run after the downloads cursor is closed, so only one cursor on the
        // old database is open at a time.
        for (MapDownloadInfo mapDownloadInfo : mapDownloadInfoArr) {
            int id = mapDownloadInfo.mId;
            MapDownloadParamInfo[] mapParamInfoArr = getMapDownloadParamInfo(id);
            mapDownloadInfo.setMapParamInfoArr(mapParamInfoArr);
        }

        return mapDownloadInfoArr;
    }

    /**
     * For id 0, returns an empty array without querying. Otherwise it selects rows whose
     * download_id equals id, in _ID order. Because id is an int, the concatenated selection stays
     * a numeric comparison.
     */
    private static MapDownloadParamInfo[] getMapDownloadParamInfo(final int id) {
        MapDownloadParamInfo[] mapDownloadParamInfoArr = new MapDownloadParamInfo[0];
        if (id == 0) {
            return mapDownloadParamInfoArr;
        }

        // open readable database.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_DOWNLOAD_PARAMS);
        Cursor cursor = null;
        try {
            cursor = qb.query(db, sParamReadableColumnsArray, MapDownloadConstants.COLUMN_DOWNLOAD_ID + "=" + id,
                    null, null, null, MapDownloadConstants._ID + " ASC");

            if (cursor == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                return null;
            }

            mapDownloadParamInfoArr = new MapDownloadParamInfo[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                // load info from cursors.

                int col = 0;
                // This read order matches sParamReadableColumnsArray, which puts the created and
                // modified times between the thread 2 and thread 3 counts.
                int _id = cursor.getInt(col++);
                int downloadId = cursor.getInt(col++);
                int startX = cursor.getInt(col++);
                int startY = cursor.getInt(col++);
                int endX = cursor.getInt(col++);
                int endY = cursor.getInt(col++);
                int zoom = cursor.getInt(col++);
                int totalFileCount = cursor.getInt(col++);
                int thread1DownloadCount = cursor.getInt(col++);
                int thread2DownloadCount = cursor.getInt(col++);
                long createdTime = cursor.getLong(col++);
                long modifiedTime = cursor.getLong(col++);
                int thread3DownloadCount = cursor.getInt(col++);
                int thread4DownloadCount = cursor.getInt(col++);
                MapDownloadParamInfo paramInfo = new MapDownloadParamInfo(_id, downloadId,
                        startX, startY, endX, endY, zoom,
                        totalFileCount,
                        thread1DownloadCount, thread2DownloadCount,
                        createdTime, modifiedTime,
                        thread3DownloadCount, thread4DownloadCount);
                mapDownloadParamInfoArr[index] = paramInfo;
                index++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mapDownloadParamInfoArr;
    }

    /**
     * Builds one ContentValues row from the download's fields plus all of its parameter rows, then
     * inserts it through the resolver.
     */
    private static void updateDB(ContentResolver resolver, MapDownloadInfo mapDownloadInfo) {

        ContentValues values = new ContentValues();

        values.put(MapDownloadConstants.COLUMN_TITLE, mapDownloadInfo.mTitle);
        values.put(MapDownloadConstants.COLUMN_DESCRIPTION, mapDownloadInfo.mDescription);
        values.put(MapDownloadConstants.COLUMN_DESTINATION_PATH, mapDownloadInfo.mDestinationPath);
        values.put(MapDownloadConstants.COLUMN_RESOURCE_TYPE, mapDownloadInfo.mResourceType);
        values.put(MapDownloadConstants.COLUMN_SOURCE_TYPE, mapDownloadInfo.mSourceType);
        values.put(MapDownloadConstants.COLUMN_LATITUDE, mapDownloadInfo.mLatitude);
        values.put(MapDownloadConstants.COLUMN_LONGITUDE, mapDownloadInfo.mLongitude);
        values.put(MapDownloadConstants.COLUMN_MAP_ZOOM, mapDownloadInfo.mMapZoom);
        values.put(MapDownloadConstants.COLUMN_START_ZOOM, mapDownloadInfo.mStartZoom);
        values.put(MapDownloadConstants.COLUMN_END_ZOOM, mapDownloadInfo.mEndZoom);
        values.put(MapDownloadConstants.COLUMN_STATUS, mapDownloadInfo.mStatus);
        values.put(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, mapDownloadInfo.mNotificationUpdated);

        // param values are keyed by "<zoom>_<column>"
        MapDownloadParamInfo[] mapParamInfoArr = mapDownloadInfo.getMapParamInfoArr();
        // Each parameter row adds eleven keys prefixed with its zoom; for zoom 12 they are
        // "12_download_id", "12_start_x" and so on. A later row with the same zoom overwrites the
        // earlier row's values, because put replaces existing keys.
        for (MapDownloadParamInfo mapParamInfo : mapParamInfoArr) {
            int zoom = mapParamInfo.mZoom;
            // Here mId is still the old database's id, because it is reassigned only after the
            // insert.
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_DOWNLOAD_ID, mapDownloadInfo.mId);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_START_X, mapParamInfo.mStartX);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_START_Y, mapParamInfo.mStartY);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_END_X, mapParamInfo.mEndX);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_END_Y, mapParamInfo.mEndY);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_ZOOM, mapParamInfo.mZoom);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT, mapParamInfo.mTotalFileCount);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, mapParamInfo.mThread1DownloadCount);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT, mapParamInfo.mThread2DownloadCount);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, mapParamInfo.mThread3DownloadCount);
            values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT, mapParamInfo.mThread4DownloadCount);
        }
        Log.d("GaiaGPS", "download migrator: adding values.. " + values.toString());
        Uri uri = resolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);

        mapDownloadInfo.mId = Integer.parseInt(uri.getPathSegments().get(1));
        Log.d("GaiaGPS", "download migrator: added new download to db id[" + mapDownloadInfo.mId + "] title[" + mapDownloadInfo.mTitle + "]");
    }

    /**
     * Builds a file-system cache named after the new id at the destination path and sized by the
     * total file count. For each parameter row, it visits every tile in the inclusive x and y
     * ranges and passes pixel coordinates (tile index times tile size) to buildPath. For example,
     * startX 3, endX 4 and startY = endY = 10 with a tile size of 256 visit (768, 2560) and (1024,
     * 2560). The cache is deinitialized even if a step throws.
     */
    private static void updateCacheDB(Context context, MapDownloadInfo mapDownloadInfo) {
        // load map source
        IMapSource mapSource = MapSourceFactory.getMapSource(context, mapDownloadInfo.mSourceType);
        int tileSize = mapSource.getTileSize();

        // create file system cache
        FastAndroidFileSystemCache dbCache = new FastAndroidFileSystemCache(
                context,
                Integer.toString(mapDownloadInfo.mId),
                new File(mapDownloadInfo.mDestinationPath),
                mapDownloadInfo.getTotalFileCount(),
                false);
        try {
            dbCache.initialize();

            MapDownloadParamInfo[] mapParamInfoArr = mapDownloadInfo.getMapParamInfoArr();
            // getMapDownloadParamInfo returns null when its cursor is null, so the array may be
            // missing.
            if (mapParamInfoArr != null) {
                for (MapDownloadParamInfo mapParamInfo : mapParamInfoArr) {
                    for (int x = mapParamInfo.mStartX; x <= mapParamInfo.mEndX; x++) {
                        for (int y = mapParamInfo.mStartY; y <= mapParamInfo.mEndY; y++) {
                            int tileX = x * tileSize;
                            int tileY = y * tileSize;

                            /// build tile key from layout_url.
                            mapSource.buildPath(tileX, tileY, mapParamInfo.mZoom);
                        }
                    }
                }
            }
        } finally {
            dbCache.deinitialize();
        }
    }

    /**
     * The empty callbacks mean this helper neither creates nor alters tables; it only opens the
     * existing file at version 1.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        }
    }

    /**
     * This is set only during migrateDB and is null at any other time.
     */
    private static SQLiteOpenHelper mOpenHelper = null;

    /**
     * The same name is used by checkForDBMigration to find the file and by DatabaseHelper to open
     * it.
     */
    private static final String DB_NAME = "gaiagps_download.db";

    private static final String DB_TABLE_DOWNLOADS = "downloads";

    private static final String DB_TABLE_DOWNLOAD_PARAMS = "download_params";

    /**
     * The order of this array fixes the cursor indexes read in getMapDownloadInfoArr.
     */
    public static final String[] sDownloadReadableColumnsArray =
            new String[]{
                    MapDownloadConstants._ID,
                    MapDownloadConstants.COLUMN_TITLE,
                    MapDownloadConstants.COLUMN_DESCRIPTION,
                    MapDownloadConstants.COLUMN_DESTINATION_PATH,
                    MapDownloadConstants.COLUMN_RESOURCE_TYPE,
                    MapDownloadConstants.COLUMN_SOURCE_TYPE,
                    MapDownloadConstants.COLUMN_LATITUDE,
                    MapDownloadConstants.COLUMN_LONGITUDE,
                    MapDownloadConstants.COLUMN_MAP_ZOOM,
                    MapDownloadConstants.COLUMN_START_ZOOM,
                    MapDownloadConstants.COLUMN_END_ZOOM,
                    MapDownloadConstants.COLUMN_CREATED_TIME,
                    MapDownloadConstants.COLUMN_MODIFIED_TIME,
                    MapDownloadConstants.COLUMN_STATUS,
                    MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED
            };

    /**
     * The order of this array fixes the cursor indexes read in getMapDownloadParamInfo, including
     * the two time columns placed between the thread 2 and thread 3 counts.
     */
    public static final String[] sParamReadableColumnsArray =
            new String[]{
                    MapDownloadConstants._ID,
                    MapDownloadConstants.COLUMN_DOWNLOAD_ID,
                    MapDownloadConstants.COLUMN_START_X,
                    MapDownloadConstants.COLUMN_START_Y,
                    MapDownloadConstants.COLUMN_END_X,
                    MapDownloadConstants.COLUMN_END_Y,
                    MapDownloadConstants.COLUMN_ZOOM,
                    MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT,
                    MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT,
                    MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT,
                    MapDownloadConstants.COLUMN_CREATED_TIME,
                    MapDownloadConstants.COLUMN_MODIFIED_TIME,
                    MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT,
                    MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT
            };
}
