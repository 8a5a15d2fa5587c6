package com.dalsatix.android.gaiagps.lite.tracks.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of {@link TrackRecordingService} (clients run in the same process).
 */
public interface ITrackRecordingService extends IInterface {

    boolean isRecording() throws RemoteException;

    long getRecordingTrackId() throws RemoteException;

    /** Inserts a new track, starts recording fixes into it and returns its id. */
    long startNewTrack() throws RemoteException;

    /** Stops recording and stores the final statistics of the track. */
    void endCurrentTrack() throws RemoteException;

    /** Re-reads the recording settings after the preference key changed. */
    void sharedPreferenceChanged(String key) throws RemoteException;

    public static abstract class Stub extends Binder implements ITrackRecordingService {

        private static final String DESCRIPTOR = "com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITrackRecordingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITrackRecordingService) {
                return (ITrackRecordingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
