// Stand-in for the phone's device manager (authentication) system service (not available off the phone): init, authenticate a peer, local device info
package com.huawei.hwdevicemanager;

import android.content.Context;
import android.os.Bundle;

import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
    private static volatile DeviceManager instance;

    public final Context context;
    /** What the app handed it, kept so a run can play the peer by calling the listeners back. */
    public IInitCallback initCallback;
    public IAuthenticateListener authenticateListener;
    public IAuthenticationInfoListener authenticationInfoListener;
    public final List<Bundle> authenticateRequests = new CopyOnWriteArrayList<>();
    public final List<Bundle> checkRequests = new CopyOnWriteArrayList<>();
    public final List<String> unAuthenticatedDevices = new CopyOnWriteArrayList<>();
    /** The local device identity; none until a run sets one. */
    public DeviceBasicInfo localDeviceInfo;

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** The service comes up at once: the callback hears success. */
    public int initDeviceManager(String packageName, IInitCallback callback) {
        this.initCallback = callback;
        callback.onInitDone(0);
        return 0;
    }

    public int unInitDeviceManager(String packageName, IInitCallback callback) {
        this.initCallback = null;
        return 0;
    }

    /** The request is taken; the peer's answer comes through the kept listener. */
    public int authenticateDevice(String packageName, Bundle params, IAuthenticateListener listener) {
        this.authenticateListener = listener;
        authenticateRequests.add(params);
        return 0;
    }

    public int unAuthenticateDevice(String deviceId, String packageName) {
        unAuthenticatedDevices.add(deviceId);
        return 0;
    }

    /** The check is taken; its result comes through the kept listener. */
    public int checkAuthentication(Bundle params, IAuthenticationInfoListener listener) {
        this.authenticationInfoListener = listener;
        checkRequests.add(params);
        return 0;
    }

    public DeviceBasicInfo getLocalDeviceInfo() {
        return localDeviceInfo;
    }
}
