/*
 * Checks that MapDownloadReceiver is registered for the boot broadcast, and that it starts
 * MapDownloadService on boot and on a connected network but not on a disconnected one. onReceive
 * is called directly, and each assertion reads Robolectric's record of started services. Reading
 * the next started service removes it from that record, so each check sees only what the broadcast
 * just before it started.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadReceiverTest {

    @Test
    public void bootAndNetworkUpRestartTheDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        // Index 0 assumes this receiver is the first, or the only, match for the boot action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(MapDownloadReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new MapDownloadReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MapDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The arguments are detailed state, network type, subtype 0, available, and state.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        new MapDownloadReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        // This is null only because the boot start was already taken off the record by the earlier
        // read.
        assertNull(shadowOf(app).getNextStartedService());

        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        new MapDownloadReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        assertEquals(MapDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
