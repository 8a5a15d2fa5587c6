// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A tile given by the map pixel of its top-left corner and its zoom. */
public class MapTile {
    private final int x;
    private final int y;
    private final int zoom;

    public MapTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }
}
