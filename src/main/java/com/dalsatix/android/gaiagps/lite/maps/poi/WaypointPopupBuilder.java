/*
 * Builds the balloon and dialog text for places that are not points of interest. Both start from
 * buildText: distance and bearing from the last known location when there is one, then the
 * position taken from the place's coordinates. The dialog also appends a description from download
 * info looked up by the place's id, when that info exists and its description is not empty.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

public class WaypointPopupBuilder implements BaloonPopupView.BaloonPopupBuilder, DialogPopupView.DialogPopupBuilder {

	@Override
	public void buildBaloon(BaloonPopupView baloonPopup, Place p) {
		// Always uses the waypoint icon, whatever the place.
		baloonPopup.setIcon(R.drawable.waypoint);			
		baloonPopup.setHeading(p.getName());
		baloonPopup.setText(buildText(p));
	}

	@Override
	public void buildDialog(DialogPopupView dialogPopup, Place p) {
		dialogPopup.setHeading(p.getName());
		StringBuffer buff = new StringBuffer(buildText(p));
		MapDownloadInfo mapDownloadInfo = MapUtils.getMapDownloadInfo(p.getId(), null, null);
		if(mapDownloadInfo != null && !TextUtils.isEmpty(mapDownloadInfo.mDescription)) {
			buff.append("\n\n");
			buff.append(mapDownloadInfo.mDescription);
		} 
		// The trailing newline is added whether or not a description was found.
		buff.append("\n");
		dialogPopup.setText(buff.toString());
	}

	private String buildText(final Place p) {
		StringBuffer buff = new StringBuffer();
		Location waypointLoc = new Location(LocationManager.GPS_PROVIDER);
		waypointLoc.setLatitude(p.getWgs().getLat());
		waypointLoc.setLongitude(p.getWgs().getLon());
		Location currentLoc = ApplicationGlobals.sLastKnownLocation;
		// Without a last known location, the text is only the position line.
		if(currentLoc != null) {
			buff.append(getDistance(p, waypointLoc, currentLoc));
			buff.append("\n");
		}
		buff.append(UnitUtils.getLocationMessage(waypointLoc));
		return buff.toString();
	}

	private String getDistance(final Place p, final Location waypointLoc, final Location currentLoc) {
		StringBuffer buff = new StringBuffer();
		// Distance in meters and bearing in degrees are truncated to whole numbers; for example,
		// 1234.7 m becomes 1234.
		int distanceInMeters = (int) currentLoc.distanceTo(waypointLoc);
		int bearingTo = (int) currentLoc.bearingTo(waypointLoc);
		buff.append(UnitUtils.getDistanceString(distanceInMeters));
		buff.append(" ");
		buff.append(UnitUtils.getUnitString(distanceInMeters));
		buff.append(" ");
		buff.append(MapUtils.getBearingString(bearingTo));
		return buff.toString();
	}
	
}
