/*
 * Base for POI search providers that fill a URL template, download the response over HTTP and pass
 * the text to a subclass parser. The constructors replace the PIXEL_RANGE and MAX_RETURNED
 * placeholders once and store the result in mSearchURL. Each search then copies that string and
 * fills LATITUDE, LONGITUDE and ZOOM, so the stored template must keep those three placeholders.
 * search reads the whole response body into memory before calling parseResponseString, which
 * reports results through the listener. Failures reach the caller as exceptions.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.util.Log;

import com.renvinor.components.WgsBoundingBox;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

public abstract class AbstractPOISearchProvider implements IPOISearchProvider {
    /**
     * Sets both the read chunk size and the starting capacity of the response buffer.
     */
    public static final int BUFFER_LENGTH = 4096;
    
    protected static final String PARAM_LATITUDE = "LATITUDE";
    protected static final String PARAM_LONGITUDE = "LONGITUDE";
    protected static final String PARAM_MAX_RETURNED = "MAX_RETURNED";
    protected static final String PARAM_PIXEL_RANGE = "PIXEL_RANGE";
    protected static final String PARAM_ZOOM = "ZOOM";
    
    /**
     * Placeholder lengths give the end index when each placeholder is replaced in place.
     */
    protected static final int PARAM_LATITUDE_LEN = PARAM_LATITUDE.length();
    protected static final int PARAM_LONGITUDE_LEN = PARAM_LONGITUDE.length();
    protected static final int PARAM_PIXEL_RANGE_LEN = PARAM_PIXEL_RANGE.length();
    protected static final int PARAM_ZOOM_LEN = PARAM_ZOOM.length();
    protected static final int PARAM_MAX_RETURNED_LEN = PARAM_MAX_RETURNED.length();
    
    /**
     * Field initializers run before the constructor body, so the three-argument constructor
     * overrides these defaults before initSearchQuery reads them. The defaults are 2000 and 60 on
     * tablets, 1000 and 30 otherwise.
     */
    public int mPixelRange = ApplicationGlobals.sHoneycombTablet ? 2000 : 1000;
    protected int mMaxReturned = ApplicationGlobals.sHoneycombTablet ? 60 : 30;

    protected String mSearchURL;    
    
    protected AbstractPOISearchProvider(String searchURL) {
        mSearchURL = searchURL;
        // Must come after mSearchURL is assigned, because it rewrites that string.
        initSearchQuery();
    }
    
    protected AbstractPOISearchProvider(String searchURL, int pixelRange, int maxReturned) {
        mSearchURL = searchURL;

        mPixelRange = pixelRange;
        mMaxReturned = maxReturned;

        // Runs after the passed range and limit are stored, so the template gets those values
        // instead of the defaults.
        initSearchQuery();
    }
    
    public void search(final double latitude, final double longitude, final int zoom, final WgsBoundingBox boundingBox, 
           final POISearchTask.POISearchTaskListener searchTaskListener) throws Exception {
        // Perform the request
        final HttpClient httpClient = ApplicationGlobals.sHttpClientPoiSearch;
        
        HttpEntity entity = null;
        try {
            final HttpGet get = new HttpGet();
            final String url = buildSearchQuery(latitude, longitude, zoom, boundingBox);
            get.setURI(URI.create(url));
            
            if (ApplicationGlobals.sLogV){
                Log.v("GaiaGPS", "Poi search starting: " + url);
            }
            
            final HttpResponse response = httpClient.execute(get);
            
            int code = response.getStatusLine().getStatusCode();
            if (ApplicationGlobals.sLogV){
                Log.v("GaiaGPS", "Poi search reseponse received: " + code);
            }
            // The entity is taken before the status check, so the finally block still releases it
            // when a non-200 response causes a throw.
            entity = response.getEntity();
            if(code != 200){
                Log.e("GaiaGPS", "Poi search unexpected reseponse code: " + code);
                throw new Exception("Poi search unexpected reseponse code: " + code);
            }
            final BufferedInputStream bis = new BufferedInputStream(entity.getContent());            
           
            final ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_LENGTH);
            final byte[] buffer = new byte[BUFFER_LENGTH];
            int len = 0;
            while (true) {
                // Reads until end of stream (-1), and the ByteArrayBuffer grows as needed past its
                // initial 4096 bytes.
                len = bis.read(buffer, 0, BUFFER_LENGTH);
                if (len == -1) {
                    break;
                }
                baf.append(buffer, 0, len);
            }
            // Decodes the bytes with the platform's default charset.
            final String jsonStr = new String(baf.toByteArray());
            if (ApplicationGlobals.sLogV) {
                Log.d("GaiaGPS","Server response.. " + jsonStr);
            }
            parseResponseString(jsonStr, searchTaskListener);
        } finally {
            // consumeContent releases the connection; an IOException here is ignored so it cannot
            // replace an exception already in flight.
            if(entity != null)
                try {
                    entity.consumeContent();
                } catch (IOException e) {
            }
        }
    }
    
    protected void initSearchQuery() {     
        StringBuffer buff = new StringBuffer(mSearchURL);

        // Only the first occurrence is replaced, and a template without the placeholder is left
        // unchanged.
        int pixelStartIndex = buff.indexOf(PARAM_PIXEL_RANGE);
        if (pixelStartIndex != -1){
            // Example: with the phone defaults, "range=PIXEL_RANGE&max=MAX_RETURNED" becomes
            // "range=1000&max=30".
            buff.replace(pixelStartIndex, pixelStartIndex + PARAM_PIXEL_RANGE_LEN, Integer.toString(mPixelRange));
        }
        
        int maxStartIndex = buff.indexOf(PARAM_MAX_RETURNED);
        if(maxStartIndex != -1){
            buff.replace(maxStartIndex, maxStartIndex + PARAM_MAX_RETURNED_LEN, Integer.toString(mMaxReturned));
        }
        
        mSearchURL = buff.toString();
    }
       
    protected String buildSearchQuery(double latitude, double longitude, int zoom, WgsBoundingBox boundingBox) {     
        StringBuffer buff = new StringBuffer(mSearchURL);

        // Unlike zoom, these two indexes are not checked for -1, so the template must contain both
        // placeholders or replace throws. Double.toString writes values with magnitude under 0.001
        // in E notation, for example 1.0E-4.
        int latStartIndex = buff.indexOf(PARAM_LATITUDE); 
        buff.replace(latStartIndex, latStartIndex + PARAM_LATITUDE_LEN, Double.toString(latitude));

        int lonStartIndex = buff.indexOf(PARAM_LONGITUDE);
        buff.replace(lonStartIndex, lonStartIndex + PARAM_LONGITUDE_LEN, Double.toString(longitude));
        
        int zoomStartIndex = buff.indexOf(PARAM_ZOOM);
        if (zoomStartIndex != -1){
           buff.replace(zoomStartIndex, zoomStartIndex + PARAM_ZOOM_LEN, Integer.toString(zoom));
        }

        return buff.toString();
    }

    /**
     * Subclasses decode the response body and deliver the results to the listener; any exception
     * propagates out of search.
     */
    protected abstract void parseResponseString(String responseString, POISearchTask.POISearchTaskListener searchTaskListener) throws Exception;   
}
