// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.location;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.Placemark;
import com.renvinor.components.WgsPoint;

/** Draws the user's location on the map. */
public interface LocationMarker {
    void setLocationSource(LocationSource source);

    void setLocation(WgsPoint location);

    WgsPoint getLocation();

    Placemark getPlacemark();

    /** The component that draws this marker, repainted on each update. */
    void setMapComponent(BasicMapComponent component);

    void updatePosition();
}
