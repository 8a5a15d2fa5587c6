/*
 * Tests the home screen's jobs. Each test starts from the manifest launcher through Launch.home,
 * with the real recording service bound in setUp. It then clicks buttons, opens menus, sends keys
 * or intents, and checks the outcome in three places: the queue of activities the shadow
 * application recorded, the shared preferences, and the latest dialog. Tests that flip static
 * ApplicationGlobals flags set them back to false in finally, so later tests in the same JVM see
 * the lite phone defaults.
 */
package com.dalsatix.android.gaiagps.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Home screen jobs, each begun from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    /**
     * The recording service's own interface, so tests can start and end tracks directly instead of
     * through the screens.
     */
    private ITrackRecordingService recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bound before any launch, so that Home's bind to TrackRecordingService receives this
        // binder and not null.
        recorder = Launch.bindRecorder(app);
    }

    private ActivityController<HomeActivity> launch(String action, Uri data) {
        return Launch.home(app, action, data);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent next() {
        // Pops the oldest started intent, or returns null when none is queued; each call consumes
        // one, so the assertions must follow the order of the clicks.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(HomeActivity home, int id) {
        ((Button) home.findViewById(id)).performClick();
    }

    @Test
    public void buttonsOpenMapSavedSettingsAndFeedbackMail() {
        HomeActivity home = launch(null, null).get();
        // Each click is followed straight away by a next() check, which pairs every button with
        // the intent it started.
        click(home, R.id.home_btn_1);
        assertEquals(MapActivity.class.getName(), next().getComponent().getClassName());
        click(home, R.id.home_btn_3);
        assertEquals(SavedResourceTabActivity.class.getName(), next().getComponent().getClassName());
        click(home, R.id.home_btn_5);
        assertEquals(MainPreferenceActivity.class.getName(), next().getComponent().getClassName());
        click(home, R.id.home_btn_6);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The feedback mail goes to the first address of sDevEmailIds, and its subject only has to
        // end with the feedback subject string, so a prefix may come before it.
        assertEquals(ApplicationGlobals.sDevEmailIds[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.getString(R.string.mail_feedback_subject)));
    }

    @Test
    public void recordButtonFollowsTheRecordingStateAndTellsTheMap() throws Exception {
        ActivityController<HomeActivity> controller = launch(null, null);
        Button record = (Button) controller.get().findViewById(R.id.home_btn_2);
        assertEquals(app.getString(R.string.menu_track_record_start), record.getText().toString());
        record.performClick();
        // When nothing is recording, the button sends only the START_TRACKING action; the target
        // component is not checked here.
        assertEquals("dalsatix.intent.action.START_TRACKING", next().getAction());

        recorder.startNewTrack();
        // The track is started behind Home's back, so pause and resume make Home read the
        // recording state again, and idle lets the posted label update run.
        controller.pause().resume();
        idle(1);
        assertEquals(app.getString(R.string.menu_track_record_stop), record.getText().toString());
        record.performClick();
        Intent stop = next();
        assertEquals(MapActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("dalsatix.intent.action.STOP_TRACKING", stop.getAction());
        // Ends the track this test started.
        recorder.endCurrentTrack();
    }

    @Test
    public void searchQueryIsHandedToTheMap() {
        ActivityController<HomeActivity> controller = launch(null, null);
        click(controller.get(), R.id.home_btn_4);
        // The search entry comes back to Home as a new intent carrying the query; Home passes it
        // on to MapActivity unchanged.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Pittsburgh"));
        Intent search = next();
        assertEquals(MapActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Pittsburgh", search.getStringExtra("query"));
    }

    @Test
    public void titleBarPausesAndResumesTheGps() {
        // The GPS provider is enabled first so that the custom GPS provider can be active before
        // pausing.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        HomeActivity home = launch(null, null).get();
        // btn_2 and btn_3 are the title bar's buttons 2 and 3; only one of them is visible at a
        // time.
        View pause = home.findViewById(R.id.btn_2);
        View resume = home.findViewById(R.id.btn_3);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, resume.getVisibility());
        pause.performClick();
        // Each preference is read with the default opposite to the expected value, so a key that
        // was never written fails the check.
        assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.gps.pause", false));
        assertFalse(ApplicationUtils.getGaiaApplication(home).getCustomGPSProvider().isActive());
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.gps.pause", true));
        assertTrue(ApplicationUtils.getGaiaApplication(home).getCustomGPSProvider().isActive());
        assertEquals(View.VISIBLE, pause.getVisibility());
    }

    @Test
    public void menuOffersHelpAboutAndBuyInTheLiteEdition() {
        HomeActivity home = launch(null, null).get();
        // A PopupMenu's menu serves as an empty Menu; the items looked up below come from Home's
        // onPrepareOptionsMenu.
        Menu menu = new PopupMenu(home, null).getMenu();
        home.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_buy).isVisible());
        assertEquals("market", menu.findItem(R.id.menu_buy).getIntent().getData().getScheme());

        home.onOptionsItemSelected(menu.findItem(R.id.menu_help));
        assertEquals(Uri.parse(app.getString(R.string.url_help)), next().getData());
        home.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView message = (TextView) about.findViewById(R.id.message);
        assertTrue(message.getText().length() > 0);
        // the app's dark text stands on the dialog's light background
        TypedValue background = new TypedValue();
        about.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The luminance gap must exceed 0.5: a background of 1.0 with text at 0.2 gives 0.8 and
        // passes, while text matching the background gives 0 and fails.
        assertTrue(Color.luminance(background.data) - Color.luminance(message.getCurrentTextColor()) > 0.5f);

        ApplicationGlobals.sProVersion = true;
        try {
            // The same menu is prepared again with sProVersion set; this time the buy item must be
            // hidden.
            home.onPrepareOptionsMenu(menu);
            assertFalse(menu.findItem(R.id.menu_buy).isVisible());
        } finally {
            ApplicationGlobals.sProVersion = false;
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMenuPausesAndResumesTheGps() {
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        HomeActivity home = launch(null, null).get();
        // The xlarge-land qualifier is what leads the app to set sHoneycombTablet.
        assertTrue(ApplicationGlobals.sHoneycombTablet);
        try {
            // the menu, not the title bar, manages the GPS
            assertEquals(View.GONE, home.findViewById(R.id.btn_2).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.btn_3).getVisibility());
            // Home's own options menu, so visibility changes made by selecting items are visible
            // in the same object.
            Menu menu = shadowOf(home).getOptionsMenu();
            assertTrue(menu.findItem(R.id.menu_gps_on).isVisible());
            assertFalse(menu.findItem(R.id.menu_gps_off).isVisible());
            // Selecting menu_gps_on stores global.gps.pause as true and reveals menu_gps_off;
            // selecting menu_gps_off clears it again.
            home.onOptionsItemSelected(menu.findItem(R.id.menu_gps_on));
            assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.gps.pause", false));
            assertTrue(menu.findItem(R.id.menu_gps_off).isVisible());
            home.onOptionsItemSelected(menu.findItem(R.id.menu_gps_off));
            assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.gps.pause", true));
            home.onOptionsItemSelected(menu.findItem(R.id.menu_feedback));
            assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        } finally {
            ApplicationGlobals.sHoneycombTablet = false;
        }
    }

    @Test
    public void afterACrashTheNextStartOffersToMailTheLog() {
        final Throwable[] passedOn = new Throwable[1];
        // Calls the crash handler directly. It must hand the throwable on to the wrapped handler,
        // and it leaves a mark that makes the next start offer the log.
        new ExceptionHandler.DefaultExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        }).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertNotNull(passedOn[0]);

        launch(null, null);
        // The offer comes from a background check, so this settles up to 100 times until a dialog
        // appears.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) Launch.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting opens a mail chooser with the error subject and the log text, and clears
        // global.crash.indicator.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = waitForStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.getString(R.string.mail_error_subject)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: GaiaGPS Lite"));
        assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.crash.indicator", true));

        // A second start after a clean run offers nothing, once its check (a thread of Home's) has ended.
        ShadowDialog.reset();
        launch(null, null);
        // Waits for Home's check thread to end; otherwise a late dialog could appear after the
        // null assertion.
        for (int i = 0; i < 100 && homeThreadRuns(); i++) Launch.settle();
        assertFalse(homeThreadRuns());
        Launch.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static boolean homeThreadRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches any thread whose class is nested in HomeActivity, by the "$" after the class
            // name.
            if (t.getClass().getName().startsWith(HomeActivity.class.getName() + "$")) return true;
        }
        return false;
    }

    /**
     * Polls up to 100 settles and fails with AssertionError if nothing was started.
     */
    private Intent waitForStartedActivity() {
        for (int i = 0; i < 100; i++) {
            Intent started = next();
            if (started != null) return started;
            Launch.settle();
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void downloadNotificationAndMapIntentsOpenTheirScreens() {
        // The action and URI travel through the launcher to Home, which opens the list for
        // MAP_DOWNLOAD_LIST and the details, with id 3 as the last path segment, for
        // MAP_DOWNLOAD_VIEW.
        launch("dalsatix.intent.action.MAP_DOWNLOAD_LIST", Uri.parse("content://gaiagps_lite_downloads/download/3"));
        assertEquals(SavedResourceTabActivity.class.getName(), next().getComponent().getClassName());
        launch("dalsatix.intent.action.MAP_DOWNLOAD_VIEW", Uri.parse("content://gaiagps_lite_downloads/download/3"));
        Intent view = next();
        assertEquals(SavedResourceDetailsActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("3", view.getData().getLastPathSegment());
        launch("dalsatix.intent.action.MAP_VIEW", null);
        assertEquals(MapActivity.class.getName(), next().getComponent().getClassName());
        // A data path that is not a .gpx file imports nothing.
        launch(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/notes.txt"));
        // next() is null because nothing was started.
        assertNull(next());
    }

    @Test
    public void backShowsTheClosingDialogAndFinishes() {
        HomeActivity home = launch(null, null).get();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Home must be finishing within six simulated seconds of the back key.
        idle(6);
        assertTrue(home.isFinishing());
        // the launcher beneath Home comes back into view and leaves too, so no blank screen stays
        ActivityController<SplashScreenActivity> launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Going through stop and restart imitates the launcher returning to view; on restart it
        // must finish itself.
        launcher.pause().stop().restart();
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void oldTracksChosenBeforeARestartCanBeSwitchedBackToTheGps() {
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stored before launch, so Home starts with OldTracks as the location provider;
        // sDevVersion stays true only inside the try.
        ApplicationGlobals.sSharedPreferences.edit().putString("global.loc.provider", "OldTracks").commit();
        ApplicationGlobals.sDevVersion = true;
        try {
            HomeActivity home = launch(null, null).get();
            View map = home.findViewById(R.id.home_btn_1);
            // After two long clicks on the map button, the stored provider reads "gps" again.
            map.performLongClick();
            map.performLongClick();
            assertEquals("gps", ApplicationGlobals.sSharedPreferences.getString("global.loc.provider", null));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.5);
            fix.setLongitude(-80.25);
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            // The delta of 0 demands exactly the simulated latitude, which proves the fix reached
            // the custom GPS provider.
            assertEquals(40.5, ApplicationUtils.getGaiaApplication(home).getCustomGPSProvider().getLastKnownLocation().getLatitude(), 0);
        } finally {
            ApplicationGlobals.sDevVersion = false;
        }
    }
}
