/*
 * A draggable pin image positioned over the map by its FrameLayout margins. Dragging updates the
 * margins on each move and notifies the listener. The margins at lift-off are kept and added to
 * the next drag, so the pin continues from where it was dropped. init must be called before
 * dragging or converting, because it supplies the map fragment and rescales the offsets. The point
 * at the view's top-left plus those offsets is converted to a map coordinate for getMarkerWgsPoint
 * and addMarkerToMap.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public class WaypointMarker extends ImageView implements View.OnTouchListener {

    public interface MoveListerner {
        void markerMoved();
    }

    /**
     * Sentinel for positions and margins that have not been recorded yet.
     */
    private static final int    VALUE_NOT_SET    = -999;

    /**
     * Not fixed: init overwrites these in place with the UIUtils.getPixelValue results.
     */
    private int                 X_OFFSET         = 28;
    private int                 Y_OFFSET         = 43;  // dp in dpi160 device
    private int                 MARKER_HEIGHT    = 57;

    private MoveListerner       mMoveListerner;
    private MapFragment        mMapFragment;

    private float               mLastLeft, mLastTop;
    private int                 mCenterLeft      = VALUE_NOT_SET;
    private int                 mCenterTop       = VALUE_NOT_SET;

    private int                 mLastLeftMargin  = VALUE_NOT_SET;
    private int                 mLastTopMargin   = VALUE_NOT_SET;

    public WaypointMarker(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public WaypointMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public WaypointMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mCenterLeft == VALUE_NOT_SET || mCenterTop == VALUE_NOT_SET) {
            mCenterLeft = v.getLeft();
            mCenterTop = v.getTop();
        }

        // Before init, the touch is consumed but ignored.
        if (mMapFragment == null)
            return true;

        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        float eventX = event.getRawX();
        float eventY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The new margin is the finger position minus half the width horizontally, or
                // twice the height vertically, measured against the view's position at touch down.
                lParams.leftMargin = ((int) eventX) - v.getWidth() / 2 - (int) mLastLeft;
                lParams.topMargin = ((int) eventY) - v.getHeight() * 2 - (int) mLastTop;

                // On the first drag, or after a reset, no earlier margins are added.
                if (mLastLeftMargin != VALUE_NOT_SET && mLastTopMargin != VALUE_NOT_SET) {
                    lParams.leftMargin += mLastLeftMargin;
                    lParams.topMargin += mLastTopMargin;
                }

                v.setLayoutParams(lParams);
                if (mMoveListerner != null) {
                    mMoveListerner.markerMoved();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // The position at touch down anchors the move calculation, and a 30 ms vibration
                // marks the grab.
                mLastLeft = v.getLeft();
                mLastTop = v.getTop();
                mMapFragment.getVibrator().vibrate(30);
                break;

            case MotionEvent.ACTION_UP:
                // Margins at lift-off are carried into the next drag.
                mLastLeftMargin = lParams.leftMargin;
                mLastTopMargin = lParams.topMargin;
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Reset margin values to make marker move to center in case we
        // move map when marker invisible
        if (visibility != VISIBLE) {
            mLastLeftMargin = VALUE_NOT_SET;
            mLastTopMargin = VALUE_NOT_SET;
        }
    }

    public void init(MapFragment mapFragment, MoveListerner listerner) {
        mMapFragment = mapFragment;
        mMoveListerner = listerner;

        X_OFFSET = UIUtils.getPixelValue(X_OFFSET);
        Y_OFFSET = UIUtils.getPixelValue(Y_OFFSET);
        MARKER_HEIGHT = UIUtils.getPixelValue(MARKER_HEIGHT);
    }

    public WgsPoint getMarkerWgsPoint() {
        // The offsets pick a fixed spot relative to the image's top-left, in pixels after init.
        return mMapFragment.convertScreenPointToWgs(getLeft() + X_OFFSET, getTop() + Y_OFFSET);
    }

    public void addMarkerToMap(String label) {
        WgsPoint wgs = getMarkerWgsPoint();

    	// Every pin added here uses id 0. Its label is linked back to the place and to the
    	// fragment's balloon popup view.
    	Place place = new Place(0, new POIPlaceLabel(label), new CustomPlaceIcon(UIUtils.getImage(R.drawable.blue_pin_down)), wgs);
    	((POIPlaceLabel)place.getLabel()).setPOIPlace(place);
    	((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
    	mMapFragment.getMapComponent().addPlace(place);

    }

    public void moveToCenter() {
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        lParams.leftMargin = 0;
        // Returns to the layout's base position with the top raised by MARKER_HEIGHT minus
        // Y_OFFSET, and clears the saved margins so the next drag starts fresh.
        lParams.topMargin = Y_OFFSET - MARKER_HEIGHT;
        this.setLayoutParams(lParams);
        mLastLeftMargin = VALUE_NOT_SET;
        mLastTopMargin = VALUE_NOT_SET;
    }

}
