// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

import javax.microedition.lcdui.Image;

/** Filters each tile image before it is drawn. */
public interface ImageProcessor {
    Image processImage(Image image);
}
