package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff11.HicomApi;

/**
 * The video record business of one channel (business 8, the record button of the connection
 * notification). Its commands to the PC (ready 258, stop 515) go out with the reset frame, the
 * frame whose codec (MessageRegistryAlt) holds the record messages.
 */
public final class VideoRecordChannelCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public VideoRecordChannelCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 8));
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 8));
    }

    @Override
    public final void onFinish() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 8));
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        Log.i("handoff-PcLogic", "startVideoRecordBusiness, onSendCmdToRemote");
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getResetFrame(), tlvItem);
    }
}
