/*
 * Each test opens MainPreferenceActivity from the home screen's button, changes settings as a user
 * would, and checks ApplicationGlobals, the stored SharedPreferences, and the screens that read
 * them. click invokes a preference's performClick reflectively, while choose and positive act on
 * the latest dialog. Each helper idles the main looper so the dialog's handlers run before the
 * next step. Clearing the cache and resetting the app run as background tasks, so those tests poll
 * for their completion toast.
 */
package com.dalsatix.android.gaiagps.lite.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Settings jobs: each preference is changed as a user would and reaches the globals and screens that read it. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferenceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens Settings from the home screen's button. */
    private MainPreferenceActivity openSettings() {
        Launch.bindRecorder(app);
        HomeActivity home = Launch.home(app, null, null).get();
        home.findViewById(R.id.home_btn_5).performClick();
        // The intent the button started is taken from Robolectric's record and used to build
        // MainPreferenceActivity, so the activity receives exactly that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
    }

    /** The flags a map takes on its next resume live in the process; no later test's map takes them. */
    @After
    public void forgetFlagsForTheMap() {
        ApplicationGlobals.sCacheCleared = false;
        ApplicationGlobals.sAppRestored = false;
    }

    private static void click(MainPreferenceActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        // performClick is called by reflection with the settings screen as its argument, as a tap
        // on the row would call it. The idle then runs what the click posted, such as opening the
        // list dialog.
        ReflectionHelpers.callInstanceMethod(pref, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the list dialog the preference opened. */
    private static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // When getListView returns null, the list is found by searching the dialog's view tree
        // instead.
        ListView list = dialog.getListView() != null ? dialog.getListView() : findList(dialog);
        // The position is used as both the row index and the item id, and the child at that
        // position is passed as the clicked view.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(AlertDialog dialog) {
        return (ListView) findList(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first ListView it meets, or null when the tree has
     * none.
     */
    private static android.view.View findList(android.view.View v) {
        if (v instanceof ListView) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Presses the latest dialog's positive button and idles so its handler runs.
     */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unitsDistanceAndCoordinatesReachTheWaypointDetails() {
        // A type-2 record 0.1 degree south of the location set below, so the details screen has a
        // distance to show.
        MapDownloadInfo waypoint = new MapDownloadInfo("Summit", "", "", 2, 0, 40.0, -80.0, 13, 13, 13);
        MapUtils.addWaypointToDB(waypoint);
        Location here = new Location("gps");
        here.setLatitude(40.1);
        here.setLongitude(-80.0);
        ApplicationGlobals.sLastKnownLocation = here;

        MainPreferenceActivity settings = openSettings();
        click(settings, "global.units.type");
        // Row 1 is chosen in each of the three lists. The checks below read it back as 1 from the
        // globals and as the string "1" from the stored preferences.
        choose(1);
        click(settings, "global.distance.type");
        choose(1);
        click(settings, "global.coordinate.type");
        choose(1);
        assertEquals(1, ApplicationGlobals.sPreferredUnitsType);
        assertEquals(1, ApplicationGlobals.sPreferredDistanceType);
        assertEquals(1, ApplicationGlobals.sPreferredCoordinateType);
        assertEquals("1", ApplicationGlobals.sSharedPreferences.getString("global.coordinate.type", null));
        // The summary must show the chosen entry's label.
        assertEquals(((ListPreference) settings.findPreference("global.units.type")).getEntries()[1],
                settings.findPreference("global.units.type").getSummary());

        Intent details = new Intent(app, SavedResourceDetailsActivity.class).putExtra("id.waypoint", waypoint.mId);
        SavedResourceDetailsActivity screen = Robolectric.buildActivity(SavedResourceDetailsActivity.class, details)
                .setup().get();
        String size = ((android.widget.TextView) screen.findViewById(R.id.size)).getText().toString();
        // 0.1 degree of latitude is about 11.1 km = 6.0 nautical miles, at 40 degrees shown in DMS.
        assertTrue(size, size.contains("6.0") && size.contains(app.getString(R.string.unit_nautical_mile)));
        assertTrue(size, size.contains("40\u00b0"));
        // The location lives in a static field, so it is cleared to keep later tests from seeing
        // it.
        ApplicationGlobals.sLastKnownLocation = null;
    }

    @Test
    public void checkBoxesAndMapSourceReachTheGlobals() {
        MainPreferenceActivity settings = openSettings();
        // Each click flips a checkbox. The checks show that compass and waypoints end up false and
        // verbose logging ends up true.
        click(settings, "global.compass.visible");
        click(settings, "global.waypoints.visible");
        click(settings, "global.debug.verbose");
        assertFalse(ApplicationGlobals.sCompassVisible);
        assertFalse(ApplicationGlobals.sWaypointsVisible);
        assertTrue(ApplicationGlobals.sLogV);
        assertFalse(((CheckBoxPreference) settings.findPreference("global.compass.visible")).isChecked());

        click(settings, "global.map.source");
        choose(2);
        // The chosen row's entry value is a string, and the global holds it parsed as an int.
        String chosen = ((ListPreference) settings.findPreference("global.map.source")).getEntryValues()[2].toString();
        assertEquals(Integer.parseInt(chosen), ApplicationGlobals.sPreferredMapSource);
        // The next start reads the same choices back.
        ApplicationGlobals.init(app);
        assertEquals(Integer.parseInt(chosen), ApplicationGlobals.sPreferredMapSource);
        assertFalse(ApplicationGlobals.sCompassVisible);
        assertTrue(ApplicationGlobals.sLogV);
    }

    @Test
    public void sendLogsMailsTheDevelopers() {
        MainPreferenceActivity settings = openSettings();
        click(settings, "global.logs.send");
        // The logs preference starts an ACTION_SEND activity. The test checks its first recipient,
        // the end of its subject and the start of its body.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(ApplicationGlobals.sDevEmailIds[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.getString(R.string.mail_logs_subject)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("GaiaGPS Lite"));
    }

    @Test
    public void clearCacheDeletesTheTileCache() throws Exception {
        MainPreferenceActivity settings = openSettings();
        // Nothing cached yet: clearing still completes.
        click(settings, "global.cache.clear");
        positive();
        waitForToast(R.string.toast_clear_cache_done);

        // Two files are placed under GaiaGPS/Cache/tile_0 on external storage. After clearing, the
        // whole tile_0 directory must be gone, not just the files.
        File tiles = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Cache/tile_0");
        tiles.mkdirs();
        new FileOutputStream(new File(tiles, "1_2_3.png")).close();
        new FileOutputStream(new File(tiles, "1_2_4.png")).close();
        // showedToast would otherwise find the first toast and end the second wait at once.
        ShadowToast.reset();
        click(settings, "global.cache.clear");
        positive();
        waitForToast(R.string.toast_clear_cache_done);
        assertFalse(tiles.exists());
        assertTrue(ApplicationGlobals.sCacheCleared);
    }

    @Test
    public void resetAppDeletesSavedItemsTracksAndSettings() throws Exception {
        // Two type-2 records and one type-1 record, read back below by getListFromDatabase with
        // types 1 and 2.
        MapUtils.addWaypointToDB(new MapDownloadInfo("A", "", "", 2, 0, 40.0, -80.0, 13, 13, 13));
        MapUtils.addWaypointToDB(new MapDownloadInfo("B", "", "", 2, 0, 41.0, -80.0, 13, 13, 13));
        MapUtils.addWaypointToDB(new MapDownloadInfo("Area", "", "", 1, 0, 41.0, -80.0, 12, 12, 12));
        // The track provider is reached through the application object of a HomeActivity that is
        // built but not created.
        MyTracksProviderUtils tracks = ApplicationUtils.getGaiaApplication(
                Robolectric.buildActivity(HomeActivity.class).get()).getTrackingHelper().getProviderUtils();
        Track track = new Track();
        track.setName("Walk");
        tracks.insertTrack(track);

        MainPreferenceActivity settings = openSettings();
        click(settings, "global.units.type");
        // Units are set to 1 first, so the reset's return to 0 can be seen.
        choose(1);
        ShadowToast.reset();
        click(settings, "global.app.reset");
        positive();
        waitForToast(R.string.toast_reset_app_done);
        assertEquals(0, MapUtils.getListFromDatabase(app, 1).length);
        assertEquals(0, MapUtils.getListFromDatabase(app, 2).length);
        assertTrue(tracks.getAllTracks().isEmpty());
        assertEquals(0, ApplicationGlobals.sPreferredUnitsType);
        assertTrue(ApplicationGlobals.sAppRestored);
    }

    /** The tasks work on background threads: let them finish and post their results. */
    private void waitForToast(int textId) throws InterruptedException {
        // Calls Launch.settle up to 100 times and stops once the toast has shown. The assertion
        // fails if it never shows.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(app.getString(textId)); i++) Launch.settle();
        assertTrue(ShadowToast.showedToast(app.getString(textId)));
    }
}
