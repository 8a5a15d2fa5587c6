package com.dalsatix.android.gaiagps.lite.maps.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks shared by the download service, threads, receiver and notifications.
 */
public final class MapDownloadHelper {
    private MapDownloadHelper() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True for the error statuses 21 to 24 (network, file, server, unknown).
     */
    public static boolean isStatusError(int status) {
        return status >= MapDownloadConstants.STATUS_NETWORK_ERROR && status <= MapDownloadConstants.STATUS_UNKNOWN_ERROR;
    }
}
