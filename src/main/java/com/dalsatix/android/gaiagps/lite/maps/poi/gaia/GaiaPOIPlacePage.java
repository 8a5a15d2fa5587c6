/*
 * Fills one page entry of a search result place from a JSON object the caller has already opened,
 * reading known keys into the inherited fields and skipping the rest.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.gaia;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlacePage;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

import java.io.IOException;

public class GaiaPOIPlacePage extends AbstractPOIPlacePage {
	
	/**
	 * Reads until the current object ends but does not consume its closing brace, so the caller
	 * must call endObject. Keys not listed below are skipped, and their fields keep their initial
	 * values.
	 */
	public GaiaPOIPlacePage(JsonReader reader) throws IOException{
		while (reader.hasNext()) {
    		try {
    			String tagName = reader.nextName();
    			if (tagName.equals("category")) {
    				mCategory = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("title")) {
    				mTitle = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("url")) {
    				mURL = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("time_created")) {
    				mTimeCreated = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("summary")) {
    				// The summary key fills the snippet field.
    				mSnippet = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("activity")) {
    				mActivity = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("type")) {
    				mType = ApplicationUtils.getString(reader);
    			} else if (tagName.equals("attr_id")) {
    				// The attr_id key fills the trip id, the same way the place parser treats it.
    				mTripId = ApplicationUtils.getInt(reader);
    			} else if (tagName.equals("id")) {
    				mId = ApplicationUtils.getInt(reader);
    			} else if (tagName.equals("attr_icon")) {
    				mAttrIcon = ApplicationUtils.getString(reader);
    			} else {
    				reader.skipValue();
    			}
    		} catch (IllegalStateException e) {
    			Log.e("GaiaGPS", "Poi search. error parsing page..", e);
    			reader.skipValue();
    		}
    	}
	}

}
