/*
 * Parses the search service's JSON reply, a top-level object whose "results" array holds one
 * object per place, and hands the places to a listener in batches. Each result object is opened
 * and closed here and filled in between by CruisersNetPOIPlace.getInsatnce; any other top-level
 * names are skipped. The URL template given to the base class carries LATITUDE, LONGITUDE and ZOOM
 * placeholders.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.earthnc;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOISearchProvider;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchTask;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CruisersNetPOISearchProvider extends AbstractPOISearchProvider {

	private static final String POI_URL = "http://cruisersnet.net/charts/php/search.php?type=all&ll=LATITUDE,LONGITUDE&z=ZOOM";
	
	public CruisersNetPOISearchProvider() {
		super( POI_URL );
	}

	public CruisersNetPOISearchProvider( String url ) {
		super( url );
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
		// This call sits outside every try block, so a reply that does not start with an object
		// throws here and the exception leaves the method.
		reader.beginObject();
		while ( reader.hasNext() ) {
			
			try {
				final String tagName = reader.nextName();
				if ( tagName.equals( "results" ) ) {
					reader.beginArray();
					while ( reader.hasNext() ) {
						reader.beginObject();
						try {
							final CruisersNetPOIPlace place = CruisersNetPOIPlace.getInsatnce( reader );
							
							places.add( place );
						}
						catch ( IllegalStateException  e  ) {
							// A result that fails is logged together with the whole reply, and one
							// value is skipped before endObject tries to close the result.
							Log.e( "GaiaGPS", "Poi search. error parsing place.." + placesStr, e );
							reader.skipValue();
						}
						catch( Exception e ) {
							Log.e( "GaiaGPS", "Poi search. error parsing place.." + placesStr, e );
							reader.skipValue();
						}
						
						reader.endObject();
			
						// Places are delivered five at a time; for example, 12 results give two
						// batches of 5 here, and the last 2 go out after the loop.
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
			catch ( IllegalStateException e ) {
				Log.e( "GaiaGPS", "Poi search. error parsing place..", e );
				reader.skipValue();
			}
		}
		reader.endObject();
		// Sends the final partial batch; an empty results array produces no onPOIsAvailable call
		// at all.
		if ( !places.isEmpty() ) {
			final Place[] placesArray = new Place[ places.size() ];
			searchTaskListener.onPOIsAvailable( places.toArray( placesArray ) );
		}
		if ( ApplicationGlobals.sLogV ) {
			Log.v( "GaiaGPS", "Poi search. parsing complete." );
		}
	}
}
