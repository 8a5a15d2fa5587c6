package com.dalsatix.android.gaiagps.lite.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;

/**
 * The action bar of the tablet screens (ApplicationGlobals.sHoneycombTablet); the phone screens
 * use TitleBarView instead.
 */
public class ActionBarHelper {

    private ActionBarHelper() { }

    /** Must run before the activity's content is set. */
    public static void requestActionBarFeature(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }

    /** Screens reached from home: the app icon goes up (android.R.id.home). */
    public static void setupStandardActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public static void setupHomeActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * The map sources as list navigation; choosing one switches the map to it. The first callback
     * comes from setting the list up and is ignored.
     */
    public static void setupMapActionBar(final MapActivity activity) {
        final String[] values = MapSourceFactory.getMapSourceValues(activity);
        SpinnerAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item,
                MapSourceFactory.getMapSourceDisplayNames(activity));
        ActionBar actionBar = activity.getActionBar();
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int position, long itemId) {
                if (!activity.isMapSourceInited()) {
                    activity.setMapSourceInited(true);
                } else {
                    activity.getMapFragment().setupNewMapSource(values, values[position]);
                }
                return true;
            }
        });
    }

    public static boolean isActionBarVisible(Activity activity) {
        return activity.getActionBar().isShowing();
    }

    public static void setActionBarVisible(Activity activity, boolean visible) {
        if (visible)
            activity.getActionBar().show();
        else
            activity.getActionBar().hide();
    }

    /** Selects the navigation item of that map source id, unless it is selected already. */
    public static void setMapSource(Activity activity, String mapId) {
        String[] values = MapSourceFactory.getMapSourceValues(activity);
        ActionBar actionBar = activity.getActionBar();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(mapId) && actionBar.getSelectedNavigationIndex() != i)
                actionBar.setSelectedNavigationItem(i);
        }
    }
}
