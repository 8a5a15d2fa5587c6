/*
 * Turns one JSON result object, already opened by the caller, into a place by reading name/value
 * pairs until the end of the object, leaving the closing brace to the caller. Recognized names
 * fill locals through ApplicationUtils, and other names are skipped. A field that raises
 * IllegalStateException is logged and its value skipped, so later fields still load. The
 * constructor receives longitude as x and latitude as y. Icon, scale, type and distance are then
 * set on the instance, and fields absent from the JSON stay 0 or null.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.earthnc;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.IPOIPlacePage;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

public class EarthNCPOIPlace extends AbstractPOIPlace {
	
	/**
	 * The returned place's page list is always empty, since nothing in the loop adds to it.
	 */
	public static EarthNCPOIPlace getInsatnce( JsonReader reader ) throws IOException {
		int id = 0;
		int zoom = 0;
		String iconId = null;
		String name = null;
		String type = null;

		double lat = 0;
		double lon = 0;

		double distance = 0.0;
		final List<IPOIPlacePage> placePages = new ArrayList<IPOIPlacePage>();

		while ( reader.hasNext() ) {
			try {
				final String nodeTagName = reader.nextName();

				if ( nodeTagName.equals( "dist" ) ) {
					distance = ApplicationUtils.getDoubleFromString( reader );
				}
				else if ( nodeTagName.equals( "icon" ) ) {
					iconId = ApplicationUtils.getString( reader );
				}
				else if ( nodeTagName.equals( "id" ) ) {
					String safeReadResult = ApplicationUtils.getString( reader );

					// indexOf finds only the first underscore: "x_12" yields 12, while "a_b_3"
					// leaves "b_3", which throws NumberFormatException and takes the hash path.
					int underscoreIndex = safeReadResult.indexOf( '_' );
					// With no underscore, or no number after it, the whole string's hash becomes
					// the id, so distinct ids may collide.
					if( underscoreIndex == -1 || safeReadResult.length()<= underscoreIndex + 1 ){
						id = safeReadResult.hashCode();
					}else{
						// ids like "Anchorage_2944" carry the numeric id after the underscore
						try {
							id = Integer.parseInt( safeReadResult.substring( underscoreIndex+1 ) );
						}
						catch ( NumberFormatException e ) {
							id = safeReadResult.hashCode();
						}
					}
					
				}
				else if ( nodeTagName.equals( "latitude" ) ) {
					lat = ApplicationUtils.getDoubleFromString( reader );
				}
				else if ( nodeTagName.equals( "longitude" ) ) {
					lon = ApplicationUtils.getDoubleFromString( reader );
				}
				else if ( nodeTagName.equals( "name" ) ) {
					name = ApplicationUtils.getString( reader );
				}
				else if ( nodeTagName.equals( "scale" ) ) {
					zoom = ApplicationUtils.getInt( reader );
				}
				else if ( nodeTagName.equals( "type" ) ) {
					type = ApplicationUtils.getString( reader );
				}
				else {
					reader.skipValue();
				}
			}
			catch ( IllegalStateException e ){
				Log.e( "GaiaGPS", "Poi search. error parsing place..", e );
				reader.skipValue();  
			}

		}

		final EarthNCPOIPlace instance = new EarthNCPOIPlace( id, name, MapUtils.getPOIImage( iconId ), lon, lat );
		// mAttrIcon keeps the raw icon id next to the marker image that MapUtils derived from it.
		instance.mAttrIcon = iconId;
		instance.mZoom = zoom;
		instance.mType = type;

		instance.mDistance =distance;

		instance.mPlacePages = placePages;

		return instance;
	}

	public EarthNCPOIPlace( int id, String name, Image markerImage, double x, double y ) {
		super( id, name, markerImage, x, y );
	}
}
