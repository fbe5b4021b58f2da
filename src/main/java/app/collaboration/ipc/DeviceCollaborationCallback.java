/*
 * Declares a Binder callback contract for device collaboration events: a device coming online, a
 * device going offline, a device being updated for a product, and a product's status changing. It
 * also provides a client-side proxy that turns each call into a Parcel transaction. Callers get an
 * instance through asInterface, which returns the in-process implementation when the binder has
 * one and otherwise wraps the binder in the proxy. Every proxy method writes the interface token,
 * then its arguments in a fixed order, then transacts synchronously and rethrows any exception the
 * remote side reported. The three device methods also copy the device back from the reply when the
 * remote side flags it.
 */
package app.collaboration.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;

public interface DeviceCollaborationCallback extends IInterface {

    void onDeviceOnline(CollaborationDevice device) throws RemoteException;

    void onDeviceOffline(CollaborationDevice device) throws RemoteException;

    void onDeviceUpdated(String product, CollaborationDevice device) throws RemoteException;

    void onStatusChanged(String product, int status) throws RemoteException;

    abstract class DeviceCollaborationCallbackStub extends Binder
            implements DeviceCollaborationCallback {
        /**
         * Interface token written at the head of every proxy transaction and used as the key for
         * queryLocalInterface; the receiving side must use the same string.
         */
        private static final String DESCRIPTOR =
                "com.huawei.pcassistant.IDeviceCollaborationCallback";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order: online is +0,
         * offline +1, updated +2 and status +3, and the receiver must map codes the same way.
         */
        private static final int TRANSACTION_ON_DEVICE_ONLINE = IBinder.FIRST_CALL_TRANSACTION;

        private static final int TRANSACTION_ON_DEVICE_OFFLINE = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static final int TRANSACTION_ON_DEVICE_UPDATED = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static final int TRANSACTION_ON_STATUS_CHANGED = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * IBinder对象转换成接口类型
         *
         * @param binder IBinder对象
         * @return 接口类型，失败则返回null
         */
        public static DeviceCollaborationCallback asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy, so callers must null-check the result.
            if (binder == null) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the object
            // registered under DESCRIPTOR, and calls then skip marshalling entirely.
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof DeviceCollaborationCallback)) {
                return (DeviceCollaborationCallback) iIn;
            }
            // Otherwise every call on the returned object goes through Parcel transactions on this
            // binder.
            return new DeviceCollaborationCallbackProxy(binder);
        }

        /**
         * 代理类
         */
        public static final class DeviceCollaborationCallbackProxy
                implements DeviceCollaborationCallback {
            /**
             * Binder that all transactions are sent to, also handed out by asBinder.
             */
            public IBinder remote;

            public DeviceCollaborationCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onDeviceOnline(CollaborationDevice device) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 is a presence marker ahead of the device's fields; device must be
                    // non-null because writeToParcel is called on it directly.
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                    this.remote.transact(TRANSACTION_ON_DEVICE_ONLINE, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply before any result
                    // is read.
                    reply.readException();
                    // A nonzero int means the remote side wrote device state back, and it is read
                    // into the caller's object in place, so the argument works as in-out.
                    if (0 != reply.readInt()) {
                        device.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onDeviceOffline(CollaborationDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                    this.remote.transact(TRANSACTION_ON_DEVICE_OFFLINE, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        device.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onDeviceUpdated(String product, CollaborationDevice device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Product goes before the marker and device, so the receiver must read in the
                    // order token, product, marker, device fields.
                    data.writeString(product);
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                    this.remote.transact(TRANSACTION_ON_DEVICE_UPDATED, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        device.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onStatusChanged(String product, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(product);
                    // Status has no presence marker, and nothing is read after the exception
                    // header, so no state flows back.
                    data.writeInt(status);
                    this.remote.transact(TRANSACTION_ON_STATUS_CHANGED, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
