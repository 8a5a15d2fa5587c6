/*
 * Drives MapActivity's area download under Robolectric. setUp starts the outside services from
 * Launch, binds MapDownloadService to a service built in this process, opens the map and picks its
 * Download item, leaving the download overlay shown. Tests drag a selection on the overlay with
 * select, press Save and answer the dialogs. The lite or pro choice is the process-wide
 * sProVersion flag, which tearDown resets. The second test follows a saved area until each of its
 * tiles is in the saved-map cache.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.renvinor.cache.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import com.dalsatix.android.gaiagps.lite.Launch;

import server.OutsideServices;

/** Choosing an area on the map and saving it, as the map's Download menu item begins it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAreaTest {
    /**
     * Handle returned by Launch.startServices and passed back to Launch.stopServices in tearDown.
     */
    private OutsideServices mServer;
    private Application mApp;
    private MapActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = Launch.startServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = RuntimeEnvironment.getApplication();
        Launch.bindRecorder(mApp);
        // bindService for MapDownloadService gets this binder, from a service created here, so
        // saved areas download during the test.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, MapDownloadService.class),
                new ComponentName(mApp, MapDownloadService.class),
                Robolectric.buildService(MapDownloadService.class).create().get().onBind(null));
        mActivity = Robolectric.buildActivity(MapActivity.class, new Intent(mApp, MapActivity.class)).setup().get();
        // Two simulated seconds let the map finish opening before the Download item is picked.
        idle(2000);
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        idle(1000);
    }

    @After
    public void tearDown() {
        // The first test sets sProVersion, and the field is process-wide, so it is cleared for
        // later tests.
        ApplicationGlobals.sProVersion = false;
        Launch.stopServices(mServer);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags a selection on the download overlay and returns the tile count it shows. */
    private String select(int x1, int y1, int x2, int y2) {
        View overlay = mActivity.findViewById(R.id.download_overlay);
        // One drag: down at the first corner, a move to the second, up there.
        int[][] points = { { MotionEvent.ACTION_DOWN, x1, y1 }, { MotionEvent.ACTION_MOVE, x2, y2 }, { MotionEvent.ACTION_UP, x2, y2 } };
        for (int[] p : points) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, p[0], p[1], p[2], 0);
            overlay.dispatchTouchEvent(e);
            // Each obtained event is recycled once dispatched.
            e.recycle();
        }
        return ((TextView) mActivity.findViewById(R.id.label_tile_count)).getText().toString();
    }

    @Test
    public void liteEditionRefusesAnAreaOverFiftyTilesWithTheUpgradeDialog() {
        // the overlay opens at the source's default download zoom
        assertEquals(String.format(mApp.getString(R.string.download_display_max_zoom), 14),
                ((TextView) mActivity.findViewById(R.id.label_max_zoom)).getText().toString());
        // "Tiles: N (about M MB)": a map tile is some kilobytes, so the estimate stays below a megabyte a tile
        String[] label = select(40, 40, 240, 240).replaceAll("[^0-9.]+", " ").trim().split(" ");
        // The regex turns, for example, "Tiles: 60 (about 1.5 MB)" into "60 1.5", so label[0] is
        // the tile count and label[1] the megabytes.
        assertTrue(Double.parseDouble(label[1]) < Integer.parseInt(label[0]));
        mActivity.findViewById(R.id.btn_save).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The lite edition refuses the save with the upgrade text ending the message and a buy
        // button.
        assertTrue(shadowOf(refused).getMessage().toString().endsWith(mApp.getString(R.string.msg_download_upgrade_pro)));
        assertEquals(mApp.getString(R.string.label_buy_pro_version), refused.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // With the flag set, the same area goes on to the title dialog.
        ApplicationGlobals.sProVersion = true;
        mActivity.findViewById(R.id.btn_save).performClick();
        assertEquals(mApp.getString(R.string.dialog_title_map_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void savedAreaIsDownloadedTileByTileWhereTheMapReadsOffline() throws Exception {
        ((SeekBar) mActivity.findViewById(R.id.zoom_seek)).setProgress(1);
        // 120 x 120 px round the start point (40.440556, -79.99611) at zoom 10
        View map = mActivity.getMapFragment().getMapView();
        // The selection is centred on the map view.
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;
        String count = select(cx - 60, cy - 60, cx + 60, cy + 60);
        mActivity.findViewById(R.id.btn_save).performClick();
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) title.findViewById(R.id.title)).setText("Lake");
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what OK posted without moving the clock.
        idle(0);
        // leaving the map at once still starts the download
        new Instrumentation().callActivityOnPause(mActivity);
        // The pause falls right after OK; the asserts below show the download still ran to the
        // end.
        idle(1000);
        new Instrumentation().callActivityOnResume(mActivity);

        // The saved row is found by its title; [0] takes the first match.
        MapDownloadInfo info = MapUtils.getMapDownloadInfoArr("title=?", new String[] { "Lake" }, true)[0];
        // The count shown before saving must contain the stored total; the label itself is the
        // failure message.
        assertTrue(count, count.contains(Integer.toString(info.getTotalFileCount())));
        StringBuilder tiles = new StringBuilder();
        for (MapDownloadParamInfo z : info.getMapParamInfoArr()) {
            tiles.append(z.mZoom + ":" + z.mStartX + "," + z.mStartY + "-" + z.mEndX + "," + z.mEndY + " ");
        }
        // At zoom 10 the area spans x 284 and y 385–386. Zoom 9 halves each index (284→142,
        // 385→192, 386→193), giving two tiles at each zoom.
        assertEquals("9:142,192-142,193 10:284,385-284,386 ", tiles.toString());
        // Waits on the saved row's status through MapDownloadServiceTest's helper.
        MapDownloadInfo done = MapDownloadServiceTest.waitForStatus(info.mId, 11);
        assertEquals(info.getTotalFileCount(), done.getDownloadedFileCount());

        IMapSource source = mActivity.getMapFragment().getMapSource();
        Cache offline = MapUtils.getSavedMapCache();
        StringBuffer url = new StringBuffer();
        for (MapDownloadParamInfo zoom : done.getMapParamInfoArr()) {
            for (int x = zoom.mStartX; x <= zoom.mEndX; x++) {
                for (int y = zoom.mStartY; y <= zoom.mEndY; y++) {
                    // A tile index times 256 gives its top-left pixel, from which the source
                    // builds the key the cache is read by.
                    source.buildPath(x * 256, y * 256, zoom.mZoom, url);
                    assertNotNull(url.toString(), offline.get(url.toString()));
                }
            }
        }
    }
}
