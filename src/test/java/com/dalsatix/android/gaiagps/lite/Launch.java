package com.dalsatix.android.gaiagps.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.activity.SplashScreenActivity;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.OutsideServices;

/** Starts the app as a user does, for the screen tests. */
public class Launch {

    /** Binding reaches the app's recording service as on a device (Robolectric hands a null binder otherwise). */
    public static ITrackRecordingService bindRecorder(Application app) {
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackRecordingService.class), service.onBind(null));
        return (ITrackRecordingService) service.onBind(null);
    }

    /** Starts the launcher with the given action and data and returns the home screen it opens. */
    public static ActivityController<HomeActivity> home(Application app, String action, Uri data) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (action != null) launcher.setAction(action);
        launcher.setData(data);
        // the launcher stays on the back stack, where a download notification's CLEAR_TOP finds it
        assertFalse(Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get().isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    /** Lets the screens' worker threads run, then runs what they posted. */
    public static void settle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the outside-services stand-in and points the JVM's HTTP proxy setting at it. */
    public static OutsideServices startServices() throws IOException {
        OutsideServices services = new OutsideServices(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(services.getPort()));
        return services;
    }

    public static void stopServices(OutsideServices services) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        services.stop();
    }
}
