/*
 * Records a track from the map from start to finish. The test creates a real TrackRecordingService
 * and registers its binder with the shadow application, so the app's bindService reaches that
 * instance. It opens MapActivity with the START_TRACKING action and reads the new track's id from
 * the "GaiaGPS" preferences. It feeds two GPS locations through the shadow LocationManager, then
 * stops through the map's dialog 116 with a title typed in. Last, it checks that the service no
 * longer records and that the stored track carries the title and about 111.2 m.
 */
package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapRecordingTest {

    @Test
    public void trackStartedOnTheMapRecordsFixesAndIsStoppedWithItsTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        // Without this registration, the activity's bind would not connect to the service created
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class),
                service.onBind(null));
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent("dalsatix.intent.action.START_TRACKING")).setup().get();
        // Two seconds of looper time let the map bind and start the track before its id is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A default of -1 means no id was stored; the assertion needs a positive one.
        long id = app.getSharedPreferences("GaiaGPS", Context.MODE_PRIVATE).getLong(app.getString(R.string.recording_track_key), -1);
        assertTrue(id > 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The two locations are 0.001° of latitude and 60 s apart, giving the 111.2 m checked at
        // the end.
        shadowOf(lm).simulateLocation(TracksTest.fix(45, 7, 1000L));
        shadowOf(lm).simulateLocation(TracksTest.fix(45.001, 7, 61000L));
        shadowOf(Looper.getMainLooper()).idle();

        // stop from the map menu: title dialog, OK
        map.showDialog(116);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Morning walk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Wraps the same service's binder to ask it directly whether recording is still on.
        assertFalse(ITrackRecordingService.Stub.asInterface(service.onBind(null)).isRecording());
        Track track = new TrackingHelper(app).getProviderUtils().getTrack(id);
        assertEquals("Morning walk", track.getName());
        // 0.001° of latitude is about 111.2 m; a tolerance of 0.5 m absorbs rounding in the
        // distance formula.
        assertEquals(111.2, track.getStatistics().getTotalDistance(), 0.5);
    }
}
