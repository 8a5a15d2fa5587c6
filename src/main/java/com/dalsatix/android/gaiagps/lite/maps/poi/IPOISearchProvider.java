/*
 * Searches for points of interest around a map position, zoom and bounding box, and is given the
 * search task's listener.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import com.renvinor.components.WgsBoundingBox;

public interface IPOISearchProvider {

	public void search(final double mapLat, final double mapLon, final int mapZoom, final WgsBoundingBox wgsBoundingBox, final POISearchTask.POISearchTaskListener listener) throws Exception;
	
}
