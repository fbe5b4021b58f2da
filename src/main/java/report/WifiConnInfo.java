package report;

/**
 * Wi-Fi details of the current PC connection, kept for the connection report: the AP the PC
 * reported, its WLAN info and the target AP of the last P2P setup request.
 */
public final class WifiConnInfo {
    public String wlanInfo;

    public String apName;

    public String apMac;

    public int apBand;

    public String targetAp;
}
