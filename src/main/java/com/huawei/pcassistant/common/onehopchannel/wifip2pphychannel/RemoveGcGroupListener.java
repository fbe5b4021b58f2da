/*
 * Receives the result of a client-group removal request and only logs success or the failure code;
 * it keeps no state and calls nothing else, so the outcome is visible only in the log.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class RemoveGcGroupListener implements WifiP2pManager.ActionListener {
    @Override
    public void onSuccess() {
        Log.i("onehop-WifiP2pPhyStateMachine", "magiclinkRemoveGcGroup onSuccess");
    }

    @Override
    public void onFailure(int errorcode) {
        Log.i("onehop-WifiP2pPhyStateMachine", "magiclinkRemoveGcGroup onFailure ".concat(String.valueOf(errorcode)));
    }
}
