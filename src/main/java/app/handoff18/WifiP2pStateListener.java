/*
 * Watches Wi-Fi P2P state for the nearby connector. When the state becomes 2, it turns the current
 * Wi-Fi frequency into a channel number and sends it to the recovery manager with code 21. P2P
 * info changes are ignored.
 */
package app.handoff18;

import android.net.wifi.p2p.WifiP2pInfo;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkRecoveryManager;

import handoff7.SysStateManager;

import util.CommUtils;
import util.LogUtils;

public final class WifiP2pStateListener implements SysStateManager.WifiP2pListener {
    private static final String TAG = "Handoff-PhonePadSinkNearbyConnect";

    public final PhonePadSinkNearbyConnect owner;

    public WifiP2pStateListener(PhonePadSinkNearbyConnect owner) {
        this.owner = owner;
    }

    @Override
    public final void onP2pInfoChanged(WifiP2pInfo wifiP2pInfo) {
        LogUtils.logInfo(TAG, "do nothing");
    }

    @Override
    public final void onStateChanged(int state) {
        LogUtils.logInfo(TAG, "onWifiStateChange: state " + state);
        if (state == 2) {
            int channel = CommUtils.frequencyToChannel(CommUtils.getWifiFrequency(owner.context));
            HandoffSinkRecoveryManager.getInstance().sendRecoveryMessage(21, channel);
        }
    }
}
