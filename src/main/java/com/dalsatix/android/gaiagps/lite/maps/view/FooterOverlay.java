/*
 * Holds the location, altitude and waypoint guidance info panels under the map, plus a show-all
 * and a close-all handle button. Each panel is inflated from a ViewStub the first time its getter
 * runs and then initialized with the map fragment, so a null field means never inflated rather
 * than hidden. Showing and hiding go through UIUtils.showHidePanel with a key per panel, and the
 * results decide which handles are visible. init must run first, since it sets mMapFragment and
 * the handle buttons that the other methods use.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.view.infopanels.AltitudeInfoPanel;
import com.dalsatix.android.gaiagps.lite.maps.view.infopanels.LocationInfoPanel;
import com.dalsatix.android.gaiagps.lite.maps.view.infopanels.WaypointGuidanceInfoPanel;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public class FooterOverlay extends LinearLayout
{
    private ImageButton mFooterShowAllHandle, mFooterCloseAllHandle;
    private LocationInfoPanel mLocationPanel;
    private AltitudeInfoPanel mAltitudePanel;
    private WaypointGuidanceInfoPanel mWaypointGuidanceInfoPanel;

    private MapFragment mMapFragment;


    public FooterOverlay(Context context) {
        super(context);
    }

    public FooterOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Close-all hides and show-all shows every panel, both with delay set.
     */
    public void init(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mFooterCloseAllHandle = (ImageButton) findViewById(R.id.btn_footer_handle);
        mFooterShowAllHandle = (ImageButton) findViewById(R.id.btn_footer_show_all_handle);
        mFooterCloseAllHandle.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                showHideFooterPanels(false, true);
            }
        });
        mFooterShowAllHandle.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                showHideFooterPanels(true, true);
            }
        });
    }

    // Info panels
    public void showHideFooterPanels(boolean visible, boolean delay) {
        // Nothing changes unless the activity has a last known location.
        if (ApplicationUtils.getLastKnownLocation(mMapFragment.getActivity()) != null) {
            boolean locPanel = UIUtils.showHidePanel(getLocationInfoPanel(),
                                                     "global.locpanel.show",
                                                     visible, delay, true, mMapFragment);
            boolean altPanel = UIUtils.showHidePanel(getAltitudeInfoPanel(),
                                                     "global.altpanel.show",
                                                     visible, delay, true, mMapFragment);
            // The waypoint panel counts as hidden when no waypoint is being guided, which keeps
            // the all-visible case for the handles from being reached.
            boolean waypointPanel = false;
            if (mMapFragment.isGuidingWaypoint()) {
                waypointPanel = UIUtils.showHidePanel(getWaypointGuidanceInfoPanel(),
                                                      "global.waypointguidancepanel.show",
                                                      visible, delay, true, mMapFragment);
            }
            // show or hide panel handles
            showHidePanelHandles(locPanel, altPanel, waypointPanel);
            // send hide panels msg
            mMapFragment.sendHidePanelsMsg(true);
        }
    }

    public void hideFooterPanels()
    {
        // Each getter inflates its panel if needed, so hiding can create panels that were never
        // shown.
        UIUtils.hidePanel(getContext(), getLocationInfoPanel(), true);
        UIUtils.hidePanel(getContext(), getAltitudeInfoPanel(), true);
        UIUtils.hidePanel(getContext(), getWaypointGuidanceInfoPanel(), true);
    }

    /**
     * Shows or hides both handle buttons together, whatever the panels' state.
     */
    public void setPanelHandleVisibility(boolean visible) {
        // set show all handle button
        if (visible) {
            UIUtils.showPanel(getContext(), mFooterShowAllHandle, true);
            UIUtils.showPanel(getContext(), mFooterCloseAllHandle, true);
        }
        else {
            UIUtils.hidePanel(getContext(), mFooterShowAllHandle, true);
            UIUtils.hidePanel(getContext(), mFooterCloseAllHandle, true);
        }
    }

    public void updatePanelHandleVisibility() {
        // check spec footer panels
        boolean locPanel = (mLocationPanel != null &&
                            getLocationInfoPanel().getVisibility() == View.VISIBLE) ? true : false;
        boolean altPanel = (mAltitudePanel != null &&
                            getAltitudeInfoPanel().getVisibility() == View.VISIBLE) ? true : false;
        boolean waypointPanel = (mWaypointGuidanceInfoPanel != null &&
                                 getWaypointGuidanceInfoPanel().getVisibility() == View.VISIBLE) ? true : false;
        // show or hide panel handles
        showHidePanelHandles(locPanel, altPanel, waypointPanel);
    }

    //============================================================================================

    public void updateContent(Object... params) {
        // Every panel gets the same params and is inflated first if needed.
        getLocationInfoPanel().updateInfo(params);
        getAltitudeInfoPanel().updateInfo(params);
        getWaypointGuidanceInfoPanel().updateInfo(params);
    }

    /**
     * Guidance data is given to the waypoint panel before it is shown; only that panel is shown
     * with delay set, and nothing happens without a last known location.
     */
    public void startWaypointGuidance(MapDownloadInfo mapDownloadInfo) {
        if (ApplicationUtils.getLastKnownLocation(mMapFragment.getActivity()) != null)
        {
            getWaypointGuidanceInfoPanel().startWaypointGuidance(mapDownloadInfo);
            boolean locPanel = UIUtils.showHidePanel(getLocationInfoPanel(),
                                                     "global.locpanel.show",
                                                     true, false, true, mMapFragment);
            boolean altPanel = UIUtils.showHidePanel(getAltitudeInfoPanel(),
                                                     "global.altpanel.show",
                                                     true, false, true, mMapFragment);
            boolean waypointPanel = UIUtils.showHidePanel(getWaypointGuidanceInfoPanel(),
                                                          "global.waypointguidancepanel.show",
                                                          true, true, true, mMapFragment);
            // show or hide panel handles
            showHidePanelHandles(locPanel, altPanel, waypointPanel);
            // send hide panels msg
            mMapFragment.sendHidePanelsMsg(true);
        }
    }

    public void endWaypointGuidance() {
        // Stops guidance and hides the waypoint panel with delay; the handles are not recomputed
        // here, which updatePanelHandleVisibility can do.
        getWaypointGuidanceInfoPanel().endWaypointGuidance();
        UIUtils.showHidePanel(getWaypointGuidanceInfoPanel(),
                              "global.waypointguidancepanel.show",
                              false, true, true, mMapFragment);
    }

    //============================================================================================

    public int getInfoPanelHeight() {
        // Sums the current heights of inflated, visible panels plus half the show-all handle
        // height and 4 px; e.g. panels of 60 and 80 with a 40 px handle give 164. Heights are 0
        // until laid out.
        int h = 0;
        // add info panels heights
        if (mLocationPanel != null && mLocationPanel.getVisibility() == View.VISIBLE) {
            h += mLocationPanel.getHeight();
        }
        if (mAltitudePanel != null && mAltitudePanel.getVisibility() == View.VISIBLE) {
            h += mAltitudePanel.getHeight();
        }
        if (mWaypointGuidanceInfoPanel != null && mWaypointGuidanceInfoPanel.getVisibility() == View.VISIBLE) {
            h += mWaypointGuidanceInfoPanel.getHeight();
        }
        // add footer show/hide panel handle height
        if (mFooterShowAllHandle != null && mFooterShowAllHandle.getVisibility() == View.VISIBLE) {
            h += (mFooterShowAllHandle.getHeight() / 2) + 4;
        } 
        return h;
    }

    //============================================================================================

    private LocationInfoPanel getLocationInfoPanel() {
        // The stub is inflated only once; after inflation it is gone from the layout, so the field
        // must hold the panel for later calls.
        if (mLocationPanel == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_location_info_panel);
            stub.inflate();
            mLocationPanel = (LocationInfoPanel) findViewById(R.id.loc_info_panel);
            mLocationPanel.init(mMapFragment);
        }
        return mLocationPanel;
    }

    private AltitudeInfoPanel getAltitudeInfoPanel() {
        if (mAltitudePanel == null) {
            // Same single inflation as the location panel, using the altitude stub.
            ViewStub stub = (ViewStub) findViewById(R.id.stub_altitude_info_panel);
            stub.inflate();
            mAltitudePanel = (AltitudeInfoPanel) findViewById(R.id.alt_info_panel);
            mAltitudePanel.init(mMapFragment);
        }
        return mAltitudePanel;
    }

    private WaypointGuidanceInfoPanel getWaypointGuidanceInfoPanel() {
        if (mWaypointGuidanceInfoPanel == null) {
            // Same single inflation, using the waypoint guidance stub.
            ViewStub stub = (ViewStub) findViewById(R.id.stub_waypoint_guidance_info_panel);
            stub.inflate();
            mWaypointGuidanceInfoPanel = (WaypointGuidanceInfoPanel) findViewById(R.id.waypoint_guidance_info_panel);
            mWaypointGuidanceInfoPanel.init(mMapFragment);
        }
        return mWaypointGuidanceInfoPanel;
    }

    private void showHidePanelHandles(boolean locPanel, boolean altPanel, boolean waypointPanel) {
        // all panels are visible
        if (locPanel && altPanel && waypointPanel) {
            UIUtils.hidePanel(getContext(), mFooterShowAllHandle, true);
            UIUtils.showPanel(getContext(), mFooterCloseAllHandle, true);
        }
        // all panels are hidden
        else if (!locPanel && !altPanel && !waypointPanel) {
            UIUtils.hidePanel(getContext(), mFooterCloseAllHandle, true);
            UIUtils.showPanel(getContext(), mFooterShowAllHandle, true);
        }
        else {
            UIUtils.showPanel(getContext(), mFooterShowAllHandle, true);
            UIUtils.showPanel(getContext(), mFooterCloseAllHandle, true);
        }
    }
}
