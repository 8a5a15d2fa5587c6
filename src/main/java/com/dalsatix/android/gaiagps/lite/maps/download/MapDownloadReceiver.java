/*
 * Starts MapDownloadService after boot or when a broadcast reports a connected network, but only
 * if MapDownloadHelper reports a network available at that moment.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

public class MapDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Checked first, so neither action starts the service while this reports no network.
		if (MapDownloadHelper.isNetworkAvailable(context)) {
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				 if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Receiver onBoot");
				 context.startService(new Intent(context, MapDownloadService.class));
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Receiver onConnectivity");
				// A missing extra gives null, and the service is not started.
				NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if ((netInfo != null) && (netInfo.isConnected())) {
				    // Verbose logs compare the broadcast's connection state with the helper's
				    // current answer.
				    if (ApplicationGlobals.sLogV) {
                        if (MapDownloadHelper.isNetworkAvailable(context)) {
                            Log.i("GaiaGPS", "Broadcast: Network Up");
                        } else {
                            Log.i("GaiaGPS", "Broadcast: Network Up, Actually Down");
                        }
				    }
				    // Starting the service again on each connected broadcast lets pending
				    // downloads resume.
				    context.startService(new Intent(context, MapDownloadService.class));
				} else {
    				if (ApplicationGlobals.sLogV) {
    				    if (MapDownloadHelper.isNetworkAvailable(context)) {
                            Log.i("GaiaGPS", "Broadcast: Network Down, Actually Up");
    				    } else {
                            Log.i("GaiaGPS", "Broadcast: Network Down");
    				    }
    				}
				}
			}
		}
	} 
}
