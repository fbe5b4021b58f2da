// Stand-in for the vendor Wi-Fi P2P extension com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx (not available off the phone): the magic-link group calls the P2P data channel reaches by reflection; connect requests handed to it are kept and accepted, address calls succeed, so a run plays the group joined through the platform's P2P broadcasts.
package com.huawei.android.net.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WifiP2pManagerCommonEx {
    /** The groups asked to join, as handed in: SSID, GO MAC, passphrase, frequency, connect type by line. */
    public static final List<String> connectRequests = new CopyOnWriteArrayList<>();

    private WifiP2pManagerCommonEx() {
    }

    public static void magiclinkConnect(WifiP2pManager.Channel channel, String config,
            WifiP2pManager.ActionListener listener) {
        connectRequests.add(config);
    }

    public static void magiclinkRemoveGcGroup(WifiP2pManager.Channel channel, String interfaceName,
            WifiP2pManager.ActionListener listener) {
    }

    public static boolean configIPAddr(String interfaceName, String ip, String peerIp) {
        return true;
    }

    public static boolean releaseIPAddr(String interfaceName) {
        return true;
    }

    /** This phone creates no group: none is configured. */
    public static void magiclinkCreateGroup(WifiP2pManager.Channel channel, String frequency,
            WifiP2pManager.ActionListener listener) {
    }

    public static String getGroupConfigInfo() {
        return null;
    }

    public static void sharelinkRemoveGroup(WifiP2pManager.Channel channel, String bssid,
            WifiP2pManager.ActionListener listener) {
    }

    public static String getP2pLinkedInfo() {
        return null;
    }
}
