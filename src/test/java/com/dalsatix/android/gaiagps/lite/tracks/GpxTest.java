/*
 * Two Robolectric tests of GPX import. The first saves a GPX file in the cache folder and opens it
 * in HomeActivity through an ACTION_VIEW intent. It then checks that the saved-resources screen
 * starts on index 2, that the track's distance leaves out the jump between its segments, and that
 * the waypoint is stored once. It then opens the same file again under a name that holds an
 * unencoded plus sign. The second test passes a KML document straight to GpxImporter and expects a
 * SAXException. Both tests read the results back through the provider utils in the shared field.
 */
package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Provider utils come from TrackingHelper on the same application, so they read what the
     * activities stored.
     */
    private final MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();

    @Test
    public void gpxOpenedFromHomeImportsSegmentsAndWaypointsThenShowsSavedTracks() throws Exception {
        // One waypoint "Hut" and one track with two segments. The first segment's two points are
        // 0.001° of latitude apart, about 111.2 m. The second segment's only point lies 0.099°
        // further north, roughly 11 km away.
        String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"46\" lon=\"8\"><name>Hut</name></wpt><trk><name>T</name>"
                + "<trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.001\" lon=\"7\"/></trkseg>"
                + "<trkseg><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk></gpx>";
        // The file goes into the cache folder so that Uri.fromFile can point the view intent at
        // it.
        File file = new File(app.getCacheDir(), "walk.gpx");
        FileOutputStream out = new FileOutputStream(file);
        out.write(gpx.getBytes("UTF-8"));
        out.close();
        // the recorder is not running: binding with flags 0 does not connect
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackRecordingService.class));
        // setup() takes HomeActivity through create, start and resume with the view intent, which
        // is how the import begins.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        Intent next = null;
        // Waits up to 300 rounds, each a 10 ms sleep plus a drain of the main looper. Any started
        // activity other than SavedResourceTabActivity is dropped, so the wait continues. If none
        // arrives, next stays null and the next line throws a NullPointerException instead of
        // failing an assertion.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(home).getNextStartedActivity();
            if (next != null && !SavedResourceTabActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        // The "index" extra 2 is the one openTracksTab in SavedTracksListTest puts on the saved
        // screen for its Tracks tab.
        assertEquals(2, next.getIntExtra("index", -1));
        // the jump between segments is not counted
        assertEquals(111.2, utils.getAllTracks().get(0).getStatistics().getTotalDistance(), 0.5);
        // Expects exactly one row with resource_type "2" and title "Hut", so the waypoint must be
        // stored once and only once.
        Cursor cursor = app.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, null,
                "resource_type = ? AND title = ?", new String[] { "2", "Hut" }, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // a file manager may hand the path on with its plus sign unencoded
        File plus = new File(app.getCacheDir(), "walk+run.gpx");
        // After the rename, the earlier file no longer exists under its old name; only
        // "walk+run.gpx" holds the content.
        file.renameTo(plus);
        // Uri.parse on a plain string keeps the '+' as it stands, unlike Uri.fromFile, which would
        // encode it.
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + plus.getPath()))).setup();
        // Same polling limit as above, here until a second track is in the provider. The content
        // is the same, so the import adds a second copy of the track.
        for (int i = 0; i < 300 && utils.getAllTracks().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, utils.getAllTracks().size());
    }

    /**
     * Passes only if importGPXFile throws a SAXException for a document whose root is kml rather
     * than gpx.
     */
    @Test(expected = SAXException.class)
    public void importOfAnotherFormatThrows() throws Exception {
        GpxImporter.importGPXFile(new ByteArrayInputStream("<kml><Placemark/></kml>".getBytes("UTF-8")), utils);
    }
}
