/*
 * Channel callback for the pairing session, feeding each event back into HandoffPairConnManager.
 * An opened channel waits on MAIN_SERVICE_INIT_FINISH in BusinessParallelManager; a status is
 * forwarded and then handled as an open-session failure; a close may be reported as a pair failure
 * and always closes the channel.
 */
package com.huawei.pcassistant.adapter.connection;

import app.handoff.dfx.HandoffBdReport;
import app.handoff.message.IntStringMessage;
import app.handoff.model.PairDevice;
import channel.Channel;
import channel.ChannelBase;
import app.onehop2.ContinuityManager;
import handoff.GarnetorDeviceStateMachine;
import handoff.GarnetorErrorCodes;
import handoff8.HandoffCallback;
import handoff4.PadCommonUtils;

import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.CommUtils;
import util.LogUtils;

public final class PairSessionCallback implements ChannelBase.ChannelCallback {
    public final HandoffPairConnManager manager;

    public PairSessionCallback(HandoffPairConnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClosed() {
        HandoffPairConnManager manager = this.manager;
        PairDevice pairDevice = manager.pairDevice;
        // Only a close while the remote side was connecting and the pair device is known counts as
        // a pair failure; every close then reaches closeChannel.
        if (manager.isRemoteConnecting && pairDevice != null) {
            LogUtils.logInfo("HandoffPairConnManager", "remote device is connecting, ignore current connect");
            int stage;
            // Stage event 13 when ContinuityManager's businessContinue flag is set, otherwise 6.
            if (ContinuityManager.getInstance().businessContinue) {
                stage = 13;
            } else {
                stage = 6;
            }

            ArrayList cacheList = CommUtils.allowedPathPrefixes;
            GarnetorDeviceStateMachine.getInstance(OneHopApplication.themeContext).reportEvent(stage, pairDevice.brMac);
            // The code is built from the assistant subsystem id with offsets 12 and -149; the same
            // code goes to the radar record and the end-to-end pair-failure report.
            int errorCode = PadCommonUtils.getErrorCodeWithOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                12, -149);
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.putField("errorCode", errorCode);
            radarTableManager.putField("bizState", 1);
            radarTableManager.putField("bizStage", 7);
            radarTableManager.reportStageResult(7, 2);
            HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_PAIR_FAIL, errorCode, 2);
        }

        // closeChannel, not clearConnectState, so pairDevice and the other pairing fields survive
        // the close.
        manager.closeChannel();
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        LogUtils.logInfo("HandoffPairConnManager", "onSessionChannelConnected");
        // If the node is already ready, onFinished runs synchronously on this thread while
        // BusinessParallelManager's lock is held; otherwise the node goes to
        // TaskNodeReadyConsumer.
        BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new HandoffCallback(this, channel, 0),
            new ArrayList<>(List.of(SuspendTaskObject.TaskNode.MAIN_SERVICE_INIT_FINISH)));
    }

    @Override
    public final void onStatus(int status) {
        HandoffPairConnManager manager = this.manager;
        Objects.requireNonNull(manager);
        IntStringMessage message = new IntStringMessage();
        message.code = status;
        HandoffConnectorServer connectorServer = manager.readyConnectorServer;
        // Sent first because handleOpenSessionFailure clears state, and releaseConnectors then
        // sets readyConnectorServer to null.
        if (connectorServer != null) {
            connectorServer.sendData(message);
        } else {
            Log.w("HandoffPairConnManager", "mReadyConnectorServer is null");
        }

        this.manager.handleOpenSessionFailure(status, GarnetorErrorCodes.getOpenSessionFailCode(status));
    }

    @Override
    public final void onReady() {
        this.manager.clearConnectState();
    }
}
