/*
 * Turns the selected track's locations into elevation-against-distance points and draws them in a
 * custom view. showTrack runs each time the base class shows the track, including after every
 * change to track points. It adds up the straight-line distances between consecutive fixes,
 * converts distance and elevation to the preferred units, and passes the list to ChartView.
 * ChartView scales the list into an inner box in onDraw.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TrackPointsColumns;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.util.ArrayList;

/**
 * Elevation profile (elevation against distance along the track) of the selected track; redrawn
 * when points are added.
 */
public class ChartActivity extends SelectedTrackActivity {

	private ChartView chartView;

	public ChartActivity() {
		// Observing track points means each newly recorded point triggers showTrack again, so the
		// chart redraws.
		super(TrackPointsColumns.CONTENT_URI);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytracks_elevation);
		setTitle(R.string.elevation_chart_name);
		chartView = (ChartView) findViewById(R.id.elevation_chart);
	}

	@Override
	protected void showTrack(Track track) {
		providerUtils.getTrackPoints(track, -1);
		boolean metric = ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC;
		ArrayList<double[]> points = new ArrayList<double[]>();
		double distance = 0;
		Location previous = null;
		for (Location location : track.getLocations()) {
			if (previous != null) {
				// Distance grows for every fix, including those without altitude, so gaps in
				// elevation data do not shorten the x axis.
				distance += previous.distanceTo(location);
			}
			previous = location;
			// Only fixes with altitude become points. For example, 3218.688 m travelled at an
			// altitude of 100 m gives (2.0, 328.08) in imperial units, or (3.218688, 100) in
			// metric.
			if (location.hasAltitude()) {
				// x: distance in km or miles, y: elevation in meters or feet
				points.add(new double[] { metric ? distance / 1000 : distance / 1609.344,
						metric ? location.getAltitude() : location.getAltitude() / 0.3048 });
			}
		}
		chartView.setData(points, getString(metric ? R.string.unit_km : R.string.unit_mile), UnitUtils.getUnitString());
	}

	/**
	 * Draws the profile as one line scaled to the view, with the distance and elevation ranges.
	 */
	public static class ChartView extends View {

		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Replaced, not merged, by setData; it starts empty, so the first onDraw shows the axes
		 * only.
		 */
		private ArrayList<double[]> points = new ArrayList<double[]>();
		private String distanceUnit = "";
		private String elevationUnit = "";

		public ChartView(Context context, AttributeSet attrs) {
			super(context, attrs);
			linePaint.setColor(Color.BLUE);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(3);
			axisPaint.setColor(Color.BLACK);
			axisPaint.setTextSize(20);
			setBackgroundColor(Color.WHITE);
		}

		public void setData(ArrayList<double[]> points, String distanceUnit, String elevationUnit) {
			this.points = points;
			this.distanceUnit = distanceUnit;
			this.elevationUnit = elevationUnit;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Margins leave 80 px at the left for the elevation labels and 40 px below for the
			// distance label.
			float left = 80;
			float top = 20;
			float right = getWidth() - 20;
			float bottom = getHeight() - 40;
			canvas.drawLine(left, top, left, bottom, axisPaint);
			canvas.drawLine(left, bottom, right, bottom, axisPaint);
			// Axes are drawn before this check so they show even without data; fewer than two
			// points, or a view too small for the box, stops here.
			if (points.size() < 2 || right <= left || bottom <= top) {
				return;
			}
			// The last point holds the largest x because distance only grows along the track; the
			// x axis always starts at 0.
			double maxX = points.get(points.size() - 1)[0];
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			for (double[] point : points) {
				minY = Math.min(minY, point[1]);
				maxY = Math.max(maxY, point[1]);
			}
			// A track with zero distance or a flat profile gets a range of 1, which avoids
			// dividing by zero; its points then sit at the left edge or on the bottom line.
			double rangeX = maxX > 0 ? maxX : 1;
			double rangeY = maxY > minY ? maxY - minY : 1;
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				// Example: a box from 80 to 1000 px and a point at 1.5 of a 3.0 maximum gives x =
				// 80 + 920 * 0.5 = 540; y is subtracted from bottom because canvas y grows
				// downward.
				float x = (float) (left + (right - left) * points.get(i)[0] / rangeX);
				float y = (float) (bottom - (bottom - top) * (points.get(i)[1] - minY) / rangeY);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, linePaint);
			// Elevation extremes are labelled at the top and bottom of the axis, rounded to whole
			// units; the total distance is labelled under the right end.
			canvas.drawText(Math.round(maxY) + " " + elevationUnit, 2, top + 10, axisPaint);
			canvas.drawText(Math.round(minY) + " " + elevationUnit, 2, bottom, axisPaint);
			canvas.drawText(String.format("%.1f %s", maxX, distanceUnit), right - 100, bottom + 30, axisPaint);
		}
	}
}
