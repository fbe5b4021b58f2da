package report;

/**
 * Share-screen freeze report (BdReporter event 51): why the screen froze and the Wi-Fi channels
 * of sink, source and the P2P link when the peer reported a channel change.
 */
public final class ReportData {
    public int shareScreenFrozenReason;
    public int isChannelChanged;
    public int sinkWifiChannel;
    public int sourceWifiChannel;
    public int wifiP2pChannel;
}
