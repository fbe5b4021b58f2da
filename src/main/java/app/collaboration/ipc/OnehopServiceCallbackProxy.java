/*
 * Client-side proxy for OnehopServiceCallback. notifyEvent writes the interface token, the two
 * ints and the string into a request parcel, runs transaction 1 on the remote binder and blocks
 * for the reply. It then rethrows any exception the remote side reported.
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
    public final void notifyEvent(int i, int i2, String str) throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, so they are returned even
        // when transact or readException throws.
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.huawei.pcassistant.IOnehopServiceCallback");
            obtain.writeInt(i);
            obtain.writeInt(i2);
            obtain.writeString(str);
            // Flags 0 make this a blocking two-way call, and the receiver must read the arguments
            // in the order they were written.
            this.remote.transact(1, obtain, obtain2, 0);
            // Rethrows in this process any exception the remote side wrote into the reply.
            obtain2.readException();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
