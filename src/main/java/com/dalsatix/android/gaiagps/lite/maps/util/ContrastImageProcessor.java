package com.dalsatix.android.gaiagps.lite.maps.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.renvinor.ui.ImageProcessor;

import javax.microedition.lcdui.Image;

/**
 * Map image filter stretching the colour levels: each channel value from low to high is spread
 * over 0..255, values below low become 0 and values above high become 255.
 */
public class ContrastImageProcessor implements ImageProcessor {

    private final Paint mPaint = new Paint();

    public ContrastImageProcessor(int low, int high) {
        float scale = 255f / (high - low);
        float offset = -low * scale;
        mPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0})));
    }

    public Image processImage(Image image) {
        Bitmap src = image.getBitmap();
        if (src == null) {
            return image;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, 0, 0, mPaint);
        return new Image(out);
    }
}
