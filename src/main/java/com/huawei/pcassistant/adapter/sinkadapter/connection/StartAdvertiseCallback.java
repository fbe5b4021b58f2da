/*
 * Logs the outcome of start-beacon requests made under the controller's startCallback, turning
 * each failure code into a readable message. It only logs and changes no controller state, so
 * bleState stays as the controller set it even after a failure.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import util.LogUtils;

public final class StartAdvertiseCallback extends AdvertiseCallback {

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        Log.e("handoff MSG", "onStartFailure errorCode " + errorCode);
        // Codes 1 to 5 match the AdvertiseCallback failure constants. Code 3 is also what
        // startLegacyAdvertising posts when this callback is already in the legacy map. Anything
        // outside 1–5 is logged as unknown.
        if (errorCode == 1) {
            Log.e("handoff MSG", "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
        } else if (errorCode == 2) {
            Log.e("handoff MSG", "Failed to start advertising because no advertising instance is available.");
        } else if (errorCode == 3) {
            Log.e("handoff MSG", "Failed to start advertising as the advertising is already started");
        } else if (errorCode == 4) {
            Log.e("handoff MSG", "Operation failed due to an internal error");
        } else if (errorCode != 5) {
            Log.e("handoff MSG", "unknown error code");
        } else {
            Log.e("handoff MSG", "This feature is not supported on this platform");
        }
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        // settingsInEffect may be null; the summary line is built only when it is present, while
        // the final line prints it either way.
        if (settingsInEffect != null) {
            LogUtils.logInfo("handoff MSG", "onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel() + " mode=" + settingsInEffect.getMode() + " timeout=" + settingsInEffect.getTimeout());
        } else {
            Log.e("handoff MSG", "onStartSuccess, settingInEffect is null");
        }
        Log.e("handoff MSG", "onStartSuccess settingsInEffect" + settingsInEffect);
    }
}
