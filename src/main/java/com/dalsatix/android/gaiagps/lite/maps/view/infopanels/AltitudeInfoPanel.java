/*
 * Shows the altitude of the last known device location in a text view, and the show_altitude
 * preference, read in init, can switch the panel off entirely. While that preference is false,
 * every visibility request is turned into GONE, so callers cannot show the panel.
 * isShowAltitudePanel exposes the flag.
 */
package com.dalsatix.android.gaiagps.lite.maps.view.infopanels;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

public class AltitudeInfoPanel extends AbstractInfoPanel {

    // Instance Variables
    private TextView mAltitudeInfoTextView;
    /**
     * Starts true, so visibility requests pass through unchanged until init reads the preference.
     */
    private boolean mShowAltitudePanel = true;

    public AltitudeInfoPanel(Context context) {
        super(context);
    }

    public AltitudeInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AltitudeInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        // Get the Info TextView
        mAltitudeInfoTextView = (TextView) findViewById(R.id.alt_message);
        mShowAltitudePanel = DefaultPreferences.getBoolean(getContext(), "show_altitude");
    }

    @Override
    public void updateInfo(Object... params) {
        // The params are ignored, and when no location is known the previous text stays on screen.
        Location location = ApplicationUtils.getLastKnownLocation(getMapFragment().getActivity());
        if (location != null) {
            mAltitudeInfoTextView.setText(UnitUtils.getAltitudeMessage(location));
        }
    }

    @Override
    protected String getPrefKey() {
        return "global.altpanel.show";
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the flag decides: with it off, even a VISIBLE request becomes GONE, so the panel
        // also takes no layout space.
        if(mShowAltitudePanel) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(View.GONE);
        }
    }

    public boolean isShowAltitudePanel() {
        return mShowAltitudePanel;
    }
}
