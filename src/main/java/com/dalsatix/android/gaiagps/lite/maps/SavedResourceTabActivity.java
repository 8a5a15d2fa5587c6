/*
 * Hosts the saved maps, waypoints and tracks lists as three tabs under a custom title bar, and
 * sets the window title to match the selected tab. The title bar's home button opens HomeActivity
 * and closes this screen. Help opens a web page, and refresh redraws the current tab's list while
 * showing a progress bar for one second. Options menu calls go to the current tab's activity,
 * except the action-bar home item, which finishes this one. The tab that opens first comes from
 * the "index" extra.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListActivity;
import com.dalsatix.android.gaiagps.lite.util.ActionBarHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

public class SavedResourceTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saved_resources);

        final TabHost tabHost = getTabHost();

        final String mapTabTitle = getString(R.string.label_maps);
        // The tab tags are the localized labels, and onTabChanged compares against these same
        // strings.
        tabHost.addTab(tabHost.newTabSpec(mapTabTitle)
                .setIndicator(buildIndicator(mapTabTitle))
                .setContent(new Intent(this, SavedMapsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        final String waypointTabTitle = getString(R.string.label_waypoints);
        tabHost.addTab(tabHost.newTabSpec(waypointTabTitle)
                .setIndicator(buildIndicator(waypointTabTitle))
                .setContent(new Intent(this, SavedWaypointsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        final String tracksTabTitle = getString(R.string.label_tracks);
        tabHost.addTab(tabHost.newTabSpec(tracksTabTitle)
                .setIndicator(buildIndicator(tracksTabTitle))
                .setContent(new Intent(this, SavedTracksListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String name) {

                // The title is set only when the tab changes, so the initial tab's title is
                // handled separately below.
                if (mapTabTitle.equals(name)) {
                    setTitle(R.string.title_saved_map);
                } else if (waypointTabTitle.equals(name)) {
                    setTitle(R.string.title_saved_waypoint);
                } else if (tracksTabTitle.equals(name)) {
                    setTitle(R.string.title_saved_track);
                }
            }
        });

        final TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_container);
        titleBarView.getButtonHome().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getBaseContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        titleBarView.getButtonHelp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
                startActivity(intent);
            }
        });
        titleBarView.getButtonRefresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh the current list view.
                ViewGroup currentView = (ViewGroup) tabHost.getCurrentView();
                // Expects each tab's content to hold a ListView with the id android.R.id.list,
                // which is the layout a ListActivity uses.
                ListView listView = (ListView) currentView.findViewById(android.R.id.list);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                titleBarView.showProgressBar(true);
                // The bar is hidden after a fixed 1000 ms, not when any work finishes.
                titleBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleBarView.showProgressBar(false);
                    }
                }, 1000);
            }
        });

        titleBarView.setTitle(R.string.title_saved);

        // Select the tab requested by the caller.
        int lastSelectedTabIndex = getIntent().getIntExtra("index", 0);
        tabHost.setCurrentTab(lastSelectedTabIndex);
        // Selecting tab 0 while it is already current fires no change event, so the maps title is
        // set here by hand. Other indexes get their title from the listener.
        if (tabHost.getCurrentTab() == 0) {
            setTitle(R.string.title_saved_map);
        }

        // Set up the ad view.
        UIUtils.setupAdView(this);

        if (ApplicationGlobals.sHoneycombTablet) {
            ActionBarHelper.setupStandardActionBar(this);
        }
    }

    /**
     * Inflated against the tab widget so it gets that parent's layout params, but not attached;
     * addTab attaches it.
     */
    private View buildIndicator(String label) {
        final TextView indicator = (TextView) getLayoutInflater().inflate(
                R.layout.common_tab_indicator,
                getTabWidget(),
                false);

        indicator.setText(label);
        indicator.setTextColor(Color.BLACK);
        return indicator;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationUtils.postOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationUtils.postOnResume(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu shown belongs to the current tab's activity, which clears and rebuilds it on
        // each call.
        return getCurrentActivity().onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {

            // The action-bar home item closes this screen; every other item is handled by the
            // current tab's activity.
            case android.R.id.home:
                finish();
                consumed = true;
                break;

            default:
                consumed = getCurrentActivity().onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
