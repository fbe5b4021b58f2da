package app.callback;

import android.net.wifi.p2p.WifiP2pGroup;

/**
 * What a created Wi-Fi P2P group gives the peer to join it: network name, passphrase, owner MAC
 * and frequency (taken from the group when one is given), and the owner's addresses and port.
 */
public final class GoCreateResult {
    public String goIfName;
    public String goIp;
    public String gcSIp;
    public String gcCIp;
    public int p2pListenPort;
    public String wifiMacAddress;
    public String ssid;
    public String passphrase;
    public String mac;
    public int frequency;

    public GoCreateResult(WifiP2pGroup group) {
        if (group != null) {
            this.ssid = group.getNetworkName();
            this.passphrase = group.getPassphrase();
            this.frequency = group.getFrequency();
            if (group.getOwner() != null) {
                this.mac = group.getOwner().deviceAddress;
            }
        }
    }
}
