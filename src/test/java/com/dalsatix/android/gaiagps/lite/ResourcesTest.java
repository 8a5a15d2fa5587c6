package com.dalsatix.android.gaiagps.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dalsatix.android.gaiagps.lite.pref.view.CustomDialogPreference;
import com.dalsatix.android.gaiagps.lite.pref.view.CustomListPreference;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    public static class Settings extends PreferenceActivity {
    }

    @Test
    public void resourcesResolveUnderTheCommittedIds() {
        assertEquals("GaiaGPS Lite", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void formatStringsTakeTheArgumentsTheCodePasses() {
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(String.format(c.getString(R.string.download_display_tiles), 12, "0.1").contains("12"));
        assertTrue(String.format(c.getString(R.string.msg_waypoint_guidance), "1.2", "km", "", "Camp", "").contains("Camp"));
        assertTrue(c.getString(R.string.log_device_info_fmt, "app", "model", "15", "kernel", "build").contains("kernel"));
        assertTrue(String.format(c.getString(R.string.msg_download_map_description), "1.00000", "2.00000").contains("2.00000"));
    }

    @Test
    public void settingsHoldTheKeysAndClassesTheSettingsScreenCasts() {
        PreferenceActivity activity = Robolectric.buildActivity(Settings.class).create().get();
        activity.getPreferenceManager().setSharedPreferencesName("GaiaGPS");
        activity.addPreferencesFromResource(R.xml.main_preferences);
        // The screen shows entries[findIndexOfValue(value)] when it first opens.
        for (String key : new String[] {"global.units.type", "global.distance.type", "global.coordinate.type"}) {
            ListPreference pref = (ListPreference) activity.findPreference(key);
            assertTrue(key, pref.findIndexOfValue(pref.getValue()) >= 0);
        }
        assertTrue(activity.findPreference("global.coordinate.type") instanceof CustomListPreference);
        assertTrue(activity.findPreference("global.compass.visible") instanceof CheckBoxPreference);
        assertTrue(activity.findPreference("global.waypoints.visible") instanceof CheckBoxPreference);
        assertTrue(activity.findPreference("global.debug.verbose") instanceof CheckBoxPreference);
        assertTrue(activity.findPreference("global.logs.send") instanceof PreferenceScreen);
        assertTrue(activity.findPreference("global.cache.clear") instanceof CustomDialogPreference);
        assertTrue(activity.findPreference("global.app.reset") instanceof CustomDialogPreference);
    }
}
