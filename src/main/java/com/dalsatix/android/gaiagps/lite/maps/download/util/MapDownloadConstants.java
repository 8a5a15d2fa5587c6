/*
 * Shared constants for map tile downloads: content URIs for a download table and a per-zoom
 * parameter table, the column names of both tables, a stream buffer size and integer status codes.
 * Implementing BaseColumns makes the inherited _ID column name available through this class, as
 * other code does with MapDownloadConstants._ID. The status codes fall into ranges: 1 to 3 for
 * states before completion, 11 for completion, and 21 to 24 for errors.
 */
package com.dalsatix.android.gaiagps.lite.maps.download.util;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MapDownloadConstants implements BaseColumns {
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private MapDownloadConstants() {
    }

    /**
     * The first URI addresses download rows and the second addresses parameter rows; the migrator
     * inserts through the first and reads the last path segment of the returned URI as the new row
     * id.
     */
    public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://gaiagps_lite_downloads/download");
    public static final Uri CONTENT_URI_DOWNLOAD_PARAM = Uri.parse("content://gaiagps_lite_downloads/download_param");

    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DESTINATION_PATH = "destination_path";
    public static final String COLUMN_RESOURCE_TYPE = "resource_type";
    public static final String COLUMN_SOURCE_TYPE = "source_type";
    public static final String COLUMN_LATITUDE = "lat";
    public static final String COLUMN_LONGITUDE = "lon";
    public static final String COLUMN_MAP_ZOOM = "map_zoom";
    public static final String COLUMN_START_ZOOM = "start_zoom";
    public static final String COLUMN_END_ZOOM = "end_zoom";
    public static final String COLUMN_CREATED_TIME = "created_time";
    public static final String COLUMN_MODIFIED_TIME = "modified_time";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_NOTIFICATION_UPDATED = "notification_updated";

    /**
     * Columns of the parameter table, which holds one row per zoom level of a download;
     * download_id links each row back to its download row's _ID.
     */
    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_START_X = "start_x";
    public static final String COLUMN_START_Y = "start_y";
    public static final String COLUMN_END_X = "end_x";
    public static final String COLUMN_END_Y = "end_y";
    public static final String COLUMN_ZOOM = "zoom";
    public static final String COLUMN_TOTAL_FILE_COUNT = "total_file_count";
    /**
     * Four thread count columns, each stored separately.
     */
    public static final String COLUMN_THREAD_1_DOWNLOAD_COUNT = "thread_1_downloaded_count";
    public static final String COLUMN_THREAD_2_DOWNLOAD_COUNT = "thread_2_downloaded_count";
    public static final String COLUMN_THREAD_3_DOWNLOAD_COUNT = "thread_3_downloaded_count";
    public static final String COLUMN_THREAD_4_DOWNLOAD_COUNT = "thread_4_downloaded_count";

    /**
     * The buffer size used to stream the data
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * Status ranges: below 11 the download is unfinished, 11 is completed, and 21 and above are
     * error kinds.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_COMPLETED = 11;
    public static final int STATUS_NETWORK_ERROR = 21;
    public static final int STATUS_FILE_ERROR = 22;
    public static final int STATUS_SERVER_ERROR = 23;
    public static final int STATUS_UNKNOWN_ERROR = 24;
}
