// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.cache;

import javax.microedition.lcdui.Image;

/** A tile cache keyed by tile path. Level 1 is memory, level 2 persistent. */
public interface Cache {
    int CACHE_LEVEL_PERSISTENT = 2;

    void cache(String key, byte[] data, int level);

    boolean contains(String key);

    boolean contains(String key, int level);

    void deinitialize();

    byte[] get(String key);

    void initialize();

    Image getImage(String key);
}
