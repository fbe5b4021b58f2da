/*
 * Receives the result of the client join request that HandoffWifiAccepter.connectWifi makes.
 * Success only logs the elapsed time. Failure removes every current P2P group through
 * removeAllP2PNetworks, without a completion callback.
 */
package handoff10;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

public final class ConnectP2pListener implements WifiP2pManager.ActionListener {
   public final HandoffWifiAccepter owner;

   public final void onSuccess() {
      LogUtils.logInfo("HandoffWifiAccepter", TextHelper.startBuilder("HandoffConnectTime Source: [connected wifi] Success to connect wifi by p2p").append(CommUtils.getElapsedMillis()).toString());
   }

   public final void onFailure(int reason) {
      Log.w("HandoffWifiAccepter", TextHelper.concatStringInt("connectP2pWifi Fail to connect wifi by p2p. reason is ", reason));
      try {
         Context context = this.owner.context;
         // removeAllP2PNetworks only sends an asynchronous group query, so this catch covers
         // errors raised while issuing that query, not errors in the later removal.
         HandoffWifiAccepter.removeAllP2PNetworks(context, null);
      } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
         Log.e("HandoffWifiAccepter", TextHelper.startBuilder("connectP2pWifi Fail, removeAllP2PNetworks failed.").append(e.getMessage()).toString());
      }

   }

   public ConnectP2pListener(HandoffWifiAccepter owner) {
      this.owner = owner;
   }
}
