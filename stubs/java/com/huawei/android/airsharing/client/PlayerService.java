// Stand-in for the phone's cast player service (package com.huawei.android.airsharing, the binder PlayerClient binds; not available off the phone): keeps the listeners, scan, connect request, dialog answer and settings the app hands it and answers from them; a run plays the TV by calling the listeners back through onEvent / onEventHandle / onProjectionDeviceUpdate, which cross the binder as the service's calls do.
package com.huawei.android.airsharing.client;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PlayerService extends AidlHwPlayerManager.Stub {
    /** Listener binders by client id, as registered. */
    public final Map<Integer, IBinder> listeners = new ConcurrentHashMap<>();

    public final Map<String, String> parameters = new ConcurrentHashMap<>();

    public final Map<Integer, String> aliases = new ConcurrentHashMap<>();

    public int capability;

    public boolean scanning;

    public EProjectionMode projectionMode;

    public ConfigInfo configInfo;

    /** The last connect request; null when none is pending or connected. */
    public ConnectInfo connectInfo;

    /** The user's last answer to a cast dialog. */
    public DialogInfo dialogInfo;

    /** The device the listeners were last told is connected (3003); cleared by 3005 or a disconnect. */
    public String connectedDeviceId;

    public PlayerService() {
        attachInterface(this, "com.huawei.android.airsharing.client.IAidlHwPlayerManager");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Registers the listener and, as the service does, answers it with the subscribe result once the call returns. */
    @Override
    public void registerListener(int clientId, HwPlayerListener listener) {
        listeners.put(clientId, listener.asBinder());
        new Handler(Looper.getMainLooper()).post(() -> onEvent(2010, "EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS"));
    }

    @Override
    public void unregisterListener(int clientId, HwPlayerListener listener) {
        listeners.remove(clientId);
    }

    /** Sends an event id and its text to every listener. */
    public void onEvent(int eventId, String data) {
        send(HwPlayerListener.Stub.TRANSACTION_ON_EVENT, parcel -> {
            parcel.writeInt(eventId);
            parcel.writeString(data);
        });
    }

    /** Sends an event object to every listener. */
    public void onEventHandle(Event event) {
        send(HwPlayerListener.Stub.TRANSACTION_ON_EVENT_HANDLE, parcel -> parcel.writeParcelable(event, 0));
    }

    /** Sends a device update to every listener. */
    public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
        if (eventId == 3003) {
            connectedDeviceId = device.d;
        } else if (eventId == 3005) {
            connectedDeviceId = null;
            connectInfo = null;
        }
        send(HwPlayerListener.Stub.TRANSACTION_ON_PROJECTION_DEVICE_UPDATE, parcel -> {
            parcel.writeInt(eventId);
            parcel.writeParcelable(device, 0);
        });
    }

    private void send(int code, Consumer<Parcel> arguments) {
        for (IBinder listener : listeners.values()) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(HwPlayerListener.Stub.DESCRIPTOR);
                arguments.accept(data);
                listener.transact(code, data, reply, 0);
                reply.readException();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    @Override
    public boolean connect(ConnectInfo info) {
        connectInfo = info;
        return true;
    }

    @Override
    public boolean showDialog(DialogInfo info) {
        dialogInfo = info;
        return true;
    }

    @Override
    public void setDeviceAlias(int clientId, String alias) {
        aliases.put(clientId, alias);
    }

    @Override
    public boolean isMuted(int clientId) {
        return false;
    }

    @Override
    public boolean setProjectionMode(EProjectionMode mode) {
        projectionMode = mode;
        return true;
    }

    @Override
    public boolean isCastConnected(EProjectionMode mode) {
        return connectedDeviceId != null;
    }

    @Override
    public boolean updateRate(int clientId, int sendInterval) {
        return false;
    }

    @Override
    public boolean isPlaying(int clientId) {
        return false;
    }

    @Override
    public boolean isPaused(int clientId) {
        return false;
    }

    @Override
    public String getItemName(int clientId) {
        return null;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean isSupported(int feature) {
        return false;
    }

    @Override
    public boolean isStarted(int clientId) {
        return false;
    }

    @Override
    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /** Keeps the config; the device id comes back as handed in. */
    @Override
    public String encodeConfig(ConfigInfo config) {
        configInfo = config;
        return config.key;
    }

    @Override
    public boolean isConnected(int clientId) {
        return connectedDeviceId != null;
    }

    @Override
    public boolean isDisplayConnecting(int clientId) {
        return connectInfo != null && connectedDeviceId == null;
    }

    @Override
    public void startScanDevice(int clientId) {
        scanning = true;
    }

    @Override
    public void stopScanDevice(int clientId) {
        scanning = false;
    }

    @Override
    public void disconnectDevice(int clientId) {
        connectInfo = null;
        connectedDeviceId = null;
    }

    @Override
    public boolean setUsingCapability(int value) {
        capability = value;
        return true;
    }
}
