/*
 * Runs MapDownloadService end to end against the tile server that Launch.startServices starts
 * before each test and Launch.stopServices stops after it. A two-zoom area of 16 tiles is
 * submitted through the IMapDownloadService stub that onBind returns. The service schedules its
 * work on the main looper and fetches tiles on MapDownloadThread threads, so the tests advance the
 * looper and poll the stored row through MapUtils.getMapDownloadInfo. The statuses used are 1
 * while there is no network, 2 while running, 3 after a pause, and 11 once all tiles are in.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.SavedMapsListActivity;

import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import com.dalsatix.android.gaiagps.lite.Launch;

import server.OutsideServices;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadServiceTest {
    private OutsideServices mServer;

    @Before
    public void startTileServer() throws Exception {
        mServer = Launch.startServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopTileServer() {
        Launch.stopServices(mServer);
    }

    /** Runs the service's main-thread work until the download reaches the status. */
    static MapDownloadInfo waitForStatus(int id, int status) throws InterruptedException {
        // Each of up to 300 passes advances the main looper by 500 ms of looper time and then
        // sleeps 50 ms of real time so the download threads can progress. That caps the wait at
        // 150 s of looper time. If the status never arrives, the assertion fails and shows the
        // last status read.
        MapDownloadInfo info = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            info = MapUtils.getMapDownloadInfo(id, null, null);
            if (info.mStatus == status) {
                return info;
            }
            Thread.sleep(50);
        }
        assertEquals(status, info.mStatus);
        return info;
    }

    /** Tiles 2x2 at zoom 10 and 4x3 at zoom 11, as DownloadOverlay.initDownload fills them. */
    static MapDownloadInfo smallArea(String title) throws Exception {
        String dir = MapUtils.getSavedMapsDestinationDir(title);
        MapUtils.initDir(dir);
        MapDownloadInfo info = new MapDownloadInfo(title, "", dir, 1, 0, 37.8, -122.4, 11, 10, 11);
        // Zoom 10 spans x 163..164 and y 395..396, which is 4 tiles. Zoom 11 spans x 326..329 and
        // y 790..792, which is 12 tiles. Together that is 16, the count checked when a download is
        // done, and the last argument of each param info matches its zoom's count.
        info.addToMapParamInfoArr(0, new MapDownloadParamInfo(163, 395, 164, 396, 10, 4));
        info.addToMapParamInfoArr(1, new MapDownloadParamInfo(326, 790, 329, 792, 11, 12));
        return info;
    }

    /**
     * Returns true while any live thread in the process is a MapDownloadThread. It is used to
     * confirm that a pause really stops the downloading threads.
     */
    private static boolean downloadThreadRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MapDownloadThread && t.isAlive()) return true;
        }
        return false;
    }

    /**
     * Builds the item SavedMapsListActivity.onContextItemSelected reads: the group id holds the
     * action's string resource and the item id holds the download id.
     */
    static RoboMenuItem contextItem(int action, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(action);
        return item;
    }

    @Test
    public void savedMapsListPausesAndResumesTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MapDownloadService> controller = Robolectric.buildService(MapDownloadService.class).create();
        // Registers this service's binder for binding, so SavedMapsListActivity talks to the same
        // service instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapDownloadService.class),
                controller.get().onBind(new Intent()));
        SavedMapsListActivity list = Robolectric.buildActivity(SavedMapsListActivity.class).setup().get();
        MapDownloadInfo info = smallArea("Reef");
        // info.mId is read after this call, so the test relies on startDownload filling in the id
        // on the same object it was given.
        IMapDownloadService.Stub.asInterface(controller.get().onBind(new Intent())).startDownload(info);
        // The service starts the threads one second after the insert; the pause follows before its next pass.
        waitForStatus(info.mId, 2);
        list.onContextItemSelected(contextItem(R.string.download_action_pause, info.mId));
        waitForStatus(info.mId, 3);
        // Waits up to 100 rounds of 50 ms for the download threads to end after the pause.
        for (int i = 0; i < 100 && downloadThreadRuns(); i++) Thread.sleep(50);
        assertFalse(downloadThreadRuns());
        // One more second of looper time lets the service post the paused notification before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.download_paused), shadowOf(shadowOf(nm).getNotification(info.mId)).getContentText());

        list.onContextItemSelected(contextItem(R.string.download_action_resume, info.mId));
        MapDownloadInfo done = waitForStatus(info.mId, 11);
        // Resuming goes through startService, which Robolectric records.
        assertEquals(MapDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // This is the 4 tiles at zoom 10 plus the 12 at zoom 11.
        assertEquals(16, done.getDownloadedFileCount());
    }

    @Test
    public void queuedDownloadWaitsForTheNetworkAndStartsWhenItReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // The saved network info is put back further down. With no active network, the download
        // stays at status 1 and the service stops itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceController<MapDownloadService> controller = Robolectric.buildService(MapDownloadService.class).create();
        MapDownloadInfo info = smallArea("Cove");
        IMapDownloadService.Stub.asInterface(controller.get().onBind(new Intent())).startDownload(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, MapUtils.getMapDownloadInfo(info.mId, null, null).mStatus);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The service is destroyed so the start below runs on a fresh instance.
        controller.destroy();

        shadowOf(cm).setActiveNetworkInfo(up);
        new MapDownloadReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        // Robolectric only records the start, so the service is built and started by hand on the
        // next line.
        assertEquals(MapDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(MapDownloadService.class).create().startCommand(0, 1);
        assertEquals(16, waitForStatus(info.mId, 11).getDownloadedFileCount());
    }
}
