/*
 * Report record for a Wi-Fi connection made during pairing, with -1 sentinels for the result and
 * both softap flags, and 0 for the failure reason.
 */
package report;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class HandoffPairWifiEntry {
    public int connectWifiResult;
    public int connectWifiFailedReason;
    public int pcSoftap;
    public int phoneSoftap;
    public String auxText;
    public String auxTextSecond;

    public HandoffPairWifiEntry() {
        this.connectWifiResult = -1;
        this.connectWifiFailedReason = 0;
        this.pcSoftap = -1;
        this.phoneSoftap = -1;
        // Both text fields default to a single space rather than empty or null.
        this.auxText = " ";
        this.auxTextSecond = " ";
    }

    @Override
    public final String toString() {
        StringBuilder builder = TextHelper.startBuilder("HandoffPairWifiEntry{mConnectWifiResult=");
        builder.append(this.connectWifiResult);
        builder.append(", connectWifiFailedReason=");
        // Hands the helper the failure reason, a connectFailedFromButtom label with a literal 0,
        // and the mPcSoftap label, in that order, before pcSoftap's value is appended.
        SinkLogHelper.appendFiveParts(builder, this.connectWifiFailedReason, ", connectFailedFromButtom=", 0, ", mPcSoftap=");
        return SinkLogHelper.appendIntAndChar(builder.append(this.pcSoftap).append(", mPhoneSoftap="), this.phoneSoftap, '}');
    }
}
