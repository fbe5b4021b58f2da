/*
 * On each new data channel session, stops and clears any existing
 * TransparentTransmissionManager.server, then starts a fresh HandoffChannel wrapping the session,
 * so one server at most stays live.
 */
package app.handoff14;


import com.huawei.pcassistant.adapter.sinkadapter.connection.ChannelDataListener;

import handoff4.PadCommonUtils;

import util.LogUtils;

public final class TransmissionConnectionListener implements ChannelDataListener {
    @Override
    public final void onChannelData(app.handoff.channel.HandoffChannel session) {
        if (TransparentTransmissionManager.server != null) {
            TransparentTransmissionManager.server.stop();
            LogUtils.logInfo(TransparentTransmissionManager.TAG, "onBuildBusinessChannel server exists...");
            TransparentTransmissionManager.server = null;
        }
        LogUtils.logInfo(TransparentTransmissionManager.TAG, "to build sTransparentTransmissionServer bulk channel.");
        TransparentTransmissionManager.server = new HandoffChannel(PadCommonUtils.wrapChannel(session));
        TransparentTransmissionManager.server.start();
    }
}
