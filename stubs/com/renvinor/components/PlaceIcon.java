// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A placemark drawing an image centred on the place. */
public class PlaceIcon implements Placemark {
    private final Image image;

    public PlaceIcon(Image image) {
        this.image = image;
    }

    public int getWidth(int zoom) {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight(int zoom) {
        return image == null ? 0 : image.getHeight();
    }

    public int getAnchorX(int zoom) {
        return getWidth(zoom) / 2;
    }

    public int getAnchorY(int zoom) {
        return getHeight(zoom) / 2;
    }

    public void paint(Graphics g, int screenX, int screenY, int zoom) {
        g.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }
}
