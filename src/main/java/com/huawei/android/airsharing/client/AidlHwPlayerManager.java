/*
 * Defines the client side of a binder interface to a remote projection service, in which each
 * method maps to a numbered transaction. Stub.asInterface turns an IBinder into an implementation.
 * It returns the in-process object when one is registered under the descriptor, and otherwise
 * wraps the binder in Proxy2. Each Proxy2 method follows the same steps: obtain two parcels, write
 * the descriptor token and the arguments, call transact on the remote binder, rethrow any remote
 * exception, decode the reply, then recycle both parcels in a finally block.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EProjectionMode;

public interface AidlHwPlayerManager extends IInterface {

    public abstract boolean connect(ConnectInfo connectInfo) throws RemoteException;

    public abstract boolean showDialog(DialogInfo dialogInfo) throws RemoteException;

    public abstract void setDeviceAlias(int deviceId, String alias) throws RemoteException;

    public abstract void registerListener(int deviceId, HwPlayerListener listener)
            throws RemoteException;

    public abstract void unregisterListener(int deviceId, HwPlayerListener listener)
            throws RemoteException;

    public abstract boolean isMuted(int deviceId) throws RemoteException;

    public abstract boolean setProjectionMode(EProjectionMode eProjectionMode)
            throws RemoteException;

    public abstract boolean isCastConnected(EProjectionMode eProjectionMode) throws RemoteException;

    public abstract boolean updateRate(int deviceId, int sendInterval) throws RemoteException;

    public abstract boolean isPlaying(int deviceId) throws RemoteException;

    public abstract boolean isPaused(int deviceId) throws RemoteException;

    public abstract String getItemName(int deviceId) throws RemoteException;

    public abstract int getState() throws RemoteException;

    public abstract boolean isSupported(int feature) throws RemoteException;

    public abstract boolean isStarted(int deviceId) throws RemoteException;

    public abstract boolean setParameter(String key, String value) throws RemoteException;

    public abstract String encodeConfig(ConfigInfo config) throws RemoteException;

    public abstract boolean isConnected(int deviceId) throws RemoteException;

    public abstract boolean isDisplayConnecting(int deviceId) throws RemoteException;

    public abstract void startScanDevice(int deviceId) throws RemoteException;

    public abstract void stopScanDevice(int deviceId) throws RemoteException;

    public abstract void disconnectDevice(int deviceId) throws RemoteException;

    public abstract boolean setUsingCapability(int capability) throws RemoteException;

    /**
     * Stub supplies the asInterface lookup and the Proxy2 client that marshals calls for a binder
     * living in another process.
     */
    public static abstract class Stub extends Binder implements AidlHwPlayerManager {
        /**
         * Passed as the flags argument of every transact call. 0 means a normal two-way call,
         * unlike IBinder.FLAG_ONEWAY, so transact waits until the service has written its reply.
         */
        public static final int DEFAULT_CODE = 0;

        /**
         * A null binder gives null instead of a proxy, so callers must check the result before
         * calling through it.
         */
        public static AidlHwPlayerManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // This descriptor is the same string every Proxy2 method writes as its interface
            // token, so the lookup and the calls agree on one interface name.
            IInterface iin = binder
                    .queryLocalInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
            // A non-null match means the binder lives in this process, so calls go straight to
            // that object without parcels. The instanceof test also rejects a local object of
            // another type registered under the same name.
            if ((iin != null) && (iin instanceof AidlHwPlayerManager))
                return ((AidlHwPlayerManager) iin);
            // No proxy is cached, so two calls with the same binder give two distinct Proxy2
            // instances over it.
            return new Proxy2(binder);
        }

        /**
         * Holds nothing but the remote binder between calls. Each method obtains its own pair of
         * parcels, and the request layout written here must match what the service reads, in the
         * same order.
         */
        public static final class Proxy2 implements AidlHwPlayerManager {
            /**
             * Every transaction goes through this binder, and asBinder hands it back unchanged. It
             * is public and not final, so assigning it redirects all later calls.
             */
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }


            /**
             * Sends the device id under code 29 and decodes the reply int as a boolean. A reply of
             * 0 gives false, and 1 or any other nonzero value gives true.
             */
            @Override
            public final boolean isPlaying(int deviceId) throws RemoteException {
                boolean isPlaying = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first in every request, ahead of the arguments, so
                    // the receiving side can check which interface the call is for before reading
                    // anything else.
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    if (!remote.transact(29, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    // This must come before the result is read, because the reply starts with an
                    // exception header. If the service threw, the exception is rethrown here and
                    // the result int is never read.
                    reply.readException();
                    isPlaying = (reply.readInt() != 0);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact,
                    // readException or a read throws. Neither parcel may be touched after this
                    // point.
                    reply.recycle();
                    data.recycle();
                }
                return isPlaying;
            }

            @Override
            public final void setDeviceAlias(int deviceId, String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    data.writeString(alias);
                    if (!remote.transact(4, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerListener(int deviceId, HwPlayerListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    // The listener is cast to HwPlayerListener.Stub and written as a binder object
                    // rather than as data. A listener that is not a Stub throws ClassCastException
                    // before any transaction, and null is written as a null binder.
                    data.writeStrongBinder(listener != null ? (HwPlayerListener.Stub) listener
                            : null);
                    if (!remote.transact(9, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterListener(int deviceId, HwPlayerListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    // Uses the same binder encoding as registerListener, with the same
                    // ClassCastException rule, but under code 8.
                    data.writeStrongBinder(listener != null ? (HwPlayerListener.Stub) listener
                            : null);
                    if (!remote.transact(8, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isMuted(int deviceId) throws RemoteException {
                boolean isMuted = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    // An extra int 1 follows the device id, so the request carries two ints under
                    // code 27.
                    data.writeInt(1);
                    if (!remote.transact(27, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    isMuted = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return isMuted;
            }

            @Override
            public final boolean setProjectionMode(EProjectionMode projectionMode)
                    throws RemoteException {
                boolean projectionMode_ret = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The request holds an int 0, then a presence flag, then the mode. For a
                    // non-null mode the stream is 0, 1 and the fields written by writeToParcel;
                    // for null it is just 0, 0.
                    data.writeInt(0);
                    if (projectionMode != null) {
                        data.writeInt(1);
                        projectionMode.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!remote.transact(65, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    projectionMode_ret = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return projectionMode_ret;
            }

            @Override
            public final boolean isCastConnected(EProjectionMode projectionMode) throws RemoteException {
                boolean connected = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same layout as setProjectionMode: a presence flag, then the mode.
                    if (projectionMode != null) {
                        data.writeInt(1);
                        projectionMode.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sent under code 66. Unlike setProjectionMode, no int 0 is written ahead of
                    // the presence flag.
                    if (!remote.transact(66, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    connected = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return connected;
            }

            @Override
            public final boolean isPaused(int deviceId) throws RemoteException {
                boolean isPaused = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    if (!remote.transact(32, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    isPaused = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return isPaused;
            }

            /**
             * The string is read inside try before finally recycles the reply, so the returned
             * value is already detached from the parcel. It is null when the service wrote a null
             * string.
             */
            @Override
            public final String getItemName(int deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    if (!remote.transact(31, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean updateRate(int deviceId, int sendInterval) throws RemoteException {
                boolean updateRate = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    data.writeInt(sendInterval);
                    if (!remote.transact(48, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    updateRate = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return updateRate;
            }

            @Override
            public final int getState() throws RemoteException {
                int getState = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (!remote.transact(37, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    getState = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return getState;
            }

            @Override
            public final boolean isStarted(int deviceId) throws RemoteException {
                boolean isStarted = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(deviceId);
                    if (!remote.transact(33, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    isStarted = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return isStarted;
            }

            @Override
            public final boolean showDialog(DialogInfo dlgInfo) throws RemoteException {
                boolean showDialog = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(1);
                    dlgInfo.writeToParcel(data, 0);
                    if (!remote.transact(70, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    showDialog = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return showDialog;
            }

            @Override
            public final boolean isSupported(int feature) throws RemoteException {
                boolean isSupported = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(feature);
                    data.writeInt(0);
                    if (!remote.transact(26, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    isSupported = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return isSupported;
            }

            @Override
            public final String encodeConfig(ConfigInfo config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(1);
                    config.writeToParcel(data, 0);
                    boolean status = remote.transact(68, data, reply, DEFAULT_CODE);
                    if (!status) {
                        int defaultCode = AidlHwPlayerManager.Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setParameter(String key, String value) throws RemoteException {
                boolean returnValue = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeString(key);
                    data.writeString(value);
                    boolean status = remote.transact(67, data, reply, DEFAULT_CODE);
                    if (!status) {
                        int defaultCode = AidlHwPlayerManager.Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    returnValue = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            /**
             * Sends deviceId under the given code and returns the boolean the service replies with.
             */
            private boolean transactIntForBoolean(int code, int value) throws RemoteException {
                // The single int sent is whatever the caller passes. For setUsingCapability that
                // is a capability value, not a device id. The request carries only the token and
                // that one int, and the reply is decoded with the nonzero-is-true rule.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(value);
                    if (!remote.transact(code, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Sends deviceId under the given code; the reply carries no value.
             */
            private void transactInt(int code, int value) throws RemoteException {
                // Returns once readException finds no remote exception. Nothing else is read from
                // the reply, so callers learn only whether the call threw.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(value);
                    if (!remote.transact(code, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isConnected(int deviceId) throws RemoteException {
                // Code 34, with the same request and reply layout as isPlaying; only the
                // transaction code differs.
                return transactIntForBoolean(34, deviceId);
            }

            @Override
            public final boolean isDisplayConnecting(int deviceId) throws RemoteException {
                // Code 35, using the same single-int, boolean-reply helper.
                return transactIntForBoolean(35, deviceId);
            }

            @Override
            public final void startScanDevice(int deviceId) throws RemoteException {
                // startScanDevice, stopScanDevice and disconnectDevice send just the device id,
                // under codes 52, 53 and 54, and expect no result.
                transactInt(52, deviceId);
            }

            @Override
            public final void stopScanDevice(int deviceId) throws RemoteException {
                transactInt(53, deviceId);
            }

            @Override
            public final void disconnectDevice(int deviceId) throws RemoteException {
                transactInt(54, deviceId);
            }

            @Override
            public final boolean setUsingCapability(int capability) throws RemoteException {
                // Code 69, with the capability as the only int in the request.
                return transactIntForBoolean(69, capability);
            }

            @Override
            public final boolean connect(ConnectInfo connInfo) throws RemoteException {
                boolean connect = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    data.writeInt(1);
                    connInfo.writeToParcel(data, 0);
                    if (!remote.transact(51, data, reply, DEFAULT_CODE)) {
                        int defaultCode = Stub.DEFAULT_CODE;
                    }
                    reply.readException();
                    connect = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return connect;
            }
        }
    }

}
