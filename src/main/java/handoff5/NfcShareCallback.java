/*
 * Adapts the NFC share callbacks to one channel. onFinish, onConnect and onDisconnect post
 * business messages to the PcLogic handler with the channel id and 9, while onProgress and
 * onPacket send frames out through the connection manager. onQuery hands the question to
 * AppLogger. Both fields are fixed at construction.
 */
package handoff5;

import android.os.Message;
import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.protocol.ChannelMessage;
import handoff11.HicomApi;

import java.util.Objects;

public final class NfcShareCallback implements ServiceCallback
{
    @Override
    public void onFinish() {
        app.handoff2.TextHelper.logDebugBuilderInt(TextHelper.startBuilder("NfcShare onFinish channelId "), this.mChannelId, "handoff-PcLogic");
        // The message is built field by field here, but it has the same arg1 and arg2 layout as
        // the two-argument obtainMessage calls below.
        Message msg = this.mLogic.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH);
        msg.arg1 = this.mChannelId;
        msg.arg2 = 9;
        this.mLogic.handler.sendMessage(msg);
    }

    @Override
    public void onProgress(int connType, int busiType, int ctrlCode) {
        Log.i("handoff-PcLogic", "NfcShare onQueryRemoteWifiP2pIpAndPort channelId " + this.mChannelId);
        ChannelMessage parcel = new ChannelMessage();
        parcel.connType = connType;
        parcel.busiType = busiType;
        parcel.ctrlCode = ctrlCode;
        // Progress values travel as an acknowledgement frame, as in the other callbacks.
        this.mLogic.connectionManager.sendModelMessage(this.mChannelId, HicomApi.getAckFrame(), parcel);
    }

    @Override
    public int onQuery(String question, int part) {
        Log.i("handoff-PcLogic", "onNotifyApp: notifyBusinessEvent");
        // Throws NullPointerException when PcLogic has no businessNotifier, before anything is
        // sent. The notifier itself is not used, and the result of AppLogger.notifyDataEvent is
        // returned unchanged.
        Objects.requireNonNull(this.mLogic.businessNotifier);
        return AppLogger.notifyDataEvent(question, part, null);
    }

    @Override
    public void onConnect() {
        this.mLogic.handler.sendMessage(
                this.mLogic.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.mChannelId, 9));
    }

    @Override
    public void onDisconnect() {
        this.mLogic.handler.sendMessage(
                this.mLogic.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.mChannelId, 9));
    }

    @Override
    public void onPacket(TlvItem data) {
        Log.i("handoff-PcLogic", "Nfc share onSendCmdData: channelId: " + this.mChannelId + "data: " + data);
        // Each packet goes out in a query frame, after the whole TLV item is logged through its
        // string form.
        this.mLogic.connectionManager.sendModelMessage(this.mChannelId, HicomApi.getQueryFrame(), data);
    }

    public NfcShareCallback(PcLogic logic, int channelId) {
        this.mLogic = logic;
        this.mChannelId = channelId;
    }

    public final PcLogic mLogic;
    public final int mChannelId;
}
