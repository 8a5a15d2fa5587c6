/*
 * init must run before anything else reads these fields. It stores context handles and the HTTP
 * client, reads the developer mail ids and POI arrays from the defaults, and then calls
 * loadPreferences. resetApplications and later loadPreferences calls re-read only the
 * preference-backed fields; fields set only in init keep their values. cleanup drops the HTTP
 * client, the POI images and the context, so resetApplications needs init to have run since then.
 * All fields are public, static and mutable, with no locking.
 */
package com.dalsatix.android.gaiagps.lite.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;

/**
 * Process-wide state. init(Context) fills it from the "GaiaGPS" shared preferences and the
 * default_pref.json asset; the screens and the preference listeners then change the fields in place.
 */
public class ApplicationGlobals {

    /** Memory tile cache size (tiles) unless an out-of-memory crash lowered it. */
    private static final int DEFAULT_MAX_SCREENCACHE = 32;

    /** The pro edition is a purchase; this app is the lite edition. */
    public static boolean sProVersion = false;
    /**
     * Not set anywhere in this class.
     */
    public static boolean sBetaVersion = false;
    public static boolean sDevVersion = false;

    /**
     * Read from KEY_DEBUG_VERBOSE in loadPreferences.
     */
    public static boolean sLogV;
    /**
     * Set once, in init.
     */
    public static boolean sHoneycombTablet;

    /**
     * Held from init until cleanup sets it to null.
     */
    public static Context sContext;
    public static ContentResolver sContentResolver;
    public static SharedPreferences sSharedPreferences;
    public static LayoutInflater sLayoutFactory;

    public static int sPreferredMapSource;
    public static int sPreferredUnitsType;
    public static int sPreferredDistanceType;
    public static int sPreferredCoordinateType;
    public static boolean sCompassVisible;
    public static boolean sWaypointsVisible;
    public static boolean sOfflineMode;
    public static int sImageFilter;
    /**
     * Tile count for the memory cache, chosen in loadPreferences.
     */
    public static int sMaxScreencache;

    public static CharSequence[] sPOIOptions;
    public static CharSequence[] sPOIOptionValues;
    /**
     * Created once and refilled in place, so references held elsewhere keep seeing the current
     * selection.
     */
    public static Collection<String> sPOIOptionsSelected = new ArrayList<String>();
    /**
     * Emptied by cleanup; nothing here adds to it.
     */
    public static Map<String, Image> sPOIImages = new HashMap<String, Image>();

    public static Location sLastKnownLocation;
    public static Location sLastSavedLocation;
    public static String[] sDevEmailIds;

    /**
     * Created in init and shut down in cleanup.
     */
    public static HttpClient sHttpClientPoiSearch;

    public static boolean sCacheCleared;
    public static boolean sAppRestored;

    private ApplicationGlobals() { }

