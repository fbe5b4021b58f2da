/*
 * Maps the MDFS service's callbacks onto PcLogic for one channel. Connect, disconnect and finish
 * become handler messages with the channel id as arg1 and 11 as arg2, and finish is logged first.
 */
package handoff5;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff11.HicomApi;

public final class MdfsChannelCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public MdfsChannelCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 11));
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 11));
    }

    @Override
    public final void onFinish() {
        StringBuilder startBuilder = TextHelper.startBuilder("mdfs onFinish, channelId ");
        SinkLogHelper.appendAndLogInfo(startBuilder, this.channelId, "handoff-PcLogic");
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 11));
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        // Packets go directly to the connection manager with the data frame and do not pass
        // through PcLogic's handler.
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getDataFrame(), tlvItem);
    }
}
