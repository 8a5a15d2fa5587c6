/*
 * Manages the binding to TrackRecordingService and passes connection events on to registered
 * listeners. It also holds the provider utilities that screens use for track storage. The service
 * reference is null until the connection callback sets it. Until then, and whenever a remote call
 * fails, isRecording returns false and getRecordingTrackId returns -1, so callers never see an
 * exception from the service.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import java.util.ArrayList;

public class TrackingHelper {
	
	public static interface ServiceConnectionListener {
		void onServiceConnected(ITrackRecordingService trackRecordingService);
		void onServiceDisconnected();
	}
	
	/**
	 * Listeners are notified in registration order; the ArrayList allows the same listener to be
	 * added twice.
	 */
	private ArrayList<ServiceConnectionListener> listeners = new ArrayList<ServiceConnectionListener>();
	
	private MyTracksProviderUtils providerUtils;
	
	/**
	 * Interface to the track recording service. Null if the service is not yet
	 * connected.
	 */
	private ITrackRecordingService trackRecordingService;
	
	private Context mContext;
	
	public TrackingHelper(Context context) {
		mContext = context;
		providerUtils = new MyTracksProviderUtilsImpl(context);
	}

	public void registerConnectionListener(ServiceConnectionListener serviceConnectionListener) {
		listeners.add(serviceConnectionListener);
		
		// A listener registered after the service has connected is told right away, so it does not
		// wait for a later connect event.
		if (trackRecordingService != null) {
			serviceConnectionListener.onServiceConnected(trackRecordingService);
		}
	}
	
	public void unregisterConnectionListener(ServiceConnectionListener serviceConnectionListener) {
		// Removes only the first occurrence of the listener.
		listeners.remove(serviceConnectionListener);
	}
	
	public void tryBindTrackRecordingService() {
		Log.d("GaiaGPS", "TrackingHelper: Trying to bind to track recording service...");
		// With flags 0 (no BIND_AUTO_CREATE) binding does not start the service; the connection
		// callback fires only once the service is running.
		mContext.bindService(new Intent(mContext, TrackRecordingService.class), serviceConnection, 0);
	}
	
	public void tryUnbindTrackRecordingService() {
		Log.d("GaiaGPS", "TrackingHelper: Trying to unbind from track recording service...");
		
		try {
			// unbindService throws IllegalArgumentException when nothing is bound; it is caught so
			// that unbinding twice, or without a bind, is harmless.
			mContext.unbindService(serviceConnection);
		} catch (IllegalArgumentException ex) {
			Log.d("GaiaGPS", "TrackingHelper: Tried unbinding, but service was not registered.");
		}
	}
	
	public boolean isConnected() {
		return trackRecordingService != null;
	}
	
	/**
	 * Returns false when not connected or when the remote call throws.
	 */
	public boolean isRecording() {
		if (trackRecordingService == null) {
			return false;
		}
		
		try {
			return trackRecordingService.isRecording();
		} catch (RemoteException e) {
			Log.e("GaiaGPS", "TrackingHelper: Remote exception.", e);
			return false;
		}
	}
	
	/**
	 * Returns -1 when not connected or when the remote call throws, which matches the initial
	 * trackId of -1 in the list activity.
	 */
	public long getRecordingTrackId() {
		if (trackRecordingService == null) {
			return -1;
		}
		
		try {
			return trackRecordingService.getRecordingTrackId();
		} catch (RemoteException e) {
			
			Log.e("GaiaGPS", "TrackingHelper: Remote exception.", e);
			return -1;
		}
	}
	
	/**
     * Service connection to {@link TrackRecordingService}.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("GaiaGPS", "TrackingHelper: Service now connected.");
            // The field is set before listeners run, so isConnected is already true inside their
            // callbacks.
            trackRecordingService = ITrackRecordingService.Stub.asInterface(service);
            
            for (ServiceConnectionListener listener : listeners) {
            	listener.onServiceConnected(trackRecordingService);
            }
        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
        	Log.d("GaiaGPS", "TrackingHelper: Service now disconnected.");
        	
        	// Listeners are notified before the field is cleared, so they can still read the old
        	// service reference during the callback.
        	for (ServiceConnectionListener listener : listeners) {
        		listener.onServiceDisconnected();
        	}
        	trackRecordingService = null;
        }
    };

    public MyTracksProviderUtils getProviderUtils() {
		return providerUtils;
	}
}
