/*
 * Builds map source objects from a JSON array bundled as an app asset. The first call to any
 * synchronized lookup loads the file once into a static map keyed by id, kept in file order, and
 * later calls read that cached JSON. getMapSource turns an entry into an instance of its named
 * class by reflection. It resolves string and drawable resource names through the fields of R and
 * passes any custom strings to matching setters. The other lookups return one entry's icon or
 * label, or parallel id and label arrays.
 */
package com.dalsatix.android.gaiagps.lite.maps.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.apachecommon.MethodUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapSourceFactory {
	private static final String ASSET_FILE_NAME = "map_sources.json";
	private static final String KEY_NAME = "name";
	private static final String KEY_DISPLAY_NAME_FIELD = "display_name_field";	
	private static final String KEY_ICON_RESOURCE_FIELD = "icon_resource_field";
	private static final String KEY_ID = "id";
	private static final String KEY_IMPL_CLASS = "impl_class";
	private static final String KEY_URL = "url";
	private static final String KEY_TILE_SIZE = "tile_size";
	private static final String KEY_MIN_ZOOM = "min_zoom";
	private static final String KEY_MAX_ZOOM = "max_zoom";
	private static final String KEY_TILE_FILE_SIZE = "tile_file_size";
	private static final String KEY_MAX_ALLOWD_DOWNLOAD = "max_allowd_download";
	private static final String KEY_MIN_DOWNLOAD_ZOOM= "min_download_zoom";
	private static final String KEY_MAX_DOWNLOAD_ZOOM = "max_download_zoom";
	private static final String KEY_DEFAULT_DOWNLOAD_ZOOM = "default_download_zoom";
	private static final String KEY_CUSTOM = "custom";
	
	
	/**
	 * Filled once by init and never cleared. Keys are the entries' ids, and insertion order
	 * follows the asset's array order, which keeps the arrays from getMapSourceValues and
	 * getMapSourceDisplayNames aligned.
	 */
	private static LinkedHashMap<Integer, JSONObject> mMapSources = null;
	private static final String METHOD_NAME_SET_PREFIX = "set" ;

	private MapSourceFactory(){
		
	}
	
	/**
	 * Builds a new instance on every call. An unknown id is logged and returns null. A missing
	 * required key, an unresolvable resource name, or an absent class or constructor is rethrown
	 * as a RuntimeException.
	 */
	public synchronized  static IMapSource getMapSource(Context context,int mapSourceId){
		if (mMapSources == null){
			init(context);
		}
		
		try {
			IMapSource mapSource = null;
			if (mMapSources.containsKey(mapSourceId)){
				JSONObject obj = mMapSources.get(mapSourceId);
				
				String implClass = obj.getString(KEY_IMPL_CLASS);
				int id = obj.getInt(KEY_ID);
				//name of ths map source
				String nameField = obj.getString(KEY_NAME);
				//name of the display field.. this is usually a i18N string. used to show it in options widget
				String displayNameField = obj.getString(KEY_DISPLAY_NAME_FIELD);
				//icon used in options widget
				String iconResourceField = obj.getString(KEY_ICON_RESOURCE_FIELD);
				
				String url = obj.getString(KEY_URL);
				int tileSize = obj.getInt(KEY_TILE_SIZE);
				int minZoom = obj.getInt(KEY_MIN_ZOOM);
				int maxZoom = obj.getInt(KEY_MAX_ZOOM);
				int tileFileSize = obj.getInt(KEY_TILE_FILE_SIZE);
				int maxAllowdDownload = obj.getInt(KEY_MAX_ALLOWD_DOWNLOAD);
				
				// The optional download zooms default from max_zoom: with max_zoom 18 and none of
				// the three keys, the source gets min 9, max 18 and default 17.
				int minDownloadZoom = 9;
				if (obj.has(KEY_MIN_DOWNLOAD_ZOOM)){
					minDownloadZoom= obj.getInt(KEY_MIN_DOWNLOAD_ZOOM);
				}
				
				int maxDownloadZoom = maxZoom;
				if (obj.has(KEY_MAX_DOWNLOAD_ZOOM)){
					maxDownloadZoom = obj.getInt(KEY_MAX_DOWNLOAD_ZOOM);
				}
				int defaultDownloadZoom = maxZoom -1;
				if (obj.has(KEY_DEFAULT_DOWNLOAD_ZOOM)){
					defaultDownloadZoom = obj.getInt(KEY_DEFAULT_DOWNLOAD_ZOOM);
				}
				
				// The JSON holds resource field names, not ids, so each one is looked up as a
				// static field of the generated R class; a name with no such field throws.
				String mapName = context.getString(getResourceId(R.string.class,nameField));
				String displayName = context.getString(getResourceId(R.string.class,displayNameField));	
				int iconResourceId = getResourceId(R.drawable.class,iconResourceField);			

				// The class named by impl_class must declare a public constructor taking exactly
				// these thirteen parameters in this order, matching the argument array below.
				Class clazz = Class.forName(implClass);				
				Constructor constructor = clazz.getConstructor(new Class[]{int.class,
																		   String.class,
																		   String.class,
																		   int.class,
																		   String.class,
																		   int.class,
																		   int.class,
																		   int.class,
																		   int.class,
																		   int.class,
																		   int.class,
																		   int.class,
																		   int.class});
				
				mapSource = (IMapSource)constructor.newInstance(new Object[]{
						id,
						mapName,
						displayName,
						iconResourceId,
						url,
						tileSize,
						minZoom,
						maxZoom,
						tileFileSize,
						maxAllowdDownload,
						minDownloadZoom,
						maxDownloadZoom,
						defaultDownloadZoom});
				
				//set the image shown for missing tiles
				mapSource.setMissingTileImage(ApplicationConstants.MISSING_TILE_IMAGE);
				// Custom properties are applied last, after construction and after the
				// missing-tile image is set.
				if (obj.has(KEY_CUSTOM)){
					JSONObject customObj = obj.getJSONObject(KEY_CUSTOM);
					extractExtras(customObj,mapSource);
				}
			}else{
				Log.e("GaiaGPS", "Map source with this id does not exist.." + mapSourceId + " map source.." + mMapSources );
			}
		
			return mapSource;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * adds any custom properties of type String from json into the mapdsource. 
	 * 
	 * xyz.json = 
		 * 		{
        			"id": 3,
        			"name": "ALOS AW3D30 Ion",
        			"display_name_field": "alos_aw3d30_ion_name_short",
        			"icon_resource_field": "aws30_icon",
        			"impl_class": "com.dalsatix.android.gaiagps.lite.maps.source.types.custom.TileMapSource",
        			"tile_size": "256",
        			"url": "http://tiles.example/%d/%d/%d.jpg",
        			"min_zoom": "10",
        			"max_zoom": "18",
        			"tile_file_size": "40000",
        			"max_allowd_download": "750",
        			"custom": {
            				"description": "Alos"
        				}
        		}
    		}
		in this example after extracting the custom prop description, 
		method setDescription(String param) will be invoked for the provided impl_class as defined by the json
	 *
	 * @param customObj the "custom" json object
	 * @param mapSource the map source receiving the properties
	 */
	private static void extractExtras(JSONObject customObj,IMapSource mapSource) throws Exception {
		// names() gives null for an object with no keys, so an empty custom block sets nothing.
		JSONArray keyArray = customObj.names();	
		
		if (keyArray == null) return;
		
		int len = keyArray.length();
		for (int i = 0; i < len; i++) {
			String name = (String)keyArray.get(i);
			// Every value is read as a String, so a numeric value such as 5 reaches its setter as
			// "5".
			String value = customObj.getString(name);
			//if my name is lon set the setLon....
			String methodName = METHOD_NAME_SET_PREFIX + name.substring(0,1).toUpperCase() + name.substring(1);
			
			//throws if no matching setter exists
			MethodUtils.invokeMethod(mapSource, methodName, value);
			Log.d("GaiaGPS", "setting custom property.. method [" + methodName + "] value[" + value + "]");
		}			

	}

	
	/**
	 * Returns the icon resource id without building the source; an unknown id falls back to the
	 * my_topo_topo drawable.
	 */
	public synchronized static int getMapSourceResourceId(Context context,int mapSourceId){
		if (mMapSources == null){
			init(context);
		}
		
		try {
			
			int resourceId = R.drawable.my_topo_topo;
			
			if (mMapSources.containsKey(mapSourceId)){
				JSONObject obj = mMapSources.get(mapSourceId);
				String iconResourceField = obj.getString(KEY_ICON_RESOURCE_FIELD);
				
				resourceId = getResourceId(R.drawable.class,iconResourceField);			
			}
		
			return resourceId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns the localized display label rather than the name key; an unknown id yields an empty
	 * string.
	 */
	public synchronized static String getMapSourceName(Context context,int mapSourceId){
		if (mMapSources == null){
			init(context);
		}
		
		try {
			
			String result = "";
			
			if (mMapSources.containsKey(mapSourceId)){
				JSONObject obj = mMapSources.get(mapSourceId);
				String displayNameField = obj.getString(KEY_DISPLAY_NAME_FIELD);
				
				result = context.getString(getResourceId(R.string.class,displayNameField));			
			}
		
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Returns ids as strings in file order, index for index with getMapSourceDisplayNames, so the
	 * two arrays can serve as paired values and labels.
	 */
	public synchronized static String[] getMapSourceValues(Context context){
		if (mMapSources == null){
			init(context);
		}
		String[] ids = new String[mMapSources.size()];
		Object[] keys = mMapSources.keySet().toArray();
		for(int i = 0; i < keys.length; i++)
			ids[i] = keys[i].toString();
		
		return ids;
	}
	
	public synchronized static String[] getMapSourceDisplayNames(Context context){
		if (mMapSources == null){
			init(context);
		}
		String[] names = new String[mMapSources.size()];
		Object[] keys = mMapSources.keySet().toArray();
		
		try{
			for(int i = 0; i < keys.length; i++){
				Integer key =(Integer)keys[i];
				JSONObject obj = mMapSources.get(key);
				String displayNameField = obj.getString(KEY_DISPLAY_NAME_FIELD);
				names[i] = context.getString(getResourceId(R.string.class,displayNameField));
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
		return names;
	}

	/**
	 * Not synchronized. It stores the id as a string under global.map.source with a blocking
	 * commit, then updates the in-memory id that getPreferredMapSource reads.
	 */
	public static void setPrefferedMapSource(int mapSourceId){
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putString("global.map.source", Integer.toString(mapSourceId));
		editor.commit();		
		ApplicationGlobals.sPreferredMapSource = mapSourceId;
	}
	
	public synchronized static IMapSource getPreferredMapSource(Context context){
		return getMapSource(context,ApplicationGlobals.sPreferredMapSource);
	}
	
	
	/**
	 * Runs only while the caller holds the class lock and the map is null. The map is assigned
	 * before reading, so after a failed open or parse the error is logged, the map keeps only the
	 * entries added so far, and later calls do not reload it.
	 */
	private static void init(Context context) {
	
		Log.d("GaiaGPS","Reading map source json file");		
		mMapSources = new LinkedHashMap<Integer, JSONObject>();				
		
		AssetManager am = context.getAssets();
		StringBuffer buff = new StringBuffer();
		BufferedInputStream stream = null;
		try{			
			stream = new BufferedInputStream(am.open(ASSET_FILE_NAME));			
			byte[] b = new byte[1024];
			int numRead = 0;
			// Reads the asset in 1024-byte chunks until read returns -1, appending each decoded
			// chunk; the whole text is then parsed as one JSON array.
			while ((numRead = stream.read(b)) != -1) {
				buff.append(new String(b, 0, numRead));
			}				
			JSONArray arr = new JSONArray(buff.toString());	
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = arr.getJSONObject(i);
				// The id is parsed from its string form, so both 3 and "3" work. A repeated id
				// replaces the earlier entry but keeps that entry's first position.
				Integer id = Integer.parseInt(obj.getString(KEY_ID));
				mMapSources.put(id, obj);
			}
			
		}catch(Exception e){
			Log.e("GaiaGPS","Error reading json",e);
		}finally{
			// The stream is closed even after a failure; an error on close is ignored because the
			// data is already read or abandoned.
			if (stream != null){
				try{
					stream.close();
				}catch(IOException io){ }
			}
		}
				
	}
 
	/**
	 * Reads a static int field by name through reflection; the null receiver works because the
	 * fields of R are static.
	 */
	private static int getResourceId(Class clazz,String fieldName) throws Exception {
		Field f = clazz.getDeclaredField(fieldName);
		return (Integer)f.get(null);    	
	}
	
	private static void writeTestJson(){
		try{
			JSONArray arr = new JSONArray();
			
			 File externalStoragePath = Environment.getExternalStorageDirectory(); 
			 File appDir = new File(externalStoragePath , "GaiaGPS");
			 File f = new File(appDir,"map_sources.json");
			 FileOutputStream os = new FileOutputStream(f);
			 os.write(arr.toString(4).getBytes());
			 os.close();			 			
		}catch(Exception e){
			Log.e("GaiaGPS","Error writing json",e);
		}
	}
	
	private static JSONObject getJsonObject(IMapSource mapSource) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put(KEY_ID, mapSource.getSourceId());
		obj.put(KEY_NAME, mapSource.getName());
		obj.put(KEY_DISPLAY_NAME_FIELD, mapSource.getDisplayName());
		obj.put(KEY_ICON_RESOURCE_FIELD, mapSource.getIconResourceId());
		obj.put(KEY_URL, mapSource.getBaseURL());
		obj.put(KEY_TILE_SIZE, mapSource.getTileMatrix());
		obj.put(KEY_MIN_ZOOM, mapSource.getMinZoom());
		obj.put(KEY_MAX_ZOOM, mapSource.getMaxZoom());
		obj.put(KEY_TILE_FILE_SIZE, mapSource.getTileFileSize());
		obj.put(KEY_MAX_ALLOWD_DOWNLOAD, mapSource.getMaxDownload());
		
		return obj;
	}
}
