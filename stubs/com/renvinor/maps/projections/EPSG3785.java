// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps.projections;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point;
import com.renvinor.ui.StringCopyright;

/**
 * Spherical (web) Mercator: the world is tileSize * 2^zoom pixels square, origin at the top-left
 * (lon -180, lat 85.0511), y growing south.
 */
public abstract class EPSG3785 extends BaseProjection {
    private static final double MAX_LAT = 85.0511287798;

    public EPSG3785(StringCopyright copyright, int tileSize, int minZoom, int maxZoom) {
        super(copyright, tileSize, minZoom, maxZoom);
    }

    public MapPos wgsToMapPos(Point wgs, int zoom) {
        double w = getMapWidth(zoom);
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, wgs.getY()));
        double phi = Math.toRadians(lat);
        double x = (wgs.getX() + 180.0) / 360.0 * w;
        double y = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * w;
        return new MapPos((int) Math.floor(x), (int) Math.floor(y), zoom);
    }

    public Point mapPosToWgs(MapPos pos) {
        double w = getMapWidth(pos.getZoom());
        double lon = pos.getX() / w * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * pos.getY() / w))));
        return new Point(lon, lat);
    }
}
