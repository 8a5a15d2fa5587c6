/*
 * Runs the main map screen. It builds a tile map component over a chain of memory, disk and
 * saved-map caches. Positions come first from a network-based source and then from GPS. The user
 * can search for places, track their location, and pick a rectangle of tiles to download. Most
 * delayed UI work goes through one ActivityHandler on the main thread, which animates map moves,
 * stores panel visibility, starts the download service and drives the delayed finish. Lifecycle
 * callbacks coordinate through shared flags: mInternalForward keeps location sources running while
 * the activity opens its own screens, and the "id" intent extra selects a saved map until onPause
 * resets it to -1.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.cache.Cache;
import com.renvinor.cache.CachingChain;
import com.renvinor.cache.MemoryCache;
import com.renvinor.components.MapPos;
import com.renvinor.components.Place;
import com.renvinor.components.Point;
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
import com.renvinor.ui.ThreadDrivenPanning;
import com.renvinor.utils.Utils;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.search.MapSearchSuggestionProvider;
import com.dalsatix.android.gaiagps.maps.search.MapSearchTask;
import com.dalsatix.android.gaiagps.maps.util.CompassUtils;
import com.dalsatix.android.gaiagps.maps.util.CustomAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.maps.view.CustomMapView;
import com.dalsatix.android.gaiagps.maps.view.MapOverlayView;
import com.dalsatix.android.gaiagps.maps.view.MapZoomControls;
import com.dalsatix.android.gaiagps.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;
import com.dalsatix.android.gaiagps.util.apachecommon.MethodUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

public class MapActivity extends Activity {
  /**
   * Lowest zoom offered by the download seek bar. Seek bar progress p means download zoom p + 9,
   * so progress 0 is zoom 9 and progress 5 is zoom 14.
   */
  private static final int        DOWNLOAD_MIN_ZOOM            = 9;

  /**
   * Dialog ids are passed to showDialog and removeDialog and built in onCreateDialog, so each
   * value must differ from all the others in this class.
   */
  public static final int         DIALOG_SDCARD_NOT_AVAILABLE  = 111;

  public static final int         DIALOG_SEND_ERROR            = 110;

  private static final int        DIALOG_CLOSING_RESOURCES     = 109;
  private static final int        DIALOG_DOWNLOAD_DUPLICATE_TITLE = 108;
  private static final int        DIALOG_NO_DOWNLOAD_CLOUDMADE_ROAD = 107;
  private static final int        DIALOG_NO_INTERNET_DOWNLOAD  = 106;
  private static final int        DIALOG_NO_INTERNET_CACHE_ONLY = 105;
  private static final int        DIALOG_DOWNLOAD_ENTER_TITLE  = 104;
  private static final int        DIALOG_MAX_ALLOWED_DOWNLOAD  = 103;
  private static final int        DIALOG_CLEARING_CACHE        = 102;

  private static final int        DIALOG_ABOUT                 = 101;

  /**
   * KEY_LAT and KEY_LON carry one animation step from moveMap to the MESSAGE_MOVE_MAP case.
   * KEY_MAP_TITLE and KEY_MAP_NOTES carry the title dialog's text through the handler into
   * initDownload.
   */
  private static final String     KEY_LAT                      = "lat";
  private static final String     KEY_LON                      = "lon";
  private static final String     KEY_MAP_TITLE                = "title";
  private static final String     KEY_MAP_NOTES                = "notes";

  private static final String     URL_HELP                     = "http://help.example/wiki/android_user_manual";

  /**
   * Created together with the activity, so it runs on the main thread's looper. Every delayed UI
   * step in this class is posted to it.
   */
  private ActivityHandler         mActivityHandler             = new ActivityHandler();
  private RelativeLayout          mMapLayoutView;
  private BasicMapComponent       mMapComponent;
  private MapView                 mMapView;
  private MapSearchTask           mSearchTask;

  // map sources and disk cache
  private MapSource               mMapSource;
  /**
   * Source code last applied from ApplicationGlobals.sPreferredMapSource or from a saved map.
   * checkPrefChanged compares it with the current preference to detect a change made in settings.
   */
  private int                     mMapSourceCode;
  /**
   * Disk cache for network tiles; it stays null when the SD card is missing at setup.
   * mSavedMapCache reads a downloaded map's folder and sits last in the caching chain.
   */
  private CustomAndroidFileSystemCache  mFileSystemCache;
  private CustomAndroidFileSystemCache  mSavedMapCache;
  private MemoryCache             mMemoryCache;

  // header panel control variables
  private View                    mMessagePanel;
  private ProgressBar             mProgressBar;
  private TextView                mMessageTextView;
  private View                    mButtonBarPanel;
  private ImageButton             mButtonBarHandle;

  // footer panel control variables
  private View                    mAltitudeInfoPanel;
  private View                    mLocationInfoPanel;
  private TextView                mAltitudeInfoTextView;
  private TextView                mLocationInfoTextView;
  /**
   * Footer handles: close-all hides both info panels and show-all shows both. Which handles appear
   * depends on the panels' visibility.
   */
  private ImageButton             mFooterCloseAllHandle;
  private ImageButton             mFooterShowAllHandle;

  // search control variables
  private View                    mSearchPanel;

  // Zoom and tracking related settings..
  private MapZoomControls         mZoomControls;
  private Button                  sTrackLocButton;
  private BitmapDrawable          mTrackEnabled;
  private BitmapDrawable          mTrackDisabled;
  /**
   * mTrackMyLocation mirrors the track button's enabled look. mGetMyLocation marks the one-shot
   * tracking that trackLocation starts when no position is known yet.
   */
  private boolean                 mTrackMyLocation;
  private boolean                 mGetMyLocation;

  // download control variables
  private View                    mDownloadOverlay;
  private MapOverlayView          mMapOverlayView;
  private TextView                mZoomLabel;
  private TextView                mTilesLabel;
  private SeekBar                 mZoomSeekBar;

  // location info
  private Location                mLastKnownLocation;
  /**
   * The GPS source is created and started in setupLocationSource. The active source begins as a
   * network-based one and is replaced by the GPS source on the first GPS fix.
   */
  private LocationSource          mGPSLocationSource;
  private LocationSource          mActiveLocationSource;

  // menu items
  private Menu                    mMenu;

  // wake lock
  private PowerManager.WakeLock   mWakeLock;

  // internal flags
  private boolean                 mInternalForward;

  /**
   * Handles delayed map moves, preference saving, panel handle updates, downloads and the graceful finish.
   */
  private class ActivityHandler extends Handler {
    /**
     * Message codes. The five SAVE_PREF codes choose which typed putter is applied to every key in
     * the message bundle.
     */
    private static final int  MESSAGE_MOVE_MAP                      = 0;
    private static final int  MESSAGE_SAVE_PREF_BOOL                = 1;
    private static final int  MESSAGE_SAVE_PREF_INT                 = 2;
    private static final int  MESSAGE_SAVE_PREF_LONG                = 3;
    private static final int  MESSAGE_SAVE_PREF_FLOAT               = 4;
    private static final int  MESSAGE_SAVE_PREF_STRING              = 5;
    private static final int  MESSAGE_SHOW_HIDE_PANEL_HANDLES       = 6;
    private static final int  MESSAGE_HIDE_PANEL_HANDLES            = 7;
    private static final int  MESSAGE_START_DOWNLOAD                = 8;
    private static final int  MESSAGE_START_DOWNLOAD_SERVICE        = 9;
    private static final int  MESSAGE_DO_GRACEFUL_FINISH            = 10;
    private static final int  MESSAGE_CHECK_FOR_CRASH               = 11;

    @Override
    public void handleMessage(Message msg) {
      // Any exception here, including reflection failures, is rethrown unchecked, so a failure
      // ends in a crash rather than being skipped.
      try {
        Bundle bundle = msg.getData();
        switch (msg.what) {
        case MESSAGE_MOVE_MAP:
          // moveMap posts twenty of these messages, one per animation step, and each one moves the
          // map centre to the point in its bundle.
          if (bundle != null) {
            double lat = bundle.getDouble(KEY_LAT);
            double lon = bundle.getDouble(KEY_LON);
            mMapComponent.moveMap(new WgsPoint(lon, lat));
          }
          break;
        case MESSAGE_SAVE_PREF_BOOL:
        case MESSAGE_SAVE_PREF_INT:
        case MESSAGE_SAVE_PREF_LONG:
        case MESSAGE_SAVE_PREF_FLOAT:
        case MESSAGE_SAVE_PREF_STRING:
          if (bundle != null) {
            // All keys of one bundle are written with one editor and a single commit. For example,
            // a SAVE_PREF_BOOL bundle of {"global.buttonbar.show": false} stores one boolean.
            SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
              switch (msg.what) {
              case MESSAGE_SAVE_PREF_BOOL:
                editor.putBoolean(key, bundle.getBoolean(key));
                break;
              case MESSAGE_SAVE_PREF_INT:
                editor.putInt(key, bundle.getInt(key));
                break;
              case MESSAGE_SAVE_PREF_LONG:
                editor.putLong(key, bundle.getLong(key));
                break;
              case MESSAGE_SAVE_PREF_FLOAT:
                editor.putFloat(key, bundle.getFloat(key));
                break;
              case MESSAGE_SAVE_PREF_STRING:
                editor.putString(key, bundle.getString(key));
                break;
              }
            }
            editor.commit();
          }
          break;
        case MESSAGE_SHOW_HIDE_PANEL_HANDLES:
          // Posted with a delay by the footer close buttons. It is ignored if the device has
          // turned to landscape in the meantime, where the handles stay hidden.
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showHidePanelHandles();
          }
          break;
        case MESSAGE_HIDE_PANEL_HANDLES:
          hidePanelHandles();
          break;
        case MESSAGE_START_DOWNLOAD:
          // The rect is read when this message runs, about 500 ms after the title dialog closes.
          // The selection is cleared only after the service connects, so it is still available
          // here.
          Rect rect = mMapOverlayView.getSelectedRect();
          // Converts the selected screen rect to tile indices at the download zoom chosen on the
          // seek bar.
          final Rect tilesRect = getTilesOverlayRect(rect, mZoomSeekBar.getProgress() + DOWNLOAD_MIN_ZOOM);
          ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              try {
                IMapDownloadService mapDownloadService = IMapDownloadService.Stub.asInterface(service);
                MapDownloadInfo downloadInfo = initDownload(bundle, tilesRect, mapDownloadService);
                // initDownload returns null when no destination folder is found. In that case
                // nothing is queued, but the connection is still released.
                if (downloadInfo != null) {
                  mapDownloadService.startDownload(downloadInfo);
                }
                unbindService(this);
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
              mMapOverlayView.clearView();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
          };
          // Because the service is started before it is bound, it keeps running after this
          // one-shot connection unbinds once the download is queued.
          startService(new Intent(getBaseContext(), MapDownloadService.class));
          bindService(new Intent(getBaseContext(), MapDownloadService.class), connection, Context.BIND_AUTO_CREATE);
          break;
        case MESSAGE_START_DOWNLOAD_SERVICE:
          startService(new Intent(getBaseContext(), MapDownloadService.class));
          break;
        case MESSAGE_DO_GRACEFUL_FINISH:
          // Reads the mapping library's private "worker" thread by reflection. While that thread
          // is alive, a non-cancelable closing dialog is shown and this message re-posts itself
          // every second.
          TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
          Field tasksRunnerField = tasksRunner.getClass().getDeclaredField("worker");
          tasksRunnerField.setAccessible(true);
          Thread t1 = (Thread) tasksRunnerField.get(tasksRunner);
          if (t1.isAlive()) {
            Log.d("GaiaGPS", "Worker thread still active.. lets wait it to finish.");
            showDialog(DIALOG_CLOSING_RESOURCES);
            sendMessageDelayed(obtainMessage(MESSAGE_DO_GRACEFUL_FINISH), 1 * 1000);
          } else {
            Log.d("GaiaGPS", "Worker thread not active..");
            removeDialog(DIALOG_CLOSING_RESOURCES);
            // Reached only after the worker thread has ended. This finish() is the real exit for
            // the back key.
            finish();
          }
          break;
        case MESSAGE_CHECK_FOR_CRASH:
          // The crash flag is cleared before the dialog is shown, so the offer to send the log
          // appears once per recorded crash.
          SharedPreferences sharedPreferences = ApplicationGlobals.sSharedPreferences;
          boolean crashOccurred = sharedPreferences.getBoolean("global.crash.indicator", false);
          if (crashOccurred) {
            SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
            editor.putBoolean("global.crash.indicator", false);
            editor.commit();
            showDialog(DIALOG_SEND_ERROR);
          }
          break;
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Location source backed by the network provider. Besides the superclass update, it only passes
   * the fix's bearing to CompassUtils with the flag set to false.
   */
  private class CellLocationProvider extends AndroidGPSProvider {
    public CellLocationProvider(LocationManager locationManager, long updateTime) {
      super(locationManager, LocationManager.NETWORK_PROVIDER, updateTime);
    }

    @Override
    public void onLocationChanged(Location location) {
      super.onLocationChanged(location);
      CompassUtils.updateUserBearing(false, location.getBearing());
    }
  }

  /**
   * GPS-backed source. Besides updating through the superclass, it drives the bearing, the header
   * and footer panels, and the one-time switch away from the network source.
   */
  private class GPSLocationProvider extends AndroidGPSProvider {
    public GPSLocationProvider(LocationManager locationManager, long updateTime) {
      super(locationManager, LocationManager.GPS_PROVIDER, updateTime);
    }

    @Override
    public void onLocationChanged(Location location) {
      super.onLocationChanged(location);

      // The first fix has nothing to compare with. Later fixes use the device bearing when
      // hasBearing() is true, and otherwise the bearing calculated from the previous fix to this
      // one.
      if (mLastKnownLocation == null) {
        CompassUtils.updateUserBearing(false, location.getBearing());
      } else {
        boolean useDeviceBearing = location.hasBearing();
        float locationBearing = MapUtils.calculateBearing(mLastKnownLocation, location);
        CompassUtils.updateUserBearing(useDeviceBearing, useDeviceBearing ? location.getBearing() : locationBearing);
      }

      // update last known location
      mLastKnownLocation = location;

      // A fix ends the locating state, so the spinner and the locating message are removed.
      if (mMessagePanel.getVisibility() == View.VISIBLE) {
        mProgressBar.setVisibility(View.GONE);
        UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
      }
      mLocationInfoTextView.setText(UnitUtils.getLocationMessage(location));
      mAltitudeInfoTextView.setText(UnitUtils.getAltitudeMessage(location));

      // check if active location provider is not
      // ours switch immediately to ours
      if (mActiveLocationSource != mGPSLocationSource) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          showHideFooterPanels(true, false);
        }
        mMapComponent.removeLocationSource();
        mGPSLocationSource.setLocationMarker(mActiveLocationSource.getLocationMarker());
        mActiveLocationSource.quit();
        mActiveLocationSource = mGPSLocationSource;
        mActiveLocationSource.setLocationMarker(createLocationMarker());
        mMapComponent.setLocationSource(mActiveLocationSource);
      }

      // showHideFooterPanels above may have shown the footers, so full screen is applied again
      // while the download overlay is open.
      if (mDownloadOverlay != null && mDownloadOverlay.getVisibility() == View.VISIBLE) {
        setFullScreen(true);
      }
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Enabling or disabling GPS in settings updates the header message at once, through
      // checkGPSProvider.
      super.onProviderDisabled(provider);
      checkGPSProvider();
    }

    @Override
    public void onProviderEnabled(String provider) {
      super.onProviderEnabled(provider);
      checkGPSProvider();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      super.onStatusChanged(provider, status, extras);
      // Any status other than AVAILABLE shows the spinner with the locating message. AVAILABLE
      // hides the header panel.
      if (status != LocationProvider.AVAILABLE) {
        mProgressBar.setVisibility(View.VISIBLE);
        mMessageTextView.setText(R.string.msg_locating);
        UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
      } else {
        UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
      }
    }
  }

  /**
   * Opens the settings app's SecuritySettings activity. If that cannot be started, it falls back
   * to the general Settings activity and ignores a second failure. mInternalForward keeps GPS
   * running while the user is away.
   */
  private class GPSMessageOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      try {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings", "com.android.settings.SecuritySettings");
        mInternalForward = true;
        startActivity(intent);
      } catch (Exception e) {
        try {
          Intent intent1 = new Intent();
          intent1.setClassName("com.android.settings", "com.android.settings.Settings");
          mInternalForward = true;
          startActivity(intent1);
        } catch (Exception e1) {
          // do nothing
        }
      }
    }
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // register uncaught exception handler
    Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

    // Views must exist before the search query is handled, because onSearch shows the search
    // panel. The download service start and the crash check are deferred through the handler by 4
    // s and 1 s.
    setActivityParams();
    setupViews();
    handleSearchQuery(getIntent());
    startDownloadService();
    checkForCrash();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // checkPrefChanged runs first so that cache and source changes made in other screens are
    // applied before the location sources restart.
    checkPrefChanged();
    checkGPSProvider();
    // registerReceivers reads mInternalForward, so the flag is cleared only after that call.
    registerReceivers();
    if (!ApplicationUtils.isNetworkAvailable(getBaseContext())) {
      showDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
    }
    mInternalForward = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
    // The centre and zoom saved here seed setupMapComponent the next time the component is
    // created.
    WgsPoint point = mMapComponent.getMiddlePoint();
    // the "lat" key holds the longitude and the "lon" key the latitude
    editor.putFloat("global.last.lat", (float) point.getLon());
    editor.putFloat("global.last.lon", (float) point.getLat());
    editor.putInt("global.last.zoom", mMapComponent.getZoom());
    editor.commit();
    unregisterReceivers();
    // Resetting the "id" extra makes later resumes treat the map as a normal one. checkCacheChain
    // no longer looks up the saved map, and changes to the preferred source apply again.
    unsetSavedMapId();
  }

  @Override
  public void onDestroy() {
    doCleanup();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleSearchQuery(intent);
    // A relaunch with a saved map id adds the map's folder as a third cache of mTotalFileCount ×
    // 1024 × 1024, so 40 files gives 41943040. The map then jumps to the stored zoom and centre.
    if (isShowingSavedMap()) {
      int savedMapId = getSavedMapId();
      MapDownloadInfo downloadInfo = MapUtils.getMapDownloadInfo(savedMapId);
      if (downloadInfo == null) {
        return;
      }
      File file = new File(downloadInfo.mDestinationPath);
      mSavedMapCache = new CustomAndroidFileSystemCache(getBaseContext(), Integer.toString(downloadInfo.mId), file,
                                                        downloadInfo.mTotalFileCount * 1024 * 1024, true);
      mSavedMapCache.initialize();
      CachingChain cachingChain = new CachingChain(new Cache[] { mMemoryCache, mFileSystemCache, mSavedMapCache });
      mMapComponent.setNetworkCache(cachingChain);
      mMapComponent.setZoom(downloadInfo.mParamZoom);
      mMapComponent.moveMap(new WgsPoint(downloadInfo.mLongitude, downloadInfo.mLatitude));
      // The source changes only when the saved map used a different type, and mMapSourceCode
      // follows it so the code matches the source on screen.
      if (downloadInfo.mSourceType != mMapSource.getSourceType()) {
        mMapSource = MapSourceFactory.getMapSource(downloadInfo.mSourceType);
        mMapComponent.setMap(mMapSource);
        mMapComponent.setZoomLevelIndicator(new DefaultZoomIndicator(mMapSource.getMinZoom(), mMapSource.getMaxZoom()));
        mMapComponent.repaint();
        mMapSourceCode = downloadInfo.mSourceType;
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // full screen in landscape
    setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  /** Starts the menu items */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Items are inflated into the first Menu only. Later calls find mMenu already set and leave
    // the items as they are.
    if (mMenu == null) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.map_menu, menu);
      mMenu = menu;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_search:
      onSearchRequested();
      break;
    case R.id.menu_mylocation:
      trackLocation();
      break;
    case R.id.menu_download:
      // A download needs both network and an SD card. Source type 3 is refused with its own
      // dialog; any other source opens the selection overlay in full screen.
      if (ApplicationUtils.isNetworkAvailable(getBaseContext())) {
        if (ApplicationUtils.isSDCardAvailable()) {
          if (mMapSource.getSourceType() == 3) {
            showDialog(DIALOG_NO_DOWNLOAD_CLOUDMADE_ROAD);
          } else {
            setDownloadOverlayVisible(true);
            setFullScreen(true);
          }
        } else {
          showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
        }
      } else {
        showDialog(DIALOG_NO_INTERNET_DOWNLOAD);
      }
      break;
    case R.id.menu_saved_list:
      Intent savedMapsIntent = new Intent(getBaseContext(), SavedMapsListActivity.class);
      // Setting mInternalForward before each internal startActivity keeps location updates alive
      // while that screen is shown.
      mInternalForward = true;
      startActivity(savedMapsIntent);
      break;
    case R.id.menu_settings:
      Intent preferenceIntent = new Intent(getBaseContext(), MainPreferenceActivity.class);
      mInternalForward = true;
      startActivity(preferenceIntent);
      break;
    case R.id.menu_feedback:
      ApplicationUtils.sendMail(this, getString(R.string.dialog_title_send_feedback), ApplicationConstants.DEV_EMAIL_IDS,
                                    getString(R.string.mail_feedback_subject), "");
      break;
    case R.id.menu_help:
      Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_HELP));
      startActivity(helpIntent);
      break;
    case R.id.menu_about:
      showDialog(DIALOG_ABOUT);
      break;
    default:
      return false;
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
      boolean handled = false;
      // Back first closes an open download overlay. Otherwise it asks the library's worker thread
      // to quit by reflection and posts the graceful-finish message. super is not called and
      // handled stays false, so the activity remains until that message sees the thread end.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // perform specific back actions
        if (mDownloadOverlay != null && mDownloadOverlay.getVisibility() == View.VISIBLE) {
          setDownloadOverlayVisible(false);
          mMapOverlayView.clearView();
          handled = true;
        } else {
          // do graceful exit to let background threads stop
          TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
          Field tasksRunnerField = tasksRunner.getClass().getDeclaredField("worker");
          tasksRunnerField.setAccessible(true);
          Thread t1 = (Thread) tasksRunnerField.get(tasksRunner);
          MethodUtils.invokeExactMethod(t1, "quit", null);
          mActivityHandler.sendMessage(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_DO_GRACEFUL_FINISH));
        }
      } else {
        handled = super.onKeyDown(keyCode, event);
      }
      return handled;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The search key opens the search UI when it is released.
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      return onSearchRequested();
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Each dialog is built once per id and cached by the activity until removeDialog is called.
    // Dialogs that show changing data call removeDialog when closed, so the next showDialog
    // rebuilds them; for example, the max-download text is re-formatted with the current source's
    // limit.
    Dialog dialog = null;
    switch (id) {
    case DIALOG_NO_INTERNET_CACHE_ONLY:
      dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_no_internet).setMessage(R.string.error_no_internet_only_cache)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
                                              }
                                            }).create();
      break;
    case DIALOG_CLEARING_CACHE:
      // The clearing-cache and closing-resources dialogs are indeterminate and not cancelable, so
      // the user cannot dismiss them.
      dialog = new ProgressDialog(this);
      ((ProgressDialog) dialog).setMessage(getString(R.string.msg_applying_changes));
      ((ProgressDialog) dialog).setIndeterminate(true);
      ((ProgressDialog) dialog).setCancelable(false);
      break;
    case DIALOG_CLOSING_RESOURCES:
      dialog = new ProgressDialog(this);
      ((ProgressDialog) dialog).setMessage(getString(R.string.msg_closing_resources));
      ((ProgressDialog) dialog).setIndeterminate(true);
      ((ProgressDialog) dialog).setCancelable(false);
      break;
    case DIALOG_ABOUT:
      LayoutInflater inflater = LayoutInflater.from(MapActivity.this.getBaseContext());
      ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.about_dialog, null);
      TextView textView = (TextView) scrollView.findViewById(R.id.message);
      textView.setText(ApplicationUtils.getAboutText(this.getBaseContext()));
      String title = MapActivity.this.getString(R.string.dialog_title_about) + " " + MapActivity.this.getString(R.string.app_name);
      dialog = new AlertDialog.Builder(MapActivity.this).setView(scrollView).setIcon(R.drawable.icon).setTitle(title)
                                                        .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                          }
                                                        }).create();
      break;
    case DIALOG_MAX_ALLOWED_DOWNLOAD:
      // The limit shown comes from the source that is active when the dialog is built.
      String message = String.format(MapActivity.this.getString(R.string.error_max_allowed_download), mMapSource.getMaxDownload());
      dialog = new AlertDialog.Builder(MapActivity.this).setTitle(R.string.dialog_title_max_download).setMessage(message)
                                                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int whichButton) {
                                                            removeDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
                                                          }
                                                        }).create();
      break;
    case DIALOG_DOWNLOAD_ENTER_TITLE:
      View layout = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_map_title, null);
      final View parentView = layout;
      final EditText titleField = (EditText) parentView.findViewById(R.id.title);
      final EditText notesField = (EditText) parentView.findViewById(R.id.notes);
      // The hint is the default title. An empty title field falls back to it, and empty notes
      // become "".
      final String title1 = MapUtils.getSavedMapTitleHint(getString(R.string.msg_download_map_title_hint));
      titleField.setHint(title1);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_map_title).setView(parentView)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                // exit fullscreen mode
                                                setFullScreen(false);
                                                // hide overlay
                                                setDownloadOverlayVisible(false);
                                                String titleText = titleField.getText().toString();
                                                String notesText = notesField.getText().toString();
                                                Bundle bundle = new Bundle();
                                                bundle.putString(KEY_MAP_TITLE, TextUtils.isEmpty(titleText) ? title1 : titleText);
                                                bundle.putString(KEY_MAP_NOTES, TextUtils.isEmpty(notesText) ? "" : notesText);
                                                // check if map entry with title exists in database
                                                // if found show other title dialog
                                                if (MapUtils.isDuplicateMapTitle(MapActivity.this.getBaseContext(), bundle.getString(KEY_MAP_TITLE))) {
                                                  showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
                                                } else {
                                                  Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD);
                                                  msg.setData(bundle);
                                                  // schedule the download
                                                  mActivityHandler.sendMessageDelayed(msg, 500);
                                                  UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, true, false);
                                                  removeDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
                                                }
                                              }
                                            })
                                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
                                              }
                                            }).create();
      break;
    case DIALOG_NO_INTERNET_DOWNLOAD:
      dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_no_internet).setMessage(R.string.error_no_internet_download)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
                                              }
                                            }).create();
      break;
    case DIALOG_NO_DOWNLOAD_CLOUDMADE_ROAD:
      dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_prohibited).setMessage(R.string.error_cloudmade_road_prohibited)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
                                              }
                                            }).create();
      break;
    case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
      dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error).setMessage(R.string.error_download_duplicate_title)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                // Reopens the title dialog so the user can pick
                                                // another name.
                                                removeDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
                                                showDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
                                              }
                                            }).create();

      break;
    case DIALOG_SDCARD_NOT_AVAILABLE:
      dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.dialog_title_error)
                                            .setMessage(R.string.error_sd_not_available)
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
                                              }
                                            }).create();
      break;
    case DIALOG_SEND_ERROR:
      dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.dialog_title_send_error)
                                            .setMessage(R.string.error_unexpected)
                                            .setPositiveButton(R.string.common_send, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                // Sending the log opens another app, so the flag
                                                // keeps the location sources running meanwhile.
                                                mInternalForward = true;
                                                ExceptionHandler.collectAndSendLog(MapActivity.this);
                                                removeDialog(DIALOG_SEND_ERROR);
                                              }
                                            })
                                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton) {
                                                removeDialog(DIALOG_SEND_ERROR);
                                              }
                                            }).create();
      break;
    }
    return dialog;
  }

  public void showZoomLevelToast() {
    // Shows the current zoom level; called after each zoom button click.
    UIUtils.showDefaultToast(getBaseContext(), String.format(getString(R.string.toast_zoom_level), mMapComponent.getZoom()), false);
  }

  private void setActivityParams() {
    // With this key mode, typing on the map screen starts a local search.
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL); // To trigger Search key for SearchManager
    // With no window background, nothing is drawn underneath the map that fills the screen.
    getWindow().setBackgroundDrawable(null);
  }

  private void setupViews() {
    // Header and footer views are looked up first because location callbacks and setFullScreen use
    // them. The map component must exist before the map view wraps it and before the location
    // source and listener are attached to it.
    setContentView(R.layout.map);
    FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
    if (layout != null) {
      layout.setBackgroundDrawable(null);
      layout.setForeground(null);
    }
    setupHeaderPanel();
    setupFooterPanel();
    setupMapComponent();
    setupMapView();
    setupLocationSource();
    setupMapListener();
    setupZoomControls();
  }

  private void setupMapComponent() {
    // The component is created only once. A later call only refreshes mMapSourceCode.
    if (mMapComponent == null) {
      SharedPreferences sharedPreferences = ApplicationGlobals.sSharedPreferences;
      // initialize with the default mapping center
      // the "lat" key holds the longitude and the "lon" key the latitude
      float lastLon = sharedPreferences.getFloat("global.last.lat", -79.99611f);
      float lastLat = sharedPreferences.getFloat("global.last.lon", 40.440556f);
      int lastZoom = sharedPreferences.getInt("global.last.zoom", 10);
      // A saved map id opens the map at that map's centre and zoom with its own source. Otherwise
      // the centre and zoom saved by onPause are used, defaulting to zoom 10 and the coordinates
      // above.
      if (isShowingSavedMap()) {
        int selectedSavedMap = getSavedMapId();
        MapDownloadInfo savedMapInfo = MapUtils.getMapDownloadInfo(selectedSavedMap);
        if (savedMapInfo != null) {
          mMapComponent = new BasicMapComponent("YOUR_RENVINOR_LICENSE_KEY", "Renvinor", "tutorial",
                                            1, 1,
                                            new WgsPoint(savedMapInfo.mLongitude, savedMapInfo.mLatitude), savedMapInfo.mParamZoom);
          mMapSource = MapSourceFactory.getMapSource(savedMapInfo.mSourceType);
        }
      } else {
        mMapComponent = new BasicMapComponent("YOUR_RENVINOR_LICENSE_KEY", "Renvinor", "tutorial",
                                            1, 1,
                                            new WgsPoint(lastLon, lastLat), lastZoom);
        mMapSource = MapSourceFactory.getPreferredMapSource();
      }
      mMapComponent.setMap(mMapSource);
      mMapComponent.setPanningStrategy(new ThreadDrivenPanning());
      mMapComponent.setControlKeysHandler(new AndroidKeysHandler());
      mMapComponent.setZoomLevelIndicator(new DefaultZoomIndicator(mMapSource.getMinZoom(), mMapSource.getMaxZoom()));
      mMapComponent.setFileSystem(new AndroidFileSystem());
      mMapComponent.setTouchClickTolerance(10);
      // setup the disk cache for network map requests
      setupDiskCache();
      startMapping();
    }
    // The preferred source code is recorded even when a saved map is shown, and checkPrefChanged
    // later compares it with the preference.
    mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
  }

  private void setupMapView() {
    // The view wraps the component, and MapTouchListener receives this activity.
    mMapView = new CustomMapView(getBaseContext(), mMapComponent);
    mMapView.setOnTouchListener(new MapTouchListener(this));

    // set clickable and enabled to allow keys and touch events
    mMapView.setClickable(true);
    mMapView.setEnabled(true);

    mMapLayoutView = (RelativeLayout) findViewById(R.id.map_layout);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                                                         RelativeLayout.LayoutParams.FILL_PARENT);
    mMapLayoutView.addView(mMapView, params);
  }

  private void setupMapListener() {
    // Wraps the component's existing listener. When the map moves while the one-shot request from
    // trackLocation is pending, tracking is switched off and the request is cleared.
    mMapComponent.setMapListener(new DelayedMapListener(mMapComponent.getMapListener()) {
      @Override
      public void mapMoved() {
        if (mGetMyLocation && mActiveLocationSource != null) {
          LocationMarker marker = mActiveLocationSource.getLocationMarker();
          marker.setTrackingEnabled(false);
          mGetMyLocation = false;
        }
      }
    });
  }

  private void setupDiskCache() {
    // Creates GaiaGPS/Cache on external storage when storage is reported. The chain always holds a
    // memory cache of 1048576 (1024 × 1024) and adds a 1073741824 (1024³) disk cache when the SD
    // card is available.
    File savedMapsCacheDir = null;
    boolean isSDCardAvailable = ApplicationUtils.isSDCardAvailable();
    File externalStorage = Environment.getExternalStorageDirectory();
    if (externalStorage != null) {
      File appDir = new File(externalStorage, "GaiaGPS");
      if (!appDir.exists()) {
        appDir.mkdirs();
      }
      savedMapsCacheDir = new File(appDir, "Cache");
      if (!savedMapsCacheDir.exists()) {
        savedMapsCacheDir.mkdirs();
      }
    }
    mMemoryCache = new MemoryCache(1048576);
    // Without an SD card the chain holds only memory, mFileSystemCache stays null, and the user is
    // shown the SD card dialog.
    if (!isSDCardAvailable) {
      CachingChain cachingChain = new CachingChain(new Cache[] { mMemoryCache });
      mMapComponent.setNetworkCache(cachingChain);
      showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
    } else {
      mFileSystemCache = new CustomAndroidFileSystemCache(getBaseContext(), "network_cache", savedMapsCacheDir, 1073741824, false);
      CachingChain cachingChain = new CachingChain(new Cache[] { mMemoryCache, mFileSystemCache });
      mMapComponent.setNetworkCache(cachingChain);
    }
    // A saved map adds its folder as a third cache of mTotalFileCount × 1024 × 1024, so 25 files
    // gives 26214400. This chain replaces the one set just above.
    if (isSDCardAvailable && isShowingSavedMap()) {
      int selectedSavedMap = getSavedMapId();
      MapDownloadInfo savedMapInfo = MapUtils.getMapDownloadInfo(selectedSavedMap);
      if (savedMapInfo != null) {
        File savedMapCacheDir = new File(savedMapInfo.mDestinationPath);
        mSavedMapCache = new CustomAndroidFileSystemCache(getBaseContext(), Integer.toString(savedMapInfo.mId), savedMapCacheDir, savedMapInfo.mTotalFileCount * 1024 * 1024, true);
        mSavedMapCache.initialize();
        CachingChain cachingChain = new CachingChain(new Cache[] { mMemoryCache, mFileSystemCache, mSavedMapCache });
        mMapComponent.setNetworkCache(cachingChain);
      }
    }
  }

  /**
   * Setup zoom controls and the track location button.
   */
  private void setupZoomControls() {
    this.mZoomControls = (MapZoomControls) findViewById(R.id.zoom_controls);
    // Zoom controls start hidden, and setZoomControlsVisible fades them in and out.
    this.mZoomControls.setVisibility(View.GONE);
    mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mMapComponent.zoomIn();
        setZoomControlsEnabled();
        showZoomLevelToast();
      }
    });
    mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mMapComponent.zoomOut();
        setZoomControlsEnabled();
        showZoomLevelToast();
      }
    });
    // Both drawables are decoded once and reused for the button's two states.
    mTrackEnabled = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.btn_track_enabled));
    mTrackDisabled = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.btn_track_disabled));
    sTrackLocButton = (Button) findViewById(R.id.btn_mylocation);
    // Turning tracking on enables marker tracking and centres the map on the current position if
    // one is known; otherwise it shows a retrieving toast. Turning it off only disables tracking.
    // The flag flips after either branch.
    sTrackLocButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        LocationMarker marker = mActiveLocationSource.getLocationMarker();
        if (!mTrackMyLocation) {
          marker.setTrackingEnabled(true);
          marker.updatePosition();
          WgsPoint point = mActiveLocationSource.getLocation();
          if (point != null) {
            marker.setLocation(point);
            moveMap(mActiveLocationSource.getLocation());
          } else {
            UIUtils.showDefaultToast(getBaseContext(), R.string.toast_retrieving_current_loc, true);
          }
          sTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackEnabled, null, null, null);
        } else {
          marker.setTrackingEnabled(false);
          sTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackDisabled, null, null, null);
        }
        mTrackMyLocation = !mTrackMyLocation;
      }
    });
  }

  private void setupLocationSource() {
    // On the first call both sources are created with a 1000 ms update time. Only the GPS source
    // is started here, and the network source becomes the map's source; GPSLocationProvider swaps
    // itself in on its first fix. Later calls only give the active source a fresh marker.
    LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (mActiveLocationSource == null) {
      mGPSLocationSource = new GPSLocationProvider(locManager, 1000L);
      mGPSLocationSource.start();
      mActiveLocationSource = new CellLocationProvider(locManager, 1000L);
    }
    mActiveLocationSource.setLocationMarker(createLocationMarker());
    mMapComponent.setLocationSource(mActiveLocationSource);
  }

  private void setupFooterPanel() {
    mLocationInfoPanel = (FrameLayout) findViewById(R.id.loc_info_panel);
    mLocationInfoTextView = (TextView) findViewById(R.id.loc_message);

    mAltitudeInfoPanel = (FrameLayout) findViewById(R.id.alt_info_panel);
    mAltitudeInfoTextView = (TextView) findViewById(R.id.alt_message);

    mFooterCloseAllHandle = (ImageButton) findViewById(R.id.btn_footer_handle);
    mFooterShowAllHandle = (ImageButton) findViewById(R.id.btn_footer_show_all_handle);

    ImageButton locationInfoCloseBtn = (ImageButton) findViewById(R.id.btn_loc_close);
    locationInfoCloseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing a footer panel stores false for it. The handles appear after 500 ms and are
        // hidden again after the zoom-controls timeout plus 500 ms.
        showHidePanel(mLocationInfoPanel, "global.locpanel.show", false, true, true);
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES), 500);
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), ViewConfiguration.getZoomControlsTimeout() + 500);
      }
    });

    ImageButton altitudeInfoCloseBtn = (ImageButton) findViewById(R.id.btn_alt_close);
    altitudeInfoCloseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHidePanel(mAltitudeInfoPanel, "global.altpanel.show", false, true, true);
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES), 500);
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), ViewConfiguration.getZoomControlsTimeout() + 500);
      }
    });

    // These handles close or show both footer panels at once. Reset is passed as true, so the
    // given value is both applied and stored.
    mFooterCloseAllHandle.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showHideFooterPanels(false, true);
      }
    });
    mFooterShowAllHandle.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showHideFooterPanels(true, true);
      }
    });
  }

  private void setupHeaderPanel() {
    mMessagePanel = (LinearLayout) findViewById(R.id.message_panel);
    mMessageTextView = (TextView) findViewById(R.id.label_message);
    mProgressBar = (ProgressBar) findViewById(R.id.progress_circular);
    mMessageTextView.setOnClickListener(null);

    mButtonBarPanel = findViewById(R.id.button_bar_layout);
    // Reset is false, so visibility comes from the stored preference, which defaults to shown. The
    // handle drawable is chosen to match.
    boolean show = showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, false, false);

    mButtonBarHandle = (ImageButton) findViewById(R.id.btn_bar_handle);
    int resHandle = show ? R.drawable.btn_handle_up_expanded : R.drawable.btn_handle_up;
    mButtonBarHandle.setBackgroundResource(resHandle);
    mButtonBarHandle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the button bar and stores its new state, with reset set to true and no fade.
        if (mButtonBarPanel.getVisibility() == View.VISIBLE) {
          showHidePanel(mButtonBarPanel, "global.buttonbar.show", false, true, false);
          mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up);
        } else {
          showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, true, false);
          mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up_expanded);
        }
      }
    });
  }

  /**
   * Three states: GPS disabled shows a message that opens settings when tapped; GPS enabled
   * without a fix shows the locating spinner; GPS enabled with a fix hides the header panel.
   */
  private void checkGPSProvider() {
    // update ui based on GPS provider state
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    if (!locationEnabled) {
      mProgressBar.setVisibility(View.GONE);
      mMessageTextView.setText(R.string.error_gps_disabled);
      mMessageTextView.setOnClickListener(new GPSMessageOnClickListener());
      UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
    } else {
      if (mLastKnownLocation == null) {
        mProgressBar.setVisibility(View.VISIBLE);
        mMessageTextView.setText(R.string.msg_locating);
        UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
      } else {
        UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
      }
    }
  }

  private void checkCacheChain() {
    // ApplicationGlobals.sCacheCleared means the disk cache was emptied. The cache is
    // reinitialized and a fresh source of the same type is set so the tiles are drawn again.
    if (ApplicationGlobals.sCacheCleared) {
      // we need to reinitialize disk cache and reset network cache for
      // map component
      if (mFileSystemCache != null) {
        mFileSystemCache.deinitialize();
        mFileSystemCache.initialize();
      }
      mMapComponent.setMap(MapSourceFactory.getMapSource(mMapSource.getSourceType()));
      mMapComponent.repaint();
    } else {
      if (isShowingSavedMap()) {
        int savedMapId = getSavedMapId();
        MapDownloadInfo savedMapInfo = MapUtils.getMapDownloadInfo(savedMapId);
        // null means the saved map has been deleted,
        // so remove the saved map cache from the chain
        if (savedMapInfo == null) {
          CachingChain cachingChain = new CachingChain(new Cache[] { mMemoryCache, mFileSystemCache });
          mMapComponent.setNetworkCache(cachingChain);
        }
      }
    }
  }

  private void checkPrefChanged() {
    // sAppRestored resets the map to the preferred source and, in portrait, shows the bar, the
    // footers and the handles. Otherwise only cache changes and a changed preferred source are
    // applied, and the source change is skipped while a saved map is shown. Both flags are cleared
    // at the end, so each change is handled once.
    if (ApplicationGlobals.sAppRestored) {
      // we need to reinitialize disk cache and reset
      // network cache for map component
      if (mFileSystemCache != null) {
        mFileSystemCache.deinitialize();
        mFileSystemCache.initialize();
      }
      mMapSource = MapSourceFactory.getPreferredMapSource();
      mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
      mMapComponent.setMap(mMapSource);
      mMapComponent.repaint();
      if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        // restore button bar, footer and panel handles
        showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, false, false);
        showHideFooterPanels(true, false);
        showHidePanelHandles();
      }
    } else {
      checkCacheChain();
      // check for a change in the source
      // if so just change source but do
      // not restore
      if (!isShowingSavedMap() && mMapSourceCode != ApplicationGlobals.sPreferredMapSource) {
        // we only need to update the source
        mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
        mMapSource = MapSourceFactory.getPreferredMapSource();
        mMapComponent.setMap(mMapSource);
        mMapComponent.repaint();
      }
    }

    // Rebuilds the footer texts from the last fix, so they follow the current UnitUtils
    // formatting.
    if (mLastKnownLocation != null) {
      mLocationInfoTextView.setText(UnitUtils.getLocationMessage(mLastKnownLocation));
      mAltitudeInfoTextView.setText(UnitUtils.getAltitudeMessage(mLastKnownLocation));
    }
    ApplicationGlobals.sCacheCleared = false;
    ApplicationGlobals.sAppRestored = false;
  }

  /**
   * If startMapping throws, the view is cleaned and mapping is stopped. MappingCore's tasks runner
   * is reset to null, fetched again, and written into the component's private taskRunner field
   * before one retry. A second failure is rethrown.
   */
  private void startMapping() {
    try {
      mMapComponent.startMapping();
    } catch (Exception e) {
      try {
        Log.d("GaiaGPS", "error starting mapping.. cleaningup first..");
        if (mMapView != null) {
          // become null now to avoid leaks
          mMapView.clean();
          mMapView = null;
        }
        mMapComponent.stopMapping();
        // reset the task runner so that a new
        // instance is set on the map component
        MappingCore.getInstance().setTasksRunner(null);
        Field tasksRunnerField = BasicMapComponent.class.getDeclaredField("taskRunner");
        tasksRunnerField.setAccessible(true);
        tasksRunnerField.set(mMapComponent, MappingCore.getInstance().getTasksRunner());
        mMapComponent.startMapping();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  private void startDownloadService() {
    // start download service after 4 seconds
    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD_SERVICE), 4 * 1000);
  }

  /**
   * Check if the last run crashed and offer to send the error log
   */
  private void checkForCrash() {
    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_CHECK_FOR_CRASH), 1000);
  }

  private int getSavedMapId() {
    // -1 means no saved map. isShowingSavedMap and unsetSavedMapId use the same sentinel.
    int selectedSavedMap = getIntent().getIntExtra("id", -1);
    return selectedSavedMap;
  }

  private void unsetSavedMapId() {
    getIntent().putExtra("id", -1);
  }

  private boolean isShowingSavedMap() {
    return getSavedMapId() != -1;
  }

  private void registerReceivers() {
    // The screen-bright wake lock is created once and acquired on every resume. It is paired with
    // the release in unregisterReceivers, so it is held only while the activity is resumed.
    if (mWakeLock == null) {
      mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GaiaGPS");
    }
    mWakeLock.acquire();
    // After an internal forward the sources were never stopped, so nothing restarts. Otherwise
    // both branches start the GPS source; while the network source is still active, GPS must run
    // so it can take over.
    if (!mInternalForward) {
      if (mActiveLocationSource != mGPSLocationSource) {
        mGPSLocationSource.start();
      } else {
        mActiveLocationSource.start();
      }
    }
    // The compass receiver is registered with the map view on each resume and unregistered on each
    // pause.
    CompassUtils.registerReceiver(getBaseContext(), mMapView);
  }

  private void unregisterReceivers() {
    CompassUtils.unregisterReceiver();
    // Sources are stopped only for a real pause: not during a configuration change, where the
    // changing configurations are non-zero, and not after an internal forward. If the network
    // source is still active, both sources are quit.
    int changingConfig = getChangingConfigurations();
    if (changingConfig == 0 && !mInternalForward) {
      mActiveLocationSource.quit();
      if (mActiveLocationSource != mGPSLocationSource) {
        mGPSLocationSource.quit();
      }
    }
    if (mWakeLock != null) {
      mWakeLock.release();
    }
  }

  /**
   * Search for a place
   * 
   * @param intent
   *          intent from search action
   */
  private void handleSearchQuery(Intent intent) {
    // A search intent runs onSearch. A view intent is sent on as a new ACTION_VIEW with the same
    // data.
    final String intentAction = intent.getAction();
    if (Intent.ACTION_SEARCH.equals(intentAction)) {
      onSearch(intent);
      // forward Intent.ACTION_VIEW with its data
    } else if (Intent.ACTION_VIEW.equals(intentAction)) {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
      mInternalForward = true;
      startActivity(sendIntent);
    }
  }

  private void onSearch(Intent intent) {
    // The query comes from the search extra, or else from the intent's data string. An empty or
    // null query does nothing.
    String query = intent.getStringExtra(SearchManager.QUERY);
    if (query == null) {
      query = intent.getDataString();
    }
    Log.d("GaiaGPS", "queryString.. " + query);
    if (!TextUtils.isEmpty(query)) {
      // Only one search runs at a time. A task that is pending or running blocks a new one with a
      // toast.
      if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
        UIUtils.showDefaultToast(this, R.string.error_search_in_progress, false);
      } else {
        setSearchPanelVisible(true);
        mSearchTask = (MapSearchTask) new MapSearchTask().execute(query, new MapSearchTask.MapSearchTaskListener() {
          @Override
          public void onSearchTaskCanceled() {
            setSearchPanelVisible(false);
          }

          @Override
          public void onSearchTaskComplete(Place place) {
            showSearchResultOnMap(place);
          }
        });
        // Each executed query is recorded as a search suggestion.
        updateSuggestion(query);
      }
    }
  }

  private void onCancelSearch() {
    // Only a running task is cancelled and dropped; a task in any other state is left in
    // mSearchTask.
    if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
      mSearchTask.cancel(true);
      mSearchTask = null;
    }
  }

  /**
   * Update search suggestions database
   * 
   * @param queryString
   *          text to save
   */
  private void updateSuggestion(String queryString) {
    // Looks up the query by appending it to the provider URI. An existing row gets search_count +
    // 1 (3 becomes 4) and a new modified_time; otherwise a row with suggest_text_1 is inserted. A
    // null cursor stops without writing, and the cursor is always closed.
    final Cursor c = getContentResolver().query(Uri.withAppendedPath(MapSearchSuggestionProvider.CONTENT_URI, queryString), null, null, null, "_id");

    if (c == null) {
      if (ApplicationGlobals.sLogV) {
        Log.v("GaiaGPS", "cursor is null. stopping service.");
      }
      return;
    }
    try {
      // found entry
      if (c.moveToNext()) {
        int id = c.getInt(c.getColumnIndex("_id"));
        int searchCount = c.getInt(c.getColumnIndex("search_count"));
        // increment search count
        final ContentValues values = new ContentValues();
        values.put("search_count", searchCount + 1);
        values.put("modified_time", System.currentTimeMillis());
        final Uri searchUri = ContentUris.withAppendedId(MapSearchSuggestionProvider.CONTENT_URI, id);
        getContentResolver().update(searchUri, values, null, null);
      } else {
        // add entry
        final ContentValues values = new ContentValues();
        values.put("suggest_text_1", queryString);
        final Uri uri = getContentResolver().insert(MapSearchSuggestionProvider.CONTENT_URI, values);
        // The second path segment of the returned URI is only used for logging.
        String qString = uri.getPathSegments().get(1);
        if (ApplicationGlobals.sLogV) {
          Log.v("GaiaGPS", "added new suggestion to db " + qString);
        }
      }
    } finally {
      c.close();
    }
  }

  private LocationMarker createLocationMarker() {
    // Each call builds a new marker with the compass arrow icon. The active source gets a fresh
    // one at setup and again on the switch to GPS.
    LocationMarker locationMarker = new RenvinorLocationMarker(new CompassUtils.CompassPlaceIcon(Utils.createImage("/res/drawable/compass_arrow.png"),
                                                                                                getBaseContext()), 3000, false);
    return locationMarker;
  }

  private void trackLocation() {
    // With a known position, the map animates there and any pending one-shot request is cancelled.
    // Without one, a toast is shown and tracking is enabled as a one-shot request, which the map
    // listener or a later call cancels.
    LocationMarker marker = mActiveLocationSource.getLocationMarker();
    WgsPoint locationPoint = mActiveLocationSource.getLocation();
    if (locationPoint != null) {
      marker.setLocation(locationPoint);
      moveMap(mActiveLocationSource.getLocation());
      marker.updatePosition();
      if (mGetMyLocation) {
        marker.setTrackingEnabled(false);
        mGetMyLocation = false;
      }
    } else {
      UIUtils.showDefaultToast(getBaseContext(), R.string.toast_retrieving_current_loc, true);
      if (!mGetMyLocation) {
        mGetMyLocation = true;
        marker.setTrackingEnabled(true);
        marker.updatePosition();
      }
    }
  }

  private void doCleanup() {
    try {
      // Cancels the search, cleans the view, stops mapping and drops the component. Any exception
      // is swallowed, so onDestroy still reaches super.onDestroy.
      onCancelSearch();
      if (mMapView != null) {
        // become null now to avoid leaks
        mMapView.clean();
        mMapView = null;
      }
      mMapComponent.stopMapping();
      mMapComponent = null;
      Log.d("GaiaGPS", "onDestroy called..");
    } catch (Exception e) {
      // ignore
    }
  }

  private void moveMap(WgsPoint point) {
    double latNew = point.getLat();
    double lonNew = point.getLon();
    WgsPoint point1 = mMapComponent.getMiddlePoint();
    double latOld = point1.getLat();
    double lonOld = point1.getLon();
    // The move is split into 20 equal steps posted 30 ms apart. From lat 40.00 to 40.20, latDiff
    // is 0.01, the steps go to 40.01, 40.02 and so on, and the 20th step at 600 ms uses 40.20
    // exactly.
    double latDiff = (latNew - latOld) / 20;
    double lonDiff = (lonNew - lonOld) / 20;

    for (int i = 1; i < 21; i++) {
      Bundle bundle = new Bundle();
      if (i != 20) {
        bundle.putDouble(KEY_LAT, latOld + (i * latDiff));
        bundle.putDouble(KEY_LON, lonOld + (i * lonDiff));
      } else {
        // set last point to absolute value to avoid rounding
        // errors
        bundle.putDouble(KEY_LAT, latNew);
        bundle.putDouble(KEY_LON, lonNew);
      }
      Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MOVE_MAP);
      msg.setData(bundle);
      mActivityHandler.sendMessageDelayed(msg, (i * 30));
    }
  }

  /**
   * With reset true the panel follows def. With reset false it follows the stored key, defaulting
   * to true, and def is ignored. Showing happens only in portrait, while hiding works in any
   * orientation. The result is stored 50 ms later through MESSAGE_SAVE_PREF_BOOL and returned, so
   * reset false with no stored key shows the panel and stores true.
   */
  private boolean showHidePanel(View view, String key, boolean def, boolean reset, boolean fadePanel) {
    boolean show = def;
    if (reset) {
      if (show) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          UIUtils.showPanel(getBaseContext(), view, fadePanel);
        }
      } else {
        UIUtils.hidePanel(getBaseContext(), view, fadePanel);
      }
    } else {
      show = ApplicationGlobals.sSharedPreferences.getBoolean(key, true);
      if (show) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          UIUtils.showPanel(getBaseContext(), view, fadePanel);
        }
      } else {
        UIUtils.hidePanel(getBaseContext(), view, fadePanel);
      }
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean(key, show);
    Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SAVE_PREF_BOOL);
    msg.setData(bundle);
    mActivityHandler.sendMessageDelayed(msg, 50);

    return show;
  }

  private void showHideFooterPanels(boolean def, boolean panel) {
    Log.d("GaiaGPS", "showHideFooterPanels called..");
    // Does nothing before the first fix. When both panels are visible, only the close-all handle
    // shows; when both are hidden, only the show-all handle; when mixed, both. A pending
    // show-handles message is dropped, and the handles hide after the zoom-controls timeout.
    if (mLastKnownLocation != null) {
      boolean show1 = showHidePanel(mLocationInfoPanel, "global.locpanel.show", def, panel, true);
      boolean show2 = showHidePanel(mAltitudeInfoPanel, "global.altpanel.show", def, panel, true);
      if (show1 && show2) {
        UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
        UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
      } else if (!show1 && !show2) {
        UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
        UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
      } else {
        UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
        UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
      }
      mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES);
      mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), ViewConfiguration.getZoomControlsTimeout());
    }
  }

  private void setDownloadOverlayVisible(boolean show) {
    // The overlay is inflated and wired up only once. The save button stays disabled until a
    // non-empty rect has been selected.
    if (mDownloadOverlay == null) {
      mDownloadOverlay = ((ViewStub) findViewById(R.id.stub_download_map)).inflate();
      mMapOverlayView = (MapOverlayView) findViewById(R.id.overlay_view);
      mZoomLabel = (TextView) findViewById(R.id.label_max_zoom);
      mTilesLabel = (TextView) findViewById(R.id.label_tile_count);
      mZoomSeekBar = (SeekBar) findViewById(R.id.zoom_seek);
      mZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), progress + DOWNLOAD_MIN_ZOOM));
          updateOverlayInfo(mMapOverlayView.getSelectedRect());
        }
      });
      Button cancelButton = (Button) mDownloadOverlay.findViewById(R.id.btn_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          mMapOverlayView.clearView();
          setDownloadOverlayVisible(false);
          setFullScreen(false);
        }
      });
      final Button saveButton = (Button) mDownloadOverlay.findViewById(R.id.btn_save);
      saveButton.setEnabled(false);
      saveButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          int totalTiles = updateOverlayInfo(mMapOverlayView.getSelectedRect());
          // The tiles are counted again at save time. Up to getMaxDownload() tiles opens the title
          // dialog; more opens the limit dialog.
          if (totalTiles <= mMapSource.getMaxDownload()) {
            showDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
          } else {
            showDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
          }
        }
      });
      mMapOverlayView.setMapOverlayListener(new MapOverlayView.MapOverlayListener() {
        public void onRectSelected(Rect rect) {
          updateOverlayInfo(rect);
          saveButton.setEnabled(!rect.isEmpty());
        }
      });
    }
    if (show) {
      // initialize values
      // set the progress bar zoom level
      // set the maximum download zoom level
      // seekbar starts at zero
      int mapZoom = mMapComponent.getZoom();
      // The seek bar range starts at DOWNLOAD_MIN_ZOOM. Map zoom 12 gives progress 3 (label 12),
      // zoom 7 gives 0 (label 9), and a source max zoom of 17 gives a maximum of 8.
      mZoomSeekBar.setProgress(mapZoom <= DOWNLOAD_MIN_ZOOM ? 0 : mapZoom - DOWNLOAD_MIN_ZOOM);
      mZoomSeekBar.setMax(mMapSource.getMaxZoom() - DOWNLOAD_MIN_ZOOM);
      mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), mZoomSeekBar.getProgress() + DOWNLOAD_MIN_ZOOM));
      mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), 0));
      UIUtils.showPanelH(getBaseContext(), mDownloadOverlay, true);
    } else {
      UIUtils.hidePanelH(getBaseContext(), mDownloadOverlay, true);
    }
  }

  private void setFullScreen(boolean show) {
    // Full screen hides the handles, the button bar, both footers and, in portrait, the message
    // panel. Leaving it restores the bar from its stored state and shows either the message panel,
    // when there is no fix yet, or the footers.
    if (show) {
      // hide the handles
      hidePanelHandles();

      // hide the message, button bar, location and altitude info panels
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
      }
      UIUtils.hidePanel(getBaseContext(), mButtonBarPanel, false);
      UIUtils.hidePanel(getBaseContext(), mLocationInfoPanel, true);
      UIUtils.hidePanel(getBaseContext(), mAltitudeInfoPanel, true);
    } else {
      // show the buttonbar
      // show the message panel if no location is known yet
      // or show last state of location and altitude info panels
      showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, false, false);
      if (mLastKnownLocation == null) {
        UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
      } else {
        showHideFooterPanels(true, false);
      }
    }
  }

  /**
   * Get selected tiles from overlay rect and return rect containing x,y coordinate/tile size of topleft, and bottom right
   */
  private Rect getTilesOverlayRect(Rect rect, int overlayZoom) {
    // The screen rect is in view pixels. Adding the map-pixel position of the view's top-left
    // corner, which is the centre minus half the view size, gives map pixels; dividing by the tile
    // size gives tile indices. With centre x 10000, width 480 and rect.left 40, that is 9800,
    // which is tile 38 with 256-pixel tiles.
    final int mapZoom = mMapComponent.getZoom();
    MapPos middle = mMapSource.wgsToMapPos(mMapComponent.getMiddlePoint().toInternalWgs(), mapZoom);
    int startMapPosXMiddle = middle.getX() - mMapView.getWidth() / 2;
    int startMapPosYMiddle = middle.getY() - mMapView.getHeight() / 2;
    MapPos startPosUnreal = new MapPos(rect.left + startMapPosXMiddle, rect.top + startMapPosYMiddle, mapZoom);
    MapPos endPosUnreal = new MapPos(rect.right + startMapPosXMiddle, rect.bottom + startMapPosYMiddle, mapZoom);
    final int tileSize = mMapSource.getTileSize();
    // check if download zoom level is
    // the same as the current zoom level
    // do not convert wgs string but use rect directly
    Rect convertedRect;
    // At the current zoom the pixels divide directly. At any other zoom the corners are first
    // converted through WGS points to positions at the download zoom.
    if (mapZoom == overlayZoom) {
      convertedRect = new Rect();
      convertedRect.left = startPosUnreal.getX() / tileSize;
      convertedRect.top = startPosUnreal.getY() / tileSize;
      convertedRect.right = endPosUnreal.getX() / tileSize;
      convertedRect.bottom = endPosUnreal.getY() / tileSize;
    } else {
      // convert through wgs points to the download zoom level
      Point startWgs = mMapSource.mapPosToWgs(startPosUnreal);
      Point endWgs = mMapSource.mapPosToWgs(endPosUnreal);
      MapPos startPos = mMapSource.wgsToMapPos(startWgs, overlayZoom);
      MapPos endPos = mMapSource.wgsToMapPos(endWgs, overlayZoom);
      convertedRect = new Rect();
      convertedRect.left = startPos.getX() / tileSize;
      convertedRect.top = startPos.getY() / tileSize;
      convertedRect.right = endPos.getX() / tileSize;
      convertedRect.bottom = endPos.getY() / tileSize;
    }
    return convertedRect;
  }

  /**
   * Updates the zoom and tile count labels for the selected rect and returns the number of tiles found.
   */
  private int updateOverlayInfo(Rect rect) {
    // For a non-empty rect, counts the tiles at the seek bar's zoom and shows the count with tiles
    // × getTileFileSize() kilobytes, so 200 × 12 gives 2400. An empty rect resets both labels and
    // returns 0.
    int totalTiles = 0;
    if (!rect.isEmpty()) {
      Rect convertedRect = getTilesOverlayRect(rect, mZoomSeekBar.getProgress() + DOWNLOAD_MIN_ZOOM);
      totalTiles = MapUtils.getTotalTileCount(convertedRect);
      if (mMapSource instanceof MapSource) {
        int totalKb = totalTiles * mMapSource.getTileFileSize();
        mTilesLabel.setText(String.format(getString(R.string.download_display_tiles), totalTiles, UnitUtils.getSizeInMb(totalKb)));
      } else {
        mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), totalTiles));
      }
    } else {
      mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), mZoomSeekBar.getProgress() + DOWNLOAD_MIN_ZOOM));
      mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), 0));
    }
    return totalTiles;
  }

  private MapDownloadInfo initDownload(Bundle bundle, Rect rect, IMapDownloadService mapDownloadService) throws Exception, RemoteException {
    // Builds the download record from the title, notes, current centre, tile rect and the seek
    // bar's zoom. The destination folder is derived from the title, and a thumbnail of the
    // selection is saved there first. A null folder is logged and returns null, so no download is
    // queued.
    MapDownloadInfo downloadInfo = null;
    WgsPoint middle = mMapComponent.getMiddlePoint();
    String parentFolder = null;
    String title = bundle.getString(KEY_MAP_TITLE);
    String notes = bundle.getString(KEY_MAP_NOTES);
    int maxZoom = mZoomSeekBar.getProgress() + DOWNLOAD_MIN_ZOOM;
    int totalFileCount = MapUtils.getTotalTileCount(rect);
    parentFolder = MapUtils.getSavedMapsDestinationDir(title);
    if (parentFolder != null) {
      MapUtils.initDir(parentFolder);
      MapUtils.saveMapThumbnail(parentFolder, mMapOverlayView.getSelectedRect(), mMapView);
      downloadInfo = new MapDownloadInfo(title, notes, parentFolder, 1, mMapSource.getSourceType(),
                                                        middle.getLat(), middle.getLon(), rect.left, rect.top, rect.right,
                                                        rect.bottom, maxZoom, totalFileCount);
    } else {
      Log.e("GaiaGPS", "external storage not found");
    }
    return downloadInfo;
  }

  void setZoomControlsEnabled() {
    // Zoom in is disabled at the range's maximum and zoom out at its minimum.
    ZoomRange zoomRange = mMapComponent.getZoomRange();
    int zoomLevel = mMapComponent.getZoom();
    mZoomControls.setIsZoomInEnabled(zoomRange.getMaxZoom() != zoomLevel);
    mZoomControls.setIsZoomOutEnabled(zoomRange.getMinZoom() != zoomLevel);
  }

  void setZoomControlsVisible(boolean visible) {
    if (visible) {
      UIUtils.fadeView(mZoomControls, View.VISIBLE, 0.0f, 1.0f);
    } else {
      UIUtils.fadeView(mZoomControls, View.GONE, 1.0f, 0.0f);
    }
  }

  /**
   * Hides all three handles regardless of orientation.
   */
  void hidePanelHandles() {
    UIUtils.hidePanel(getBaseContext(), mButtonBarHandle, false);
    UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
    UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
  }

  void showHidePanelHandles() {
    // show handles in portrait, hide them otherwise
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      UIUtils.showPanel(getBaseContext(), mButtonBarHandle, false);
      //display appropriate footer handle
      if (mLastKnownLocation != null) {
        boolean show1 = mLocationInfoPanel.getVisibility() == View.VISIBLE;
        boolean show2 = mAltitudeInfoPanel.getVisibility() == View.VISIBLE;
        if (show1 && show2) {
          UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
          UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
        } else if (!show1 && !show2) {
          UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
          UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
        } else {
          UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
          UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
        }
      }
    }else {
      UIUtils.hidePanel(getBaseContext(), mButtonBarHandle, false);
      UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
      UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
    }
  }

  /**
   * Resets the track button to its disabled look and stops marker tracking. Does nothing before a
   * location source exists.
   */
  void setTrackingOff() {
    if (mActiveLocationSource != null) {
      LocationMarker marker = mActiveLocationSource.getLocationMarker();
      sTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackDisabled, null, null, null);
      marker.setTrackingEnabled(false);
      mTrackMyLocation = false;
    }
  }

  void setSearchPanelVisible(boolean search) {
    // The search panel is inflated on first use, and its cancel button cancels a running search.
    if (mSearchPanel == null) {
      mSearchPanel = ((ViewStub) findViewById(R.id.stub_search)).inflate();
      ((ProgressBar) mSearchPanel.findViewById(R.id.progress)).setIndeterminate(true);
      TextView messageView = (TextView) findViewById(R.id.label_import);
      messageView.setText(R.string.search_progress);
      View cancelButton = mSearchPanel.findViewById(R.id.button_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onCancelSearch();
        }
      });
    }
    if (search) {
      UIUtils.showPanel(getBaseContext(), mSearchPanel, false);
    } else {
      UIUtils.hidePanel(getBaseContext(), mSearchPanel, false);
    }
  }

  void showSearchResultOnMap(Place place) {
    // Called when the search task completes. A found place gets a toast, is added to the map, and
    // the map animates to it; null shows a not-found toast.
    UIUtils.hidePanel(getBaseContext(), mSearchPanel, false);
    if (place != null) {
      UIUtils.showFormattedDefaultToast(getBaseContext(), R.string.success_found, true, place.getLabel().getLabel());
      mMapComponent.addPlace(place);
      moveMap(place.getWgs());
    } else {
      UIUtils.showDefaultToast(getBaseContext(), R.string.failure_not_found, true);
    }
  }

  BasicMapComponent getMapComponent() {
    return mMapComponent;
  }

  boolean isTrackMyLocation() {
    return mTrackMyLocation;
  }
}
