package veltelio;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The magic window client's callback, registered through OnehopVelteLioStub: strings and file URIs
 * received from the peer are handed to it. A remote binder is wrapped in a proxy that writes the
 * descriptor token, then its arguments in the order the client reads them (code 1: type, text;
 * code 2: type, URI list).
 */
public interface VelteLioCallback extends IInterface {
    String DESCRIPTOR = "com.huawei.onehopassistantsdk.IOnehopVelteLioCallback";

    void onReceiveString(int msgType, String content) throws RemoteException;

    void onReceiveFiles(int msgType, List<Uri> uris) throws RemoteException;

    abstract class Stub extends Binder implements VelteLioCallback {
        /**
         * Null for a null binder; a same-process binder implementing this interface is returned as
         * is; any other binder is wrapped in a proxy.
         */
        public static VelteLioCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof VelteLioCallback) {
                return (VelteLioCallback) local;
            }
            return new Proxy(binder);
        }
    }

    final class Proxy implements VelteLioCallback {
        public final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onReceiveString(int msgType, String content) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(msgType);
                data.writeString(content);
                remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void onReceiveFiles(int msgType, List<Uri> uris) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(msgType);
                data.writeTypedList(uris);
                remote.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
