/*
 * Looks up a place name through a remote HTTP search service and turns the JSON reply into a
 * single Place. search builds the request path and sends it through HttpManager. The body of a 200
 * reply goes to a ResponseHandler, which parses and stores the result. I/O errors, parse errors, a
 * non-200 status and an empty JSON object all end as a null result.
 */
package com.dalsatix.android.gaiagps.maps.search;

import android.net.Uri;
import android.util.Log;

import com.renvinor.components.Place;
import com.renvinor.components.PlaceLabel;
import com.renvinor.utils.Utils;
import com.dalsatix.android.gaiagps.util.HttpManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class MapSearchProvider {
    private static final String MAP_SEARCH_HOST = "search.example";
    private static final String MAP_SEARCH_URL = "/iphone/search/";
    
    
    /**
     * Searches using the remote Search API
     * A result is returned only if something has matched
     * @param query The query
     * @return The Place found or null if it didn't match anything
     */
    public static Place search(String query) {
        String queryUri = buildSearchQuery(query);
        HttpGet get = new HttpGet(queryUri);
        
        try {
            ResponseHandler handler = new ResponseHandler();
            // Plain HTTP on port 80; the handler is filled only when the status is 200, so any
            // other status leaves getResult returning null.
            executeRequest(new HttpHost(MAP_SEARCH_HOST, 80, "http"), get,
                    handler);
            return handler.getResult();
        } catch (IOException e) {
            Log.e("GaiaGPS", "Could not perform search with query: "
                    + query, e);
            return null;
        }
    }

    private static void executeRequest(HttpHost targetHost,
            HttpGet httpget, ResponseHandler responseHandler)
            throws IOException {
        HttpEntity entity = null;
        try {
            HttpResponse httpResponse = HttpManager.execute(targetHost,
                    httpget);

            StatusLine statusLine = httpResponse.getStatusLine();
            entity = httpResponse.getEntity();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                InputStream content = entity.getContent();

                responseHandler.handleResponse(content);
            }
        } finally {
            // Consuming the entity releases the connection even when the handler threw or the
            // status was not 200.
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    /**
     * Reads the whole stream byte by byte into a growable buffer, decodes it with the platform
     * default charset and parses it as one JSON object.
     */
    private static Place parseResponse(InputStream is)
            throws IOException {
        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            String response = new String(baf.toByteArray());

            Log.d("GaiaGPS", "Server response.. " + response);

            JSONObject celwebj = new JSONObject(response);

            // A non-empty object must hold place, lon and lat; a missing key throws and becomes an
            // IOException below. Place receives the longitude before the latitude.
            if (celwebj.length() > 0) {
                return new Place(0, new PlaceLabel(
                        celwebj.getString("place")),
                        // TODO center image
                        Utils.createImage("/res/drawable/blue_dot.png"),
                        celwebj.getDouble("lon"), celwebj
                                .getDouble("lat"));
            } else {
                return null;
            }

        } catch (Exception e) {
            // Wraps any failure and keeps the original as the cause, so callers handle a single
            // exception type.
            IOException ioe = new IOException(
                    "Could not parse the response");
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    private static String buildSearchQuery(String query) {
        // Braces wrap the raw query before encoding, so "Mt Hood" becomes
        // /iphone/search/%7BMt%20Hood%7D.
        return MAP_SEARCH_URL + Uri.encode("{"+query+"}");
    }
    /**
     * Carries the parsed place from executeRequest back to search; mPlace stays null unless
     * handleResponse ran.
     */
    static class ResponseHandler {
        private Place mPlace;

        public void handleResponse(InputStream is) throws IOException {
            mPlace = parseResponse(is);
        }

        public Place getResult() {
            return mPlace;
        }
    }
}
