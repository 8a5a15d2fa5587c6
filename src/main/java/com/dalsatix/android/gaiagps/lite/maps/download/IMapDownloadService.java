package com.dalsatix.android.gaiagps.lite.maps.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MapDownloadService, in the form the aidl tool generates for:
 * startDownload(in MapDownloadInfo), pauseDownload(int), updateDownloads().
 */
public interface IMapDownloadService extends IInterface {

    public static abstract class Stub extends Binder implements IMapDownloadService {
        private static final String DESCRIPTOR = "com.dalsatix.android.gaiagps.lite.maps.download.IMapDownloadService";

        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_pauseDownload = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateDownloads = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object itself when it runs in the caller's process, otherwise a proxy.
         */
        public static IMapDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMapDownloadService) {
                return (IMapDownloadService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_startDownload:
                data.enforceInterface(DESCRIPTOR);
                MapDownloadInfo info = data.readInt() != 0 ? MapDownloadInfo.CREATOR.createFromParcel(data) : null;
                this.startDownload(info);
                reply.writeNoException();
                return true;
            case TRANSACTION_pauseDownload:
                data.enforceInterface(DESCRIPTOR);
                this.pauseDownload(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_updateDownloads:
                data.enforceInterface(DESCRIPTOR);
                this.updateDownloads();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMapDownloadService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void startDownload(MapDownloadInfo downloadInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (downloadInfo != null) {
                        data.writeInt(1);
                        downloadInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void pauseDownload(int downloadId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downloadId);
                    mRemote.transact(TRANSACTION_pauseDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateDownloads() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_updateDownloads, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void startDownload(MapDownloadInfo downloadInfo) throws RemoteException;

    public void pauseDownload(int downloadId) throws RemoteException;

    public void updateDownloads() throws RemoteException;
}
