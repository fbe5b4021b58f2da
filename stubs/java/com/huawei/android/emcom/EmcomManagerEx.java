// Stand-in for the vendor framework class com.huawei.android.emcom.EmcomManagerEx (not available off the phone): the system's connection manager; keeps the callbacks handed in, has no connected device.
package com.huawei.android.emcom;

import android.emcom.IConnectCallback;
import android.emcom.IHandoffServiceCallback;
import android.emcom.IOnehopCallback;
import android.emcom.OnehopSendDataPara;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmcomManagerEx {
    private static final EmcomManagerEx INSTANCE = new EmcomManagerEx();

    /** The app's handoff service callback, set by notifyHandoffServiceStart. */
    public volatile IHandoffServiceCallback handoffServiceCallback;

    /** Disconnect callbacks by "deviceId/serviceName". */
    public final Map<String, IConnectCallback> connectCallbacks = new ConcurrentHashMap<>();

    /** One-hop callbacks by module name, set by onehopRegisterModule. */
    public final Map<String, IOnehopCallback> onehopCallbacks = new ConcurrentHashMap<>();

    public static EmcomManagerEx getInstance() {
        return INSTANCE;
    }

    public int notifyHandoffServiceStart(IHandoffServiceCallback callback) {
        handoffServiceCallback = callback;
        return 0;
    }

    public int notifyHandoffServiceStop() {
        handoffServiceCallback = null;
        return 0;
    }

    /** The last data event handed to the system: its package and JSON, as the system would receive them. */
    public volatile String lastDataEventPackage;
    public volatile String lastDataEvent;

    public void notifyHandoffDataEvent(String packageName, String dataEvent) {
        lastDataEventPackage = packageName;
        lastDataEvent = dataEvent;
    }

    public int registerDeviceConnectManagerCb(String deviceId, String serviceName, IConnectCallback callback) {
        return keep(deviceId, serviceName, callback);
    }

    public int unRegisterDeviceConnectManagerCb(String deviceId, String serviceName) {
        return connectCallbacks.remove(deviceId + "/" + serviceName) != null ? 0 : -1;
    }

    public int registerDeviceStateManagerCb(String deviceId, String serviceName, IConnectCallback callback) {
        return keep(deviceId, serviceName, callback);
    }

    public int unRegisterDeviceStateManagerCb(String deviceId, String serviceName) {
        return connectCallbacks.remove(deviceId + "/" + serviceName) != null ? 0 : -1;
    }

    public void notifyConnectStateChanged(String deviceId, String serviceName, int state) {
    }

    public void notifyDeviceConnectState(String deviceId, String serviceName, String state) {
    }

    /** Disconnects the system's current device of a service; there is none here. */
    public int disconnectCurrentDevice(String deviceId, String serviceType) {
        return -1;
    }

    public void reportCommunicationRadarInfo(JSONObject info, String extra) {
    }

    public int onehopRegisterModule(String moduleName, IOnehopCallback callback) {
        if (moduleName == null || callback == null) {
            return -1;
        }
        onehopCallbacks.put(moduleName, callback);
        return 0;
    }

    public int onehopUnregisterModule(String moduleName) {
        return moduleName != null && onehopCallbacks.remove(moduleName) != null ? 0 : -1;
    }

    /** Starts looking for one-hop devices; none are in reach, so the device list never changes. */
    public int onehopStartDeviceFind(String moduleName, boolean isTrusted) {
        return 0;
    }

    /** Connects a one-hop device; fails as no such device is in reach. */
    public int onehopConnectDevice(String deviceId, String moduleName, int priority, String reservedInfo) {
        return -1;
    }

    /** Disconnects a one-hop device; fails as none is connected. */
    public int onehopDisconnectDevice(String deviceId, String moduleName, int priority, String reservedInfo) {
        return -1;
    }

    /** Sends data to a one-hop device; fails as none is connected. */
    public int onehopSendData(OnehopSendDataPara data) {
        return -1;
    }

    private int keep(String deviceId, String serviceName, IConnectCallback callback) {
        if (deviceId == null || serviceName == null || callback == null) {
            return -1;
        }
        connectCallbacks.put(deviceId + "/" + serviceName, callback);
        return 0;
    }
}
