package ipc.contentsensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IContentSensorService extends IInterface {
    public String getSensorContent() throws RemoteException;

    /** Reports the outcome of handling sensed content (source, result code, digest) back to the service. */
    public void onSensorContentAction(String source, int resultCode, String digest) throws RemoteException;

    public static abstract class Stub extends Binder implements IContentSensorService {
        public static final int DEFAULT_VALUE;

        static {
            DEFAULT_VALUE = 0;
        }

        private static final String DESCRIPTOR = "com.huawei.contentsensor.IContentSensorService";

        /** The local object when the binder lives in this process, else a Proxy around it. */
        public static IContentSensorService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IContentSensorService) {
                return (IContentSensorService) local;
            }
            return new Proxy(binder);
        }

        public static final class Proxy implements IContentSensorService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public final String getSensorContent() throws RemoteException {
                String result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.contentsensor.IContentSensorService");
                    // Synchronous call (flag 0): blocks until the remote side writes its reply
                    // into reply. The token above must be written first.
                    this.mRemote.transact(4, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply. It must come
                    // before readString, which reads the next field.
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                    // Both parcels are recycled on every path, including a thrown RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way report to the service. The transaction code of this call is not known from
             * the code here; 5, the one after getSensorContent's 4, is assumed.
             */
            @Override
            public final void onSensorContentAction(String source, int resultCode, String digest) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(source);
                    data.writeInt(resultCode);
                    data.writeString(digest);
                    this.mRemote.transact(5, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
