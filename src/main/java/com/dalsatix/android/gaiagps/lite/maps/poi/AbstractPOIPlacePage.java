/*
 * Holds the fields of one page attached to a point of interest: id, trip, URL, title, snippet,
 * creation time, category, activity, type and icon. Subclasses set these protected fields, getters
 * expose them read-only, and string fields start as "" so a field left unset reads as empty.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

public abstract class AbstractPOIPlacePage implements IPOIPlacePage {

	protected int mId;
	protected int mTripId;
	protected String mURL = ""; 
	protected String mTitle = ""; 
	protected String mSnippet = "";
	protected String mTimeCreated = ""; 
	protected String mCategory = ""; 
	protected String mActivity = ""; 
	protected String mType = "";
	protected String mAttrIcon = ""; 
	
	public int getId() {
		return mId;
	}

	public int getTripId() {
		return mTripId;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getSnippet() {
		return mSnippet;
	}
	
	public String getTimeCreated() {
		return mTimeCreated;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getAttrIcon() {
		return mAttrIcon;
	}
	
	public String getActivity() {
		return mActivity;
	}
}
