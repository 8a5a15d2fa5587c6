package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns of the track points table served by {@link MyTracksProvider}; one row per stored fix.
 */
public interface TrackPointsColumns extends BaseColumns {

    Uri CONTENT_URI = Uri.parse("content://" + MyTracksProvider.AUTHORITY + "/trackpoints");

    String TRACKID = "trackid";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String TIME = "time";
    String ALTITUDE = "altitude";
    String ACCURACY = "accuracy";
    String SPEED = "speed";
    String BEARING = "bearing";
}
