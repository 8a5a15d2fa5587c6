package com.dalsatix.android.gaiagps.lite;

import android.app.Application;
import android.util.Log;

import com.renvinor.log.AndroidLogger;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/**
 * This class exists to receive onCreate() and onTerminate() events (for initialization and cleanup purposes).
 */
public class GaiaGPSApplication extends Application {
	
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
	
}
