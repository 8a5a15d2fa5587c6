package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.tracks.ChartActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListAdapter;
import com.dalsatix.android.gaiagps.lite.maps.tracks.StatsActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TrackPointsColumns;
import com.dalsatix.android.gaiagps.lite.tracks.content.TracksColumns;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(100);
        location.setAccuracy(5);
        location.setTime(time);
        return location;
    }

    static long storeTrack(MyTracksProviderUtils utils, String name) {
        Track track = new Track();
        track.setName(name);
        Location start = fix(45, 7, 1000L);
        Location end = fix(45.001, 7, 61000L);
        track.getStatistics().addLocation(start, null);
        track.getStatistics().addLocation(end, start);
        utils.insertTrack(track);
        track.setStartId(utils.insertTrackPoint(start, track.getId()));
        track.setStopId(utils.insertTrackPoint(end, track.getId()));
        utils.updateTrack(track);
        return track.getId();
    }

    @Test
    public void providerListsTracksNotifiesAndDeletesPointsWithTheirTrack() {
        MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();
        final AtomicBoolean pointsChanged = new AtomicBoolean();
        app.getContentResolver().registerContentObserver(TrackPointsColumns.CONTENT_URI, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        pointsChanged.set(true);
                    }
                });
        long id = storeTrack(utils, "Ridge");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pointsChanged.get());

        // the saved tracks list reads column 0 as the id and name, totaldistance, starttime by name
        Cursor cursor = app.getContentResolver().query(TracksColumns.CONTENT_URI, null, null, null, "_id DESC");
        assertTrue(cursor.moveToFirst());
        assertEquals(id, cursor.getLong(0));
        assertEquals("Ridge", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        assertEquals(1000L, Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("starttime"))));
        cursor.close();
        assertTrue(utils.isDuplicateTitle(app, "RIDGE", -1));
        assertFalse(utils.isDuplicateTitle(app, "Ridge", id));

        long stopId = utils.getTrack(id).getStopId();
        assertEquals(45.001, utils.getLocation(stopId).getLatitude(), 1e-9);
        utils.deleteTrack(id);
        assertNull(utils.getTrack(id));
        assertNull(utils.getLocation(stopId));
    }

    @Test
    public void recordingStoresFixesIntoTheTrackWithItsDistance() throws Exception {
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class), binder);
        TrackingHelper helper = new TrackingHelper(app);
        final ITrackRecordingService[] connected = new ITrackRecordingService[1];
        helper.registerConnectionListener(new TrackingHelper.ServiceConnectionListener() {
            public void onServiceConnected(ITrackRecordingService trackRecordingService) {
                connected[0] = trackRecordingService;
            }
            public void onServiceDisconnected() {
            }
        });
        helper.tryBindTrackRecordingService();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(connected[0]);

        long id = connected[0].startNewTrack();
        assertTrue(helper.isRecording());
        assertEquals(id, helper.getRecordingTrackId());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(45, 7, 1000L));
        shadowOf(locationManager).simulateLocation(fix(45.001, 7, 61000L));
        shadowOf(locationManager).simulateLocation(fix(45.002, 7, 121000L));
        shadowOf(Looper.getMainLooper()).idle();
        connected[0].endCurrentTrack();
        assertFalse(helper.isRecording());

        Track track = helper.getProviderUtils().getTrack(id);
        assertEquals(222.4, track.getStatistics().getTotalDistance(), 1.0);
        assertEquals(45.002, helper.getProviderUtils().getLocation(track.getStopId()).getLatitude(), 1e-9);
        helper.getProviderUtils().getTrackPoints(track, -1);
        assertEquals(3, track.getLocations().size());
    }

    @Test
    public void statsAndChartShowTheSelectedTrack() {
        long id = storeTrack(new TrackingHelper(app).getProviderUtils(), "S");
        app.getSharedPreferences("GaiaGPS", Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.selected_track_key), id).commit();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("111 m", ((TextView) stats.findViewById(R.id.total_distance_register)).getText().toString());
        assertEquals("0:01:00", ((TextView) stats.findViewById(R.id.total_time_register)).getText().toString());
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        chart.findViewById(R.id.elevation_chart).draw(canvas);
        // the line drawn through the points that have an elevation
        assertEquals(2, shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints().size());
    }

    @Test
    public void savedTracksListShowsTracksAndFollowsTheProvider() {
        MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();
        long id = storeTrack(utils, "L");
        SavedTracksListActivity list = Robolectric.buildActivity(SavedTracksListActivity.class).setup().get();
        SavedTracksListAdapter adapter = (SavedTracksListAdapter) list.getListAdapter();
        assertEquals(1, adapter.getDownloadCount());
        View row = adapter.getView(0, null, list.getListView());
        assertEquals("111 m", ((TextView) row.findViewById(R.id.line2)).getText().toString());
        utils.deleteTrack(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getDownloadCount());
    }

    @Test
    public void deleteAllAsksThenDeletesEveryTrack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();
        long id = storeTrack(utils, "A");
        final AtomicBoolean done = new AtomicBoolean();
        new MyTracksDeleteAllTracks(activity, new Runnable() {
            public void run() {
                done.set(true);
            }
        }).handleMessage(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
        assertNull(utils.getTrack(id));
    }
}
