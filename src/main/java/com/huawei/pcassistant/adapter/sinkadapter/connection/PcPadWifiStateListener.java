/*
 * Turns station Wi-Fi state changes into channel updates for PcPadConnManager. State 2 passes the
 * channel of the current Wi-Fi frequency, state 3 passes -1, and other states are ignored. P2P
 * info changes are only logged.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.net.wifi.p2p.WifiP2pInfo;

import app.handoff2.TextHelper;
import handoff7.SysStateManager;

import com.huawei.pcassistant.common.OneHopApplication;

import util.CommUtils;
import util.LogUtils;

public final class PcPadWifiStateListener implements SysStateManager.WifiP2pListener {
    public final PcPadConnManager manager;

    public PcPadWifiStateListener(PcPadConnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStateChanged(int state) {
        TextHelper.logDebugStringInt("onWifiStateChange: state ", state, "handoff-PcPadConnManager");

        switch (state) {
            case 2:
                // The channel is re-read from the live Wi-Fi frequency when the event arrives, not
                // taken from the event.
                final int channel = CommUtils.frequencyToChannel(
                        CommUtils.getWifiFrequency(OneHopApplication.themeContext));
                PcPadConnManager.notifyWifiChannelChange(manager, channel);
                break;
            case 3:
                // -1 tells the manager there is no current Wi-Fi channel.
                PcPadConnManager.notifyWifiChannelChange(manager, -1);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onP2pInfoChanged(WifiP2pInfo info) {
        LogUtils.logInfo("handoff-PcPadConnManager", "do nothing");
    }
}
