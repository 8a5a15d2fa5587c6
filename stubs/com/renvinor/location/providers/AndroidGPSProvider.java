// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.location.providers;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import com.renvinor.components.WgsPoint;
import com.renvinor.location.LocationListener;
import com.renvinor.location.LocationMarker;
import com.renvinor.location.LocationSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Location source over android.location: each fix updates the marker and the listeners. */
public class AndroidGPSProvider implements LocationSource, android.location.LocationListener {
    private final LocationManager locationManager;
    private final String provider;
    private final long minTime;
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
    private volatile LocationMarker marker;
    private volatile WgsPoint location;
    private volatile int status = LocationProvider.TEMPORARILY_UNAVAILABLE;

    public AndroidGPSProvider(LocationManager locationManager, long minTime) {
        this(locationManager, LocationManager.GPS_PROVIDER, minTime);
    }

    public AndroidGPSProvider(LocationManager locationManager, String provider, long minTime) {
        this.locationManager = locationManager;
        this.provider = provider;
        this.minTime = minTime;
    }

    public void start() {
        try {
            locationManager.requestLocationUpdates(provider, minTime, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            com.renvinor.log.Log.error("no permission for provider " + provider);
        } catch (IllegalArgumentException e) {
            com.renvinor.log.Log.error("unknown provider " + provider);
        }
    }

    public void quit() {
        locationManager.removeUpdates(this);
    }

    public void onLocationChanged(Location loc) {
        WgsPoint wgs = new WgsPoint(loc.getLongitude(), loc.getLatitude());
        location = wgs;
        status = LocationProvider.AVAILABLE;
        for (LocationListener l : listeners) {
            l.setLocation(wgs);
        }
        LocationMarker m = marker;
        if (m != null) {
            m.setLocation(wgs);
            m.updatePosition();
        }
    }

    public void onProviderDisabled(String p) {
        status = LocationProvider.OUT_OF_SERVICE;
    }

    public void onProviderEnabled(String p) {
        status = LocationProvider.TEMPORARILY_UNAVAILABLE;
    }

    public void onStatusChanged(String p, int s, Bundle extras) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public void addLocationListener(LocationListener l) {
        listeners.add(l);
    }

    public LocationMarker getLocationMarker() {
        return marker;
    }

    public void setLocationMarker(LocationMarker m) {
        marker = m;
    }

    public WgsPoint getLocation() {
        return location;
    }
}
