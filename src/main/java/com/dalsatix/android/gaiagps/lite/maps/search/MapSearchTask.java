/*
 * Runs a map place search off the main thread and reports either the found place or a cancellation
 * to a listener.
 */
package com.dalsatix.android.gaiagps.lite.maps.search;

import android.os.AsyncTask;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

public class MapSearchTask extends AsyncTask<Object, Void, Place> {
	
	private MapSearchTaskListener  mSearchTaskListener;
	
	public interface MapSearchTaskListener {
		void onSearchTaskCanceled();
		void onSearchTaskComplete(Place result);
	}
	
	public MapSearchTask() {
		super();
		// Installs the wrapping handler on the thread that constructs the task, not on the
		// background thread, and keeps the previous default handler inside it.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}
	
	@Override
	public Place doInBackground(Object... params) {
		// The listener is set only in doInBackground, so onPostExecute assumes that it has already
		// run.
		mSearchTaskListener = (MapSearchTaskListener)params[1];
		return MapSearchProvider.search((String) params[0]);
	}
	
	@Override
	public void onPostExecute(Place result) {
		mSearchTaskListener.onSearchTaskComplete(result);
	}
	
	@Override
	public void onCancelled() {
		// The listener is still null if the task was cancelled before doInBackground stored it,
		// and in that case nothing is reported.
		if (mSearchTaskListener != null) {
			mSearchTaskListener.onSearchTaskCanceled();
		}
	}

}
