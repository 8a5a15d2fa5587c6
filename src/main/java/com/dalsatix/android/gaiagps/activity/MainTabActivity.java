/*
 * Hosts a map tab and a saved-maps tab, each running its own activity, and publishes the tab
 * widget through a static weak reference that getTabWidgetInstance reads. onCreate replaces any
 * earlier reference with this instance's widget. onDestroy drops the reference only while it still
 * points at that widget, so an older instance being destroyed leaves a newer instance's reference
 * in place.
 */
package com.dalsatix.android.gaiagps.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.MapActivity;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;

import java.lang.ref.WeakReference;

public class MainTabActivity extends TabActivity {
	
	/**
	 * Weak, so this static field does not keep a destroyed activity's widget alive.
	 */
	private static WeakReference<TabWidget> sTabWidgetRef;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TabHost tabHost = getTabHost();

		String mapTabTitle = getString(R.string.title_map_activity);
		tabHost.addTab(tabHost.newTabSpec(mapTabTitle)
				.setIndicator(mapTabTitle, getResources().getDrawable(R.drawable.ic_tab_map))
				.setContent(new Intent(this, MapActivity.class)));
		
        String savedListTabTitle = getString(R.string.title_saved_list);
        tabHost.addTab(tabHost.newTabSpec(savedListTabTitle)
				.setIndicator(savedListTabTitle, getResources().getDrawable(R.drawable.ic_tab_saved))
				.setContent(new Intent(this, SavedMapsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        
        if( sTabWidgetRef != null ) sTabWidgetRef.clear();
        sTabWidgetRef = new WeakReference<TabWidget>(tabHost.getTabWidget());
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if it still holds this instance's tab widget. After that,
		// getTabWidgetInstance returns null.
		if( sTabWidgetRef != null && sTabWidgetRef.get() == getTabWidget() ) {
			sTabWidgetRef.clear();
			sTabWidgetRef = null;
		}
		super.onDestroy();
	}

	/**
	 * Tab widget can be null if this activity has not yet started, so use with care.
	 */
	static public TabWidget getTabWidgetInstance() {
		// Null before any onCreate, after a matching onDestroy, or once the widget has been
		// garbage-collected.
		return sTabWidgetRef != null ? sTabWidgetRef.get() : null;
	}
}
