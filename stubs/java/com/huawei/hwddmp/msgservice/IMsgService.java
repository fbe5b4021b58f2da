// Stand-in for the phone's distributed message service (hwddmp msgservice, not available off the phone): AIDL service interface
package com.huawei.hwddmp.msgservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * asInterface gives the in-process object if the binder has one, else a Proxy; its sendMsg writes
 * token, device id, message and callback binder, then returns the int reply.
 */
public interface IMsgService extends IInterface {
    int sendMsg(String deviceId, String message, IMsgCallBack callBack) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IMsgService {
        static final String DESCRIPTOR = "com.huawei.hwddmp.msgservice.IMsgService";
        static final int TRANSACTION_SEND_MSG = IBinder.FIRST_CALL_TRANSACTION;

        public static IMsgService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMsgService) {
                return (IMsgService) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements IMsgService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int sendMsg(String deviceId, String message, IMsgCallBack callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(message);
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    remote.transact(TRANSACTION_SEND_MSG, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
