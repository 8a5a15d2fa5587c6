/*
 * Reads default preference values from a JSON asset once, keeps the parsed object in a static
 * field, and answers typed lookups by key. Each getter is synchronized on the class, loads the
 * asset if nothing is cached yet, then hands the key to the matching JSONObject getter. A missing
 * key or a value of the wrong type comes back as a RuntimeException that wraps the JSONException.
 * A failed load is only logged and leaves the cache null, so the next call tries the load again.
 */
package com.dalsatix.android.gaiagps.lite.pref.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPreferences {
	
	/** Name of asset file to parse. */
	private static final String ASSET_FILE_NAME = "default_pref.json";
	
	/** Cached copy of JSON object for fast repeat lookups */
	private static JSONObject mPrefObject;

	private DefaultPreferences() { }

	public static synchronized boolean getBoolean(Context context, String key) {
		// The null check and load run under the class lock, so two threads making the first call
		// cannot both parse the asset.
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.getBoolean(key);
		} catch (JSONException e) {
			// The JSONException becomes unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}
	
	public static synchronized int getInt(Context context, String key) {
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.getInt(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized long getLong(Context context, String key) {
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.getLong(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized double getDouble(Context context, String key) {
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.getDouble(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized String getString(Context context, String key) {
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.getString(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized Object get(Context context, String key) {
		if (mPrefObject == null) init(context);
		try {
			return mPrefObject.get(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Callers hold the class lock while this runs, and it replaces the cached object only when the
	 * parse succeeds.
	 */
	private static void init(Context context) {
		Log.d("GaiaGPS", "Reading default pref json file");
			AssetManager am = context.getAssets();
			BufferedInputStream bis = null;
			StringBuffer content = new StringBuffer();
			try {
				bis = new BufferedInputStream(am.open(ASSET_FILE_NAME));
				// The asset is read in 1024-byte chunks, and each chunk is turned into a String
				// and appended until read returns -1.
				byte[] readBytes = new byte[1024];
				int len = 0;
				while ((len = bis.read(readBytes)) != -1) {
					content.append(new String(readBytes, 0, len));
				}
				// The whole file must be one JSON object, or the parse throws and the catch below
				// logs it.
				mPrefObject = new JSONObject(content.toString());
			} catch (Exception e) {
				Log.e("GaiaGPS", "Error reading json", e);
			} finally {
				// The stream is closed whether the read worked or not, and a failure to close is
				// ignored.
				if (bis != null)
					try {
						bis.close();
					} catch (IOException e) {
						// Nothing can be done
					}
			}
	}

}
