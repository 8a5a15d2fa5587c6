// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.cache;

import android.graphics.BitmapFactory;
import javax.microedition.lcdui.Image;

/** Caches asked in order; the first hit wins and new data goes to every member. */
public class CachingChain implements Cache {
    private final Cache[] chain;

    public CachingChain(Cache[] chain) {
        this.chain = chain == null ? new Cache[0] : chain;
    }

    public void cache(String key, byte[] data, int level) {
        for (Cache c : chain) {
            if (c != null) {
                c.cache(key, data, level);
            }
        }
    }

    public boolean contains(String key) {
        for (Cache c : chain) {
            if (c != null && c.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String key, int level) {
        for (Cache c : chain) {
            if (c != null && c.contains(key, level)) {
                return true;
            }
        }
        return false;
    }

    public void deinitialize() {
        for (Cache c : chain) {
            if (c != null) {
                c.deinitialize();
            }
        }
    }

    public byte[] get(String key) {
        for (Cache c : chain) {
            byte[] data = c == null ? null : c.get(key);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    public void initialize() {
        for (Cache c : chain) {
            if (c != null) {
                c.initialize();
            }
        }
    }

    public Image getImage(String key) {
        byte[] data = get(key);
        return data == null ? null : new Image(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
