/*
 * Handles the outcome of opening the session channel to the peer. Failure is reported to
 * RadarTableManager with stage 5, result 2, and echoed to the peer over connectChannel as an
 * IntStringMessage, the type SinkMessageListener treats as an open-session failure. Success stores
 * the channel on both connection managers and copies its P2P details. It then starts a new secure
 * connector client and sends event 1, enable preemption, to ConflictManageStateMachine. Closing
 * the session posts message 8 to the connection handler and runs the pending task.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.IntStringMessage;
import app.handoff12.HandoffConnMgr;
import channel.Channel;
import channel.ChannelBase;
import handoff11.HicomApi;
import handoff.garnetor.GarnetorDeviceStateManager;
import protocol.MessageRegistryBeta;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;

/**
 * Reacts to the result of opening the session channel with the peer device.
 */
public final class SinkSessionListener implements ChannelBase.ChannelCallback {
    public final PhonePadSinkConnManager connManager;

    public SinkSessionListener(PhonePadSinkConnManager connManager) {
        this.connManager = connManager;
    }

    @Override
    public void onStatus(int errorCode) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("errorCode", errorCode);
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(5, 2);
        // connectChannel is read and used while holding the connManager lock, so it cannot be
        // swapped mid-send by code that locks the same object. If it is null, the peer is not told
        // and only a warning is logged.
        synchronized (connManager) {
            IntStringMessage message = new IntStringMessage();
            message.code = errorCode;
            HandoffConnectorServer readyConnectorServer = connManager.connectChannel;
            if (readyConnectorServer != null) {
                readyConnectorServer.sendData(message);
            } else {
                Log.w("Handoff-PhonePadSinkConnManager", "mReadyConnectorServer is null");
            }
        }
        // Called outside the lock, after the peer has been sent the error code.
        connManager.onOpenSessionFailed(errorCode);
    }

    @Override
    public void onChannelOpened(Channel channel) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(5, 1);
        LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "onSessionChannelConnected");
        BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.OPEN_SESSION_FINISH,
            true);
        HandoffSinkConnManager.getInstance().isConnecting = false;
        HandoffSinkConnManager.getInstance().connectionStage =
            HandoffSinkConnManager.ConnectionStage.PHYSICAL_CONNECTED;
        // Cancels handler message 1 and stores the session channel under the connManager lock, so
        // code locking the same object sees both changes together.
        synchronized (connManager) {
            Handler sessionHandler = connManager.handler;
            if (sessionHandler != null) {
                sessionHandler.removeMessages(1);
            }
            connManager.sessionChannel = channel;
        }
        HandoffSinkP2pConnManager.getInstance().setWifiP2pState(true);
        HandoffSinkP2pConnManager.getInstance().peerAddress = channel.getPeerIp().orElse(null);
        HandoffSinkP2pConnManager.getInstance().localIp = channel.getLocalIp().orElse(null);
        // Band 1 sets is24G; any other band value clears it. A missing peer device id is stored as
        // "".
        HandoffSinkP2pConnManager.getInstance().is24G = channel.getP2pBand() == 1;
        HandoffSinkConnManager.getInstance().remoteDeviceId = channel.getPeerDeviceId().orElse("");

        HandoffChannel peerInfo = connManager.peerInfo = new HandoffChannel(channel);
        ModelChannel transport = HandoffConnMgr.buildChannelTransport(peerInfo, MessageRegistryBeta.INSTANCE,
            HicomApi.getConnectFrame());
        HandoffSecConnectorClient secClient =
            new HandoffSecConnectorClient(OneHopApplication.themeContext, transport, null);
        // The new secure client is started before the old one is stopped and replaced, so the old
        // client runs until this point.
        secClient.start();

        // replace the previous secure connector client, if any
        HandoffSinkConnManager sinkConnManager = HandoffSinkConnManager.getInstance();
        HandoffSecConnectorClient oldSecClient = sinkConnManager.secConnectorClient;
        if (oldSecClient != null) {
            oldSecClient.stop();
            sinkConnManager.secConnectorClient = null;
        }
        sinkConnManager.secConnectorClient = secClient;

        HandoffSinkConnManager currentSinkConnManager = HandoffSinkConnManager.getInstance();
        currentSinkConnManager.sessionChannel = channel;
        currentSinkConnManager.cmdChannel = connManager.peerInfo;
        // Event 1 moves the machine from DisconnectedState or DisablePreemptionState to
        // EnablePreemptionState. In WaitEnablePreemptionState it instead notifies listeners that
        // preemption is allowed.
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1,
            GarnetorDeviceStateManager.getInstance().getDeviceName());

        // If the assistant session is not active yet, the associate assistant is launched again.
        if (!OnehopAssistantService.isSessionActive()) {
            LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "Aa started in advance fail, retry");
            connManager.launchAssociateAssistant();
        }
    }

    @Override
    public void onClosed() {
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            // Message 8 carries the stored session channel, which may be null if the session never
            // opened. With no handler, only the report and the pending task below run.
            connHandler.sendMessage(connHandler.obtainMessage(8, 0, 0, connManager.sessionChannel));
        }
        PhonePadSinkConnManager.SingletonHolder.instance.sendAbnormalDisconnectPoint("abnormalCloseSession",
            FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId());
        connManager.runPendingTask();
    }
}
