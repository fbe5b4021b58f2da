/*
 * Declares the two calls of the media library service and their Binder plumbing. Stub.asInterface
 * returns the local object when the binder is in this process, and otherwise a Proxy that writes
 * each call into a Parcel, runs transact with a fixed code, rethrows any remote exception and
 * reads the reply.
 */
package medialibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the media provider's media library service, which lets a connected PC reach
 * the phone's media library: a remote device goes online with its session key, and offline again.
 */
public interface IMediaLibraryService extends IInterface {
    void remoteDeviceOnline(String devInfo, byte[] sessionKey) throws RemoteException;

    int remoteDeviceOffline(String devInfo) throws RemoteException;

    /**
     * Binder base; asInterface wraps a remote service in a Proxy.
     */
    abstract class Stub extends Binder implements IMediaLibraryService {
        public static final String DESCRIPTOR = "com.huawei.media.medialibrary.IMediaLibraryService";

        /**
         * Transaction codes follow method order from FIRST_CALL_TRANSACTION, and the other side
         * must use the same numbering.
         */
        static final int TRANSACTION_REMOTE_DEVICE_ONLINE = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_REMOTE_DEVICE_OFFLINE = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a same-process binder returns the service object itself, and
         * anything else is wrapped in a Proxy.
         */
        public static IMediaLibraryService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaLibraryService) {
                return (IMediaLibraryService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Calls a media library service in another process.
         */
        static final class Proxy implements IMediaLibraryService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void remoteDeviceOnline(String devInfo, byte[] sessionKey) throws RemoteException {
                // Writes the interface token, then the arguments in declaration order, which the
                // receiving side must read in the same order.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(devInfo);
                    data.writeByteArray(sessionKey);
                    remote.transact(TRANSACTION_REMOTE_DEVICE_ONLINE, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply before any result
                    // is read.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int remoteDeviceOffline(String devInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(devInfo);
                    remote.transact(TRANSACTION_REMOTE_DEVICE_OFFLINE, data, reply, 0);
                    reply.readException();
                    // The int result is read only after the exception check succeeds.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
