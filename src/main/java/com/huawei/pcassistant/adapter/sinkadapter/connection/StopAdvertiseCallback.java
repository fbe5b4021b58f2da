/*
 * Logs the outcome of the time-limited stop beacon sent under the controller's stopCallback. Every
 * message is prefixed with stop to tell it apart from the start beacon's log. Like the start
 * callback, it changes no controller state.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import util.LogUtils;

public final class StopAdvertiseCallback extends AdvertiseCallback {

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        Log.e("handoff MSG", "stop onStartFailure errorCode " + errorCode);
        // Same code mapping as StartAdvertiseCallback: 1 to 5 are the AdvertiseCallback failure
        // codes, 3 also arrives when stopCallback is still in the legacy map, and other values are
        // logged as unknown.
        if (errorCode == 1) {
            Log.e("handoff MSG", "stop Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
        } else if (errorCode == 2) {
            Log.e("handoff MSG", "stop Failed to start advertising because no advertising instance is available.");
        } else if (errorCode == 3) {
            Log.e("handoff MSG", "stop Failed to start advertising as the advertising is already started");
        } else if (errorCode == 4) {
            Log.e("handoff MSG", "stop Operation failed due to an internal error");
        } else if (errorCode != 5) {
            Log.e("handoff MSG", "stop unknown error code");
        } else {
            Log.e("handoff MSG", "stop This feature is not supported on this platform");
        }
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        // The summary is logged only for non-null settings; unlike the start callback, a null
        // value gets no separate error line.
        if (settingsInEffect != null) {
            LogUtils.logInfo("handoff MSG", "stop onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel() + " mode=" + settingsInEffect.getMode() + " timeout=" + settingsInEffect.getTimeout());
        }
        Log.e("handoff MSG", "stop onStartSuccess settingsInEffect" + settingsInEffect);
    }
}
