/*
 * Drives the source side of a phone-pad connection once the peer answers. It records the peer's
 * settings, then either authenticates the peer or skips that when both devices are online, waits
 * up to 10 s for the peer to come online, opens a session channel, and finishes or tears down the
 * session. Incoming TLV messages and the two timeouts run on a private HandlerThread. Outcomes go
 * to HandoffConnMgr through sendStateMessage, and stage results go to the RadarTableManager table.
 * The static helpers are what ChannelListener and ConnectCallback call on channel events, and
 * reset ends this instance's handler work.
 */
package handoff.source;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff12.HandoffConnMgr;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff.connect.RemoteConnectDevice;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import app.handoff15.HandoffManager;
import app.handoff.message.EmptyMessage2;
import app.handoff.message.BusinessNotification;
import app.handoff.message.FiveFieldMessage;
import app.handoff.message.HandoffSinkBusinessResponse;
import app.handoff.message.IntStringMessage;
import app.handoff.model.ClipTransferInfo;
import app.handoff.model.PairDevice;
import handoff.protocol.ConnectionConfigMessage;
import app.onehop2.ContinuityManager;
import app.onehop2.OneHopViewManager;
import app.tlv.TlvItem;
import channel.Channel;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfoManager;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.continuity.ui.OneHopConnectActivity;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.HandoffComponentInitiator;
import handoff.HandoffSourceConnectAdapter;
import handoff.GarnetorSourceManager;
import handoff.auth2.DeviceAuthBase;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;
import handoff8.HandoffRunnable;
import handoff8.SessionConnectBase;
import hichain.HiChainPcAdapter;
import protocol.Notice;
import protocol.Ping;
import protocol.Reply;
import task.ConnectRetryTask;
import app.handoff2.TextHelper;
import util.HandoffSecurity;
import util.LogUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class PhonePadSourceConnect2 extends PhonePadSourceConnect {

    private static final String TAG = "Handoff-PhonePadSourceNearbyConnect";

    /**
     * Delay in ms before the retry task runs when an existing connection to the same peer had to
     * be disconnected first.
     */
    private static final int OPEN_CHANNEL_RESULT_DELAY = 2000;

    /**
     * Posted 10 s after a successful result while the peer is not yet online; if it is still
     * queued when it comes due, it reports an online timeout.
     */
    private static final int NOTIFY_CONN_FAIL = 1;

    /**
     * When handled, this closes the session with an open error; cancelPendingConnect and reset
     * remove it.
     */
    private static final int NOTIFY_OPEN_FAIL = 2;

    /**
     * When this is null, handleSourceRequest logs an error and skips authentication; reset
     * deinitialises it and clears it.
     */
    public DeviceAuthBase authBase;

    public HandlerThread handlerThread;

    public ConnectHandler handler;

    /**
     * Set when the response's extraG is 1. It routes business responses to the shared dispatcher
     * and makes cancelPendingConnect send source business.
     */
    public boolean isBusinessAssisted;

    /**
     * Taken from the response's extraF and used as the key into the pair manager's session
     * openers.
     */
    public int peerMode;

    /**
     * True only when the local listener sees the peer token online and the response's extraD is 1;
     * then authentication is skipped and notifyRemoteOnline reports no stage 4 result.
     */
    public boolean isOnline = false;

    /**
     * Each instance starts its own HandlerThread, which only reset quits.
     */
    public PhonePadSourceConnect2(Context context, String addr, PairDevice handoffInfo) {
        super(context, addr, handoffInfo);
        handlerThread = new HandlerThread("PhonePadNearbySinkConnect");
        handlerThread.start();
        handler = new ConnectHandler(handlerThread.getLooper());
    }

    @Override
    public final void onReceive(TlvItem message) {
        // While the handler exists, the message is posted to the handler thread inside a
        // SourceTask; after reset clears the handler, the message is processed directly on the
        // caller's thread.
        if (handler != null) {
            handler.post(new SourceTask(this, message, 10));
        } else {
            processReceivedMessage(message);
        }
    }

    @Override
    public final void handleSourceRequest(ConnectionConfigMessage responseMessage) {
        LogUtils.logInfo(TAG, "processActivePairCmdNotificationResponse:" + responseMessage);
        // Stage 3 is reported before the support check, so even unsupported responses are
        // recorded.
        reportRadarInfo(responseMessage);
        if (!isContinuitySupported(responseMessage)) {
            Log.w(TAG, "unsupport reponse");
            return;
        }
        int respResult = responseMessage.sinkType;
        // A sinkType of -1 is logged as a remote failure: the failure state is sent and none of
        // the peer settings below are stored.
        if (respResult == -1) {
            sendStateMessage(-1);
            Log.e(TAG, "remote response fail");
            return;
        }
        LogUtils.logInfo(TAG, "Pre Set Remote Paired Device Info");
        HandoffManager.getInstance().setRemotePairedDevicesType(context, responseMessage.version);
        GarnetorSourceManager garnetorSourceManager = GarnetorSourceManager.InstanceHolder.INSTANCE;
        garnetorSourceManager.setPairedDeviceTrustState(responseMessage.flags);
        garnetorSourceManager.uuid = responseMessage.token;
        garnetorSourceManager.brMac = sessionKey;
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        // Cancels the connection manager's pending task so it does not run after this response has
        // been handled.
        if (connMgr.pendingTask != null) {
            if (connMgr.mConnHandler != null) {
                connMgr.mConnHandler.removeCallbacks(connMgr.pendingTask);
            }
            connMgr.pendingTask = null;
        }
        int connectType = handoffInfo != null ? handoffInfo.connectType : -1;
        reportBusinessStart(responseMessage, sessionKey, connectType);
        deleteCrossTrustShip(responseMessage);
        HandoffSecurity.deviceName = responseMessage.address;
        // phoneName keeps the first eight characters of the sub-device id, e.g. a 12-character id
        // keeps characters 0 to 7; a null or shorter id gives an empty string.
        if (handoffInfo != null) {
            String subDeviceId = handoffInfo.subDeviceId;
            HandoffSecurity.phoneName = subDeviceId != null && subDeviceId.length() >= 8
                    ? subDeviceId.substring(0, 8) : "";
        }
        Handler connHandler = HandoffConnMgr.getInstance().mConnHandler;
        if (connHandler != null) {
            connHandler.removeMessages(61);
        }
        isBusinessAssisted = responseMessage.extraG == 1;
        final String token = responseMessage.token;
        final String deviceId = responseMessage.deviceId;
        peerMode = responseMessage.extraF;
        isOnline = DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnline(token)
                && responseMessage.extraD == 1;
        // When online, authentication is bypassed and onRemotePaired is called at once with code
        // 0.
        if (isOnline) {
            LogUtils.logInfo(TAG, "both device is online, no need auth");
            HandoffBdReport.getConnectionEntry().noAuthConnect = 1;
            onRemotePaired(token, 0);
        } else if (authBase == null) {
            Log.e(TAG, "mDeviceManagerAuthBase is null");
        } else {
            RadarTableManager.InstanceHolder.INSTANCE.putField("toCallPkg", "com.huawei.devicemanager");
            RadarTableManager.InstanceHolder.INSTANCE.advanceStage(4);

            HandoffBdReport.getConnectionEntry().authStartTime = SystemClock.elapsedRealtime();
            long startTime = SystemClock.elapsedRealtime();
            // Arms authentication: stores the peer token and a callback carrying the start time,
            // marks the auth in progress, and restarts its timeout message 1 for timeoutMs.
            DeviceAuthBase auth = authBase;
            SourceRef authCallback = new SourceRef(this, startTime);
            LogUtils.logInfo("Handoff-DeviceAuthBase", "authenticationByDM");
            auth.deviceId = token;
            auth.authSession = authCallback;
            auth.authInProgress.set(true);
            Handler authHandler = auth.messageHandler;
            if (authHandler != null) {
                authHandler.removeMessages(1);
                auth.messageHandler.sendEmptyMessageDelayed(1, auth.timeoutMs);
            }
            ConnectNotifyStateMachine stateMachine = ConnectNotifyStateMachine.getInstance();
            ConnectNotifyStateMachine.ConnectListener cancelListener = auth.cancelListener;
            LogUtils.logInfo("handoff-ConnectNotifyStateMachine", "addUserCancelListener");
            // The cancel listener is added at most once, under the list's lock, so repeated
            // requests do not register duplicates.
            synchronized (stateMachine.connectListeners) {
                if (!stateMachine.connectListeners.contains(cancelListener)) {
                    stateMachine.connectListeners.add(cancelListener);
                }
            }
            // The initiator gets a task bound to the auth object and the response's deviceId,
            // while the token was set separately as the auth device id.
            new HandoffComponentInitiator(auth.context, 4, new SourceTask(auth, deviceId, 6), false);
        }
        // Version fields are recorded on every path past the sinkType check, including when
        // authBase is null.
        HandoffBdReport.getConnectionEntry().sinkVersion = responseMessage.version;
        HandoffBdReport.getConnectionEntry().peerVersion = responseMessage.version;
        HandoffBdReport.getConnectionEntry().updateVersion(responseMessage.version,
                ContinuityManager.getInstance().businessContinue);
    }

    /**
     * Removes the peer's trust relation when the local and paired trust states are 0 and 1 in
     * either order, e.g. local 0 with remote 1. This happens only if the account trust check for
     * the session key passes; equal states or any other values keep the relation. The paired state
     * comes from the response flags set earlier in handleSourceRequest.
     */
    private void deleteCrossTrustShip(ConnectionConfigMessage responseMessage) {
        GarnetorSourceManager garnetorSourceManager = GarnetorSourceManager.InstanceHolder.INSTANCE;
        int localSinkMode = garnetorSourceManager.getTrustState();
        int remoteSinkMode = garnetorSourceManager.pairedTrustState;
        boolean isNeedDeleteTrustDevice = (localSinkMode == 0 && remoteSinkMode == 1) ||
                (localSinkMode == 1 && remoteSinkMode == 0);
        SinkLogHelper.logStringAndFlag("isNeedDeleteTrustDevice:", isNeedDeleteTrustDevice, TAG);
        if (isNeedDeleteTrustDevice) {
            String token = responseMessage.token;
            if (garnetorSourceManager.isAsyncAccountDeviceTrusted(sessionKey, "000051")) {
                HiChainPcAdapter.getInstance().deleteTrustDevice(token);
                garnetorSourceManager.deleteDevice(token);
            }
        }
    }

    /**
     * Records the masked channel address and the hotspot address, advances to stage 5, and passes
     * the config to the session opener registered for peerMode; with no opener for that mode,
     * nothing more happens.
     */
    public final void reportSessionInfo(ChannelConfig channelConfig) {
        RadarTableManager.InstanceHolder.INSTANCE.putField("netId", DataMaskUtil.maskMiddle(channelConfig.address));
        RadarTableManager.InstanceHolder.INSTANCE.putField("localSessName", channelConfig.hotspotAddress);
        RadarTableManager.InstanceHolder.INSTANCE.reportCallPackage();
        RadarTableManager.InstanceHolder.INSTANCE.advanceStage(5);

        SessionConnectBase sessionConnectBase = HandoffPairConnManager.InstanceHolder.INSTANCE.sessionOpeners.get(peerMode);
        Optional.ofNullable(sessionConnectBase).
                ifPresent(sessionConnect -> sessionConnect.setCurrentNetId(channelConfig));
    }

    public final void sendStateMessage(int bizState) {
        // The state is sent as message 62 with bizState as its first argument and the peer's
        // Bluetooth address, the one the command channel is kept under.
        ClipTransferInfo clipTransferInfo = new ClipTransferInfo(null, sessionKey, true);
        HandoffConnMgr.getInstance().sendConnMessage(62, bizState, 0, clipTransferInfo);
    }

    /**
     * After reset, the handler and auth object are null, so onConnectResult and notifyRemoteOnline
     * log and return, and onReceive processes messages directly.
     */
    @Override
    public final void reset() {
        stopConnector();
        LogUtils.logInfo(TAG, "deInit");
        isOnline = false;
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (handler != null) {
            // The two timeout messages are removed before the handler reference is dropped, so
            // neither can fire later for this source.
            handler.removeMessages(NOTIFY_CONN_FAIL);
            handler.removeMessages(NOTIFY_OPEN_FAIL);
            handler = null;
        }
        if (authBase != null) {
            authBase.deinit();
            authBase = null;
        }
    }

    /**
     * A nonzero code is handled as a failure and zero as success; on success it connects at once
     * if the peer is online, or otherwise waits up to 10 s for it.
     */
    public final void onConnectResult(final String remoteDeviceId, final int errCode) {
        if (errCode != 0) {
            List<Integer> errorCodeList = HandoffDeviceAuthManager.resultCodes;
            boolean isKnownError = errorCodeList.contains(errCode);
            // Codes outside resultCodes are sent to the peer as type 1, with the raw code in the
            // second field. For example, a listed code 5 goes out as 5 with stage result 3 and
            // fail step 2, and an unlisted 99 goes out as 1 with stage result 2 and fail step 0.
            int errcode = isKnownError ? errCode : 1;
            RadarTableManager.InstanceHolder.INSTANCE.putField("errorCode", errCode);
            RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(4, isKnownError ? 3 : 2);
            sendConnectChannelCmd(errcode, errCode);
            int failStep = !errorCodeList.contains(errCode) ? 0 : 2;
            HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_DM, errCode, failStep);
            if (ContinuityManager.getInstance().businessContinue) {
                // Only a video business rejected with code 5 shows the user-reject screen, sets
                // device state 0 and sends state 0; every other failure sends state -1.
                if (ContinuityManager.getInstance().businessType == BusinessType.VIDEO &&
                        errCode == 5) {
                    ContinuityManager continuityManager = ContinuityManager.getInstance();
                    String brAddr = sessionKey;
                    LogUtils.logInfo("HandoffContinuityManager", "notifyConnReject");
                    continuityManager.connected = false;
                    OneHopViewManager viewManager = OneHopViewManager.getInstance();
                    LogUtils.checkModuleLoggable("OnehopViewManager");
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(viewManager.context, OneHopConnectActivity.class);
                    intent.setAction("com.huawei.pcassistant.ACTION_USER_REJECT");
                    try {
                        // A missing activity is only logged, and the rest of the reject handling
                        // still runs.
                        viewManager.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
                    }
                    HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.onDeviceStateChanged(0, 0, brAddr);
                    sendStateMessage(0);
                } else {
                    sendStateMessage(-1);
                }
            } else {
                sendStateMessage(-1);
            }
            return;
        }
        // The waiting branch needs the handler for its timeout, so a null handler ends the success
        // path here.
        if (handler == null) {
            Log.e(TAG, "mHandler is null");
            return;
        }
        if (DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnline(remoteDeviceId)) {
            // 在线进行连接
            notifyRemoteOnline(errCode, remoteDeviceId);
        } else {
            // Restarts the 10 s online timeout before registering the waiter, so NOTIFY_CONN_FAIL
            // fires unless it is removed before then.
            handler.removeMessages(NOTIFY_CONN_FAIL);
            handler.sendEmptyMessageDelayed(NOTIFY_CONN_FAIL, 10000L);
            long currentTime = SystemClock.elapsedRealtime();
            HandoffBdReport.getConnectionEntry().onlineWaitStartTime = SystemClock.elapsedRealtime();
            DeviceListenerManager.InstanceHolder.mInstance.setStateCallback(
                    new NearbyOnlineWaiter(this, remoteDeviceId, currentTime, errCode));
        }
    }

    /**
     * Stage 4 is reported as passed only when authentication ran, that is, when isOnline is false.
     */
    public final void notifyRemoteOnline(int errCode, String remoteDeviceId) {
        LogUtils.logInfo(TAG, "notifyRemoteDeviceOnlineSuccess");
        if (!this.isOnline) {
            RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(4, 1);
        }
        if (handler == null) {
            Log.e(TAG, "mHandler is null");
            return;
        }
        final ConnectRetryTask connectTask = new ConnectRetryTask(this, remoteDeviceId, errCode, 2);
        HandoffPairConnManager pairConnMgr = HandoffPairConnManager.InstanceHolder.INSTANCE;
        // If the pair manager already holds a connection for this session key, it is disconnected
        // and the retry task waits 2000 ms; otherwise the task is posted at once.
        if (pairConnMgr.isExistConnectedDevice(sessionKey)) {
            pairConnMgr.disconnectExistDevice(sessionKey);
            handler.postDelayed(connectTask, OPEN_CHANNEL_RESULT_DELAY);
        } else {
            handler.post(connectTask);
        }
    }

    /**
     * Shared failure path: reports the open failure, sends state -1, clears the pair manager's
     * connection state, then resets this source, which ends its handler work.
     */
    public final void closeSession(int errCode) {
        HandoffPairConnManager pairConnMgr = HandoffPairConnManager.InstanceHolder.INSTANCE;
        pairConnMgr.reportOpenSessionFail(errCode);
        sendStateMessage(-1);
        pairConnMgr.clearConnectState();
        reset();
    }

    public abstract void processBusinessChannel(HandoffSinkBusinessResponse responseMessage);

    public abstract void onRemotePaired(String deviceId, int authCode);

    /**
     * Dispatches on the TLV tag. Each case acts only when the object has the expected class, so a
     * tag with the wrong type does nothing beyond the tag log.
     */
    public final void processReceivedMessage(TlvItem message) {
        if (message == null) {
            Log.e(TAG, "message is null");
            return;
        }
        LogUtils.logInfo(TAG, "message.parcelableId = " + message.getTag());
        switch (message.getTag()) {
            case 10498:
                if (message instanceof EmptyMessage2) {
                    LogUtils.logInfo(TAG, "processBuildBusinessChannelRequest:" +
                            (EmptyMessage2) message);
                    new HandoffComponentInitiator(context,
                            4, HandoffRunnable.DEVICE_RESTART_TASK, false);
                }
                break;
            case 9601:
                if (message instanceof HandoffSinkBusinessResponse) {
                    HandoffSinkBusinessResponse responseMessage =
                            (HandoffSinkBusinessResponse) message;
                    // With assisted business, the response goes to the shared dispatcher and the
                    // current business type is sent back; otherwise the subclass handles it.
                    if (isBusinessAssisted) {
                        // only takes the dispatcher's class lock
                        synchronized (SourceBusinessDispatcher.class) {
                        }
                        SourceBusinessDispatcher.SingletonHolder.INSTANCE.dispatch(context, responseMessage);
                        sendBusinessNotification();
                    } else {
                        processBusinessChannel(responseMessage);
                    }
                }
                break;
            case 10753:
                if (message instanceof IntStringMessage) {
                    IntStringMessage responseMessage =
                            (IntStringMessage) message;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("processOpenCmdChannelResultNotify, result:"),
                            responseMessage.code, TAG);
                    closeSession(responseMessage.code);
                }
                break;
            case 11009:
                if (message instanceof Ping) {
                    int pingCount = ((Ping) message).count;
                    // Any ping count gets a reply, but only a count of 0 marks the session ready
                    // and reports stage 7.
                    HandoffPairConnManager.InstanceHolder.INSTANCE.isSessionReady = pingCount == 0;
                    Reply replyMessage = new Reply();
                    sendMessage(replyMessage);
                    if (pingCount == 0) {
                        RadarTableManager.InstanceHolder.INSTANCE.putField("bizState", 1);
                        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(7, 3);
                        ConnectionInfo.reportCancel(HandoffBdReport.getConnectionEntry());
                    }
                }
                break;
            case 1793:
                if (message instanceof Notice) {
                    // A conflict notice is reported with fail step 3; the source is reset before
                    // state 0 is sent.
                    int errorCode = PadCommonUtils.getErrorCodeWithOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 12, -3);
                    HandoffBdReport.reportConnectionE2eFail(
                        FailInfo.FailType.FAIL_TYPE_CONFLICT_FAIL, errorCode, 3);
                    reset();
                    sendStateMessage(0);
                }
                break;
            default:
                Log.e(TAG, "receive invalid parceable id. id=" + message.getTag());
                break;
        }
    }

    /**
     * The local device id is null when none is available, and the auth error code travels in the
     * port field.
     */
    public final void sendConnectChannelCmd(int resultType, int authErrorCode) {
        FiveFieldMessage cmdMessage = new FiveFieldMessage();
        cmdMessage.code = resultType;
        cmdMessage.name = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
        cmdMessage.address = "com.huawei.pcassistant.phonepad-connect-channel";
        cmdMessage.mode = PadCommonUtils.DEFAULT_CHANNEL.getType();
        cmdMessage.port = authErrorCode;
        sendMessage(cmdMessage);
    }

    /**
     * Sends the open result with the local device id, which is null when absent.
     */
    public final void sendOpenChannelCmd(int openErrorCode) {
        IntStringMessage cmdMessage = new IntStringMessage();
        cmdMessage.code = openErrorCode;
        cmdMessage.name = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
        sendMessage(cmdMessage);
    }

    public final void sendBusinessNotification() {
        BusinessNotification businessNotification = new BusinessNotification();
        businessNotification.businessType = ContinuityManager.getInstance().businessType.getType();
        LogUtils.logInfo(TAG, "send BusinessNotification: " + businessNotification);
        sendMessage(businessNotification);
    }

    /**
     * Requires handoffInfo to be non-null. The connect type is mapped through stageTransitionMap,
     * giving -1 when it has no entry.
     */
    public void reportRadarInfo(ConnectionConfigMessage responseMessage) {
        RadarTableManager.InstanceHolder.INSTANCE.putField("triggerMode", PhonePadRadarTable.stageTransitionMap.getOrDefault(handoffInfo.connectType, -1));
        RadarTableManager.InstanceHolder.INSTANCE.putField("peerVer", responseMessage.version);
        RadarTableManager.InstanceHolder.INSTANCE.putField("peerBtMac", DataMaskUtil.maskMacAddress(sessionKey));
        RadarTableManager.InstanceHolder.INSTANCE.putField("peerUdid", DataMaskUtil.maskMiddle(responseMessage.token));
        RadarTableManager.InstanceHolder.INSTANCE.putField("commServ", 1);
        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(3, 1);
    }

    /**
     * Records the time and sends state 0. It then publishes the channel's local address, the peer
     * device id and the session key to the managers, and starts this source's connector on a
     * HandoffChannel wrapper. Missing optional values become null, except the peer device id,
     * which becomes an empty string.
     */
    public static void onChannelConnected(PhonePadSourceConnect2 source, Channel sessionChannelInfo) {
        Objects.requireNonNull(source);
        HandoffBdReport.getConnectionEntry().channelConnectedTime = SystemClock.elapsedRealtime();
        HandoffConnMgr.getInstance().mDataPathAddr = sessionChannelInfo.getLocalIp().orElse(null);
        HandoffPairConnManager pairConnMgr = HandoffPairConnManager.InstanceHolder.INSTANCE;
        String peerIp = sessionChannelInfo.getPeerIp().orElse(null);
        source.sendStateMessage(0);
        pairConnMgr.pairedDeviceId = sessionChannelInfo.getPeerDeviceId().orElse("");
        HandoffConnMgr.getInstance().mConnectedBtAddress = source.sessionKey;
        HandoffChannel channel = new HandoffChannel(sessionChannelInfo);
        source.startConnector(channel);
        // The raw channel info is set under the pair manager's lock and mirrored into
        // HandoffConnMgr. The wrapper is published after it, and notifyCmdChannelReady comes last,
        // once both are set.
        synchronized (pairConnMgr) {
            pairConnMgr.sessionChannelInfo = sessionChannelInfo;
            HandoffConnMgr.getInstance().mConnectedBtChannel = pairConnMgr.sessionChannelInfo;
        }
        pairConnMgr.sessionChannel = channel;
        HandoffConnMgr.getInstance().mSecurityTransChannel = pairConnMgr.sessionChannel;
        pairConnMgr.notifyCmdChannelReady(channel, source.sessionKey);
    }

    /**
     * Removes the open-failure timeout and, for assisted business, sends source business with the
     * pad collaboration maximum value.
     */
    public static void cancelPendingConnect(PhonePadSourceConnect2 source) {
        if (source.handler != null) {
            source.handler.removeMessages(NOTIFY_OPEN_FAIL);
        }
        if (source.isBusinessAssisted) {
            source.sendSourceBusiness(HandoffUtils.getPadCollaborationMaxValue());
        }
    }

    /**
     * Maps the code to a failure reason. For either hotspot reason on a single-device connection,
     * the state machine gets the reason and message 23. The open result is always sent to the peer
     * before closeSession stops the connector.
     */
    public static void onConnectFailed(PhonePadSourceConnect2 source, int errorCode) {
        Objects.requireNonNull(source);
        int category = FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId();
        String failReason = ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE.getConnectFailInfo(category, errorCode);
        if (!TextUtils.isEmpty(failReason)) {
            if (failReason.equals("closeLocalHot") ||
                    failReason.equals("closePeerHot")) {
                ConnectNotifyStateMachine connectNotifyStateMachine = ConnectNotifyStateMachine.getInstance();
                RemoteConnectDevice remoteConnectDevice = connectNotifyStateMachine.deviceInfo;
                if (remoteConnectDevice != null && remoteConnectDevice.isSingleDevice)  {
                    TextHelper.logDebugStrings("processSingleConnectFailedMessage reason:",
                            failReason, "handoff-ConnectNotifyStateMachine");
                    connectNotifyStateMachine.deviceInfo.connectReason = failReason;
                    connectNotifyStateMachine.sendMessage(23);
                }
            }
        }
        source.sendOpenChannelCmd(errorCode);
        source.closeSession(errorCode);
    }

    /**
     * Runs on the source's HandlerThread and handles only the two timeout messages; any other what
     * value is ignored.
     */
    public final class ConnectHandler extends Handler {
        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), message.what, TAG);
            switch (message.what) {
                case NOTIFY_CONN_FAIL:
                    // The online timeout reports stage 4 as failed, sends type 6 with code 0 to
                    // the peer and sends state -1, but does not reset the source.
                    final int onlineErrorCode = PadCommonUtils.getErrorCodeWithOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                            13, -139);
                    RadarTableManager.InstanceHolder.INSTANCE.putField("errorCode", onlineErrorCode);
                    RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(4, 2);
                    sendConnectChannelCmd(6, 0);
                    HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_DEVICE_ONLINE_TIMEOUT, onlineErrorCode, 0);
                    sendStateMessage(-1);
                    break;
                case NOTIFY_OPEN_FAIL:
                    final int openErrorCode = PadCommonUtils.getErrorCodeWithOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                            14, 28);
                    // The open timeout takes the same closeSession path as a reported open
                    // failure, so it also resets this source.
                    closeSession(openErrorCode);
                    break;
                default:
                    // skip unhandled event
                    break;
            }
        }
    }
}
