/*
 * One web page attached to a point of interest; popups show its URL and snippet.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

public interface IPOIPlacePage {

	public String getTitle();
	public int getTripId();
	public int getId();
	public String getURL();
	public String getSnippet();
	public String getTimeCreated();

}
