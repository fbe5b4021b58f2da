// Stand-in for the vendor DMSDP SDK's device adapter (not available off the phone): createInstance hands a new adapter to the service callback; it keeps the discover listener, device listeners and connect requests handed to it and accepts them (0), so a run plays the TV by calling the kept listeners back.
package com.huawei.dmsdpsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceAdapter {
    /** Told when the adapter is bound. */
    public interface ServiceCallback {
        default void onConnect(DeviceAdapter adapter) {
        }
    }

    public static final Map<Integer, DeviceEventListener> deviceListeners = new ConcurrentHashMap<>();

    /** The listener of the running discovery; null when none runs. */
    public DiscoverListenerBase discoverListener;

    /** Devices asked to connect, by device id. */
    public final Map<String, DMSDPDevice> connectedDevices = new ConcurrentHashMap<>();

    public static void createInstance(Context context, ServiceCallback callback) {
        callback.onConnect(new DeviceAdapter());
    }

    public int startDiscover(DiscoverListenerBase listener) {
        discoverListener = listener;
        return 0;
    }

    public int registerDeviceListener(int businessId, DeviceEventListener listener) {
        if (listener != null) {
            deviceListeners.put(businessId, listener);
        }
        return 0;
    }

    public int connectDevice(int businessId, int deviceType, DMSDPDevice device) {
        connectedDevices.put(device.a, device);
        return 0;
    }

    public int disconnectDevice(int businessId, int deviceType, DMSDPDevice device) {
        connectedDevices.remove(device.a);
        return 0;
    }
}
