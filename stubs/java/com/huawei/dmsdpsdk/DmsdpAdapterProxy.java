// Stand-in for the vendor DMSDP SDK's adapter proxy (not available off the phone): createInstance binds at once, handing the caller a PC adapter over a new proxy; device and data listeners and connect requests handed to it are kept and accepted (0), so a run plays the peer by calling the kept listeners back; other requests fail with -1.
package com.huawei.dmsdpsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmsdpAdapterProxy {
    /** The callback of the last createInstance call. */
    public static AdapterBindCallback pendingCallback;

    public static void createInstance(Context context, AdapterBindCallback callback) {
        pendingCallback = callback;
        synchronized (PcAdapter.LOCK) {
            PcAdapter.sDmsdpAdapter = new DmsdpAdapterProxy();
            PcAdapter.sInstance = new PcAdapter();
        }
        callback.callback.onAdapterGet(PcAdapter.sInstance);
    }

    /** Device listeners by business id, kept as handed in. */
    public final Map<Integer, DeviceEventListener> deviceListeners = new ConcurrentHashMap<>();

    public int registerDeviceListener(int businessId, DeviceEventListener listener) {
        if (listener != null) {
            deviceListeners.put(businessId, listener);
        }
        return 0;
    }

    /** Devices asked to connect, by device id. */
    public final Map<String, DMSDPDevice> connectedDevices = new ConcurrentHashMap<>();

    public int connectDevice(int businessId, int deviceType, DMSDPDevice device) {
        connectedDevices.put(device.a, device);
        return 0;
    }

    public int disconnectDevice(int businessId, int deviceType, DMSDPDevice device) {
        connectedDevices.remove(device.a);
        return 0;
    }

    public int updateDeviceState(int businessId, int deviceType, DMSDPDevice device) {
        return -1;
    }

    public int updateDeviceService(int businessId, DMSDPDeviceService service, int action, Map<String, Object> parameters) {
        return -1;
    }

    /** Data listeners by business id and data type, kept as handed in. */
    public final Map<String, DataListener> dataListeners = new ConcurrentHashMap<>();

    public int registerDataListener(int businessId, DMSDPDevice device, int dataType, DataListener listener) {
        if (listener != null) {
            dataListeners.put(businessId + "/" + dataType, listener);
        }
        return 0;
    }

    public int unregisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        dataListeners.remove(businessId + "/" + dataType);
        return 0;
    }

    public int switchModem(String deviceId, int mode) {
        return -1;
    }
}
