/*
 * Carries a waypoint's name, description and position; GpxImporter fills one per wpt element
 * before passing it to MapUtils.addWaypointToDB.
 */
package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.location.Location;

/**
 * A named point; stored by MapUtils.addWaypointToDB with the saved waypoints.
 */
public class Waypoint {

    private String name = "";
    private String description = "";
    /**
     * Null until setLocation is called; GpxImporter sets it as soon as a wpt element opens.
     */
    private Location location;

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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
