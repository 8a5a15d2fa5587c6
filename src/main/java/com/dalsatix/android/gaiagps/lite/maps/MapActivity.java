/*
 * Hosts the map fragment declared in the activity_map layout and passes it lifecycle events,
 * dialog creation, menu preparation and selection, back-key handling and preference changes. The
 * fragment reference is looked up once in onCreate after setContentView, so every forwarding
 * method depends on onCreate having run and on the layout holding R.id.map_fragment. On
 * Honeycomb-tablet builds it also sets up the action bar and local search key mode. A flag records
 * whether the map source has been initialized, and other code reads and sets it through the
 * accessors.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.util.ActionBarHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

/**
 * Main map activity, hosts the map fragment.
 * 
 */
public class MapActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private MapFragment mMapFragment;
	
	// If true, the map source has been initialized.
	private boolean mMapSourceInited;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the app's exception handler on the UI thread. The handler that was the default
		// before this call is passed into the new one.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		// Reset on every creation, so a recreated activity starts with the map source not
		// initialized.
		mMapSourceInited = false;
		Log.d("GaiaGPS", "MapActivity:onCreate called..");
		if (ApplicationGlobals.sHoneycombTablet) {
			// On tablets, typed keys start a local search.
			this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		}
		setContentView(R.layout.activity_map);
		
		// Must come after setContentView, because the fragment only exists once the layout is
		// inflated. If this lookup returns null, every forwarding method below throws.
		mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		
		if (ApplicationGlobals.sHoneycombTablet) {
			ActionBarHelper.setupMapActionBar(this);
		}
	}	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The stored intent is replaced before forwarding, so getIntent() called from the fragment
		// returns the new intent.
		setIntent(intent);
		mMapFragment.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapFragment.onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapFragment.onActivityResumed();
	}	
	
	/**
	 * Handle alert dialogs for maps
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// No dialog is built while the activity is finishing; returning null tells the framework
		// there is none.
		if (isFinishing()) return null;
		return mMapFragment.onCreateDialog(id);
	}

    /**
     * Setup the options menu
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMapFragment.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle selection of the menu items
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	//1. try to handle here
		// Handle item selection
        switch (item.getItemId()) {
			// The action bar home button closes this activity.
			case android.R.id.home:
				finish();
				return true;
		}

    	//2. try to handle in mMapFragment
    	if (mMapFragment.onOptionsItemSelected(item)) {
            return true;
    	}
		return super.onOptionsItemSelected(item);	
    }

	/**
	 * Handle onBackPressed in the map overlays/internal activities first.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		boolean handled = false;
    		try {
    			// Any exception from the fragment's back handling is rethrown unchecked rather
    			// than swallowed. If the fragment does not handle the key, the default back
    			// behaviour runs.
    			handled = mMapFragment.onKeyDown(keyCode, event);
    		} catch (Exception e) {
    	    	throw new RuntimeException(e);
    		}
    		if (handled) {
    			return true;
    		}
    	}
		return super.onKeyDown(keyCode, event);
    }

	/**
	* Handle the search key.
	*/
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	   if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	        // The hardware search key opens the search UI, and the result of that request becomes
	        // the key's handled status.
	        return onSearchRequested();
	    } else {
	        return super.onKeyUp(keyCode, event);
	    }
    }
    

    /**
     * Handle setting changes by forwarding them to the map fragment.
     */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		mMapFragment.onSharedPreferenceChanged(sharedPreferences, key);
	}	
	
	
	public MapFragment getMapFragment() {
		return mMapFragment;
	}
	
	public boolean isMapSourceInited() {
		return mMapSourceInited;
	}

	public void setMapSourceInited(boolean mMapSourceInited) {
		this.mMapSourceInited = mMapSourceInited;
	}
	
	public boolean isActionBarVisible() {
		return ActionBarHelper.isActionBarVisible(this);
	}
	
	public void setActionBarVisible(boolean v) {
		// Visibility is only changed on tablet builds, while isActionBarVisible queries the helper
		// without this guard.
		if (ApplicationGlobals.sHoneycombTablet) {
			ActionBarHelper.setActionBarVisible(this,v);
		}
	}
	
	public void setMapSource(String mMapId) {
		ActionBarHelper.setMapSource(this,mMapId);
	}
}
