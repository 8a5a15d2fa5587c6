// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** The library's internal WGS position (longitude x, latitude y). */
public class Point {
    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public WgsPoint toWgsPoint() {
        return new WgsPoint(x, y);
    }
}
