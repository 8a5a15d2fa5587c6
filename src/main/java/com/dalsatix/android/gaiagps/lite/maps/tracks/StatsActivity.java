/*
 * Fills the stats layout's text fields from the track's TripStatistics each time the base class
 * shows the track, again after any change to the tracks URI. Distance and elevation are formatted
 * through UnitUtils. Speeds are converted here from meters per second, and times are printed as
 * hours:minutes:seconds.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.os.Bundle;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TracksColumns;
import com.dalsatix.android.gaiagps.lite.tracks.content.TripStatistics;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/**
 * Shows the statistics of the selected track in the user's units; refreshed whenever the tracks
 * change.
 */
public class StatsActivity extends SelectedTrackActivity {

	public StatsActivity() {
		super(TracksColumns.CONTENT_URI);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
	}

	@Override
	protected void showTrack(Track track) {
		TripStatistics stats = track.getStatistics();
		// Truncated to an int once; the same value picks both the number and its unit string.
		int distance = (int) stats.getTotalDistance();
		setText(R.id.total_distance_register, UnitUtils.getDistanceString(distance) + " " + UnitUtils.getUnitString(distance));
		setText(R.id.total_time_register, getTimeString(stats.getTotalTime()));
		setText(R.id.moving_time_register, getTimeString(stats.getMovingTime()));
		setText(R.id.average_speed_register, getSpeedString(stats.getAverageSpeed()));
		setText(R.id.average_moving_speed_register, getSpeedString(stats.getAverageMovingSpeed()));
		setText(R.id.max_speed_register, getSpeedString(stats.getMaxSpeed()));
		boolean elevation = stats.hasElevation();
		// When the statistics have no elevation, all three elevation fields show "-".
		setText(R.id.min_elevation_register, elevation ? getElevationString(stats.getMinElevation()) : "-");
		setText(R.id.max_elevation_register, elevation ? getElevationString(stats.getMaxElevation()) : "-");
		setText(R.id.elevation_gain_register, elevation ? getElevationString(stats.getElevationGain()) : "-");
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private static String getTimeString(long millis) {
		// Negative durations become 0. Example: 3,725,000 ms is 3725 s, printed as 1:02:05; hours
		// do not wrap, so 100 hours print as 100:00:00.
		long seconds = Math.max(0, millis / 1000);
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	private String getSpeedString(double metersPerSecond) {
		if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
			// 3.6 converts m/s to km/h and 2.236936 converts m/s to mph, so 10 m/s shows as 36.0
			// km/h or 22.4 mph.
			return String.format("%.1f %s", metersPerSecond * 3.6, getString(R.string.kilometer_per_hour));
		}
		return String.format("%.1f %s", metersPerSecond * 2.236936, getString(R.string.mile_per_hour));
	}

	private String getElevationString(double meters) {
		// Meters are truncated to an int before any conversion to feet, so fractions are dropped
		// first.
		int value = (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) ? (int) meters : UnitUtils.convertToFeet((int) meters);
		return value + " " + UnitUtils.getUnitString();
	}
}
