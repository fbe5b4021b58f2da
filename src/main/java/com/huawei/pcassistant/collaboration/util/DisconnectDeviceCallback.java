package com.huawei.pcassistant.collaboration.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback the control center's continuity disconnect service calls when it has disconnected the
 * devices registered under a package name.
 */
public interface DisconnectDeviceCallback extends IInterface {
    void onDeviceDisconnectDone(int ret) throws RemoteException;

    /**
     * Local binder side of the callback; subclasses implement onDeviceDisconnectDone.
     */
    abstract class DisconnectCallbackStub extends Binder implements DisconnectDeviceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
