// Stand-in for the vendor DMSDP SDK's PC adapter (not available off the phone): the adapter DmsdpAdapterProxy.createInstance hands out; keeps and accepts (0) the device services started and the data sent to a device, so a run sees what reaches the peer. Listeners handed in are kept.
package com.huawei.dmsdpsdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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

    /** The device services started, by service id. */
    public final Map<String, DMSDPDeviceService> startedServices = new ConcurrentHashMap<>();

    public int startDeviceService(DMSDPDeviceService service) {
        startedServices.put(service.c, service);
        return 0;
    }

    public int stopDeviceService(DMSDPDeviceService service) {
        startedServices.remove(service.c);
        return 0;
    }

    /** The data sent, by device id and data type ("id/type"), in order. */
    public final Map<String, List<byte[]>> sentData = new ConcurrentHashMap<>();

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        sentData.computeIfAbsent(device.a + "/" + dataType, key -> new CopyOnWriteArrayList<>()).add(data);
        return 0;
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
