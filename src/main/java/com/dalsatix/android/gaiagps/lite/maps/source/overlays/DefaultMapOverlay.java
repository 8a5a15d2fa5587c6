/*
 * Builds overlay tile URLs by substituting a license key and the tile's zoom and grid indices into
 * the template string given at construction.
 */
package com.dalsatix.android.gaiagps.lite.maps.source.overlays;

import com.renvinor.components.MapTile;
import com.renvinor.maps.MapTileOverlay;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;

public class DefaultMapOverlay implements MapTileOverlay{

	protected static final String PARAM_CLOUD_MADE_KEY = "CLOUD_MADE_KEY";
	protected static final String PARAM_XPARAM = "XPARAM";
	protected static final String PARAM_YPARAM = "YPARAM";
	protected static final String PARAM_ZPARAM = "ZPARAM";
	
	private String mOverlayURL;
	
	public DefaultMapOverlay(String url){
		mOverlayURL = url;
	}
	@Override
	public String getOverlayTileUrl(MapTile tile) {
		// Coordinates are divided by 256, the tile width used here, to get grid indices, so a tile
		// at x 512, y 768 yields 2 and 3.
		int x = tile.getX()/256;
		int y = tile.getY()/256;
		int zoom = tile.getZoom();

		String result = mOverlayURL.replace(PARAM_CLOUD_MADE_KEY, MapUtils.getCloudMadeLicenseKey());
		result = result.replace(PARAM_ZPARAM, Integer.toString(zoom));
		result = result.replace(PARAM_XPARAM, Integer.toString(x));
		result = result.replace(PARAM_YPARAM, Integer.toString(y));

		return result;
	}

}
