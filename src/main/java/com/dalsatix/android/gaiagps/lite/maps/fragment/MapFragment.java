/*
 * Runs the main map screen: it builds the map component, view, caches and location source,
 * restores the last position, and shows saved maps, waypoints, tracks, search results and online
 * POIs. Startup is deferred: onActivityResumed finds no map component on its first call and queues
 * initMapComponents on the ActivityHandler, which builds everything and then calls
 * onActivityResumed again. Most work that must run later, be debounced or be repeated goes through
 * ActivityHandler messages, which onActivityPaused clears. State is shared through
 * ApplicationGlobals, shared preferences and the hosting activity's intent extras, which record
 * the saved map, waypoint and track being shown. Dialogs are built by id in onCreateDialog and
 * opened through the activity's showDialog/removeDialog calls.
 */
package com.dalsatix.android.gaiagps.lite.maps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.cache.Cache;
import com.renvinor.cache.CachingChain;
import com.renvinor.cache.MemoryCache;
import com.renvinor.components.Line;
import com.renvinor.components.MapPos;
import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;
import com.renvinor.components.ZoomRange;
import com.renvinor.controls.AndroidKeysHandler;
import com.renvinor.core.MappingCore;
import com.renvinor.fs.AndroidFileSystem;
import com.renvinor.listeners.DelayedMapListener;
import com.renvinor.location.LocationMarker;
import com.renvinor.location.LocationSource;
import com.renvinor.location.RenvinorLocationMarker;
import com.renvinor.location.providers.AndroidGPSProvider;
import com.renvinor.task.TasksRunner;
import com.renvinor.ui.DefaultZoomIndicator;
import com.renvinor.ui.EventDrivenPanning;
import com.renvinor.ui.NightModeImageProcessor;
import com.renvinor.utils.Utils;
import com.dalsatix.android.gaiagps.lite.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.fragment.AbstractFragment;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.MapMenuManager;
import com.dalsatix.android.gaiagps.lite.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadMigrator;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.BaloonPopupView;
import com.dalsatix.android.gaiagps.lite.maps.poi.DialogPopupView;
import com.dalsatix.android.gaiagps.lite.maps.poi.IPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.IPOISearchProvider;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPopupBuilder;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchProviderFactory;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchTask;
import com.dalsatix.android.gaiagps.lite.maps.search.MapSearchSuggestionProvider;
import com.dalsatix.android.gaiagps.lite.maps.search.MapSearchTask;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.tracks.ChartActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.MapTrackingManager;
import com.dalsatix.android.gaiagps.lite.maps.tracks.StatsActivity;
import com.dalsatix.android.gaiagps.lite.maps.util.CompassUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.ContrastImageProcessor;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomGPSProvider;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomMapComponent;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.WaypointProvider;
import com.dalsatix.android.gaiagps.lite.maps.view.CompassView;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomMapView;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomPlaceIcon;
import com.dalsatix.android.gaiagps.lite.maps.view.DownloadOverlay;
import com.dalsatix.android.gaiagps.lite.maps.view.FooterOverlay;
import com.dalsatix.android.gaiagps.lite.maps.view.MapZoomControls;
import com.dalsatix.android.gaiagps.lite.maps.view.MeasureDistanceOverlay;
import com.dalsatix.android.gaiagps.lite.maps.view.WaypointOverlay;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as a listener on the application's shared GPS provider in registerReceivers and
 * unregistered in unregisterReceivers, so onStatusChanged, onLocationChanged and the provider
 * callbacks at the end of the class arrive only between resume and pause.
 */
