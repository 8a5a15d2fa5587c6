// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

import javax.microedition.lcdui.Graphics;

/** An icon drawn for a place; paint receives the icon's top-left corner. */
public interface Placemark {
    int getWidth(int zoom);

    int getHeight(int zoom);

    int getAnchorX(int zoom);

    int getAnchorY(int zoom);

    void paint(Graphics g, int screenX, int screenY, int zoom);
}
