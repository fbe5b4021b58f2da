// Stand-in for the phone's distributed message service (hwddmp msgservice, not available off the phone): AIDL reply callback
package com.huawei.hwddmp.msgservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder reply callback: Stub.onTransact checks the interface token, reads one string and passes
 * it to onMsgCallBack.
 */
public interface IMsgCallBack extends IInterface {
    void onMsgCallBack(String message) throws RemoteException;

    abstract class Stub extends Binder implements IMsgCallBack {
        static final String DESCRIPTOR = "com.huawei.hwddmp.msgservice.IMsgCallBack";
        static final int TRANSACTION_ON_MSG_CALL_BACK = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_ON_MSG_CALL_BACK) {
                data.enforceInterface(DESCRIPTOR);
                onMsgCallBack(data.readString());
                reply.writeNoException();
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
