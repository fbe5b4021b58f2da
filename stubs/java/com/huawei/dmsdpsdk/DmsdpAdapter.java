// Stand-in for the vendor DMSDP SDK's collaboration adapter (not available off the phone): once the device adapter is bound, the instance wrapping it is handed to the callback; data sent to a device is kept and accepted (0), service requests fail with -1 (no media services); listeners handed in are kept.
package com.huawei.dmsdpsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DmsdpAdapter {
    public interface AdapterCallback {
        void onAdapterGet(DmsdpAdapter adapter);

        void onBinderDied();
    }

    public static final Object lock = new Object();

    public static final Object LOCK = lock;

    /** The bound adapter. */
    public static DmsdpAdapter instance;

    public static AdapterCallback callback;

    public static final DeviceAdapter.ServiceCallback serviceCallback = new DeviceAdapter.ServiceCallback() {
        @Override
        public void onConnect(DeviceAdapter adapter) {
            synchronized (lock) {
                instance = new DmsdpAdapter();
                instance.deviceAdapter = adapter;
                instance.mService = new DmsdpServiceProxy(adapter);
                if (callback != null) {
                    callback.onAdapterGet(instance);
                }
            }
        }
    };

    public DeviceAdapter deviceAdapter;

    public DmsdpServiceProxy mService;

    public final CopyOnWriteArrayList<DeviceEventListener> deviceListeners = new CopyOnWriteArrayList<>();

    public int getDeviceType(DMSDPDevice device) {
        return device == null ? -1 : device.b;
    }

    public int requestDeviceService(DMSDPDevice device, int serviceType) {
        return -1;
    }

    public int startDeviceService(DMSDPDeviceService service, int type) {
        return -1;
    }

    public int stopDeviceService(DMSDPDeviceService service, int type) {
        return -1;
    }

    public int updateDeviceService(DMSDPDeviceService service) {
        return -1;
    }

    public int updateDeviceService(DMSDPDeviceService service, Map<String, Object> parameters) {
        return -1;
    }

    public int updateVirtualCamera(DMSDPDevice device, Map<String, Object> parameters) {
        return -1;
    }

    /** The last data sent, by data type. */
    public final Map<Integer, byte[]> sentData = new ConcurrentHashMap<>();

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        sentData.put(dataType, data);
        return 0;
    }

    public int unregisterDeviceListener(DeviceEventListener listener) {
        deviceListeners.remove(listener);
        return 0;
    }

    public void release() {
        deviceListeners.clear();
    }
}
