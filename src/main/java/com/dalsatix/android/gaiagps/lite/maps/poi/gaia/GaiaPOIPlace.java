/*
 * Turns one JSON place object from a points-of-interest search response into a map place, and
 * decides whether that place should be drawn. The static factory reads the object's fields and
 * parses each entry of its page array with the page class. It then looks up an icon, builds the
 * place and copies the extra fields onto it. Visibility is checked against the shared set of
 * selected category preferences, so the answer changes whenever that set changes.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi.gaia;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.IPOIPlacePage;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

public class GaiaPOIPlace extends AbstractPOIPlace {

	public GaiaPOIPlace(int id, String label, Image icon, double longitude, double latitude) {
		super(id, label, icon, longitude, latitude);
	}

	@Override
	public boolean show() {
		// Stays false when nothing is selected or when the place matches no selected category.
		boolean result = false;

		// An empty selection hides every place without running any category check.
		if (!ApplicationGlobals.sPOIOptionsSelected.isEmpty()) {

			// The checks run in a fixed order and the first match wins. Because each condition
			// also tests the preference, a failed check falls through to the next one. For
			// example, a place that is both a park and a trail is shown if either of those two
			// preferences is selected.
			if (isCampground() && ApplicationGlobals.sPOIOptionsSelected.contains(PreferenceConstants.PREF_POI_SELECT_CAMPING)) {
				result = true;
			} else if (isNatural() && ApplicationGlobals.sPOIOptionsSelected.contains(PreferenceConstants.PREF_POI_SELECT_NATURAL)) {
				result = true;
			} else if (isPark() && ApplicationGlobals.sPOIOptionsSelected.contains(PreferenceConstants.PREF_POI_SELECT_PARKS_FORESTS)) {
				result = true;
			} else if (isTrail() && ApplicationGlobals.sPOIOptionsSelected.contains(PreferenceConstants.PREF_POI_SELECT_TRAILS)) {
				result = true;
			} else if (isOther() && ApplicationGlobals.sPOIOptionsSelected.contains(PreferenceConstants.PREF_POI_SELECT_OTHER)) {
				result = true;
			}
		}

		return result;
	}

    /**
     * The caller must already have entered the place object with beginObject and must call
     * endObject after this returns. This method reads name/value pairs until the object ends, and
     * skips keys other than node, dist and pages.
     */
    public static GaiaPOIPlace getInsatnce(JsonReader reader) throws IOException {

    	// Fields missing from the response keep these defaults: zero for numbers and null for
    	// strings. So a place with no la or lo key ends up at longitude 0, latitude 0.
    	double latitude = 0d;
    	double longitude = 0d;
    	String name = null;
    	String attrIcon = null;
    	String url = null;
    	double altitude = 0d;
    	String attrType = null;
    	int tripId = 0;
    	String address = null;
    	int zoom = 0;
    	String type = null;
    	int id = 0;
    	String attr = null;
    	double distance = 0d;

    	// Stays empty, not null, when the response has no pages array.
    	List<IPOIPlacePage> pages = new ArrayList<IPOIPlacePage>();

    	while (reader.hasNext()) {
        	// A value of the wrong JSON type makes the typed read throw IllegalStateException. It
        	// is logged and the value is skipped, so one bad field does not abandon the rest of
        	// the place.
        	try{
        		String tagName = reader.nextName();
        		// The node object carries the place's own attributes; its short keys la, lo, ele
        		// and z are read into latitude, longitude, altitude and zoom.
        		if (tagName.equals("node")) {
        			reader.beginObject();
        			while (reader.hasNext()) {
                		try {
                			String nodeTagName = reader.nextName();
                			if (nodeTagName.equals("name")) {
                				name = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("la")) {
                				latitude = ApplicationUtils.getDoubleFromString(reader);
                			} else if (nodeTagName.equals("url")) {
                				url = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("lo")) {
                				longitude = ApplicationUtils.getDoubleFromString(reader);
                			} else if (nodeTagName.equals("ele")) {
                				altitude = ApplicationUtils.getDoubleFromString(reader);
                			} else if (nodeTagName.equals("attr_type")) {
                				attrType = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("attr_id")) {
                				// The attr_id key is stored as the trip id.
                				tripId = ApplicationUtils.getInt(reader);
                			} else if (nodeTagName.equals("address")) {
                				address = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("z")) {
                				zoom = ApplicationUtils.getInt(reader);
                			} else if (nodeTagName.equals("type")) {
                				type = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("id")) {
                				id = ApplicationUtils.getInt(reader);
                			} else if (nodeTagName.equals("attr_icon")) {
                				attrIcon = ApplicationUtils.getString(reader);
                			} else if (nodeTagName.equals("attr")) {
                				attr = ApplicationUtils.getString(reader);
                			} else {
                				reader.skipValue();
                			}
                		} catch (IllegalStateException e) {
                			Log.e("GaiaGPS", "Poi search. error parsing place..", e);
                			reader.skipValue();
                		}
                	}
                	// Closes the node object so the outer loop resumes at the next key of the
                	// place object.
                	reader.endObject();
        		} else if (tagName.equals("dist")) {
        			// dist sits beside node, not inside it, and is read directly as a double
        			// rather than through the helper used for the node coordinates.
        			distance = reader.nextDouble();
        		} else if (tagName.equals("pages")) {
        			// Each array element is an object; the page constructor reads its fields
        			// between the beginObject and endObject calls here.
        			reader.beginArray();
        			while (reader.hasNext()) {
        				reader.beginObject();
        				pages.add(new GaiaPOIPlacePage(reader));
        				reader.endObject();
        			}
        			reader.endArray();
        		} else {
        			reader.skipValue();
        		}
        	} catch (IllegalStateException e) {
    			Log.e("GaiaGPS", "Poi search. error parsing place..", e);
    			reader.skipValue();
        	}
		}

    	// The icon is chosen from the attr_icon value, which is still null if the node had none.
    	Image icon = MapUtils.getPOIImage(attrIcon);
    	// Label, icon and coordinates go through the constructor; the remaining parsed values are
    	// assigned as fields afterwards.
    	GaiaPOIPlace place = new GaiaPOIPlace(id, name, icon, longitude, latitude);
    	place.mAttrIcon = attrIcon;
    	place.mAltitude = altitude;
    	place.mURL = url;
    	place.mAttrType = attrType;
    	place.mTripId = tripId;
    	place.mAddress = address;
    	place.mZoom = zoom;
    	place.mType = type;
    	place.mAttr = attr;
    	place.mDistance = distance;
    	place.mPlacePages = pages;
    	return place;
    }
}
