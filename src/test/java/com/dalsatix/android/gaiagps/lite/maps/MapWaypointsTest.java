package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.renvinor.BasicMapComponent;
import com.renvinor.components.WgsPoint;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Waypoints on the map, each job begun as Home begins it: an intent to MapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapWaypointsTest {

    private Application mApp;
    private MapActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationGlobals.sLastKnownLocation = null;
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TrackRecordingService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // the fix is kept process-wide: other tests start without one
        ApplicationGlobals.sLastKnownLocation = null;
    }

    /** Home's map button, or an intent of another screen when one is given. */
    private MapFragment open(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (intent == null) {
            home.findViewById(R.id.home_btn_1).performClick();
            intent = shadowOf(home).getNextStartedActivity();
        }
        mActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle(2000);
        return mActivity.getMapFragment();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // the GPS reports at most once a second
        idle(1000);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        idle(500);
    }

    private void set(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void save(String title) {
        set(R.id.title, title);
        mActivity.findViewById(R.id.button_save).performClick();
        idle(1000);
    }

    /** The saved waypoint's latitude and longitude, or null. */
    private double[] waypoint(String title) {
        Cursor c = mApp.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                new String[] { "lat", "lon" }, "title = ? AND resource_type = 2", new String[] { title }, null);
        try {
            return c.moveToNext() ? new double[] { c.getDouble(0), c.getDouble(1) } : null;
        } finally {
            c.close();
        }
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private int count(String selection) {
        Cursor c = mApp.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                new String[] { "_id" }, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void waypointsAreCreatedByLongPressButtonAndMenu() throws Exception {
        MapFragment map = open(null);
        View view = map.getMapView();
        BasicMapComponent c = map.getMapComponent();

        // a long press on the map offers the ways to mark a waypoint; "drop pin" opens the overlay
        WgsPoint pressed = map.convertScreenPointToWgs(100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        idle(1500);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        AlertDialog dialog = latestDialog();
        assertEquals(mApp.getString(R.string.dialog_title_mark_waypoint), shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(0);
        idle(1000);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.waypoint_marker).getVisibility());
        save("Long press pin");
        double[] saved = waypoint("Long press pin");
        assertEquals(pressed.getLat(), saved[0], 1e-3);
        assertEquals(pressed.getLon(), saved[1], 1e-3);
        assertEquals(mApp.getString(R.string.toast_waypoint_created), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.waypoint_marker).getVisibility());

        // the waypoint button: an empty title takes the suggested one, a used title is refused
        mActivity.findViewById(R.id.btn_create_waypoint).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        idle(1000);
        save("long PRESS pin");
        assertEquals(mApp.getString(R.string.error_download_waypoint_duplicate_title),
                shadowOf(latestDialog()).getMessage());
        assertEquals(1, count("resource_type = 2"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        save("");
        assertEquals(1, count("resource_type = 2 AND title LIKE 'Waypoint %'"));

        // drop pin near me needs a fix: without one a toast, with one the pin is on the fix
        shadowOf(mActivity).clickMenuItem(R.id.menu_waypoints_drop_pin_near_me);
        assertEquals(mApp.getString(R.string.toast_retrieving_current_loc), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.waypoint_marker).getVisibility());
        fix(40.3, -79.8);
        shadowOf(mActivity).clickMenuItem(R.id.menu_waypoints_drop_pin_near_me);
        idle(1000);
        save("Near me");
        assertArrayEquals(new double[] { 40.3, -79.8 }, waypoint("Near me"), 1e-3);

        // save my location stores the fix at once and leaves the map where it was
        WgsPoint centre = c.getMiddlePoint();
        fix(40.35, -79.85);
        Thread.sleep(1000); // the suggested title tells the time to the second
        shadowOf(mActivity).clickMenuItem(R.id.menu_waypoints_drop_pin_save_my_location);
        idle(1000);
        assertEquals(2, count("resource_type = 2 AND title LIKE 'Waypoint %'"));
        assertEquals(1, count("resource_type = 2 AND lat BETWEEN 40.349 AND 40.351 AND lon BETWEEN -79.851 AND -79.849"));
        assertEquals(centre.getLat(), c.getMiddlePoint().getLat(), 1e-6);
    }
}
