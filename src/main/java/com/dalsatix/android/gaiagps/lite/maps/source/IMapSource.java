/*
 * Contract for a map source, built on the GeoMap and UnstreamedMap types. It covers identity and
 * display data, tile URL building, zoom and download limits, and getMapSourceStrategy, which gives
 * the sources to consult for a tile.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import com.renvinor.maps.GeoMap;
import com.renvinor.maps.UnstreamedMap;

import java.io.IOException;

public interface IMapSource extends GeoMap, UnstreamedMap {
	abstract int getSourceId();
	abstract String getName();
	abstract String getBaseURL();
	@Override
	abstract String buildPath(int mapX, int mapY, int zoom);
	/**
	 * Fills a caller-supplied buffer, which lets one buffer be reused across tiles; the
	 * implementations shown clear it first.
	 */
	abstract void buildPath(int mapX, int mapY, int zoom, StringBuffer buff);
	abstract int getTileFileSize();
	abstract byte[] getTileImageData(int mapX, int mapY, int zoom) throws IOException;
	@Override
	abstract int getMinZoom();
	@Override
	abstract int getMaxZoom();
    abstract int getMinDownloadZoom();
    abstract int getMaxDownloadZoom();
    abstract int getDefaultDownloadZoom();
	abstract int getMaxDownload();
	abstract int getTileMatrix();
	abstract String getDisplayName();
	abstract int getIconResourceId();
	abstract IMapSource[] getMapSourceStrategy();
}
