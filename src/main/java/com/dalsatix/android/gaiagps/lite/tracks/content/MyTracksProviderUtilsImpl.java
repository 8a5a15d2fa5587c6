/*
 * Stores and loads tracks and track points through Android's ContentResolver, using the tracks and
 * track points tables. Reads turn cursor rows into Track, TripStatistics and Location objects
 * through createTrack and createLocation, which map SQL NULL to the same defaults those classes
 * start with. Writes go through the two createContentValues overloads, which leave optional values
 * out. Points are ordered by their _id, and a track row's start and stop ids name its first and
 * last point: bulkInsertTrackPoints sets them on the Track object, and only a later updateTrack
 * writes them to the row.
 */
package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MyTracksProviderUtilsImpl implements MyTracksProviderUtils {

    /**
     * Taken from the constructor's context and used by every method except isDuplicateTitle, which
     * queries through the context passed to it.
     */
    private final ContentResolver contentResolver;

    public MyTracksProviderUtilsImpl(Context context) {
        contentResolver = context.getContentResolver();
    }

    @Override
    public Track getTrack(long trackId) {
        // Addresses the single row by appending the id to the tracks URI; an empty cursor, as for
        // an unknown id, gives null.
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(TracksColumns.CONTENT_URI, trackId),
                null, null, null, null);
        try {
            return cursor.moveToFirst() ? createTrack(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<Track> getAllTracks() {
        ArrayList<Track> tracks = new ArrayList<Track>();
        // Sorted by descending _id, so the row with the highest id comes first.
        Cursor cursor = contentResolver.query(TracksColumns.CONTENT_URI, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                tracks.add(createTrack(cursor));
            }
        } finally {
            cursor.close();
        }
        return tracks;
    }

    /**
     * Null columns get the same defaults a new Track and TripStatistics hold: -1 for ids and
     * times, 0 for sums, and positive and negative infinity for minimum and maximum elevation. A
     * row without elevation therefore reads back with hasElevation() false.
     */
    private static Track createTrack(Cursor cursor) {
        Track track = new Track();
        track.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TracksColumns._ID)));
        track.setName(getString(cursor, TracksColumns.NAME));
        track.setDescription(getString(cursor, TracksColumns.DESCRIPTION));
        track.setStartId(getLong(cursor, TracksColumns.STARTID, -1L));
        track.setStopId(getLong(cursor, TracksColumns.STOPID, -1L));
        // Fills the statistics object the track already owns in place, through its setters.
        TripStatistics stats = track.getStatistics();
        stats.setStartTime(getLong(cursor, TracksColumns.STARTTIME, -1L));
        stats.setStopTime(getLong(cursor, TracksColumns.STOPTIME, -1L));
        stats.setTotalDistance(getDouble(cursor, TracksColumns.TOTALDISTANCE, 0));
        stats.setTotalTime(getLong(cursor, TracksColumns.TOTALTIME, 0));
        stats.setMovingTime(getLong(cursor, TracksColumns.MOVINGTIME, 0));
        stats.setMaxSpeed(getDouble(cursor, TracksColumns.MAXSPEED, 0));
        stats.setMinElevation(getDouble(cursor, TracksColumns.MINELEVATION, Double.POSITIVE_INFINITY));
        stats.setMaxElevation(getDouble(cursor, TracksColumns.MAXELEVATION, Double.NEGATIVE_INFINITY));
        stats.setElevationGain(getDouble(cursor, TracksColumns.ELEVATIONGAIN, 0));
        return track;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // NULL becomes the empty string, so name and description are never null after a read.
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    private static double getDouble(Cursor cursor, String column, double defaultValue) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? defaultValue : cursor.getDouble(index);
    }

    private static ContentValues createContentValues(Track track) {
        ContentValues values = new ContentValues();
        TripStatistics stats = track.getStatistics();
        values.put(TracksColumns.NAME, track.getName());
        values.put(TracksColumns.DESCRIPTION, track.getDescription());
        values.put(TracksColumns.STARTID, track.getStartId());
        values.put(TracksColumns.STOPID, track.getStopId());
        values.put(TracksColumns.STARTTIME, stats.getStartTime());
        values.put(TracksColumns.STOPTIME, stats.getStopTime());
        values.put(TracksColumns.TOTALDISTANCE, stats.getTotalDistance());
        values.put(TracksColumns.TOTALTIME, stats.getTotalTime());
        values.put(TracksColumns.MOVINGTIME, stats.getMovingTime());
        values.put(TracksColumns.MAXSPEED, stats.getMaxSpeed());
        // Elevation columns are written only once an altitude was seen; otherwise the infinities
        // that mark no elevation are left out of the values.
        if (stats.hasElevation()) {
            values.put(TracksColumns.MINELEVATION, stats.getMinElevation());
            values.put(TracksColumns.MAXELEVATION, stats.getMaxElevation());
        }
        values.put(TracksColumns.ELEVATIONGAIN, stats.getElevationGain());
        return values;
    }

    /**
     * Latitude, longitude and time are always written. Altitude, accuracy, speed and bearing are
     * written only when the Location has them, so their columns stay empty and createLocation
     * leaves them unset on the way back.
     */
    private static ContentValues createContentValues(Location location, long trackId) {
        ContentValues values = new ContentValues();
        values.put(TrackPointsColumns.TRACKID, trackId);
        values.put(TrackPointsColumns.LATITUDE, location.getLatitude());
        values.put(TrackPointsColumns.LONGITUDE, location.getLongitude());
        values.put(TrackPointsColumns.TIME, location.getTime());
        if (location.hasAltitude()) {
            values.put(TrackPointsColumns.ALTITUDE, location.getAltitude());
        }
        if (location.hasAccuracy()) {
            values.put(TrackPointsColumns.ACCURACY, location.getAccuracy());
        }
        if (location.hasSpeed()) {
            values.put(TrackPointsColumns.SPEED, location.getSpeed());
        }
        if (location.hasBearing()) {
            values.put(TrackPointsColumns.BEARING, location.getBearing());
        }
        return values;
    }

    private static Location createLocation(Cursor cursor) {
        // Every point read back is labelled with the GPS provider; the has-flags are set only by
        // the setters below, and only for non-null columns.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(TrackPointsColumns.LATITUDE)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(TrackPointsColumns.LONGITUDE)));
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(TrackPointsColumns.TIME)));
        int index = cursor.getColumnIndexOrThrow(TrackPointsColumns.ALTITUDE);
        if (!cursor.isNull(index)) {
            location.setAltitude(cursor.getDouble(index));
        }
        index = cursor.getColumnIndexOrThrow(TrackPointsColumns.ACCURACY);
        if (!cursor.isNull(index)) {
            location.setAccuracy(cursor.getFloat(index));
        }
        index = cursor.getColumnIndexOrThrow(TrackPointsColumns.SPEED);
        if (!cursor.isNull(index)) {
            location.setSpeed(cursor.getFloat(index));
        }
        index = cursor.getColumnIndexOrThrow(TrackPointsColumns.BEARING);
        if (!cursor.isNull(index)) {
            location.setBearing(cursor.getFloat(index));
        }
        return location;
    }

    @Override
    public void getTrackPoints(Track track, int maxPoints) {
        ArrayList<Location> locations = track.getLocations();
        // Clears the track's own list first, so a call replaces earlier results instead of
        // appending to them.
        locations.clear();
        Uri uri = TrackPointsColumns.CONTENT_URI;
        // A negative maxPoints such as -1 adds no limit. Any other value travels as a limit query
        // parameter, e.g. 500 gives .../trackpoints?limit=500, and 0 is passed on as well.
        if (maxPoints >= 0) {
            uri = uri.buildUpon().appendQueryParameter("limit", Integer.toString(maxPoints)).build();
        }
        // Ordered by _id, so the list follows storage order.
        Cursor cursor = contentResolver.query(uri, null, TrackPointsColumns.TRACKID + " = ?",
                new String[] { Long.toString(track.getId()) }, TrackPointsColumns._ID);
        try {
            while (cursor.moveToNext()) {
                locations.add(createLocation(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void getTrackPoints(Track track, TrackBuffer buffer) {
        // A fresh buffer starts at the first point; later batches start again at the last point read.
        Uri uri = TrackPointsColumns.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", Integer.toString(buffer.getSize())).build();
        // Reads at most getSize() points, starting at the id of the last point read. Example with
        // size 3 and points 10 to 14: a fresh buffer (last id -1) gets 10, 11 and 12; the next
        // call gets 12, 13 and 14; the call after that gets only 14, which tells the caller
        // nothing new was stored.
        Cursor cursor = contentResolver.query(uri, null,
                TrackPointsColumns.TRACKID + " = ? AND " + TrackPointsColumns._ID + " >= ?",
                new String[] { Long.toString(track.getId()), Long.toString(buffer.getLastLocationReadId()) },
                TrackPointsColumns._ID);
        // Resets the count only after the query. The last read id is kept, so an empty result
        // leaves it unchanged.
        buffer.reset();
        try {
            // The column index is looked up once, outside the loop.
            int idIndex = cursor.getColumnIndexOrThrow(TrackPointsColumns._ID);
            while (cursor.moveToNext()) {
                buffer.add(createLocation(cursor), cursor.getLong(idIndex));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public Location getLocation(long trackPointId) {
        // a track with no points yet has stop id -1, which no point URI matches
        if (trackPointId < 0) return null;
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(TrackPointsColumns.CONTENT_URI, trackPointId),
                null, null, null, null);
        try {
            return cursor.moveToFirst() ? createLocation(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insertTrack(Track track) {
        // Writes the row, then gives the Track its new id from the URI's last segment, so that
        // later calls such as bulkInsertTrackPoints and updateTrack can address it.
        Uri uri = contentResolver.insert(TracksColumns.CONTENT_URI, createContentValues(track));
        track.setId(ContentUris.parseId(uri));
        return uri;
    }

    @Override
    public long insertTrackPoint(Location location, long trackId) {
        // Returns the new point's id, parsed from the returned URI; the track's start and stop ids
        // are not touched here.
        return ContentUris.parseId(contentResolver.insert(TrackPointsColumns.CONTENT_URI,
                createContentValues(location, trackId)));
    }

    @Override
    public void bulkInsertTrackPoints(Track track, List<Location> locations) {
        // Each row carries track.getId(), so the track must already be inserted.
        ContentValues[] values = new ContentValues[locations.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = createContentValues(locations.get(i), track.getId());
        }
        contentResolver.bulkInsert(TrackPointsColumns.CONTENT_URI, values);
        // MIN and MAX run over all points of the track, not only this batch. An aggregate query
        // returns a row even when the track has no points, but with NULL values; the isNull check
        // then leaves the ids as they were.
        Cursor cursor = contentResolver.query(TrackPointsColumns.CONTENT_URI, new String[] { "MIN(_id)", "MAX(_id)" },
                TrackPointsColumns.TRACKID + " = ?", new String[] { Long.toString(track.getId()) }, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                track.setStartId(cursor.getLong(0));
                // Changes only the Track object; updateTrack has to be called to store the new
                // ids.
                track.setStopId(cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void updateTrack(Track track) {
        // Rewrites every column produced by createContentValues on the row with the track's id.
        contentResolver.update(ContentUris.withAppendedId(TracksColumns.CONTENT_URI, track.getId()),
                createContentValues(track), null, null);
    }

    @Override
    public void deleteTrack(long trackId) {
        // Deletes the points first, by their track id, then the track row.
        contentResolver.delete(TrackPointsColumns.CONTENT_URI, TrackPointsColumns.TRACKID + " = ?",
                new String[] { Long.toString(trackId) });
        contentResolver.delete(ContentUris.withAppendedId(TracksColumns.CONTENT_URI, trackId), null, null);
    }

    @Override
    public void deleteAllTracks() {
        // Deletes points first, then tracks, in the same order as deleteTrack.
        contentResolver.delete(TrackPointsColumns.CONTENT_URI, null, null);
        contentResolver.delete(TracksColumns.CONTENT_URI, null, null);
    }

    @Override
    public boolean isDuplicateTitle(Context context, String title, long excludeTrackId) {
        // A null or empty title returns false without running a query.
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        // UPPER on both sides makes the match case-insensitive. The _id condition keeps the track
        // given as excludeTrackId, such as one being renamed, from matching itself.
        Cursor cursor = context.getContentResolver().query(TracksColumns.CONTENT_URI, new String[] { TracksColumns._ID },
                "UPPER(" + TracksColumns.NAME + ") = UPPER(?) AND " + TracksColumns._ID + " != ?",
                new String[] { title, Long.toString(excludeTrackId) }, null);
        try {
            // Any matching row counts as a duplicate; the cursor is closed either way.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
