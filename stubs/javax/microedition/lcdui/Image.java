// Stand-in for the outside map-rendering library (J2ME-style Image over an Android Bitmap).
package javax.microedition.lcdui;

import android.graphics.Bitmap;

/**
 * An image holding a Bitmap (which may be null). The javax.* package is loaded outside
 * Robolectric's sandbox, so this class never calls the Bitmap itself: its size is read by
 * reflection.
 */
public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return call(bitmap, "getWidth");
    }

    public int getHeight() {
        return call(bitmap, "getHeight");
    }

    static int call(Object bitmap, String method) {
        if (bitmap == null) {
            return 0;
        }
        try {
            return ((Integer) bitmap.getClass().getMethod(method).invoke(bitmap)).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
