/*
 * Holds the sink-side state of a phone-to-pad connection in one process-wide instance
 * (SingletonHolder) and drives it. startConnect or handleConnect begin BLE advertising or the pad
 * acceptor, onConfirmResult hands the user's choice to the current SinkConnector, and
 * createGarnetorSessionConnect opens the session through the connect or accept manager picked by
 * direction. Results go out as messages: SDK events to serviceHandler, failures and cancels to
 * HandoffSinkConnManager's connection handler, and channel state to the registered
 * CmdChannelReceivers. A private HandlerThread runs the 30-second wait for the remote session;
 * when it expires, onOpenSessionFailed reports the failure and closeConnection tears the link
 * down. closeConnection, runPendingTask and sendWaitOpenSessionTimeout share the instance lock.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.allconnect.DistributedTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfo;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfoManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ConnectListener;
import org.json.JSONException;
import org.json.JSONObject;

import app.crash.HandlerConsumer;

import channel.Channel;
import app.continuity.ContinuityState;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.NcDfxReporter;
import app.handoff11.AppLogger;
import app.handoff15.ConnectionInfo;
import app.handoff15.HandoffManager;
import app.device.HandoffUtils;
import handoff.GarnetorErrorCodes;
import handoff.garnetor.GarnetorSinkManager;
import handoff.garnetor.GarnetorDeviceStateManager;
import app.handoff.channel.HandoffChannel;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.DeviceInfoMessage;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import handoff8.ActionConsumer;
import handoff8.SessionAcceptManager;
import handoff8.SessionConnectBase;
import handoff8.SessionConnectManager;
import handoff8.SessionTimer;
import app.session.SessionServerManager;
import app.handoff18.PhonePadSinkNearbyConnect;
import app.handoff18.SinkConnector;
import app.handoff2.TextHelper;
import util.HandoffRadioUtil;
import util.LogUtils;
import util.HandoffSecurity;
import handoff10.HandoffWifiAccepter;

public final class PhonePadSinkConnManager {
    private static final String TAG = "Handoff-PhonePadSinkConnManager";

    /**
     * Armed by postDelayedCheck; whoever gets and clears it first decides whether the delayed
     * user-cancel message is sent.
     */
    public AtomicBoolean delayedFlag = new AtomicBoolean(false);

    public HandoffConnectorServer connectChannel;

    /**
     * Stays null until a session is open; sendWaitOpenSessionTimeout only starts its timer while
     * this is null, and closeConnection nulls it again.
     */
    public Channel sessionChannel;

    /**
     * Receives the SDK-facing messages (capacity negotiation, disconnect point, exit-and-notify
     * and string payloads); while it is null those messages are silently dropped.
     */
    public OnehopAssistantService.ServiceHandler serviceHandler;

    /**
     * Last session config built by createGarnetorSessionConnect, replaced on each call.
     */
    public ChannelConfig openSessionParams;

    /**
     * Created lazily by startConnect; getSinkInfo wraps it because it can still be null before the
     * first connect.
     */
    public ConnectionInfo sinkInfo;

    /**
     * Must be set before onConfirmResult runs, which reads its extras without a null check.
     */
    public DeviceInfoMessage connectInfo;

    /**
     * Current connector; closeConnection resets it and drops the reference, so calls made after a
     * close skip it.
     */
    public SinkConnector sinkConnection;

    /**
     * Set true both when bindService succeeds and when the service connects; closeConnection
     * unbinds only while it is true and clears it first, so a second close does not unbind again.
     */
    public AtomicBoolean serviceBound = new AtomicBoolean(false);

    /**
     * Cleared by closeConnection.
     */
    public AtomicBoolean connectRequested = new AtomicBoolean(false);

    /**
     * Whether the P2P success has been sent to the pad for the current link.
     */
    public AtomicBoolean isP2pSuccessSent = new AtomicBoolean(false);

    public HandoffChannel peerInfo;

    public PhonePadSinkHandler handler;

    /**
     * Runs at most once: runPendingTask posts it to the connection thread and then clears it.
     */
    public volatile Runnable pendingTask;

    /**
     * Sent as is in the capacity negotiation; it keeps the long default of 0 until something
     * assigns it.
     */
    public long remoteSgi;

    /**
     * Guarded by its own monitor in notify, register and unregister, so a notification never sees
     * the list change mid-loop.
     */
    public final List<CmdChannelReceiver> cmdChannelReceivers = TextHelper
            .synchronizedArrayList();

    /**
     * Keyed by open-session direction: 0 opens the session actively, 1 accepts it. The
     * double-brace initializer creates an anonymous HashMap subclass holding both managers.
     */
    public HashMap<Integer, SessionConnectBase> openSessionHandlers =
            new HashMap<Integer, SessionConnectBase>(2) {
                {
                    put(0, new SessionConnectManager());
                    put(1, new SessionAcceptManager());
                }
            };

    /**
     * The platform delivers these callbacks on the main thread. A disconnect keeps the binding,
     * which stays until closeConnection unbinds it.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound.set(true);
            LogUtils.logInfo(TAG, "service connected");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo(TAG, "service disconnected");
        }
    };

    /**
     * Each instance gets its own HandlerThread, so the open-session timeout and exit messages are
     * handled off the caller's thread.
     */
    public PhonePadSinkConnManager() {
        HandlerThread thread = new HandlerThread("PhonePadSinkConnManagerThread");
        thread.start();
        handler = new PhonePadSinkHandler(thread.getLooper());
    }

    /**
     * Binds OnehopAssistantService with a fixed action; without the application context it only
     * logs and returns.
     */
    public final void bindSyratecService() {
        Context context = OneHopApplication.themeContext;
        if (context == null) {
            Log.e(TAG, "mContext is null");
            return;
        }
        Intent startServiceIntent = new Intent(context, OnehopAssistantService.class);
        startServiceIntent.setAction("com.huawei.onehopassistantsdk.ACTION_SYRATEC_CONNECT");
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
        if (context.bindService(startServiceIntent, this.serviceConnection, 1)) {
            serviceBound.set(true);
        }
    }

    /**
     * Calls every non-null receiver on the caller's thread while holding the list lock, so a slow
     * receiver delays register and unregister calls.
     */
    public final void notifyCmdChannelStateChanged(HandoffChannel source, String action) {
        synchronized (cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelStateChanged(source, action);
                }
            }
        }
    }

    /**
     * Builds a JSON object of local feature flags and both SGI values and posts it to
     * serviceHandler; if JSON building throws, the error is logged and nothing is sent.
     */
    public final void sendCapacityNegotiation() {
        boolean multiCallSupport = AppLogger.isFeatureEnabled(1, 65536L,
                OneHopDeviceStatus.getRunningDeviceType());
        boolean audioDefaultPhoneSupport = AppLogger.isFeatureEnabled(1, 524288L,
                OneHopDeviceStatus.getRunningDeviceType());
        boolean callSelectedAutoSupport = AppLogger.isFeatureEnabled(1, 1048576L,
                OneHopDeviceStatus.getRunningDeviceType());
        try {
            JSONObject capacityJson = new JSONObject();
            capacityJson.put("multiCall", multiCallSupport);
            capacityJson.put("audioDefaultPhone", audioDefaultPhoneSupport);
            capacityJson.put("callSelectedAuto", callSelectedAutoSupport);
            boolean sourceOsdLiteSupport = false;
            // The sink side needs both the feature bit and bit 2 of the pad collaboration value,
            // while the source side below needs the same feature bit and bit 2 of the shared
            // continuity state.
            capacityJson.put("sinkOsdLiteSupport", AppLogger.isFeatureEnabled(1, 8388608L,
                    OneHopDeviceStatus.getRunningDeviceType())
                    && HandoffUtils.hasPadFeature(
                            HandoffUtils.getPadCollaborationValue(), 2));
            if (AppLogger.isFeatureEnabled(1, 8388608L,
                    OneHopDeviceStatus.getRunningDeviceType())) {
                // takes the class lock before reading the shared continuity state
                synchronized (ContinuityState.class) {}
                if (HandoffUtils.hasPadFeature(ContinuityState.Holder.INSTANCE.state, 2)) {
                    sourceOsdLiteSupport = true;
                }
            }
            capacityJson.put("sourceOsdLiteSupport", sourceOsdLiteSupport);
            capacityJson.put("localSgi", singletons.SingletonHolder.getInstance().delegate.getSgiValue(1));
            capacityJson.put("remoteSgi", remoteSgi);
            // Copied to a local so a concurrent null assignment cannot slip between the check and
            // the send.
            Handler serviceHandler = this.serviceHandler;
            if (serviceHandler != null) {
                serviceHandler.sendMessage(serviceHandler.obtainMessage(
                        OnehopSdkServiceMessage.MSG_FLAG_CAPACITY_NEGOTIATION.getMsgCode(),
                        capacityJson.toString()));
            }
        } catch (JSONException exception) {
            Log.e(TAG, "multiCall string json exception");
        }
    }

    /**
     * Synchronized on the instance, like runPendingTask and sendWaitOpenSessionTimeout, so a
     * pending timeout cannot be scheduled halfway through a teardown.
     */
    public final synchronized void closeConnection() {
        LogUtils.logInfo(TAG, "closeConnection.");
        RadarTableManager.InstanceHolder.INSTANCE.failRadarTable();
        BusinessParallelManager.InstanceHolder.INSTANCE
                .clearTaskNodeStates(new ArrayList<>(Arrays
                        .asList(SuspendTaskObject.TaskNode.OPEN_SESSION_FINISH,
                                SuspendTaskObject.TaskNode.VIEW_LOAD,
                                SuspendTaskObject.TaskNode.BUSINESS_INTERACTE)));
        this.connectRequested.set(false);
        HandoffSinkConnManager.getInstance().stopBleAdvertising();
        SinkConnector sinkConnector = this.sinkConnection;
        if (sinkConnector != null) {
            sinkConnector.reset();
            this.sinkConnection = null;
        }
        // Drops a pending open-session timeout (message 1) so it cannot fire onOpenSessionFailed
        // against a connection that is already closed.
        if (this.handler != null) {
            this.handler.removeMessages(1);
        }
        // Clearing the channel lets the next sendWaitOpenSessionTimeout start a fresh timer.
        this.sessionChannel = null;
        Context context = OneHopApplication.themeContext;
        // Unbinds only when a context exists and the service was bound.
        if (!(context == null || !this.serviceBound.get())) {
            // Cleared before unbinding so a concurrent or repeated close does not unbind twice.
            this.serviceBound.set(false);
            context.unbindService(this.serviceConnection);
        }
        HandoffSinkConnManager.getInstance().setGarnetorReady(false);
        SessionServerManager.removeManager(
                "com.huawei.pcassistant.phonepad-connect-channel");
    }

    /**
     * Missing extras fall back to the default channel type and to direction 0 (connect). Garnetor is
     * marked ready and the params are replaced even when the direction has no handler.
     */
    public final void createGarnetorSessionConnect(Intent intent) {
        Context context = OneHopApplication.themeContext;
        // With the Wi-Fi repeater on, all P2P networks are removed before the new session is
        // configured.
        if (PadCommonUtils.isWifiRepeaterOn(context)) {
            HandoffWifiAccepter.removeAllP2PNetworks(context, null);
        }
        String peerDeviceId = intent.getStringExtra("peerDeviceId");
        String sessionName = intent.getStringExtra("sessionName");
        String udid = intent.getStringExtra("udid");
        int channelType = intent.getIntExtra("channelOpenType", ChannelType.DEFAULT_CHANNEL.getType());
        int openSessionDirection = intent.getIntExtra("openSessionDirection", 0);
        LogUtils.logInfo(TAG, "createGarnetorSessionConnect, openSessionDirection:"
                + openSessionDirection);
        // Reads the coexist-hotspot flag that onConfirmResult stored, so the confirmation must
        // come first for the IPv4 protocol types to reflect it.
        boolean coexistHotspotFeature = HandoffSinkConnManager.getInstance().coexistHotspot;
        ChannelConfig config = new ChannelConfig(peerDeviceId, sessionName,
                ChannelType.valueOf(channelType),
                Ipv4Util.getProtocolTypesV4(coexistHotspotFeature));
        config.label = udid;
        this.openSessionParams = config;
        HandoffSinkConnManager.getInstance().setGarnetorReady(true);
        // Only the manager for this direction receives the config, through ActionConsumer; an
        // unknown direction does nothing here.
        Optional.ofNullable(this.openSessionHandlers.get(openSessionDirection))
                .ifPresent(new ActionConsumer(this, config, 3));
    }

    /**
     * Looks up the open-session fail text for the code and swaps Local and Peer, so a reason seen
     * by one side reads right for the other: "resetPeerWifi" becomes "resetLocalWifi" and back.
     * Other reasons pass through, and a null lookup throws NullPointerException.
     */
    public final String reverseFailReason(int failReason) {
        String originalReason = ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE
                .getConnectFailInfo(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), failReason);
        Objects.requireNonNull(originalReason);
        switch (originalReason) {
            case "resetPeerBluetooth":
                return "resetLocalBluetooth";
            case "closePeerHot":
                return "closeLocalHot";
            case "resetPeerWifi":
                return "resetLocalWifi";
            case "closeLocalHot":
                return "closePeerHot";
            case "resetLocalWifi":
                return "resetPeerWifi";
            case "resetLocalBluetooth":
                return "resetPeerBluetooth";
            default:
                return originalReason;
        }
    }

    /**
     * Maps a fail reason to one NcDfx event for the pad-phone scenario: timeouts, user cancel, or
     * a connect failure with a stage and code. A null reason throws NullPointerException.
     */
    public final void reportConnectFailure(String failReason) {
        Objects.requireNonNull(failReason);
        switch (failReason) {
            case "btAuthTimeout":
            case "wifiP2pTimeout":
            case "btConnTimeout":
                NcDfxReporter.handleNcDfxTimeOutEvent("pad-phone");
                return;
            case "wifiP2pSetupFail":
            case "wifiP2pUnsupport4G":
                NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "P2P", "10");
                return;
            case "stsVerifyFail":
            case "secAuthenFail":
                NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "AUTH", "02");
                return;
            case "unSupportShareScreenFail":
                NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "P2P", "04");
                return;
            case "userCancel":
                NcDfxReporter.handleNcDfxUserCancelEvent("pad-phone");
                return;
            case "createGoFail":
                NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "P2P", "14");
                return;
            // Reasons not listed report nothing.
            default:
                return;
        }
    }

    /**
     * True when the remote paired device type is 0 or 2; the type is queried twice, once per
     * comparison.
     */
    public final boolean isSupportedNetworkState() {
        return HandoffManager.getInstance()
                .getRemotePairedDevicesType(OneHopApplication.themeContext)
                == 0 || HandoffManager.getInstance()
                .getRemotePairedDevicesType(OneHopApplication.themeContext)
                == 2;
    }

    /**
     * Posts message 11 with the SINK_ALLCONNECT_CANCEL name to the connection handler; nothing
     * happens when that handler is null.
     */
    public final void sendUserCancelMessage() {
        if (HandoffSinkConnManager.getConnHandler() != null) {
            HandoffSinkConnManager.getConnHandler().obtainMessage(11, OnehopAssistantUtil.UserCancelType
                    .SINK_ALLCONNECT_CANCEL.name())
                    .sendToTarget();
        }
    }

    /**
     * Posts message 32 to the connection handler with failType as arg1, errorCode as arg2 and the
     * reason as obj.
     */
    public final void sendFailMessage(int failType, int errorCode, String failReason) {
        if (HandoffSinkConnManager.getConnHandler() != null) {
            HandoffSinkConnManager.getConnHandler().obtainMessage(32, failType, errorCode, failReason)
                    .sendToTarget();
        }
    }

    /**
     * Resolves the fail text from the type and code before sending, so the handler gets the code
     * and its text together.
     */
    public final void sendFailInfo(int failType, int failCode) {
        sendFailMessage(failType, failCode,
                ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE.getConnectFailInfo(failType, failCode));
    }

    /**
     * Sends a ConnectionConfigMessage with sinkType -141 to the client through HandlerConsumer; a
     * null client sends nothing.
     */
    public final void notifyAuthResult(HandoffSecConnectorClient sicurezzaClient) {
        ConnectionConfigMessage msgObject = new ConnectionConfigMessage();
        msgObject.sinkType = -141;
        Optional.ofNullable(sicurezzaClient)
                .ifPresent(new HandlerConsumer(msgObject, 10));
    }

    /**
     * Derives coexist-hotspot support from the peer's device info and a local feature bit, turns
     * Wi-Fi on if that mode needs it, then forwards the choice to the current connector.
     */
    public final void onConfirmResult(String userChoice) {
        TextHelper.logDebugStrings("confirm result : ", userChoice, TAG);
        DeviceInfoMessage deviceInfo = connectInfo;
        boolean coexistHotspotFeature = Ipv4Util.isSupportCoexistHotspotBoth(deviceInfo.extraN,
                deviceInfo.extraO, AppLogger.isFeatureEnabled(1, 68719476736L,
                        OneHopDeviceStatus.getRunningDeviceType()));
        if (HandoffRadioUtil.needsWifiEnable(coexistHotspotFeature)) {
            HandoffRadioUtil.enableWifi(OneHopApplication.themeContext);
        }
        // Stored for createGarnetorSessionConnect, which builds the session's protocol types from
        // it.
        HandoffSinkConnManager.getInstance().coexistHotspot = coexistHotspotFeature;
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            connHandler.removeMessages(33);
        }
        SinkConnector sinkConnector = this.sinkConnection;
        if (sinkConnector != null) {
            sinkConnector.userChoice(userChoice);
        }
    }

    /**
     * Posts the disconnect point as arg1 and the DFT code of the fail reason as arg2; without
     * serviceHandler nothing is sent.
     */
    public final void sendAbnormalDisconnectPoint(String failReason, int disconnectPoint) {
        if (this.serviceHandler != null) {
            int dftCode = ConnectFailInfo.findBy(failReason).getDftCode();
            Handler service = this.serviceHandler;
            service.sendMessage(service.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_ABNORMAL_DISCONNECT_POINT.getMsgCode(), disconnectPoint,
                    dftCode));
        }
    }

    /**
     * Garnetor is notified and the fail info sent before closeConnection resets the state. The wait
     * timeout calls this with code 28.
     */
    public final void onOpenSessionFailed(int errorCode) {
        // Garnetor gets a translated code, while sendFailInfo keeps the raw code for the fail-info
        // lookup.
        int garnetorErrCode = GarnetorErrorCodes.getOpenSessionFailCode(errorCode);
        GarnetorDeviceStateManager.getInstance().notifyConnectFailure(garnetorErrCode);
        sendFailInfo(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(),
                errorCode);
        closeConnection();
    }

    /**
     * Duplicates, compared with equals, are ignored, so a receiver registered twice is still
     * called once.
     */
    public final void registerCmdChannelReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "registerCmdChannelStateReceiver: " + receiver);
        synchronized (this.cmdChannelReceivers) {
            if (!this.cmdChannelReceivers.contains(receiver)) {
                this.cmdChannelReceivers.add(receiver);
            }
        }
    }

    /**
     * Posts the stored task to the connection thread under the instance lock and clears it, so it
     * runs once even if this is called again.
     */
    public final void runPendingTask() {
        synchronized (this) {
            if (!(this.handler == null || this.pendingTask == null)) {
                this.handler.post(this.pendingTask);
                this.pendingTask = null;
                // Removing message 2 stops the queued exit-and-notify, since the pending work now
                // goes ahead.
                this.handler.removeMessages(2);
            }
        }
    }

    /**
     * Posts data as obj of the given message; dropped when serviceHandler is null.
     */
    public final void sendMessageWithString(int messageId, String data) {
        Handler service = this.serviceHandler;
        if (service != null) {
            service.sendMessage(service.obtainMessage(messageId, data));
        }
    }

    public final void postDelayedCheck() {
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            this.delayedFlag.set(true);
            // If nothing cleared the flag in the meantime, the cancelled connection ends as a user
            // cancel (fail message 0).
            Runnable mDelayRunnable = () -> {
                // getAndSet means only one runnable acts per arming: called at 0 s and at 1 s, the
                // first runnable sends at 2 s and clears the flag, and the second finds it false
                // at 3 s and does nothing.
                if (this.delayedFlag.getAndSet(false)) {
                    connHandler.sendMessage(connHandler.obtainMessage(0, "userCancel"));
                }
            };
            connHandler.postDelayed(mDelayRunnable, 2000L);
        }
    }

    /**
     * Sends the remote UUID from DftReporter, or null when none is recorded.
     */
    public final void sendRemoteEncryptUuid() {
        String uuid = (String) DftReporter.InstanceHolder.INSTANCE.getRemoteUuid().orElse(null);
        sendMessageWithString(OnehopSdkServiceMessage.MESSAGE_REMOTE_ENCRYPT_UUID.getMsgCode(),
                uuid);
    }

    /**
     * Starts the 30-second wait for the remote side to open the session and records the masked
     * network id and session name in the radar table; it does nothing once a session channel
     * exists or without a handler.
     */
    public final void sendWaitOpenSessionTimeout(String localNetWorkId, String localSessionName) {
        synchronized (this) {
            if (!(this.handler == null || this.sessionChannel != null)) {
                LogUtils.logInfo(TAG, "sendWaitRemoteOpenSessionTimeoutMsg");
                // Removing first keeps at most one timer pending, so a repeated call restarts the
                // 30 seconds instead of adding a second timeout.
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1,
                        30000L);
                synchronized (this) {
                    RadarTableManager radarTable = RadarTableManager.InstanceHolder.INSTANCE;
                    // Only the middle of the network id is masked before it is stored.
                    radarTable.putField("netId", DataMaskUtil.maskMiddle(localNetWorkId));
                    radarTable.putField("localSessName", localSessionName);
                    radarTable.reportCallPackage();
                    radarTable.advanceStage(5);
                }
            }
        }
    }

    /**
     * Records the start time in SessionTimer, then starts the assistant's main activity with
     * isNeedShowView false; a missing activity is only logged.
     */
    public final void launchAssociateAssistant() {
        SessionTimer.InstanceHolder.INSTANCE.aaStartTime = SystemClock.elapsedRealtime();
        Intent associateAssistantIntent = new Intent("android.intent.action.MAIN");
        associateAssistantIntent
                .setComponent(new ComponentName("com.huawei.associateassistant",
                "com.huawei.associateassistant.MainActivity"));
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an Activity.
        associateAssistantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        associateAssistantIntent.putExtra("isNeedShowView", false);
        try {
            PadCommonUtils.startActivitySafely(OneHopApplication.themeContext,
                    associateAssistantIntent);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, "com.huawei.associateassistant.MainActivity is not exit");
        }
    }

    /**
     * Starts the assistant activity with the given action and the peer's model, versions and
     * connect type as extras, plus trust state from GarnetorSinkManager and the nearby flag.
     */
    public final void showConnectDialog(String action, int needWait, int authResult,
                                   DeviceInfoMessage deviceInfoMessage) {
        LogUtils.logInfo(TAG, "Connect call AA to show connect dialog. needWait:"
                + needWait);
        Intent associateAssistantDialogIntent = new Intent(action);
        associateAssistantDialogIntent.setComponent(
                new ComponentName("com.huawei.associateassistant",
                        "com.huawei.associateassistant.MainActivity"));
        associateAssistantDialogIntent.putExtra("devName", deviceInfoMessage.deviceModel);
        associateAssistantDialogIntent.putExtra("userType", deviceInfoMessage.extraB);
        associateAssistantDialogIntent.putExtra("emuiVersion", deviceInfoMessage.extraC);
        associateAssistantDialogIntent.putExtra("modelName", deviceInfoMessage.token);
        associateAssistantDialogIntent.putExtra("apkVersion", deviceInfoMessage.mode);
        associateAssistantDialogIntent.putExtra("apkVersionName", deviceInfoMessage.extraM);
        associateAssistantDialogIntent.putExtra("connectType", deviceInfoMessage.channel);
        // auth_result is true only when authResult equals 1.
        associateAssistantDialogIntent.putExtra("auth_result", authResult == 1);
        associateAssistantDialogIntent.putExtra("wait_state", needWait);
        GarnetorSinkManager mGarnetorSinkManager = GarnetorSinkManager.ManagerHolder.instance;
        associateAssistantDialogIntent.putExtra("asyncAccountTrusted",
                mGarnetorSinkManager.isTrusted());
        associateAssistantDialogIntent.putExtra("remoteUdid",
                mGarnetorSinkManager.uuid);
        associateAssistantDialogIntent.putExtra("isSupportNearby",
                HandoffSinkConnManager.getInstance().nearbyEnabled);
        // Only a nearby connection can report both devices online; every other connector leaves
        // this false.
        boolean isDeviceTrusted = false;
        if (this.sinkConnection instanceof PhonePadSinkNearbyConnect) {
            isDeviceTrusted = ((PhonePadSinkNearbyConnect) this.sinkConnection).isBothDeviceOnline();
        }
        associateAssistantDialogIntent.putExtra("isDeviceTrusted", isDeviceTrusted);
        associateAssistantDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PadCommonUtils.startActivitySafely(OneHopApplication.themeContext,
                    associateAssistantDialogIntent);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, "com.huawei.associateassistant.MainActivity is not exit");
        }
    }

    /**
     * With connMethodFlag true it advertises over BLE, otherwise it starts the pad acceptor;
     * deviceName, when given, overwrites the stored name, and the flag is saved in
     * HandoffSinkConnManager first.
     */
    public final void startConnect(boolean connMethodFlag, String ownMac, String p2PDeviceAddress,
                              String deviceName) {
        if (this.sinkInfo == null) {
            this.sinkInfo = new ConnectionInfo();
        }
        if (deviceName != null) {
            this.sinkInfo.mDeviceName = deviceName;
        }
        HandoffSinkConnManager.getInstance().connectModeFlag = connMethodFlag;
        if (connMethodFlag) {
            byte[] bluetoothAddrBytes = HandoffSecurity.generateRandomBytes(6);
            // Eight bytes: two leading zeros, then the six random bytes copied to indexes 2 to 7.
            byte[] addrBytes = new byte[8];
            addrBytes[0] = 0;
            addrBytes[1] = 0;
            System.arraycopy(bluetoothAddrBytes, 0, addrBytes, 2, 6);
            // When the manager is busy and a PCPadCollaboration task is in state 6, advertising
            // waits for the conflict manager instead of starting at once.
            if (!HandoffSinkConnManager.getInstance().isIdle()) {
                boolean needWaitTask = false;
                List<DistributedTaskInfo> taskInfos = AllConnectManagerEx.getInstance()
                        .getDistributedTaskInfos();
                for (DistributedTaskInfo taskInfo : taskInfos) {
                    if (TextUtils.equals("PCPadCollaboration",
                            taskInfo.getServiceType()) && taskInfo.getState() == 6) {
                        needWaitTask = true;
                        break;
                    }
                }
                // Any other preemption result leaves advertising unstarted, and no failure is
                // reported from here.
                if (needWaitTask) {
                    ConflictControlManager.SingletonHolder.INSTANCE
                            .requestTaskRun(result -> {
                                // As for other queued connects, a timeout counts as allowed.
                                if (result == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                                        || result == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                                    HandoffSinkConnManager.getInstance().startBleAdvertising(
                                            addrBytes, ownMac, p2PDeviceAddress);
                                }
                            }, null);
                    return;
                }
            }
            HandoffSinkConnManager.getInstance().startBleAdvertising(
                    addrBytes, ownMac, p2PDeviceAddress);
        } else {
            HandoffSinkConnManager.getInstance().startPadAcceptor();
        }
    }

    /**
     * A new Bluetooth command link to the phone is up, so no P2P success has been sent on it yet.
     */
    public final void onBtChannelConnected() {
        LogUtils.logInfo(TAG, "onBtChannelConnected");
        isP2pSuccessSent.set(false);
    }

    public final void startP2pConnect() {
        LogUtils.logInfo(TAG, "startP2pConnect");
        HandoffSinkP2pConnManager.getInstance().startWifiP2pConnect();
    }

    /**
     * Removing a receiver that is not registered does nothing.
     */
    public final void unregisterCmdChannelReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "unregisterCmdChannelInAdvanceReceiverList: " + receiver);
        synchronized (this.cmdChannelReceivers) {
            this.cmdChannelReceivers.remove(receiver);
        }
    }

    /**
     * Empty until startConnect has created the info.
     */
    public final Optional<ConnectionInfo> getSinkInfo() {
        return Optional.ofNullable(this.sinkInfo);
    }

    /**
     * Told when the peer cancels the connection (SinkMessageConsumer.onConnectCancel).
     */
    public ConnectListener connectListener;

    /**
     * Starts a connect for the peer the SDK client described: a JSON object with modelId and
     * subModelId (defaults "000051" and "00", as the reconnect request uses) and an optional
     * deviceName. Malformed JSON starts nothing.
     */
    public final void handleConnect(String peerInfo) {
        try {
            JSONObject json = new JSONObject(peerInfo);
            // modelId fills startConnect's ownMac parameter and subModelId its p2PDeviceAddress
            // parameter; connMethodFlag is always true here, so this path advertises over BLE.
            startConnect(true, json.optString("modelId", "000051"), json.optString("subModelId", "00"),
                    json.has("deviceName") ? json.optString("deviceName") : null);
        } catch (JSONException e) {
            Log.e(TAG, "handleConnect: invalid peer info");
        }
    }

    /**
     * Runs on the manager's own HandlerThread: message 1 is the expired open-session wait, message
     * 2 asks the service to exit and notify, and any other code is only logged.
     */
    public final class PhonePadSinkHandler extends Handler {
        public PhonePadSinkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                    "handleMessage. msg: "), msg.what, TAG);
            int what = msg.what;
            // Code 28 is the open-session fail code for this timeout.
            if (what == 1) {
                onOpenSessionFailed(28);
            } else if (what != 2) {
                Log.w(TAG, "invalid msg");
            } else {
                Handler handler = PhonePadSinkConnManager.this.serviceHandler;
                if (handler != null) {
                    handler.sendMessage(
                            handler.obtainMessage(
                                    OnehopSdkServiceMessage.MESSAGE_EXIT_AND_NOTIFY.getMsgCode()));
                }
            }
        }
    }

    /**
     * The instance is built the first time this holder class is initialized, which the JVM does
     * once; that also starts the manager's HandlerThread.
     */
    public static final class SingletonHolder {
        public static final PhonePadSinkConnManager instance = new PhonePadSinkConnManager();
    }
}
