package app.fennetra;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class FenneTraCallbackProxy implements FenneTraCallback {
    public IBinder remote;

    public FenneTraCallbackProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override // com.huawei.fennetra.IFenneTraCallback
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // com.huawei.fennetra.IFenneTraCallback
    public final void sendResult(String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.fennetra.IFenneTraCallback");
            // The receiver reads the fields in this order: an int 0, the string "success", then
            // the value itself.
            data.writeInt(0);
            data.writeString("success");
            data.writeString(value);
            this.remote.transact(1, data, reply, 0);
            // Rethrows, on this side, any exception the remote callback reported in its reply.
            reply.readException();
        } finally {
            // Runs even when transact throws, so both obtained parcels always go back to the pool.
            reply.recycle();
            data.recycle();
        }
    }
}
