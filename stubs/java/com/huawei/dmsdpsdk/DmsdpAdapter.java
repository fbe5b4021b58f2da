// Stand-in for the vendor DMSDP SDK's collaboration adapter (not available off the phone): no adapter instance is ever handed out and, were one used, every device or service request fails with -1; listeners handed in are kept.
package com.huawei.dmsdpsdk;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DmsdpAdapter {
    public interface AdapterCallback {
        void onAdapterGet(DmsdpAdapter adapter);

        void onBinderDied();
    }

    public static final Object lock = new Object();

    public static final Object LOCK = lock;

    /** The bound adapter; none off the phone. */
    public static DmsdpAdapter instance;

    public static AdapterCallback callback;

    public static final DeviceAdapter.ServiceCallback serviceCallback = new DeviceAdapter.ServiceCallback() {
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

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        return -1;
    }

    public int unregisterDeviceListener(DeviceEventListener listener) {
        deviceListeners.remove(listener);
        return 0;
    }

    public void release() {
        deviceListeners.clear();
    }
}
