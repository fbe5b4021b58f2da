/*
 * Handles the result of the sink's USB connect attempt. On a ready channel it marks the remote as
 * paired device type 1 and has the manager wrap the raw channel in a secure connector client. It
 * then starts transfer, sends a code-2 notice on the client's channel and arms a ten-second
 * timeout. Errors go straight to the manager's USB result handler.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import app.handoff.channel.ModelChannel;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import app.handoff15.HandoffManager;
import app.handoff.message.SixFieldMessage;
import handoff.auth.ParcelReceiver;
import handoff.trustcircle.TrustCirclePadAdapter;
import handoff10.UsbChannel;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

public final class ConnectSuccessCallback implements UsbConnectionManager.UsbConnectCallback {
    public final HandoffSinkConnManager manager;

    public ConnectSuccessCallback(HandoffSinkConnManager garnetorConnectManager) {
        this.manager = garnetorConnectManager;
    }

    @Override
    public final void onChannelReady(UsbChannel channel) {
        HandoffSinkConnManager garnetorConnectManager = this.manager;
        HandoffManager.getInstance().setRemotePairedDevicesType(garnetorConnectManager.context, 1);
        // The manager returns an Optional; when it is empty nothing else happens, so no transfer,
        // notice or timeout is started.
        ParcelReceiver secConnectBase = (HandoffSecConnectorClient)
                garnetorConnectManager.onRawChannelConnected(channel).orElse(null);
        if (secConnectBase != null) {
            BdReportUtil.markStart(
                    PcPadConnectReportEntry.ConsumeTimeEnum.PAIR_TIME);
            channel.startTransfer();
            LogUtils.logInfo("handoff SecConnectorClient", "send usb connect success notify to pc");
            SixFieldMessage message = new SixFieldMessage();
            message.code = 2;
            message.name = EmuiUtils.getDeviceName(secConnectBase.context);
            // The timestamp field carries the local Bluetooth MAC converted to a long, and the
            // payload a copy of the user id bytes, or null when there are none.
            message.timestamp = CommUtils.strMacToLong(CommUtils.getLocalBtMac(secConnectBase.context));
            byte[] data = TrustCirclePadAdapter.getHwUserIdBytes();
            if (data != null) {
                message.payload = data.clone();
            } else {
                message.payload = null;
            }
            message.extra = CommUtils.getUdid();
            ModelChannel modelChannel = secConnectBase.channel;
            if (modelChannel != null) {
                modelChannel.send(message);
            }
            // Removing message 18 first leaves a single pending timeout, which fires 10000 ms
            // after this call.
            garnetorConnectManager.connHandler.removeMessages(18);
            garnetorConnectManager.connHandler.sendEmptyMessageDelayed(18, 10000L);
            BdReportUtil.markStart(
                    PcPadConnectReportEntry.ConsumeTimeEnum.AUTH_CONSUME_TIME);
        }
    }

    @Override
    public final void onError(int msg) {
        this.manager.onUsbConnectResult(msg);
    }
}
