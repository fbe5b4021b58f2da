/*
 * Checks the group reported after a group-client connect. The group and its owner must exist, and
 * the owner's MAC must equal the state machine's peerMac, ignoring case. On a match, the group's
 * interface name is stored on the connecting state and message 14 is sent to the state machine.
 * Any failed check goes to handleConnectFailure with a reason text.
 */
package app.callback;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;

public final class ConnectionInfoListener implements WifiP2pManager.GroupInfoListener {
  public final WifiP2pPhyStateMachine.GcConnectingState owner;

  public ConnectionInfoListener(WifiP2pPhyStateMachine.GcConnectingState owner){
    this.owner = owner;
  }

  @Override
  public final void onGroupInfoAvailable(WifiP2pGroup group) {
    if (group == null) {
      owner.handleConnectFailure("requestConnectionInfo group is null");
    } else {
      WifiP2pDevice groupOwner = group.getOwner();
      if (groupOwner == null) {
        owner.handleConnectFailure("requestConnectionInfo wifiP2pDevice is null");
      } else if (!groupOwner.deviceAddress.equalsIgnoreCase(owner.stateMachine.peerMac)) {
        owner.handleConnectFailure("requestConnectionInfo go mac is not match");
      } else {
        owner.logInfo("requestConnectionInfo:P2pConnected: true");
        owner.interfaceName = group.getInterface();
        owner.stateMachine.sendMessage(14, 0, null);
      }
    }
  }
}
