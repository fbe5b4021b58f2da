/*
 * Logs the outcome of an asynchronous Wi-Fi P2P group removal, at warning level with the platform
 * reason code on failure and at info level on success, tagging both with the interface text given
 * to the constructor.
 */
package app.brarilia;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class RemoveGroupListener implements WifiP2pManager.ActionListener {
    public final String ibssClientInfo;

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onFailure(int reason) {
        Log.w("BrariLia", "removeGcGroup call back failure. iface is " + ibssClientInfo + " reason " + reason);
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onSuccess() {
        Log.i("BrariLia", "removeGcGroup call back success. iface is " + ibssClientInfo);
    }

    public RemoveGroupListener(String ibssClientInfo) {
        this.ibssClientInfo = ibssClientInfo;
    }
}
