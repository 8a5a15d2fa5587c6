/*
 * Runs the map panel for dropping a waypoint, keeping a movable marker and a set of coordinate
 * fields in the preferred coordinate format in step with each other. init must run first: it
 * inflates the marker, hooks its move callback and wires the save and cancel buttons. showOverlay
 * then lazily inflates the matching coordinate group and fills it from the marker. Marker moves
 * reach the fields through updateWaypointFromMap, and typed edits reach the map through the
 * TextWatcher callbacks, getWgsPointFromView and a map move. mLastUpdateFromMap records which side
 * changed last, so the save button reads its point from that side.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.renvinor.location.LocationMarker;
import com.renvinor.location.LocationSource;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.maps.util.DecimalCoordinateConverter;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UTMMGRSCoordinateConverter;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public class WaypointOverlay extends LinearLayout implements TextWatcher {

	/**
	 * Options for showOverlay: drop at the map's middle, drop at the device's last fix, or save
	 * the last fix at once without showing the panel.
	 */
	public static final int OPTION_DROP_PIN = 0;
	public static final int OPTION_DROP_PIN_NEAR_ME = 1;
	public static final int OPTION_DROP_PIN_SAVE_MY_LOCATION = 2;
	
    private MapFragment mMapFragment;
    private WaypointMarker mWaypointMarker;
    private EditText mTitleView;
    
    // Decimal
    private View mWaypointDecimalView;
    private EditText mDecimalLatitude;
    private EditText mDecimalLongitude;

    // DMS
    private View mWaypointDMSView;
    private EditText mDMSLatDegrees;
    private EditText mDMSLatMinutes;
    private EditText mDMSLatSeconds;
    private EditText mDMSLonDegrees;
    private EditText mDMSLonMinutes;
    private EditText mDMSLonSeconds;

    // DDM
    private View mWaypointDDMView;
    private EditText mDDMLatDegrees;
    private EditText mDDMLatMinutes;
    private EditText mDDMLonDegrees;
    private EditText mDDMLonMinutes;

    // UTM
    private View mWaypointUTMView;
    private EditText mUTMZone;
    private Spinner mUTMHemisphereSpinner;
    private EditText mUTMEasting;
    private EditText mUTMNorthing;

    // MGRS
    private View mWaypointMGRSView;
    private EditText mMGRS;
    
    /**
     * True only while updateWaypointFromMap writes into the fields, so the text watcher and the
     * hemisphere spinner do not echo those writes back as map moves.
     */
    private boolean mIgoneChange;
    /**
     * Set by updateWaypointFromMap and cleared by onTextChanged; the save button reads the marker
     * when it is true and the parsed fields when it is false.
     */
    private boolean mLastUpdateFromMap = false; // do we use map or text coordinate.
    /**
     * Text of the edited field captured in beforeTextChanged; onTextChanged compares against it to
     * skip edits that leave the text unchanged.
     */
    private String text;
    
    public WaypointOverlay(Context context) {
		super(context);
	}
    
    public WaypointOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

   /**
    * A ViewStub can be inflated only once, so the null check makes later calls just show the group
    * again; the listeners are likewise attached once.
    */
   private void setupWaypointDDMView() {
    	if (mWaypointDDMView == null) {
    		mWaypointDDMView = ((ViewStub)findViewById(R.id.stub_waypoint_ddm_overlay)).inflate();
        	mDDMLatDegrees = (EditText)mWaypointDDMView.findViewById(R.id.lat_deg);
        	mDDMLatMinutes = (EditText)mWaypointDDMView.findViewById(R.id.lat_min);
        	mDDMLatDegrees.addTextChangedListener(this);
        	mDDMLatMinutes.addTextChangedListener(this);

        	mDDMLonDegrees = (EditText)mWaypointDDMView.findViewById(R.id.lon_deg);
        	mDDMLonMinutes = (EditText)mWaypointDDMView.findViewById(R.id.lon_min);	
        	mDDMLonDegrees.addTextChangedListener(this);
        	mDDMLonMinutes.addTextChangedListener(this);
    	}
    	mWaypointDDMView.setVisibility(View.VISIBLE);
    }
   
    /**
     * Must be called before showOverlay, hideOverlay or any save, since all of them use
     * mMapFragment and mWaypointMarker. The marker comes from a stub in the activity's layout, not
     * from this panel.
     */
    public void init(final MapFragment mapFragment)
    {
    	mMapFragment = mapFragment;
    	mWaypointMarker = (WaypointMarker) ((ViewStub)mapFragment.getActivity().findViewById(R.id.stub_waypoint_marker)).inflate();
    	mWaypointMarker.init(mapFragment,
    		new WaypointMarker.MoveListerner() {

				@Override
				public void markerMoved() {
					updateWaypointFromMap();
				}
    		});
    	
    	ImageButton saveButton = (ImageButton) findViewById(R.id.button_save);
    	saveButton.setOnClickListener(
    		new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				WgsPoint currentPoint;
    				// When the fields were edited last, the point comes from parsing them; that
    				// parse falls back to the marker's point if either axis ends up as zero.
    				if (mLastUpdateFromMap) { // comming from map update
    					currentPoint = mWaypointMarker.getMarkerWgsPoint();
    				} else {    				
    					currentPoint = getWgsPointFromView();
    				}
    				
    				BasicMapComponent mapComponent = mMapFragment.getMapComponent();
    				
    				// Each moveMap in this class is preceded by setIgnoreMapMove(true), marking
    				// the move as made by code.
    				mMapFragment.setIgnoreMapMove(true);
    				mapComponent.moveMap(currentPoint);
    				mWaypointMarker.moveToCenter();
    				
    				String title = mTitleView.getText().toString();
    				if (TextUtils.isEmpty(title)) {
    					// The hint was set by showOverlay from MapUtils.getSavedMapTitleHint, so
    					// an empty title saves under that suggested name.
    					title = mTitleView.getHint().toString();
    				}
    				
    				saveWaypoint(title, currentPoint);    				
    			}
    		} 
    	);
    	
    	ImageButton cancelButton = (ImageButton) findViewById(R.id.button_cancel);
    	cancelButton.setOnClickListener(
    		new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideOverlay();
				}
    		}
    	);
    }
    
    /**
     * A missing last known location is needed by both fix-based options; in that case a toast is
     * shown and nothing else changes. Only OPTION_DROP_PIN works without a fix.
     */
    public synchronized void showOverlay(int option) {
    	
    	WgsPoint currentMapPoint = null;
    	Location currentLoc = null;
    	
    	boolean showDialog = true;
    	boolean checkCurrentLoc = true;
    	boolean restoreMapPoint = false;
    	
    	switch (option) {
    		case OPTION_DROP_PIN:
    			checkCurrentLoc = false;
    			break;
    		case OPTION_DROP_PIN_NEAR_ME:
    			checkCurrentLoc = true;
    			break;
    		case OPTION_DROP_PIN_SAVE_MY_LOCATION:
    			showDialog = false;
    			checkCurrentLoc = true;
    			restoreMapPoint = true;
    			break;
    		// An unknown option keeps the defaults and therefore acts like
    		// OPTION_DROP_PIN_NEAR_ME: dialog shown and a fix required.
    		default:
    	}
    	
    	BasicMapComponent mapComponent = mMapFragment.getMapComponent();
    	// Captured before any move so OPTION_DROP_PIN_SAVE_MY_LOCATION can put the map back where
    	// it was.
    	currentMapPoint = mapComponent.getMiddlePoint();
    	currentLoc = ApplicationUtils.getLastKnownLocation(mMapFragment.getActivity());
    	if (checkCurrentLoc) {
	    	if (currentLoc == null) {	
	    		UIUtils.showDefaultToast(getContext(), R.string.toast_retrieving_current_loc, false);
				return;
	    	} else {
	    		mMapFragment.setIgnoreMapMove(true);
	    		// WgsPoint takes longitude first and latitude second, the order used everywhere in
	    		// this class.
	    		mMapFragment.getMapComponent().moveMap(new WgsPoint(currentLoc.getLongitude(), currentLoc.getLatitude()));
	    	}
    	}
    	
    	// The same hint serves as the title field's placeholder and as the title for the direct
    	// save below.
    	String hint = MapUtils.getSavedMapTitleHint(getContext().getString(R.string.msg_mark_waypoint_title_hint));

    	if (showDialog) {
    		if (mTitleView == null) {
    			mTitleView = (EditText) findViewById(R.id.title);
    		}
    		mTitleView.setHint(hint);
    		
            // If the preference matches none of the five types, no coordinate group is inflated
            // and only the title field is shown.
            switch (ApplicationGlobals.sPreferredCoordinateType) {
            
            	case PreferenceConstants.PREF_COORDINATE_TYPE_DECIMAL_DEGREES:
            		setupWaypointDecimalView();
            		break;
            	case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_MINUTES_SECONDS:
            		setupWaypointDMSView();
            		break;
            	case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_DECIMAL_MINUTES:
            		setupWaypointDDMView();
            		break;
            	case PreferenceConstants.PREF_COORDINATE_TYPE_UTM:
            		setupWaypointUTMView();
            		break;
            	case PreferenceConstants.PREF_COORDINATE_TYPE_MGRS:
            		setupWaypointMGRSView();
            		break;
            }
            
            // The marker is centered before reading it, so the fields show the map's middle point
            // (the device fix in near-me mode). It is read once laid out at its new margins.
            mWaypointMarker.moveToCenter();
            mWaypointMarker.post(new Runnable() {
                public void run() {
                    updateWaypointFromMap();
                }
            });
            
    		mMapFragment.setFullScreen(true);
    		mMapFragment.setControlMapKeyHandlerEnabled(false);
    		mWaypointMarker.setVisibility(View.VISIBLE);
    		UIUtils.showPanel(mMapFragment.getActivity().getBaseContext(), this, false);
    	} else {
			// currentLoc cannot be null here: this branch runs only for
			// OPTION_DROP_PIN_SAVE_MY_LOCATION, which sets checkCurrentLoc, and a null fix already
			// returned above.
			saveWaypoint(hint, new WgsPoint(currentLoc.getLongitude(), currentLoc.getLatitude()));
    	}
    
    	// saveWaypoint moved the map to the fix, so this returns it to the middle point captured
    	// at the start.
    	if (restoreMapPoint) {
    		mMapFragment.setIgnoreMapMove(true);
    		mMapFragment.getMapComponent().moveMap(currentMapPoint);
    	}
    }
    
    /**
     * Undoes what showOverlay set: panel, full screen, key handling and marker visibility. The
     * coordinate groups are hidden with GONE rather than removed, so the next showOverlay reuses
     * them, and if the preference changed in between only the newly chosen group is made visible
     * again.
     */
    public void hideOverlay () {
		UIUtils.hidePanel(mMapFragment.getActivity().getBaseContext(), this, false);
		mMapFragment.setFullScreen(false);
		mMapFragment.setControlMapKeyHandlerEnabled(true);
		mWaypointMarker.setVisibility(View.GONE);
		
		// Hide the coordinate views once the panel has been hidden.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
                if (mWaypointDecimalView != null) mWaypointDecimalView.setVisibility(View.GONE);
                if (mWaypointDMSView != null) mWaypointDMSView.setVisibility(View.GONE);
                if (mWaypointDDMView != null) mWaypointDDMView.setVisibility(View.GONE);
                if (mWaypointUTMView != null) mWaypointUTMView.setVisibility(View.GONE);
                if (mWaypointMGRSView != null) mWaypointMGRSView.setVisibility(View.GONE);
				
			}
		}, 500);
    }
    
	/**
	 * Writes the marker's point into whichever group matches the preference. Each branch first
	 * checks its group's field for null, because the marker can move before that group has ever
	 * been inflated.
	 */
	public void updateWaypointFromMap() {
    	mIgoneChange = true;
		
    	WgsPoint currentPoint = mWaypointMarker.getMarkerWgsPoint();
    	
    	switch (ApplicationGlobals.sPreferredCoordinateType) {
    	
    		case PreferenceConstants.PREF_COORDINATE_TYPE_DECIMAL_DEGREES:
    			if (mDecimalLatitude != null) {
    				mDecimalLatitude.setText(Double.toString(currentPoint.getLat()));
    				mDecimalLongitude.setText(Double.toString(currentPoint.getLon()));
    			}
    			break;
    		case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_MINUTES_SECONDS:
    			if (mDMSLatDegrees != null) {
    				// The second argument is 1 for latitude and 2 for longitude here, and
    				// getDMSWgsPoint and getDDMWgsPoint pass the same values when parsing back.
    				DecimalCoordinateConverter conv = new DecimalCoordinateConverter(currentPoint.getLat(), 1);
    	    		mDMSLatDegrees.setText(conv.getDegreeString());
    	    		mDMSLatMinutes.setText(conv.getMinuteString());
    	    		mDMSLatSeconds.setText(conv.getSecondString());
    	    		
    	    		conv = new DecimalCoordinateConverter(currentPoint.getLon(), 2);
    	    		mDMSLonDegrees.setText(conv.getDegreeString());
    	    		mDMSLonMinutes.setText(conv.getMinuteString());
    	    		mDMSLonSeconds.setText(conv.getSecondString());
    			}
    			break;
    		case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_DECIMAL_MINUTES:
    			if (mDDMLatDegrees != null) {
    				DecimalCoordinateConverter conv = new DecimalCoordinateConverter(currentPoint.getLat(), 1);
    	    		mDDMLatDegrees.setText(conv.getDegreeString());
    	    		mDDMLatMinutes.setText(conv.getMinuteInDecimalString());
    	    		
    	    		conv = new DecimalCoordinateConverter(currentPoint.getLon(), 2);
    	    		mDDMLonDegrees.setText(conv.getDegreeString());
    	    		mDDMLonMinutes.setText(conv.getMinuteInDecimalString());
    	    	}
    			break;
    		case PreferenceConstants.PREF_COORDINATE_TYPE_UTM:
    			if (mUTMEasting != null) {
    				UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();    			
    				// The array holds zone, hemisphere letter, easting and northing at indexes 0
    				// to 3.
    				String[] values = conv.latLon2UTMArray(currentPoint.getLat(), currentPoint.getLon());
    				mUTMZone.setText(values[0]);
    				String hemisphere = values[1];
    				// Spinner position 0 means north and any other position south; getUTMWgsPoint
    				// reads the spinner with the same mapping.
    				if ("N".equals(hemisphere)) {
    					mUTMHemisphereSpinner.setSelection(0);
    				} else {
    					mUTMHemisphereSpinner.setSelection(1);
    				}
    				mUTMEasting.setText(values[2]);
    				mUTMNorthing.setText(values[3]); 
    			}
    			break;
    		case PreferenceConstants.PREF_COORDINATE_TYPE_MGRS:
    			if (mMGRS != null) {
    				UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();
    				mMGRS.setText(conv.latLon2MGRUTM(currentPoint.getLat(), currentPoint.getLon()));
    			}
    			break;
    	}		

    	// Cleared only after every setText has run, since each setText fires onTextChanged
    	// synchronously while the flag still blocks it.
    	mIgoneChange = false;
    	mLastUpdateFromMap = true;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after)
	{
		// One watcher serves every field, but before and on callbacks arrive in pairs for a single
		// edit, so this always holds the text of the field now changing.
		text = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(! mIgoneChange)
		{
			// For example, typing the same digit over a selected digit leaves the text equal, and
			// the map is not moved.
			if (s.toString().equals(text)) {
				return;
			}

			//---Update the marker position here---
			updateWaypointMarkerPositionOnMap();
			// Set after the move so the next save parses the fields instead of reading the marker.
			mLastUpdateFromMap = false;
		}
	}
	
	/**
	 * The marker is put back at the centre first, so after the map moves the parsed point lies
	 * under the marker.
	 */
	private void updateWaypointMarkerPositionOnMap() {
		// Reset map position to keep the marker in the middle.
		mWaypointMarker.moveToCenter();
		mMapFragment.setIgnoreMapMove(true);
		mMapFragment.getMapComponent().moveMap(getWgsPointFromView());
	}

	/**
	 * Returns null when the preferred type matches none of the five cases.
	 */
	private WgsPoint getWgsPointFromView() {
		WgsPoint currentPoint = null;    		
		switch (ApplicationGlobals.sPreferredCoordinateType) {
	
			case PreferenceConstants.PREF_COORDINATE_TYPE_DECIMAL_DEGREES:
				currentPoint = getDecimalWgsPoint();
				break;
			case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_MINUTES_SECONDS:
				currentPoint = getDMSWgsPoint();
				break;
			case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_DECIMAL_MINUTES:
				currentPoint = getDDMWgsPoint();
				break;
			case PreferenceConstants.PREF_COORDINATE_TYPE_UTM:
				currentPoint = getUTMWgsPoint();
				break;
			case PreferenceConstants.PREF_COORDINATE_TYPE_MGRS:
				currentPoint = getMGRSWgsPoint();
				break;
		}
		return currentPoint;
	}

    private void setupWaypointDecimalView() {
    	if (mWaypointDecimalView == null) {
    		mWaypointDecimalView = ((ViewStub)findViewById(R.id.stub_waypoint_decimal_overlay)).inflate();
    		mDecimalLatitude = (EditText)mWaypointDecimalView.findViewById(R.id.lat);
    		mDecimalLongitude = (EditText)mWaypointDecimalView.findViewById(R.id.lon);
    		mDecimalLatitude.addTextChangedListener(this);
    		mDecimalLongitude.addTextChangedListener(this);
    	}
    	mWaypointDecimalView.setVisibility(View.VISIBLE);
    }

    /**
     * A field that fails to parse is logged and left at 0.0. The marker's point is kept unless
     * both values are non-zero: with latitude "45." and an empty longitude, getFormattedValue
     * yields "45.0" and "0.0", longitude stays 0.0 and the marker's point is returned.
     */
    private WgsPoint getDecimalWgsPoint() {
    	WgsPoint position = mWaypointMarker.getMarkerWgsPoint();
    	double lat = 0.0;
    	double lon = 0.0;
    	
    	try {
    		String latValue = getFormattedValue(mDecimalLatitude);
    		lat = Double.parseDouble(latValue);
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid lat value.. " + mDecimalLatitude.getText().toString());
    	}
    	
    	try {
    		String lonValue = getFormattedValue(mDecimalLongitude);
    		lon = Double.parseDouble(lonValue);
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid lon value.. " + mDecimalLongitude.getText().toString());
    	}

    	if (lat != 0.0 && lon != 0.0)
    		position = new WgsPoint(lon, lat);

    	return position;
    }
    
    private void setupWaypointDMSView() {
    	if (mWaypointDMSView == null) {
        	mWaypointDMSView = ((ViewStub)findViewById(R.id.stub_waypoint_dms_overlay)).inflate();
        	mDMSLatDegrees = (EditText)mWaypointDMSView.findViewById(R.id.lat_deg);
        	mDMSLatMinutes = (EditText)mWaypointDMSView.findViewById(R.id.lat_min);
        	mDMSLatSeconds = (EditText)mWaypointDMSView.findViewById(R.id.lat_sec);	
    		mDMSLatDegrees.addTextChangedListener(this);
    		mDMSLatMinutes.addTextChangedListener(this);
    		mDMSLatSeconds.addTextChangedListener(this);

        	mDMSLonDegrees = (EditText)mWaypointDMSView.findViewById(R.id.lon_deg);
        	mDMSLonMinutes = (EditText)mWaypointDMSView.findViewById(R.id.lon_min);
        	mDMSLonSeconds = (EditText)mWaypointDMSView.findViewById(R.id.lon_sec);	
    		mDMSLonDegrees.addTextChangedListener(this);
    		mDMSLonMinutes.addTextChangedListener(this);
    		mDMSLonSeconds.addTextChangedListener(this);
    	} 	
    	mWaypointDMSView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Degrees, minutes and seconds of one axis share a single try, so one bad field sets that
     * whole axis to 0.0 and the marker's point is returned.
     */
    private WgsPoint getDMSWgsPoint() {
    	WgsPoint position = mWaypointMarker.getMarkerWgsPoint();
    	double lat = 0.0;
    	double lon = 0.0;

    	try {
    		String deg = getFormattedValue(mDMSLatDegrees);
    		String min = getFormattedValue(mDMSLatMinutes);
    		String sec = getFormattedValue(mDMSLatSeconds);
    		
    		Log.d("GaiaGPS", "LAT.. deg[" + deg + "] min[" + min + "] sec[" + sec +"]");
    		
    		DecimalCoordinateConverter conv = new DecimalCoordinateConverter(
    				Double.parseDouble(deg), 
    				Double.parseDouble(min), 
    				Double.parseDouble(sec), 
    				1);
    		
    		lat = conv.getDecimal();
    		Log.d("GaiaGPS", "LAT.. " + lat);
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid dms lat values.. ", e);
    	} 
    	
    	try {
    		String deg = getFormattedValue(mDMSLonDegrees);
    		String min = getFormattedValue(mDMSLonMinutes);
    		String sec = getFormattedValue(mDMSLonSeconds);

    		Log.d("GaiaGPS", "LON.. deg[" + deg + "] min[" + min + "] sec[" + sec +"]");
    		
    		DecimalCoordinateConverter conv = new DecimalCoordinateConverter(
    				Double.parseDouble(deg), 
    				Double.parseDouble(min), 
    				Double.parseDouble(sec), 
    				2);
    		
    		lon = conv.getDecimal();
    		Log.d("GaiaGPS", "LON.. " + lon);
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid dms lon values.. ", e);
    	}
    	
    	if (lat != 0.0 && lon != 0.0)
    		position = new WgsPoint(lon, lat);
    	return position;
    }
    
    /**
     * Same pattern as the DMS version with degrees and decimal minutes; a parse failure on either
     * axis keeps the marker's point.
     */
    private WgsPoint getDDMWgsPoint() {
    	WgsPoint position = mWaypointMarker.getMarkerWgsPoint();
    	double lat = 0.0;
    	double lon = 0.0;
    	
    	try {
    		String deg = getFormattedValue(mDDMLatDegrees);
    		String min = getFormattedValue(mDDMLatMinutes);
    		
    		DecimalCoordinateConverter conv = new DecimalCoordinateConverter(
    				Double.parseDouble(deg), 
    				Double.parseDouble(min), 
    				1);
    		
    		lat = conv.getDecimal();
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid ddm lat values.. ", e);
    	} 
    	
    	try {
    		String deg = getFormattedValue(mDDMLonDegrees);
    		String min = getFormattedValue(mDDMLonMinutes);
    		
    		DecimalCoordinateConverter conv = new DecimalCoordinateConverter(
    				Double.parseDouble(deg), 
    				Double.parseDouble(min), 
    				2);
    		
    		lon = conv.getDecimal();
    		
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid ddm lon values.. ", e);
    	}

    	if (lat != 0.0 && lon != 0.0)
    		position = new WgsPoint(lon, lat);
    	return position;
    }

    private void setupWaypointUTMView() {
    	if (mWaypointUTMView == null) {
    		mWaypointUTMView = ((ViewStub)findViewById(R.id.stub_waypoint_utm_overlay)).inflate();
    		mUTMZone = (EditText)mWaypointUTMView.findViewById(R.id.zone);
    		mUTMEasting = (EditText)mWaypointUTMView.findViewById(R.id.easting);
    		mUTMNorthing = (EditText)mWaypointUTMView.findViewById(R.id.northing);
    		mUTMZone.addTextChangedListener(this);
    		mUTMEasting.addTextChangedListener(this);
    		mUTMNorthing.addTextChangedListener(this);

			// Position 0 of this adapter is read as north by getUTMWgsPoint and set for "N" by
			// updateWaypointFromMap.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mMapFragment.getActivity().getBaseContext(),
					R.array.utm_zone_values, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    
			mUTMHemisphereSpinner = (Spinner)mWaypointUTMView.findViewById(R.id.zone_spinner);
			mUTMHemisphereSpinner.setAdapter(adapter);
			mUTMHemisphereSpinner.setSelection(0);
			// updateWaypointFromMap calls setSelection, which can fire this listener, so
			// mIgoneChange is checked here as in onTextChanged.
			mUTMHemisphereSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					if (! mIgoneChange)
						updateWaypointMarkerPositionOnMap();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
    	}
    	mWaypointUTMView.setVisibility(View.VISIBLE);
    }
    
    private WgsPoint getUTMWgsPoint() {
    	WgsPoint position = mWaypointMarker.getMarkerWgsPoint();
    	double lat = 0.0;
    	double lon = 0.0;
    	
    	try {
    		String zone = this.getFormattedValue(mUTMZone);
    		String easting = this.getFormattedValue(mUTMEasting);
    		String northing = this.getFormattedValue(mUTMNorthing);
    		int hemispherePos = mUTMHemisphereSpinner.getSelectedItemPosition();
    		String hemisphereStr = (hemispherePos == 0)? "N" : "S";

    		UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();
    		// The parts are joined with spaces; zone 33, north, easting 500000 and northing
    		// 4649776 become "33 N 500000 4649776".
    		double[] values = conv.utm2LatLon(zone + " " + hemisphereStr + " " + easting + " " + northing);
    		lat = values[0];
    		lon = values[1];
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid utm values.. ", e);
    	}
    	
    	if (lat != 0.0 && lon != 0.0)
    		position = new WgsPoint(lon, lat);
    	return position;
    }
    
    private void setupWaypointMGRSView() {
    	if (mWaypointMGRSView == null) {
    		mWaypointMGRSView = ((ViewStub)findViewById(R.id.stub_waypoint_mgrs_overlay)).inflate();
    		mMGRS = (EditText)mWaypointMGRSView.findViewById(R.id.mgrs);
    		mMGRS.addTextChangedListener(this);
    	}
    	mWaypointMGRSView.setVisibility(View.VISIBLE);
    }

    private WgsPoint getMGRSWgsPoint() {
    	WgsPoint position = mWaypointMarker.getMarkerWgsPoint();
    	double lat = 0.0;
    	double lon = 0.0;
    	
    	try {
    		String mgrs = this.getFormattedValue(mMGRS);
    		UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();
    		// Index 0 holds the latitude and index 1 the longitude, as in the UTM case.
    		double[] values = conv.mgrutm2LatLon(mgrs);
    		lat = values[0];
    		lon = values[1];
    	} catch (Exception e) {
    		Log.e("GaiaGPS", "Invalid mgrs values.. ", e);
    	}

    	if (lat != 0.0 && lon != 0.0)
    		position = new WgsPoint(lon, lat);
    	return position;
    }
    
	/**
	 * Centres the map and marker on the point, then either shows the duplicate-title dialog with
	 * the panel still open, or stores and pins the waypoint, hides the panel and shows a toast.
	 * Any failure is rethrown unchecked.
	 */
	private void saveWaypoint(String title, WgsPoint location)
	{
		try {
			BasicMapComponent mapComponent = mMapFragment.getMapComponent();
			MapView mapView = mMapFragment.getMapView();
			mMapFragment.setIgnoreMapMove(true);
			mapComponent.moveMap(location);
			mWaypointMarker.moveToCenter();

			// The same 2 and -1 are passed to the MapDownloadInfo built below.
			if(MapUtils.isDuplicateMapTitle(getContext(), title, -1, 2))
			{
				mMapFragment.getActivity().showDialog(MapFragment.DIALOG_DOWNLOAD_WAYPOINT_DUPLICATE_TITLE);
			}
			else
			{
				// The visible places are taken off the map while the new pin is added and put back
				// afterwards; a null array skips both steps.
				Place[] places = mapComponent.getVisiblePlaces();

				if(places != null)
				{
					mapComponent.removePlaces(places);
				}

				// Both the database write and the new pin happen only when the map view has a
				// non-zero width and height; the panel still closes either way.
				if(!new Rect(0, 0, mapView.getWidth(), mapView.getHeight()).isEmpty())
				{
					LocationSource locSource = mMapFragment.getActiveLocationSource();
					LocationMarker locMarker = null;

					// The active location marker is swapped for the fragment's dummy marker while
					// the place is added, then restored.
					if(locSource != null)
					{
						locMarker = locSource.getLocationMarker();
						locSource.setLocationMarker(mMapFragment.getDummyLocationMarker());
					}

					// The current zoom is passed for all three zoom arguments.
					MapDownloadInfo downloadInfo = new MapDownloadInfo(title, "", "", 2, -1, location.getLat(), location.getLon(),
							mapComponent.getZoom(), mapComponent.getZoom(), mapComponent.getZoom());

					MapUtils.addWaypointToDB(downloadInfo);
					Place place = new Place(downloadInfo.mId, new POIPlaceLabel(title), new CustomPlaceIcon(UIUtils.getImage(R.drawable.blue_pin_down)),
							location);
					((POIPlaceLabel)place.getLabel()).setPOIPlace(place);
					((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
					mapComponent.addPlace(place);

					if(locSource != null)
					{
						locSource.setLocationMarker(locMarker);
					}
				}

				if (places != null)
					mapComponent.addPlaces(places);
				hideOverlay();
	    		UIUtils.showDefaultToast(getContext(), R.string.toast_waypoint_created, false);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Removes spaces and gives parseable text for partial input: "" becomes "0.0", "12." becomes
     * "12.0" and " 1 2.5 " becomes "12.5".
     */
    private String getFormattedValue(EditText value) {
		String newValue = value.getText().toString().trim().replaceAll(" ", "");
		if (TextUtils.isEmpty(newValue)) {
			newValue = "0.0";
		} else {
			if (newValue.lastIndexOf(".") == newValue.length()-1) { // last position
				newValue += "0";
			}  
		}
		return newValue;
	}
}
