/*
 * HandoffWifiAccepter.releaseHotspot uses this listener when the client interface was never
 * learned. It inspects the current P2P group and removes it only if its quoted network name equals
 * the owner's realSsid. The removal reports through GcGroupRemoveListener, the interface's IP is
 * released, and the stored last client interface is reset to "none" when it names the same
 * interface. A null group or a mismatch is only logged.
 */
package handoff10;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import util.LogUtils;
import util.WifiP2pHandoffManager;

public final class RemoveCurrentNetworkListener implements WifiP2pManager.GroupInfoListener {
   public final HandoffWifiAccepter handler;

   public RemoveCurrentNetworkListener(HandoffWifiAccepter handler) {
      this.handler = handler;
   }

   public final void onGroupInfoAvailable(WifiP2pGroup group) {
      LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      if (group == null) {
         LogUtils.logInfo("HandoffWifiAccepter", "removeCurrentNetwork group is null");
      } else {
         String curNetwork = TextHelper.startBuilder("\"").append(group.getNetworkName()).append("\"").toString();
         // realSsid is read when the group info arrives, so it reflects the owner's state at that
         // moment rather than at the time of the request.
         if (this.handler.realSsid == null) {
            TextHelper.logDebugStrings("removeCurrentNetwork not connect to dest go. mRealSsid is null. cur network is ", curNetwork, "HandoffWifiAccepter");
         } else if (!curNetwork.equals(this.handler.realSsid)) {
            TextHelper.logDebugStrings("removeCurrentNetwork not connect to dest go. cur network is ", curNetwork, "HandoffWifiAccepter");
         } else {
            String interfaceName = group.getInterface();
            // A matching group without an interface name is left in place.
            if (interfaceName != null) {
               WifiP2pHandoffManager.getInstance(this.handler.context).removeGc(interfaceName, new HandoffWifiAccepter.GcGroupRemoveListener(), true);
               WifiP2pHandoffManager.releaseIpAddr(interfaceName);
               LogUtils.logInfo("HandoffWifiAccepter", "removeCurrentNetwork remove network is " + curNetwork + ". interfaceName is " + interfaceName);
               String existGc = HandoffManager.getInstance().getLastGcIface(this.handler.context);
               // Only a stored name equal to the removed interface is reset, so a different
               // interface recorded meanwhile survives.
               if (existGc != null && interfaceName.equals(existGc)) {
                  HandoffManager.getInstance().setLastGcIface(this.handler.context, "none");
               }
            }
         }
      }

   }
}
