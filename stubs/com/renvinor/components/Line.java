// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** A polyline through WGS points. */
public class Line {
    private static final LineStyle DEFAULT_STYLE = new LineStyle(0xFF0000FF, 3);

    private final WgsPoint[] points;
    private final LineStyle style;

    public Line(WgsPoint[] points) {
        this(points, DEFAULT_STYLE);
    }

    public Line(WgsPoint[] points, LineStyle style) {
        this.points = points;
        this.style = style == null ? DEFAULT_STYLE : style;
    }

    public WgsPoint[] getPoints() {
        return points;
    }

    public LineStyle getStyle() {
        return style;
    }
}
