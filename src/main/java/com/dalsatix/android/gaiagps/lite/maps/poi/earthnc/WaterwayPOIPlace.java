/*
 * Reads one JSON result object, already opened by the caller, into a place with a description and
 * a single detail page. Fields are read by name until the end of the object, and unknown names are
 * skipped. Any exception on a field is logged with the id read so far, and that field's value is
 * skipped. After the loop, the description becomes both mDescription and the snippet of one
 * WaterwayPOIPlacePage that carries the same id.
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

public class WaterwayPOIPlace extends AbstractPOIPlace {

 	public static WaterwayPOIPlace getInsatnce( JsonReader reader ) throws IOException {
		int id = 0;
		int zoom = 0;
		String iconId = null;
		String name = null;
		String type = null;

		double lat = 0;
		double lon = 0;

		String desc = null;
		double dist = 0.0;
		final List<IPOIPlacePage> placePages = new ArrayList<IPOIPlacePage>();

		while ( reader.hasNext() ) {
			try {
				final String nodeTagName = reader.nextName();

				if ( nodeTagName.equals( "type" ) ) {
					type = ApplicationUtils.getString( reader );
				}
				else if ( nodeTagName.equals( "id" ) ) {
					// Unlike the other place readers, this one reads the id directly as an
					// integer, with no underscore splitting.
					id = ApplicationUtils.getInt( reader );
				}
				else if ( nodeTagName.equals( "name" ) ) {
					name = ApplicationUtils.getString( reader );
				}
				else if ( nodeTagName.equals( "icon" ) ) {
					iconId = ApplicationUtils.getString( reader );
				}
				else if ( nodeTagName.equals( "latitude" ) ) {
					lat = ApplicationUtils.getDoubleFromString( reader );
				}
				else if ( nodeTagName.equals( "longitude" ) ) {
					lon = ApplicationUtils.getDoubleFromString( reader );
				}
				else if ( nodeTagName.equals( "dist" ) ) {
					// The distance is read through getInt and widened to double when it is stored.
					dist = ApplicationUtils.getInt( reader );
				}
				else if ( nodeTagName.equals( "scale" ) ) {
					zoom = ApplicationUtils.getInt( reader );
				}
				else if ( nodeTagName.equals( "desc" ) ) {
					desc = ApplicationUtils.getString( reader );
				}
				else {
					reader.skipValue();
				}
			}catch( Exception e ){
				// id is still 0 here if the failing field came before "id" in the object.
				Log.e( "GaiaGPS", "Poi search. error parsing place.." + id, e );
				reader.skipValue();
			}

		}

		// Exactly one page is added for each place, even when no "desc" was present and the
		// snippet is null.
		placePages.add(new WaterwayPOIPlacePage( id, desc ));
		
		final WaterwayPOIPlace instance = new WaterwayPOIPlace( id, name, MapUtils.getPOIImage( iconId ), lon, lat );
		
		instance.mAttrIcon = iconId;
		instance.mZoom = zoom;
		instance.mDescription = desc;
		instance.mType = type;

		instance.mDistance =dist;

		instance.mPlacePages = placePages;

		return instance;
	}

	/**
	 * Always answers true for this place type.
	 */
	@Override
	public boolean addToWebView() {
		return true;
	}

	public WaterwayPOIPlace( int id, String name, Image markerImage, double x, double y )  {
		super( id, name, markerImage, x, y );
	}
}
