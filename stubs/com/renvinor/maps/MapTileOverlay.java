// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps;

import com.renvinor.components.MapTile;

/** Tiles drawn on top of a map's own tiles. */
public interface MapTileOverlay {
    String getOverlayTileUrl(MapTile tile);
}
