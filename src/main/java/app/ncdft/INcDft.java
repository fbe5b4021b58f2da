/*
 * Declares a two-method binder interface and a client-side proxy that turns each call into a
 * Parcel transaction. The interface token goes first, then the arguments in declaration order. The
 * reply is checked for a remote exception before any result is read.
 */
package app.ncdft;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system's connectivity DFT service ("com.huawei.ncdft.INcDft"). NcDfxReporter
 * reaches it through Stub.Proxy when the binder comes from another process.
 */
public interface INcDft extends IInterface {
    String DESCRIPTOR = "com.huawei.ncdft.INcDft";

    void reportDft(String scenario, int eventId, String eventMsg) throws RemoteException;

    String getConnectivityDftParam() throws RemoteException;

    final class Stub {
        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION and follow the method order; the
         * receiving service must use the same numbering.
         */
        static final int TRANSACTION_REPORT_DFT = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_GET_CONNECTIVITY_DFT_PARAM = IBinder.FIRST_CALL_TRANSACTION + 1;

        private Stub() {
        }

        /**
         * Marshals each call into a transaction on the remote binder.
         */
        public static final class Proxy implements INcDft {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void reportDft(String scenario, int eventId, String eventMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets the receiving side check that the caller addresses this
                    // descriptor, so it must precede the arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written in the order the service reads them back; reordering
                    // these writes would garble the call.
                    data.writeString(scenario);
                    data.writeInt(eventId);
                    data.writeString(eventMsg);
                    // Flags 0 makes this a synchronous call that waits for the reply rather than a
                    // one-way call.
                    remote.transact(TRANSACTION_REPORT_DFT, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply, so a failure
                    // surfaces here as an exception instead of an empty result.
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getConnectivityDftParam() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GET_CONNECTIVITY_DFT_PARAM, data, reply, 0);
                    reply.readException();
                    // The string is read only after readException has passed.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
