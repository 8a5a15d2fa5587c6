// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A tile given by the map pixel of its top-left corner and its zoom. */
public class MapTile extends MapPos {

    public MapTile(int x, int y, int zoom) {
        super(x, y, zoom);
    }
}
