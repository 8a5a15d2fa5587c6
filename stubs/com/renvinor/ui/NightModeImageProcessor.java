// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import javax.microedition.lcdui.Image;

/** Night mode: inverts the colours of the tiles. */
public class NightModeImageProcessor implements ImageProcessor {
    private final Paint paint = new Paint();

    public NightModeImageProcessor() {
        this(new float[] {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0});
    }

    /** Applies the given 4x5 colour matrix to each tile instead of the inversion. */
    protected NightModeImageProcessor(float[] colorMatrix) {
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(colorMatrix)));
    }

    public Image processImage(Image image) {
        Bitmap src = image.getBitmap();
        if (src == null) {
            return image;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return new Image(out);
    }
}
