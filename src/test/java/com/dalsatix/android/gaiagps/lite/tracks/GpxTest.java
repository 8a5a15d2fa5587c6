package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();

    @Test
    public void exportedTrackIsReadBackByTheImporter() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long id = TracksTest.storeTrack(utils, "Loop & back");
        final AtomicBoolean ended = new AtomicBoolean();
        new ExportAllTracks(activity, id, new ExportAllTracks.ExportProgressListener() {
            public void onStart() {
            }
            public void onEnd() {
                ended.set(true);
            }
            public void onCancel() {
            }
        });
        for (int i = 0; i < 300 && !ended.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ended.get());

        utils.deleteAllTracks();
        GpxImporter.importGPXFile(new FileInputStream(new File(ExportAllTracks.getExportDir(), "Loop _ back.gpx")), utils);
        List<Track> tracks = utils.getAllTracks();
        assertEquals(1, tracks.size());
        Track track = tracks.get(0);
        assertEquals("Loop & back", track.getName());
        assertEquals(1000L, track.getStatistics().getStartTime());
        assertEquals(111.2, track.getStatistics().getTotalDistance(), 0.5);
        assertEquals(45.001, utils.getLocation(track.getStopId()).getLatitude(), 1e-9);
    }

    @Test
    public void gpxOpenedFromHomeImportsSegmentsAndWaypointsThenShowsSavedTracks() throws Exception {
        String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"46\" lon=\"8\"><name>Hut</name></wpt><trk><name>T</name>"
                + "<trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.001\" lon=\"7\"/></trkseg>"
                + "<trkseg><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk></gpx>";
        File file = new File(app.getCacheDir(), "walk.gpx");
        FileOutputStream out = new FileOutputStream(file);
        out.write(gpx.getBytes("UTF-8"));
        out.close();
        // the recorder is not running: binding with flags 0 does not connect
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackRecordingService.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(home).getNextStartedActivity();
            if (next != null && !SavedResourceTabActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        assertEquals(2, next.getIntExtra("index", -1));
        // the jump between segments is not counted
        assertEquals(111.2, utils.getAllTracks().get(0).getStatistics().getTotalDistance(), 0.5);
        Cursor cursor = app.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, null,
                "resource_type = ? AND title = ?", new String[] { "2", "Hut" }, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test(expected = Exception.class)
    public void importOfAnotherFormatThrows() throws Exception {
        GpxImporter.importGPXFile(new ByteArrayInputStream("<kml><Placemark/></kml>".getBytes("UTF-8")), utils);
    }
}
