package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns of the tracks table served by {@link MyTracksProvider}. Times are epoch milliseconds,
 * distances meters, speeds meters per second, elevations meters.
 */
public interface TracksColumns extends BaseColumns {

    Uri CONTENT_URI = Uri.parse("content://" + MyTracksProvider.AUTHORITY + "/tracks");

    String NAME = "name";
    String DESCRIPTION = "description";
    String STARTID = "startid";
    String STOPID = "stopid";
    String STARTTIME = "starttime";
    String STOPTIME = "stoptime";
    String TOTALDISTANCE = "totaldistance";
    String TOTALTIME = "totaltime";
    String MOVINGTIME = "movingtime";
    String MAXSPEED = "maxspeed";
    String MINELEVATION = "minelevation";
    String MAXELEVATION = "maxelevation";
    String ELEVATIONGAIN = "elevationgain";
}
