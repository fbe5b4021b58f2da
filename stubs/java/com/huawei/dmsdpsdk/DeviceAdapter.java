// Stand-in for the vendor DMSDP SDK's device adapter (not available off the phone): the DMSDP service is absent, so the adapter is never created and every device request fails with -1; listeners handed in are kept.
package com.huawei.dmsdpsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceAdapter {
    /** Told when the adapter is bound; never, off the phone. */
    public interface ServiceCallback {
    }

    public static final Map<Integer, DeviceEventListener> deviceListeners = new ConcurrentHashMap<>();

    public static void createInstance(Context context, ServiceCallback callback) {
    }

    public int startDiscover(DiscoverListenerBase listener) {
        return -1;
    }

    public int registerDeviceListener(int businessId, DeviceEventListener listener) {
        if (listener != null) {
            deviceListeners.put(businessId, listener);
        }
        return 0;
    }

    public int connectDevice(int businessId, int deviceType, DMSDPDevice device) {
        return -1;
    }

    public int disconnectDevice(int businessId, int deviceType, DMSDPDevice device) {
        return -1;
    }
}
