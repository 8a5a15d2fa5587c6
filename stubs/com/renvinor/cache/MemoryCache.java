// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.cache;

import android.graphics.BitmapFactory;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.microedition.lcdui.Image;

/** A least-recently-used memory cache bounded by entry count and total bytes. */
public class MemoryCache implements Cache {
    private final int maxEntries;
    private final int maxBytes;
    private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>(16, 0.75f, true);
    private int bytes;

    public MemoryCache(int maxEntries, int maxBytes) {
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
    }

    public synchronized void cache(String key, byte[] data, int level) {
        if (key == null || data == null || data.length > maxBytes) {
            return;
        }
        byte[] old = entries.put(key, data);
        if (old != null) {
            bytes -= old.length;
        }
        bytes += data.length;
        Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator();
        while ((entries.size() > maxEntries || bytes > maxBytes) && it.hasNext()) {
            bytes -= it.next().getValue().length;
            it.remove();
        }
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public boolean contains(String key, int level) {
        return contains(key);
    }

    public synchronized void deinitialize() {
        entries.clear();
        bytes = 0;
    }

    public synchronized byte[] get(String key) {
        return entries.get(key);
    }

    public void initialize() {
    }

    public Image getImage(String key) {
        byte[] data = get(key);
        return data == null ? null : new Image(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
