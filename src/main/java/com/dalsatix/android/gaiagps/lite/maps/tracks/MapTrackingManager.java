/*
 * Connects a map fragment to the track recording service. It starts and binds the service, asks it
 * to start or end tracks, and draws saved and live tracks on the map component as lines plus start
 * and end places. Binding is asynchronous, so requests made before the binder arrives are kept in
 * flags (startNewTrackRequested, actionDue) and carried out in onServiceConnected. Live drawing
 * runs on a dedicated handler thread: a content observer on track points posts work there, and
 * that work reloads the recording track and reads new points through a reused TrackBuffer. The
 * recording and selected track ids are mirrored into shared preferences, and the owner must call
 * onResume and onPause so observer registration and binding follow the activity lifecycle.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.Line;
import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomMapComponent;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomPlaceIcon;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TrackBuffer;
import com.dalsatix.android.gaiagps.lite.tracks.content.TrackPointsColumns;
import com.dalsatix.android.gaiagps.lite.tracks.content.TracksColumns;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.util.MyTracksUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-fragment recording state; most fields are reset together when recording stops or the
 * service is unbound.
 */
public class MapTrackingManager {

	private MapFragment mMapFragment;
	private ITrackRecordingService trackRecordingService;
	/**
	 * Set by startRecording when no binder exists yet; onServiceConnected clears it and starts the
	 * track once the connection arrives.
	 */
	private boolean startNewTrackRequested = false;
	private MyTracksProviderUtils providerUtils;
	/**
	 * -1 means no recording track; updated from the service or from the recording-track
	 * preference.
	 */
	private long recordingTrackId = -1L;
	private long savedTrackId = -1L; // id of track currently set in the tracks map context, which may also be the recording track
	private ContentObserver observer;
	/**
	 * Its looper runs the track-reading runnables, so provider queries and line building stay off
	 * the thread that receives observer callbacks.
	 */
	private final HandlerThread updateTrackThread = new HandlerThread("updateTrackThread");
	private Handler updateTrackHandler;
	/**
	 * Set when a STOP intent arrives while the service is unbound; onServiceConnected replays the
	 * intent, and onPause drops the pending action.
	 */
	private boolean actionDue;
	private Track mRecordingTrack;
	/**
	 * Created with capacity 1024 on the first drawRecordingTrack call and set back to null on stop
	 * or unbind, so the next draw starts with a new buffer.
	 */
	private TrackBuffer mRecordingTrackBuffer;
	private Place mSelectedTrackStartPlace;
	/**
	 * True while mSelectedTrackStartPlace sits at the device location rather than at a track
	 * point; drawRecordingTrack then replaces it with the track's real first point.
	 */
	private boolean mFakeStartPlace = false;
	
	/**
	 * Updates the track based on the track updates notifications.
	 */
	private final Runnable updateTrackRunnable = new Runnable() {
		// Runs on updateTrackThread; the null check matters because the track can be cleared
		// between posting and running.
		public void run() {
			if (mRecordingTrack != null) {
				readAllNewTrackPoints();
			}
		}
	};
	
