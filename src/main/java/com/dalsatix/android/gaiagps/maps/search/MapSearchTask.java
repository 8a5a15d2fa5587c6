/*
 * Runs MapSearchProvider.search off the UI thread and reports the resulting Place, or null, to a
 * listener on the UI thread. execute must receive the query string first and the listener second.
 */
package com.dalsatix.android.gaiagps.maps.search;

import android.os.AsyncTask;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;

public class MapSearchTask extends AsyncTask<Object, Void, Place> {
    private MapSearchTaskListener mSearchTaskListener;
    public interface MapSearchTaskListener {
        public void onSearchTaskComplete(Place place);
        public void onSearchTaskCanceled();
    }

    public MapSearchTask() {
        // Installs the wrapping exception handler on whichever thread creates the task.
        Thread.currentThread().setUncaughtExceptionHandler(
                new ExceptionHandler.DefaultExceptionHandler(Thread
                        .getDefaultUncaughtExceptionHandler()));
    }
    
    @Override
    public Place doInBackground(Object... params) {
        // The listener is stored only once background work starts, which is why onCancelled checks
        // it for null.
        mSearchTaskListener = (MapSearchTaskListener)params[1];
        return MapSearchProvider.search((String)params[0]);
    }

    @Override
    public void onPostExecute(Place pl) {
        mSearchTaskListener.onSearchTaskComplete(pl);
    }
    
    @Override
    public void onCancelled() {
        if (mSearchTaskListener != null) {
            mSearchTaskListener.onSearchTaskCanceled();
        }
    }

}
