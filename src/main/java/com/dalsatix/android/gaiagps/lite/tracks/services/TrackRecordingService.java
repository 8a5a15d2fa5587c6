/*
 * Clients bind to the service and call the binder, which forwards into startNewTrack,
 * endCurrentTrack and readPreferences. startNewTrack inserts a track row, registers for GPS
 * updates, takes a partial wake lock and moves the service to the foreground. Each fix then passes
 * through onLocationChanged, which filters it by accuracy, distance and time, stores it as a
 * point, and rewrites the track row from the in-memory recordingTrack. endCurrentTrack undoes all
 * of this and stamps the stop and total time. recordingTrackId equal to -1 means "not recording",
 * and every entry point checks it first.
 */
package com.dalsatix.android.gaiagps.lite.tracks.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records GPS fixes into the tracks provider while a track is being recorded. Starting the service
 * does not record; startNewTrack does, and endCurrentTrack stops. Each accepted fix is stored as a
 * track point and the track's ids and statistics are updated with it.
 */
public class TrackRecordingService extends Service implements LocationListener {

    /**
     * Id of the ongoing notification passed to startForeground; Android requires it to be
     * non-zero.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Channel created in buildNotification on Android O and later, where a notification must name
     * a channel.
     */
    private static final String CHANNEL_ID = "track_recording";

    // Defaults of the recording settings: meters, meters, seconds, meters.
    private static final int DEFAULT_MIN_RECORDING_DISTANCE = 5;
    private static final int DEFAULT_MAX_RECORDING_DISTANCE = 200;
    /**
     * With 0 the interval check lets through any fix not older than the previous one.
     */
    private static final int DEFAULT_MIN_RECORDING_INTERVAL = 0;
    /**
     * A fix reporting an accuracy radius above this many meters is dropped; a fix with no accuracy
     * value is kept.
     */
    private static final int DEFAULT_MIN_REQUIRED_ACCURACY = 200;

    private MyTracksProviderUtils providerUtils;
    private LocationManager locationManager;
    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;

    /**
     * Working copies of the settings, read in onCreate and again on each sharedPreferenceChanged
     * call.
     */
    private int minRecordingDistance = DEFAULT_MIN_RECORDING_DISTANCE;
    private int maxRecordingDistance = DEFAULT_MAX_RECORDING_DISTANCE;
    private int minRecordingInterval = DEFAULT_MIN_RECORDING_INTERVAL;
    private int minRequiredAccuracy = DEFAULT_MIN_REQUIRED_ACCURACY;

    /**
     * -1 means no recording is running.
     */
    private long recordingTrackId = -1L;
    /**
     * In-memory copy of the recording track; its ids and statistics grow with each point, and it
     * overwrites the stored row after every point.
     */
    private Track recordingTrack;
    /**
     * Last stored fix, used by the distance and interval checks; null makes the next accepted fix
     * skip those checks.
     */
    private Location lastRecordedLocation;

