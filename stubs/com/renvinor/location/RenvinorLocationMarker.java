// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.location;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.Placemark;
import com.renvinor.components.WgsPoint;

/** Location marker drawing a placemark at the last location; re-centres the map when tracking. */
public class RenvinorLocationMarker implements LocationMarker {
    private final Placemark placemark;
    private boolean trackingEnabled;
    private volatile LocationSource source;
    private volatile WgsPoint location;
    private volatile BasicMapComponent component;

    public RenvinorLocationMarker(Placemark placemark, int updateInterval, boolean trackingEnabled) {
        this.placemark = placemark;
        this.trackingEnabled = trackingEnabled;
    }

    public void setLocationSource(LocationSource source) {
        this.source = source;
    }

    public void setLocation(WgsPoint location) {
        this.location = location;
    }

    public WgsPoint getLocation() {
        return location;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public void setMapComponent(BasicMapComponent component) {
        this.component = component;
    }

    public void updatePosition() {
        LocationSource s = source;
        WgsPoint latest = s == null ? null : s.getLocation();
        if (latest != null) {
            location = latest;
        }
        BasicMapComponent c = component;
        if (c == null) {
            return;
        }
        if (trackingEnabled && location != null) {
            c.setMiddlePoint(location);
        }
        c.repaint();
    }
}
