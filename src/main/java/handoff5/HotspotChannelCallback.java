/*
 * Connects the hotspot service's callbacks to PcLogic for one channel. Connect, disconnect and
 * finish are posted as business messages with the channel id as arg1 and 7 as arg2, to be handled
 * on PcLogic's handler thread. Finish is also logged with its channel id.
 */
package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff11.HicomApi;

public final class HotspotChannelCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public HotspotChannelCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 7));
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 7));
    }

    @Override
    public final void onFinish() {
        StringBuilder startBuilder = TextHelper.startBuilder("hotspot onFinish channelId ");
        SinkLogHelper.appendAndLogInfo(startBuilder, this.channelId, "handoff-PcLogic");
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 7));
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        // Each packet is written to the info log in full through its toString before it is sent on
        // the channel with the ack frame.
        Log.i("handoff-PcLogic", "onSendCmdData: data :" + tlvItem);
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getAckFrame(), tlvItem);
    }
}
