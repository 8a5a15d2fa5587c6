// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.location;

import com.renvinor.components.WgsPoint;

/** A source of the user's location, shown by its marker. */
public interface LocationSource {
    LocationMarker getLocationMarker();

    void setLocationMarker(LocationMarker marker);

    /** The last fix, or null before the first one. */
    WgsPoint getLocation();

    void start();

    void quit();
}
