package com.huawei.pcassistant.contentshare.intelligentlife;

import app.handoff15.DialogUtils;

import util.LogUtils;

/**
 * Callback of the open Wi-Fi dialog.
 * Requests the device file once Wi-Fi is turned on.
 */
public final class WifiOpenCallback implements DialogUtils.DialogCallback {

    private static final String TAG = "handoff-DeviceActivity";

    /**
     * Kept so the request made before Wi-Fi was on is replayed unchanged.
     */
    private final int fileType;

    public WifiOpenCallback(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public void onConfirm() {
        LogUtils.logInfo(TAG, "openWifiSwitch");
        PcDeviceManager.getInstance().postMessage(fileType);
    }
}
