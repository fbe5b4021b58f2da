/*
 * Handles a BR session channel's callbacks for the PC–pad connection. When the session opens it
 * records a radar stage and timing marks, stores a fresh random session key, and makes the channel
 * the sink's command channel. That step closes any earlier command channel, restarts the secure
 * connector client over it, and sends the opening key and passcode messages. It then notifies the
 * conflict state machine, reschedules the Garnetor state timeout, and asks for a one-time trust
 * when the device is neither trusted nor on the same account. Closing is handed to
 * PcPadConnManager.onBrSessionClosed.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message3.HiChainGroupManager;
import app.handoff12.HandoffConnMgr;
import handoff11.HicomApi;

import channel.Channel;
import channel.ChannelBase;

import handoff.HandoffDeviceBase;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import protocol.MessageRegistryBeta;

import stream.ControlChannel;

import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.security.SecureRandom;
import java.util.Optional;

public final class BrSessionListener implements ChannelBase.ChannelCallback {
    public final PcPadConnManager manager;
    /**
     * Peer device id given at construction; it is only reported, masked, as the radar "netId"
     * field.
     */
    public final String deviceId;

    public BrSessionListener(PcPadConnManager manager, String deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        LogUtils.logInfo("handoff-PcPadConnManager", "on pc pad br session opened");

        // Reports stage 4 as result 1; BusinessSessionListener reports stage 5 when the later
        // business session opens.
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.putField("localSessName", "com.huawei.pcassistant.pc-connect-channel");
        radar.putField("netId", DataMaskUtil.maskMiddle(this.deviceId));
        radar.reportCallPackage();
        radar.reportStageResult(4, 1);
        // Ends the BR-session timing and starts the P2P-session timing, which
        // BusinessSessionListener.onChannelOpened ends.
        BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.BR_SESSION_OPEN_TIME);
        BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME);

        // A new 32-byte random key is drawn on every open, so each BR session gets its own
        // hex-encoded session key.
        byte[] kB = new byte[32];
        new SecureRandom().nextBytes(kB);

        HandoffSecurity.setSessionKey(HandoffSecurity.toHex(kB, kB.length));

        HandoffSinkConnManager connManager = HandoffSinkConnManager.getInstance();
        // A null channel is only logged; the conflict message, the timeout reschedule and the
        // trust check below still run.
        if (channel == null) {
            Log.e("handoff Sink BtConnMgr", "br session channel is null");
        } else {
            // Falls back to an empty id when the channel reports no peer.
            connManager.remoteDeviceId = (String) channel.getPeerDeviceId().orElse("");
            HandoffChannel handoffChannel = new HandoffChannel(channel);
            connManager.sessionChannel = channel;
            connManager.cmdTransChannel = handoffChannel;
            // The earlier command channel is closed before the field is overwritten, so at most
            // one stays referenced and open.
            HandoffChannel oldCmdChannel = connManager.cmdChannel;
            if (oldCmdChannel != null) {
                oldCmdChannel.close();
            }
            connManager.cmdChannel = handoffChannel;
            connManager.cmdTransChannel = handoffChannel;
            // Any running secure connector client is stopped and dropped before a new one is
            // built, so one client serves the current command channel.
            if (connManager.secConnectorClient != null) {
                LogUtils.logInfo("handoff Sink BtConnMgr", "sec conn client is not null, stop it");
                connManager.secConnectorClient.stop();
                connManager.secConnectorClient = null;
            }
            // Wraps the new channel with MessageRegistryBeta and the connect frame; the client is
            // started with the local udid, or an empty string when none is available.
            ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel,
                    MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
            (connManager.secConnectorClient = new HandoffSecConnectorClient(connManager.context, modelChannel,
                    (String) CommUtils.getHarmonyUdidOptional().orElse(""))).start();
            connManager.onCmdChannelReady();
            PcPadConnManager.getInstance().sendCentralPointIKEventPublicKeyMsg();
            PcPadConnManager.getInstance().sendPasscodeRequestMsg();
            connManager.onCmdChannelConnected(handoffChannel);
        }

        // Sent whatever the channel was, using the remote MAC held by HandoffSinkConnManager.
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1,
                HandoffSinkConnManager.getInstance().remoteMac);

        GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
        String pcPadType = manager.getPcPadType();
        long delay;
        // Non-Garnetor gets 50 s. Garnetor gets what remains of 60 s since polling started, e.g. a
        // poll begun 45 s ago gives 15 s.
        if (!TextUtils.equals(pcPadType, "pcPadGarnetor")) {
            delay = 50000L;
        } else {
            delay = 60000L - (SystemClock.elapsedRealtime() - stateManager.startTime);
        }
        Handler stateHandler = stateManager.handler;
        // When 60 s or more have passed since polling began, the Garnetor delay is zero or
        // negative and nothing is rescheduled.
        if (stateHandler != null && delay > 0L) {
            // Removing message 2 first leaves at most one pending timeout.
            stateHandler.removeMessages(2);
            stateManager.handler.sendEmptyMessageDelayed(2, delay);
        }

        final PcPadConnManager newVar = manager;

        HiChainGroupManager asyncMgr = HiChainGroupManager.Holder.INSTANCE;
        HandoffDeviceBase sinkDevice = GarnetorSinkManager.ManagerHolder.instance;

        boolean isAsyncAlwaysTrusted = asyncMgr.isDeviceTrusted(sinkDevice.deviceId);

        String sinkDeviceId = sinkDevice.deviceId;
        boolean isSameAccount;
        // Counts as not the same account when there is no auth manager or the sink device id is
        // empty.
        if (asyncMgr.authManager != null && !TextUtils.isEmpty(sinkDeviceId)) {
            isSameAccount = asyncMgr.authManager.isIdenticalAccountDevice(sinkDeviceId);
            Log.i("handoff-HiChainGroupManager", "isSameAccountDevice:" + isSameAccount);
        } else {
            Log.w("handoff-HiChainGroupManager", "isSameAccountDevice : mAuthManager or deviceId is null");
            isSameAccount = false;
        }
        LogUtils.logInfo("handoff-PcPadConnManager",
                "isAsyncAccountAlwaysTrusted:" + isAsyncAlwaysTrusted + " isSameAccount:" + isSameAccount);

        // A one-time trust request goes to the service only when both checks are false.
        if (!isAsyncAlwaysTrusted && !isSameAccount) {
            newVar.sendServiceMessage(OnehopSdkServiceMessage.MSG_PC_PAD_TRUST_ONCE, null);
        }

        if (manager.garnetorConnectedFlag.get()) {
            // Runs only while Garnetor is flagged connected and a conn handler exists.
            // The disconnect deferred while the command channel was opening is sent now, on the
            // connection handler.
            Optional.ofNullable(HandoffSinkConnManager.getConnHandler())
                    .ifPresent(handler -> handler.post(manager::disconnectGarnetorIfConnected));
        }
    }

    @Override
    public final void onClosed() {
        // Delegates to PcPadConnManager's static close handling for this listener's manager.
        PcPadConnManager.onBrSessionClosed(manager);
    }

    @Override
    public final void onReady() {
        PcPadConnManager.onBrSessionClosed(manager);
    }
}
