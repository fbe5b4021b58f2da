/*
 * Bridges native code and Java channel callbacks. A single shared instance holds the registered
 * IDataHandleCallback list, sends outgoing data to each callback, and reports the active scenarios
 * and whether this device is a tablet. Incoming data and connection changes go the other way: the
 * public on-methods pass them straight into the matching native methods.
 */
package com.huawei.naturalbase.jni;

import app.handoff2.TextHelper;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.naturalbase.service.IDataHandleCallback;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.handoff11.AppLogger;

/**
 * native call java callback
 */
public class NaturalBaseTransport {
    private static final String TAG = "NaturalBaseTransport";

    public static NaturalBaseTransport instance;

    public static final Object lock = new Object();

    /**
     * Callbacks are read only through toArray snapshots, so a registration during a loop does not
     * disturb the loop in progress.
     */
    public List<IDataHandleCallback> callbacks = TextHelper.synchronizedArrayList();

    /**
     * Creates the instance lazily under lock, so concurrent first calls all receive the same
     * object.
     */
    public static synchronized NaturalBaseTransport getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NaturalBaseTransport();
            }
            return instance;
        }
    }

    private boolean sendData(byte[] data, int dataType, String peerUdid) {
        AppLogger.log(peerUdid);
        boolean sendSuccess = false;
        // A copy: a channel starting on its own thread registers its callback while data goes out.
        for (IDataHandleCallback callback : callbacks.toArray(new IDataHandleCallback[0])) {
            // The callback is called before sendSuccess is tested, so every callback gets the data
            // even after one has succeeded. The result is true if any callback returned true.
            if (callback.sendData(data, dataType, peerUdid) || sendSuccess) {
                sendSuccess = true;
            }
        }
        return sendSuccess;
    }

    /*
     * 获取当前活跃scenario列表，用“-”隔开
     */
    public final String getScenarios() {
        if (callbacks.size() > 0) {
            String scenarios = "";
            Iterator iterator = Arrays.asList(callbacks.toArray(new IDataHandleCallback[0])).iterator();
            while (iterator.hasNext()) {
                IDataHandleCallback callback = (IDataHandleCallback) iterator.next();
                if (!TextUtils.isEmpty(callback.getScenario())) {
                    scenarios = TextHelper.startBuilder(scenarios).append(callback.getScenario()).append("-").toString();
                }
            }

            // Each non-empty scenario is appended with a trailing dash. For scenarios a and b the
            // string becomes a-b-, and cutting the last character gives a-b. If callbacks exist
            // but none has a scenario, the empty string is returned rather than unknown.
            return scenarios.length() > 0 ? scenarios.substring(0, scenarios.length() - 1) : scenarios;
        } else {
            return "unknown";
        }

    }

    //判断接收端是否为平板
    public boolean isSink() {
        String wearType = SystemPropertiesEx.get("ro.build.characteristics","");
        if (wearType == null) {
            Log.w(TAG, "isSink getRunningDeviceType: deviceTypeStr is null");
            return false;
        }
        // Only the exact value tablet counts; the empty default and any other characteristic give
        // false.
        if (wearType.equals("tablet")){
            return true;
        }
        return false;
    }

    public final void onReceiverData(byte[] data, int dataType) {
        receiverCallback(data, dataType);
    }

    public final void onConnectStatus(boolean isOnline, String peerUdid) {
        connectStatusCallback(isOnline, peerUdid);
    }

    private native void receiverCallback(byte[] data, int dataType);

    private native void connectStatusCallback(boolean isOnline, String peerUdid);
}
