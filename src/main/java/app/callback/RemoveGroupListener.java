/*
 * Receives the result of a P2P group removal request and only logs it; neither success nor failure
 * leads to any further action.
 */
package app.callback;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import app.handoff2.TextHelper;

public final class RemoveGroupListener implements WifiP2pManager.ActionListener {
  @Override
  public final void onSuccess() {
    Log.i("onehop-WifiP2pPhyStateMachine", "remove go successfully");
  }

  @Override
  public final void onFailure(int reason) {
    TextHelper.logInfoStringInt("remove go failed, reason is ", reason, "onehop-WifiP2pPhyStateMachine");
  }
}
