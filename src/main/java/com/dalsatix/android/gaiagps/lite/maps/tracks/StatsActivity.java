package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TracksColumns;
import com.dalsatix.android.gaiagps.lite.tracks.content.TripStatistics;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/**
 * Shows the statistics of the track selected in the "GaiaGPS" preferences (selected_track_key),
 * in the user's units; refreshed whenever the tracks change, so a recording track stays current.
 */
public class StatsActivity extends Activity {

    private MyTracksProviderUtils providerUtils;
    private long trackId;

    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showStatistics();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);
        providerUtils = new MyTracksProviderUtilsImpl(this);
        trackId = getSharedPreferences(PreferenceConstants.PREF_NAME, Context.MODE_PRIVATE)
                .getLong(getString(R.string.selected_track_key), -1L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showStatistics()) {
            getContentResolver().registerContentObserver(TracksColumns.CONTENT_URI, false, observer);
        }
    }

    @Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(observer);
        super.onPause();
    }

    private boolean showStatistics() {
        Track track = providerUtils.getTrack(trackId);
        if (track == null) {
            Toast.makeText(this, R.string.error_track_does_not_exist, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        TripStatistics stats = track.getStatistics();
        int distance = (int) stats.getTotalDistance();
        setText(R.id.total_distance_register, UnitUtils.getDistanceString(distance) + " " + UnitUtils.getUnitString(distance));
        setText(R.id.total_time_register, getTimeString(stats.getTotalTime()));
        setText(R.id.moving_time_register, getTimeString(stats.getMovingTime()));
        setText(R.id.average_speed_register, getSpeedString(stats.getAverageSpeed()));
        setText(R.id.average_moving_speed_register, getSpeedString(stats.getAverageMovingSpeed()));
        setText(R.id.max_speed_register, getSpeedString(stats.getMaxSpeed()));
        boolean elevation = stats.hasElevation();
        setText(R.id.min_elevation_register, elevation ? getElevationString(stats.getMinElevation()) : "-");
        setText(R.id.max_elevation_register, elevation ? getElevationString(stats.getMaxElevation()) : "-");
        setText(R.id.elevation_gain_register, elevation ? getElevationString(stats.getElevationGain()) : "-");
        return true;
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private static String getTimeString(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private String getSpeedString(double metersPerSecond) {
        if (ApplicationGlobals.sPreferredUnitsType == 0) {
            return String.format("%.1f %s", metersPerSecond * 3.6, getString(R.string.kilometer_per_hour));
        }
        return String.format("%.1f %s", metersPerSecond * 2.236936, getString(R.string.mile_per_hour));
    }

    private String getElevationString(double meters) {
        int value = (ApplicationGlobals.sPreferredUnitsType == 0) ? (int) meters : UnitUtils.convertToFeet((int) meters);
        return value + " " + UnitUtils.getUnitString();
    }
}
