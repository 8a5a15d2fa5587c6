/*
 * Searches the service around a point only when the map is zoomed in to level 13 or more. It
 * parses the JSON reply into WaterwayPOIPlace objects and sends them to a listener in batches of
 * five. Below that zoom, search makes no request and reports completion at once, with no places.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.earthnc;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOISearchProvider;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchTask;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class WaterwayPOISearchProvider extends AbstractPOISearchProvider {

	private static final String POI_URL = "http://www.waterwayguide.com/map/cv2010/php/searchwwgmobile.php?ll=LATITUDE,LONGITUDE";

	private static final int MIN_ZOOM_LEVEl = 13;

	public WaterwayPOISearchProvider() {
		super( POI_URL );
	}

	public WaterwayPOISearchProvider( String url ) {
		super( url );
	}

	/**
	 * At zoom 12 this calls onSearchTaskComplete at once, with no onPOIsAvailable call; zoom 13
	 * goes through super.search.
	 */
	@Override
	public void search( double lat, double lon, int zoom, 
			WgsBoundingBox boundingBox, POISearchTask.POISearchTaskListener searchTaskListener ) throws Exception{
		// below the minimum zoom level no search is made
		if( zoom >= MIN_ZOOM_LEVEl ){  
			super.search( lat,lon, zoom, boundingBox, searchTaskListener );
		}else{
			searchTaskListener.onSearchTaskComplete();
		}
	}
		
	@Override
	protected void parseResponseString( String placesStr, POISearchTask.POISearchTaskListener searchTaskListener ) throws Exception {
		if ( ApplicationGlobals.sLogV ) {
			Log.v( "GaiaGPS", "Poi search. parsing starting." );
		}
		final StringReader stringReader = new StringReader( placesStr );
		final JsonReader reader = new JsonReader( stringReader );

		final int PLACES_BATCH_SIZE = 5;

		final List<Place> places = new ArrayList<Place>();
		// Declared outside the loops so that the outer error log can name the last place parsed;
		// after a later failure it still holds that place.
		WaterwayPOIPlace place = null;
		reader.beginObject();

		while ( reader.hasNext() ) {
			try {
				final String tagName = reader.nextName();
				if ( tagName.equals( "results" ) ) {
					reader.beginArray();
					while ( reader.hasNext() ) {
						reader.beginObject();
						try {
							place = WaterwayPOIPlace.getInsatnce( reader );


							places.add(	place );
						}catch( Exception e ) {
							// Any exception from one result is logged together with the whole
							// reply, and one value is skipped before endObject closes the result.
							Log.e( "GaiaGPS", "Poi search. error parsing place.." + placesStr, e );
							reader.skipValue();
						}
						reader.endObject();
						// With 7 results, the listener gets a batch of 5 here and the remaining 2
						// after the loop.
						if ( places.size() == PLACES_BATCH_SIZE ) {
							final Place[] placesArray = new Place[ PLACES_BATCH_SIZE ];
							searchTaskListener.onPOIsAvailable( places.toArray( placesArray ) );
							places.clear();
						}
					}
					reader.endArray();
				} else {
					reader.skipValue(); 
				}
			}
			catch( Exception e ) {
				// Logs the id of the most recently parsed place, or "no id" if no place has been
				// parsed yet.
				Log.e( "GaiaGPS", "Poi search. error parsing place.. " + ( place != null ? place.getId() : "no id" ), e );
				reader.skipValue();
			}
		}
		reader.endObject();
		if ( !places.isEmpty() ) {
			final Place[] placesArray = new Place[ places.size() ];
			searchTaskListener.onPOIsAvailable( places.toArray( placesArray ) );
		}

		if ( ApplicationGlobals.sLogV ) {
			Log.v( "GaiaGPS", "Poi search. parsing complete." );
		}

	}

}
