// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point;
import javax.microedition.lcdui.Image;

/** A tiled map with its projection between WGS and map pixels. */
public interface GeoMap {
    int getTileSize();

    int getMinZoom();

    int getMaxZoom();

    MapPos wgsToMapPos(Point wgs, int zoom);

    Point mapPosToWgs(MapPos pos);

    void setMissingTileImage(Image image);
}