    /**
     * asInterface returns only the local interface, so these methods run as plain calls on the
     * caller's thread.
     */
    private final ITrackRecordingService.Stub binder = new ITrackRecordingService.Stub() {
        @Override
        public boolean isRecording() {
            return recordingTrackId != -1L;
        }

        @Override
        public long getRecordingTrackId() {
            return recordingTrackId;
        }

        @Override
        public long startNewTrack() {
            return TrackRecordingService.this.startNewTrack();
        }

        @Override
        public void endCurrentTrack() {
            TrackRecordingService.this.endCurrentTrack();
        }

        @Override
        public void sharedPreferenceChanged(String key) {
            readPreferences();
            // Updates are registered only while recording; re-registering applies a changed
            // interval.
            if (recordingTrackId != -1L) {
                locationManager.removeUpdates(TrackRecordingService.this);
                requestLocationUpdates();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        providerUtils = new MyTracksProviderUtilsImpl(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Same preferences file that ApplicationGlobals reads.
        preferences = getSharedPreferences(PreferenceConstants.PREF_NAME, Context.MODE_PRIVATE);
        readPreferences();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A recording still running when the service goes away is finished and kept.
        endCurrentTrack();
        super.onDestroy();
    }

    private void readPreferences() {
        // Each of these keys must be stored as an int, as getInt requires.
        minRecordingDistance = preferences.getInt(getString(R.string.min_recording_distance_key),
                DEFAULT_MIN_RECORDING_DISTANCE);
        maxRecordingDistance = preferences.getInt(getString(R.string.max_recording_distance_key),
                DEFAULT_MAX_RECORDING_DISTANCE);
        minRecordingInterval = preferences.getInt(getString(R.string.min_recording_interval_key),
                DEFAULT_MIN_RECORDING_INTERVAL);
        minRequiredAccuracy = preferences.getInt(getString(R.string.min_required_accuracy_key),
                DEFAULT_MIN_REQUIRED_ACCURACY);
    }

    private void requestLocationUpdates() {
        // The interval is given in milliseconds, e.g. 5 s gives 5000. The provider gets a minimum
        // distance of 0, so distance filtering happens only in onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minRecordingInterval * 1000L, 0, this);
    }

    private long startNewTrack() {
        // A second start returns the running track's id instead of opening another track.
        if (recordingTrackId != -1L) {
            return recordingTrackId;
        }
        long now = System.currentTimeMillis();
        Track track = new Track();
        // Track name uses a 12-hour clock with an AM/PM marker, formatted in the device's default
        // locale.
        track.setName(new SimpleDateFormat("MM-dd-yy hh:mm:ss a").format(new Date(now)));
        track.getStatistics().setStartTime(now);
        track.getStatistics().setStopTime(now);
        // The id is read back from the track object right after the insert.
        providerUtils.insertTrack(track);
        recordingTrack = track;
        recordingTrackId = track.getId();
        // Keeps the first fix of this track from being compared with the previous track's last
        // one.
        lastRecordedLocation = null;
        requestLocationUpdates();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is taken without a
        // timeout and released in endCurrentTrack.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaiaGPS:TrackRecording");
        wakeLock.acquire();
        startForeground(NOTIFICATION_ID, buildNotification());
        Log.d("GaiaGPS", "TrackRecordingService: started track " + recordingTrackId);
        return recordingTrackId;
    }

    private void endCurrentTrack() {
        // A no-op when idle, so onDestroy can call it unconditionally.
        if (recordingTrackId == -1L) {
            return;
        }
        // Removed first so that no further fix is added to the track being closed.
        locationManager.removeUpdates(this);
        // Name and notes may have been changed by the screens since the track was started.
        Track stored = providerUtils.getTrack(recordingTrackId);
        // If the track was deleted meanwhile, nothing is written, but the state below is still
        // reset.
        if (stored != null) {
            recordingTrack.setName(stored.getName());
            recordingTrack.setDescription(stored.getDescription());
            long now = System.currentTimeMillis();
            recordingTrack.getStatistics().setStopTime(now);
            // Total time is wall-clock time from start to end. For example, a start at 1000 ms and
            // an end at 61000 ms give 60000 ms.
            recordingTrack.getStatistics().setTotalTime(now - recordingTrack.getStatistics().getStartTime());
            providerUtils.updateTrack(recordingTrack);
        }
        Log.d("GaiaGPS", "TrackRecordingService: ended track " + recordingTrackId);
        recordingTrackId = -1L;
        recordingTrack = null;
        lastRecordedLocation = null;
        // The isHeld check keeps release from throwing on a lock that is no longer held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // true also removes the recording notification.
        stopForeground(true);
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Creating a channel that already exists keeps it, so calling this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.recording_your_track), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.recording_your_track))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after recording has ended are ignored.
        if (recordingTrackId == -1L) {
            return;
        }
        // Example: an accuracy of 250 m with a limit of 200 m is dropped.
        if (location.hasAccuracy() && location.getAccuracy() > minRequiredAccuracy) {
            return;
        }
        Location previous = lastRecordedLocation;
        if (previous != null) {
            // Example: with the defaults, a fix 3 m from the previous one is dropped. With a 5 s
            // interval, a fix 2 s newer is also dropped.
            float distance = previous.distanceTo(location);
            if (distance < minRecordingDistance
                    || location.getTime() - previous.getTime() < minRecordingInterval * 1000L) {
                return;
            }
            // A jump longer than the maximum recording distance starts a new segment: its length
            // is not counted.
            if (distance > maxRecordingDistance) {
                // The fix is still stored; only the segment length passed to addLocation is lost.
                previous = null;
            }
        }
        // A track deleted while recording (delete all) gets no more points.
        Track stored = providerUtils.getTrack(recordingTrackId);
        if (stored == null) {
            return;
        }
        // Stores a copy, so later changes to the caller's Location object cannot alter the stored
        // point.
        Location point = new Location(location);
        long pointId = providerUtils.insertTrackPoint(point, recordingTrackId);
        // A negative start id is treated as "no point stored yet"; the first stored point becomes
        // the start.
        if (recordingTrack.getStartId() < 0) {
            recordingTrack.setStartId(pointId);
        }
        recordingTrack.setStopId(pointId);
        recordingTrack.getStatistics().addLocation(point, previous);
        // Keeps the name and notes the screens may have written meanwhile.
        recordingTrack.setName(stored.getName());
        recordingTrack.setDescription(stored.getDescription());
        // The row is rewritten after every point, so the provider always holds the current
        // statistics.
        providerUtils.updateTrack(recordingTrack);
        // The fix becomes the reference for the next checks only after it has been stored.
        lastRecordedLocation = point;
    }

    /**
     * The remaining callbacks are required by LocationListener and have no role in recording.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
