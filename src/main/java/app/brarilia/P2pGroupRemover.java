/*
 * Removes the Wi-Fi P2P group client on the interface reported by a group-info query and releases
 * that interface's IP address through WifiP2pHandoffManager, with RemoveGroupListener logging the
 * outcome.
 */
package app.brarilia;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import util.WifiP2pHandoffManager;

public final class P2pGroupRemover implements WifiP2pManager.GroupInfoListener {
    public final Context s2pGroups;

    @Override // android.net.wifi.p2p.WifiP2pManager.GroupInfoListener
    public final void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
        // A null group, or a group without an interface name, removes nothing.
        if (wifiP2pGroup == null) {
            Log.w("BrariLia", "removeAllP2PNetworks group is null");
            return;
        }
        String networkName = wifiP2pGroup.getInterface();
        if (networkName != null) {
            Context context = s2pGroups;
            Log.i("BrariLia", "removeGcGroup " + networkName);
            WifiP2pHandoffManager.getInstance(context).removeGc(networkName, new RemoveGroupListener(networkName), true);
            WifiP2pHandoffManager.releaseIpAddr(networkName);
        }
    }

    public P2pGroupRemover(Context context) {
        s2pGroups = context;
    }
}
