/*
 * Declares the three calls of the map download service and a Stub base class that the service
 * extends to implement them. asInterface returns a usable object only for a binder in this
 * process, because it asks the binder for the local interface registered under DESCRIPTOR. A
 * binder from another process has no local interface, so the result is null rather than a proxy.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of MapDownloadService (clients run in the same process):
 * startDownload(in MapDownloadInfo), pauseDownload(int), updateDownloads().
 */
public interface IMapDownloadService extends IInterface {

    public static abstract class Stub extends Binder implements IMapDownloadService {
        private static final String DESCRIPTOR = "com.dalsatix.android.gaiagps.lite.maps.download.IMapDownloadService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMapDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMapDownloadService) {
                return (IMapDownloadService) iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    public void startDownload(MapDownloadInfo downloadInfo) throws RemoteException;

    public void pauseDownload(int downloadId) throws RemoteException;

    public void updateDownloads() throws RemoteException;
}
