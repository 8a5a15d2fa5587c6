package com.dalsatix.android.gaiagps.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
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
}
