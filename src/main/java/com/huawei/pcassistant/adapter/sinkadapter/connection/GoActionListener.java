/*
 * Logs the outcome of a WifiP2pManager action, removing the P2P group owner going by its messages;
 * HandoffWifiConnClient passes one to each connector it creates. The failure reason code is not
 * logged.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.net.wifi.p2p.WifiP2pManager;

import util.LogUtils;

public final class GoActionListener implements WifiP2pManager.ActionListener {
    @Override
    public final void onSuccess() {
        LogUtils.logInfo("handoff BtConnClient", "remove GO success.");
    }

    @Override
    public final void onFailure(int reason) {
        LogUtils.logInfo("handoff BtConnClient", "remove GO fail.");
    }
}
