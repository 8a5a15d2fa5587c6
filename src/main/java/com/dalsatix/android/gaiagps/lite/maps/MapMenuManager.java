/*
 * Inflates the map options menu once, caches its items, and keeps their visibility in step with
 * state read from the map fragment and from static fields in ApplicationGlobals.
 * onPrepareOptionsMenu must run first: it stores the menu and, through the prepare helpers, looks
 * up each item the first time it is needed; onOptionsItemSelected, isFollowMeEnabled and the
 * setters then use those cached items. Many items come in on/off pairs, where the visible item
 * shows the current state and selecting it switches to the other state. On tablet builds most
 * items are refreshed on every prepare, while the recording and download items are refreshed on
 * all builds.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import android.view.Menu;
import android.view.MenuItem;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchProviderFactory;
import com.dalsatix.android.gaiagps.lite.maps.view.WaypointOverlay;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

/**
 * Convenience class to manage menu related stuff.
 */
public class MapMenuManager {

	// Map fragment
	private MapFragment mMapFragmet; 	

	// Map menu object
	private Menu mMenu; 
	
	// GPS menu items
	private MenuItem mGPSOn;
	private MenuItem mGPSOff;
	
	// Clear map menu item
	private MenuItem mClearMap;
	
	// Download menu item
	private MenuItem mDownloadMenu;
	
	// App Mode items
	private MenuItem mAppModeOnline;
	private MenuItem mAppModeOffline;
	private MenuItem mAppModeOfflineText;

	// Follow me menu items
	private MenuItem mFollowMeOn;
	private MenuItem mFollowMeOff;

	// Waypoints items
	private MenuItem mAutoWaypointModeOn;
	private MenuItem mAutoWaypointModeOff;

	// POI menu items/group
	private MenuItem mPOIOptions;
	private MenuItem mShowPOINone;
	private MenuItem mShowPOIAll;
	private MenuItem mShowPOISelected;

	// Tracking recording menu items
	private MenuItem mStartRecording;
	private MenuItem mStopRecording;
	
	// Filter menu
	private MenuItem mFilterOptions;
	private MenuItem mShowFilterNone;
	
	public MapMenuManager(MapFragment mapFragment) {
		mMapFragmet = mapFragment;
	}
	
	/**
	 * Setup the options menu
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflation happens only on the first call. Later calls refresh the items of the stored
		// mMenu, and the menu argument is not inflated again.
		if (mMenu == null) {
			mMapFragmet.getActivity().getMenuInflater().inflate(R.menu.map_menu, menu);
			mMenu = menu;
			
		}
		
		if (mMenu != null) {
			// Follow me menu item
			if(ApplicationGlobals.sHoneycombTablet) {
				// Each tablet-only helper both caches its items and sets their visibility, so on
				// other builds those fields stay null.
				prepareFollowMeMenuItem(mMenu);
			}
			
			// GPS menu item
			if(ApplicationGlobals.sHoneycombTablet){
				prepareGPSMenuItem(mMenu);
			}
			
			// Waypoint menu item
			if(ApplicationGlobals.sHoneycombTablet){
				prepareAutoWaypointModeMenuItem(mMenu);
			}
			
			// POI options menu item
			if(ApplicationGlobals.sHoneycombTablet) {
				preparePOIMenuItem(mMenu);
			}
			
			// Clear map menu item
			if(ApplicationGlobals.sHoneycombTablet && mMapFragmet.getMapComponent() != null) {
				// The clear-map item is only refreshed once the fragment has a map component.
				prepareClearMap(mMenu);
			}
			// App mode menu item
			if(ApplicationGlobals.sHoneycombTablet) {
				prepareAppModeMenuItem(mMenu);
			}
			// Filter menu item
			if(ApplicationGlobals.sHoneycombTablet) {
				prepareFilterMenuItem(mMenu);
			}
			
			// Tracking recording menu item
			prepareTrackingMenuItem(mMenu);
			
			// Download menu item
			prepareDownloadMenuItem(mMenu);
		}
		
		// Always true, so the menu is always displayed.
		return true;
	}

    /**
     * Handle selection of the menu items
     */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true; only the default branch clears it, so every id listed below counts as
		// handled.
		boolean handled = true;
		
