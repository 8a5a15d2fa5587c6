// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A position in map pixels at a zoom level. */
public class MapPos {
    private final int x;
    private final int y;
    private final int zoom;

    public MapPos(int x, int y, int zoom) {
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

    public int distanceInPixels(MapPos other) {
        double dx = x - other.x;
        double dy = y - other.y;
        return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
    }
}
