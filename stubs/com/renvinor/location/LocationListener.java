// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.location;

import com.renvinor.components.WgsPoint;

/** Told of each new location of a location source. */
public interface LocationListener {
    void setLocation(WgsPoint location);
}
