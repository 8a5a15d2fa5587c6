package com.dalsatix.android.gaiagps.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalsatix.android.gaiagps.lite.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.activity.SplashScreenActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void globalsTakeStoredSettingsOverAssetDefaultsAndResetRestoresThem() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GaiaGPSApplication);
        assertEquals(40.440556, ApplicationGlobals.sLastSavedLocation.getLatitude(), 1e-4);
        assertEquals("support@example.com", ApplicationGlobals.sDevEmailIds[0]);

        ApplicationGlobals.sSharedPreferences.edit().putString("global.units.type", "1")
                .putString("poi.select", "0,2").putFloat("global.last.lat", 10f).commit();
        ApplicationGlobals.init(RuntimeEnvironment.getApplication());
        assertEquals(1, ApplicationGlobals.sPreferredUnitsType);
        assertTrue(ApplicationGlobals.sPOIOptionsSelected.contains("2"));
        assertEquals(10.0, ApplicationGlobals.sLastSavedLocation.getLatitude(), 1e-4);

        ApplicationGlobals.resetApplications();
        assertEquals(0, ApplicationGlobals.sPreferredUnitsType);
        assertTrue(ApplicationGlobals.sPOIOptionsSelected.isEmpty());
        assertEquals(40.440556, ApplicationGlobals.sLastSavedLocation.getLatitude(), 1e-4);
    }

    @Test
    public void launcherHandsADownloadNotificationOnToHomeWhichOpensTheSavedList() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric connects every bind at once; give it the recording service's binder.
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackRecordingService.class), service.onBind(null));
        Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_LIST",
                Uri.parse("content://gaiagps_lite_downloads/download/3"));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(intent.getData(), next.getData());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SavedResourceTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("dalsatix.intent.action.MAP_DOWNLOAD_LIST", opened.getAction());
    }

    @Test
    public void httpClientsGoThroughTheJvmProxy() throws Exception {
        final ServerSocket proxy = new ServerSocket(0);
        final String[] requestLine = new String[1];
        Thread server = new Thread() {
            public void run() {
                try {
                    Socket s = proxy.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    requestLine[0] = in.readLine();
                    while (in.readLine().length() > 0) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
                    s.close();
                } catch (Exception e) {
                    requestLine[0] = e.toString();
                }
            }
        };
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
        try {
            HttpClient client = ApplicationUtils.getHttpClient();
            assertNotSame(client, ApplicationUtils.getHttpClient());
            assertEquals("ok", EntityUtils.toString(client.execute(
                    new HttpHost("tiles.example", 80, "http"), new HttpGet("/3/1/2.png")).getEntity()));
            client.getConnectionManager().shutdown();
            server.join();
            assertEquals("GET http://tiles.example:80/3/1/2.png HTTP/1.1", requestLine[0]);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.close();
        }
    }
}
