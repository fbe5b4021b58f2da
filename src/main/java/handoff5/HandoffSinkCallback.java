/*
 * Bridges one service's callbacks to PcLogic for a single channel. Connect, disconnect and finish
 * become handler messages carrying the channel id as arg1 and 6 as arg2, so PcLogic handles them
 * on its handler thread. Packets and progress reports skip the handler and go straight to the
 * connection manager, packets with the find frame and progress with the ack frame.
 */
package handoff5;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.protocol.ChannelMessage;
import handoff11.HicomApi;

public final class HandoffSinkCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public HandoffSinkCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 6));
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 6));
    }

    @Override
    public final void onFinish() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 6));
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        StringBuilder startBuilder = TextHelper.startBuilder("HandoffClip onSendCmdToRemote channelId ");
        SinkLogHelper.appendAndLogInfo(startBuilder, this.channelId, "handoff-PcLogic");
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getFindFrame(), tlvItem);
    }

    @Override
    public final void onProgress(int connType, int busiType, int ctrlCode) {
        // The three progress values are copied into one ChannelMessage so they travel together as
        // a single TLV item.
        ChannelMessage channelMessage = new ChannelMessage();
        channelMessage.connType = connType;
        channelMessage.busiType = busiType;
        channelMessage.ctrlCode = ctrlCode;
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getAckFrame(), channelMessage);
    }
}
