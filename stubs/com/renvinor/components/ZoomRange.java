// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

public class ZoomRange {
    private final int minZoom;
    private final int maxZoom;

    public ZoomRange(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
