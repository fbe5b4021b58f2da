/*
 * Defines a one-method binder interface whose Proxy2 client asks a remote service for another
 * binder. getAuthenBinder sends only the interface token under code 1 and returns the binder read
 * from the reply. Like the player proxy, it reads any remote exception first and recycles both
 * parcels in a finally block.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SdkAidlHwAuthenManager extends IInterface {

    public abstract IBinder getAuthenBinder() throws RemoteException;

    public static abstract class Stub extends Binder implements SdkAidlHwAuthenManager {
        /**
         * Flags value 0 for transact, making each call two-way so the reply is awaited.
         */
        public static final int DEFAULT_CODE = 0;

        public static final class Proxy2 implements SdkAidlHwAuthenManager {
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final IBinder getAuthenBinder() throws RemoteException { 
                IBinder getAuthenBinder = null;
                Parcel data = Parcel.obtain(); 
                Parcel reply = Parcel.obtain(); 
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.ISdkAidlHwAuthenManager");
                    if (!remote.transact(1, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // readStrongBinder yields null when the service wrote a null binder, so
                    // callers must check the result before using it.
                    getAuthenBinder = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return getAuthenBinder;
            }
        }

    }

}
