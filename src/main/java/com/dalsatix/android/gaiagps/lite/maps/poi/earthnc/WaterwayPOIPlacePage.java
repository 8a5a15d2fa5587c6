/*
 * Holds one waterway place's id and description, stored as the page's id and snippet.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.earthnc;

import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlacePage;

import java.io.IOException;

public class WaterwayPOIPlacePage extends AbstractPOIPlacePage {

	public WaterwayPOIPlacePage( int id, String desctiption ) throws IOException {
		mId = id;
		mSnippet = desctiption;
	}




}
