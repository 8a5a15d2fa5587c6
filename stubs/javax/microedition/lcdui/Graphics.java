// Stand-in for the outside map-rendering library (J2ME-style Graphics drawing on an Android Canvas).
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws images on a Canvas with J2ME anchors. The javax.* package is loaded outside
 * Robolectric's sandbox, so this class reaches the Canvas and Bitmap by reflection only.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final Canvas canvas;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            draw(img.getBitmap(), x, y, anchor);
        }
    }

    /** Anchor 66 draws the bitmap horizontally centred with its bottom edge at y. */
    public void drawBitmap(Bitmap b, int x, int y, int anchor) {
        if (anchor == (BASELINE | VCENTER)) {
            anchor = HCENTER | BOTTOM;
        }
        draw(b, x, y, anchor);
    }

    private void draw(Object bitmap, int x, int y, int anchor) {
        if (bitmap == null) {
            return;
        }
        int w = Image.call(bitmap, "getWidth");
        int h = Image.call(bitmap, "getHeight");
        if ((anchor & HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (BOTTOM | BASELINE)) != 0) {
            y -= h;
        }
        Object c = canvas;
        try {
            if (((Boolean) bitmap.getClass().getMethod("isRecycled").invoke(bitmap)).booleanValue()) {
                return;
            }
            ClassLoader loader = c.getClass().getClassLoader();
            Class<?> paint = Class.forName("android.graphics.Paint", false, loader);
            int cw = Image.call(c, "getWidth");
            int ch = Image.call(c, "getHeight");
            if (x >= 0 && y >= 0 && x + w <= cw && y + h <= ch) {
                c.getClass().getMethod("drawBitmap", bitmap.getClass(), float.class, float.class, paint)
                        .invoke(c, bitmap, Float.valueOf(x), Float.valueOf(y), null);
                return;
            }
            // Only the part on the canvas is drawn.
            int left = Math.max(0, x);
            int top = Math.max(0, y);
            int right = Math.min(cw, x + w);
            int bottom = Math.min(ch, y + h);
            if (left >= right || top >= bottom) {
                return;
            }
            Class<?> rect = Class.forName("android.graphics.Rect", false, loader);
            java.lang.reflect.Constructor<?> newRect = rect.getConstructor(int.class, int.class, int.class, int.class);
            c.getClass().getMethod("drawBitmap", bitmap.getClass(), rect, rect, paint).invoke(c, bitmap,
                    newRect.newInstance(left - x, top - y, right - x, bottom - y),
                    newRect.newInstance(left, top, right, bottom), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
