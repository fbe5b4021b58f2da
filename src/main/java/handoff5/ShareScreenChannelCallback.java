/*
 * Adapts the share-screen service's callbacks to PcLogic for one channel and device name.
 * Lifecycle events are posted to PcLogic's handler with the channel id and 10 as arg2. Packets are
 * sent with the register frame, while onData lets the service choose the frame. Status changes
 * update connectivity keyed by the device name, and flag updates are only logged.
 */
package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff11.HicomApi;

public final class ShareScreenChannelCallback implements ServiceCallback {
    public final int channelId;
    public final String deviceName;
    public final PcLogic owner;

    public ShareScreenChannelCallback(PcLogic pcLogic, int channelId, String deviceName) {
        this.owner = pcLogic;
        this.channelId = channelId;
        this.deviceName = deviceName;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 10));
    }

    @Override
    public final void onData(byte[] frame, TlvItem tlvItem) {
        // The caller supplies the frame here, unlike onPacket, which always uses the register
        // frame.
        this.owner.connectionManager.sendModelMessage(this.channelId, frame, tlvItem);
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 10));
    }

    @Override
    public final void onFinish() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 10));
    }

    @Override
    public final void onFlags(int mediaSwitchMsgId, boolean isMediaSwitchButtonShown, boolean isIntelligenceButtonShown) {
        StringBuilder sb = new StringBuilder();
        sb.append("ShareScreen onUpdateNotification, mediaSwitchMsgId:");
        sb.append(mediaSwitchMsgId);
        sb.append(", isMediaSwitchButtonShown:");
        sb.append(isMediaSwitchButtonShown);
        sb.append(", intelligenceButtonShown");
        sb.append(isIntelligenceButtonShown);
        Log.i("handoff-PcLogic", sb.toString());
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getRegisterFrame(), tlvItem);
    }

    @Override
    public final void onStatus(int status) {
        // The device name from construction picks the entry to update, and the third argument is
        // always 0 here.
        this.owner.connectivity.updateStatus(this.deviceName, status, 0);
    }
}
