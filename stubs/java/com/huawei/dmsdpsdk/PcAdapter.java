// Stand-in for the vendor DMSDP SDK's PC adapter (not available off the phone): the adapter DmsdpAdapterProxy.createInstance hands out; service requests and data sends fail with -1. Listeners handed in are kept.
package com.huawei.dmsdpsdk;

import java.util.concurrent.CopyOnWriteArrayList;

public class PcAdapter {
    public interface AdapterCallback {
        void onAdapterGet(PcAdapter adapter);

        void onBinderDied();
    }

    public static final Object LOCK = new Object();

    public static final Object adapterLock = LOCK;

    /** The bound adapter. */
    public static PcAdapter sInstance;

    public static AdapterCallback sCallback;

    public static DmsdpAdapterProxy sDmsdpAdapter;

    public static DeviceServiceAdapter dmsdpAdapter;

    public final CopyOnWriteArrayList<DeviceEventListener> deviceListeners = new CopyOnWriteArrayList<>();

    public int startDeviceService(DMSDPDeviceService service) {
        return -1;
    }

    public int stopDeviceService(DMSDPDeviceService service) {
        return -1;
    }

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        return -1;
    }

    public int unregisterDeviceListener(DeviceEventListener listener) {
        deviceListeners.remove(listener);
        return 0;
    }

    public static void release() {
        releaseAdapter();
    }

    public static void releaseAdapter() {
        synchronized (LOCK) {
            sInstance = null;
            sCallback = null;
        }
    }
}
