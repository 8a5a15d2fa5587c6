/*
 * Holds one track's row values in memory: its id, name, description, and first and last point ids.
 * It also holds a TripStatistics object and a list of points, both created once and handed out by
 * reference, so MyTracksProviderUtilsImpl and other callers fill them in place.
 */
package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.location.Location;

import java.util.ArrayList;

/**
 * One row of the tracks table with its statistics; the points are loaded into getLocations() only
 * by MyTracksProviderUtils.getTrackPoints.
 */
public class Track {

    /**
     * Stays -1 until insertTrack or a read sets it from the row.
     */
    private long id = -1L;
    private String name = "";
    private String description = "";
    /**
     * A start or stop id of -1 means no point is linked yet.
     */
    private long startId = -1L;
    private long stopId = -1L;
    private final TripStatistics statistics = new TripStatistics();
    private final ArrayList<Location> locations = new ArrayList<Location>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStartId() {
        return startId;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

    public long getStopId() {
        return stopId;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public TripStatistics getStatistics() {
        return statistics;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }
}
