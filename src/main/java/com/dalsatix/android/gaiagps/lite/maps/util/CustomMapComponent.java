/*
 * Extends the library map component so that resize and startMapping skip calls that would repeat
 * the current state, which is tracked in mOldW/mOldH and mIsMapping. Setting a map also applies
 * that map's tile search strategy.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.util.Log;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.WgsPoint;
import com.renvinor.maps.GeoMap;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;

public class CustomMapComponent extends BasicMapComponent {


    public CustomMapComponent(String licenseKey, String vendor, String appname, int w, int h, WgsPoint center,
            int zoom) {
        super(licenseKey, vendor, appname, w, h, center, zoom);
    }

    /**
     * Both start at 0, so a first resize to 0×0 is skipped.
     */
    private int mOldW;
    private int mOldH;
    private boolean mIsMapping;

    @Override
    public void resize(int w, int h) {
        if ((mOldW != w) || (mOldH != h)) {
            Log.d("GaiaGPS", "CustomMapComponent width[" + w + "] heighr[" + h + "] ");
            super.resize(w, h);
            mOldW = w;
            mOldH = h;
        }
    }

    @Override
    public void startMapping() {
        if (!mIsMapping) {
            super.startMapping();
            mIsMapping = true;
        }
    }

    @Override
    public void stopMapping() {
        super.stopMapping();
        // The flag is cleared unconditionally, so the next startMapping call always reaches the
        // superclass.
        mIsMapping = false;
    }

    public void onPause() {
        removeAllPlaces();
        setMapListener(null);
        // Shrinking to 1×1 updates the stored size, so the next resize to the real dimensions
        // passes the guard.
        resize(1, 1);
    }

    @Override
    public void setMap(GeoMap map) {
        super.setMap(map);
        // The cast throws ClassCastException unless the map also implements IMapSource.
        this.setTileSearchStrategy(((IMapSource) map).getMapSourceStrategy());
    }
}
