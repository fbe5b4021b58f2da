/*
 * Routes the virtual device service's callbacks to PcLogic for one channel. Connect, disconnect
 * and finish are posted to PcLogic's handler with the channel id as arg1 and 14 as arg2.
 */
package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff11.HicomApi;

public final class VirtualDeviceChannelCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public VirtualDeviceChannelCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onConnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT, this.channelId, 14));
    }

    @Override
    public final void onDisconnect() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_DISCONNECT, this.channelId, 14));
    }

    @Override
    public final void onFinish() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 14));
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        // Each packet is logged, then sent straight to the connection manager on this channel with
        // HicomApi's disconnect frame.
        Log.i("handoff-PcLogic", "startVirtualDeviceBusiness, onSendCmdToRemote");
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getDisconnectFrame(), tlvItem);
    }
}
