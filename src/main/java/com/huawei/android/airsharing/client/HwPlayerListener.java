package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Callback the player service uses to report projection events to this client: an event id and
 * its text payload, an event object (connecting, confirm, status, stop, ready), and a device
 * update (found, lost, connect result, scan finished). Implementations extend Stub, whose binder
 * is handed to registerListener.
 */
public interface HwPlayerListener extends IInterface {
    void onEvent(int eventId, String data) throws RemoteException;

    void onEventHandle(Event event) throws RemoteException;

    void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) throws RemoteException;

    /**
     * Binder side of the callback; the service's calls arrive in onTransact and go to the method
     * of their code. Event and device objects come as parcelables, so a status event keeps its
     * own class.
     */
    abstract class Stub extends Binder implements HwPlayerListener {
        public static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IAidlHwPlayerListener";

        static final int TRANSACTION_ON_EVENT = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_ON_EVENT_HANDLE = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_ON_PROJECTION_DEVICE_UPDATE = IBinder.FIRST_CALL_TRANSACTION + 2;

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
            if (code == TRANSACTION_ON_EVENT_HANDLE) {
                data.enforceInterface(DESCRIPTOR);
                onEventHandle(data.readParcelable(Event.class.getClassLoader(), Event.class));
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            if (code == TRANSACTION_ON_PROJECTION_DEVICE_UPDATE) {
                data.enforceInterface(DESCRIPTOR);
                int eventId = data.readInt();
                onProjectionDeviceUpdate(eventId,
                        data.readParcelable(ProjectionDevice.class.getClassLoader(), ProjectionDevice.class));
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
