/*
 * Client-side proxy that turns notifyEvent into a synchronous binder call on a remote callback
 * object.
 */
package app.collaboration.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class OnehopServiceCallbackProxy implements OnehopServiceCallback {
    public IBinder remote;

    public OnehopServiceCallbackProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void notifyEvent(int serviceType, int i2, String event) throws RemoteException {
        // Writes the token, then both ints and the string in that order, sends code 1 and waits;
        // readException rethrows any remote exception, and both parcels are recycled even when
        // transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.pcassistant.IOnehopServiceCallback");
            data.writeInt(serviceType);
            data.writeInt(i2);
            data.writeString(event);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
