// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A WGS84 position, longitude first. */
public class WgsPoint {
    /** Mean earth radius used for great-circle distances. */
    private static final double EARTH_RADIUS = 6371000.0;

    private final double lon;
    private final double lat;

    public WgsPoint(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public Point toInternalWgs() {
        return new Point(lon, lat);
    }

    /** Great-circle (haversine) distance between two points in metres. */
    public static double distanceInMeters(WgsPoint a, WgsPoint b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public boolean equals(Object o) {
        if (!(o instanceof WgsPoint)) {
            return false;
        }
        WgsPoint p = (WgsPoint) o;
        return Double.compare(lon, p.lon) == 0 && Double.compare(lat, p.lat) == 0;
    }

    public int hashCode() {
        long bits = Double.doubleToLongBits(lon) * 31 + Double.doubleToLongBits(lat);
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return "WgsPoint(" + lon + ", " + lat + ")";
    }
}
