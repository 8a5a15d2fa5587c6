/*
 * Writes one download row through ApplicationGlobals.sContentResolver with a fixed place and one
 * group of columns per zoom, then returns the row id taken from the URI the insert gives back.
 * Each zoom z from startZoom to endZoom gets x 1..2 and y 2..2, a total of 2 files, and all four
 * thread counts at 0. For example, startZoom 10 and endZoom 11 add the "10_" and "11_" groups, 4
 * files in all. If startZoom is greater than endZoom, no group is added.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.content.ContentValues;
import android.net.Uri;

import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

/** Inserts a download row as MapDownloadService.onStartDownload does: one "<zoom>_" group per zoom. */
final class DownloadTestData {
    private DownloadTestData() {
    }

    static int insert(String title, int status, int startZoom, int endZoom, String destination) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", "");
        values.put("destination_path", destination);
        values.put("resource_type", 1);
        values.put("source_type", 0);
        values.put("lat", 37.8);
        values.put("lon", -122.4);
        values.put("map_zoom", startZoom);
        values.put("start_zoom", startZoom);
        values.put("end_zoom", endZoom);
        values.put("status", status);
        values.put("notification_updated", 0);
        for (int z = startZoom; z <= endZoom; z++) {
            values.put(z + "_start_x", 1);
            values.put(z + "_start_y", 2);
            values.put(z + "_end_x", 2);
            values.put(z + "_end_y", 2);
            values.put(z + "_zoom", z);
            values.put(z + "_total_file_count", 2);
            values.put(z + "_thread_1_downloaded_count", 0);
            values.put(z + "_thread_2_downloaded_count", 0);
            values.put(z + "_thread_3_downloaded_count", 0);
            values.put(z + "_thread_4_downloaded_count", 0);
        }
        Uri uri = ApplicationGlobals.sContentResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);
        // The id is parsed from the URI's last path segment, so the insert must return a URI that
        // ends in the numeric row id.
        return Integer.parseInt(uri.getLastPathSegment());
    }
}
