/*
 * Watches Wi-Fi state broadcasts while a connect waits for Wi-Fi to come on; connectSelraRio
 * registers it. When the state is enabled and needReconnect is still set, it reruns
 * connectSelraRio with the stored device data. The disabled state is only logged, and other states
 * are ignored.
 */
package handoff.selrario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import util.LogUtils;

/**
 * WiFi状态改变后的处理广播
 */
public final class WifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = "handoff-SelraRio-WifiSelraRioViewManager";

    /**
     * Points back to the view manager that registered this receiver; its needReconnect and
     * wifiAudioData are read on each broadcast.
     */
    public final WifiSelraRioViewManager viewManager;

    /**
     * 构造参数
     *
     * @param manager WifiSelraRioViewManager
     */
    public WifiStateReceiver(WifiSelraRioViewManager manager) {
        this.viewManager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is9 null when receive wifi connect changed broadcast.");
            return;
        }
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            LogUtils.logInfo(TAG, "WLAN is enabled.");
            // connectSelraRio clears needReconnect first, so a repeated enable broadcast does not
            // reconnect again unless the flag is set anew.
            if (viewManager.needReconnect) {
                viewManager.connectSelraRio(viewManager.wifiAudioData);
            }
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            LogUtils.logInfo(TAG, "WLAN is disabled.");
        }
    }
}
