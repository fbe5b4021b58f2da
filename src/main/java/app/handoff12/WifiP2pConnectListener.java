/*
 * Handles the result of a Wi-Fi peer-to-peer connection attempt for the connection manager, either
 * moving on to the connected step or failing and closing Wi-Fi.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import handoff10.HandoffWifiAccepter;
import handoff.auth.HandoffBtAccessory;

public final class WifiP2pConnectListener implements HandoffWifiAccepter.ConnectionInfoCallback {
    public final HandoffConnMgr owner;

    @Override // handoff10.HandoffWifiAccepter.ConnectionInfoCallback
    public final void onResult(boolean isConnected) {
        if (isConnected) {
            // Elapsed time is measured from the owner's connect start time. For example, a start
            // 1500 ms ago exceeds the 1000 ms threshold and logs a warning, but the flow continues
            // normally.
            long currentTimeMillis = System.currentTimeMillis() - this.owner.mConnectStartTime;
            if (currentTimeMillis > 1000L) {
                Log.w("HandoffConnMgr", "EXTERNAL_ISSUE:PERFOMANCE: WIFI-Team to check: Wifip2p connected with long delay(ms): " + currentTimeMillis);
            }
            Handler handler = this.owner.mConnHandler;
            if (handler != null) {
                // Queued messages 24 and 23 are removed before 21 is sent, so neither can be
                // handled after this result.
                handler.removeMessages(24);
                this.owner.mConnHandler.removeMessages(23);
                this.owner.mConnHandler.sendEmptyMessage(21);
            } else {
                Log.e("HandoffConnMgr", "onSysWifiP2pConnected: null mConnHandler " + isConnected);
            }
        } else {
            HandoffConnMgr handoffConnMgr = this.owner;
            HandoffBtAccessory btAccessory = handoffConnMgr.mBluetoothAccepterServer;
            // The failure is recorded with code -19 before the handler check. With no handler it
            // is still recorded, but the queued messages stay and Wi-Fi is not closed.
            handoffConnMgr.failConnectWifi(-19, false);
            Handler handler = this.owner.mConnHandler;
            if (handler != null) {
                handler.removeMessages(24);
                this.owner.mConnHandler.removeMessages(23);
                this.owner.handleWifiClose(false, -1);
            } else {
                Log.e("HandoffConnMgr", "onSysWifiP2pConnected: null mConnHandler " + isConnected);
            }
        }
    }

    public WifiP2pConnectListener(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
    }
}
