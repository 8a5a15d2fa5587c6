// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.maps;

/** A map whose tiles are fetched one by one from the path built for a tile. */
public interface UnstreamedMap {
    /** Path (URL) of the tile whose top-left corner is at map pixel (mapX, mapY). */
    String buildPath(int mapX, int mapY, int zoom);
}