		// Handle item selection
		switch (item.getItemId()) { 
			// GPS
			case R.id.menu_gps_on:
				// Turn the gps off and disable follow-me
				ApplicationUtils.stopLocationSource(mMapFragmet);
				mMapFragmet.hideMessagePanel();
				mGPSOn.setVisible(false);
				mGPSOff.setVisible(true);	
				
				if (mMapFragmet.isFollowMeEnabled()) {
					mMapFragmet.disableFollowMe();
				}
				prepareFollowMeMenuItem(mMenu);
				break;
			case R.id.menu_gps_off:
				// Turn the gps on
				ApplicationUtils.startLocationSource(mMapFragmet);
				// After location starts, the fragment checks the GPS provider.
				mMapFragmet.checkGPSProvider();	
				mGPSOff.setVisible(false);
				mGPSOn.setVisible(true);
				break;
			// Search
			case R.id.menu_search:
				mMapFragmet.getActivity().onSearchRequested();
				break;
			// Location tracking
			case R.id.menu_start_recording:
				mMapFragmet.getMapTrackingManager().startRecording();
				// The start/stop pair flips right away instead of waiting for the next prepare
				// call.
				setTrackRecordingEnabled(true);
				break;
			case R.id.menu_stop_recording:
				// This only opens the title dialog, and the items switch back to Start
				// immediately.
				mMapFragmet.getActivity().showDialog(MapFragment.DIALOG_TRACKS_ENTER_TITLE);
				setTrackRecordingEnabled(false);
				break;
			// My location
			case R.id.menu_mylocation:
				mMapFragmet.getMyLocation();
				break;
			// Download
			case R.id.menu_download:
				// Download needs both a network and an SD card. The network is checked first, and
				// each failure shows its own dialog.
				if (ApplicationUtils.isNetworkAvailable(mMapFragmet.getActivity().getBaseContext())) {
					if (ApplicationUtils.isSDCardAvailable()){
						mMapFragmet.setDownloadOverlayVisible(true);
						mMapFragmet.setFullScreen(true);
					} else {
						mMapFragmet.getActivity().showDialog(MapFragment.DIALOG_SDCARD_NOT_AVAILABLE);
					}
				} else {
					mMapFragmet.getActivity().showDialog(MapFragment.DIALOG_NO_INTERNET_DOWNLOAD);
				}
				break;
			// App mode
			case R.id.menu_app_mode_online:
			// Both online ids are handled the same way.
			case R.id.menu_app_mode_online_text:
				mMapFragmet.setOfflineMode(false);
				mAppModeOnline.setVisible(false);
				mAppModeOffline.setVisible(true);
				// setupOfflineText reads ApplicationGlobals.sOfflineMode, so the offline label
				// shows whatever value setOfflineMode left in that field.
				setupOfflineText();
				break;
			case R.id.menu_app_mode_offline:
				mMapFragmet.setOfflineMode(true);
				mAppModeOnline.setVisible(true);
				mAppModeOffline.setVisible(false);
				setupOfflineText();
				break;
			// Follow me item menu
			case R.id.menu_follow_me_on:
				// Follow-me items are not flipped here; their state is set through
				// setFollowMeEnabled or the next prepare call.
				mMapFragmet.disableFollowMe();
				break;
			case R.id.menu_follow_me_off:
				mMapFragmet.enableFollowMe();
				break;
			// Waypoint options menu
			case R.id.menu_waypoint_options:
				// Opening the waypoint submenu refreshes the auto-mode pair from
				// ApplicationGlobals.sWaypointsVisible.
				prepareAutoWaypointModeMenuItem(mMenu);
				break;
			case R.id.menu_waypoints_drop_pin:
				mMapFragmet.showWaypointOverlay(WaypointOverlay.OPTION_DROP_PIN);
				break;
			case R.id.menu_waypoints_drop_pin_near_me:
				mMapFragmet.showWaypointOverlay(WaypointOverlay.OPTION_DROP_PIN_NEAR_ME);
				break;
			case R.id.menu_waypoints_drop_pin_save_my_location:
				mMapFragmet.showWaypointOverlay(WaypointOverlay.OPTION_DROP_PIN_SAVE_MY_LOCATION);
				break;
			case R.id.menu_waypoints_auto_mode_on:
				mMapFragmet.setWaypointsAutoMode(true);
				mAutoWaypointModeOn.setVisible(false);
				mAutoWaypointModeOff.setVisible(true);
				break;
			case R.id.menu_waypoints_auto_mode_off:	
				mMapFragmet.setWaypointsAutoMode(false);
				mAutoWaypointModeOn.setVisible(true);
				mAutoWaypointModeOff.setVisible(false);
				break;
			// POI options menu
			case R.id.menu_poi_options:
				preparePOIMenuItem(mMenu);
				break;
			case R.id.menu_poi_show_all:
				// The selection is replaced with every option value. For example, values {"a","b"}
				// give a selection of {"a","b"}. If there are no values, the single entry "0" is
				// stored, so the selection is still non-empty.
				ApplicationGlobals.sPOIOptionsSelected.clear();
				CharSequence[] vals = ApplicationGlobals.sPOIOptionValues;
				if(vals.length != 0) {
					for(CharSequence c : vals) ApplicationGlobals.sPOIOptionsSelected.add(c.toString());
				} else {
					ApplicationGlobals.sPOIOptionsSelected.add("0");
				}
				mMapFragmet.refreshPOIS();	
				break;
			case R.id.menu_poi_select:
				mMapFragmet.getActivity().showDialog(MapFragment.DIALOG_POI_SELECTION);
				break;
			case R.id.menu_poi_hide_all:
				ApplicationGlobals.sPOIOptionsSelected.clear();
				mMapFragmet.refreshPOIS();	
				break;
			// Filter options menu
			case R.id.menu_filters_image:
				mMapFragmet.getActivity().showDialog(MapFragment.DIALOG_IMAGE_FILTER_SELECTION);
				break;	
			case R.id.menu_filters_remove_all:
				// -1 is the no-filter value, which prepareFilterMenuItem also checks.
				mMapFragmet.applyImageFilter(-1,true);
				mMapFragmet.refreshMap();
				break;
			case R.id.menu_measure_distance:
				mMapFragmet.setFullScreen(true);
				mMapFragmet.setMeasureDistanceOverlayVisible(true);
				break;
			case R.id.menu_clear_map:
				mMapFragmet.clearMap();
				break;	
			case R.id.menu_reload_map:
				mMapFragmet.refreshMap();
				break;	
			default:
				handled = false;
		}
		return handled;
	}

	public boolean isFollowMeEnabled() {
		// Follow-me state is read from the visibility of the on item, so it reflects the last
		// setFollowMeEnabled call and needs that item to have been looked up.
		return mFollowMeOn.isVisible();
	}
	
	public void setFollowMeEnabled(boolean enabled) {
		mFollowMeOn.setVisible(enabled);
		mFollowMeOff.setVisible(!enabled);
	}

	/**
	 * Handle the visibility of the action bar elements when recording a track/not recording a track.
	 */
	public void setTrackRecordingEnabled(boolean isRecording) {
		mStartRecording.setVisible(!isRecording);
		mStopRecording.setVisible(isRecording);
	}

	/**
	 * Preparing tracking menu items
	 */
	private void prepareTrackingMenuItem(Menu menu) {
		// Items are looked up only once and then reused on later prepares.
		if (mStartRecording == null) {
			mStartRecording = menu.findItem(R.id.menu_start_recording);
		}
		if (mStopRecording == null) {
			mStopRecording = menu.findItem(R.id.menu_stop_recording);
		}
		
		boolean isRecording = mMapFragmet.isRecording();
		setTrackRecordingEnabled(isRecording);
	}
	
	/**
	 * Preparing follow menu items
	 */
	private void prepareFollowMeMenuItem(Menu menu) {
		if (mFollowMeOn == null) {
			mFollowMeOn = menu.findItem(R.id.menu_follow_me_on);
		}
		if (mFollowMeOff == null) {
			mFollowMeOff = menu.findItem(R.id.menu_follow_me_off);
		}
		
		// A user-paused location forces follow-me off, whatever the preference says.
		if (ApplicationUtils.isLocationPausedByUser(mMapFragmet.getActivity())) {
			setFollowMeEnabled(false);
		} else {
			boolean enabled = mMapFragmet.isFollowMePrefEnabled();
			setFollowMeEnabled(enabled);
		}
	}	
	
	/**
	 * Prepare GPS menu items
	 */
	private void prepareGPSMenuItem(Menu menu) {
		if (mGPSOn == null) {
			mGPSOn = menu.findItem(R.id.menu_gps_on);
		}
		if (mGPSOff == null) {
			mGPSOff = menu.findItem(R.id.menu_gps_off);
		}
		// Both items are shown first, then the one that doesn't match the location state is
		// hidden. For example, with location running and GPS enabled, only gps_on stays visible.
		// If GPS is disabled in the system, both are hidden.
		mGPSOn.setVisible(true);
		mGPSOff.setVisible(true);
		if (!ApplicationUtils.isLocationPausedByUser(mMapFragmet)) {
			mGPSOff.setVisible(false);
		} else {
			mGPSOn.setVisible(false);
		}
		
		if (!ApplicationUtils.isGPSEnabled(ApplicationGlobals.sContext)) {
			mGPSOn.setVisible(false);
			mGPSOff.setVisible(false);
		}
	}
	
	/**
	 * Checking state of waypoint menu items
	 */
	private void prepareAutoWaypointModeMenuItem(Menu menu) {
		if (mAutoWaypointModeOn == null) {
			mAutoWaypointModeOn = menu.findItem(R.id.menu_waypoints_auto_mode_on);
		}
		if (mAutoWaypointModeOff == null) {
			mAutoWaypointModeOff = menu.findItem(R.id.menu_waypoints_auto_mode_off);
		}
		
		// When waypoints are visible the Off item shows; otherwise the On item does.
		mAutoWaypointModeOn.setVisible(!ApplicationGlobals.sWaypointsVisible);
		mAutoWaypointModeOff.setVisible(ApplicationGlobals.sWaypointsVisible);
	}
	
	/**
	 * Preparing the poi menu items
	 */
	private void preparePOIMenuItem(Menu menu) {
		// The provider check runs only on the first call. If no providers exist, the whole POI
		// menu is hidden and the sub-items are not looked up on that call.
		if (mPOIOptions == null) {
			mPOIOptions = menu.findItem(R.id.menu_poi_options);		
			// Check if we should show the poi menu at all
			if (POISearchProviderFactory.getSearchProviders(mMapFragmet.getActivity().getBaseContext()).isEmpty()) {
				mPOIOptions.setVisible(false);
				return;
			}
		}
		
		
		if (mShowPOIAll == null) {
			mShowPOIAll = menu.findItem(R.id.menu_poi_show_all);
		}
		if (mShowPOISelected == null) {
			mShowPOISelected = menu.findItem(R.id.menu_poi_select);
		}
		if (mShowPOINone == null) {
			mShowPOINone = menu.findItem(R.id.menu_poi_hide_all);
		}
		
	
		// With no POI options available, the select item is hidden.
		if (ApplicationGlobals.sPOIOptions.length == 0) {
			mShowPOISelected.setVisible(false);
		}
		int selectedSize = ApplicationGlobals.sPOIOptionsSelected.size();
		int availableSize = ApplicationGlobals.sPOIOptions.length;
		// Examples for the branches below: with 0 options and the selection {"0"} (size 1),
		// show-all is hidden and hide-all is shown. With 3 options and 2 selected, both items are
		// shown. With 3 selected, only hide-all is shown. With none selected, only show-all is
		// shown.
		if (availableSize == 0) {
			mShowPOIAll.setVisible(selectedSize == 0);
			mShowPOINone.setVisible(selectedSize != 0);
		} else {
			mShowPOIAll.setVisible(!(selectedSize == availableSize) || selectedSize == 0);
			mShowPOINone.setVisible(selectedSize != 0);
		}
	}
	
	/**
	 * Preparing the app mode menu item
	 */
	private void prepareAppModeMenuItem(Menu menu) {
		if (mAppModeOnline == null) {
			mAppModeOnline = menu.findItem(R.id.menu_app_mode_online);
		}
		if (mAppModeOffline == null) {
			mAppModeOffline = menu.findItem(R.id.menu_app_mode_offline);
		}	
		boolean offline = ApplicationGlobals.sOfflineMode;
		// The online item is shown while offline, so selecting it switches the mode.
		mAppModeOnline.setVisible(offline);
		mAppModeOffline.setVisible(!offline);
		setupOfflineText();
	}
	
	/**
	 * Setup the offline text for tablets. 
	 */
	private void setupOfflineText() {
		// The offline label is only handled on tablets, and it is looked up from mMenu, so the
		// menu must already be stored.
		if (ApplicationGlobals.sHoneycombTablet) {
			if (mAppModeOfflineText == null) {
				mAppModeOfflineText = mMenu.findItem(R.id.menu_offline_text);
			}
			if (ApplicationGlobals.sOfflineMode) {
				mAppModeOfflineText.setVisible(true);
			} else {
				mAppModeOfflineText.setVisible(false);
			}
		}
	}
	
	/**
	 * Preparing the clear map menu item
	 */
	private void prepareClearMap(Menu menu) {
		if (mClearMap == null) {
			mClearMap = menu.findItem(R.id.menu_clear_map);
		}
		// Clear map is shown only while places are visible on the map.
		mClearMap.setVisible(mMapFragmet.arePlacesVisibleOnMap());
	}	
	
	/**
	 * Preparing the download menu item state
	 */
	private void prepareDownloadMenuItem(Menu menu) {
		if (mDownloadMenu == null) {
			mDownloadMenu = menu.findItem(R.id.menu_download);
		}
		// On tablets the download item is hidden when download isn't allowed; on other builds it
		// stays visible but is disabled.
		if (ApplicationGlobals.sHoneycombTablet) {
			mDownloadMenu.setVisible(mMapFragmet.isDownloadAllowed());
		} else {
			mDownloadMenu.setEnabled(mMapFragmet.isDownloadAllowed());
		}
	}
	

	/**
	 * Preparing the filters menu item
	 */
	private void prepareFilterMenuItem(Menu menu) {
		if (mFilterOptions == null) {
			mFilterOptions = menu.findItem(R.id.menu_filters_image);
		}
		if (mShowFilterNone == null) {
			mShowFilterNone = menu.findItem(R.id.menu_filters_remove_all);
		}
		
		mFilterOptions.setVisible(true);
		mShowFilterNone.setVisible(true);
		
		// -1 means no filter is applied, so there is nothing to remove and the remove-all item is
		// hidden.
		if (ApplicationGlobals.sImageFilter == -1) {
			mShowFilterNone.setVisible(false);
		}
	}

}
