/*
 * Chart source whose URL template takes a bounding box instead of z/x/y indices. For each tile it
 * converts the top-left and bottom-right pixel corners to WGS points and writes them into the
 * BBOXPARAM placeholder. The string-returning buildPath goes straight through this conversion, so
 * the alternate-URL switch of its parents never applies.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import com.renvinor.components.MapPos;
import com.renvinor.components.WgsPoint;

public class MapSourceEarthNCOverlayedNCR extends MapSourceEarthNCOverlayed {
	
	private static final String BOUNDING_BOX_PARAM = "BBOXPARAM";
	private static final int BOUNDING_BOX_PARAM_LEN = BOUNDING_BOX_PARAM.length();

	public MapSourceEarthNCOverlayedNCR(final int sourceId, final String name, final String displayName, final int iconResourceId, 
			final String url, final int tileMatrix, final int minZoom, final int maxZoom, 
			final int tileFileSize, final int maxDownload, final int minDownloadZoom, final int maxDownloadZoom, 
			final int defaultDownloadZoom) {
		super(sourceId, name, displayName, iconResourceId, url, tileMatrix, minZoom, maxZoom, tileFileSize, 
		        maxDownload, minDownloadZoom, maxDownloadZoom, defaultDownloadZoom);
	}

	@Override
	public void buildPath(final int mapX, final int mapY, final int zoom, final StringBuffer buff) {
		final MapPos startMapPos = new MapPos(mapX, mapY, zoom);
		// One tile size further along both pixel axes, so the box spans exactly this tile.
		final MapPos endMapPos = new MapPos(mapX + getTileSize(), mapY + getTileSize(), zoom);
		final WgsPoint startWgsPoint = mapPosToWgs(startMapPos).toWgsPoint();
		final WgsPoint endWgsPoint = mapPosToWgs(endMapPos).toWgsPoint();
		
		// Corners are mixed in the output: start longitude, end latitude, end longitude, then
		// start latitude. Each value uses Java's default double text.
		final StringBuffer bboxBuff = new StringBuffer();
		bboxBuff.append(startWgsPoint.getLon());
		bboxBuff.append(",");
		bboxBuff.append(endWgsPoint.getLat());
		bboxBuff.append(",");
		bboxBuff.append(endWgsPoint.getLon());
		bboxBuff.append(",");
		bboxBuff.append(startWgsPoint.getLat());
		
		buff.setLength(0);
		buff.append(mBaseUrl);

		// Only the first BBOXPARAM is replaced, and no zoom, x or y placeholders are filled. If
		// BBOXPARAM is absent, the index is -1 and replace throws StringIndexOutOfBoundsException.
		final int bBoxIndex = buff.indexOf(BOUNDING_BOX_PARAM);
		buff.replace(bBoxIndex, BOUNDING_BOX_PARAM_LEN + bBoxIndex, bboxBuff.toString());
	}

	@Override
	public String buildPath(final int mapX, final int mapY, final int zoom) {
		return buildNCRPath(mapX, mapY, zoom);
	}
	
	private String buildNCRPath(final int mapX, final int mapY, final int zoom) {
		final StringBuffer buff = new StringBuffer();
		this.buildPath(mapX, mapY, zoom, buff);

		return buff.toString();
	}

}
