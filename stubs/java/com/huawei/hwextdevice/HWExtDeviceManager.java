// Stand-in for the phone's external device (motion sensor) system service (not available off the phone): motion device manager
package com.huawei.hwextdevice;

import android.content.Context;

public final class HWExtDeviceManager {
    private static volatile HWExtDeviceManager instance;

    public final Context context;

    private HWExtDeviceManager(Context context) {
        this.context = context;
    }

    public static HWExtDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HWExtDeviceManager.class) {
                if (instance == null) {
                    instance = new HWExtDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /** Listeners handed in, kept as given; no motion device reports here. */
    public final java.util.List<HWExtDeviceEventListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Keeps the listener; false: there is no motion device off the phone. */
    public boolean registerDeviceListener(HWExtDeviceEventListener listener, com.huawei.hwextdevice.devices.HWExtMotion device,
            android.os.Handler handler) {
        if (listener != null) {
            listeners.add(listener);
        }
        return false;
    }

    public void unregisterDeviceListener(HWExtDeviceEventListener listener, com.huawei.hwextdevice.devices.HWExtMotion device) {
        listeners.remove(listener);
    }
}
