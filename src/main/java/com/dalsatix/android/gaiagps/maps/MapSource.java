package com.dalsatix.android.gaiagps.maps;

import com.renvinor.maps.GeoMap;
import com.renvinor.maps.LocalMap;
import com.renvinor.maps.projections.EPSG3785;
import com.renvinor.ui.StringCopyright;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;

import java.io.IOException;

/**
 * Tile source in the EPSG:3785 projection, built from a URL template. Zoom bounds are kept here
 * and also passed to the superclass.
 */
public class MapSource extends EPSG3785 implements GeoMap, LocalMap {
	/**
	 * Tokens in the base URL that buildPath replaces with the license key and tile coordinates.
	 */
	private static final String PARAM_CLOUD_MADE_KEY	= "CLOUD_MADE_KEY";
	private static final String PARAM_XPARAM			= "XPARAM";
	private static final String PARAM_YPARAM			= "YPARAM";
	private static final String PARAM_ZPARAM			= "ZPARAM";
	
	private final int mSourceType;
	private final String mName;
	private final String mBaseURL;
	private final int mTileMatrix;
	private final int mMinZoom;
	private final int mMaxZoom;
	private final int mTileFileSize;
	private final int mMaxDownload;

	/**
	 * Create a new map source.
	 * 
	 * @param sourceType
	 *            Source type identifier
	 * @param name
	 *            Provider Name
	 * @param tileURL
	 *            Base URL for the map server/API
	 * @param tileMatrix
	 *            Tile matrix value
	 * @param minZoom
	 *            Minimum zoom defined by the map provider
	 * @param maxZoom
	 *            Maximum zoom defined by the map provider
	 * @param tileFileSize
	 *            average file size value in bytes for a single tile
	 * @param maxDownload
	 *            limit on the number of tiles which can be downloaded
	 */
	public MapSource(int sourceType, String name, String tileURL, int tileMatrix, int minZoom, int maxZoom,
			int tileFileSize, int maxDownload) {

		// Tile size is fixed at 256 pixels, and buildPath divides pixel coordinates by it.
		super(new StringCopyright(name), 256, minZoom, maxZoom);

		mSourceType = sourceType;
		mName = name;
		mBaseURL = tileURL;
		mTileMatrix = tileMatrix;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mTileFileSize = tileFileSize;
		mMaxDownload = maxDownload;
	}

	/**
	 * This function builds the full path for accessing a single tile image.
	 */
	@Override
	public String buildPath(int mapX, int mapY, int zoom) {

		// Divide map pixels by the tile size to get absolute tile
		// x and y coordinates to define the file path.
		int x = mapX / getTileSize();
		// For example, mapX 1000 gives 1000 / 256 = tile column 3. Integer division drops the
		// offset within the tile.
		int y = mapY / getTileSize();

		// Expand any variables in the Base URL
		String result = mBaseURL.replace(PARAM_CLOUD_MADE_KEY, MapUtils.getCloudMadeLicenseKey());
		result = result.replace(PARAM_ZPARAM, Integer.toString(zoom));
		result = result.replace(PARAM_XPARAM, Integer.toString(x));
		result = result.replace(PARAM_YPARAM, Integer.toString(y));
		
		return result;
	}

	public int getSourceType() {
		return mSourceType;
	}

	public String getName() {
		return mName;
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	public int getTileFileSize() {
		return mTileFileSize;
	}

	@Override
	public int getMinZoom() {
		return mMinZoom;
	}

	@Override
	public int getMaxZoom() {
		return mMaxZoom;
	}
	
	public int getMaxDownload() {
		return mMaxDownload;
	}
	
	public int getTileMatrix() {
		return mTileMatrix;
	}
	
	@Override
	public byte[] getTileImageData(int x, int y, int zoom) throws IOException {
		return null;
	}
}
