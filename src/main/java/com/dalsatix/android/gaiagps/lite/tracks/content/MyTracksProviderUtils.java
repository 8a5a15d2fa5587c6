package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.util.List;

/**
 * Reads and writes tracks and their points through the tracks content provider.
 */
public interface MyTracksProviderUtils {

    /** The track with its statistics (no points), or null if there is no such track. */
    Track getTrack(long trackId);

    /** All tracks, newest first. */
    List<Track> getAllTracks();

    /** Replaces track.getLocations() with the track's points in stored order; maxPoints -1 means all. */
    void getTrackPoints(Track track, int maxPoints);

    /** Loads the next batch of the track's points into the buffer (see TrackBuffer). */
    void getTrackPoints(Track track, TrackBuffer buffer);

    /** One point by its id, or null. */
    Location getLocation(long trackPointId);

    /** Inserts the track with its statistics; returns its URI, whose last segment is the new id. */
    Uri insertTrack(Track track);

    /** Stores one point of the track; returns the point's id. */
    long insertTrackPoint(Location location, long trackId);

    /** Stores the points of the track in one transaction and sets its start and stop ids. */
    void bulkInsertTrackPoints(Track track, List<Location> locations);

    /** Writes name, description, start/stop ids and statistics of the track. */
    void updateTrack(Track track);

    /** Deletes the track and its points. */
    void deleteTrack(long trackId);

    /** Deletes every track and point. */
    void deleteAllTracks();

    /** True if a track other than excludeTrackId has this name (case ignored); an empty title never is. */
    boolean isDuplicateTitle(Context context, String title, long excludeTrackId);
}
