// Stand-in for the phone's device manager (authentication) system service (not available off the phone): init, authenticate a peer, local device info
package com.huawei.hwdevicemanager;

import android.content.Context;
import android.os.Bundle;

import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

public class DeviceManager {
    /** Failure code for a request about a peer that is not there. */
    private static final int ERROR_NO_DEVICE = -1;
    /** Failure code: the device manager service is not on this host. */
    private static final int ERROR_NO_SERVICE = -2;

    private static volatile DeviceManager instance;

    public final Context context;
    /** Kept so a run can drive the callbacks. */
    public IInitCallback initCallback;
    public IAuthenticateListener authenticateListener;
    public IAuthenticationInfoListener authenticationInfoListener;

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

    /** The service is not on this host: init fails at once. */
    public int initDeviceManager(String packageName, IInitCallback callback) {
        this.initCallback = callback;
        return ERROR_NO_SERVICE;
    }

    public int unInitDeviceManager(String packageName, IInitCallback callback) {
        this.initCallback = null;
        return 0;
    }

    /** No peer to authenticate: fails. */
    public int authenticateDevice(String packageName, Bundle params, IAuthenticateListener listener) {
        this.authenticateListener = listener;
        return ERROR_NO_DEVICE;
    }

    public int unAuthenticateDevice(String deviceId, String packageName) {
        return ERROR_NO_DEVICE;
    }

    public int checkAuthentication(Bundle params, IAuthenticationInfoListener listener) {
        this.authenticationInfoListener = listener;
        return ERROR_NO_DEVICE;
    }

    /** No local device identity is available off the phone. */
    public DeviceBasicInfo getLocalDeviceInfo() {
        return null;
    }
}
