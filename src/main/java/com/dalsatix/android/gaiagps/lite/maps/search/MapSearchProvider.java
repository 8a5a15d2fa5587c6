/*
 * Looks up a single place by free-text query on a remote search service and returns it as a map
 * place with a pin icon, or null. The query is wrapped in braces, URL-encoded into the request
 * path and sent as an HTTP GET. A successful response body is read fully and parsed as a JSON
 * object with place, lon and lat keys. The inner handler object carries the parsed place from the
 * request step back to the search method.
 */
package com.dalsatix.android.gaiagps.lite.maps.search;

import android.net.Uri;
import android.util.Log;

import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomPlaceIcon;
import com.dalsatix.android.gaiagps.lite.util.HttpManager;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class MapSearchProvider {
	
	private static final String KEY_PLACE = "place";
	private static final String KEY_LONGITUDE = "lon";
	private static final String KEY_LATITUDE = "lat";
	private static final String MAP_SEARCH_URL = "/iphone/search/";
	private static final String MAP_SEARCH_HOST = "www.mapservice.example";
	
	public static final int BUFFER_LENGTH = 4096;
	
	/**
	 * Blocks on the network request; the search task calls it from doInBackground. Returns null
	 * when the request throws an IOException, when the status is not 200, or when the response
	 * object is empty.
	 */
	public static Place search(String query) {

		String url = buildSearchQuery(query);
		HttpGet httpGet = new HttpGet(url);
		Place place = null;
		try {
			ResponseHandler responseHandler = new ResponseHandler();
			// Plain HTTP on port 80; the path built by buildSearchQuery is resolved against this
			// host.
			executeRequest(new HttpHost(MAP_SEARCH_HOST, 80, "http"), httpGet, responseHandler);
			place = responseHandler.getResult();
		} catch (IOException e) {
			Log.e("GaiaGPS", "Could not perform search with query: " + query, e);
		}
		return place;
	}
	
	/**
	 * Hands the body to the handler only for status 200. For any other status the handler is left
	 * untouched, so its result stays null.
	 */
	private static void executeRequest(HttpHost host, HttpGet httpGet, ResponseHandler responseHandler) throws IOException {

		HttpEntity httpEntity = null;
		try {
			HttpResponse httpResponse = HttpManager.execute(host, httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			httpEntity = httpResponse.getEntity();
			if (statusCode == HttpStatus.SC_OK) {
				InputStream is = httpEntity.getContent();
				responseHandler.handleResponse(is);
			}
		} finally {
			if (httpEntity != null) {
				// Runs on success, on non-200 statuses and when parsing throws, so any received
				// entity is consumed before the method returns.
				httpEntity.consumeContent();
			}
		}
	}
	
	 /**
	  * Reads the whole stream into memory in 4096-byte chunks before parsing, and decodes the
	  * bytes with the platform default charset.
	  */
	 private static Place parseResponse(InputStream is) throws IOException {
	     
          try {
     		// read bytes from the input stream
     		BufferedInputStream bis = new BufferedInputStream(is);
     		ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_LENGTH);

     		byte[] buffer = new byte[BUFFER_LENGTH];
     		int read = 0;
     		while ((read = bis.read(buffer, 0, buffer.length)) != -1) {
     			baf.append(buffer, 0, read);
     		}

     		String res = new String(baf.toByteArray());
     		Log.d("GaiaGPS", "Server response.. " + res);

     		// parse json object
     		JSONObject result = new JSONObject(res);
     		// An empty object such as {} means no match and leads to the null return below. A
     		// non-empty object missing any of the three keys throws, and that is reported as an
     		// IOException.
     		if (result.length() > 0) {
     			String place = result.getString(KEY_PLACE);
     			double longitude = result.getDouble(KEY_LONGITUDE);
     			double latitude = result.getDouble(KEY_LATITUDE);
     			// The id is fixed at 0, and the point takes longitude first.
     			return new Place(0, new POIPlaceLabel(place), new CustomPlaceIcon(
							UIUtils.getImage(R.drawable.blue_pin_down)), new WgsPoint(
							longitude, latitude));
     		}
     	} catch (Exception e) {
     		// Any failure, including malformed JSON, becomes an IOException with the original as
     		// its cause, which search then catches and logs.
     		IOException ioe = new IOException("Could not parse the response");
     		ioe.initCause(e);
     		throw ioe;
     	}

     	return null;
     }
	
	/**
	 * For example, the query Denver becomes /iphone/search/%7BDenver%7D, since the braces are
	 * encoded along with the query text.
	 */
	private static String buildSearchQuery(String query) {
		StringBuilder sb = new StringBuilder();
		sb.append(MAP_SEARCH_URL);
		sb.append(Uri.encode("{" + query + "}"));
		return sb.toString();
	}
	
	/**
	 * Holds the place between executeRequest and search; getResult returns null until
	 * handleResponse has run.
	 */
	static class ResponseHandler {
        
        private Place mPlace;
        
        public void handleResponse(InputStream responseContent) throws IOException {
            mPlace = parseResponse(responseContent);
        }
        
        public Place getResult() {
            return mPlace;
        }
    }

}
