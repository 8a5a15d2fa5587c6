/*
 * Shared fixtures and one list test. fix builds a GPS Location with the given place and time, an
 * altitude of 100 m and an accuracy of 5 m. storeTrack saves a two-point track 0.001° of latitude
 * and 60 s apart, about 111.2 m, and the other track tests reuse both helpers. The test opens the
 * saved tracks list and checks that it shows the stored track's distance, then drops the row once
 * the track is deleted from the provider.
 */
package com.dalsatix.android.gaiagps.lite.tracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.SavedTracksListAdapter;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fixed altitude gives each point an elevation, which the chart test relies on to draw its
     * line.
     */
    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(100);
        location.setAccuracy(5);
        location.setTime(time);
        return location;
    }

    /**
     * Statistics are built before the insert: the first location with no predecessor, then the
     * second measured from the first. insertTrack must set the id on the object, because the
     * points are inserted under track.getId(). updateTrack then stores the start and stop point
     * ids.
     */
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
    public void savedTracksListShowsTracksAndFollowsTheProvider() {
        MyTracksProviderUtils utils = new TrackingHelper(app).getProviderUtils();
        long id = storeTrack(utils, "L");
        // Built without the tab's intent; the list still loads every track from the provider.
        SavedTracksListActivity list = Robolectric.buildActivity(SavedTracksListActivity.class).setup().get();
        SavedTracksListAdapter adapter = (SavedTracksListAdapter) list.getListAdapter();
        assertEquals(1, adapter.getDownloadCount());
        View row = adapter.getView(0, null, list.getListView());
        // The second line of the row shows the 111.2 m distance rounded to "111 m".
        assertEquals("111 m", ((TextView) row.findViewById(R.id.line2)).getText().toString());
        utils.deleteTrack(id);
        // Draining the main looper lets the adapter take in the provider change before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getDownloadCount());
    }
}
