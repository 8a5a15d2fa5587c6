package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ZoomControls;

/**
 * The map's zoom in / zoom out buttons (R.id.zoom_controls in the map layout).
 */
public class MapZoomControls extends ZoomControls {

    public MapZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
