/*
 * Records the Wi-Fi P2P interface name from android.net.wifi.p2p.INTERFACE_CREATED broadcasts in
 * the static HotspotServer.p2pIfName, which the Wi-Fi Direct sharing paths read. Other actions,
 * null intents and a missing name leave it unchanged.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;

public final class P2pInterfaceReceiver extends BroadcastReceiver {
    private static final String TAG = "Handoff-HotspotServerNew";

    /**
     * onReceive.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "intent is null");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.w(TAG, "action is null ");
            return;
        }

        if ("android.net.wifi.p2p.INTERFACE_CREATED".equals(action)) {
            String interfaceName = AppLogger.getIntentExtra(intent, "p2pInterfaceName");
            if (interfaceName != null) {
                TextHelper.logDebugStrings("receive HwWifiP2pManagerEx.MACICLINK_INTERFACE_CREATED_ACTION ifName is ",
                        interfaceName, TAG);
                // Each such broadcast overwrites the value and nothing here clears it, so the most
                // recently created interface wins.
                HotspotServer.p2pIfName = interfaceName;
            } else {
                Log.w(TAG, "receive HwWifiP2pManagerEx.MACICLINK_INTERFACE_CREATED_ACTION ifName is null");
            }
        }
    }
}
