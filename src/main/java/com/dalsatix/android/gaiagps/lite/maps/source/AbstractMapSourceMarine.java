/*
 * Base for marine chart sources that turns pixel coordinates into a tile URL by dividing them by
 * the tile size and substituting key, zoom, x and y placeholders into a template. Subclasses
 * choose which template to pass to buildDefaultPath. It also keeps a minimum-zoom value parsed
 * from text and lists only itself as its source strategy.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;

public abstract class AbstractMapSourceMarine extends MapSource3785 {
	
	// Value for limiting when marine chart sources are used/unused.
	private int mMinZoomSource;

	protected AbstractMapSourceMarine(final int sourceId, final String name, final String displayName, final int iconResourceId, 
			final String url, final int tileMatrix, final int minZoom, final int maxZoom, 
			final int tileFileSize, final int maxDownload, final int minDownloadZoom, final int maxDownloadZoom, 
			final int defaultDownloadZoom) {
		super(sourceId, name, displayName, iconResourceId, url, tileMatrix, minZoom, maxZoom, tileFileSize, 
		        maxDownload, minDownloadZoom, maxDownloadZoom, defaultDownloadZoom);
	}

	@Override
	public String buildPath(final int mapX, final int mapY, final int zoom) {
		return buildDefaultPath(mBaseUrl, mapX, mapY, zoom);
	}
	
	/**
	 * Every occurrence of each placeholder is replaced, and y is not flipped. With 256-pixel
	 * tiles, mapX 1000 and mapY 600 give x 3 and y 2.
	 */
	protected String buildDefaultPath(final String url, final int mapX, final int mapY, final int zoom) {
		final int x = mapX / getTileSize();
		final int y = mapY / getTileSize();
			
		String result = url.replace("CLOUD_MADE_KEY",  MapUtils.getCloudMadeLicenseKey());
		result = result.replace("ZPARAM",  Integer.toString(zoom));
		result = result.replace("XPARAM",  Integer.toString(x));
		
		return result.replace("YPARAM",  Integer.toString(y));
	}
	
	public int getMinZoomSource() {
		return mMinZoomSource;
	}

	/**
	 * Throws NumberFormatException unless the text is a decimal int; until this is called the
	 * value stays 0.
	 */
	public void setMinZoomSource(final String minZoomSource) {
		mMinZoomSource = Integer.parseInt(minZoomSource);
	}

	@Override
	public IMapSource[] getMapSourceStrategy() {
		return new IMapSource[]{this};
	}
}
