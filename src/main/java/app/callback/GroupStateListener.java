/*
 * Checks whether a P2P group already exists before a setup continues. With no group, message 11 is
 * sent back to the state machine carrying the stored stateId and setup request. An existing group
 * means P2P is already in use, so message 6 with arg 3 is sent instead.
 */
package app.callback;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;

import handoff.protocol.ConnWifiP2pSetupRequest;

public final class GroupStateListener implements WifiP2pManager.GroupInfoListener {
  public final WifiP2pPhyStateMachine machine;
  public final int stateId;
  public final ConnWifiP2pSetupRequest stateConfig;

  public GroupStateListener(WifiP2pPhyStateMachine machine, int stateId, ConnWifiP2pSetupRequest config) {
    this.machine = machine;
    this.stateId = stateId;
    this.stateConfig = config;
  }

  @Override
  public final void onGroupInfoAvailable(WifiP2pGroup group) {
    if (group == null) {
      machine.sendMessage(11, stateId, stateConfig);
    } else {
      Log.w("onehop-WifiP2pPhyStateMachine", "onGroupInfoAvailable: group not null, p2p is used");
      machine.sendMessage(6, 3, null);
    }
  }
}
