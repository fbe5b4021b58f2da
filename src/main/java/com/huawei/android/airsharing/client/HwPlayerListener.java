package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the player service uses to report projection events to this client: an event id and
 * its text payload. Implementations extend Stub, whose binder is handed to registerListener.
 */
public interface HwPlayerListener extends IInterface {
    void onEvent(int eventId, String data) throws RemoteException;

    /**
     * Binder side of the callback; the service's calls arrive in onTransact and go to onEvent.
     */
    abstract class Stub extends Binder implements HwPlayerListener {
        public static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IAidlHwPlayerListener";

        static final int TRANSACTION_ON_EVENT = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_ON_EVENT) {
                data.enforceInterface(DESCRIPTOR);
                onEvent(data.readInt(), data.readString());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
