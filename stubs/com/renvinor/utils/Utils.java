// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class Utils {
    /** Loads an image from the class path; a 1x1 transparent image if it cannot be read. */
    public static Image createImage(String path) {
        Bitmap b = null;
        InputStream in = Utils.class.getResourceAsStream(path);
        if (in != null) {
            b = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (java.io.IOException e) {
                // nothing to do
            }
        }
        if (b == null) {
            b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return new Image(b);
    }
}
