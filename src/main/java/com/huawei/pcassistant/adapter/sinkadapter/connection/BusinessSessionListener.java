/*
 * Handles the business (P2P) session channel. On open it ends the P2P open timing, hands the
 * wrapped channel to the manager's listeners and keeps it as the bulk channel. It also marks the
 * business channel open, records whether the P2P band is 2.4 GHz, writes the Wi-Fi P2P state
 * setting, and cancels pending message 38. On close it releases device state and clears the open
 * flag. Unless the manager is already closed, it then reports a bulk socket disconnect and
 * restarts the P2P timing for the next session.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.provider.Settings;

import app.handoff.channel.HandoffChannel;

import channel.Channel;
import channel.ChannelBase;

import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import util.LogUtils;

public final class BusinessSessionListener implements ChannelBase.ChannelCallback {
    public final PcPadConnManager manager;
    public final String deviceId;

    public BusinessSessionListener(PcPadConnManager manager, String deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.putField("localSessName", "com.huawei.pcassistant.pc-connect-channel");
        radar.putField("netId", DataMaskUtil.maskMiddle(this.deviceId));
        radar.reportCallPackage();
        radar.reportStageResult(5, 1);
        LogUtils.logInfo("handoff-PcPadConnManager", "on pc pad business session opened");
        // Ends the interval started in BrSessionListener.onChannelOpened, or in onClosed below
        // after an earlier session dropped.
        BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME);
        final HandoffChannel handoffChannel = new HandoffChannel(channel);
        manager.notifyListeners(handoffChannel);
        HandoffSinkConnManager.getInstance().businessChannelOpen = true;
        // Band value 1 is taken to mean 2.4 GHz; any other value sets is24G false.
        HandoffSinkP2pConnManager.getInstance().is24G = channel.getP2pBand() == 1;
        Settings.Global.putInt(OneHopApplication.themeContext.getContentResolver(),
                "pad_collaboration_wifip2p_state", 1);
        manager.sendP2pSuccess();
        manager.mBulkChannel = handoffChannel;
        Handler handler = HandoffSinkConnManager.getConnHandler();
        if (handler != null) {
            // Cancels pending message 38 on the connection handler now that the business channel
            // is up.
            handler.removeMessages(38);
        }
    }

    @Override
    public final void onClosed() {
        LogUtils.logInfo("handoff-PcPadConnManager", "on pc pad business session closed");
        HandoffSinkConnManager.getInstance().releaseDeviceState();
        HandoffSinkConnManager.getInstance().businessChannelOpen = false;
        // When the manager is already closed, only the device state and flag are reset; no
        // disconnect is reported and the timing is not restarted.
        if (manager.isClosed()) {
            return;
        }
        manager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_BULK_CHANNEL_SOCKET_DISCONNECTED, null);
        BdReportUtil.resetTimeInfo();
        // Timing is cleared and restarted so the next business-session open is measured from this
        // close.
        BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME);
    }
}
