/*
 * Turns each onDeviceChanged call into a Binder transaction on the object held in remote. asBinder
 * returns that same object.
 */
package app.collaboration.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a remote IProjectionDeviceCallback: ProjectionService tells it a projection
 * device's pairing status (transaction 1: device id, status).
 */
public final class ProjectionDeviceCallbackProxy implements ProjectionDeviceCallback {
    public IBinder remote;

    public ProjectionDeviceCallbackProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onDeviceChanged(String deviceId, String deviceInfo) throws RemoteException {
        // Both parcels come from the shared pool and go back in the finally block, even when
        // transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token is written first, then deviceId and deviceInfo in that order.
            // The receiving stub must read them in the same order, and code 1 picks this method.
            // Flag 0 makes the call wait for the reply.
            data.writeInterfaceToken("com.huawei.pcassistant.IProjectionDeviceCallback");
            data.writeString(deviceId);
            data.writeString(deviceInfo);
            this.remote.transact(1, data, reply, 0);
            // Rethrows an exception that the remote side wrote into the reply.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
