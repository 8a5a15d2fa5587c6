// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps.projections;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point;
import com.renvinor.ui.StringCopyright;

/**
 * Plate carree: longitude and latitude map linearly to pixels. The map is tileSize * 2^zoom
 * pixels high and widthHeightRatio times that wide.
 */
public abstract class EPSG4326 extends BaseProjection {
    private double widthHeightRatio = 1;

    public EPSG4326(StringCopyright copyright, int tileSize, int minZoom, int maxZoom) {
        super(copyright, tileSize, minZoom, maxZoom);
    }

    public void setWidthHeightRatio(double ratio) {
        widthHeightRatio = ratio;
    }

    public long getMapWidth(int zoom) {
        return Math.round(super.getMapHeight(zoom) * widthHeightRatio);
    }

    public MapPos wgsToMapPos(Point wgs, int zoom) {
        double x = (wgs.getX() + 180.0) / 360.0 * getMapWidth(zoom);
        double y = (90.0 - wgs.getY()) / 180.0 * getMapHeight(zoom);
        return new MapPos((int) Math.floor(x), (int) Math.floor(y), zoom);
    }

    public Point mapPosToWgs(MapPos pos) {
        double lon = (double) pos.getX() / getMapWidth(pos.getZoom()) * 360.0 - 180.0;
        double lat = 90.0 - (double) pos.getY() / getMapHeight(pos.getZoom()) * 180.0;
        return new Point(lon, lat);
    }
}
