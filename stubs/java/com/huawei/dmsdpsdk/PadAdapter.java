// Stand-in for the vendor DMSDP SDK's pad adapter (not available off the phone): initialize keeps the callback but no adapter is ever handed out; were one used, service requests and data sends fail with -1. Listeners handed in are kept.
package com.huawei.dmsdpsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PadAdapter {
    public interface Callback {
        default void onAdapterGet(PadAdapter adapter) {
        }

        default void onReady(PadAdapter adapter) {
        }

        default void onBinderDied() {
        }
    }

    public static final Object LOCK = new Object();

    public static Callback callback;

    public static DmsdpAdapterProxy dmsdpAdapter;

    public final Map<Integer, DataListener> dataListeners = new ConcurrentHashMap<>();

    public static void initialize(Context context, Callback adapterCallback) {
        synchronized (LOCK) {
            callback = adapterCallback;
        }
    }

    public static void release() {
        synchronized (LOCK) {
            callback = null;
        }
    }

    public int startService(DMSDPDeviceService service) {
        return -1;
    }

    public int stopService(DMSDPDeviceService service) {
        return -1;
    }

    public int startDeviceService(DMSDPDeviceService service) {
        return -1;
    }

    public int stopDeviceService(DMSDPDeviceService service) {
        return -1;
    }

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        return -1;
    }

    public int registerDataListener(DMSDPDevice device, int dataType, DataListener listener) {
        if (listener != null) {
            dataListeners.put(dataType, listener);
        }
        return 0;
    }

    public int unRegisterDataListener(DMSDPDevice device, int dataType) {
        dataListeners.remove(dataType);
        return 0;
    }
}