	/**
	 * Restores the live track.
	 */
	private Runnable restoreTrackRunnable = new Runnable() {
		// Same body as updateTrackRunnable, but setRecordingTrackOnMap posts it when a track is
		// first attached instead of the observer posting it.
		public void run() {
			if (mRecordingTrack != null) {
				readAllNewTrackPoints();
			}
		}
	};
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("GaiaGPS", "MyTracks: Service now connected.");
			// Successfully bound to the service.
			trackRecordingService = ITrackRecordingService.Stub.asInterface(service);
			// A start requested before binding completed is performed now that the binder is
			// available.
			if (startNewTrackRequested) {
				startNewTrackRequested = false;
				try {
					setRecordingTrackId(trackRecordingService.startNewTrack());
					Toast.makeText(mMapFragment.getActivity(), R.string.status_now_recording, Toast.LENGTH_SHORT).show();
					setRecordingTrack(recordingTrackId);
				} catch (RemoteException e) {
					Toast.makeText(mMapFragment.getActivity(), R.string.error_unable_to_start_recording, Toast.LENGTH_SHORT)
							.show();
					Log.w("GaiaGPS", "Unable to start recording.", e);
				}
			} else {
				// Otherwise reattach to a recording that is already running, for example after
				// onResume rebinds; setRecordingTrackOnMap schedules a full redraw.
				try {
					if (trackRecordingService.isRecording()) {
						setRecordingTrackId(trackRecordingService.getRecordingTrackId());
						setRecordingTrackOnMap(recordingTrackId); // starts drawing the recording track
						setRecordingTrack(recordingTrackId);
					}
				} catch (RemoteException e) {
					Log.w("GaiaGPS", "Unable to read current track.", e);
				}
			}
			// Replays a STOP deferred by onNewIntent by rereading the activity's current intent,
			// so that intent must still carry the action.
			if (actionDue) {
				onNewIntent(mMapFragment.getActivity().getIntent());
				actionDue = false;
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("GaiaGPS", "MyTracks: Service now disconnected.");
			// With the reference cleared, isRecording returns false and startRecording takes the
			// start-service path.
			trackRecordingService = null;
		}
	};

	/**
	 * The thread is started before the handler is built because getLooper needs a running thread;
	 * the observer is created here but only registered in onResume.
	 */
	public MapTrackingManager(MapFragment mapFragment) {
		mMapFragment = mapFragment;
		providerUtils = new MyTracksProviderUtilsImpl(mapFragment.getActivity().getApplicationContext());
		updateTrackThread.start();
		updateTrackHandler = new Handler(updateTrackThread.getLooper());
		registerTrackUpdateObserver();
	}

	/**
	 * Sets intent for handling the current track (start/stop recording)
	 * 
	 * @param intent
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// START is ignored while already recording. STOP is deferred through actionDue while
			// the binder is missing or dead; otherwise it only opens the title dialog instead of
			// stopping directly.
			if ("dalsatix.intent.action.START_TRACKING".equals(action)) {
				if (!isRecording()) {
					startRecording();
				}
			} else if ("dalsatix.intent.action.STOP_TRACKING".equals(action)) {
				if (trackRecordingService == null || !trackRecordingService.asBinder().isBinderAlive()) {
					actionDue = true;
				} else {
					if (isRecording()) {
						mMapFragment.getActivity().showDialog(MapFragment.DIALOG_TRACKS_ENTER_TITLE);
					}
				}
			}
		}
	}

	/**
	 * Checks if there is an active track recording session.
	 */
	public boolean isRecording() {
		// Returns false both when unbound and when the remote call fails, so callers treat a
		// broken connection as not recording.
		boolean recording = false;
		if (trackRecordingService == null) {
			return false;
		} 
		try {
			recording =  trackRecordingService.isRecording();
		} catch (RemoteException e) {
			Log.e("GaiaGPS", "MyTracks: Remote exception.", e);
		}	
		return recording;
	}

	/**
	 * Starts track recording.
	 */
	public void startRecording() {
		// Make sure the service is started (it might have been previously stopped by stop recording)
		if (trackRecordingService == null) {
			// Set before binding so onServiceConnected finds it; bindService is called with flags
			// 0, which does not create the service, hence the explicit startService first.
			startNewTrackRequested = true;
			Intent startIntent = new Intent(mMapFragment.getActivity().getBaseContext(), TrackRecordingService.class);
			mMapFragment.getActivity().startService(startIntent);
			tryBindTrackRecordingService();
			ApplicationUtils.getGaiaApplication(mMapFragment.getActivity()).getTrackingHelper().tryBindTrackRecordingService(); // bind to collection services
		} else {
			try {
				// Already bound: start the track synchronously and store its id in the field and
				// the preference.
				setRecordingTrackId(trackRecordingService.startNewTrack());
				Toast.makeText(mMapFragment.getActivity(), 
						ApplicationGlobals.sContext.getString(R.string.status_now_recording), Toast.LENGTH_SHORT).show();
				setRecordingTrack(recordingTrackId);
			} catch (RemoteException e) {
				Toast.makeText(mMapFragment.getActivity(), 
						ApplicationGlobals.sContext.getString(R.string.error_unable_to_start_recording), Toast.LENGTH_SHORT).show();
				Log.e("GaiaGPS", "Failed to start track recording service", e);
			}
		}
		// draw tentative start place if no selected track already set
		if (mSelectedTrackStartPlace == null) {
			// The tentative marker needs both a map component and a known location; without a
			// location only a toast is shown, and drawRecordingTrack adds the start place later
			// because the marker is still null.
			CustomMapComponent mapComponent = (CustomMapComponent) mMapFragment.getMapComponent();
			if (mapComponent != null) {
				WgsPoint startingPoint = mMapFragment.getCurrentLocation();
				if (startingPoint != null) {
					// Marked fake so the first drawRecordingTrack call removes it and places the
					// start at the first recorded point.
					mSelectedTrackStartPlace = new Place(0, new POIPlaceLabel(ApplicationGlobals.sContext.getString(R.string.common_start)),
							new CustomPlaceIcon(UIUtils.getImage(R.drawable.green_dot), 16), startingPoint);
					((POIPlaceLabel) mSelectedTrackStartPlace.getLabel()).setPOIPlace(mSelectedTrackStartPlace);
					((POIPlaceLabel) mSelectedTrackStartPlace.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
					mapComponent.addPlace(mSelectedTrackStartPlace);
					mFakeStartPlace = true;
					mMapFragment.moveMap(startingPoint);
				} else {
					UIUtils.showDefaultToast(mMapFragment.getActivity().getBaseContext(), R.string.toast_retrieving_current_loc, false);
				}
			}
		}
	}
	
	/**
	 * Stores the id even when it is -1; that value only prints a stack trace without interrupting
	 * the caller.
	 */
	private void setRecordingTrackId(long trackId) {
		recordingTrackId = trackId;
		if (trackId == -1L) {
			try {
				throw new RuntimeException("trackId... -1");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops track recording.
	 */
	public synchronized void stopRecording(boolean saveOnStop) {
		// Synchronized with readAllNewTrackPoints and tryUnbindTrackRecordingService, so stopping
		// does not interleave with a redraw on the update thread.
		BasicMapComponent mapComponent;
		if (trackRecordingService != null) {
			// stop the service
			try {
				trackRecordingService.endCurrentTrack();
			} catch (RemoteException e) {
				Log.e("GaiaGPS", "Unable to stop recording.", e);
			}
			mapComponent = mMapFragment.getMapComponent();
			// add end flag
			if (mapComponent != null) {
				if (mRecordingTrack != null) {
					// Reloaded after endCurrentTrack so the stop id reflects the ended track; the
					// end flag is placed only if that stop location exists.
					mRecordingTrack = providerUtils.getTrack(mRecordingTrack.getId()); // refresh track
					if (mRecordingTrack != null) {
						Location stopLocation = providerUtils.getLocation(mRecordingTrack.getStopId());
						if (stopLocation != null) {
							Place endPlace = new Place(0, new POIPlaceLabel(ApplicationGlobals.sContext.getString(R.string.common_end) + " - " + mRecordingTrack.getName()),
									new CustomPlaceIcon(UIUtils.getImage(R.drawable.red_marker), 16),
									new WgsPoint(stopLocation.getLongitude(), stopLocation.getLatitude()));
							((POIPlaceLabel) endPlace.getLabel()).setPOIPlace(endPlace);
							((POIPlaceLabel) endPlace.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
							mapComponent.addPlace(endPlace);
						}
					}
				}
			}
			// store stopped recordingTrackId as intent extra
			mMapFragment.getActivity().getIntent().putExtra("id.track", (int)recordingTrackId);
			// The intent extra just above is written before the id is reset to -1 and stores the
			// id as an int; the preference then gets -1, which ends live drawing.
			setRecordingTrack(-1L); // stop live tracking on map
			setRecordingTrackId(-1L);
			// saveOnStop only chooses which toast is shown here.
			if (saveOnStop) {
				Toast.makeText(mMapFragment.getActivity(), ApplicationGlobals.sContext.getString(R.string.status_stopped_recording), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mMapFragment.getActivity(), ApplicationGlobals.sContext.getString(R.string.msg_discard_track), Toast.LENGTH_SHORT).show();
			}
		}
		// unbind to tracking services
		tryUnbindTrackRecordingService();
		// Unbinding runs whether or not a service was bound; the local unbind tolerates the
		// not-registered case.
		ApplicationUtils.getGaiaApplication(mMapFragment.getActivity()).getTrackingHelper().tryUnbindTrackRecordingService();
		try {
			// Unbinding first leaves this manager with no binding on the service when it is asked
			// to stop.
			mMapFragment.getActivity().stopService(new Intent(mMapFragment.getActivity(), TrackRecordingService.class));
		} catch (SecurityException e) {
			Log.e("GaiaGPS", "Encountered a security exception when trying to stop service.", e);
		}
		mRecordingTrackBuffer = null;
		// Clearing the binder makes the next startRecording go through startService and binding
		// again.
		trackRecordingService = null;
	}

	/**
	 * Get selected track.
	 * @return
	 */
	public long getSelectedTrack() {
		// Id of the last track passed to drawSavedTrack, or -1 before any.
		return savedTrackId;
	}
	
	/**
	 * Get recording track.
	 * @return
	 */
	public long getRecordingTrackId() {
		// Asks the service live, so the result can differ from the recordingTrackId field; -1 when
		// unbound or when the remote call fails.
		if (trackRecordingService != null) {
			try {
				return trackRecordingService.getRecordingTrackId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1L;
	}

	public void tryBindTrackRecordingService() {
		Log.d("GaiaGPS", "MyTracks: Trying to bind to track recording service...");
		// Flags 0 binds only to a service that is running or later started; onServiceConnected
		// fires once it is up.
		mMapFragment.getActivity().bindService(new Intent(mMapFragment.getActivity(), TrackRecordingService.class), serviceConnection, 0);
	}

	public synchronized void tryUnbindTrackRecordingService() {
		Log.d("GaiaGPS", "MyTracks: Trying to unbind from track recording service...");
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, for example on
			// onPause after stopRecording already unbound.
			mMapFragment.getActivity().unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.d("GaiaGPS", "MyTracks: Tried unbinding, but service was not registered.");
		}
		// Live map state is cleared so the next binding rebuilds it in onServiceConnected, and the
		// next draw creates a new TrackBuffer.
		mRecordingTrack = null;
		mRecordingTrackBuffer = null;
		mSelectedTrackStartPlace = null;
		mFakeStartPlace = false;
	}

	/**
	 * 
	 * Unregisters observers and unbinds from the track recording service.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	public void onPause() {
		unregisterContentObservers();
		tryUnbindTrackRecordingService();
		// A STOP deferred before pausing is dropped rather than replayed after resume.
		actionDue = false;
	}

	/**
	 * 
	 * Binds to the track recording service and registers observers.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	public void onResume() {
		// Runs the observer's check directly before rebinding; it posts a redraw only when the
		// service reports recording and mRecordingTrack matches recordingTrackId.
		observer.onChange(false);
		tryBindTrackRecordingService();
		registerContentObservers();
	}
	
	/**
	 * 
	 * SharedPreferenceChanged listener
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("GaiaGPS", "MyTracks: onSharedPreferenceChanged.. key.. " + key);
		// Any non-null key is forwarded to the service while a binder exists; failures are only
		// logged.
		if (key != null && trackRecordingService != null) {
			try {
				trackRecordingService.sharedPreferenceChanged(key);
			} catch (RemoteException e) {
				Log.w("GaiaGPS", "MyTracks: Cannot notify track recording service of changes to shared preferences: ", e);
			}
		}
		// Writes made by setRecordingTrack to this key also arrive here when this method receives
		// preference callbacks; setRecordingTrackOnMap ignores an id equal to the current track's.
		if (key != null && key.equals(ApplicationGlobals.sContext.getString(R.string.recording_track_key))) {
			setRecordingTrackId(sharedPreferences.getLong(ApplicationGlobals.sContext.getString(R.string.recording_track_key), -1L));
			setRecordingTrackOnMap(recordingTrackId);
		}
	}
	
	/**
	 * Saves the new track name and description into the database.
	 * 
	 * @param trackId the track id
	 * @param name new track title
	 * @param description the new description
	 */
	public void saveTrackTitle(long trackId, String name, String description) {
	    // The selection is built as "_id = " plus the numeric id, so no quoting or selection
	    // arguments are needed.
	    ContentValues values = new ContentValues();
	    values.put("name", name);
	    values.put("description", description);
	    mMapFragment.getActivity().getContentResolver().update(TracksColumns.CONTENT_URI, values, "_id = " + trackId, null);
	  }
	
	/**
	 * Draw track by sampling
	 * @param track
	 * @param zoomTo
	 */
	public void drawSavedTrack(Track track, boolean zoomTo) {
		BasicMapComponent mapComponent = mMapFragment.getMapComponent();
		if (mapComponent != null) {
			// Recorded even while recording; the selected-track preference is written only when
			// not recording, and setRecordingTrack writes it when the ids match.
			savedTrackId = track.getId();
			if (!isRecording()) { // selected track is saved
				setSelectedTrack(savedTrackId);
			}
			ArrayList<Location> locations;
			// Loads the track's points into the track object, then decimate thins them in place
			// with tolerance 2.0 before sampling.
			providerUtils.getTrackPoints(track, -1); // load trackpoints to track object
			MyTracksUtils.decimate(track, 2.0);
			long pointIdSpan = track.getStopId() - track.getStartId();
			// Sampling is derived from the point-id span, not the list size: a span of 12000 gives
			// 1 + 2 = 3, keeping indexes 1, 4, 7 and so on; any span under 5000 gives 1, keeping
			// every valid point.
			int sampleFrequency = (int)(1 + pointIdSpan/5000L);
			int index = 0;
			WgsPoint startPoint = null;
			WgsPoint prevPoint = null;
			WgsPoint nextPoint;
			List<WgsPoint> plotPoints = new ArrayList<WgsPoint>();
			locations = track.getLocations();
			for (Location location : locations) {
				index++;
				if (MyTracksUtils.isValidLocation(location)) {
					// index is incremented before this test, so the first location has index 1
					// and is always kept, as is the last location of the list.
					if ((index - 1) % sampleFrequency == 0 || index == locations.size()) {
						nextPoint = new WgsPoint(location.getLongitude(), location.getLatitude());
						// A point equal to the previous kept point is skipped; this check precedes
						// start initialization, so the first point is added only once, by the
						// branch below.
						if (prevPoint != null && !prevPoint.equals(nextPoint)) {
							plotPoints.add(nextPoint);
						}
						if (startPoint == null) {
							startPoint = nextPoint;
							plotPoints.add(startPoint);
						}
						prevPoint = nextPoint;
					}
				}
			}
			// A single line is drawn from all kept points using the saved-track style.
			if (!locations.isEmpty() && !plotPoints.isEmpty()) {
				WgsPoint[] linePoints = new WgsPoint[plotPoints.size()];
				plotPoints.toArray(linePoints);
				mapComponent.addLine(new Line(linePoints, ApplicationConstants.TRACK_SAVED_LINE_STYLE));
			}
			if (startPoint != null) {
				Place startPlace = new Place(0, new POIPlaceLabel(ApplicationGlobals.sContext.getString(R.string.common_start) + " - " + track.getName()), 
						new CustomPlaceIcon(UIUtils.getImage(R.drawable.green_dot), 16), startPoint);
				((POIPlaceLabel) startPlace.getLabel()).setPOIPlace(startPlace);
				((POIPlaceLabel) startPlace.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
				mapComponent.addPlace(startPlace);
			}
			// prevPoint ends as the last kept point, which becomes the end marker.
			if (prevPoint != null) {
				Place endPlace = new Place(0, new POIPlaceLabel(ApplicationGlobals.sContext.getString(R.string.common_end) + " - " + track.getName()), 
						new CustomPlaceIcon(UIUtils.getImage(R.drawable.red_marker), 16), prevPoint);
				((POIPlaceLabel) endPlace.getLabel()).setPOIPlace(endPlace);
				((POIPlaceLabel) endPlace.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
				mapComponent.addPlace(endPlace);
			}
			// Zooming is skipped while recording so a live view is not moved; the ignore-zoom flag
			// is set only around the programmatic zoom.
			if (zoomTo && !isRecording()) {
				mMapFragment.setIgnoreZoom(true);
				MapUtils.zoomToIncludePoints(mapComponent, locations, true);
				mMapFragment.setIgnoreZoom(false);
			}			
		}
	}

	/**
	 * Stores the recording track id in SharedPreferences
	 * 
	 * @param trackId
	 */
	private void setRecordingTrack(long trackId) {
		// Commits synchronously. Stopping passes -1, and if savedTrackId is also -1 the
		// selected-track key becomes -1 too. Ids of 0 or below only print a stack trace.
		SharedPreferences preferences = ApplicationGlobals.sSharedPreferences;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(ApplicationGlobals.sContext.getString(R.string.recording_track_key), trackId);
		if (trackId == savedTrackId) { // ensure saved track is also set to selected if live mode
			editor.putLong(ApplicationGlobals.sContext.getString(R.string.selected_track_key), trackId);
		}
		editor.commit();
		Log.d("GaiaGPS", "setRecordingTrack: Updated recording_track_key.." + trackId);
		if (trackId <= 0) {
			try {
				throw new RuntimeException("setRecordingTrack: recording_track_key is invalid.. " + trackId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called only from drawSavedTrack when not recording.
	 */
	private void setSelectedTrack(long trackId) {
		SharedPreferences preferences = ApplicationGlobals.sSharedPreferences;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(ApplicationGlobals.sContext.getString(R.string.selected_track_key), trackId);
		editor.commit();
		Log.d("GaiaGPS", "setRecordingTrack: Updated selected_track_key.." + trackId);
	}
	
	/**
	 * Draws a recording track on the map, possibly zoom map to fit track.
	 * 
	 * @param track the recording track
	 * @param zoomTo True to zoom the map to include the track points.
	 */
	public void drawRecordingTrack(Track track, boolean zoomTo) {
		ArrayList<Location> allLocations = new ArrayList<Location>();
		// Locations are collected into allLocations, then each consecutive pair is drawn as its
		// own two-point line in the recording style.
		CustomMapComponent mapComponent = (CustomMapComponent) mMapFragment.getMapComponent();
		WgsPoint startPoint = null;
		WgsPoint prevPoint = null;
		WgsPoint nextPoint;
		if (mapComponent != null) {
			boolean requery = false;
			if (mRecordingTrackBuffer == null) {
				// requery is set on the first call but is not read afterward in this method.
				mRecordingTrackBuffer = new TrackBuffer(1024);
				requery = true; // for the first call 
			}
			ArrayList<Location> locationList = new ArrayList<Location>();
			int num = 0;
			// Each getTrackPoints call fills the buffer with the next batch; the loop stops once a
			// call loads one point or none. Only valid locations are kept, then decimated into
			// allLocations.
			do { // load as many will fit in buffer and get the ones that are valid, need to do this until get all buffer
				providerUtils.getTrackPoints(track, mRecordingTrackBuffer);
				num = mRecordingTrackBuffer.getLocationsLoaded();
				for (int i = 0; i < num; i++) {
					Location loc = mRecordingTrackBuffer.get(i);	// one by one
					if (MyTracksUtils.isValidLocation(loc)) {
						locationList.add(loc);
					}
				}
			} while (num > 1); // repeat while buffer loaded (will read all new points stored)
			MyTracksUtils.decimate(2.0, locationList, allLocations);
			Log.d("GaiaGPS", "MyTracks: drawRecordingTrack.. loc size.. " + allLocations.size());
			if (allLocations.size() > 0) {
				int linesDrawn = 0;
				for (Location location : allLocations) {
					nextPoint = new WgsPoint(location.getLongitude(), location.getLatitude());
					// A zero latitude or longitude is skipped before prevPoint is updated, so the
					// next segment bridges over that point.
					if (nextPoint.getLon() == 0 || nextPoint.getLat() == 0 ) continue; // skip positions with invalid coords
					if (prevPoint != null && !prevPoint.equals(nextPoint)) {
						mapComponent.addLine(new Line(new WgsPoint[] {prevPoint, nextPoint}, ApplicationConstants.TRACK_RECORDING_LINE_STYLE));
						linesDrawn++;
					}
					if (startPoint == null) {
						startPoint = nextPoint;
					}
					prevPoint = nextPoint;
				}
				// A start marker is created when none exists or when the current one is fake; a
				// real start marker from an earlier call is kept.
				if (mSelectedTrackStartPlace == null || mFakeStartPlace) {
					if (mFakeStartPlace && mSelectedTrackStartPlace != null) { // remove fake starting point
						mapComponent.removePlace(mSelectedTrackStartPlace);
					}
					mSelectedTrackStartPlace = new Place(0, new POIPlaceLabel(ApplicationGlobals.sContext.getString(R.string.common_start) + " - " + track.getName()), 
							new CustomPlaceIcon(UIUtils.getImage(R.drawable.green_dot), 16), startPoint);
					((POIPlaceLabel) mSelectedTrackStartPlace.getLabel()).setPOIPlace(mSelectedTrackStartPlace);
					((POIPlaceLabel) mSelectedTrackStartPlace.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
					mapComponent.addPlace(mSelectedTrackStartPlace);
					mFakeStartPlace = false;
				}
				// drawRecordingTrack is called from readAllNewTrackPoints with zoomTo false, so
				// that live updates leave the view as it is.
				if (zoomTo) {
					MapUtils.zoomToIncludePoints(mapComponent, allLocations, true);
				}
			}
		}
	}
	
	/**
	 * Read all the points.
	 */
	private synchronized void readAllNewTrackPoints() {
		// Reloads the track from the provider before drawing so its metadata is current;
		// synchronized with stopping and unbinding.
		if (mRecordingTrack == null) return;
		mRecordingTrack = providerUtils.getTrack(mRecordingTrack.getId());
		drawRecordingTrack(mRecordingTrack, false); // should not always change zoom
	}

	/**
	 * Sets the recording track on map (start drawing points).
	 * @param trackId the recording track id
	 */
	public void setRecordingTrackOnMap(long trackId) {
		// Does nothing when the same track is already set, so repeated calls do not queue redraws;
		// a negative id drops the track, and the runnables then do nothing.
		if (mRecordingTrack == null || mRecordingTrack.getId() != trackId) { // set new track
			if (trackId < 0) {
				// remove and discard
				mRecordingTrack = null;
			} else {
				
				mRecordingTrack = providerUtils.getTrack(trackId);
				
				// Reading and drawing run on updateTrackThread, not on the caller's thread.
				updateTrackHandler.post(restoreTrackRunnable); // read all track points and draw them on map
			}
		}
	}

	/**
	 * Register track update observer.
	 */
	private void registerTrackUpdateObserver() {
		// new Handler() uses the looper of the thread running the constructor, so onChange is
		// delivered there, and the heavy work is posted to updateTrackHandler.
		Handler h = new Handler();
		observer  = new ContentObserver(h) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d("GaiaGPS", "MyTracksMap: ContentObserver.onChange");
				// Only changes for the track currently being recorded and drawn trigger a redraw.
				if (isRecording() && mRecordingTrack != null && mRecordingTrack.getId() == recordingTrackId) {
					updateTrackHandler.post(updateTrackRunnable);
					super.onChange(selfChange);
				}
			}
		};		
	}

	/**
	 * Registers content observers.
	 */
	private void registerContentObservers() {
		// notifyForDescendants is false, so only notifications for exactly the track-points URI
		// reach the observer.
		mMapFragment.getActivity().getContentResolver().registerContentObserver(TrackPointsColumns.CONTENT_URI,
			false, observer);
	}
	
	/**
	 * 
	 * Unregister observers.
	 */
	private void unregisterContentObservers() {
		// Paired with registerContentObservers through onPause and onResume.
		mMapFragment.getActivity().getContentResolver().unregisterContentObserver(observer);
	}

	public MyTracksProviderUtils getProviderUtils() {
		return providerUtils;
	}
	
}
