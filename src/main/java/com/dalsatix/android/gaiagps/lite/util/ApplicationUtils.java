package com.dalsatix.android.gaiagps.lite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomGPSProvider;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Static helpers shared by the screens: application access, GPS pause state, device state, mail,
 * safe JSON reads and HTTP clients.
 */
public class ApplicationUtils {

    /** Time the GPS keeps running after the last screen pauses, so moving between screens keeps it. */
    private static final long GPS_STOP_DELAY = 5000;

    private static int sResumedScreens;
    private static Handler sHandler;
    private static Runnable sStopGps;

    private ApplicationUtils() { }

    public static GaiaGPSApplication getGaiaApplication(Activity activity) {
        return (GaiaGPSApplication) activity.getApplication();
    }

    /** A screen came to the front: cancel a pending background stop; the GPS runs unless the user paused it. */
    public static void postOnResume(Activity activity) {
        sResumedScreens++;
        if (sHandler != null)
            sHandler.removeCallbacks(sStopGps);
        if (!isLocationPausedByUser(activity))
            getGaiaApplication(activity).getCustomGPSProvider().start();
    }

    /** A screen left the front: once no screen of the app is in front, stop the GPS after a delay. */
    public static void postOnPause(Activity activity) {
        if (sResumedScreens > 0)
            sResumedScreens--;
        if (sResumedScreens == 0) {
            final CustomGPSProvider gpsProvider = getGaiaApplication(activity).getCustomGPSProvider();
            if (sHandler == null)
                sHandler = new Handler(Looper.getMainLooper());
            sHandler.removeCallbacks(sStopGps);
            sStopGps = new Runnable() {
                public void run() {
                    if (sResumedScreens == 0 && gpsProvider.isActive()) {
                        gpsProvider.exit();
                    }
                }
            };
            sHandler.postDelayed(sStopGps, GPS_STOP_DELAY);
        }
    }

    /** The user's "GPS off" choice, kept across runs. */
    public static boolean isLocationPausedByUser(Activity activity) {
        return ApplicationGlobals.sSharedPreferences.getBoolean(PreferenceConstants.KEY_GPS_PAUSED, false);
    }

    public static boolean isLocationPausedByUser(Fragment fragment) {
        return isLocationPausedByUser(fragment.getActivity());
    }

    public static void stopLocationSource(Activity activity) {
        ApplicationGlobals.sSharedPreferences.edit().putBoolean(PreferenceConstants.KEY_GPS_PAUSED, true).commit();
        getGaiaApplication(activity).getCustomGPSProvider().stop();
    }

    public static void stopLocationSource(Fragment fragment) {
        stopLocationSource(fragment.getActivity());
    }

    public static void startLocationSource(Activity activity) {
        ApplicationGlobals.sSharedPreferences.edit().putBoolean(PreferenceConstants.KEY_GPS_PAUSED, false).commit();
        getGaiaApplication(activity).getCustomGPSProvider().start();
    }

    public static void startLocationSource(Fragment fragment) {
        startLocationSource(fragment.getActivity());
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The latest fix of the application's GPS provider, or null if there is none yet. */
    public static Location getLastKnownLocation(Activity activity) {
        return ApplicationGlobals.sLastKnownLocation;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void sendMail(Context context, String chooserTitle, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static CharSequence getAboutText(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return context.getString(R.string.app_name) + " " + version;
    }

    /**
     * A new client per call, as each download thread shuts down its own. It takes the JVM's proxy
     * settings (http.proxyHost/http.proxyPort) and is safe to share between threads. Its schemes use
     * the platform's socket factories (the platform's SSLSocketFactory lacks the system-default one
     * the client would build).
     */
    public static HttpClient getHttpClient() {
        return new SystemDefaultHttpClient() {
            @Override
            protected ClientConnectionManager createClientConnectionManager() {
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                return new PoolingClientConnectionManager(registry);
            }
        };
    }

    /** Reads a string value; a JSON null gives "". */
    public static String getString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    /** Reads an int given as a number or a numeric string; a JSON null or "" gives 0. */
    public static int getInt(JsonReader reader) throws IOException {
        String value = getString(reader);
        return (value.length() == 0) ? 0 : Integer.parseInt(value.trim());
    }

    /** Reads a double given as a number or a numeric string; a JSON null or "" gives 0. */
    public static double getDoubleFromString(JsonReader reader) throws IOException {
        String value = getString(reader);
        return (value.length() == 0) ? 0 : Double.parseDouble(value.trim());
    }

    /** The value of the static int field of that name, or -1 if the class has none. */
    public static int getResourceId(Class<?> resClass, String fieldName) {
        try {
            return resClass.getDeclaredField(fieldName).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Deletes everything inside the folder, files and sub-folders, and keeps the folder itself. */
    public static void deleteSubFolders(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                deleteSubFolders(file);
            file.delete();
        }
    }

    public static void printMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        Log.d("GaiaGPS", "heap used[" + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K] max["
                + rt.maxMemory() / 1024 + "K] native[" + Debug.getNativeHeapAllocatedSize() / 1024 + "K]");
    }

    /** An ad bar is shown in the lite edition only. */
    public static boolean showAds() {
        return !ApplicationGlobals.sProVersion;
    }
}
