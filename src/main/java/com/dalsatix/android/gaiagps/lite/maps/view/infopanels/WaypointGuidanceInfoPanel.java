/*
 * Guides the user toward a chosen target. startWaypointGuidance stores the target and renders at
 * once, and each later updateInfo recomputes distance and bearings from the last known location.
 * endWaypointGuidance clears the target, so later updates no longer change the text. The text
 * comes from an HTML string resource filled with the distance, unit, bearing to the target, target
 * title and current heading.
 */
package com.dalsatix.android.gaiagps.lite.maps.view.infopanels;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

public class WaypointGuidanceInfoPanel extends AbstractInfoPanel {
    // Instance Variables
    private MapDownloadInfo mMapDownloadInfo;
    private TextView mWaypointGuidanceTextView;


    public WaypointGuidanceInfoPanel(Context context) {
        super(context);
    }

    public WaypointGuidanceInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaypointGuidanceInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        // Get the Info TextView
        mWaypointGuidanceTextView = (TextView) findViewById(R.id.waypoint_guidance_message);
    }

    @Override
    public void updateInfo(Object... params) {
        Location location = ApplicationUtils.getLastKnownLocation(getMapFragment().getActivity());
        if (location != null && mMapDownloadInfo != null) {
            // A Location is built only so that distanceTo and bearingTo can be used; the provider
            // name is just a label the constructor requires.
            Location destination = new Location(LocationManager.GPS_PROVIDER);
            destination.setLatitude(mMapDownloadInfo.mLatitude);
            destination.setLongitude(mMapDownloadInfo.mLongitude);
            // The casts truncate toward zero, so 1234.9 m becomes 1234 and a bearing of 87.6
            // degrees becomes 87.
            int distanceInMeters = (int) location.distanceTo(destination);
            int bearingTo = (int) location.bearingTo(destination);
            int myBearing = (int) location.getBearing();
            String destBearingString = MapUtils.getBearingString(bearingTo);
            String myBearingString = MapUtils.getBearingString(myBearing);
            // The argument order must match the placeholders in msg_waypoint_guidance: distance,
            // unit, target bearing, title, own bearing.
            mWaypointGuidanceTextView.setText(Html.fromHtml(String.format(getContext().getString(R.string.msg_waypoint_guidance),
                    UnitUtils.getDistanceString(distanceInMeters), UnitUtils.getUnitString(distanceInMeters), destBearingString, mMapDownloadInfo.mTitle, myBearingString)));
        }
    }

    public void startWaypointGuidance(MapDownloadInfo mapDownloadInfo) {
        mMapDownloadInfo = mapDownloadInfo;
        updateInfo();
    }

    public void endWaypointGuidance() {
        // Without a target, the null check in updateInfo skips rendering, so the last guidance
        // text stays shown.
        mMapDownloadInfo = null;
    }

    @Override
    protected String getPrefKey() {
        return "global.waypointguidancepanel.show";
    }
}
