// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.listeners;

import com.renvinor.components.WgsPoint;

/** Told of map moves, clicks and repaint requests; clicks and moves arrive on the UI thread. */
public interface MapListener {
    void mapMoved();

    void mapClicked(WgsPoint point);

    void mapLongClicked(WgsPoint point);

    void needRepaint(boolean mapIsComplete);
}
