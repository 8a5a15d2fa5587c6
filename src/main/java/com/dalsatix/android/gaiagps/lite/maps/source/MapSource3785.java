package com.dalsatix.android.gaiagps.lite.maps.source;

import com.renvinor.maps.projections.EPSG3785;
import com.renvinor.ui.StringCopyright;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.IOException;

/**
 * Tile source in the EPSG:3785 projection, built from a URL template. Zoom bounds are kept here
 * and also passed to the superclass.
 */
public class MapSource3785 extends EPSG3785 implements IMapSource {
	/**
	 * Tokens in the base URL that buildPath replaces with the license key and tile coordinates.
	 */
	private static final String PARAM_CLOUD_MADE_KEY	= "CLOUD_MADE_KEY";
	private static final String PARAM_XPARAM			= "XPARAM";
	private static final String PARAM_YPARAM			= "YPARAM";
	private static final String PARAM_ZPARAM			= "ZPARAM";
	
	protected final int mSourceId;
	protected final String mName;
	protected final String mDisplayName;
	protected final int mIconResourceId;
	protected final String mBaseUrl;
	protected final int mTileMatrix;
	protected final int mMinZoom;
	protected final int mMaxZoom;
	protected final int mTileFileSize;
	protected final int mMaxDownload;
	protected final int mMinDownloadZoom;
	protected final int mMaxDownloadZoom;
	protected final int mDefaultDownloadZoom;

	// Position of ZPARAM in mBaseUrl (-1 when absent), read by the StringBuffer paths of subclasses.
	protected final int mZParamStart;
	protected final int mZParamEnd;

	/**
	 * Create a new map source.
	 * 
	 * @param sourceId
	 *            Source type identifier
	 * @param name
	 *            Provider Name
	 * @param displayName
	 *            Name shown in the source list
	 * @param iconResourceId
	 *            Drawable shown in the source list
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
	public MapSource3785(int sourceId, String name, String displayName, int iconResourceId, String tileURL,
			int tileMatrix, int minZoom, int maxZoom, int tileFileSize, int maxDownload,
			int minDownloadZoom, int maxDownloadZoom, int defaultDownloadZoom) {

		// Tile size is fixed at 256 pixels, and buildPath divides pixel coordinates by it.
		super(new StringCopyright(name), 256, minZoom, maxZoom);

		mSourceId = sourceId;
		mName = name;
		mDisplayName = displayName;
		mIconResourceId = iconResourceId;
		// The key is substituted once here, as in MapSource4326, so the ZPARAM offsets below hold.
		mBaseUrl = tileURL.replace(PARAM_CLOUD_MADE_KEY, MapUtils.getCloudMadeLicenseKey());
		mTileMatrix = tileMatrix;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mTileFileSize = tileFileSize;
		mMaxDownload = maxDownload;
		mMinDownloadZoom = minDownloadZoom;
		mMaxDownloadZoom = maxDownloadZoom;
		mDefaultDownloadZoom = defaultDownloadZoom;
		mZParamStart = mBaseUrl.indexOf(PARAM_ZPARAM);
		mZParamEnd = mZParamStart + PARAM_ZPARAM.length();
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
		String result = mBaseUrl;
		result = result.replace(PARAM_ZPARAM, Integer.toString(zoom));
		result = result.replace(PARAM_XPARAM, Integer.toString(x));
		result = result.replace(PARAM_YPARAM, Integer.toString(y));
		
		return result;
	}

	@Override
	public void buildPath(int mapX, int mapY, int zoom, StringBuffer buff) {
		buff.setLength(0);
		buff.append(buildPath(mapX, mapY, zoom));
	}

	public int getSourceId() {
		return mSourceId;
	}

	public String getName() {
		return mName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getIconResourceId() {
		return mIconResourceId;
	}

	public String getBaseURL() {
		return mBaseUrl;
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
		// Allow "Unlimited" (0) if Pro. If not Pro and mMaxDownload != 0 then limit to 50.
		return ApplicationGlobals.sProVersion ? mMaxDownload : (mMaxDownload == 0 ? 0 : 50);
	}
	
	public int getTileMatrix() {
		return mTileMatrix;
	}

	public int getMinDownloadZoom() {
		return mMinDownloadZoom;
	}

	public int getMaxDownloadZoom() {
		return mMaxDownloadZoom;
	}

	public int getDefaultDownloadZoom() {
		return mDefaultDownloadZoom;
	}

	public IMapSource[] getMapSourceStrategy() {
		return new IMapSource[]{this};
	}
	
	@Override
	public byte[] getTileImageData(int x, int y, int zoom) throws IOException {
		return null;
	}
}
