// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import javax.microedition.lcdui.Graphics;

/** A place's label: a plain text box drawn above the place's icon. */
public class PlaceLabel {
    private static final int PADDING = 6;

    private final String label;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint();

    public PlaceLabel(String label) {
        this.label = label;
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
        boxPaint.setColor(Color.WHITE);
    }

    public String getLabel() {
        return label;
    }

    /** Called when a click falls on the shown label. */
    public void labelClicked(int mapWidth, int mapHeight, int clickPosScreenX, int clickPosScreenY, int labelX,
            int labelYTopAligned) {
    }

    public boolean pointOnLabel(int screenX, int screenY, int displayWidth, int displayHeight, int pointX, int pointY) {
        return getRect(screenX, screenY).contains(pointX, pointY);
    }

    public void paint(Graphics g, int x, int y, int viewWidth, int viewHeight) {
        if (label == null) {
            return;
        }
        Rect r = getRect(x, y);
        g.getCanvas().drawRect(r, boxPaint);
        g.getCanvas().drawText(label, r.left + PADDING, r.bottom - PADDING - textPaint.descent(), textPaint);
    }

    private Rect getRect(int x, int y) {
        int w = (int) textPaint.measureText(label == null ? "" : label) + 2 * PADDING;
        int h = (int) (textPaint.descent() - textPaint.ascent()) + 2 * PADDING;
        return new Rect(x - w / 2, y - h, x - w / 2 + w, y);
    }
}
