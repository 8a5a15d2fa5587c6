/*
 * Wraps the library's GPS provider so that each location, enable/disable and status callback is
 * forwarded to a list of app listeners. The latest fix is kept both on the instance and in
 * ApplicationGlobals.sLastKnownLocation. A started flag makes start() run only once, and quit()
 * does nothing, so the real source stops only through stop(), exit() or enabling mock mode.
 * setMockEnabled swaps the real source for a second provider on "OldTracks" with a minTime of 500.
 * Its points become Location objects and pass through the same onLocationChanged path, and turning
 * mock off quits it and restarts the real provider.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.renvinor.components.WgsPoint;
import com.renvinor.location.LocationListener;
import com.renvinor.location.providers.AndroidGPSProvider;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.util.ArrayList;
import java.util.List;

public class CustomGPSProvider extends AndroidGPSProvider {

    public interface CustomGPSProviderListener {
        public void onProviderDisabled(String provider);

        public void onProviderEnabled(String provider);

        public void onStatusChanged(String provider, int status, Bundle extras);

        public void onLocationChanged(Location location);
    }

    /**
     * Listeners are called in insertion order, and duplicates are not filtered, so a listener
     * added twice is called twice.
     */
    private List<CustomGPSProviderListener> mProviderListeners;

    private LocationManager mLocationManager;
    /**
     * Null until the first fix, and it also receives mock points because those go through
     * onLocationChanged.
     */
    private Location mCurrentKnownLocation;

    private AndroidGPSProvider mMockProvider;
    private boolean mMockEnabled;
    /**
     * Set by start() and cleared by stop() in real mode or by setMockEnabled(false); enabling mock
     * mode leaves it unchanged.
     */
    private boolean mIsStarted;

    public CustomGPSProvider(LocationManager locationManager, long minTime) {
        super(locationManager, minTime);
        mProviderListeners = new ArrayList<CustomGPSProviderListener>();
        mLocationManager = locationManager;
        mMockEnabled = false;
        mIsStarted = false;
    }

    public CustomGPSProvider(LocationManager locationManager, String provider, long minTime) {
        super(locationManager, provider, minTime);
        mProviderListeners = new ArrayList<CustomGPSProviderListener>();
        mLocationManager = locationManager;
        mMockEnabled = false;
        mIsStarted = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        mCurrentKnownLocation = location;
        ApplicationGlobals.sLastKnownLocation = location;
        // The size is read once, so a listener added during a callback is not called in this pass.
        int len = mProviderListeners.size();
        for (int i = 0; i < len; i++)
            mProviderListeners.get(i).onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        super.onProviderDisabled(provider);
        int len = mProviderListeners.size();
        for (int i = 0; i < len; i++)
            mProviderListeners.get(i).onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        super.onProviderEnabled(provider);
        int len = mProviderListeners.size();
        for (int i = 0; i < len; i++)
            mProviderListeners.get(i).onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        super.onStatusChanged(provider, status, extras);
        int len = mProviderListeners.size();
        for (int i = 0; i < len; i++)
            mProviderListeners.get(i).onStatusChanged(provider, status, extras);
    }

    /**
     * Empty override, so quit calls from the library leave the real provider running; the real
     * source is stopped only by super.quit() in stop() and setMockEnabled.
     */
    @Override
    public void quit() {
    }

    @Override
    public void start() {
        // Repeated start() calls request updates once until stop() or setMockEnabled(false) clears
        // the flag.
        if (!mIsStarted) {
            super.start();
            mIsStarted = true;
        }
    }

    /**
     * Drops all listeners first, then stops whichever source is active.
     */
    public void exit() {
        mProviderListeners.clear();
        stop();
    }

    /**
     * Stops whichever source is active and keeps the listeners, so a later start() reaches them
     * again; in mock mode the real provider was already quit when mock was enabled.
     */
    public void stop() {
        if (!mMockEnabled) {
            if (mIsStarted) {
                super.quit();
                mIsStarted = false;
            }
        } else {
            // mMockEnabled is only true after setMockEnabled(true), which creates mMockProvider,
            // so it is non-null here.
            mMockProvider.quit();
        }
    }

    public boolean isActive() {
        return mIsStarted;
    }

    public void registerListener(CustomGPSProviderListener listener) {
        // If the status is AVAILABLE and a global fix exists, the fix is replayed through
        // onLocationChanged, so every registered listener receives it again, not only the new one.
        mProviderListeners.add(listener);

        // make sure to update listener with last known location
        if ((this.getStatus() == LocationProvider.AVAILABLE)
                && (ApplicationGlobals.sLastKnownLocation != null))
            onLocationChanged(ApplicationGlobals.sLastKnownLocation);
    }

    public void unregisterListener(CustomGPSProviderListener listener) {
        mProviderListeners.remove(listener);
    }

    public Location getLastKnownLocation() {
        return mCurrentKnownLocation;
    }

    public boolean isMockEnabled() {
        return mMockEnabled;
    }

    public void setMockEnabled(boolean mockEnabled) {
        // The flag is set first so that a later stop() picks the matching source.
        mMockEnabled = mockEnabled;

        if (mMockEnabled) {
            super.quit();
            // Clearing the global fix makes the first mock point create a fresh Location instead
            // of overwriting the last real one.
            ApplicationGlobals.sLastKnownLocation = null;
            if (mMockProvider == null) {
                // Created only on the first enable, then reused on later enables.
                mMockProvider = new AndroidGPSProvider(mLocationManager, "OldTracks", 500);

            // The listener is added once, when the mock provider is created, and is kept on
            // the reused mock provider.
            mMockProvider.addLocationListener(new LocationListener() {

                @Override
                public void setLocation(WgsPoint location) {
                    // A single Location object is created lazily and then mutated for each point,
                    // so anyone holding it sees later coordinates; the accuracy is fixed at 5
                    // meters.
                    if (ApplicationGlobals.sLastKnownLocation == null) {
                        ApplicationGlobals.sLastKnownLocation = new Location("OldTracks");
                        ApplicationGlobals.sLastKnownLocation.setAccuracy(5);
                    }
                    ApplicationGlobals.sLastKnownLocation.setLatitude(location.getLat());
                    ApplicationGlobals.sLastKnownLocation.setLongitude(location.getLon());
                    // Mock points go through the outer onLocationChanged, so they update
                    // mCurrentKnownLocation and reach listeners just like real fixes.
                    CustomGPSProvider.this.onLocationChanged(ApplicationGlobals.sLastKnownLocation);
                }

            });
            }
            mMockProvider.start();
        } else if (mMockProvider != null) {
            mMockProvider.quit();
            ApplicationGlobals.sLastKnownLocation = null;
            // Clearing the flag lets start() pass its guard and restart the real provider, which
            // was quit when mock mode began.
            mIsStarted = false;
            this.start();
        }
    }

}
