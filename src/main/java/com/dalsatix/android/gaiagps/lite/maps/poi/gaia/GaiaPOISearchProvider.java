/*
 * Parses the JSON text returned by a points-of-interest search into places and passes them to a
 * listener in small batches while reading. The response must be an array of place objects, and
 * each one is handed to the place factory. A failure on a single element is logged and skipped.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.gaia;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOISearchProvider;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchTask;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class GaiaPOISearchProvider extends AbstractPOISearchProvider {
	/**
	 * Default request address template used by the no-argument constructor.
	 */
	private static final String POI_URL = "http://www.mapservice.example/iphone/best_nodes/LATITUDE/LONGITUDE/PIXEL_RANGE/ZOOM/MAX_RETURNED";
	
	public GaiaPOISearchProvider() {
		super(POI_URL);
	}
	
	public GaiaPOISearchProvider(String url) {
		super(url);
	}
	
	@Override
	protected void parseResponseString(String data, POISearchTask.POISearchTaskListener searchTaskListener) throws Exception {
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "Poi search. parsing starting.");
		}
		
		JsonReader reader = new JsonReader(new StringReader(data));
		List<Place> places = new ArrayList<Place>();
 		
		// A top-level value that is not an array makes this throw, and the exception propagates to
		// the caller of this method.
		reader.beginArray();
        while (reader.hasNext()) {
        	reader.beginObject();
 			// Either catch logs the whole response text along with the error, and the failed place
 			// is not added to the batch.
 			try {
 				GaiaPOIPlace place = GaiaPOIPlace.getInsatnce(reader);
 				places.add(place);
 			} catch (IllegalStateException e) {
 				Log.e("GaiaGPS", "Poi search. error parsing place.." + data, e);
 				reader.skipValue();
 			} catch (Exception e2) {
 				Log.e("GaiaGPS", "Poi search. error parsing place.." + data, e2);
 				reader.skipValue();
 			}
 			reader.endObject();
 			
 			// hand places over in batches of five
 			if (places.size() == 5) {
 				// The list is cleared after each hand-over. So with 12 places the listener gets
 				// arrays of 5 and 5 here, then 2 from the check after the loop.
 				Place[] placesArray = places.toArray(new Place[5]);
 				searchTaskListener.onPOIsAvailable(placesArray);
 				places.clear();
 			}
		}
		reader.endArray();
 		
		// Sends the remainder of fewer than five; a response with no parsed places produces no
		// listener call at all.
		if (!places.isEmpty()) {
			Place[] placesArray = places.toArray(new Place[places.size()]);
			searchTaskListener.onPOIsAvailable(placesArray);
		}
        
        if (ApplicationGlobals.sLogV) {
        	Log.v("GaiaGPS", "Poi search. parsing complete.");
        }
	}
}
