/*
 * Checks the group reported by the P2P framework against the target SSID of the owning
 * HandoffWifiAccepter and reports the outcome through an optional callback. On a match it stores
 * the group's interface name on the owner, persists it as the last client interface and sets the
 * owner's connectedFlag. A null group, a null realSsid or a different network name all report
 * false and leave the owner unchanged.
 */
package handoff10;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class ConnectionInfoListener implements WifiP2pManager.GroupInfoListener {
   public final HandoffWifiAccepter owner;
   public final HandoffWifiAccepter.ConnectionInfoCallback callback;

   public ConnectionInfoListener(HandoffWifiAccepter owner, HandoffWifiAccepter.ConnectionInfoCallback callback) {
      this.owner = owner;
      this.callback = callback;
   }

   public final void onGroupInfoAvailable(WifiP2pGroup group) {
      LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      boolean isSuccess = true;
      if (group == null) {
         Log.e("HandoffWifiAccepter", "requestConnectionInfo group is null");
         isSuccess = false;
      } else {
         // The quotes make the name comparable with realSsid: network abc becomes "abc", which
         // equals realSsid built from ssid abc.
         String curNetwork = TextHelper.startBuilder("\"").append(group.getNetworkName()).append("\"").toString();
         if (this.owner.realSsid == null) {
            TextHelper.logDebugStrings("requestConnectionInfo not connect to dest go. mRealSsid is null. cur network is ", curNetwork, "HandoffWifiAccepter");
            isSuccess = false;
         } else if (!curNetwork.equals(this.owner.realSsid)) {
            TextHelper.logDebugStrings("requestConnectionInfo not connect to dest go. cur network is ", curNetwork, "HandoffWifiAccepter");
            isSuccess = false;
         } else {
            this.owner.p2pIfName = group.getInterface();
            HandoffManager.getInstance().setLastGcIface(this.owner.context, this.owner.p2pIfName);
            SinkLogHelper.appendAndLog(new StringBuilder().append("requestConnectionInfo connect to dest go. cur network is ").append(curNetwork).append(". IfName is "), this.owner.p2pIfName, "HandoffWifiAccepter");
            this.owner.connectedFlag = true;
         }
      }

      // A null callback is allowed; the owner state above is still updated.
      if (this.callback != null) {
         this.callback.onResult(isSuccess);
      }

   }
}
