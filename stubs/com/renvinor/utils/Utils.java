// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class Utils {
    /** Loads an image from the class path; fails if there is none there to read. */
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
            throw new IllegalArgumentException("no image on the class path at " + path);
        }
        return new Image(b);
    }
}
