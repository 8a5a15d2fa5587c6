/*
 * Runs one POI provider search in the background and reports the outcome to a listener. The
 * provider receives the listener itself, while the task only returns whether the search counts as
 * successful. execute must be given latitude and longitude as Double, zoom as Integer and a
 * WgsBoundingBox, in that order.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.os.AsyncTask;
import android.util.Log;

import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

public class POISearchTask extends AsyncTask<Object, Void, Boolean> {

	private POISearchTaskListener mSearchTaskListener;
	private IPOISearchProvider mPoiSearchProvider;

	public POISearchTask(final IPOISearchProvider poiSearchProvider, final POISearchTaskListener searchTaskListener) {
		super();
		mPoiSearchProvider = poiSearchProvider;
		mSearchTaskListener = searchTaskListener;
		// Installs an uncaught-exception handler on the constructing thread that wraps the current
		// default handler.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	};

	@Override
	public Boolean doInBackground(Object... params) {
		Boolean success = false;
		try {
			mPoiSearchProvider.search((Double) params[0], (Double) params[1], (Integer) params[2], (WgsBoundingBox) params[3], mSearchTaskListener);
			success = true;
		} catch(IllegalStateException e) {
			Log.e("GaiaGPS", "Error doing poi search..", e);
			success = true;
		} catch(Exception e) {
			Log.e("GaiaGPS", "Error doing poi search..", e);
			success = false;
		}
		return success;
	}

	
    public void onPostExecute(final Boolean success) {
        // update the UI
    	if(!isCancelled()) {
	    	if(success) {
	    		mSearchTaskListener.onSearchTaskComplete();
	    	} else {
	    		mSearchTaskListener.onSearchTaskFailed();
	    	}
    	}
    }

	public void onCancelled() {
		if(mSearchTaskListener != null) {
			mSearchTaskListener.onSearchTaskCancelled();
		}
    }	

	public interface POISearchTaskListener {
		
		public void setPOISearchTask(final POISearchTask task);
		public void onPOIAvailable(final Place place);
		public void onPOIsAvailable(final Place[] places);
		public void onSearchTaskComplete();
		public void onSearchTaskCancelled();
		public void onSearchTaskFailed();
		
	}

}
