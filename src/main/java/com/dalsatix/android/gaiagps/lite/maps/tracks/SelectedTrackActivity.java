/*
 * Reads the selected track id from the preferences once in onCreate. It then loads and shows that
 * track on each resume, and again on every change notification for the subclass's URI while the
 * screen is in the foreground. Subclasses supply that URI through the constructor and the display
 * through showTrack.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;

/**
 * Base of the stats and chart screens: shows the track selected in the "GaiaGPS" preferences
 * (selected_track_key) and shows it again whenever the observed content changes, so a recording
 * track stays current; a track that does not exist closes the screen.
 */
public abstract class SelectedTrackActivity extends Activity {

	protected MyTracksProviderUtils providerUtils;
	private final Uri observedUri;
	/**
	 * Falls back to -1 when no track is selected in the preferences.
	 */
	private long trackId;

	/**
	 * The Handler is created with the activity on the main thread, so onChange, and through it
	 * showTrack, run there.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			showSelectedTrack();
		}
	};

	protected SelectedTrackActivity(Uri observedUri) {
		this.observedUri = observedUri;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		providerUtils = new MyTracksProviderUtilsImpl(this);
		trackId = getSharedPreferences(PreferenceConstants.PREF_NAME, Context.MODE_PRIVATE)
				.getLong(getString(R.string.selected_track_key), -1L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is registered only when the track was found; otherwise the activity is
		// already finishing.
		if (showSelectedTrack()) {
			// With false, notifications for URIs below observedUri are not delivered.
			getContentResolver().registerContentObserver(observedUri, false, observer);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume so no track refreshes arrive while the screen is
		// paused.
		getContentResolver().unregisterContentObserver(observer);
		super.onPause();
	}

	private boolean showSelectedTrack() {
		Track track = providerUtils.getTrack(trackId);
		if (track == null) {
			Toast.makeText(this, R.string.error_track_does_not_exist, Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
		showTrack(track);
		return true;
	}

	protected abstract void showTrack(Track track);
}