    public static void init(Context context) {
        sContext = context;
        sContentResolver = context.getContentResolver();
        sLayoutFactory = LayoutInflater.from(context);
        // Must be set before loadPreferences runs, because that method reads this field and not
        // the context.
        sSharedPreferences = context.getSharedPreferences(PreferenceConstants.PREF_NAME, Context.MODE_PRIVATE);

        // True on large-screen (tablet) configurations from Honeycomb on.
        sHoneycombTablet = context.getResources().getBoolean(R.bool.atLeastHoneycomb);

        sHttpClientPoiSearch = ApplicationUtils.getHttpClient();

        try {
            // The value must be a JSON array of strings. Any failure is rethrown unchecked, so
            // init stops before the preferences are loaded.
            JSONArray ids = (JSONArray) DefaultPreferences.get(context, PreferenceConstants.KEY_DEFAULT_DEV_EMAIL_IDS);
            sDevEmailIds = new String[ids.length()];
            for (int i = 0; i < sDevEmailIds.length; i++)
                sDevEmailIds[i] = ids.getString(i);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Both arrays come from resource names in the defaults and are empty when the resource
        // does not exist.
        sPOIOptions = getTextArray(context, PreferenceConstants.KEY_POI_OPTIONS);
        sPOIOptionValues = getTextArray(context, PreferenceConstants.KEY_POI_OPTION_VALUES);

        loadPreferences(context);
    }

    /** Reads every preference-backed field, using the defaults where nothing is stored. */
    private static void loadPreferences(Context context) {
        SharedPreferences prefs = sSharedPreferences;
        sLogV = prefs.getBoolean(PreferenceConstants.KEY_DEBUG_VERBOSE, false);
        // With no choice stored, the first source of map_sources.json.
        sPreferredMapSource = Integer.parseInt(prefs.getString(PreferenceConstants.KEY_MAP_SOURCE,
                MapSourceFactory.getMapSourceValues(context)[0]));
        // List preferences are stored as strings and parsed here. For example, a stored "1" gives
        // 1, and a non-number throws NumberFormatException. Defaults are turned into strings only
        // so that the same parse applies.
        sPreferredUnitsType = Integer.parseInt(prefs.getString(PreferenceConstants.KEY_UNITS_TYPE,
                Integer.toString(PreferenceConstants.PREF_UNIT_TYPE_METRIC)));
        // With nothing stored, the default comes from default_pref.json.
        sPreferredDistanceType = Integer.parseInt(prefs.getString(PreferenceConstants.KEY_DISTANCE_TYPE,
                Integer.toString(DefaultPreferences.getInt(context, PreferenceConstants.KEY_DEFAULT_DISTANCE_TYPE))));
        sPreferredCoordinateType = Integer.parseInt(prefs.getString(PreferenceConstants.KEY_COORDINATE_TYPE,
                Integer.toString(DefaultPreferences.getInt(context, PreferenceConstants.KEY_DEFAULT_COORDINATE_TYPE))));
        sCompassVisible = prefs.getBoolean(PreferenceConstants.KEY_COMPASS_VISIBLE, true);
        sWaypointsVisible = prefs.getBoolean(PreferenceConstants.KEY_WAYPOINTS_VISIBLE, true);
        sOfflineMode = prefs.getBoolean(PreferenceConstants.KEY_APP_MODE_OFFLINE, false);
        // "-1" is the value used when no filter is stored.
        sImageFilter = Integer.parseInt(prefs.getString(PreferenceConstants.KEY_IMAGE_FILTER, "-1"));
        // Example: low-memory mode with a stored size of 16 gives 16. The mode switched off gives
        // 32, whatever size is stored.
        sMaxScreencache = prefs.getBoolean(PreferenceConstants.KEY_MODE_LOW_MEMORY, false)
                ? prefs.getInt(PreferenceConstants.KEY_SIZE_LOW_MEMORY, DEFAULT_MAX_SCREENCACHE)
                : DEFAULT_MAX_SCREENCACHE;

        // Cleared first so that a reload, such as resetApplications, cannot keep an old selection.
        sPOIOptionsSelected.clear();
        // The selection is stored as comma-separated values, e.g. "a,b" gives two entries. The
        // length check skips splitting an empty value.
        String selected = prefs.getString(PreferenceConstants.KEY_POI_SELECT, "");
        if (selected.length() > 0)
            sPOIOptionsSelected.addAll(Arrays.asList(TextUtils.split(selected, ",")));

        // A new Location object on every load. The coordinates are stored as floats, so the double
        // defaults are narrowed to float.
        sLastSavedLocation = new Location(PreferenceConstants.PREF_NAME);
        sLastSavedLocation.setLatitude(prefs.getFloat(PreferenceConstants.KEY_LAST_LATITUDE,
                (float) DefaultPreferences.getDouble(context, PreferenceConstants.KEY_DEFAULT_LATITUDE)));
        sLastSavedLocation.setLongitude(prefs.getFloat(PreferenceConstants.KEY_LAST_LONGITUDE,
                (float) DefaultPreferences.getDouble(context, PreferenceConstants.KEY_DEFAULT_LONGITUDE)));
    }

    /**
     * The default_pref.json key names an array resource; an array that is not there gives no
     * entries, and the map then offers one show-all/show-none choice for POIs.
     */
    private static CharSequence[] getTextArray(Context context, String key) {
        // getResourceId gives -1 when R.array has no field of that name. getTextArray then throws
        // NotFoundException, which the catch turns into an empty array.
        int id = ApplicationUtils.getResourceId(R.array.class, DefaultPreferences.getString(context, key));
        try {
            return context.getResources().getTextArray(id);
        } catch (Resources.NotFoundException e) {
            return new CharSequence[0];
        }
    }

    /** "Reset app": clears the saved settings and reloads every field to its default. */
    public static void resetApplications() {
        // commit writes synchronously, so the reload below reads the defaults.
        sSharedPreferences.edit().clear().commit();
        loadPreferences(sContext);
    }

    public static void cleanup() {
        // Shuts down the pooled connections; the null assignment makes a second cleanup skip this.
        if (sHttpClientPoiSearch != null)
            sHttpClientPoiSearch.getConnectionManager().shutdown();
        sHttpClientPoiSearch = null;
        sPOIImages.clear();
        // Any later use of sContext, such as resetApplications, needs init to run again first.
        sContext = null;
    }
}
