// Stand-in for the outside map-rendering library (J2ME-style Graphics drawing on an Android Canvas).
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null || img.getBitmap() == null) {
            return;
        }
        Bitmap b = img.getBitmap();
        if ((anchor & HCENTER) != 0) {
            x -= b.getWidth() / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= b.getWidth();
        }
        if ((anchor & VCENTER) != 0) {
            y -= b.getHeight() / 2;
        } else if ((anchor & (BOTTOM | BASELINE)) != 0) {
            y -= b.getHeight();
        }
        canvas.drawBitmap(b, x, y, paint);
    }

    /** Anchor 66 draws the bitmap horizontally centred with its bottom edge at y. */
    public void drawBitmap(Bitmap b, int x, int y, int anchor) {
        if (b == null || b.isRecycled()) {
            return;
        }
        if (anchor == (BASELINE | VCENTER)) {
            canvas.drawBitmap(b, x - b.getWidth() / 2, y - b.getHeight(), paint);
        } else {
            drawImage(new Image(b), x, y, anchor);
        }
    }
}
