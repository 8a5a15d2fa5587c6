// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps.projections;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point;
import com.renvinor.maps.GeoMap;
import com.renvinor.maps.MapTileOverlay;
import com.renvinor.maps.UnstreamedMap;
import com.renvinor.ui.StringCopyright;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Image;

/**
 * Shared state of the projected maps: tile size, zoom range, overlays, missing-tile image (the
 * copyright is not drawn by this stand-in).
 */
public abstract class BaseProjection implements GeoMap, UnstreamedMap {
    private final int tileSize;
    private final int minZoom;
    private final int maxZoom;
    private final List<MapTileOverlay> overlays = new CopyOnWriteArrayList<MapTileOverlay>();
    private Image missingTileImage;

    protected BaseProjection(StringCopyright copyright, int tileSize, int minZoom, int maxZoom) {
        this.tileSize = tileSize;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMissingTileImage(Image image) {
        missingTileImage = image;
    }

    public Image getMissingTileImage() {
        return missingTileImage;
    }

    public void addTileOverlay(MapTileOverlay overlay) {
        overlays.add(overlay);
    }

    public List<MapTileOverlay> getTileOverlays() {
        return overlays;
    }

    /** Width of the whole map in pixels at a zoom. */
    public long getMapWidth(int zoom) {
        return (long) tileSize << zoom;
    }

    /** Height of the whole map in pixels at a zoom. */
    public long getMapHeight(int zoom) {
        return (long) tileSize << zoom;
    }

    public abstract MapPos wgsToMapPos(Point wgs, int zoom);

    public abstract Point mapPosToWgs(MapPos pos);
}
