/*
 * Base class for map points of interest. The constructor builds the Place label from the name,
 * using "Marker" when the name is empty, and links the label back to this place. String fields
 * start as "", so getters return empty text unless a subclass sets null. Places are classified by
 * case-insensitive substring matches on the attribute text and by single-letter attribute-type
 * codes. A place can match several categories, and isOther is true only when none match.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.text.TextUtils;

import com.renvinor.components.Place;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

/**
 *  Basic POI data structure.
 */
public abstract class AbstractPOIPlace extends Place implements IPOIPlace {

	protected String mDescription = ""; 
	protected double mAltitude;
	protected double mDistance;		
	protected int mZoom;
	protected String mAddress = ""; 
	
	protected String mURL = ""; 
	protected String mType = ""; 
	protected String mAttr = ""; 
	protected String mAttrType = ""; 
	protected String mAttrIcon = ""; 
	protected int mTripId;
	
	protected List<IPOIPlacePage> mPlacePages;
	
	public AbstractPOIPlace(int id, String label, Image markerIcon, double x, double y) {
		super(id, new POIPlaceLabel(TextUtils.isEmpty(label) ? "Marker" : label), markerIcon, x, y);
		((POIPlaceLabel)getLabel()).setPOIPlace(this);
	}
	
	public String getName() {
		return getLabel().getLabel();
	}

	public double getLatitude() {
		return getWgs().getLat();
	}

	public double getLongitude() {
		return getWgs().getLon();
	}

	public double getAltitude() {
		return mAltitude;
	}
	
	public double getDistance() {
		return mDistance;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getAttrType() {
		return mAttrType;
	}
	
	public String getAttr() {
		return mAttr;
	}
	
	public String getAttrIcon() {
		return mAttrIcon;
	}

	public int getTripId() {
		return mTripId;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getZoom() {
		return mZoom;
	}
	

	public List<IPOIPlacePage> getPages() {
		// When no pages are set, returns the shared immutable empty list, so callers can iterate
		// without a null check but cannot add to it.
		return mPlacePages != null ? mPlacePages : Collections.<IPOIPlacePage>emptyList();
	}

	public boolean isCampground() {
		// Case-insensitive substring match; for example, "Big Pine Campground" gives true.
		return getAttr() != null ? getAttr().toLowerCase().indexOf(
				"campground") != -1 : false;
	}

	public boolean isTrail() {
		// Because && binds tighter than ||, an attribute type of "R" makes the place a trail even
		// when the attribute text is null.
		return getAttr() != null && getAttr().toLowerCase().indexOf("trail") != -1
					|| "R".equals(getAttrType());
	}

	public boolean isPark() {
		if(getAttr() != null) {
		String attr = getAttr().toLowerCase();
		// Any of these substrings is enough; for example, "Pine State Forest" matches through
		// "forest".
		return attr.indexOf("park")!= -1 || attr.indexOf("recreation area")!= -1 
				|| attr.indexOf("forest")!= -1 || attr.indexOf("reserve")!= -1 
				|| attr.indexOf("historic")!= -1 || attr.indexOf("national seashore")!= -1 
				|| attr.indexOf("monument") != -1;
		}
		else {
			return false;
		}
		
	}

	public boolean isNatural() {
	   // True if the text contains "gap" or the type code is H, T, U or V; as in isTrail, the type
	   // codes are checked even when the text is null.
	   return getAttr() != null && getAttr().toLowerCase().indexOf("gap") != -1
	            || "H".equals(getAttrType()) || "T".equals(getAttrType())
	            || "U".equals(getAttrType()) || "V".equals(getAttrType());
	}

	public boolean isOther() {
		// Calls all four checks, so any change to their keywords also changes which places count
		// as other.
		return !isCampground() && !isTrail() && !isPark() && !isNatural();
	}
	
	public boolean show() {
		return true;
	}

	public boolean addToWebView() {
		return false;
	}
}
