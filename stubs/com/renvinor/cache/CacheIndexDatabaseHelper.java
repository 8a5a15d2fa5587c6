// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SQLite index of a file cache: which key is stored where, how big, and when it was last used. */
public class CacheIndexDatabaseHelper {
    private final Context ctx;
    private final String dbRelPath;
    private SQLiteDatabase database;

    public CacheIndexDatabaseHelper(Context ctx, String dbRelPath) {
        this.ctx = ctx;
        this.dbRelPath = dbRelPath;
    }

    public void open() {
        File file = new File(ctx.getFilesDir(), dbRelPath);
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS cache_index (cache_key TEXT, resource_path TEXT,"
                + " resource_size INTEGER, used_timestamp INTEGER)");
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Records a stored resource and returns the paths of the least recently used ones dropped
     * from the index to keep the total size within cacheSize.
     */
    public List<String> addToIndex(String cacheKey, String cacheRelPath, int tileSize, int cacheSize) {
        ContentValues cv = new ContentValues();
        cv.put("cache_key", cacheKey);
        cv.put("resource_path", cacheRelPath);
        cv.put("resource_size", tileSize);
        cv.put("used_timestamp", System.currentTimeMillis());
        database.insert("cache_index", null, cv);
        List<String> evicted = new ArrayList<String>();
        long total = 0;
        Cursor c = database.rawQuery("SELECT SUM(resource_size) FROM cache_index", null);
        if (c.moveToFirst()) {
            total = c.getLong(0);
        }
        c.close();
        if (total <= cacheSize) {
            return evicted;
        }
        c = database.rawQuery("SELECT rowid, resource_path, resource_size FROM cache_index"
                + " ORDER BY used_timestamp, rowid", null);
        while (total > cacheSize && c.moveToNext()) {
            evicted.add(c.getString(1));
            total -= c.getLong(2);
            database.delete("cache_index", "rowid = ?", new String[] {c.getString(0)});
        }
        c.close();
        return evicted;
    }
}
