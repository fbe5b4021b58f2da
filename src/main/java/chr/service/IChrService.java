/*
 * Declares a binder call that sends a PersistableBundle to a remote service and returns the bundle
 * the service answers with. The proxy writes an interface token, two header ints, a presence flag
 * and the bundle into one parcel. It then makes one blocking transaction, rethrows any exception
 * written into the reply, and reads an optional bundle back.
 */
package chr.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

public interface IChrService extends IInterface {

    abstract class ChrServiceStub extends Binder implements IChrService {

        /**
         * Base for request codes; the proxy sends INITIAL_CODE + 5, so changing this value shifts
         * the transaction code the service receives.
         */
        public static final int INITIAL_CODE = 0;

        public static final class ChrServiceProxy implements IChrService {
            public IBinder remote;

            public ChrServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final PersistableBundle exchangeBundle(PersistableBundle bundleToSend) throws RemoteException {
                Parcel dataToSend = Parcel.obtain();
                Parcel dataToReceive = Parcel.obtain();
                try {
                    dataToSend.writeInterfaceToken("com.huawei.chr.IHwChrService");
                    final int CHR_SDK_INDEX = 200000;
                    final int FUNCTION_IDENTIFIER =CHR_SDK_INDEX + 12;
                    dataToSend.writeInt(CHR_SDK_INDEX);
                    dataToSend.writeInt(FUNCTION_IDENTIFIER);
                    // Presence flag for the bundle. It is always 1, so bundleToSend must not be
                    // null, because the next line calls writeToParcel on it.
                    dataToSend.writeInt(1);
                    bundleToSend.writeToParcel(dataToSend, 0);
                    final int REQUEST_CODE = INITIAL_CODE + 5;
                    remote.transact(REQUEST_CODE, dataToSend, dataToReceive, 0);
                    dataToReceive.readException();
                    // A zero flag in the reply means the service sent no bundle, and the method
                    // then returns null instead of the bundle it was given.
                    if (dataToReceive.readInt() != 0) {
                        bundleToSend = PersistableBundle.CREATOR.createFromParcel(dataToReceive);
                    } else {
                        bundleToSend = null;
                    }
                } finally {
                    dataToReceive.recycle();
                    dataToSend.recycle();
                }
                return bundleToSend;
            }
        }
    }

    PersistableBundle exchangeBundle(PersistableBundle bundleToSend) throws RemoteException;
}
