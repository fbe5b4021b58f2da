/*
 * Handles the answer to a Wi-Fi peer-to-peer connection-info request. On failure it reports code
 * -27 to the owner; on success it records the connected state, reports the result and posts
 * message 21.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.dfx.BdReporter;
import handoff10.HandoffWifiAccepter;
import handoff.auth.HandoffBtAccessory;
import report.HandoffPairWifiEntry;

public final class WifiP2pInfoListener implements HandoffWifiAccepter.ConnectionInfoCallback {
    public final HandoffConnMgr owner;

    @Override // handoff10.HandoffWifiAccepter.ConnectionInfoCallback
    public final void onResult(boolean isConnected) {
        if (!isConnected) {
            Log.e("HandoffConnMgr", "request WifiP2p connection info, isConnected: " + isConnected);
            HandoffConnMgr handoffConnMgr = this.owner;
            HandoffBtAccessory btAccessory = handoffConnMgr.mBluetoothAccepterServer;
            handoffConnMgr.failConnectWifi(-27, true);
            return;
        }
        SinkLogHelper.logStringAndFlag("request WifiP2p connection info, isConnected: ", isConnected, "HandoffConnMgr");
        // On success the owner's last connect state becomes 4. If a report entry exists, its
        // result is set to 0 before it is reported.
        this.owner.mLastConnectState = 4;
        HandoffPairWifiEntry handoffPairWifiEntry = this.owner.mWifiP2pInfo;
        if (handoffPairWifiEntry != null) {
            handoffPairWifiEntry.connectWifiResult = 0;
            BdReporter.getInstance().reportCallResult(this.owner.mWifiP2pInfo);
        }
        Handler handler = this.owner.mConnHandler;
        // Without a handler the next step is not posted and only an error is logged, though the
        // state and report have already been updated.
        if (handler != null) {
            handler.sendEmptyMessage(21);
        } else {
            Log.e("HandoffConnMgr", "request WifiP2p connection info: null mConnHandler " + isConnected);
        }
    }

    public WifiP2pInfoListener(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
    }
}
