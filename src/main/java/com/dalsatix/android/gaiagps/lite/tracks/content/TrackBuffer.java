package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.location.Location;

/**
 * Holds one batch of track points read by MyTracksProviderUtils.getTrackPoints(Track, TrackBuffer).
 * It remembers the id of the last point read; the next batch starts again at that point, so each
 * batch joins onto the one before and a batch of one point means nothing new was stored.
 */
public class TrackBuffer {

    private final Location[] locations;
    private int locationsLoaded;
    private long lastLocationReadId = -1L;

    public TrackBuffer(int size) {
        locations = new Location[size];
    }

    public int getSize() {
        return locations.length;
    }

    public int getLocationsLoaded() {
        return locationsLoaded;
    }

    public Location get(int index) {
        return locations[index];
    }

    public long getLastLocationReadId() {
        return lastLocationReadId;
    }

    void reset() {
        locationsLoaded = 0;
    }

    void add(Location location, long id) {
        locations[locationsLoaded++] = location;
        lastLocationReadId = id;
    }
}
