/*
 * Builds the POI search providers once, from a preference that lists implementation class names in
 * a JSON array, creating each through its public no-argument constructor. The list is kept in a
 * static field, and later calls return that same instance.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.content.Context;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class POISearchProviderFactory {
	
	public static final String KEY_POI_PROVIDERS = "poi_providers";
	private static List<IPOISearchProvider> sPoiProviders;
	
	@SuppressWarnings("unchecked")
	public static List<IPOISearchProvider> getSearchProviders(final Context context) {
		if(sPoiProviders == null) {
			sPoiProviders = new ArrayList<IPOISearchProvider>();
			try {
				JSONArray arr = (JSONArray) DefaultPreferences.get(context, KEY_POI_PROVIDERS);
				int len = arr.length();
				for(int i=0;i<len;i++) {
					String implClass = (String) arr.get(i);
					Constructor ctor = Class.forName(implClass).getConstructor();
					sPoiProviders.add((IPOISearchProvider) ctor.newInstance());
				}
			} catch(Exception e) {
				Log.e("GaiaGPS", "Error creating new POI search providers.. ", e);
			}
		}
		return sPoiProviders;
	}
	
}
