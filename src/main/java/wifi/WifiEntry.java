package wifi;

/**
 * The Wi-Fi details of the current PC connection: what the PC reports about its own Wi-Fi in the
 * version query, and the AP it asks the phone to join in the P2P setup request.
 */
public final class WifiEntry {
    public String peerWifiInfo;
    public String peerWifiExtra;
    public String targetAp;
}
