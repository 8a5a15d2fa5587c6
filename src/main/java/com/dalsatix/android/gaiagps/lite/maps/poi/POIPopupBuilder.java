/*
 * Builds the text for a point of interest in its small map balloon and in its detail dialog. Both
 * start from buildText: distance and bearing from the last known location when there is one, then
 * altitude and address, then the position. The balloon adds a count of web reports. The dialog,
 * depending on addToWebView, either adds the pages as HTML for the web view or appends their URLs
 * and snippets to the plain text. Every place passed in must implement IPOIPlace, since both
 * builders cast to it.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.util.List;

public class POIPopupBuilder implements BaloonPopupView.BaloonPopupBuilder, DialogPopupView.DialogPopupBuilder {

	@Override
	public void buildBaloon(BaloonPopupView baloonPopup, Place p) {
		baloonPopup.setIcon(MapUtils.getPOIResourceId(((IPOIPlace)p).getAttrIcon()));
		baloonPopup.setHeading(p.getName());
		baloonPopup.setText(buildText(((IPOIPlace)p), true));			
	}

	@Override
	public void buildDialog(DialogPopupView dialogPopup, Place p) {
		IPOIPlace poiPlace = (IPOIPlace) p;
		dialogPopup.setHeading(poiPlace.getName());
		if(poiPlace.addToWebView()) {
			dialogPopup.setText(buildText(poiPlace, false));
			// With no pages, setSnippet is not called, so no web view load is started.
			if(!poiPlace.getPages().isEmpty()) {
				dialogPopup.setSnippet(buildWebPages(poiPlace));			
			}							
		} else {
			dialogPopup.setText(buildText(poiPlace, false) + buildDetails(poiPlace));
		}
	}
	
	protected String buildText(final IPOIPlace p, final boolean includePages) {
		StringBuffer buff = new StringBuffer();
		Location poiLoc = new Location(LocationManager.GPS_PROVIDER);
		poiLoc.setLatitude(p.getLatitude());
		poiLoc.setLongitude(p.getLongitude());
		Location currentLoc = ApplicationGlobals.sLastKnownLocation;
		if(currentLoc != null) {
			buff.append(getDistance(p, poiLoc, currentLoc));
			buff.append("\n");
		}

		// An altitude of exactly 0.0 is treated as unknown and its line is left out; the address
		// then gets a line of its own.
		if(p.getAltitude() != 0.0) {
			poiLoc.setAltitude(p.getAltitude());
			buff.append(UnitUtils.getAltitudeMessage(poiLoc));
			if(!TextUtils.isEmpty(p.getAddress())) {
				buff.append(", ");
				buff.append(p.getAddress());				
			}
			buff.append("\n");
		} else {
			if(!TextUtils.isEmpty(p.getAddress())) {
				buff.append(p.getAddress());				
				buff.append("\n");
			}
		}
		buff.append(UnitUtils.getLocationMessage(poiLoc));
		int count = p.getPages().size();
		// Only the balloon passes includePages; for example, 2 pages add "\n2 web reports" and 1
		// page adds "\n1 web report".
		if(includePages && count > 0) {
			buff.append("\n");
			buff.append(count);
			if(count == 1) {
				buff.append(" web report");				
			} else {
				buff.append(" web reports");				
			}
		}
		return buff.toString();
	}
	
	protected String buildDetails(final IPOIPlace p) {
		StringBuffer buff = new StringBuffer();
		int count = p.getPages().size();
		// Each page adds a blank line, then its URL followed by another blank line if the URL is
		// present, then its snippet as is.
		if(count > 0) {
			List<IPOIPlacePage> pages = p.getPages();
			for(IPOIPlacePage page : pages) {
				buff.append("\n\n");
				String url = page.getURL();
				if(!TextUtils.isEmpty(url)) {
					buff.append(url);
					buff.append("\n\n");
				}
				String snippet = page.getSnippet();
				if(!TextUtils.isEmpty(snippet)) {
					buff.append(snippet);
				}
			}
		}

		return buff.toString();
	}

	protected String buildWebPages(final IPOIPlace p) {
		StringBuffer buff = new StringBuffer();
		int count = p.getPages().size();
		if(count > 0) {
			// The style rule comes from a string resource; URLs are HTML-encoded, while snippets
			// are inserted as markup.
			buff.append("<html><body><style type=\"text/css\">"+ApplicationGlobals.sContext.getString(R.string.web_view_text_color)+"</style><hr />");
			List<IPOIPlacePage> pages = p.getPages();
			for(IPOIPlacePage page : pages) {
				String url = page.getURL();
				if(!TextUtils.isEmpty(url)) {
					buff.append(TextUtils.htmlEncode(url));
					buff.append("<br /><hr /><br />");
				}
				String snippet = page.getSnippet();
				if(!TextUtils.isEmpty(snippet)) {
					buff.append(snippet);
				}
			}
			buff.append("</body></html>");
		}
		// Returns an empty string when there are no pages.
		return buff.toString();
	}

	private String getDistance(final IPOIPlace p, final Location poiLoc, final Location currentLoc) {
		StringBuffer buff = new StringBuffer();
		// Distance in meters and bearing in degrees are truncated to whole numbers before
		// formatting.
		int distanceInMeters = (int) currentLoc.distanceTo(poiLoc);
		int bearingTo = (int) currentLoc.bearingTo(poiLoc);
		buff.append(UnitUtils.getDistanceString(distanceInMeters));
		buff.append(" ");
		buff.append(UnitUtils.getUnitString(distanceInMeters));
		buff.append(" ");
		buff.append(MapUtils.getBearingString(bearingTo));
		return buff.toString();	
	}

}
