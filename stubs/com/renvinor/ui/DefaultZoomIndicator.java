// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

import android.graphics.Color;
import android.graphics.Paint;
import javax.microedition.lcdui.Graphics;

/** Shows the current zoom level as plain text in the map's top-left corner. */
public class DefaultZoomIndicator {
    private final int minZoom;
    private final int maxZoom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefaultZoomIndicator(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
    }

    public void paint(Graphics g, int zoom) {
        g.getCanvas().drawText("zoom " + zoom + " (" + minZoom + "-" + maxZoom + ")", 8, 24, paint);
    }
}
