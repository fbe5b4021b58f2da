// Stand-in for the vendor DMSDP SDK's adapter proxy (not available off the phone): the DMSDP service cannot be bound, so the bind callback is kept but never called, and every request fails with -1.
package com.huawei.dmsdpsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmsdpAdapterProxy {
    /** The callback of the last createInstance call. */
    public static AdapterBindCallback pendingCallback;

    public static void createInstance(Context context, AdapterBindCallback callback) {
        pendingCallback = callback;
    }

    /** Device listeners by business id, kept as handed in. */
    public final Map<Integer, DeviceEventListener> deviceListeners = new ConcurrentHashMap<>();

    public int registerDeviceListener(int businessId, DeviceEventListener listener) {
        if (listener != null) {
            deviceListeners.put(businessId, listener);
        }
        return -1;
    }

    public int connectDevice(int businessId, int deviceType, DMSDPDevice device) {
        return -1;
    }

    public int disconnectDevice(int businessId, int deviceType, DMSDPDevice device) {
        return -1;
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
        return -1;
    }

    public int unregisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        dataListeners.remove(businessId + "/" + dataType);
        return -1;
    }

    public int switchModem(String deviceId, int mode) {
        return -1;
    }
}
