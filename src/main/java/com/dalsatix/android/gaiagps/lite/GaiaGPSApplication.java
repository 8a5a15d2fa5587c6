package com.dalsatix.android.gaiagps.lite;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.renvinor.components.WgsPoint;
import com.renvinor.log.AndroidLogger;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomGPSProvider;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomMapComponent;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/**
 * This class exists to receive onCreate() and onTerminate() events (for initialization and cleanup purposes).
 */
public class GaiaGPSApplication extends Application {
	
	/** Interval of the GPS updates, in milliseconds. */
	private static final long GPS_MIN_TIME = 1000;

	private TrackingHelper mTrackingHelper;
	private CustomMapComponent mMapComponent;
	private CustomGPSProvider mCustomGPSProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Globals must be initialized before the sLogV check below reads them.
		ApplicationGlobals.init( getBaseContext() );
		
		if(ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "starting app in verbose mode");
			// Routes the map library's logging to Android's log under the same tag.
			com.renvinor.log.Log.setLogger(new AndroidLogger("GaiaGPS"));
			com.renvinor.log.Log.enableAll();
		}
	}
	
	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so this cleanup cannot be
		// relied on there.
		ApplicationGlobals.cleanup();
		super.onTerminate();
	}

	/** The home screen opened: bind to the track recording service so its state can be shown. */
	public void onStart() {
		getTrackingHelper().tryBindTrackRecordingService();
	}

	/** The home screen closes the app: unbind, stop the GPS and free the map component. */
	public synchronized void onStop() {
		getTrackingHelper().tryUnbindTrackRecordingService();
		if (mCustomGPSProvider != null) {
			mCustomGPSProvider.exit();
			mCustomGPSProvider = null;
		}
		if (mMapComponent != null) {
			mMapComponent.stopMapping();
			mMapComponent = null;
		}
	}

	public synchronized TrackingHelper getTrackingHelper() {
		if (mTrackingHelper == null) {
			mTrackingHelper = new TrackingHelper(this);
		}
		return mTrackingHelper;
	}

	/** One map component per process, first centred where the map was last left. */
	public synchronized CustomMapComponent getMapComponent() {
		if (mMapComponent == null) {
			double lat = ApplicationGlobals.sSharedPreferences.getFloat(PreferenceConstants.KEY_LAST_LATITUDE,
					(float) DefaultPreferences.getDouble(this, PreferenceConstants.KEY_DEFAULT_LATITUDE));
			double lon = ApplicationGlobals.sSharedPreferences.getFloat(PreferenceConstants.KEY_LAST_LONGITUDE,
					(float) DefaultPreferences.getDouble(this, PreferenceConstants.KEY_DEFAULT_LONGITUDE));
			int zoom = ApplicationGlobals.sSharedPreferences.getInt(PreferenceConstants.KEY_LAST_ZOOM,
					DefaultPreferences.getInt(this, PreferenceConstants.KEY_DEFAULT_ZOOM));
			mMapComponent = new CustomMapComponent("YOUR_RENVINOR_LICENSE_KEY", "Renvinor", "tutorial",
					1, 1, new WgsPoint(lon, lat), zoom);
		}
		return mMapComponent;
	}

	/** One GPS provider per process, on GPS; its mock mode alone switches it to "OldTracks" and back. */
	public synchronized CustomGPSProvider getCustomGPSProvider() {
		if (mCustomGPSProvider == null) {
			mCustomGPSProvider = new CustomGPSProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE),
					LocationManager.GPS_PROVIDER, GPS_MIN_TIME);
		}
		return mCustomGPSProvider;
	}

	/** Records the location provider in use ("gps", or the mock "OldTracks"). */
	public void setProvider(String provider) {
		ApplicationGlobals.sSharedPreferences.edit().putString(PreferenceConstants.KEY_LOC_PROVIDER, provider).commit();
	}
	
}
