// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.listeners;

import com.renvinor.components.WgsPoint;

/** A map listener that hands each event on to a delegate (which may be null). */
public class DelayedMapListener implements MapListener {
    private final MapListener delegate;

    public DelayedMapListener(MapListener delegate) {
        this.delegate = delegate;
    }

    public void mapMoved() {
        if (delegate != null) {
            delegate.mapMoved();
        }
    }

    public void mapClicked(WgsPoint point) {
        if (delegate != null) {
            delegate.mapClicked(point);
        }
    }

    public void mapLongClicked(WgsPoint point) {
        if (delegate != null) {
            delegate.mapLongClicked(point);
        }
    }

    public void needRepaint(boolean mapIsComplete) {
        if (delegate != null) {
            delegate.needRepaint(mapIsComplete);
        }
    }
}
