/*
 * Receives the result of a WifiP2pManager group-creation request made from InitState: success is
 * only logged, and failure is handed back to the state machine as message 6.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

public final class ActionResultCallback implements WifiP2pManager.ActionListener {
    public final WifiP2pPhyStateMachine.InitState connectCallback;

    public ActionResultCallback(WifiP2pPhyStateMachine.InitState connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onSuccess() {
        connectCallback.logInfo("magiclinkCreateGroup onSuccess");
    }

    @Override
    public void onFailure(int reason) {
        connectCallback.logWarning("magiclinkCreateGroup onFailure, reason is " + reason);
        // Any pending code-6 message is removed first so only this failure is queued; a null
        // handler is only logged.
        Handler handler = connectCallback.stateMachine.handler;
        if (handler == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "removeMessage but mHandler is null");
        } else {
            handler.removeMessages(6);
        }
        // The reason is shifted by one, so WifiP2pManager.ERROR (0) arrives as 1 and BUSY (2) as
        // 3.
        connectCallback.stateMachine.sendMessage(6, reason + 1, null);
    }
}
