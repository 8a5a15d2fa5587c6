/*
 * Shows the last known device location as text formatted by UnitUtils, in a map panel whose close
 * button and hide handling come from the base class.
 */
package com.dalsatix.android.gaiagps.lite.maps.view.infopanels;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

public class LocationInfoPanel extends AbstractInfoPanel {

    // Instance Variables
    private TextView mLocationInfoTextView;

    public LocationInfoPanel(Context context) {
        super(context);
    }

    public LocationInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the message view; it runs from the base init, after the fragment is stored and
     * before the close button is wired.
     */
    @Override
    public void init() {
        // Get the Info TextView
        mLocationInfoTextView = (TextView) findViewById(R.id.loc_message);
    }

    @Override
    public void updateInfo(Object... params) {
        // The params are ignored and the location is read fresh on each call; a null location
        // leaves the old text in place.
        Location location = ApplicationUtils.getLastKnownLocation(getMapFragment().getActivity());
        if (location != null) {
            mLocationInfoTextView.setText(UnitUtils.getLocationMessage(location));
        }
    }

    @Override
    protected String getPrefKey() {
        return "global.locpanel.show";
    }
}
