/*
 * Replaces the cache index's add step with a single insert into the cache_index table holding the
 * key, relative path, size and current time, and returns the same empty list for every call. The
 * superclass keeps its database handle private, so open() copies it into mDatabase by reflection
 * and close() drops it. addToIndex therefore works only between open() and close().
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvinor.cache.CacheIndexDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomCacheIndexDatabaseHelper extends CacheIndexDatabaseHelper {

    private static final String KEY_CACHE_KEY = "cache_key";
    private static final String KEY_RESOURCE_PATH = "resource_path";
    private static final String KEY_RESOURCE_SIZE = "resource_size";
    private static final String KEY_USED_TIMESTAMP = "used_timestamp";

    /** Table used as cache index */
    private static final String CACHE_INDEX_TABLE = "cache_index";

    private SQLiteDatabase mDatabase;

    /**
     * Created once in the constructor and returned by every addToIndex call, so callers always get
     * a list with no entries.
     */
    private ArrayList<String> mEmptyList;


    public CustomCacheIndexDatabaseHelper(Context ctx, String dbRelPath) {
        super(ctx, dbRelPath);
        mEmptyList = new ArrayList<String>(0);
    }

    @Override
    public List<String> addToIndex(String cacheKey, String cacheRelPath, int tileSize, int cacheSize) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_CACHE_KEY, cacheKey);
        cv.put(KEY_RESOURCE_PATH, cacheRelPath);
        cv.put(KEY_RESOURCE_SIZE, tileSize);
        // Stored as epoch milliseconds taken at the moment of insertion.
        cv.put(KEY_USED_TIMESTAMP, System.currentTimeMillis());

        // mDatabase is null before open() and after close(), so calling this outside that window
        // throws NullPointerException.
        mDatabase.insert(CACHE_INDEX_TABLE, null, cv);
        return mEmptyList;
    }

    @Override
    public void close() {
        super.close();
        mDatabase = null;
    }

    @Override
    public void open() {
        super.open();

        // the superclass keeps its database handle private, so fetch it by reflection
        try {
            Field f = CacheIndexDatabaseHelper.class.getDeclaredField("database");
            f.setAccessible(true);
            mDatabase = (SQLiteDatabase) f.get(this);
        } catch (Exception e) {
            // A missing or renamed field, a failed access or a failed cast all surface from open()
            // as one unchecked exception.
            throw new RuntimeException(e);
        }

    }
}