public class MapFragment extends AbstractFragment
	implements CustomGPSProvider.CustomGPSProviderListener {

	/**
	 * Dialog ids passed to the activity's showDialog and resolved in onCreateDialog; each must be
	 * distinct, because a repeated id would make onCreateDialog build the wrong dialog.
	 */
	private static final int DIALOG_PROGRESS = 119;
	private static final int DIALOG_CLEARING_CACHE = 102;
	private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE = 107;
	
	public static final int DIALOG_DOWNLOAD_ENTER_TITLE = 104;
	public static final int DIALOG_MAX_ALLOWED_DOWNLOAD = 103;
	public static final int DIALOG_NO_INTERNET_CACHE_ONLY = 105;
	public static final int DIALOG_NO_INTERNET_DOWNLOAD = 106;
	public static final int DIALOG_SDCARD_NOT_AVAILABLE = 111;
	public static final int DIALOG_POI_POPUP = 120;
	public static final int DIALOG_MAP_SOURCE = 112;
	public static final int DIALOG_DOWNLOAD_WAYPOINT_DUPLICATE_TITLE = 113;
	public static final int DIALOG_CREATE_WAYPOINT = 114;
	public static final int DIALOG_MIGRATING_DATABASE = 115;
	public static final int DIALOG_TRACKS_ENTER_TITLE = 116;
	public static final int DIALOG_TRACKS_DUPLICATE_TITLE = 117;
	public static final int DIALOG_MORE_OPTIONS = 118;
	public static final int DIALOG_POI_SELECTION = 123;
	public static final int DIALOG_POI_MORE_OPTIONS = 124;
	public static final int DIALOG_IMAGE_FILTER_SELECTION= 125;
	public static final int DIALOG_EDIT_TITLE_WAYPOINT= 126;

    private MapTouchListener mMapTouchListener;
    private CustomMapView mMapView;
    private FrameLayout mMapLayoutView;
    private View mFullScreenView;
    private View mMessagePanel;
    private TextView mMessageTextView;
    private ProgressBar mProgressBar;
    private View mSearchPanel;
    private DownloadOverlay mDownloadOverlay;
    private MeasureDistanceOverlay mMeasureDistanceOverlay;
    private WaypointOverlay mWaypointOverlay;
    private Button mTrackLocButtonEnabled;
    private Button mTrackLocButtonDisabled;
    private AndroidKeysHandler mControlKeysHandler;
    private Vibrator mVibrator;
    private PowerManager.WakeLock mWakeLock;
    private View mButtonBarPanel;
    private ImageButton mButtonBarHandle;
    private FooterOverlay mFooterOverlay;
    private MapZoomControls mZoomControls;
    private LocationMarker mDummyLocationMarker;
    private MemoryCache mMemoryCache;
    private FastAndroidFileSystemCache mFileSystemCache;
    private CompassView mCompassView;
    private ImageButton mTracksStatsButton;
    private ImageButton mTracksGraphButton;
	private MapSearchTask mSearchTask;
	private MapTrackingManager mMapTrackingManager;
	private MapMenuManager mMenuManager;
	/**
	 * Either the application's shared GPS provider or a CellLocationProvider used as a fallback;
	 * onLocationChanged switches it to the GPS provider on the first GPS fix.
	 */
	LocationSource mActiveLocationSource;
	/**
	 * One-shot "centre on me" request: while true, isCenterMyLocation makes the next location fix
	 * recentre the map even when follow-me is off.
	 */
	private boolean mGetMyLocation;
	private Track mTrack;
	/**
	 * Set before this screen opens the stats, chart or a search suggestion, so the next pause and
	 * resume skip the tracking manager's onPause/onResume; onActivityResumed clears it.
	 */
	private boolean mInternalForward;
	/**
	 * Zoom seen by the last MESSAGE_MAP_MOVED; -1 until the first one, so no zoom-level toast
	 * appears for the initial zoom.
	 */
	private int mLastZoom = -1;
	private BaloonPopupView mBaloonPopupView;
	private IntentFilter mActivityIntentFilter;
	ActivityHandler mActivityHandler = new ActivityHandler();
	/**
	 * Set around programmatic zoom changes so the map-moved path skips the zoom toast, the
	 * auto-waypoint fetch and the POI query.
	 */
	private boolean mIgnoreZoom;
	private boolean mIgnoreMapMove;
	private MapDownloadInfo mMapDownloadInfo;
	/**
	 * Set during initSavedState so that onActivityResumed shows the loading view and posts
	 * MESSAGE_SHOW_WAYPOINT or MESSAGE_SHOW_TRACK once the map is running.
	 */
	private boolean mShowWaypointLoading;
	private boolean mShowTrackLoading;
	private ImageView mMapImageOverlayView;
	/**
	 * Zoom and centre of the last POI search batch; MESSAGE_MAP_MOVED_GET_POI compares against
	 * them to skip a repeat search, and a failed batch resets them.
	 */
	private int mLastPOIZoom = -1;
	private WgsPoint mLastPOIMiddlePoint = null;
	/**
	 * Dialog id that the waypoint duplicate-title error dialog receives as its last argument when
	 * it is built.
	 */
	private int nextDialogId = -1;
	private TitleBarView mTitleBarView;
	CustomMapComponent mMapComponent;
	IMapSource mMapSource;
	/**
	 * Place whose popup or options dialog is open; the dialog builders read it and clear it once
	 * an action is done.
	 */
	private Place mCurrentPlace;
	/**
	 * Guidance line and pin from setupWaypointGuidance; a non-null line also makes
	 * isShowingSavedWaypoints return true.
	 */
	private Line mWaypointGuidanceLine;
	private Place mWaypointGuidancePlace;
	private List<IPOISearchProvider> mPOISearchProviders;
	/**
	 * Waypoint record being shown or guided to, loaded from the intent's "id.waypoint" or built
	 * from a tapped place.
	 */
	private MapDownloadInfo mWaypointDownloadInfo;

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Wraps the current thread's existing default handler, so uncaught exceptions reach
		// ExceptionHandler before the previous handler.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));				
		Log.d("GaiaGPS", "MapActivity:onCreate called..");
	    ApplicationUtils.printMemoryStats();
	    
	    // Only the tracking manager, vibrator, preference listener and static panels are set up
	    // here; the map component is built later by initMapComponents, which the first
	    // onActivityResumed call queues.
	    setActivityParams();				
	    setupViews();
	}
	
	@Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   mFragmentView = inflater.inflate(R.layout.fragment_map, null);
   
	   return mFragmentView;
   }

	/**
	 * Resume path. On the first call the map component does not exist yet, so only the delayed
	 * init message is posted; initMapComponents then calls this method again, this time taking the
	 * full path.
	 */
	public void onActivityResumed() {
		ApplicationUtils.postOnResume(getActivity());
		
		if (mMapComponent != null) {
			// Cache, source and compass changes made in other screens are applied first.
			checkPrefChanged();
			checkGPSProvider();
			registerReceivers();
			// Skipped after an internal forward so the tracking manager is not paused and resumed
			// around a screen this fragment opened.
			if (!mInternalForward) {
				mMapTrackingManager.onResume();
			}
						
			mIgnoreZoom = false;
			mInternalForward = false;
			// A saved track takes precedence over a saved waypoint; the loading view stays up
			// until the handler message draws the item and hides it.
			if (mShowTrackLoading) {
				mShowTrackLoading = false;				
				mFullScreenView.setVisibility(View.VISIBLE);
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_TRACK));
			} else if (mShowWaypointLoading) {
				mShowWaypointLoading = false;				
				mFullScreenView.setVisibility(View.VISIBLE);
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_WAYPOINT));
			} else {
				mFullScreenView.setVisibility(View.GONE);
			}
								
			restoreTrackingFlag();
			
			// On tablets follow-me state lives in the menu manager, so the menu is refreshed; on
			// phones the GPS title-bar buttons are refreshed instead.
			if (ApplicationGlobals.sHoneycombTablet) {
				if (mMenuManager == null) {
					mMenuManager = new MapMenuManager(this);
				}
				mMenuManager.onPrepareOptionsMenu(null);
			} else {
				checkGPSTitleBarButtons();
			}
			
			// Runs the map-moved handling shortly after resume so zoom controls and auto waypoints
			// match the restored view.
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MAP_MOVED), 50);
		} else {
			// if component wasn't initialized yet due to long init time.
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER), 1000);
		}
	}
	
	/**
	 * Pending delayed messages are removed first so no move, POI or init work runs against a
	 * paused screen, then the view state is persisted.
	 */
	public void onActivityPaused() {
		
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_MOVE_MAP);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_MAP_MOVED);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_TIMEOUT_MAP_MOVED);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_MAP_MOVED_GET_POI);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_AUTO_WAYPOINTS);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER);
		if (mMapComponent != null) {
			if (isWaypointOverlayVisible()) {
				mWaypointOverlay.hideOverlay();
			}
			// Centre, zoom, saved track and follow-me flag are written under the same keys that
			// initSavedState and isFollowMePrefEnabled read back; the track is stored as -1 when
			// none is shown.
			WgsPoint middlePoint = mMapComponent.getMiddlePoint();
			int zoom = mMapComponent.getZoom();
			int trackId = getSavedTrackId();
			
			boolean followMeEnabled = isFollowMeEnabled();
			
			SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
			editor.putFloat("global.last.lat", (float)middlePoint.getLat());
			editor.putFloat("global.last.lon", (float)middlePoint.getLon());
			editor.putInt("global.last.zoom", zoom);
			if (isShowingSavedTrack()) {
				editor.putInt("global.last.track", trackId);
			} else {
				editor.putInt("global.last.track", -1);
			}
			editor.putBoolean("global.follow.enabled", followMeEnabled);
			editor.commit();
			
			unregisterReceivers();
			if (!mInternalForward) {
				mMapTrackingManager.onPause();
			}
			
			// Map view and component are torn down only when the activity is finishing, so a plain
			// pause keeps tiles and places in memory.
			if (getActivity().isFinishing()) {
				mMapView.clean();
				mMapComponent.onPause();
			}
		}				
	   
	   ApplicationUtils.postOnPause(getActivity());
	}
	
	@Override
    public void onDestroy()    
    {
	    // The network cache is released before doCleanup nulls the component reference.
	    if (mMapComponent != null) {
	    	mMapComponent.deInitializeNetworkCache();
	    }
		
		doCleanup();
	    
	    System.gc();
	    ApplicationUtils.printMemoryStats();
	    Log.d("GaiaGPS", "onDestroy called..");
	    super.onDestroy();		
    }

	/**
	 * Only search intents are handled, and only once the map component exists; before that,
	 * initMapComponents reads the activity's intent itself.
	 */
	public void onNewIntent(Intent intent) {
		if (mMapComponent != null) {
			String queryAction = intent.getAction();
			if (Intent.ACTION_SEARCH.equals(queryAction)) {
				handleSearchQuery(intent);
			}
		}		
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Re-applies the saved follow-me flag to the buttons of the new configuration.
		restoreTrackingFlag();
	}

	private void restoreTrackingFlag() {
		setFollowMeUIEnabled(isFollowMePrefEnabled());
	}
	
	/**
	 * Returns null while the fragment is not active and for any id not listed, so no dialog is
	 * shown in those cases.
	 */
	public Dialog onCreateDialog(int id)
	{
		if (isNotInActiveState()) {
			return null;
		}
		
		Dialog result = null;
		switch (id) {
			case DIALOG_PROGRESS: {
				result = UIUtils.buildDialogProgress(getActivity());
				break;
			}
		
			case DIALOG_CLEARING_CACHE: {
				result = UIUtils.buildDialogProgress(getActivity(), R.string.msg_applying_changes);
				break;
			}
			case DIALOG_MIGRATING_DATABASE: {
				result = UIUtils.buildDialogProgress(getActivity(), R.string.msg_migrating);
				break;
			}
			case DIALOG_MAX_ALLOWED_DOWNLOAD: {
				result = buildDialogMaxAllowedDownload();
				break;
			}
			case DIALOG_DOWNLOAD_ENTER_TITLE: {
				result = buildDialogDownloadEnterTitle();
				break;
			}
			case DIALOG_TRACKS_ENTER_TITLE: {
				result = buildDialogTracksEnterTitle();
				break;
			}
			case DIALOG_NO_INTERNET_CACHE_ONLY: {
				result = buildDialogNoInternetCacheOnly(id);
				break;
			}
			case DIALOG_NO_INTERNET_DOWNLOAD: {
				result = UIUtils.buildDialogError(getActivity(), id, R.string.dialog_title_no_internet,
						R.string.error_no_internet_download, -1);
				break;
			}
			case DIALOG_DOWNLOAD_DUPLICATE_TITLE: {
				result = UIUtils.buildDialogError(getActivity(), id, R.string.dialog_title_error,
						R.string.error_download_duplicate_title, DIALOG_DOWNLOAD_ENTER_TITLE);
				break;
			}
			case DIALOG_DOWNLOAD_WAYPOINT_DUPLICATE_TITLE: {
				result = UIUtils.buildDialogError(getActivity(), id, R.string.dialog_title_error,
						R.string.error_download_waypoint_duplicate_title, nextDialogId);
				break;
			}
			case DIALOG_TRACKS_DUPLICATE_TITLE: {
				result = UIUtils.buildDialogError(getActivity(), id, R.string.dialog_title_error,
						R.string.error_tracks_duplicate_title, DIALOG_TRACKS_ENTER_TITLE);
				break;
			}
			case DIALOG_SDCARD_NOT_AVAILABLE: {
				result = UIUtils.buildDialogError(getActivity(), id, R.string.dialog_title_error,
						R.string.error_sd_not_available, -1);
				break;
			}
			case DIALOG_MAP_SOURCE: {
				result = buildDialogMapSource();
				break;
			}
			case DIALOG_MORE_OPTIONS: {
				result = buildDialogMoreOptions(id);
				break;
			}
			case DIALOG_CREATE_WAYPOINT: {
				result = buildDialogCreateWaypoint();
				break;
			}
			case DIALOG_POI_POPUP: {
				result = buildPOIPopup(id);
				break;
			}
			case DIALOG_POI_MORE_OPTIONS: {
				result = buildDialogPOIOptions(id);
				break;
			}
			case DIALOG_POI_SELECTION: {
				result = buildDialogPOISelection(id);
				break;
			}
			case DIALOG_IMAGE_FILTER_SELECTION:{
				result = buildDialogImageFilterSelection(id);
				break;
			}
			case DIALOG_EDIT_TITLE_WAYPOINT:{
				result = buildEditWaypointTitle(id);
				break;
			}			
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mMenuManager == null) {
			mMenuManager = new MapMenuManager(this);
		}
		mMenuManager.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mMenuManager == null) {
			mMenuManager = new MapMenuManager(this);
		}
		// The menu manager is created lazily because this can be called before onActivityResumed
		// creates it.
		return mMenuManager.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Back closes at most one overlay, checked in the order download, measure distance, waypoint;
	 * returning false leaves the key to the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (isDownloadOverlayVisible()) {
					setDownloadOverlayVisible(false);
					mDownloadOverlay.clearView();
					return true;
				}
				if (isMeasureDistanceOverlayVisible()) {
					setMeasureDistanceOverlayVisible(false);
					mMeasureDistanceOverlay.clearView();
					return true;
				}
				if (isWaypointOverlayVisible()) {
					mWaypointOverlay.hideOverlay();
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH ? getActivity().onSearchRequested() : false;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		mMapTrackingManager.onSharedPreferenceChanged(sharedPreferences, key);
	}

	private Dialog buildDialogMapSource() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.pref_dialog_title_map_source);
		
		final String[] mapValues = MapSourceFactory.getMapSourceValues(getActivity().getBaseContext());
		final String[] mapTitles = MapSourceFactory.getMapSourceDisplayNames(getActivity().getBaseContext());
		
		// Finds the position of the preferred source among the numeric values; if none matches,
		// position 0 is preselected.
		int currentIndex = 0;
		int len = mapValues.length;
		for (int i=0;i<len;i++) {
			String value = mapValues[i];
			if (ApplicationGlobals.sPreferredMapSource == Integer.parseInt(value)) {
				currentIndex = i;
				break;
			}
		}
		
		// The chosen value is applied at once, without a confirm button; setupNewMapSource also
		// removes this dialog.
		builder.setSingleChoiceItems(mapTitles, currentIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String id = mapValues[whichButton];
				setupNewMapSource(mapValues, id);
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Builds the popup for mCurrentPlace. For a POI the positive button saves it as a waypoint;
	 * for any other place it removes the pin, and also deletes the stored waypoint when the place
	 * id is above 0.
	 */
	private Dialog buildPOIPopup(final int id) {
		View view = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_poi_view, null);
		DialogPopupView dialogPopupView = (DialogPopupView)view.findViewById(R.id.dialog_view);
		dialogPopupView.init(getActivity(), new POIPopupBuilder());
		dialogPopupView.populateDialog(mCurrentPlace);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		if (mCurrentPlace instanceof AbstractPOIPlace) {			
			builder.setTitle(R.string.dialog_title_poi);
			builder.setIcon(MapUtils.getPOIResourceId(((AbstractPOIPlace)mCurrentPlace).getAttrIcon()));
			builder.setPositiveButton(R.string.menu_save_waypoint_guidance, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					IPOIPlace place = (IPOIPlace) mCurrentPlace;
					// The candidate title is checked against saved waypoint titles before saving;
					// on a clash the error dialog opens and nothing is saved.
					boolean isDuplicate = MapUtils.isDuplicateMapTitle(getActivity().getBaseContext(), place.getName(), -1, 2);
					if (isDuplicate) {
						nextDialogId = id;
						getActivity().showDialog(DIALOG_DOWNLOAD_WAYPOINT_DUPLICATE_TITLE);
					} else {
						final MapDownloadInfo downloadInfo = new MapDownloadInfo(
								place.getName(), 
								place.getAddress(),
								"",
								2,
								-1,
								place.getLatitude(),
								place.getLongitude(), 
								mMapComponent.getZoom(), 
								mMapComponent.getZoom(), 
								mMapComponent.getZoom());
						// The database write runs off the UI thread; the delayed MAP_MOVED then
						// refetches auto waypoints so the new one appears.
						Thread t = new Thread() {
							@Override
							public void run() {
								MapUtils.addWaypointToDB(downloadInfo);
								mCurrentPlace = null;
								mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MAP_MOVED), 50);
							}
						};
						t.start();
					}
					getActivity().removeDialog(id);
				}
			});
		} else {
			builder.setTitle(R.string.dialog_title_waypoint);
			builder.setIcon(R.drawable.waypoint);
			// A positive id marks a waypoint stored in the database; id 0 marks a pin that exists
			// only on the map, such as a search result.
			final boolean deletePin = mCurrentPlace.getId() > 0;
			int resId = R.string.dialog_title_confirm_remove_pin;
			if (deletePin) {
				resId = R.string.dialog_title_confirm_delete_waypoint;
			}
			builder.setPositiveButton(resId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Thread t = new Thread() {						
						@Override
						public void run() {
							if (mMapComponent == null || mMapView == null) {
								return;
							}
							if (deletePin) {
								MapUtils.deleteSavedMap(getActivity(), mCurrentPlace.getId(), true);
							}
							// Deletion runs on the worker thread, but removing the place and
							// showing the toast are posted back to the map view's UI thread.
							mMapView.post(new Runnable() {
								
								@Override
								public void run() {
									mMapComponent.removePlace(mCurrentPlace);
									mCurrentPlace = null;
									if (deletePin) {
										UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_waypoint_delete_done, false);
									}
								}
							});							
						}
					};
					t.start();
					getActivity().removeDialog(id);
				}
			});
		}
		
		// The neutral button swaps this popup for the options dialog, whose cancel path reopens
		// this popup.
		builder.setNeutralButton(R.string.dialog_title_more_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showDialog(DIALOG_POI_MORE_OPTIONS);
				getActivity().removeDialog(id);
			}
		});
		
		if (ApplicationGlobals.sHoneycombTablet) {
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getActivity().removeDialog(id);
				}
			});
		}
		
		Dialog d = builder.create();
		// Cancelling also removes the dialog so it is rebuilt next time with the then-current
		// place.
		d.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				getActivity().removeDialog(id);
			}
		});
		return d;
	}

	/**
	 * Offers rename for stored waypoints, guidance and directions only when a last known location
	 * exists, and always "open in map app".
	 */
	private Dialog buildDialogPOIOptions(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.dialog_title_more_options);
		// SparseArray keeps its keys sorted, so items appear in ascending order of their string
		// resource ids, not in append order; the click handler maps a position back to its id with
		// keyAt.
		final SparseArray<String> arr = new SparseArray<String>();
		
		if (!(mCurrentPlace instanceof AbstractPOIPlace) && mCurrentPlace.getId() > 0) {
			arr.append(R.string.download_action_rename_waypoint, getString(R.string.download_action_rename_waypoint));
		}
		
		if (ApplicationUtils.getLastKnownLocation(getActivity()) != null) {
			int resId;
			if (mCurrentPlace instanceof AbstractPOIPlace) {
				resId = R.string.menu_poi_guidance;
			} else {
				resId = R.string.menu_waypoint_guidance;
			}
			arr.append(resId, getString(resId));
		}
		
		arr.append(R.string.menu_open_google_map, getString(R.string.menu_open_google_map));
		if (ApplicationUtils.getLastKnownLocation(getActivity()) != null) {
			arr.append(R.string.menu_driving_directions, getString(R.string.menu_driving_directions));
		}
				
		int len = arr.size();
		String[] items = new String[len];
		for (int i=0;i<len;i++) {
			items[i] = arr.valueAt(i);
		} 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int value = arr.keyAt(whichButton);
				switch (value) {					
					case R.string.download_action_rename_waypoint: {
						getActivity().showDialog(DIALOG_EDIT_TITLE_WAYPOINT);
						break;
					}
					case R.string.menu_waypoint_guidance :
					case R.string.menu_poi_guidance : {
						getActivity().removeDialog(id);
						mFullScreenView.setVisibility(View.VISIBLE);
						// Guidance reuses the waypoint-guidance flow: a record built from the
						// place is stored in mWaypointDownloadInfo and MESSAGE_SHOW_WAYPOINT runs
						// setupWaypointGuidance 100 ms later; the place id, or 0 for an unsaved
						// pin, is carried along.
						mWaypointDownloadInfo = new MapDownloadInfo(mCurrentPlace.getId(), mCurrentPlace.getName(), mCurrentPlace.getName(), null,
								2, mMapSource.getSourceId(), 
									mCurrentPlace.getWgs().getLat(), mCurrentPlace.getWgs().getLon(), 0, 0, 0, 0L, 0L, 0, 0);										
						mCurrentPlace = null;
						mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_WAYPOINT), 100);
						break;
					}					
					case R.string.menu_open_google_map : {
						// Builds a geo URI with the place's coordinates, URL-encoded name and
						// current zoom, such as "geo:0,0?q=45.5,-122.6 (Camp)&z=12", for any app
						// that handles ACTION_VIEW.
						String uri = "geo:0,0?q="+mCurrentPlace.getWgs().getLat()+","+mCurrentPlace.getWgs().getLon()+" ("+Uri.encode(mCurrentPlace.getName())+")&z="+mMapComponent.getZoom();
						startActivity(new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri)));
						break;
					}
					case R.string.menu_driving_directions : {
						Location loc = ApplicationUtils.getLastKnownLocation(getActivity());
						// Opens a web directions URL from the last known location to the place;
						// the item is listed only when a last known location existed while the
						// dialog was built.
						String uri = "http://maps.google.com/maps" + "?" + "saddr="
								+ loc.getLatitude() + "," + loc.getLongitude() + "&daddr="
								+ mCurrentPlace.getWgs().getLat() + "," + mCurrentPlace.getWgs().getLon();
						startActivity(new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri)));
						break;
					}
					
				}
				getActivity().removeDialog(id);
			}			
		});
		
		// On tablets the cancel button and the cancel listener both return to the POI popup
		// instead of closing everything.
		if (ApplicationGlobals.sHoneycombTablet) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getActivity().showDialog(DIALOG_POI_POPUP);
					getActivity().removeDialog(id);
				}
			});
		}
		
		Dialog d = builder.create();
		d.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				getActivity().showDialog(DIALOG_POI_POPUP);
				getActivity().removeDialog(id);
			}
		});
		return d;
	}
	
	/**
	 * Menu entries depend on current state; the list holds string resource ids so a clicked
	 * position maps straight back to the action.
	 */
	private Dialog buildDialogMoreOptions(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.dialog_title_more_options);
		final List<Integer> arr = new ArrayList<Integer>();
		arr.add(R.string.menu_change_map_source);
		if (ApplicationGlobals.sWaypointsVisible) {
			arr.add(R.string.menu_hide_waypoints);
		} else {
			arr.add(R.string.menu_show_waypoints);
		}
		if (arePlacesVisibleOnMap()) {
			arr.add(R.string.menu_clear_map);
		}						
		// Per-type POI selection is offered only when POI options exist and at least one search
		// provider is configured.
		if (ApplicationGlobals.sPOIOptions.length != 0 && !POISearchProviderFactory.getSearchProviders(getActivity().getBaseContext()).isEmpty()) {
			arr.add(R.string.menu_poi_select);
		}
		
		// With no POI option list, the all/none toggle stands in, using the single value "0" for
		// "all".
		if (ApplicationGlobals.sPOIOptions.length == 0) {
			if (ApplicationGlobals.sPOIOptionsSelected.isEmpty()) {
					arr.add(R.string.menu_poi_show_all);
			} else {
				arr.add(R.string.menu_poi_show_none);
			}
		}
		
		arr.add(R.string.menu_measure_distance);
		arr.add(R.string.menu_filters_image);
		if (ApplicationGlobals.sImageFilter != -1) {
			arr.add(R.string.menu_filters_remove_all);
		}
				
		if (ApplicationGlobals.sOfflineMode) {
			arr.add(R.string.menu_app_mode_online);
		} else {
			arr.add(R.string.menu_app_mode_offline);
		}
		
		int len = arr.size();
		String[] items = new String[len];
		for (int i=0;i<len;i++) {
			items[i] = getString(arr.get(i));
		} 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int value = arr.get(whichButton);
				switch (value) {
					case R.string.menu_measure_distance: {
						setFullScreen(true);
						setMeasureDistanceOverlayVisible(true);
						break;
					}
					case R.string.menu_show_waypoints: {
						setWaypointsAutoMode(true);
						break;
					}
					case R.string.menu_hide_waypoints: {
						setWaypointsAutoMode(false);
						break;
					}
					case R.string.menu_app_mode_offline: {
						setOfflineMode(true);				
						break;
					}
					case R.string.menu_app_mode_online: {
						setOfflineMode(false);				
						break;
					}
					case R.string.menu_poi_select: {
						getActivity().showDialog(DIALOG_POI_SELECTION);
						break;
					}
					// Storing only "0" matches what the POI selection dialog stores for "show all"
					// when there are no option values.
					case R.string.menu_poi_show_all:
					{
						ApplicationGlobals.sPOIOptionsSelected.clear();
						ApplicationGlobals.sPOIOptionsSelected.add("0");
						refreshPOIS();
						break;						
					}
					case R.string.menu_poi_show_none: {
						ApplicationGlobals.sPOIOptionsSelected.clear();
						refreshPOIS();
						break;
					}
					case R.string.menu_filters_image: {
						getActivity().showDialog(DIALOG_IMAGE_FILTER_SELECTION);
						break;
					}
					case R.string.menu_filters_remove_all: {
						applyImageFilter(-1, true);
						refreshMap();
						break;
					}
					case R.string.menu_change_map_source: {
						getActivity().showDialog(DIALOG_MAP_SOURCE);
						break;
					}
					case R.string.menu_clear_map: {												
						clearMap();												
						break;
					}
				}
				getActivity().removeDialog(id);
			}			
		});
		return builder.create();
	}
	
	private Dialog buildDialogCreateWaypoint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.dialog_title_mark_waypoint);
		builder.setItems(R.array.create_waypoint_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showWaypointOverlay(whichButton);
				getActivity().removeDialog(DIALOG_CREATE_WAYPOINT);
			}
		});
		return builder.create();
	}
	
	
	/**
	 * The count in the message is 1000 with the pro flag and 50 without, the same values
	 * setupDiskCache passes to the file-system cache.
	 */
	private Dialog buildDialogNoInternetCacheOnly(int dialogId) {
		String errorMsg = String.format(getString(R.string.error_no_internet_only_cache),
				ApplicationGlobals.sProVersion ? 1000 : 50);
		return UIUtils.buildDialogError(getActivity(), dialogId, R.string.dialog_title_no_internet,
				errorMsg, -1);
	}
	
	/**
	 * An empty title falls back to the generated hint and empty notes become ""; the download is
	 * queued only when the title does not clash with an existing saved map.
	 */
	private Dialog buildDialogDownloadEnterTitle() {
		View layoutView = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_enter_title, null);		
		final EditText titleField = (EditText)layoutView.findViewById(R.id.title);
		final EditText notesField = (EditText)layoutView.findViewById(R.id.notes);
		
		final String hint = MapUtils.getSavedMapTitleHint(getString(R.string.msg_download_map_title_hint));
		titleField.setHint(hint);
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_title_map_title)				
		.setView(layoutView)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setFullScreen(false);
				setDownloadOverlayVisible(false);
				
				String mapTitle = titleField.getText().toString();
				String notes = notesField.getText().toString();
				
				Bundle bundle = new Bundle();
				// The bundle keys "title" and "notes" are read by the download overlay's
				// initDownload when MESSAGE_START_DOWNLOAD runs.
				bundle.putString("title", TextUtils.isEmpty(mapTitle) ? hint : mapTitle);
				bundle.putString("notes", TextUtils.isEmpty(notes) ? "" : notes);
				
				boolean isDuplicate = MapUtils.isDuplicateMapTitle(getActivity().getBaseContext(), bundle.getString("title"), -1, 1);
				if (isDuplicate) {
					getActivity().showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
				} else {
					// The download starts 500 ms later through the handler; the dialog is removed
					// only on this path, while a duplicate opens the error dialog instead.
					Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD);				
					msg.setData(bundle);
					mActivityHandler.sendMessageDelayed(msg, 500);
					UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_download_queued, true, false);
					getActivity().removeDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
				}
			}
		})
		.create();
	}
	
	/**
	 * Same title form for a finished recording: OK renames the track and stops recording, Discard
	 * stops recording and deletes the track.
	 */
	private Dialog buildDialogTracksEnterTitle() {
		View layoutView = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_enter_title, null);		
		final EditText titleField = (EditText)layoutView.findViewById(R.id.title);
		final EditText notesField = (EditText)layoutView.findViewById(R.id.notes);
		
		final String hint = MapUtils.getSavedMapTitleHint(getString(R.string.msg_tracks_title_hint));
		titleField.setHint(hint);
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_title_map_title)				
		.setView(layoutView)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setFullScreen(false);
				setDownloadOverlayVisible(false);
				
				String mapTitle = titleField.getText().toString();
				String notes = notesField.getText().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("title", TextUtils.isEmpty(mapTitle) ? hint : mapTitle);
				bundle.putString("notes", TextUtils.isEmpty(notes) ? "" : notes);
				
				
				// The duplicate check passes the selected track, so that track's own title does
				// not count as a clash.
				MyTracksProviderUtils providerUtils= mMapTrackingManager.getProviderUtils();
				boolean isDuplicate = providerUtils.isDuplicateTitle(getActivity().getBaseContext(), bundle.getString("title"), mMapTrackingManager.getSelectedTrack());
				if (isDuplicate) {
					getActivity().showDialog(DIALOG_TRACKS_DUPLICATE_TITLE);
				} else {
					Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_STOP_TRACK_RECORDING);
					msg.setData(bundle);
					mActivityHandler.sendMessageDelayed(msg, 50);
					getActivity().removeDialog(DIALOG_TRACKS_ENTER_TITLE);
				}
			}
		})
		.setNeutralButton(R.string.common_discard, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The recording id is read before stopRecording(false), so the track can still be
				// deleted after recording stops.
				long trackId = mMapTrackingManager.getRecordingTrackId();
				mMapTrackingManager.stopRecording(false);
				mMapTrackingManager.getProviderUtils().deleteTrack(trackId);
				getActivity().removeDialog(DIALOG_TRACKS_ENTER_TITLE);
			}
		})
		.create();
	}
	
	/**
	 * The message shows the map source's download limit; without the pro flag an upgrade line and
	 * an app-store search button are added.
	 */
	private Dialog buildDialogMaxAllowedDownload() {
		String errorMsg = String.format(getString(R.string.error_max_allowed_download),
							mMapSource.getMaxDownload());
		if (!ApplicationGlobals.sProVersion) {
			errorMsg = errorMsg + getString(R.string.msg_download_upgrade_pro);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_max_download)				
				.setMessage(errorMsg)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getActivity().removeDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
					}
				});
				
				
		if (!ApplicationGlobals.sProVersion) {
				builder.setNegativeButton(R.string.label_buy_pro_version, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent( Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pname:com.dalsatix.android.gaiagps.pro") );
					startActivity( intent );
					getActivity().removeDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
				}
			});
		}
		return builder.create();
	}
	
	/**
	 * Multi-choice list of POI types, backed by the global selected-values list; buttons appear
	 * only where they would change the selection.
	 */
	private Dialog buildDialogPOISelection(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.menu_poi_select);
		
		final CharSequence[] entries = ApplicationGlobals.sPOIOptions;
		final CharSequence[] entryValues = ApplicationGlobals.sPOIOptionValues;
		int entriesCount = entries.length;
		int selectedCount = 0;
		
		// Starts from the current selection and counts it, so the show-none and show-all buttons
		// can be offered conditionally.
		final boolean[] selected = new boolean[entries.length];
		for (int i=0,len=entries.length;i<len;i++) {
			boolean isSelected = ApplicationGlobals.sPOIOptionsSelected.contains(entryValues[i]);
			selected[i] = isSelected;
			if (isSelected) {
				selectedCount++;
			}
		}
		
		// Each toggle rebuilds the global selection from the whole array in list order, so the
		// list never holds duplicates; the POIs are refreshed only when the dialog closes.
		builder.setMultiChoiceItems(entries, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selected[which] = isChecked;
				ApplicationGlobals.sPOIOptionsSelected.clear();
				for (int i=0,len=entries.length;i<len;i++) {
					if (selected[i]) {
						ApplicationGlobals.sPOIOptionsSelected.add(entryValues[i].toString());
					}
				}
			}			
		});
		
		if (selectedCount != 0) {
			builder.setNeutralButton(R.string.menu_poi_show_none, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationGlobals.sPOIOptionsSelected.clear();
					refreshPOIS();
					getActivity().removeDialog(id);
				}
			});
		}
	
		// Show-all appears when nothing, or less than everything, is selected; with 3 entries it
		// is hidden only when all 3 are selected.
		if (selectedCount == 0 || selectedCount != entriesCount) {
			builder.setPositiveButton(R.string.menu_poi_show_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationGlobals.sPOIOptionsSelected.clear();
					// With no option values, "show all" is stored as the single value "0".
					if (entryValues.length != 0) {
						for (int i=0,len=entryValues.length;i<len;i++) {
							ApplicationGlobals.sPOIOptionsSelected.add(entryValues[i].toString());
						}
					} else {
						ApplicationGlobals.sPOIOptionsSelected.add("0");
					}
					refreshPOIS();
					getActivity().removeDialog(id);
				}
			});
		}
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				refreshPOIS();
				getActivity().removeDialog(id);
			}
		});
		Dialog d = builder.create();
		// Closing or cancelling the dialog saves the selection and refreshes the POIs, so checkbox
		// changes take effect.
		d.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				refreshPOIS();
				getActivity().removeDialog(id);
			}
		});
		
		return d;
	}
	
	private Dialog buildDialogImageFilterSelection(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.menu_filters_image);
		final CharSequence[] entries = getActivity().getResources().getTextArray(R.array.pref_filter_options);

		// The stored filter index doubles as the preselected position; -1 preselects nothing. The
		// chosen position is applied directly, so the entries in pref_filter_options must match
		// the cases in applyImageFilter.
		builder.setSingleChoiceItems(entries, ApplicationGlobals.sImageFilter, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					applyImageFilter(which, true);
					getActivity().removeDialog(id);
					refreshMap();
				}
			});
	
		if (ApplicationGlobals.sImageFilter != -1) {
			builder.setNeutralButton(R.string.menu_filters_remove_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					applyImageFilter(-1, true);
					getActivity().removeDialog(id);
					refreshMap();
				}
			});
		}
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getActivity().removeDialog(id);
			}
		});
		return builder.create();
	}
	
	/**
	 * Edits title and notes of the stored waypoint behind mCurrentPlace; returns null when no
	 * record exists for its id, so no dialog is shown.
	 */
	private Dialog buildEditWaypointTitle(final int id) {
		View layoutView = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_enter_title, null);				 		
		final EditText titleField = (EditText)layoutView.findViewById(R.id.title);
		final EditText notesField = (EditText)layoutView.findViewById(R.id.notes);
		
		final int waypointId = mCurrentPlace.getId();
		final MapDownloadInfo mapDownloadInfo = MapUtils.getMapDownloadInfo(waypointId, null, null);
		if (mapDownloadInfo != null) {
			titleField.setText(mapDownloadInfo.mTitle);
			notesField.setText(mapDownloadInfo.mDescription);
			
			String hint = mapDownloadInfo.mTitle;
			titleField.setHint(hint);
			final AlertDialog editDialog = new AlertDialog.Builder(getActivity())
																						
			.setTitle(R.string.dialog_title_map_title)				
			.setView(layoutView)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String title = titleField.getText().toString().trim();

					String notes = notesField.getText().toString().trim();
												
					// The waypoint's own id is passed, so keeping its current title is not treated
					// as a duplicate.
					boolean isDuplicate = MapUtils.isDuplicateMapTitle(getActivity().getBaseContext(), title, waypointId, 2);
					if (isDuplicate) {
						nextDialogId = id;
						getActivity().showDialog(DIALOG_DOWNLOAD_WAYPOINT_DUPLICATE_TITLE);
					} else {
						// Writes title, description and modification time to the download row for
						// this waypoint id through the content resolver.
						ContentValues values = new ContentValues();
						values.put("title", title);
						values.put("description", notes);
						values.put("modified_time", System.currentTimeMillis());
						getActivity().getContentResolver().update(
								ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, waypointId), values, null, null);				
						// The old place is replaced by a fresh pin, under the new title, bound to the same balloon view.
						Place place = new Place(mCurrentPlace.getId(), new POIPlaceLabel(title),
									new CustomPlaceIcon(UIUtils.getImage(R.drawable.blue_pin_down)), mCurrentPlace.getWgs());
						((POIPlaceLabel)place.getLabel()).setPOIPlace(place);			
						((POIPlaceLabel)place.getLabel()).setBaloonPopupView(getBaloonPopupView());
						// The old place is removed before the new one is added, so the map does
						// not show the waypoint twice.
						mMapComponent.removePlace(mCurrentPlace);
						mMapComponent.addPlace(place);									
						mCurrentPlace = null;
					}
					getActivity().removeDialog(id);								
				}
				}
			)
			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		      removeDialog(id);
		   }
			}).create();
			return editDialog;
		}
		return null;
	}

	/**
	 * Runs once from onActivityCreated; the file-system directory is created in a handler message
	 * instead of inline.
	 */
	private void setActivityParams() {
		// Typing keys that the screen does not handle starts a local search.
		getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		mMapTrackingManager = new MapTrackingManager(this);
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_INIT_FILE_SYSTEM_DIR));
		
	    // The hosting MapActivity, not this fragment, is registered for preference changes; it is
	    // expected to forward them to onSharedPreferenceChanged.
	    ApplicationGlobals.sSharedPreferences.registerOnSharedPreferenceChangeListener((MapActivity)getActivity());
	}

	/**
	 * Clears the window content background and foreground before the header and footer panels are
	 * bound.
	 */
	private void setupViews() {
		FrameLayout contentView = (FrameLayout)getActivity().findViewById(android.R.id.content); 
		if (contentView != null) {
			contentView.setBackgroundDrawable(null);
			contentView.setForeground(null);
		}
		mFullScreenView = getActivity().findViewById(R.id.fullscreen_loading_indicator);
		setupHeaderPanel();
		setupFooterPanel();
		
		UIUtils.setupAdView(getActivity());
	}

	/**
	 * The component comes from the application object when this fragment has none, then gets its
	 * panning, key handling, file system, touch tolerance and offline-only setting.
	 */
	private void setupMapComponent() {
		if (mMapComponent == null) {
			mMapComponent = ApplicationUtils.getGaiaApplication(getActivity()).getMapComponent();
		}
		mMapComponent.setPanningStrategy(new EventDrivenPanning());
		mControlKeysHandler = new AndroidKeysHandler();
		mMapComponent.setControlKeysHandler(mControlKeysHandler);
		mMapComponent.setFileSystem(new AndroidFileSystem());
		mMapComponent.setTouchClickTolerance(10);
		
		mMapComponent.setShowOfflineMapsOnly(ApplicationGlobals.sOfflineMode);
	}	
	
	/**
	 * Restores what the map shows at start: the last centre and zoom, or a saved map, waypoint or
	 * track named in the intent. It also sets the cache, zoom indicator, image filter and title.
	 */
	void initSavedState() {
		final SharedPreferences sharedPreferences = ApplicationGlobals.sSharedPreferences;
		// Coordinates and zoom fall back to DefaultPreferences values the first time, when nothing
		// was saved on pause.
		double savedLat = sharedPreferences.getFloat("global.last.lat", (float)DefaultPreferences.getDouble(getActivity().getBaseContext(), "lat"));
		double savedLon = sharedPreferences.getFloat("global.last.lon", (float)DefaultPreferences.getDouble(getActivity().getBaseContext(), "lon"));		
		int savedZoom = sharedPreferences.getInt("global.last.zoom", DefaultPreferences.getInt(getActivity().getBaseContext(), "zoom"));
		int savedTrack = sharedPreferences.getInt("global.last.track", -1);
		
		Log.d("GaiaGPS", "saved Lat:"+savedLat);
		Log.d("GaiaGPS", "saved Lon:"+savedLon);
		Log.d("GaiaGPS", "saved Zoom:"+savedZoom);
		Log.d("GaiaGPS", "saved Track:"+savedTrack);
		
		// A waypoint request wins over the remembered track: the track extra and mTrack are
		// cleared.
		if (isShowingSavedWaypoints()) {
			clearIntentSavedTrackId();
			savedTrack = -1;
		}
		
		// The cache chain is attached before setMap and startMapping below, so the first tiles
		// already go through it.
		setupDiskCache();
		
		if (ApplicationUtils.isLocationPausedByUser(getActivity())) {
			ApplicationUtils.stopLocationSource(getActivity());
		}
		
		// A saved map sets the source and centre from its record and becomes the preferred source;
		// an id with no record falls back to the default map.
		if (isShowingSavedMap()) {
			mMapDownloadInfo = MapUtils.getMapDownloadInfo(getSavedMapId(), null, null);
			if (mMapDownloadInfo != null) {
				mMapSource = MapSourceFactory.getMapSource(getActivity().getBaseContext(), mMapDownloadInfo.mSourceType);
				mMapComponent.setMap(mMapSource);
				mMapComponent.startMapping();
				MapSourceFactory.setPrefferedMapSource(mMapDownloadInfo.mSourceType);
				mMapComponent.setMiddlePoint(new WgsPoint(mMapDownloadInfo.mLongitude, mMapDownloadInfo.mLatitude), mMapDownloadInfo.mMapZoom);
			} else {
				setupDefaultMap(savedLat, savedLon, savedZoom);
			}
			clearIntentSavedWaypointId();
			clearIntentSavedMapId();
		} else {
			setupDefaultMap(savedLat, savedLon, savedZoom);
		}
										
		if (isShowingSavedWaypoints()) {
			int waypointId = getSavedWaypointId();
			if (waypointId != -1) {
				mWaypointDownloadInfo = MapUtils.getMapDownloadInfo(waypointId, null, null);
				if (mWaypointDownloadInfo != null) {								
					setupSavedWaypoint();
				} else {
					clearIntentSavedWaypointId();
					clearIntentWaypointGuidance();
				}
			} else {			
				clearIntentSavedWaypointId();
				clearIntentWaypointGuidance();
			}
		}
		
		// A track remembered on pause is copied into the intent only when the intent names none,
		// so isShowingSavedTrack and getSavedTrackId see it from here on.
		if (savedTrack != -1 && getSavedTrackId() == -1) {
			getActivity().getIntent().putExtra("id.track", savedTrack);
		}
		
		// The track is drawn later, from onActivityResumed via MESSAGE_SHOW_TRACK; a missing track
		// clears the request.
		if (isShowingSavedTrack()) {
			mTrack = MapUtils.getTrack(getActivity(), getSavedTrackId());
			if (mTrack != null) {
				mShowTrackLoading = true;
			} else {
				clearIntentSavedTrackId();
			}
		}
		// The indicator range comes from whichever map source was chosen above.
		mMapComponent.setZoomLevelIndicator(new DefaultZoomIndicator(mMapSource.getMinZoom(), mMapSource.getMaxZoom()));
		applyImageFilter(ApplicationGlobals.sImageFilter, false);
		
		setZoomControlsEnabled();

		fetchAutoWaypoints();		

		setupSubTitle();
	}
	
	private String getAppModeSuffix() {
		return ApplicationGlobals.sOfflineMode ? getString(R.string.menu_app_mode_offline) : null;
	}
	
	/**
	 * Uses the preferred map source and the given centre and zoom.
	 */
	private void setupDefaultMap(double savedLat, double savedLon, int savedZoom) {
		mMapSource = MapSourceFactory.getPreferredMapSource(getActivity().getBaseContext());			
		mMapComponent.setMap(mMapSource);
		mMapComponent.startMapping();
		mMapComponent.setMiddlePoint(new WgsPoint(savedLon, savedLat), savedZoom);
	}

	/**
	 * Shows a saved waypoint as a blue pin and centres on it, or only centres on it when guidance
	 * was requested and setupWaypointGuidance runs later.
	 */
	private void setupSavedWaypoint() {			
		WgsPoint wgsPoint = new WgsPoint(mWaypointDownloadInfo.mLongitude, mWaypointDownloadInfo.mLatitude);
		int zoom = mMapComponent.getZoom();
		if (isGuidingWaypoint()) {
			// guidance is set up later on resume.
			mShowWaypointLoading = true;
		} else {
			// Any visible place with the same title is removed first, so the waypoint is not drawn
			// twice.
			Place waypointPlace = MapUtils.getVisiblePlace(mMapComponent, mWaypointDownloadInfo.mTitle);
			if (waypointPlace != null) {
				mMapComponent.removePlace(waypointPlace);
			}
			waypointPlace = new Place(0, new POIPlaceLabel(mWaypointDownloadInfo.mTitle),
					new CustomPlaceIcon(UIUtils.getImage(R.drawable.blue_pin_down)), wgsPoint);
			((POIPlaceLabel)waypointPlace.getLabel()).setPOIPlace(waypointPlace);			
			((POIPlaceLabel)waypointPlace.getLabel()).setBaloonPopupView(mBaloonPopupView);
			mMapComponent.addPlace(waypointPlace);
										
			// The saved zoom is clamped to the source's maximum: a saved 18 with a maximum of 17
			// gives 17.
			if (mWaypointDownloadInfo.mMapZoom <= mMapSource.getMaxZoom()) {
				zoom = mWaypointDownloadInfo.mMapZoom;
			} else {
				// clamp to the max zoom of the map source.
				zoom = mMapSource.getMaxZoom();
			}
		}
		mMapComponent.setMiddlePoint(wgsPoint, zoom);
	}
	
	/**
	 * Draws guidance to mWaypointDownloadInfo: POIs are cleared, the view is centred on the
	 * waypoint, a red pin is placed and, when a last known location exists, a line is drawn from
	 * it to the waypoint and the view zoomed to fit both.
	 */
	private void setupWaypointGuidance() {
		removeAllPOIs(false);
		WgsPoint wgsPoint = new WgsPoint(mWaypointDownloadInfo.mLongitude, mWaypointDownloadInfo.mLatitude);
		mMapComponent.setMiddlePoint(wgsPoint, mMapComponent.getZoom());		
		// Follow-me is turned off and saved, so later location fixes do not pull the view away
		// from the guidance.
		if (isFollowMeEnabled()) {
			mGetMyLocation = false;
			setTrackMyLocation(false);
		}
		
		if (mWaypointGuidanceLine != null) {
			mMapComponent.removePlace(mWaypointGuidancePlace);
			mMapComponent.removeLine(mWaypointGuidanceLine);
			mWaypointGuidancePlace = null;
			mWaypointGuidanceLine = null;
		} 
		
		// A visible place with the waypoint's title is replaced by the red guidance pin.
		Place waypointPlace = MapUtils.getVisiblePlace(mMapComponent, mWaypointDownloadInfo.mTitle);
		if (waypointPlace != null) {
			mMapComponent.removePlace(waypointPlace);
		}
		mWaypointGuidancePlace = new Place(0, new POIPlaceLabel(mWaypointDownloadInfo.mTitle),
				new CustomPlaceIcon(UIUtils.getImage(R.drawable.red_pin_down)), wgsPoint);
		((POIPlaceLabel)mWaypointGuidancePlace.getLabel()).setPOIPlace(mWaypointGuidancePlace);			
		((POIPlaceLabel)mWaypointGuidancePlace.getLabel()).setBaloonPopupView(mBaloonPopupView);
		mMapComponent.addPlace(mWaypointGuidancePlace);
								
		Location loc = ApplicationUtils.getLastKnownLocation(getActivity());
		if (loc != null) {
			WgsPoint currentLocWgsPoint = new WgsPoint(loc.getLongitude(), loc.getLatitude());
			// A temporary place with an empty title is added at the current location; any visible
			// place with an empty title is removed first.
			waypointPlace = MapUtils.getVisiblePlace(mMapComponent, "");
			if (waypointPlace != null) {
				mMapComponent.removePlace(waypointPlace);
			}
			Place currentPlace = new Place(0, new POIPlaceLabel(""),
					new CustomPlaceIcon(UIUtils.getImage(R.drawable.red_pin_down)), currentLocWgsPoint);
			((POIPlaceLabel)currentPlace.getLabel()).setPOIPlace(currentPlace);			
			((POIPlaceLabel)currentPlace.getLabel()).setBaloonPopupView(mBaloonPopupView);
			mMapComponent.addPlace(currentPlace);
			
			// The rectangle is built from lat/lon pairs, so centerX is the mean latitude and
			// centerY the mean longitude: positions at (10, 20) and (12, 24) give a centre at
			// latitude 11, longitude 22.
			RectF rect = new RectF((float)currentLocWgsPoint.getLat(), (float)currentLocWgsPoint.getLon(),
					(float)wgsPoint.getLat(), (float)wgsPoint.getLon());
			mMapComponent.setMiddlePoint(new WgsPoint(rect.centerY(), rect.centerX()));	
			// mIgnoreZoom surrounds the fit-to-points zoom so it does not trigger the zoom
			// handling.
			mIgnoreZoom = true;
			MapUtils.zoomToIncludePoints(mMapComponent, currentLocWgsPoint, wgsPoint);
			mIgnoreZoom = false;
			mWaypointGuidanceLine = new Line(new WgsPoint[] {currentLocWgsPoint, wgsPoint}, ApplicationConstants.WAYPOINT_GUIDANCE_LINE_STYLE);
			mMapComponent.addLine(mWaypointGuidanceLine);
			// remove current place as only the line is needed to guide, place is not needed.
			mMapComponent.removePlace(currentPlace);
		}		
		
		mFooterOverlay.startWaypointGuidance(mWaypointDownloadInfo);
	}
	
	/**
	 * Follow-me is turned off before drawing, so the track view is not moved to the current
	 * location.
	 */
	private void setupSavedTrack(boolean zoomToCenter) {
		mGetMyLocation = false;
		setTrackMyLocation(false);
		mMapTrackingManager.drawSavedTrack(mTrack, zoomToCenter);
	}
	
	/**
	 * Changes the follow-me buttons or menu and then persists the result, so the next resume
	 * restores it.
	 */
	private void setTrackMyLocation(boolean enabled) {
		setFollowMeUIEnabled(enabled);
		saveTrackMyLocation();
	}
	
	private void saveTrackMyLocation() {
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putBoolean("global.follow.enabled", isFollowMeEnabled());
		editor.commit();
	}

	/**
	 * Creates the map view for the component, adds it to the map layout and binds the balloon
	 * popup; must run after setupMapComponent.
	 */
	private void setupMapView() {
		mMapTouchListener = new MapTouchListener(this);
		mMapImageOverlayView = (ImageView) getActivity().findViewById(R.id.image_map_overlay);
    	mMapView = new CustomMapView(getActivity().getBaseContext(), mMapComponent, mMapImageOverlayView);
    	mMapView.setOnTouchListener(mMapTouchListener);    	
    	mMapView.setClickable(true);
    	mMapView.setEnabled(true);
    	mMapView.setupMapScale(this);
    	mMapLayoutView = (FrameLayout) getActivity().findViewById(R.id.map_layout);
    	FrameLayout.LayoutParams mapViewLayoutParams = new FrameLayout.LayoutParams(
    		    FrameLayout.LayoutParams.FILL_PARENT,
    		    FrameLayout.LayoutParams.FILL_PARENT);
    	// Inserted at child index 1 of the frame layout: it draws above child 0 and below any
    	// children after it.
    	mMapLayoutView.addView(mMapView, 1, mapViewLayoutParams);
    	
    	mBaloonPopupView = (BaloonPopupView)getActivity().findViewById(R.id.baloon_view);
    	mBaloonPopupView.init(this, new POIPopupBuilder());
	}

	/**
	 * Wraps the component's existing listener, adding throttled move handling, click, long-click
	 * and repaint callbacks.
	 */
	private void setupMapListener() {
		mMapComponent.setMapListener(new DelayedMapListener(mMapComponent.getMapListener()) {
			// Time the last MESSAGE_MAP_MOVED was scheduled directly; -1 makes the first move
			// always qualify.
			private long mLastMovedTime = -1;			
			
			@Override
			public void mapMoved() {			
				if (isNotInActiveState() || mMapView == null) {
					return;
				}
				
				// A move more than 4 s after the last direct schedule runs the move handling 100
				// ms later. A sooner move instead schedules a timeout for 4 s, which then reposts
				// MAP_MOVED after 50 ms. Moves at 0, 1 and 2 s run the handling at about 0.1 s and
				// 6.05 s, since each move restarts the 4 s timeout.
				long sysTime = System.currentTimeMillis();
				long diff = sysTime - mLastMovedTime;
				mActivityHandler.removeMessages(ActivityHandler.MESSAGE_TIMEOUT_MAP_MOVED);					
				if (diff > 4000) {
					mLastMovedTime = sysTime;
	    			mActivityHandler.removeMessages(ActivityHandler.MESSAGE_MAP_MOVED);
			    	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MAP_MOVED), 100);
				} else {
					mActivityHandler.removeMessages(ActivityHandler.MESSAGE_TIMEOUT_MAP_MOVED);
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_TIMEOUT_MAP_MOVED), 4000);
				}

				// The POI query is debounced to 1 s after the last move, except right after a
				// programmatic zoom; the flag is reset afterwards in both cases.
				if (!mIgnoreZoom) {		    	
					queueGetPOI(false, 1000);
				} else {
					if (ApplicationGlobals.sLogV) {
						Log.v("GaiaGPS", "Poi search. map moved. not getting poi. mIgnoreZoom is true.");
					}
				}
				mIgnoreZoom = false;
			}		    
			
		    // In measure mode a tap adds a point to the measurement; otherwise the tap is passed
		    // to the touch listener on the UI thread.
		    @Override
		    public void mapClicked(final WgsPoint point) {
		    	if (isNotInActiveState() || mMapView == null) {
					return;
				}			    	
		    	
		    	if (isMeasureDistanceOverlayVisible()) {
		    		mMeasureDistanceOverlay.addPoint(point);
		    	} else {
			    	mMapView.post(new Runnable() {
						
						@Override
						public void run() {
							if (!isNotInActiveState()) {
								mMapTouchListener.mapClicked(point);
							}
						}
					});
		    	}
		    }

		    // A long press vibrates, animates the map to the pressed point and opens the
		    // create-waypoint dialog.
		    @Override
		    public void mapLongClicked(WgsPoint point) {
		    	if (isNotInActiveState() || mMapView == null) {
					return;
				}
		    	mVibrator.vibrate(30);
		    	moveMap(point);    	        
		    	getActivity().showDialog(DIALOG_CREATE_WAYPOINT);
		    }

		    // The library can ask for a repaint from another thread, so the invalidate is posted
		    // to the UI thread and rechecked there.
		    @Override
		    public void needRepaint(final boolean mapIsComplete) {
		    	if (isNotInActiveState()) {
					return;
				}
		        
		        // the repaint has to run on the UI thread.
		        getActivity().runOnUiThread(new Runnable() {
		            public void run() {
		            	if (isNotInActiveState() || mMapView == null) {
							return;
						}
						mMapView.invalidate();
		            }
		        });
		    }
		});
	}
	
	/**
	 * Auto waypoints are fetched 250 ms later, only when the map view exists, waypoints are
	 * enabled and the waypoint overlay is not showing.
	 */
	private void fetchAutoWaypoints() {
		if (mMapView != null 
    			&& ApplicationGlobals.sWaypointsVisible) {
    		boolean fetch = true;
    		if (mWaypointOverlay != null) {
        		if (mWaypointOverlay.getVisibility() == View.VISIBLE) {
        			fetch = false;
        		}    			
    		}
    		if (fetch) {
    			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_AUTO_WAYPOINTS), 250);
    		}    		
    	}
	}
	
	/**
	 * Saves the waypoint-visibility setting and fetches auto waypoints when turned on.
	 */
	public void setWaypointsAutoMode(boolean on) {
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putBoolean("global.waypoints.visible", on);
		editor.commit();
		ApplicationGlobals.sWaypointsVisible = on;
		if (on) {
			fetchAutoWaypoints();
		} else {
			// Turning off removes visible non-POI places with a non-zero id; id-0 pins such as
			// search results and guidance pins stay on the map.
			for (Place place : mMapComponent.getVisiblePlaces()) {
				if (place instanceof AbstractPOIPlace) {
					continue;
				}
				if (place.getId() != 0) {
					mMapComponent.removePlace(place);
				}
			}
		}
	}
	
	/**
	 * Builds the cache chain: memory only when the SD card is unavailable (with an error dialog),
	 * otherwise memory, then file system, then the saved-map cache. Cache objects are reused
	 * across calls.
	 */
	private void setupDiskCache() {
		boolean fileSystemAvailable = ApplicationUtils.isSDCardAvailable();
		
		File cacheDir = null;
				
		File externalStoragePath = Environment.getExternalStorageDirectory();
        if (externalStoragePath != null) {
        	File appDir = new File(externalStoragePath, "GaiaGPS");
        	appDir.mkdirs();
			cacheDir = new File(appDir, "Cache");		
			cacheDir.mkdirs();
        }
        
		if (mMemoryCache == null) {
			// The second argument is the first times 131072: an sMaxScreencache of 10 gives
			// 1310720.
			mMemoryCache = new MemoryCache(ApplicationGlobals.sMaxScreencache, ApplicationGlobals.sMaxScreencache * 128 * 1024);
		}
		
		if (!fileSystemAvailable) {
			CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache});
			mMapComponent.setNetworkCache(cachingChain);
			getActivity().showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
		} else {
			if (mFileSystemCache == null) {
				// The file-system cache gets 1000 with the pro flag and 50 without, matching the
				// figure in the no-internet dialog.
				int i = ApplicationGlobals.sProVersion ? 1000 : 50;
				mFileSystemCache = new FastAndroidFileSystemCache(getActivity().getBaseContext(), "network_cache", cacheDir, i, false);
			}
			
			CachingChain savedMapCache = MapUtils.getSavedMapCache();
			CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache, mFileSystemCache, savedMapCache});
			mMapComponent.setNetworkCache(cachingChain);
		}
	}

	/**
	 * Zoom controls start hidden; zoom-out also removes every POI, since the current results were
	 * fetched for the narrower view.
	 */
	private void setupZoomControls() {
		mZoomControls = (MapZoomControls) getActivity().findViewById(R.id.zoom_controls);
    	mZoomControls.setVisibility(View.GONE);
    	mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			zoomIn(1);
    		}
    	});
    	mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			zoomOut(1);
    			removeAllPOIs(false);
    		}
    	});		
	}
	
	/**
	 * Picks the location source and wires it to a new location marker. When the GPS provider is
	 * not AVAILABLE, a network-based CellLocationProvider is used, created once and then reused.
	 */
	private void setupLocationSource() {
		final CustomGPSProvider gpsProvider = ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider();
		// if gps is not available, fall back to network location.
		if (gpsProvider.getStatus() != LocationProvider.AVAILABLE) {
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);			
		    if (mActiveLocationSource == null) {
		    	mActiveLocationSource = new CellLocationProvider(locManager, 1000);
		    }
		} else {
			mActiveLocationSource = gpsProvider;			
		}
		final LocationMarker locMarker = createLocationMarker();
		locMarker.setLocationSource(mActiveLocationSource);
		mActiveLocationSource.setLocationMarker(locMarker);
		// The marker position is refreshed 2 s later, once the map is running.
		mMapView.postDelayed(new Runnable() {						
			@Override
			public void run() {
				if(isNotInActiveState()) {
					return;
				}
				locMarker.updatePosition();
			}
		}, 2000);
		
		// The second argument is false when the user has paused location.
		mMapComponent.setLocationSource(mActiveLocationSource, 
			!ApplicationUtils.isLocationPausedByUser(getActivity()));
	}

	/**
	 * Binds the message panel, button bar, title bar, follow-me, more-options and waypoint buttons
	 * and the compass; the title bar and follow-me buttons exist only on phones.
	 */
	private void setupHeaderPanel() {
		mMessagePanel = getActivity().findViewById(R.id.message_panel);
		if (ApplicationUtils.isLocationPausedByUser(getActivity())) {
			mMessagePanel.setVisibility(View.GONE);
		}
		mMessageTextView = (TextView) getActivity().findViewById(R.id.label_message);
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.progress_circular);
		mMessageTextView.setOnClickListener(null);
	 	
		mButtonBarPanel = getActivity().findViewById(R.id.button_bar_layout);
		// The button-bar visibility is read from the "global.buttonbar.show" preference, and the
		// same flag sets the title bar and the handle image.
		boolean show = UIUtils.showHidePanel(mButtonBarPanel, "global.buttonbar.show",
				true, false, false, this);
		if (!ApplicationGlobals.sHoneycombTablet) {
			setupTitleBar();
			if (show) {
				mTitleBarView.setVisibility(View.VISIBLE);
			} else {
				mTitleBarView.setVisibility(View.GONE);
			}
		}
		
		mButtonBarHandle =  (ImageButton)getActivity().findViewById(R.id.btn_bar_handle);
		mButtonBarHandle.setBackgroundResource(show ? R.drawable.btn_handle_up_expanded : R.drawable.btn_handle_up);
		// The handle toggles the button bar, action bar and title bar together and saves the new
		// state under the same preference key.
		mButtonBarHandle.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				boolean isVisible;
				if (ApplicationGlobals.sHoneycombTablet) {
					isVisible = ((MapActivity)getActivity()).isActionBarVisible();
				} else {
					isVisible = mButtonBarPanel.getVisibility() == View.VISIBLE ? true : false;
				}
				
				if (isVisible) {
					UIUtils.showHidePanel(mButtonBarPanel, "global.buttonbar.show", false, true, false, MapFragment.this);
					((MapActivity)getActivity()).setActionBarVisible(false);
					UIUtils.hidePanel(getActivity().getBaseContext(), mTitleBarView, false);
					mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up);
				} else {
					UIUtils.showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, true, false, MapFragment.this);					
					UIUtils.showPanel(getActivity().getBaseContext(), mTitleBarView, false);
					((MapActivity)getActivity()).setActionBarVisible(true);
					mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up_expanded);
				}					
			}
		});
		if (!ApplicationGlobals.sHoneycombTablet) {
			mTrackLocButtonDisabled = (Button) getActivity().findViewById(R.id.btn_mylocation_disabled);
			mTrackLocButtonDisabled.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					enableFollowMe();
				}
			});
			mTrackLocButtonEnabled = (Button) getActivity().findViewById(R.id.btn_mylocation_enabled);
			mTrackLocButtonEnabled.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					disableFollowMe();
				}
			});			
			Button moreButton = (Button)getActivity().findViewById(R.id.btn_more);
			moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().showDialog(DIALOG_MORE_OPTIONS);
				}
			});
			// In dev builds a long press on More also runs setupOldTracks.
			if (ApplicationGlobals.sDevVersion) {
				moreButton.setOnLongClickListener(new View.OnLongClickListener() {
	    			public boolean onLongClick(View v) {
	    				return setupOldTracks();
	    			}
				});
			}
			Button createWaypointButton = (Button)getActivity().findViewById(R.id.btn_create_waypoint);
			createWaypointButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().showDialog(DIALOG_CREATE_WAYPOINT);
				}
			});
		}		
		mCompassView = (CompassView)getActivity().findViewById(R.id.compass_view);
		mCompassView.setVisibility(ApplicationGlobals.sCompassVisible ? View.VISIBLE : View.GONE);
		
		setupTrackingButtons();
		
	}

	/**
	 * Phone title bar: home finishes the activity, the title opens the map-source dialog, refresh
	 * reloads tiles, and button2/button3 pause and resume location.
	 */
	private void setupTitleBar() {
		mTitleBarView = (TitleBarView)getActivity().findViewById(R.id.title_container);
		mTitleBarView.setTitle(R.string.title_map);
		mTitleBarView.getButtonHome().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mTitleBarView.getButtonHelp().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
				startActivity(intent);
			}
		});
		mTitleBarView.getButtonRefresh().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMap();
			}
		});
		mTitleBarView.getTitleView().setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				mVibrator.vibrate(30);
				showDialog(DIALOG_MAP_SOURCE);
			}
		});
			
		if (ApplicationGlobals.sDevVersion) {
			mTitleBarView.getButtonHome().setOnLongClickListener(new View.OnLongClickListener() {
    			public boolean onLongClick(View v) {
    				return setupOldTracks();
    			}
			});
		}
		
		// button2 pauses location and swaps itself for button3; button3 does the reverse, so only
		// one of them shows at a time.
		mTitleBarView.getButton2().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {												
				ApplicationUtils.stopLocationSource(getActivity());
				mTitleBarView.getButton2().setVisibility(View.GONE);
				mTitleBarView.getButton3().setVisibility(View.VISIBLE);
			}
		});
		mTitleBarView.getButton3().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationUtils.startLocationSource(getActivity());
				mTitleBarView.getButton3().setVisibility(View.GONE);
				mTitleBarView.getButton2().setVisibility(View.VISIBLE);
			}
		});
		checkGPSTitleBarButtons();		
	}
	
	/**
	 * Shows button2 while location runs and button3 while it is paused; both are hidden when GPS
	 * is disabled.
	 */
	private void checkGPSTitleBarButtons() {
		mTitleBarView.getButton2().setVisibility(View.VISIBLE);
		mTitleBarView.getButton3().setVisibility(View.VISIBLE);
		if (!ApplicationUtils.isLocationPausedByUser(this)) {
			mTitleBarView.getButton3().setVisibility(View.GONE);
		} else {
			mTitleBarView.getButton2().setVisibility(View.GONE);
		}
		if (!ApplicationUtils.isGPSEnabled(getBaseContext())) {
			mTitleBarView.getButton3().setVisibility(View.GONE);
			mTitleBarView.getButton2().setVisibility(View.GONE);
		}
	}
	
	private void setupFooterPanel() {
		mFooterOverlay = (FooterOverlay) getActivity().findViewById(R.id.footer_overlay);
		mFooterOverlay.init(this);
	}
	
	/**
	 * Binds the stats and chart buttons once; they start visible only for a saved track or a
	 * running recording.
	 */
	private void setupTrackingButtons() {
		if (mTracksStatsButton == null) {
			mTracksStatsButton = (ImageButton) getActivity().findViewById(R.id.btn_track_stats);
			mTracksStatsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mInternalForward = true;
					saveTrackInfo();
					startActivity(new Intent(getActivity().getBaseContext(), StatsActivity.class));
				}
			});
			mTracksGraphButton = (ImageButton) getActivity().findViewById(R.id.btn_track_graph);
			mTracksGraphButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mInternalForward = true;
					saveTrackInfo();
					startActivity(new Intent(getActivity().getBaseContext(), ChartActivity.class));
				}
			});
			// Otherwise they keep their layout visibility; setTrackingButtonsVisible hides them in
			// the same cases.
			if (isShowingSavedTrack() || mMapTrackingManager.isRecording()) {
				mTracksStatsButton.setVisibility(View.VISIBLE);
				mTracksGraphButton.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Written to the "GaiaGPS" preferences file before the stats or chart screen starts: the
	 * recording id for both keys while recording, else the saved track as selected and -1 as
	 * recording; with neither, nothing is written.
	 */
	private void saveTrackInfo() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GaiaGPS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (mMapTrackingManager != null
				&& mMapTrackingManager.isRecording()) {
			editor.putLong(getString(R.string.selected_track_key), mMapTrackingManager.getRecordingTrackId());
			editor.putLong(getString(R.string.recording_track_key), mMapTrackingManager.getRecordingTrackId());
		} else if (getSavedTrackId() != -1){
			editor.putLong(getString(R.string.selected_track_key), getSavedTrackId());
			editor.putLong(getString(R.string.recording_track_key), -1L);
		}
		editor.commit();
	}
	
	/**
	 * Forces tiles to reload by changing the zoom by one level and restoring it after 3 s (with
	 * the loading view) or 250 ms; zoom 0 goes to 1 and back, any other zoom n goes to n-1 and
	 * back.
	 */
	private void forceRepaint(boolean showDialog) {
		if (mMapComponent != null) {
			if (showDialog) {
				mFullScreenView.setVisibility(View.VISIBLE);
			}
			mIgnoreZoom = true;
			final int zoom = mMapComponent.getZoom();
			// repaint
			if (zoom == 0) {
				mMapComponent.setZoom(zoom+1);
			} else {
				mMapComponent.setZoom(zoom-1);
			}
			if (!ApplicationGlobals.sHoneycombTablet) {
				mTitleBarView.showProgressBar(true);
			}
			// The restore step runs only if the fragment is still active; it also sets mIgnoreZoom
			// so the restore does not count as a user zoom.
			mMapView.postDelayed(new Runnable() {							
				@Override
				public void run() {
					if (isNotInActiveState()) {
						return;
					}
					mMapComponent.setZoom(zoom);						
					mIgnoreZoom = true;
					if (!ApplicationGlobals.sHoneycombTablet) {
						mTitleBarView.showProgressBar(false);
					}						
					mFullScreenView.setVisibility(View.GONE);						
				}
			}, showDialog ? 3000 : 250);				
			mMapView.forceRepaint();
		}
	}
	
	/**
	 * Applies settings changed elsewhere. After an app restore the file cache and source are
	 * reinitialised, the map repainted and panels reset; after a cache clear the file cache is
	 * reinitialised and the current source set again. Then the cache chain, preferred source and
	 * compass are refreshed.
	 */
	private void checkPrefChanged() {
		// Both flags are cleared at the end, so each change is applied once.
		if (ApplicationGlobals.sAppRestored) {
			if (mFileSystemCache != null) {
				mFileSystemCache.deinitialize();
				mFileSystemCache.initialize();
			}
			mMapSource = MapSourceFactory.getPreferredMapSource(getActivity().getBaseContext());
			mMapComponent.setMap(mMapSource);
			
			forceRepaint(true);			
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_REPAINT_MAP_COMPONENT), 2000);			
			
			boolean show = UIUtils.showHidePanel(mButtonBarPanel, "global.buttonbar.show",
					true, false, false, this);
			if (!ApplicationGlobals.sHoneycombTablet) {
				if (show) {
					mTitleBarView.setVisibility(View.VISIBLE);
				} else {
					mTitleBarView.setVisibility(View.GONE);
				}
			}
			
			mFooterOverlay.showHideFooterPanels(true, false);						
			showHidePanelHandles();
		} else if (ApplicationGlobals.sCacheCleared) {									
			// recreate for new cache dir
			if (mFileSystemCache != null) {
				mFileSystemCache.deinitialize();
				mFileSystemCache.initialize();
			}
			// set current map source again. to change old cache directory to new cache directory.
			mMapComponent.setMap(MapSourceFactory.getMapSource(getActivity().getBaseContext(), mMapSource.getSourceId()));

			forceRepaint(true);
		}				
		// Runs on every call, so the chain reflects the current SD-card state.
		setupDiskCache();					
		
		setPreferredMapSource();
		
		mFooterOverlay.updateContent();					
		if (ApplicationGlobals.sCompassVisible
				&& mCompassView.getVisibility() == View.GONE) {
			mCompassView.setVisibility(View.VISIBLE);
		} else if (!ApplicationGlobals.sCompassVisible
				&& mCompassView.getVisibility() == View.VISIBLE) {
			mCompassView.setVisibility(View.GONE);
		}
		
		ApplicationGlobals.sCacheCleared = false;
		ApplicationGlobals.sAppRestored = false;
	}
	
	/**
	 * Reloads the preferred source, repaints, and updates the zoom buttons for the new source's
	 * zoom range.
	 */
	private void setPreferredMapSource() {
		mMapSource = MapSourceFactory.getPreferredMapSource(getActivity().getBaseContext());			
		mMapComponent.setMap(mMapSource);	
		mMapView.needRepaint(true, true);
		setZoomControlsEnabled();
	}
	
	private void showZoomLevelToast() {
		UIUtils.showDefaultToast(getActivity().getBaseContext(),
				String.format(getString(R.string.toast_zoom_level),
							mMapComponent.getZoom()), 
						false);
	}
	
	/**
	 * Always returns true so the long click counts as consumed.
	 */
	public boolean setupOldTracks() {
		mVibrator.vibrate(30);
		if (mMapComponent != null) {
			MapUtils.setupOldTracks(getActivity());
		}
		return true;
	}	

	/**
	 * Shows "GPS disabled" with a tap-to-open-settings link, or "locating" when no fix is known
	 * yet, or hides the panel when a fix exists. The panel is not shown while location is paused
	 * by the user.
	 */
	public void checkGPSProvider() {
     	if (!ApplicationUtils.isGPSEnabled(getActivity().getBaseContext())) {
     		mProgressBar.setVisibility(View.GONE);
     		mMessageTextView.setText(R.string.error_gps_disabled);
     		mMessageTextView.setOnClickListener(new View.OnClickListener() {						
    				@Override
    				public void onClick(View v) {
    					// Launch Android Location Settings
    					try {
    						mVibrator.vibrate(30);
    						Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
    						startActivity(intent);
    					} catch (Exception e) {}
    				}
    			});
     		if (!ApplicationUtils.isLocationPausedByUser(getActivity())) {
     			UIUtils.showPanel(getActivity().getBaseContext(), mMessagePanel, false);
     		}
     	} else if (ApplicationUtils.getLastKnownLocation(getActivity()) == null) {
     		mProgressBar.setVisibility(View.VISIBLE);
     		mMessageTextView.setText(R.string.msg_locating);
     		if (!ApplicationUtils.isLocationPausedByUser(getActivity())) {
     			UIUtils.showPanel(getActivity().getBaseContext(), mMessagePanel, false);
     		}
     	} else {
     		UIUtils.hidePanel(getActivity().getBaseContext(), mMessagePanel, false);
     	}     	
     }
	
	/**
	 * Replaces any previous heap dump at the fixed path with a new one.
	 */
	private void dumpHeapFile() {
		try {
			File file = new File("sdcard/GaiaGPS/gaia.hprof");
			if (file != null && file.exists()) {
				file.delete();
			}
			Debug.dumpHprofData("sdcard/GaiaGPS/gaia.hprof");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Paired with unregisterReceivers on pause: GPS listener, screen wake lock, non-GPS location
	 * source, compass receivers and the connectivity and map-move broadcasts.
	 */
	private void registerReceivers() {		  
		CustomGPSProvider gpsProvider = ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider();
		gpsProvider.registerListener(this);
		
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		    // A screen-bright wake lock keeps the display on while the map is in front; it is
		    // created once and acquired on each resume.
		    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GaiaGPS");
		}
		mWakeLock.acquire();
		
		// Only a non-GPS source is started here, and not while location is paused.
		if (mActiveLocationSource != null
				&& mActiveLocationSource != gpsProvider
				&& !ApplicationUtils.isLocationPausedByUser(getActivity())) {
			mActiveLocationSource.start();
		}
	    
	    CompassUtils.registerReceiver(getActivity().getBaseContext(), mMapView);
	    
	    if (ApplicationGlobals.sCompassVisible) {
	    	mCompassView.registerReceiver();
		}
	    
	    // Listens for connectivity changes and for the app's map-move broadcast.
	    if (mActivityIntentFilter == null) {
			mActivityIntentFilter = new IntentFilter();
			mActivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);						 
			mActivityIntentFilter.addAction("dalsatix.intent.action.MAP_MOVE");
		}			
		getActivity().registerReceiver(mActivityIntentReceiver, mActivityIntentFilter);
	}

	private void unregisterReceivers() {
		CompassUtils.unregisterReceiver();
		mCompassView.unregisterReceiver();
		
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		
		getActivity().unregisterReceiver(mActivityIntentReceiver);						
		// Only the network fallback source is stopped on pause.
		if (mActiveLocationSource != null
				&& mActiveLocationSource instanceof CellLocationProvider) {
			mActiveLocationSource.quit();
		}
		ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider().unregisterListener(this);
	}

	/**
	 * Zooms by one level per step, so a factor of 0 does nothing.
	 */
	public void zoomIn(int factor) {
		for (int i=0;i<factor;i++) {
			mMapComponent.zoomIn();
		}
	}

	public void zoomOut(int factor) {
		for (int i=0;i<factor;i++) {
			mMapComponent.zoomOut();
		}
	}
	
	/**
	 * Converts view pixels to coordinates: the map-pixel position of the centre minus half the
	 * view size gives the top-left pixel, to which x and y are added. With the centre at (1000,
	 * 800) in a 480x800 view, the touch (100, 50) becomes map pixel (860, 450).
	 */
	public WgsPoint convertScreenPointToWgs(int x, int y) {
		int mapZoom = mMapComponent.getZoom();
		MapPos mapMiddlePos = mMapSource.wgsToMapPos(mMapComponent.getMiddlePoint().toInternalWgs(), mapZoom);
		int mapMiddleX = mapMiddlePos.getX() - mMapView.getWidth() / 2;
		int mapMiddleY = mapMiddlePos.getY() - mMapView.getHeight() / 2;
		MapPos overlayMiddlePos = new MapPos(mapMiddleX + x, mapMiddleY + y, mapZoom);
		return mMapSource.mapPosToWgs(overlayMiddlePos).toWgsPoint();
	}
		
	/**
	 * Lazily created marker with a blank icon, reused across calls.
	 */
	public LocationMarker getDummyLocationMarker() {
		if (mDummyLocationMarker == null) {
			mDummyLocationMarker = new RenvinorLocationMarker(new CustomPlaceIcon(Utils.createImage("/res/drawable/blank.png")), 3000, false);    	
		}
		return mDummyLocationMarker;
	}	
	
	/**
	 * Centres the map on the current fix once. Without a fix it sets mGetMyLocation so the next
	 * fix recentres the map, and a fix from a non-GPS source also shows an "approximate" toast.
	 */
	public void getMyLocation() {
		if (mActiveLocationSource != null) {
			if (ApplicationUtils.isLocationPausedByUser(getActivity())) {
				UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_current_loc_no_gps, false);
			} else {
				LocationMarker locationMarker = mActiveLocationSource.getLocationMarker();    		        
				WgsPoint point = mActiveLocationSource.getLocation();
				if (point != null) {
					locationMarker.setLocation(point);
					moveMap(point);
					locationMarker.updatePosition();
					// reset state if set b4.
					if (mGetMyLocation) {
						mGetMyLocation = false;
					}
					// if active location source is not gps. show toast that its not accurate.
					CustomGPSProvider gpsProvider = ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider();
					if (mActiveLocationSource != gpsProvider) {
						UIUtils.showDefaultToast(getActivity().getBaseContext(),
								R.string.msg_approximate_location, false);
					}
				} else {
					UIUtils.showDefaultToast(getActivity().getBaseContext(),
								R.string.toast_retrieving_current_loc, false);
					// if state not already set, set it so that its auto enabled when available.
					if (!mGetMyLocation) {
						mGetMyLocation = true;
						locationMarker.updatePosition();
					}
				}
			}
		} else {
			Log.d("GaiaGPS", "Get my loc button clicked. Active loc source is null.");
		}
	}
		
	public boolean isRecording() {
		return mMapTrackingManager != null && mMapTrackingManager.isRecording();
	}
			
	/**
	 * ACTION_SEARCH runs the search; ACTION_VIEW comes from a chosen suggestion and opens its data
	 * URI as an internal forward.
	 */
	private void handleSearchQuery(Intent queryIntent) {
		
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearch(queryIntent);
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			// User selected item from the suggestion
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, queryIntent.getData());
			mInternalForward = true;
			startActivity(viewIntent);
		}
	}

	/**
	 * Takes the text from the search extra or else the data string. Text that parses as "lat,lon"
	 * is pinned directly, empty text reopens the search UI, and anything else starts a
	 * MapSearchTask.
	 */
	private void onSearch(Intent intent) {
		String queryString = intent.getStringExtra(SearchManager.QUERY);
		if (queryString == null) {
			queryString = intent.getDataString();
		}
		Log.d("GaiaGPS", "queryString.. "+queryString);
		
		if (!TextUtils.isEmpty(queryString)) {
			// if not lat/lon,search
			if (!handleIfLatLon(queryString)) {
				// Only one geocoding search runs at a time; a second query during a search gets a
				// toast instead.
				if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
					UIUtils.showDefaultToast(getActivity(), R.string.error_search_in_progress, false);
				} else {
					setSearchPanelVisible(true);
					mSearchTask = (MapSearchTask) new MapSearchTask().execute(queryString, new MapSearchTask.MapSearchTaskListener() {
						@Override
						public void onSearchTaskCanceled() {									
							setSearchPanelVisible(false);
						}

						@Override
						public void onSearchTaskComplete(Place place) {									
								showSearchResultOnMap(place);
						}
					});
					// Recorded as a suggestion as soon as the task starts, whatever its result.
					updateSuggestion(queryString);
				}
			}
		} else {
			getActivity().onSearchRequested();
		}
	}
	
	/**
	 * Checks if a given query is parsable as a latitude/longitude point.
	 *
	 * @param queryString the query
	 * @return true if the query was recognized as a latitude/longitude
	 */
	private boolean handleIfLatLon(String queryString) {
	    // Pattern to recognize a latitude/longitude query.
		Pattern p = Pattern.compile("\\s*(\\-?\\d+\\.?\\d*)\\s*,\\s*(\\-?\\d+\\.?\\d*)\\s*");
		// Accepts two signed decimals separated by a comma with optional spaces: "45.52, -122.68"
		// gives lat 45.52 and lon -122.68, while "45.52" alone or "N45" does not match. No range
		// check is made.
		Matcher m = p.matcher(queryString);
		boolean matches = m.matches();
		if (matches) {
			double lat = Double.parseDouble(m.group(1));
			double lon = Double.parseDouble(m.group(2));
			Place place = new Place(0, new POIPlaceLabel(queryString),
					new CustomPlaceIcon(UIUtils.getImage(R.drawable.blue_pin_down)), new WgsPoint(lon, lat));			
			showSearchResultOnMap(place);
			updateSuggestion(queryString);
		}												
		return matches;
	}
	
	/**
	 * Only a RUNNING task is cancelled; a task that has not started yet is left as it is.
	 */
	private void onCancelSearch() {
		if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {			
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}
	
	/**
	 * Looks up the query in the suggestion provider: an existing row gets its search_count raised
	 * by one and its time refreshed, otherwise a new row is inserted. The cursor is closed in
	 * every case.
	 */
	private void updateSuggestion(String queryString) {
		Cursor c = null;
		try {
			c = getActivity().getContentResolver().query(
					Uri.withAppendedPath(MapSearchSuggestionProvider.CONTENT_URI, queryString),
	                null, null, null, "_id");
	
			if (c == null) {
				if (ApplicationGlobals.sLogV) {
					Log.v("GaiaGPS", "cursor is null. stopping service.");
				}			
				return;
			}
			if (c.moveToNext()) {            	
				int id = c.getInt(c.getColumnIndex("_id"));
				int count = c.getInt(c.getColumnIndex("search_count"));
				
				ContentValues values = new ContentValues();
				values.put("search_count", count + 1);
				values.put("modified_time", System.currentTimeMillis());
				
				getActivity().getContentResolver().update(
						ContentUris.withAppendedId(MapSearchSuggestionProvider.CONTENT_URI, id), 
						values, null, null);			
			} else {  
				ContentValues values = new ContentValues();
				values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, queryString);
				Uri uri = getActivity().getContentResolver().insert(MapSearchSuggestionProvider.CONTENT_URI, values);
				// The second path segment of the returned URI is used only for the log line.
				String qString = uri.getPathSegments().get(1);
				if (ApplicationGlobals.sLogV) {
					Log.v("GaiaGPS","added new suggestion to db "+qString);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	private LocationMarker createLocationMarker() {
		return new RenvinorLocationMarker(new CompassUtils.CompassPlaceIcon(UIUtils.getImage(R.drawable.compass_arrow), getActivity().getBaseContext()), 3000, false);
	}
	
	/**
	 * Exceptions during cleanup are ignored so onDestroy always reaches the super call.
	 */
	private void doCleanup() {
		try {
			onCancelSearch();		
			if (mMapView != null) {
				mMapView.clean();
				mMapView = null;				
			}
			mMapComponent = null;
		} catch (Exception e) {}
	}

	/**
	 * Builds the rectangle as (minLat, minLon, maxLat, maxLon) and tests latitude as x and
	 * longitude as y, so a point counts when it lies inside the current bounding box.
	 */
	private boolean isPointVisible(float lat, float lon) {
		boolean result = false;
		if (mMapComponent != null) {
			WgsBoundingBox box = mMapComponent.getBoundingBox();
			WgsPoint min = box.getWgsMin();
			WgsPoint max = box.getWgsMax();
			RectF rect = new RectF((float)min.getLat(), (float)min.getLon(),
					(float)max.getLat(), (float)max.getLon());
			result = rect.contains(lat, lon);
		}
		return result;
	}
	
	private boolean isDownloadOverlayVisible() {
		return mDownloadOverlay != null && mDownloadOverlay.getVisibility() == View.VISIBLE;
	}

	private boolean isMeasureDistanceOverlayVisible() {
		return mMeasureDistanceOverlay != null && mMeasureDistanceOverlay.getVisibility() == View.VISIBLE;
	}

	private boolean isWaypointOverlayVisible() {
		return mWaypointOverlay != null && mWaypointOverlay.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Zoom-in is disabled at the range maximum and zoom-out at the minimum; both stay enabled in
	 * between.
	 */
	void setZoomControlsEnabled() {
		ZoomRange zoomRange = mMapComponent.getZoomRange();
		int zoomLevel = mMapComponent.getZoom();
		mZoomControls.setIsZoomInEnabled(zoomRange.getMaxZoom() != zoomLevel);
		mZoomControls.setIsZoomOutEnabled(zoomRange.getMinZoom() != zoomLevel);
	}

	void setZoomControlsVisible(boolean visible) {
		if (mZoomControls != null) {
			if (visible) {			
				mZoomControls.setVisibility(View.VISIBLE);
			} else {			
				mZoomControls.setVisibility(View.GONE);
			}
		}
		mMapView.postInvalidate();
	}

	/**
	 * With no saved track and no recording the buttons are hidden even when visible is true.
	 */
	void setTrackingButtonsVisible(boolean visible) {
		if (mTracksStatsButton != null) {
			if (!isShowingSavedTrack()
					&& !mMapTrackingManager.isRecording()) {
				mTracksStatsButton.setVisibility(View.GONE);
				mTracksGraphButton.setVisibility(View.GONE);
			} else if (visible) {
				mTracksStatsButton.setVisibility(View.VISIBLE);
				mTracksGraphButton.setVisibility(View.VISIBLE);
			} else {
				mTracksStatsButton.setVisibility(View.GONE);
				mTracksGraphButton.setVisibility(View.GONE);
			}
		}
		mMapView.postInvalidate();
	}
	
	void hidePanelHandles() {
		UIUtils.hidePanel(getActivity().getBaseContext(), mButtonBarHandle, false);
		mFooterOverlay.setPanelHandleVisibility(false);
		mMapView.postInvalidate();
	}

	/**
	 * Footer handles are updated only once a last known location exists.
	 */
	void showHidePanelHandles() {										
		mButtonBarHandle.setVisibility(View.VISIBLE);
		if (ApplicationUtils.getLastKnownLocation(getActivity()) != null) {
			mFooterOverlay.updatePanelHandleVisibility();
		}
		mMapView.postInvalidate();
	}

	void setTrackingOff() {
		if (mActiveLocationSource != null) {
			if (isFollowMeEnabled()) {
				setFollowMeUIEnabled(false);
				UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_tracking_disabled, false);
			}
		}
	}

	/**
	 * The search panel is inflated from its ViewStub on first use, and its cancel button stops the
	 * running search.
	 */
	void setSearchPanelVisible(boolean visible) {
		if (mSearchPanel == null) {
			mSearchPanel = ((ViewStub)getActivity().findViewById(R.id.stub_search)).inflate();
			((ProgressBar)mSearchPanel.findViewById(R.id.progress)).setIndeterminate(true);
			((TextView)getActivity().findViewById(R.id.label_import)).setText(R.string.search_progress);
			View cancelButton = mSearchPanel.findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCancelSearch();
				}
			});
		}
		if (visible) {
			UIUtils.showPanel(getActivity().getBaseContext(), mSearchPanel, false);
		} else {
			UIUtils.hidePanel(getActivity().getBaseContext(), mSearchPanel, false);
		}
	}

	/**
	 * A found place becomes a pin with the balloon popup, follow-me is turned off so the view
	 * stays on the result, and the map moves to it; a null place shows a not-found toast.
	 */
	void showSearchResultOnMap(Place place) {
		UIUtils.hidePanel(getActivity().getBaseContext(), mSearchPanel, false);
		if (mMapComponent != null) {
			if (place != null) {
				UIUtils.showFormattedDefaultToast(getActivity().getBaseContext(), R.string.success_found, true, place.getLabel().getLabel());
				((POIPlaceLabel)place.getLabel()).setPOIPlace(place);
				((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mBaloonPopupView);
				mMapComponent.addPlace(place);
				mGetMyLocation = false;
				setTrackMyLocation(false);
				moveMap(place.getWgs());
			} else {					
				UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.failure_not_found, true);
			}
		}
	}

	/**
	 * Runs deferred and debounced work on the UI thread: map animation steps, preference writes,
	 * panel timing, downloads, init, map-moved handling and POI searches. Every message is ignored
	 * once the activity is gone or finishing, and any exception is rethrown as a RuntimeException.
	 */
	private class ActivityHandler extends Handler {		
		private static final int MESSAGE_MOVE_MAP = 0;
		private static final int MESSAGE_SAVE_PREF_BOOL = 1;
		private static final int MESSAGE_SAVE_PREF_INT = 2;
		private static final int MESSAGE_SAVE_PREF_LONG = 3;
		private static final int MESSAGE_SAVE_PREF_FLOAT = 4;
		private static final int MESSAGE_SAVE_PREF_STRING = 5;
		private static final int MESSAGE_SHOW_HIDE_PANEL_HANDLES = 6;
		private static final int MESSAGE_HIDE_PANEL_HANDLES = 7;
		private static final int MESSAGE_START_DOWNLOAD = 8;
		private static final int MESSAGE_START_DOWNLOAD_SERVICE = 9;
		private static final int MESSAGE_INIT_FILE_SYSTEM_DIR = 12;
		private static final int MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER = 13;
		private static final int MESSAGE_REPAINT_MAP_COMPONENT = 15;
		private static final int MESSAGE_MIGRATE_FROM_OLD_DB = 16;
		private static final int MESSAGE_STOP_TRACK_RECORDING = 17;
		private static final int MESSAGE_SHOW_WAYPOINT = 18;
		private static final int MESSAGE_SHOW_TRACK = 19;
		private static final int MESSAGE_SHOW_AUTO_WAYPOINTS = 20;
		private static final int MESSAGE_MAP_MOVED = 21;
		private static final int MESSAGE_TIMEOUT_MAP_MOVED = 22;
		private static final int MESSAGE_MAP_MOVED_GET_POI = 23;	
		
		/**
		 * POI search tasks of the current batch; the listeners remove finished, failed and
		 * cancelled tasks, and an empty list means no batch is running.
		 */
		private List<POISearchTask> mPOISearchTasks = new ArrayList<POISearchTask>();
		/**
		 * When true, the first results of a batch remove the POIs outside the view before adding
		 * their own. It is set true per batch and false after a zoom change or a forced search.
		 */
		private boolean mRemoveExistingPOIs = true;
		
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			try {
				Bundle bundle = msg.getData();
				switch (msg.what) {					
					case MESSAGE_MOVE_MAP: {
						// One step of a moveMap animation; the zoom is kept.
						if (bundle != null && mMapComponent != null) {
							double lat = bundle.getDouble("lat");
							double lon = bundle.getDouble("lon");
							mMapComponent.setMiddlePoint(new WgsPoint(lon, lat), mMapComponent.getZoom());									
						}
						break;
					}
					// One handler case serves all five preference types; the inner switch repeats
					// the message type for each key in the bundle.
					case MESSAGE_SAVE_PREF_BOOL:
					case MESSAGE_SAVE_PREF_FLOAT:
					case MESSAGE_SAVE_PREF_INT:
					case MESSAGE_SAVE_PREF_LONG:
					case MESSAGE_SAVE_PREF_STRING: {
						if (bundle != null) {
							SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
							for (String key : bundle.keySet()) {
								switch (msg.what) {
									case MESSAGE_SAVE_PREF_BOOL: {
										editor.putBoolean(key, bundle.getBoolean(key));
										break;
									}
									case MESSAGE_SAVE_PREF_INT: {
										editor.putInt(key, bundle.getInt(key));
										break;
									}
									case MESSAGE_SAVE_PREF_LONG: {
										editor.putLong(key, bundle.getLong(key));
										break;
									}
									case MESSAGE_SAVE_PREF_FLOAT: {
										editor.putFloat(key, bundle.getFloat(key));
										break;
									}
									case MESSAGE_SAVE_PREF_STRING: {
										editor.putString(key, bundle.getString(key));
										break;
									}
								}
							}
							editor.commit();
						}
						break;
					}
					
					case MESSAGE_SHOW_HIDE_PANEL_HANDLES: {
						showHidePanelHandles();
						break;
					}
					case MESSAGE_HIDE_PANEL_HANDLES: {
						hidePanelHandles();
						break;
					}
					
					// Starting the service before binding keeps it running after the connection
					// unbinds; the download starts once the binder connects and the overlay is
					// cleared afterwards.
					case MESSAGE_START_DOWNLOAD: {									
						final MapDownloadInfo mapDownloadInfo = mDownloadOverlay.initDownload(bundle);												
						final Context context = getActivity().getApplicationContext();
						final ServiceConnection connection = new ServiceConnection() {
							@Override
							public void onServiceConnected(ComponentName className, IBinder binder) {
								
								try {
									if (binder.isBinderAlive()) {
										IMapDownloadService service = IMapDownloadService.Stub.asInterface(binder);
										if (mapDownloadInfo != null) {
											service.startDownload(mapDownloadInfo);
										}
									}
									context.unbindService(this);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}

								mDownloadOverlay.clearView();
							}
							@Override
							public void onServiceDisconnected(ComponentName className) {}
						};
						context.startService(new Intent(context, MapDownloadService.class));
						context.bindService(new Intent(context, MapDownloadService.class), connection, Context.BIND_AUTO_CREATE);						
						break;
					}
					// Starts the download service when any download is running, pending or waiting
					// after a network error.
					case MESSAGE_START_DOWNLOAD_SERVICE: {
						boolean isDownloading = MapUtils.getMapDownloadInfoCount(
								"status IN (?,?,?) ", 
								new String[] {Integer.toString(MapDownloadConstants.STATUS_RUNNING), 
											Integer.toString(MapDownloadConstants.STATUS_PENDING), 
											Integer.toString(MapDownloadConstants.STATUS_NETWORK_ERROR)}, 
								true) > 0;
						
						if (isDownloading) {
							getActivity().startService(new Intent(getActivity().getBaseContext(), MapDownloadService.class));							
						}
						break;
					}
				
					// Creates the SD-card destination directory when the card is available;
					// failures are only logged.
					case MESSAGE_INIT_FILE_SYSTEM_DIR: {
						if (ApplicationUtils.isSDCardAvailable()) {
							try {					
								new File(MapUtils.getSDCardDestinationDir()).mkdirs();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					
					// Posted by the first onActivityResumed; builds the whole map stack.
					case MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER: {								
						initMapComponents();
						break;
					}
					
					case MESSAGE_REPAINT_MAP_COMPONENT: {
						if (mMapView != null) {
							mMapView.needRepaint(true, true);
						}
						break;
					}
					
					// When the migrator reports a needed migration, it runs in an AsyncTask behind
					// a progress dialog, followed by a toast.
					case MESSAGE_MIGRATE_FROM_OLD_DB: {
						if (MapDownloadMigrator.checkForDBMigration(getActivity().getBaseContext())) {
							getActivity().showDialog(DIALOG_MIGRATING_DATABASE);
							new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										MapDownloadMigrator.migrateDB(getActivity().getBaseContext());
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										getActivity().removeDialog(DIALOG_MIGRATING_DATABASE);
										UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_migration_done, false);
									}								
							}.execute();
						}						
						break;
					}
					
					// Renames the recording track from the dialog bundle before stopping, so the
					// stored track keeps the entered title.
					case MESSAGE_STOP_TRACK_RECORDING: {
						String title = bundle.getString("title");
						String notes = bundle.getString("notes");												
						long id = mMapTrackingManager.getRecordingTrackId();
						Track track = mMapTrackingManager.getProviderUtils().getTrack(id);
						if (track != null) {
							track.setName(title);
							track.setDescription(notes);
							mMapTrackingManager.getProviderUtils().updateTrack(track);
						}						
						mMapTrackingManager.stopRecording(true);
						break;
					}

					case MESSAGE_SHOW_WAYPOINT: {
						setupWaypointGuidance();
						mFullScreenView.setVisibility(View.GONE);
						break;
					}
					case MESSAGE_SHOW_TRACK: {
						setupSavedTrack(true);
						mFullScreenView.setVisibility(View.GONE);
						break;
					}
					// Queries auto waypoints for the current bounding box; failures to start the
					// task are ignored.
					case MESSAGE_SHOW_AUTO_WAYPOINTS:
					{
						if (!isNotInActiveState()) {
							try {
								new WaypointProvider(MapFragment.this).execute(mMapComponent.getBoundingBox());
							} catch (Exception e1) {}
						}						
						break;
					}
					// Debounced move handling: updates touch state, the waypoint overlay (unless
					// suppressed), zoom buttons, the zoom toast and auto waypoints, then clears
					// the one-shot flags.
					case MESSAGE_MAP_MOVED: {
						removeMessages(MESSAGE_TIMEOUT_MAP_MOVED);
						if (isNotInActiveState()) {
							return;
						}
						
						Log.d("GaiaGPS", "MapActivity:MESSAGE_MAP_MOVED called..");
						mMapTouchListener.mapMoved();
						if (isWaypointOverlayVisible() && !mIgnoreMapMove) {
							mWaypointOverlay.updateWaypointFromMap();
						}
						setZoomControlsEnabled();
						int zoom = mMapComponent.getZoom();
						// The toast shows only for a real zoom change after the first handled
						// move, and not for programmatic zooms.
						if (mLastZoom != -1 && mLastZoom != zoom
								&& !mIgnoreZoom) {				
							showZoomLevelToast();					
						}
						if (!mIgnoreZoom) {
							fetchAutoWaypoints();
						}
						
						// A pending "centre on me" request is dropped once the map has moved.
						if (mGetMyLocation && mActiveLocationSource != null) {
							mGetMyLocation = false;
						}
						
						mIgnoreMapMove = false;					
						mLastZoom = zoom;
						break;							
					}
					// Fires 4 s after a burst of moves and runs the move handling 50 ms later.
					case MESSAGE_TIMEOUT_MAP_MOVED: {
						removeMessages(MESSAGE_MAP_MOVED);
						sendMessageDelayed(obtainMessage(MESSAGE_MAP_MOVED), 50);
						break;
					}
					// Starts one POI search per provider for the current view. The search is
					// skipped offline, without network, while a batch of the same zoom is still
					// running (retried after 1 s), and when neither the zoom nor the centre
					// changed enough since the last batch.
					case MESSAGE_MAP_MOVED_GET_POI: {
						if (isNotInActiveState() || ApplicationGlobals.sOfflineMode
								|| !ApplicationUtils.isNetworkAvailable(getActivity().getBaseContext())) {
							return;
						}
						if (mPOISearchProviders == null) {
				    		mPOISearchProviders = POISearchProviderFactory.getSearchProviders(getBaseContext());
				    	}
						
						if (mPOISearchProviders != null && !mPOISearchProviders.isEmpty()) {
							mRemoveExistingPOIs = true;
							final WgsPoint midPoint = mMapComponent.getMiddlePoint();
							final int zoom = mMapComponent.getZoom();
							// A zoom change cancels the running batch and starts a new one without
							// first removing the old POIs.
							if (zoom != mLastPOIZoom ) {
								for (POISearchTask task : mPOISearchTasks) {
									task.cancel(true);
								}
								mPOISearchTasks.clear();
								mRemoveExistingPOIs = false;
							}
							if (!mPOISearchTasks.isEmpty()) {
								queueGetPOI(false, 1000);
								return;
							}
							
							if (mLastPOIMiddlePoint != null && zoom == mLastPOIZoom && 
								!MapUtils.hasMovedDistance(mMapSource, midPoint, mLastPOIMiddlePoint, zoom)) {
								return;
							}
							
							final WgsBoundingBox boundingBox = mMapComponent.getBoundingBox();							
							// Each listener keeps its task, the requested zoom and a cancelled
							// flag; results are dropped once the user zooms out past the requested
							// zoom or the batch is gone.
							for (final IPOISearchProvider provider : mPOISearchProviders) {																						
								final POISearchTask.POISearchTaskListener listener = new POISearchTask.POISearchTaskListener() {
									POISearchTask mTask;
									boolean mCancelled = false;
									private int mRequestedZoom = zoom;	
									private String mProviderClass = provider.getClass().getName();
									
									@Override
									public void onSearchTaskComplete() {
										if (ApplicationGlobals.sLogV) {
											Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] search task complete..");
										}
										mPOISearchTasks.remove(mTask);
									}

									@Override
									public void onSearchTaskFailed() {
										if (ApplicationGlobals.sLogV) {
											Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] search task failed..");
										}
										mPOISearchTasks.remove(mTask);
										// When the last task of a batch fails, the remembered zoom
										// and centre are reset so the next search is not skipped
										// as unchanged.
										if (mPOISearchTasks.isEmpty()) {
											mLastPOIMiddlePoint = null;
											mLastPOIZoom = -1;
										}

										// A retry is queued 5 s later only while other tasks of
										// this batch are still listed, the network is up, the
										// listener was not cancelled, some POI type is selected
										// and no POI message is already waiting.
										if (getActivity() == null 
												|| !ApplicationUtils.isNetworkAvailable(getActivity().getBaseContext())
												|| mCancelled
												|| mPOISearchTasks.isEmpty()
												|| ApplicationGlobals.sPOIOptionsSelected.isEmpty()
												|| hasMessages(ActivityHandler.MESSAGE_MAP_MOVED_GET_POI)) {
											return;
										}
										
										MapFragment.this.mActivityHandler.sendMessageDelayed(
												MapFragment.this.mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MAP_MOVED_GET_POI), 5000);
									}

									@Override
									public void onPOIAvailable(Place place) {
										// A single result goes through the batch path, after the
										// same checks plus the place's own show() filter.
										if (isNotInActiveState()
												|| mCancelled
												|| mPOISearchTasks.isEmpty()
												|| !((AbstractPOIPlace)place).show()
												|| mRequestedZoom > mMapComponent.getZoom()) {
											return;
										}

										if (ApplicationGlobals.sLogV) {
											Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] adding 1 icon..");
										}
										((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mBaloonPopupView);
										onPOIsAvailable(new Place[] {place});
									}

									@Override
									public void onPOIsAvailable(final Place[] places) {
										if (isNotInActiveState()
												|| mCancelled
												|| mPOISearchTasks.isEmpty()
												|| mRequestedZoom > mMapComponent.getZoom()) {
											return;
										}
										
										if (ApplicationGlobals.sLogV) {
											Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] adding icons.. "+places.length);
										}
																				
										// The first batch to deliver removes off-screen POIs, once
										// per batch.
										if (mRemoveExistingPOIs) {
											if (ApplicationGlobals.sLogV) {
												Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] removing existing icons.");
											}
											mRemoveExistingPOIs = false;
											removeAllPOIs(true);
										}
										// Places are added on the UI thread after rechecking,
										// because the state may change before the post runs; each
										// place is again filtered by show().
										mMapView.post(new Runnable() {
											
											@Override
											public void run() {
												if (isNotInActiveState()
														|| mCancelled
														|| mPOISearchTasks.isEmpty()
														|| mRequestedZoom > mMapComponent.getZoom()) {
													return;
												}
												
												for (Place place : places) {
													if (((AbstractPOIPlace)place).show()) {
														((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mBaloonPopupView);
														mMapComponent.addPlace(place);
													}
												}
											}
										});
										
									}

									// The listener marks itself cancelled only when its removal
									// empties the batch list.
									@Override
									public void onSearchTaskCancelled() {
										mPOISearchTasks.remove(mTask);
										if (mPOISearchTasks.isEmpty()) {
											mCancelled = true;
										}
										if (ApplicationGlobals.sLogV) {
											Log.v("GaiaGPS", "Poi search. ["+mProviderClass+"] search task cancelled..");
										}
									}

									@Override
									public void setPOISearchTask(POISearchTask task) {
										mTask = task;										
									}
									
								};
								// The listener is given its task before execute, so its callbacks
								// can remove that task from the list.
								POISearchTask searchTask = new POISearchTask(provider, listener);
								listener.setPOISearchTask(searchTask);								
								mPOISearchTasks.add(searchTask);
								searchTask.execute(midPoint.getLat(), midPoint.getLon(), zoom, boundingBox);								
							}
							// Recorded after all tasks start; a later failure of the whole batch
							// resets both values.
							mLastPOIMiddlePoint = midPoint;
							mLastPOIZoom = zoom;
						}
						break;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Cancels the running batch and forgets the last centre, so the next POI message always
		 * searches; existing POIs are kept until results arrive.
		 */
		private void forcePOISearch() {
			mLastPOIMiddlePoint = null;
			for (POISearchTask task : mPOISearchTasks) {
				task.cancel(true);				
			}
			mPOISearchTasks.clear();
    		mRemoveExistingPOIs = false;
		}
	};
	
	/**
	 * Build order matters: the view needs the component, the location source posts through the
	 * view, and the saved state needs the listener and source. Last, it handles the tracking and
	 * search intents and runs the full resume path.
	 */
	private void initMapComponents() {
		setupMapComponent();        		        		
		
		setupMapView();
		setupZoomControls();
		setupLocationSource();			
		setupMapListener();				
		initSavedState();
		mMapTrackingManager.onNewIntent(getActivity().getIntent());
		// A non-GPS fallback is started here; the GPS provider is shared and is not started by
		// this method.
		if (mActiveLocationSource != null) {
			final CustomGPSProvider gpsProvider = ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider();
			if (mActiveLocationSource != gpsProvider
					&& !ApplicationUtils.isLocationPausedByUser(getActivity())) {				
				mActiveLocationSource.start();
			}
		}
		
		String action = getActivity().getIntent().getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			handleSearchQuery(getActivity().getIntent());
		}
		onActivityResumed();						
	}
	
	
	/**
	 * Network-based fallback source polling about every second. Besides the default handling, it
	 * updates the bearing, follows the user when centring is on, and shows an "approximate
	 * location" toast once, when the first fix falls inside the view.
	 */
	private class CellLocationProvider extends AndroidGPSProvider {

		private boolean mMsgDisplayed = false;
		
		public CellLocationProvider(LocationManager locationManager, long updateInterval) {
			super(locationManager,  LocationManager.NETWORK_PROVIDER, updateInterval);			
		}

		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			if (mMapComponent != null) {
				CompassUtils.updateUserBearing(false, location.getBearing());
				if (isCenterMyLocation()) {
					LocationMarker locationMarker = mActiveLocationSource.getLocationMarker();
					WgsPoint point = new WgsPoint(location.getLongitude(), location.getLatitude());
					locationMarker.setLocation(point);
					mMapComponent.setMiddlePoint(point, mMapComponent.getZoom());
				}
				if (!mMsgDisplayed) {
					boolean isPointVisible = isPointVisible((float)location.getLatitude(), (float)location.getLongitude());
					if (isPointVisible) {
						UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.msg_approximate_location, false);
						mMsgDisplayed = true;
					}
				}
			}								
		}

		/**
		 * Resets the toast flag, so after the next resume the toast can show once again.
		 */
		@Override
		public void quit() {
			super.quit();
			mMsgDisplayed = false;
		}
	}
	
	/**
	 * Handles connectivity changes and map-move broadcasts; both are ignored until the map view
	 * and component exist.
	 */
	private BroadcastReceiver mActivityIntentReceiver = new BroadcastReceiver() 
	{		
		// True after the no-internet dialog was shown; it limits the dialog to once per outage and
		// marks that a reconnect must reload.
		private boolean mDialogShowed = false;
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			if (mMapView == null || mMapComponent == null) {
				return;
			}
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {			
				boolean up = ApplicationUtils.isNetworkAvailable(context);
				
				if (up) {
					if (mMapView != null) {
						// On reconnect after an outage, the tile worker is restarted, the map
						// repainted without the loading view, and a fresh POI search forced.
						if (mDialogShowed) {
							TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
							tasksRunner.quit();
							tasksRunner.startWorker();
							forceRepaint(false);
							
							queueGetPOI(true, 1000);
						}
					}
					mDialogShowed = false;
				} else if (!mDialogShowed) {
					getActivity().showDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
					mDialogShowed = true;
				}
			} else if ("dalsatix.intent.action.MAP_MOVE".equals(action)) {
				double lon = intent.getDoubleExtra("lon", 0);
				double lat = intent.getDoubleExtra("lat", 0);
				// A zero latitude or longitude counts as missing, so such a broadcast is ignored.
				if (lon != 0 && lat != 0) {
					moveMap(new WgsPoint(lon, lat));
				}
			} 
		}
	};

	@Override
	public void onStatusChanged(String name, int status, Bundle bundle) {	
		// Any status other than AVAILABLE shows the "locating" panel unless the user paused
		// location. AVAILABLE hides it.
		if (status != LocationProvider.AVAILABLE && !ApplicationUtils.isLocationPausedByUser(getActivity())) {
			mProgressBar.setVisibility(View.VISIBLE);
     		mMessageTextView.setText(R.string.msg_locating);
     		UIUtils.showPanel(getActivity().getBaseContext(), mMessagePanel, false);
     	} else {          		
     		UIUtils.hidePanel(getActivity().getBaseContext(), mMessagePanel, false);
     	}
	}


	/**
	 * GPS fix handler: updates the compass bearing, hides the locating panel, switches to the GPS
	 * source on its first fix, centres when following, and refreshes the marker.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (isNotInActiveState()) {			
			return;
		}
		
		// Without a previous fix the bearing comes from this fix; otherwise the fix's own bearing
		// is used when present, else one calculated from the previous fix.
		if (ApplicationUtils.getLastKnownLocation(getActivity()) == null) {
			CompassUtils.updateUserBearing(false, location.getBearing());
		} else {
			boolean hasBearing = location.hasBearing();
			float lastBearing = MapUtils.calculateBearing(ApplicationUtils.getLastKnownLocation(getActivity()), location);
			CompassUtils.updateUserBearing(hasBearing, 
					hasBearing ? location.getBearing() : lastBearing);
		}

     	if (mMessagePanel.getVisibility() == View.VISIBLE) {
     		hideMessagePanel();    		     		
     	}

     	mFooterOverlay.updateContent();

		GaiaGPSApplication app = ApplicationUtils.getGaiaApplication(getActivity());
		CustomGPSProvider gpsProvider = app.getCustomGPSProvider();        
		
		// On the first GPS fix while the fallback is active, the fallback is stopped and its
		// marker moved onto the GPS provider, or a new marker is made.
		if (mActiveLocationSource == null || mActiveLocationSource != gpsProvider) {
			mFooterOverlay.showHideFooterPanels(true, false);
			mMapComponent.removeLocationSource();
			LocationMarker locationMarker = null;
			if (mActiveLocationSource != null) {
				locationMarker = mActiveLocationSource.getLocationMarker();
				mActiveLocationSource.quit();
			}
			mActiveLocationSource = gpsProvider;
			if (locationMarker == null) {
				locationMarker = createLocationMarker();
			}
			locationMarker.setLocationSource(mActiveLocationSource);
			mActiveLocationSource.setLocationMarker(locationMarker);
			
			locationMarker.updatePosition();
			mMapComponent.setLocationSource(mActiveLocationSource, !ApplicationUtils.isLocationPausedByUser(getActivity()));
		}
		
		if (isCenterMyLocation()) {
			LocationMarker locationMarker = mActiveLocationSource.getLocationMarker();
			WgsPoint point = new WgsPoint(location.getLongitude(), location.getLatitude());
			locationMarker.setLocation(point);					
			mMapComponent.setMiddlePoint(point, mMapComponent.getZoom());
		}		
		LocationMarker locationMarker = mActiveLocationSource.getLocationMarker();
		if (locationMarker != null) {
			locationMarker.updatePosition();
		}
		
		// Receiving a fix may show the footer panels again, so full screen is re-applied while the
		// download or waypoint overlay is open.
		if (isDownloadOverlayVisible() 
				|| isWaypointOverlayVisible()) {
			setFullScreen(true);
		}					

	}

	@Override
	public void onProviderDisabled(String provider) {
		checkGPSProvider();
	}

	@Override
	public void onProviderEnabled(String provider) {
		checkGPSProvider();
	}
		
	/**
	 * The three ids come from intent extras and are -1 when absent or when there is no intent.
	 */
	public int getSavedMapId() {
		return getActivity().getIntent() == null ? -1 : getActivity().getIntent().getIntExtra("id", -1);
	}
	
	public int getSavedWaypointId() {
		return getActivity().getIntent() == null ? -1 : getActivity().getIntent().getIntExtra("id.waypoint", -1);
	}
	
	public int getSavedTrackId() {
		return getActivity().getIntent() == null ? -1 : getActivity().getIntent().getIntExtra("id.track", -1);
	}
	
	public boolean isShowingSavedResource() {
		return getSavedMapId() != -1 || getSavedWaypointId() != -1 || getSavedTrackId() != -1;
	}
	
	/**
	 * Clears the saved-map request in the intent and the loaded record, so a later resume does not
	 * reopen it.
	 */
	public void clearIntentSavedMapId() {	
		getActivity().getIntent().putExtra("id", -1);
		mMapDownloadInfo = null;
	}
	
	public void clearIntentSavedWaypointId() {
		if (getActivity().getIntent() != null) {
			getActivity().getIntent().putExtra("id.waypoint", -1);
		}
		mWaypointDownloadInfo = null;
	}
	
	public void clearIntentSavedTrackId() {
		if (getActivity().getIntent() != null) {
			getActivity().getIntent().putExtra("id.track", -1);
		}
		mTrack = null;
	}
	
	public void clearIntentWaypointGuidance() {
		if (getActivity().getIntent() != null) {
			getActivity().getIntent().putExtra("waypoint_guidance", false);
		}
	}
	
	/**
	 * Guidance is requested through the "waypoint_guidance" intent extra; false when there is no
	 * intent.
	 */
	public boolean isGuidingWaypoint() {
		return getActivity().getIntent() != null 
				? getActivity().getIntent().getBooleanExtra("waypoint_guidance", false)
				: false;
	}
	
	/**
	 * The centre is set before zooming, so the zoom keeps the given point centred.
	 */
	public void zoomInToPoint(WgsPoint point, int factor) {
		mMapComponent.setMiddlePoint(point);
		zoomIn(factor);
	}
	
	public void zoomOutToPoint(WgsPoint point, int factor) {
		mMapComponent.setMiddlePoint(point);
		zoomOut(factor);
	}
	
	/**
	 * Full screen hides handles, action bar and all panels. Leaving it restores the bars from the
	 * saved preference and shows either the locating panel, when no fix is known and location is
	 * not paused, or the footer panels.
	 */
	public void setFullScreen(boolean fullScreen) {
		if (fullScreen) {
			hidePanelHandles();
			((MapActivity)getActivity()).setActionBarVisible(false);
			UIUtils.hidePanel(getActivity().getBaseContext(), mMessagePanel, false);
			UIUtils.hidePanel(getActivity().getBaseContext(), mButtonBarPanel, false);
			UIUtils.hidePanel(getActivity().getBaseContext(), mTitleBarView, false);
			mFooterOverlay.hideFooterPanels();
			mFooterOverlay.setPanelHandleVisibility(false);
		} else {
			UIUtils.showHidePanel(mTitleBarView, "global.buttonbar.show",
					true, false, false, this);
			UIUtils.showHidePanel(mButtonBarPanel, "global.buttonbar.show",
					true, false, false, this);
						 
			if (ApplicationUtils.getLastKnownLocation(getActivity()) == null && !ApplicationUtils.isLocationPausedByUser(getActivity())) {
				UIUtils.showPanel(getActivity().getBaseContext(), mMessagePanel, false);
			} else {
				mFooterOverlay.showHideFooterPanels(true, false);
			}
			
			((MapActivity)getActivity()).setActionBarVisible(true);
		}
		mMapView.postInvalidate();
	}
	
	/**
	 * Immediate mode cancels a pending show and hides the handles after the zoom-controls timeout;
	 * otherwise the handles show after 500 ms and hide 500 ms after that timeout.
	 */
	public void sendHidePanelsMsg(boolean immediate) {
		if (immediate) {
			mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES);
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES),
					ViewConfiguration.getZoomControlsTimeout());
		} else {
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES), 500);
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), 
					ViewConfiguration.getZoomControlsTimeout() + 500);
		}
	}
	
	/**
	 * The boolean preference is written through the handler 50 ms later instead of inline.
	 */
	public void savePref(String prefKey, boolean showValue) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(prefKey, showValue);
		Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SAVE_PREF_BOOL);
		msg.setData(bundle);
		mActivityHandler.sendMessageDelayed(msg, 50);
	}

	/**
	 * Passing false detaches the key handler, so key presses no longer move the map.
	 */
	public void setControlMapKeyHandlerEnabled(boolean enable) {
		if (enable) {
			mMapComponent.setControlKeysHandler(mControlKeysHandler);
		} else {
			mMapComponent.setControlKeysHandler(null);
		}
	}
	
	/**
	 * The download overlay is inflated from its ViewStub on first use and reused afterwards.
	 */
	public void setDownloadOverlayVisible(boolean visible) {
		if (mDownloadOverlay == null) {
			((ViewStub)getActivity().findViewById(R.id.stub_download_map)).inflate();
			mDownloadOverlay = (DownloadOverlay) getActivity().findViewById(R.id.download_overlay);
			mDownloadOverlay.init(this);
		}
		
		if (visible) {
			UIUtils.showPanelH(getActivity().getBaseContext(), mDownloadOverlay, true);
		} else {
			UIUtils.hidePanelH(getActivity().getBaseContext(), mDownloadOverlay, true);
		}
	}
	
	/**
	 * Hiding the measure overlay also clears its points.
	 */
	public void setMeasureDistanceOverlayVisible(boolean visible) {
		if (mMeasureDistanceOverlay == null) {
			((ViewStub)getActivity().findViewById(R.id.stub_measure_distance)).inflate();
			mMeasureDistanceOverlay = (MeasureDistanceOverlay) getActivity().findViewById(R.id.measure_distance_overlay);
			mMeasureDistanceOverlay.init(this);
		}
		
		if (visible) {
			UIUtils.showPanelH(getActivity().getBaseContext(), mMeasureDistanceOverlay, true);
		} else {
			mMeasureDistanceOverlay.clearView();
			UIUtils.hidePanelH(getActivity().getBaseContext(), mMeasureDistanceOverlay, true);
		}
	}
	
	/**
	 * True when a waypoint id is in the intent, guidance is active, or any place is visible,
	 * including search results and POIs.
	 */
	public boolean isShowingSavedWaypoints() {
		if (mMapComponent != null) {			
			if (getSavedWaypointId() != -1 || mWaypointGuidanceLine != null) {
				return true;
			} else {
				if (mMapComponent.getVisiblePlaces().length > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isShowingSavedMap() {
		return getSavedMapId() != -1;
	}
	
	public boolean isShowingSavedTrack() {
		return getSavedTrackId() != -1;
	}
	
	/**
	 * Download requires a source with a positive download limit and the waypoint overlay closed.
	 */
	public boolean isDownloadAllowed() {
		return mMapSource != null 			
			&& mMapSource.getMaxDownload() > 0
			&& !isWaypointOverlayVisible();
	}

	/**
	 * Removes every place and the guidance line, ends guidance in the footer, and clears the
	 * waypoint, guidance and track requests in the intent.
	 */
	public void clearMap() {
		mMapComponent.removeAllPlaces();
		if (mWaypointGuidanceLine != null) {
			mMapComponent.removeLine(mWaypointGuidanceLine);
			mFooterOverlay.endWaypointGuidance();
			mWaypointGuidancePlace = null;
			mWaypointGuidanceLine = null;
		}
		clearIntentSavedWaypointId();
		clearIntentWaypointGuidance();
		clearIntentSavedTrackId();
	}
	
	/**
	 * Animates the map to a point in 20 steps, each posted 30 ms apart; the last step uses the
	 * exact target so rounding cannot leave the map short. From lat 10 to 12, step 5 reaches 10.5
	 * at 150 ms.
	 */
	public void moveMap(WgsPoint point) {			
		double lat2 = point.getLat();
		double lon2 = point.getLon();
		
		WgsPoint middlePoint = mMapComponent.getMiddlePoint();
		double lat1 = middlePoint.getLat();
		double lon1 = middlePoint.getLon();
		
		double latDiff = (lat2 - lat1) / 20;
		double lonDiff = (lon2 - lon1) / 20;	
		
		for (int i=1;i<21;i++) {
			Bundle bundle = new Bundle();																
			if (i != 20) {
				bundle.putDouble("lat", lat1 + (latDiff * i));
				bundle.putDouble("lon", lon1 + (lonDiff * i));										
			} else {					
				bundle.putDouble("lat", lat2);
				bundle.putDouble("lon", lon2);
			}	        
			
			Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MOVE_MAP);
			msg.setData(bundle);
			mActivityHandler.sendMessageDelayed(msg, i * 30);			
		}
	}

	public BasicMapComponent getMapComponent() {			
		return mMapComponent;
	}

	public IMapSource getMapSource() {
		return mMapSource;
	}
	public MapView getMapView() {
		return mMapView;
	}

	/**
	 * Following is either the persistent follow-me mode or a pending one-shot request from
	 * getMyLocation.
	 */
	public boolean isCenterMyLocation() {
		return isFollowMeEnabled() || mGetMyLocation;
	}
	
	public LocationSource getActiveLocationSource() {
		return mActiveLocationSource;
	}

	public void setIgnoreMapMove(boolean ignoreMapMove) {
		mIgnoreMapMove = ignoreMapMove;
	}
	
	public void setInternalForward(boolean internalForward) {
		mInternalForward = internalForward;
	}
	
	public MapTrackingManager getMapTrackingManager() {
		return mMapTrackingManager;
	}
	
	public Vibrator getVibrator() {
		return mVibrator;
	}
	
	/**
	 * Returns a position only while the GPS provider is the active source, else null.
	 */
	public WgsPoint getCurrentLocation() {
		CustomGPSProvider gpsProvider = ApplicationUtils.getGaiaApplication(getActivity()).getCustomGPSProvider();
		return mActiveLocationSource != null && mActiveLocationSource == gpsProvider ? mActiveLocationSource.getLocation() : null;
	}

	public void setIgnoreZoom(boolean ignoreZoom) {
		mIgnoreZoom = ignoreZoom;
	}
	
	public BaloonPopupView getBaloonPopupView() {
		return mBaloonPopupView;
	}
	
	/**
	 * Only AbstractPOIPlace instances are removed, so pins and waypoints stay; true limits the
	 * removal to places outside the view.
	 */
	private void removeAllPOIs(boolean onlyNonVisible) {
		Log.d("GaiaGPS", "Poi search. Removing POIs. onlyNonVisible.. "+onlyNonVisible);
		Place [] existingPlaces;
		if (onlyNonVisible) {
			existingPlaces = mMapComponent.getNonVisiblePlaces();
		} else {
			existingPlaces = mMapComponent.getAllPlaces();
		}
		for (Place place : existingPlaces) {
			if (place instanceof AbstractPOIPlace) {
				mMapComponent.removePlace(place);
			}
		}		
	}
	
	/**
	 * No selected type removes every POI; otherwise POIs with a positive id whose show() now
	 * returns false are removed.
	 */
	private void reEvaluateVisiblePOIs() {
		if (ApplicationGlobals.sPOIOptionsSelected.isEmpty()) {
			removeAllPOIs(false);
		} else {
			Place [] existingPlaces = mMapComponent.getAllPlaces();
			for (Place place : existingPlaces) {
				if (place.getId() > 0
						&& place instanceof AbstractPOIPlace 
							&& !((AbstractPOIPlace)place).show()) {									
					mMapComponent.removePlace(place);
				}
			}
		}
	}
	
	/**
	 * Stores the place for the dialog builders before opening the popup.
	 */
	public void showPOIDialog(Place place) {
		if (isNotInActiveState()) {
			return;
		}
		
		mCurrentPlace = place;		
		getActivity().showDialog(DIALOG_POI_POPUP);
	}
	
	public void showLocationMessagePanel() {
		UIUtils.showPanel(getActivity().getBaseContext(), mMessagePanel, false);
	}
	
	/**
	 * Queues a POI search after the given delay, replacing any queued one. Nothing is queued
	 * offline, without network, or with no POI type selected; force first cancels the running
	 * batch.
	 */
	private void queueGetPOI(boolean force, long delay) {
		if (ApplicationGlobals.sOfflineMode
			|| !ApplicationUtils.isNetworkAvailable(getActivity().getBaseContext())
			|| ApplicationGlobals.sPOIOptionsSelected.isEmpty()) {
			return;
		}
		
		if (force) {
			mActivityHandler.forcePOISearch();
		}
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_MAP_MOVED_GET_POI);
		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MAP_MOVED_GET_POI), delay);
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "Poi search. map moved. get poi msg sent.");
		}
	}

	/**
	 * Follow-me state is read from the UI: the menu manager on tablets, the visible "enabled"
	 * button on phones.
	 */
	public boolean isFollowMeEnabled() {
		return ApplicationGlobals.sHoneycombTablet ? mMenuManager.isFollowMeEnabled() : mTrackLocButtonEnabled.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Changes only the UI; setTrackMyLocation also saves the state.
	 */
	public void setFollowMeUIEnabled(boolean enabled) {
		if (ApplicationGlobals.sHoneycombTablet) {
			mMenuManager.setFollowMeEnabled(enabled);
		} else {
			if (enabled) {
				mTrackLocButtonDisabled.setVisibility(View.GONE);
				mTrackLocButtonEnabled.setVisibility(View.VISIBLE);
			} else {
				mTrackLocButtonEnabled.setVisibility(View.GONE);
				mTrackLocButtonDisabled.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The saved value, written on pause and by saveTrackMyLocation; false when nothing was saved.
	 */
	public boolean isFollowMePrefEnabled() {
		return ApplicationGlobals.sSharedPreferences.getBoolean("global.follow.enabled", false);
	}

	public void disableFollowMe() {
		if (mActiveLocationSource != null) {
			setTrackMyLocation(false);
			UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_tracking_disabled, false);
		} else {
			Log.d("GaiaGPS", "Track my loc button clicked. Active loc source is null.");
		}
	}

	/**
	 * Refused with a toast while location is paused; otherwise the map moves to the current fix
	 * when one exists, and follow-me is turned on and saved either way.
	 */
	public void enableFollowMe() {
		if (mActiveLocationSource != null) {
			if (ApplicationUtils.isLocationPausedByUser(getActivity())) {
				UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_current_loc_no_gps, false);
			} else {			
				LocationMarker locationMarker = mActiveLocationSource.getLocationMarker();    		    
				locationMarker.updatePosition();
				WgsPoint point = mActiveLocationSource.getLocation();
				if (point != null) {
					locationMarker.setLocation(point);
					moveMap(mActiveLocationSource.getLocation());
				} else {
					UIUtils.showDefaultToast(getActivity().getBaseContext(),
								R.string.toast_retrieving_current_loc, false);
				}    		            			    			    			
				setTrackMyLocation(true);
				UIUtils.showDefaultToast(getActivity().getBaseContext(), R.string.toast_tracking_enabled, false);
			}    		    			
		} else {
			Log.d("GaiaGPS", "Track my loc button clicked. Active loc source is null.");
		}
	}
	
	/**
	 * The waypoint overlay is inflated from its ViewStub on first use; the chosen option index is
	 * passed on.
	 */
	public void showWaypointOverlay(int whichButton) {
		if (mWaypointOverlay == null) {
			mWaypointOverlay = (WaypointOverlay) ((ViewStub)getActivity().findViewById(R.id.stub_waypoint_overlay)).inflate();
			mWaypointOverlay.init(this);
		}
		mWaypointOverlay.showOverlay(whichButton);
	}
	
	/**
	 * A shown saved track counts too, so the clear-map option appears for it.
	 */
	public boolean arePlacesVisibleOnMap() {
		Place [] places = mMapComponent.getVisiblePlaces();
		boolean hasVisiblePlaces = places.length > 0;
		return hasVisiblePlaces || isShowingSavedTrack();
	}
	
	/**
	 * Reapplies the current size, restarts the tile task worker and forces a repaint with the
	 * loading view.
	 */
	public void refreshMap() {
		mMapComponent.resize(mMapComponent.getWidth(), mMapComponent.getHeight());
		TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
		tasksRunner.quit();
		tasksRunner.startWorker();
		forceRepaint(true);
	}
	
	/**
	 * Saves the selection as a comma-joined "poi.select" string, drops POIs that no longer qualify
	 * and forces a new search.
	 */
	public void refreshPOIS() {
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putString("poi.select", TextUtils.join(",", ApplicationGlobals.sPOIOptionsSelected));
		editor.commit();
		reEvaluateVisiblePOIs();
		queueGetPOI(true, 1000);
	}
	
	/**
	 * Sets the global mode first, then the component; switching to online also reloads tiles. The
	 * mode is saved and shown in the title.
	 */
	public void setOfflineMode(boolean offlineMode) {
		ApplicationGlobals.sOfflineMode = offlineMode;
		if (mMapComponent != null) {
			mMapComponent.setShowOfflineMapsOnly(offlineMode);
			if (!offlineMode) {
				refreshMap();
			}
		}
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putBoolean("global.offline.mode", offlineMode);
		editor.commit();
		
		setupSubTitle();
	}
	
	/**
	 * Tablets show the source id in the action bar; phones show the source name plus "offline" as
	 * a description in offline mode.
	 */
	public void setupSubTitle() {
		if (ApplicationGlobals.sHoneycombTablet) {
			((MapActivity)getActivity()).setMapSource(Integer.toString(mMapSource.getSourceId()));
		} else {
			mTitleBarView.setTitle(mMapSource.getDisplayName());
			if (TextUtils.isEmpty(getAppModeSuffix())) {
				mTitleBarView.hideDescription();
			} else {
				mTitleBarView.setTitleDescription(getAppModeSuffix());
			}
		}
	}
	
	/**
	 * Saves the chosen source and makes it preferred, with the tile worker stopped during the
	 * switch and restarted afterwards. The saved-map request is cleared so the preferred source is
	 * used.
	 */
	public void setupNewMapSource(final String[] mapValues, final String id) {
		mFullScreenView.setVisibility(View.VISIBLE);
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putString("global.map.source", id);															
		editor.commit();
		final TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
		tasksRunner.quit();
		clearIntentSavedMapId();
		ApplicationGlobals.sPreferredMapSource = Integer.parseInt(id);
		checkPrefChanged();
		setupSubTitle();
		getActivity().removeDialog(DIALOG_MAP_SOURCE);
		if (ApplicationGlobals.sHoneycombTablet) {
			if (mMenuManager == null) {
				mMenuManager = new MapMenuManager(this);
			}
			mMenuManager.onPrepareOptionsMenu(null);
		}
		tasksRunner.startWorker();
		forceRepaint(true);
	}
	
    /**
     * The fragment counts as inactive when detached, finishing, or before initMapComponents has
     * set the component; most callbacks return early on this check.
     */
    public boolean isNotInActiveState() {
		return getActivity() == null || getActivity().isFinishing() || mMapComponent == null;
	}
    
    public void hideMessagePanel() {
    	mProgressBar.setVisibility(View.GONE);
		UIUtils.hidePanel(getActivity().getBaseContext(), mMessagePanel, false);
    }
    
    /**
     * Index 0 is the night-mode processor, 1 and 2 are contrast processors with different bounds,
     * and any other value, such as -1, removes the filter. The index is saved as a string when
     * save is true.
     */
    public void applyImageFilter(int filterIndex, boolean save) {
    	ApplicationGlobals.sImageFilter = filterIndex;
    	switch (filterIndex) {
    		case 0: {
    			mMapComponent.setImageProcessor(new NightModeImageProcessor());
    			break;
    		} 
    		case 1: {
    			mMapComponent.setImageProcessor(new ContrastImageProcessor(75, 255));
    			break;
    		}
    		case 2: {
    			mMapComponent.setImageProcessor(new ContrastImageProcessor(0, 225));
    			break;
    		}
    		default : {
    			mMapComponent.setImageProcessor(null);
    		}
    	}
    	if (save) {
    		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
    		editor.putString("global.image.filter", Integer.toString(filterIndex));
    		editor.commit();
    	}
    }
    
    /**
     * Footer info height plus 70 when ads show on a non-tablet; 0 when the footer is hidden.
     */
    public int getInfoPanelHeight() {
    	return mFooterOverlay != null && mFooterOverlay.getVisibility() == View.VISIBLE ? 
    			mFooterOverlay.getInfoPanelHeight() + 
    				 	(!ApplicationGlobals.sHoneycombTablet && ApplicationUtils.showAds() ?
    				 		70 : 0) : 0;
    }
	
}
