/*
 * EarthNC chart source that always builds tile URLs from the base template and can carry tile
 * overlays added from URLs.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import com.dalsatix.android.gaiagps.lite.maps.source.overlays.DefaultMapOverlay;

public class MapSourceEarthNCOverlayed extends MapSourceEarthNC {

	public MapSourceEarthNCOverlayed(final int sourceId, final String name, final String displayName,
	        final int iconResourceId, final String url, final int tileMatrix, final int minZoom,
	        final int maxZoom, final int tileFileSize, final int maxDownload,
			final int minDownloadZoom, final int maxDownloadZoom, final int defaultDownloadZoom) {
		super(sourceId, name, displayName, iconResourceId, url, tileMatrix, minZoom, maxZoom, tileFileSize, 
		        maxDownload, minDownloadZoom, maxDownloadZoom, defaultDownloadZoom);
	}

	/**
	 * Skips the parent's alternate and minimum-zoom switch for this instance's own tiles. The
	 * inherited strategy copy still uses the alternate URL if one is set.
	 */
	@Override
	public String buildPath(int mapX, int mapY, int zoom) {
		return buildEarthNCPath(mapX, mapY, zoom);
	}
	
	/**
	 * Adds a tile overlay loaded from the given URL.
	 */
	public void setOverlayUrl(final String overlayUrl) {
		// Each call adds another overlay object rather than replacing an earlier one.
		addTileOverlay(new DefaultMapOverlay(overlayUrl));
	}

}
