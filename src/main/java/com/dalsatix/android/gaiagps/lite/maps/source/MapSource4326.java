/*
 * Map source in the EPSG4326 projection with 256-pixel tiles that holds its catalogue settings and
 * fills a URL template for each tile. The constructor substitutes the licence key once and records
 * where the zoom placeholder sits. buildPath then copies the template into a buffer and overwrites
 * the zoom, x and y placeholders in that order. The download limit depends on the global Pro flag,
 * and this source supplies no tile bytes itself.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import com.renvinor.maps.projections.EPSG4326;
import com.renvinor.ui.StringCopyright;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.IOException;

public class MapSource4326 extends EPSG4326 implements IMapSource {
	
	// values inside 'mBaseUrl' get replaced by appropriate values, if present. 
	protected static final String PARAM_CLOUD_MADE_KEY = "CLOUD_MADE_KEY";
	protected static final String PARAM_ZPARAM = "ZPARAM";
	protected static final String PARAM_XPARAM = "XPARAM";
	protected static final String PARAM_YPARAM = "YPARAM";
	/**
	 * Holds for ZPARAM, XPARAM and YPARAM only; the key placeholder is longer and is replaced with
	 * String.replace instead.
	 */
	protected static final int PARAM_LEN = 6; // Number of chars in each param string, above.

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
     
     /**
      * Computed once from the key-substituted template, so it stays valid for every call. If the
      * template has no ZPARAM it is -1 and buildPath's replace throws
      * StringIndexOutOfBoundsException.
      */
     protected final int mZParamStart;
     protected final int mZParamEnd;

	public MapSource4326(final int sourceId, final String name, final String displayName, 
			final int iconResourceId, final String url, final int tileMatrix, final int minZoom, 
			final int maxZoom, final int tileFileSize, final int maxDownload,
			final int minDownloadZoom, final int maxDownloadZoom, final int defaultDownloadZoom) {
		super(new StringCopyright(name), 256, minZoom, maxZoom);

		mSourceId = sourceId;
		mName = name;
		mDisplayName = displayName;
		mIconResourceId = iconResourceId;
		mBaseUrl = url.replace(PARAM_CLOUD_MADE_KEY,  MapUtils.getCloudMadeLicenseKey());
		mTileMatrix = tileMatrix;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mTileFileSize = tileFileSize;
		mMaxDownload = maxDownload;
        mMinDownloadZoom = minDownloadZoom;
        mMaxDownloadZoom = maxDownloadZoom;
        mDefaultDownloadZoom = defaultDownloadZoom;
        
        // Taken after key substitution because replacing the key changes the position of every
        // placeholder that follows it.
        mZParamStart = mBaseUrl.indexOf(PARAM_ZPARAM);
        mZParamEnd = mZParamStart + PARAM_LEN;
		
	}

	
	@Override
	public String buildPath(final int mapX, final int mapY, final int zoom) {
		final StringBuffer buff = new StringBuffer();
		this.buildPath(mapX, mapY, zoom, buff);
		
		return buff.toString();
	}
	
	@Override
	public void buildPath(final int mapX, final int mapY, final int zoom, final StringBuffer buff) {
		// Pixel coordinates become tile indices: with 256-pixel tiles, mapX 700 and mapY 300 give
		// x 2 and y 1.
		final int x = mapX / getTileSize();
		final int y = mapY / getTileSize();
			
		// Clearing first means stale text from a reused buffer never leaks into the URL.
		buff.setLength(0);
		buff.append(mBaseUrl);
		// Zoom goes first because its stored offsets refer to the untouched template. After it,
		// the x and y positions shift by the zoom's digit count, so they are searched for again.
		// For example, zoom 12 replaces six characters with two, moving later placeholders four
		// places left.
		buff.replace(mZParamStart, mZParamEnd, Integer.toString(zoom));
		
		// Only the first XPARAM is replaced here, unlike the String.replace path in the marine
		// base class.
		final int xParamStart = buff.indexOf(PARAM_XPARAM);
		buff.replace(xParamStart, xParamStart + PARAM_LEN, Integer.toString(x));
		
		final int yParamStart = buff.indexOf(PARAM_YPARAM);
		buff.replace(yParamStart, yParamStart + PARAM_LEN, Integer.toString(y));
	}
	
	@Override
	public int getSourceId() {
		return mSourceId;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getBaseURL() {
		return mBaseUrl;
	}

	@Override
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
	
       @Override 
        public int getMaxDownload() {
       		// Allow "Unlimited" (0) if Pro. If not Pro and mMaxDownload != 0 then limit to 50.
       		return ApplicationGlobals.sProVersion ? mMaxDownload : (mMaxDownload == 0 ? 0 : 50); 
       	}
		
	@Override
	public int getTileMatrix() {
		return mTileMatrix;
	}
	
	@Override
	public byte[] getTileImageData(final int mapX, final int mapY, final int zoom) throws IOException {
		// No tile data is supplied by this source
		return null;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public int getIconResourceId() {
		return mIconResourceId;
	}

	/**
	 * Non-numeric text throws NumberFormatException; the parsed double becomes the projection
	 * base's width/height ratio.
	 */
	public void setBoundsRatio(final String boundsRatio) {
		setWidthHeightRatio(Double.parseDouble(boundsRatio));
	}


	@Override
	public int getMinDownloadZoom() {
		return mMinDownloadZoom;
	}


	@Override
	public int getMaxDownloadZoom() {
		return mMaxDownloadZoom;
	}


	@Override
	public int getDefaultDownloadZoom() {
		return mDefaultDownloadZoom;
	}


	@Override
	public IMapSource[] getMapSourceStrategy() {
		return new IMapSource[]{this};
	}

}
