/*
 * Marine chart source that picks one of two URL templates for each tile. The alternate template is
 * used at every zoom when the always-alternate flag is set, or otherwise below the minimum source
 * zoom. The base template numbers rows in flipped TMS order. When an alternate URL is set,
 * getMapSourceStrategy returns this source plus a copy forced onto the alternate. The alternate
 * URL, flag and minimum zoom are set after construction and start as null, false and 0.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import android.text.TextUtils;

public class MapSourceEarthNC extends AbstractMapSourceMarine {

	private String mAlternateUrl;
	private boolean mAlwaysAlternate;
	
	// Zoom below which the alternate URL is used, if one is set.
	private int mMinZoomSource;

	public MapSourceEarthNC(final int sourceId, final String name, final String displayName, final int iconResourceId, 
			final String url, final int tileMatrix, final int minZoom, final int maxZoom, 
			final int tileFileSize, final int maxDownload, final int minDownloadZoom, final int maxDownloadZoom, 
			final int defaultDownloadZoom) {
		super(sourceId, name, displayName, iconResourceId, url, tileMatrix, minZoom, maxZoom, tileFileSize, 
		        maxDownload, minDownloadZoom, maxDownloadZoom, defaultDownloadZoom);
	}

	@Override
	public String buildPath(final int mapX, final int mapY, final int zoom) {
		// TextUtils.isEmpty treats both null and "" as empty. With the default minimum of 0, the
		// zoom branch never fires for non-negative zooms. Example: minimum 10 with an alternate
		// set sends zoom 8 to the alternate and zoom 12 to the base template.
		if (mAlwaysAlternate && !TextUtils.isEmpty(mAlternateUrl)) {
			return buildDefaultPath(mAlternateUrl, mapX, mapY, zoom);
		} else if ((zoom < mMinZoomSource) && !TextUtils.isEmpty(mAlternateUrl)) {
			return buildDefaultPath(mAlternateUrl, mapX, mapY, zoom);
		} else {
			return buildEarthNCPath(mapX, mapY, zoom);
		}
	}
	
	@Override
	public IMapSource[] getMapSourceStrategy() {
		IMapSource[] mapSourceStrategy = null;
		if (TextUtils.isEmpty(mAlternateUrl)) {
			mapSourceStrategy = super.getMapSourceStrategy();
		} else {
			// A new copy is built on every call. Its own minimum zoom stays 0, which has no effect
			// because always-alternate takes the first branch in buildPath.
			MapSourceEarthNC alternateMapSource = new MapSourceEarthNC(getSourceId(), getName(), getDisplayName(), getIconResourceId(), getBaseURL(), getTileMatrix(), getMinZoom(), getMaxZoom(), getTileFileSize(), getMaxDownload(), getMinDownloadZoom(), getMaxDownloadZoom(), getDefaultDownloadZoom());
			alternateMapSource.setAlternateUrl(mAlternateUrl);
			alternateMapSource.setAlwaysAlternate(true);
			mapSourceStrategy = new IMapSource[]{this, alternateMapSource};
		}
		
		return mapSourceStrategy;
	}

	@Override
	public void buildPath(final int mapX, final int mapY, final int zoom, final StringBuffer buff) {
		final int x = mapX / getTileSize();
		final int y = mapY / getTileSize();
		// maxY is the row count at this zoom. For zoom 3 it is 8, so row 2 becomes 8 - 2 - 1 = 5.
		final int maxY = 1 << zoom;

		buff.setLength(0);
		buff.append(mBaseUrl);
		buff.replace(mZParamStart, mZParamEnd, Integer.toString(zoom));

		final int xParamStart = buff.indexOf("XPARAM");
		buff.replace(xParamStart, xParamStart + 6, Integer.toString(x));

		// Y axis is flipped (TMS tile numbering)
		final int yParamStart = buff.indexOf("YPARAM");
		buff.replace(yParamStart, yParamStart + 6, Integer.toString(maxY - y - 1));
	}

	/**
	 * Goes through the buffer overload by dynamic dispatch, so a subclass that overrides that
	 * overload changes what this returns.
	 */
	protected String buildEarthNCPath(final int mapX, final int mapY, final int zoom) {
		final StringBuffer buff = new StringBuffer();
		this.buildPath(mapX, mapY, zoom, buff);

		return buff.toString();
	}

	@Override
	public int getMinZoomSource() {
		return mMinZoomSource;
	}

	@Override
	public void setMinZoomSource(String minZoomSource) {
		mMinZoomSource = Integer.parseInt(minZoomSource);		
	}
	
	public String getAlternateUrl() {
		return mAlternateUrl;
	}
	
	public void setAlternateUrl(final String alternateUrl) {
		mAlternateUrl = alternateUrl;
	}
	
	public void setAlwaysAlternate(boolean alwaysAlternate) {
		mAlwaysAlternate = alwaysAlternate;
	}

}
