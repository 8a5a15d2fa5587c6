// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A WGS box; min is (min lon, min lat), max is (max lon, max lat). */
public class WgsBoundingBox {
    private final WgsPoint min;
    private final WgsPoint max;

    public WgsBoundingBox(WgsPoint a, WgsPoint b) {
        min = new WgsPoint(Math.min(a.getLon(), b.getLon()), Math.min(a.getLat(), b.getLat()));
        max = new WgsPoint(Math.max(a.getLon(), b.getLon()), Math.max(a.getLat(), b.getLat()));
    }

    public WgsPoint getWgsMin() {
        return min;
    }

    public WgsPoint getWgsMax() {
        return max;
    }

    public WgsPoint getBoundingBoxCenter() {
        return new WgsPoint((min.getLon() + max.getLon()) / 2, (min.getLat() + max.getLat()) / 2);
    }

    public boolean contains(WgsPoint p) {
        return p.getLon() >= min.getLon() && p.getLon() <= max.getLon()
                && p.getLat() >= min.getLat() && p.getLat() <= max.getLat();
    }

    public String toString() {
        return "WgsBoundingBox(" + min + ", " + max + ")";
    }
}
