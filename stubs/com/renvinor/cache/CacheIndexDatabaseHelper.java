// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.cache;

import android.content.Context;
import java.util.List;

/** Index of a file cache; only what CustomCacheIndexDatabaseHelper, which nothing creates, compiles against. */
public abstract class CacheIndexDatabaseHelper {
    public CacheIndexDatabaseHelper(Context ctx, String dbRelPath) {
    }

    public void open() {
    }

    public void close() {
    }

    public abstract List<String> addToIndex(String cacheKey, String cacheRelPath, int tileSize, int cacheSize);
}
