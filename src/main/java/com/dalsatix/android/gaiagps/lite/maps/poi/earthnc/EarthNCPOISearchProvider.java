/*
 * Builds a bounding-box search request for the service and parses its JSON reply into places,
 * which go to a listener in batches of five. buildSearchQuery records the requested zoom in
 * mRequestedZoom. parseResponseString reads that field to drop marker, seaArea, metar and milepost
 * results below zoom 13, so the filter uses whatever zoom the latest buildSearchQuery call stored.
 * Each result object is opened and closed here, while EarthNCPOIPlace.getInsatnce reads its
 * fields.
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

public class EarthNCPOISearchProvider extends AbstractPOISearchProvider {

	private static final String POI_URL = "http://earthnc.com/chartviewer/search.php?type=all&bbox=WEST,SOUTH,EAST,NORTH&limit=MAX_RETURNED";

	private static final int MIN_MARKER_ZOOM_LEVEl = 13;
	
	protected static final String PARAM_WEST = "WEST";
	protected static final String PARAM_SOUTH = "SOUTH";
	protected static final String PARAM_EAST = "EAST";
	protected static final String PARAM_NORTH = "NORTH";

	/**
	 * These placeholder lengths are precomputed so that each replace call can find the end of the
	 * span it overwrites.
	 */
	protected static final int PARAM_WEST_LEN = PARAM_WEST.length();
	protected static final int PARAM_SOUTH_LEN = PARAM_SOUTH.length();
	protected static final int PARAM_EAST_LEN = PARAM_EAST.length();
	protected static final int PARAM_NORTH_LEN = PARAM_NORTH.length();
	/**
	 * Written by buildSearchQuery and read by parseResponseString; it holds 0 until the first
	 * query is built.
	 */
	private int mRequestedZoom;
	
	public EarthNCPOISearchProvider() {
		super( POI_URL );
	}

	public EarthNCPOISearchProvider( String url ) {
		super( url );
	}


	/**
	 * Fills the template by replacing the first occurrence of each placeholder, and skips any
	 * placeholder the URL lacks. For a box from (lat 24.5, lon -81.9) to (25.1, -80.2), the bbox
	 * becomes "-81.9,24.5,-80.2,25.1". Only the box and mMaxReturned shape the URL; lat and lon do
	 * not appear in it.
	 */
	@Override
	protected String buildSearchQuery( double lat, double lon, int zoom, WgsBoundingBox boundingBox ) {
		mRequestedZoom = zoom;
		final StringBuffer buff = new StringBuffer( mSearchURL );

		int startIndex = -1;

		startIndex = buff.indexOf( PARAM_WEST );
		if ( startIndex != -1 ) {
			buff.replace( startIndex, startIndex + PARAM_WEST_LEN, Double.toString( boundingBox.getWgsMin().getLon() )  );
		}

		startIndex = buff.indexOf( PARAM_SOUTH );
		if ( startIndex != -1 ) {
			buff.replace( startIndex, startIndex + PARAM_SOUTH_LEN, Double.toString( boundingBox.getWgsMin().getLat() )  );
		}

		startIndex = buff.indexOf( PARAM_EAST );
		if ( startIndex != -1 ) {
			buff.replace( startIndex, startIndex + PARAM_EAST_LEN, Double.toString( boundingBox.getWgsMax().getLon() )  );
		}

		startIndex = buff.indexOf( PARAM_NORTH );
		if ( startIndex != -1 ) {
			buff.replace( startIndex, startIndex + PARAM_NORTH_LEN, Double.toString( boundingBox.getWgsMax().getLat() )  );
		}

		// PARAM_MAX_RETURNED and mMaxReturned are not declared in this class and come from the
		// base class; the limit is written as a decimal integer.
		startIndex = buff.indexOf( PARAM_MAX_RETURNED );
		if ( startIndex != -1 ) {
			buff.replace( startIndex, startIndex + PARAM_MAX_RETURNED_LEN, Integer.toString( mMaxReturned ) );
		}


		return buff.toString();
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
		// This call sits outside any try block, so a reply that does not open with an object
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
							final EarthNCPOIPlace place = EarthNCPOIPlace.getInsatnce( reader );
							// these types are only shown when zoomed in far enough
							if( "marker".equals( place.getType() ) || "seaArea".equals( place.getType() )
									|| "metar".equals( place.getType() )||"milepost".equals( place.getType() )){
								// Zoom 12 drops these four types and zoom 13 keeps them; every
								// other type is added at any zoom.
								if( mRequestedZoom >= MIN_MARKER_ZOOM_LEVEl ){
									places.add( place );
								}
							}else{
								if ( ApplicationGlobals.sLogV ) {
									Log.d( "GaiaGPS", "Poi search. added place.. name[" + place.getName() +"] type["+ place.getType() +"]" );
								}

								places.add( place );
								
							}
						}
						catch ( IllegalStateException  e  ) {
							Log.e( "GaiaGPS", "Poi search. error parsing place.." + placesStr, e );
							reader.skipValue();
						}
						catch( Exception e ) {
							Log.e( "GaiaGPS", "Poi search. error parsing place.." + placesStr, e );
							reader.skipValue();
						}
						
						reader.endObject();
			
						// Results that are filtered out add nothing, so a batch fills only after
						// five kept places. Since at most one place is added per result, the size
						// can never step past 5 without this equality test seeing it.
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
		// Sends the last 1 to 4 places; nothing is sent if no place was kept since the previous
		// batch.
		if ( !places.isEmpty() ) {
			final Place[] placesArray = new Place[ places.size() ];
			searchTaskListener.onPOIsAvailable( places.toArray( placesArray ) );
		}
		if ( ApplicationGlobals.sLogV ) {
			Log.v( "GaiaGPS", "Poi search. parsing complete." );
		}
	}
}
