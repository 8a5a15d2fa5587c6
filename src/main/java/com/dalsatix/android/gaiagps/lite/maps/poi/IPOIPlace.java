/*
 * Read-only point of interest with position, address, icon attribute, attached web pages and
 * category flags, which POIPopupBuilder reads to build popup text.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import java.util.List;

public interface IPOIPlace {

	public int getId();
	public double getLatitude();
	public double getLongitude();
	public String getName();
	public String getAttr();
	public String getAttrIcon();
	public String getAttrType();
	public String getType();
	public String getAddress();
	public double getAltitude();
	public double getDistance();
	public String getURL();
	public int getTripId();
	public List<IPOIPlacePage> getPages();
	public int getZoom();
	public String getDescription();
	public boolean show();
	/**
	 * When true, the dialog shows the pages as HTML in a web view; otherwise their URLs and
	 * snippets are appended to the plain text.
	 */
	public boolean addToWebView();
	public boolean isPark();
	public boolean isNatural();
	public boolean isTrail();
	public boolean isCampground();
	public boolean isOther();

}
