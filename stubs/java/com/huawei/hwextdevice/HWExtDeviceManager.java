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
}
