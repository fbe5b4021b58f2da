/*
 * Checks, after a GC connection attempt, whether the device joined the expected group: the network
 * name reported by WifiP2pManager must equal the state machine's groupKey. Only on a match is the
 * interface name recorded on GcConnectingState and message 4 posted to the state machine; every
 * other case logs a warning and returns.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import app.handoff2.TextHelper;

public final class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {
    public final WifiP2pPhyStateMachine.GcConnectingState machineCallback;

    public GroupInfoCallback(WifiP2pPhyStateMachine.GcConnectingState machineCallback) {
        this.machineCallback = machineCallback;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup info) {
        if (info == null) {
            machineCallback.logWarning("requestConnectionInfo group is null");
            return;
        }
        String networkName = info.getNetworkName();
        // isEmpty covers both null and empty, so the equals call below never runs on a null
        // groupKey.
        if (TextUtils.isEmpty(machineCallback.stateMachine.groupKey)) {
            machineCallback.logWarning(
                    "requestConnectionInfo not connect to dest go. mRealSsid is null. cur network is " + networkName);
            return;
        }
        // only the group of the expected go counts as connected
        if (!machineCallback.stateMachine.groupKey.equals(networkName)) {
            machineCallback.logWarning("requestConnectionInfo not connect to dest go. cur network is " + networkName);
            return;
        }
        // The interface name is set before message 4 is posted, so it is already in place when
        // that message is queued.
        machineCallback.interfaceName = info.getInterface();
        machineCallback.stateMachine.sendMessage(4, 0, null);
        machineCallback.logInfo(TextHelper.buildThreeStrings("requestConnectionInfo connect to dest go. cur network is ",
                networkName, ". IfName is ").append(machineCallback.interfaceName).toString());
    }
}
