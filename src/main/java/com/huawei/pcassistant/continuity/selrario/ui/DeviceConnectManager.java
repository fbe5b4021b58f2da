package com.huawei.pcassistant.continuity.selrario.ui;

import util.LogUtils;

/**
 * Told by BluetoothAudioConnectManager when an audio connect attempt has ended (its result was
 * handed to the connect process, or dropped); it records that no attempt is running any more.
 */
public final class DeviceConnectManager {
    private static final String TAG = "SelraRio-DeviceConnectManager";

    /**
     * The last time (elapsed since boot, ms) an attempt ended; 0 while none has ended.
     */
    public volatile long lastCompleteTime = 0;

    private static final class Holder {
        private static final DeviceConnectManager INSTANCE = new DeviceConnectManager();
    }

    public static DeviceConnectManager getInstance() {
        return Holder.INSTANCE;
    }

    public void onComplete() {
        lastCompleteTime = android.os.SystemClock.elapsedRealtime();
        LogUtils.logInfo(TAG, "audio connect attempt complete");
    }
}
