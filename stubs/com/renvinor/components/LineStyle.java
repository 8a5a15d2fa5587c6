// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

/** Colour (ARGB) and width in pixels of a drawn line. */
public class LineStyle {
    private final int color;
    private final int width;

    public LineStyle(int color, int width) {
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }
}
