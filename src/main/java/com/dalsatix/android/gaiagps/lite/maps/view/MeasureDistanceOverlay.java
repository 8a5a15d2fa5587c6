/*
 * Lets the user measure a path on the map. Each point passed to addPoint becomes a numbered marker
 * on the map component, consecutive markers are joined by lines, and the label shows the summed
 * length of those segments. mPlaces and mLines mirror what was added to the map, so clearView can
 * remove exactly those objects again. init must run first, after the child views exist, because it
 * looks up the distance label that every update writes to and wires the close and clear buttons.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.Line;
import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MeasureDistanceOverlay extends FrameLayout {

    private MapFragment      mMapFragment;
    /**
     * Markers in the order they were added; the total distance walks this list pairwise, so order
     * matters.
     */
    private List<Place>     mPlaces = new ArrayList<Place>();
    /**
     * One line per pair of consecutive markers, so once markers exist it holds one fewer element
     * than mPlaces.
     */
    private List<Line>      mLines = new ArrayList<Line>();
    private TextView        mTotalDistance;


    public MeasureDistanceOverlay(Context context) {
        super(context);
    }

    public MeasureDistanceOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureDistanceOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(final MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mTotalDistance = (TextView)findViewById(R.id.label_distance);
        Button closeButton = (Button)findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mapFragment.setMeasureDistanceOverlayVisible(false);
                mapFragment.setFullScreen(false);
            }
        });

        Button clearButton = (Button)findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearView();
            }
        });
        // Shows a zero total before any point is added.
        updateTotalDistance(0);
    }

    public void clearView() {
        BasicMapComponent mapComponent = mMapFragment.getMapComponent();
        // Without a map component nothing is removed and both lists are kept, but the label is
        // still reset to zero.
        if(mapComponent != null){
            for (Place place : mPlaces) {
                mapComponent.removePlace(place);
            }
            mPlaces.clear();
            for (Line line : mLines) {
                mapComponent.removeLine(line);
            }
            mLines.clear();
        }
        updateTotalDistance(0);
    }

    public void addPoint(WgsPoint wgs) {
        BasicMapComponent mapComponent = mMapFragment.getMapComponent();
        if(mapComponent != null){
            // Ids count down from -99 (-99, -100, -101, ...), so each marker in the current list
            // gets a different id.
            int id = -99-mPlaces.size();

            // The label number is one-based: the third point added gets count 3.
            String label = String.format(getContext().getString(R.string.label_place_with_count),mPlaces.size()+1);

            Place place = new Place(id, label, UIUtils.getImage(R.drawable.distance_marker), wgs);

            mapComponent.addPlace(place);
            // The first point draws no line; later points connect to the current last marker,
            // which is why the new place is appended only after this step.
            if(!mPlaces.isEmpty()){
                Place lastPlace = mPlaces.get(mPlaces.size()-1);
                Line line = new Line(new WgsPoint[]{lastPlace.getWgs(), place.getWgs()});
                mapComponent.addLine(line);
                mLines.add(line);
            }
            mPlaces.add(place);

            updateTotalDistance();
        }
    }

    /**
     * Sums the distances between consecutive markers; with zero or one marker the total stays 0.
     * For example, markers A, B, C give distance(A,B) + distance(B,C).
     */
    private void updateTotalDistance() {
        int totalDistance = 0;
        WgsPoint lastPoint = null;
        for (Place place : mPlaces) {
            if(lastPoint != null){
                totalDistance += WgsPoint.distanceInMeters(lastPoint, place.getWgs());
            }
            lastPoint = place.getWgs();
        }
        updateTotalDistance(totalDistance);
    }

    private void updateTotalDistance(int totalDistance) {
        // UnitUtils derives both the number and the unit string from the same meter total, and
        // both are filled into the formatted message.
        mTotalDistance.setText(String.format(getContext().getString(R.string.msg_total_distance), UnitUtils.getDistanceString(totalDistance), UnitUtils.getUnitString(totalDistance)));
    }

}
