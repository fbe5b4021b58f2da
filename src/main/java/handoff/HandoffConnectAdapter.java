package handoff;

import android.emcom.IConnectCallback;
import android.util.Log;

import com.huawei.android.emcom.EmcomManagerEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * Reports the connection state of collaboration devices to the system's connection manager.
 * Devices are kept in connections under the caller's key (a MAC address or token) together with
 * their system device id and service type; the map is guarded by this adapter. A state change
 * goes out as a JSON string with deviceId, deviceType, devName, connectType, processState and
 * errorCode, plus the fields subclasses add.
 */
public abstract class HandoffConnectAdapter {
    private static final String TAG = "Handoff-ConnectAdapter";

    /**
     * Handed to the system with each registered device; the system calls it to disconnect.
     */
    public IConnectCallback callback;

    public final Map<String, DeviceInfo2> connections = new HashMap<>();

    public DeviceInfo2 currentDevice;

    public String currentKey;

    public int connectState = 0;

    /**
     * One device as reported to the system. deviceId is filled in when the device is saved.
     */
    public static final class DeviceInfo2 {
        public String deviceId;
        public String connectType;
        public String deviceType;
        public String serviceType;
        public String devName;

        @Override
        public String toString() {
            return "DeviceInfo{connectType=" + connectType + ", deviceType=" + deviceType + ", serviceType="
                    + serviceType + "}";
        }
    }

    public abstract void onDeviceStateChanged(int state, int errorCode, String key);

    public void putExtraFields(JSONObject jsonObject) {
    }

    public void putTransferFields(JSONObject jsonObject) {
    }

    /**
     * Stores the device under key with deviceId as its system id and returns the key.
     */
    public final synchronized String saveDevice(String deviceId, String key, DeviceInfo2 info) {
        info.deviceId = deviceId;
        this.connections.put(key, info);
        return key;
    }

    public final synchronized String getDeviceId(String key) {
        DeviceInfo2 info = this.connections.get(key);
        return info == null ? null : info.deviceId;
    }

    public final void registerDeviceStateCallback(String key, String serviceType, IConnectCallback connectCallback) {
        String deviceId = getDeviceId(key);
        try {
            int result = EmcomManagerEx.getInstance().registerDeviceStateManagerCb(deviceId, serviceType, connectCallback);
            LogUtils.logInfo(TAG, "registerDeviceStateManagerCb " + serviceType + " result:" + result);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx registerDeviceStateManagerCb is not exist.");
        }
    }

    public final void updateDeviceId(String key) {
        this.currentKey = key;
    }

    /**
     * Sends the state of the device saved under key. State 0 (disconnected) also unregisters the
     * device and forgets it.
     */
    public final void notifyDeviceConnectState(int state, int errorCode, String key) {
        DeviceInfo2 info;
        synchronized (this) {
            info = key == null ? null : this.connections.get(key);
        }
        if (info == null) {
            Log.w(TAG, "notifyDeviceConnectState: device not registered");
            return;
        }
        LogUtils.logInfo(TAG, "notifyDeviceConnectState state:" + state + " errorCode:" + errorCode);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", info.deviceId);
            jsonObject.put("deviceType", info.deviceType);
            jsonObject.put("devName", info.devName);
            jsonObject.put("connectType", info.connectType);
            jsonObject.put("processState", state);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("eventTime", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "notifyDeviceConnectState: jsonObject put exception");
        }
        putExtraFields(jsonObject);
        putTransferFields(jsonObject);
        this.connectState = state;
        try {
            EmcomManagerEx manager = EmcomManagerEx.getInstance();
            manager.notifyDeviceConnectState(info.deviceId, info.serviceType, jsonObject.toString());
            if (state == 0) {
                manager.unRegisterDeviceStateManagerCb(info.deviceId, info.serviceType);
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx notifyDeviceConnectState is not exist.");
        }
        if (state == 0) {
            synchronized (this) {
                this.connections.remove(key);
            }
        }
    }

    /**
     * Forgets the device saved under key and drops its registration with the system.
     */
    public final void clearDevice(String key) {
        DeviceInfo2 info;
        synchronized (this) {
            info = key == null ? null : this.connections.remove(key);
        }
        if (info == null) {
            return;
        }
        try {
            EmcomManagerEx.getInstance().unRegisterDeviceStateManagerCb(info.deviceId, info.serviceType);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx unRegisterDeviceStateManagerCb is not exist.");
        }
    }

    /**
     * True while the last reported state is 1 (connecting).
     */
    public final boolean isConnecting() {
        return this.connectState == 1;
    }

    /**
     * True while the last reported state is 2 (connected).
     */
    public final boolean isConnected() {
        return this.connectState == 2;
    }
}
