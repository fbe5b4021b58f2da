/*
 * Runs the sink side of a nearby phone-to-pad connection as an abstract connector that subclasses
 * finish through the onSourceNegotiateDone, onDeviceManagerAuthResult and
 * onBuildBusinessChannelResponse hooks. handleActivePair records the peer's pairing info, works
 * out the online flags and which side opens the session, and reports the result. userChoice then
 * reacts to the local user's answer: it makes a new pin and either answers the pair request at
 * once or asks the device-auth service for device info. Incoming TLV messages go through onReceive
 * onto a private handler thread and are dispatched by tag in processMessage, which moves the flow
 * from negotiation to the business channel. The same thread fires the open-session and
 * business-channel timeouts, and reset tears all of this down.
 */
package app.handoff18;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import handoff.betaclub.BetaClubManager;

import handoff.callbacks.CallbackDispatcher;

import app.handoff12.HandoffConnMgr;
import handoff4.PadCommonUtils;

import handoff4.ChannelConfig;
import handoff10.HandoffWifiAccepter;
import handoff11.HicomApi;
import handoff4.Ipv4Util;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffWifiConnClient;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import handoff.HandoffComponentInitiator;

import handoff8.ActionConsumer;
import handoff8.HandoffActionConsumer;
import handoff8.SessionConnectBase;
import handoff8.HandoffRunnable;
import handoff.garnetor.BusinessStateListener;

import app.continuity.ContinuityState;
import app.continuity.SinkContinuityManager;

import handoff.auth2.DeviceAuthBase;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;

import app.device.HandoffUtils;

import app.handoff.dfx.NcDfxReporter;


import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import message.BuildBusinessChannelRequest;
import app.handoff.message.BusinessNotification;
import app.handoff.message.FiveFieldMessage;
import app.handoff.message.IntStringMessage;
import app.handoff.message.StringCodeMessage;

import app.handoff15.ConnectionInfo;
import app.handoff15.HandoffManager;


import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.MessageFactory;
import handoff.protocol.SourceNegotiateResult;

import protocol.Reply;

import channel.Channel;

import app.handoff17.HandoffSinkAdapter;

import handoff7.SysStateManager;

import app.tlv.TlvItem;

import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Optional;

/**
 * Keeps per-connection state in public fields that the connection managers and
 * WifiP2pStateListener read. Subclasses decide what happens after negotiation and device auth.
 */
public abstract class PhonePadSinkNearbyConnect extends SinkConnector {
    private static final String TAG = "Handoff-PhonePadSinkNearbyConnect";

    /**
     * Auth helper; reset deinits it and sets it to null, and userChoice only logs when it is
     * missing.
     */
    public DeviceAuthBase authBase;
    /**
     * Pairing info from the last active-pair command; openSession dereferences it, so
     * handleActivePair must run first.
     */
    public DeviceInfoMessage activePairInfo;
    /**
     * 1 when the peer's extraJ is 1, otherwise 0. It also selects the entry in
     * openSessionHandlers; with 0 this side opens the session after device auth succeeds.
     */
    public int openSessionDirection;
    public HandlerThread handlerThread;
    /**
     * True only when openSessionDirection is 1. A negotiate result then triggers sendSessionInfo
     * instead of onSourceNegotiateDone.
     */
    public boolean needOpenSession;
    public String peerDeviceId;
    /**
     * Set from the device listener for the peer's extraD; together with isPairDeviceOnline it lets
     * userChoice skip device auth.
     */
    public boolean isPeerOnline = false;
    public boolean isPairDeviceOnline = false;
    /**
     * Runs on handlerThread and also serializes incoming messages. Access is guarded by
     * synchronized(this) because reset sets it to null.
     */
    public TimeoutHandler timeoutHandler;
    /**
     * While this is null, a successful auth arms the 30-second open-session timeout.
     */
    public Channel session;
    /**
     * Negotiate result code from tag 9473. A value of 0, when business continuity is off, makes
     * tag 9475 refuse collaboration.
     */
    public int negotiateResult;
    /**
     * Handles two timeout codes: 1 means the wait for the session to open ran out, and 2 means the
     * business channel was not created in time.
     */
    public final class TimeoutHandler extends Handler {
        public TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }
            LogUtils.logInfo(TAG, "handleMessage msg.what = " + message.what);
            int what = message.what;
            switch (what) {
                case 2 -> notifyConnectFail("waitBusinessChannelCreateTimeout");
                // Open-session wait expired; reports an open-session failure with code 28 through
                // the phone-pad manager.
                case 1 -> PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(
                        FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), 28);
                default -> {
                }
            }
        }
    }

    public WifiP2pStateListener wifiStateListener;

    /**
     * The thread is started before the handler is built, because getLooper waits until a started
     * thread has its looper.
     */
    public PhonePadSinkNearbyConnect(Context context, String sessionKey) {
        super(context, sessionKey);
        handlerThread = new HandlerThread("PhonePadNearbySinkConnect");
        handlerThread.start();
        timeoutHandler = new TimeoutHandler(handlerThread.getLooper());
    }

    public void reportActivePairResult() {
        // Reports status 0 when both devices are online and 2 otherwise.
        notifyActivePairResult(activePairInfo, isBothDeviceOnline() ? 0 : 2, false);
    }

    /**
     * Each tag is paired with one expected message type. A message whose object is not of that
     * type is dropped without a log, and an unknown tag is logged as an error.
     */
    public final void processMessage(TlvItem tlvItem) {
        if (tlvItem == null) {
            Log.e(TAG, "message is null");
            return;
        }
        int tag = tlvItem.getTag();
        LogUtils.logInfo(TAG, "message.parcelableId = " + tlvItem.getTag());
        switch (tag) {
            case 1793:
                PhonePadSinkConnManager.SingletonHolder.instance.sendUserCancelMessage();
                return;
            // Source negotiate result: tells the connection manager, keeps the code for the
            // business notification, and updates the shared continuity state before the next step
            // runs.
            case 9473:
                if (tlvItem instanceof SourceNegotiateResult) {
                    SourceNegotiateResult sourceNegotiateResult = (SourceNegotiateResult) tlvItem;
                    LogUtils.logInfo(TAG, "processSourceNegotiateResultNotification:" + sourceNegotiateResult);
                    HandoffSinkConnManager.getInstance().onNegotiateResultReceived();
                    negotiateResult = sourceNegotiateResult.code;
                    synchronized (ContinuityState.class) {
                    }
                    ContinuityState.Holder.INSTANCE.update(sourceNegotiateResult.state,
                            sourceNegotiateResult.deviceType, (int) sourceNegotiateResult.deviceFlags);
                    // With the reverse direction this side sends its session info; otherwise the
                    // subclass hook continues.
                    if (needOpenSession) {
                        sendSessionInfo();
                        return;
                    } else {
                        onSourceNegotiateDone();
                        return;
                    }
                }
                return;
            case 9475:
                // Business notification: sets continuity up for the business type. It then either
                // refuses collaboration or swaps in a new Wi-Fi connection client and asks for the
                // business channel.
                if (tlvItem instanceof BusinessNotification) {
                    BusinessNotification businessNotification = (BusinessNotification) tlvItem;
                    LogUtils.logInfo(TAG, "processBusinessNotification:" + businessNotification);
                    SinkContinuityManager.getInstance().init(context, BusinessType.valueOf(businessNotification.businessType));
                    boolean supportCollaboration = true;
                    // Refusal case: negotiate result 0 with no business continuity. Message 13
                    // goes out with arg1 -2 and the pair info, and the method returns before any
                    // channel work.
                    if (negotiateResult == 0 && !SinkContinuityManager.getInstance().businessContinue) {
                        Handler handler = HandoffSinkConnManager.getConnHandler();
                        supportCollaboration = false;
                        if (handler != null) {
                            handler.obtainMessage(13, -2, 0, activePairInfo).sendToTarget();
                        }
                    }
                    if (!supportCollaboration) {
                        Log.w(TAG, "remote device don't support collaboration");
                        return;
                    }
                    HandoffSinkConnManager n = HandoffSinkConnManager.getInstance();
                    // Only test users get the beta-club listener registered on the command channel
                    // state.
                    if (EmuiUtils.isTestUser()) {
                        BetaClubManager betaClubManager = BetaClubManager.getInstance();
                        betaClubManager.context = n.context;
                        HandoffSinkConnManager.getInstance().registerCmdChannelStateReceiver(betaClubManager.connectionListener);
                    }
                    HandoffWifiConnClient handoffWifiConnClient =
                            n.wifiConnClient;
                    // Any previous client is stopped and dropped first, so only one Wi-Fi client
                    // runs on the command channel.
                    if (handoffWifiConnClient != null) {
                        handoffWifiConnClient.stop();
                        n.wifiConnClient = null;
                    }
                    HandoffChannel handoffChannel = n.cmdChannel;
                    // The new client talks through a transport built over the current command
                    // channel with the shared message factory and ack frame.
                    ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel, MessageFactory.INSTANCE,
                            HicomApi.getAckFrame());
                    n.wifiConnClient = new HandoffWifiConnClient(OneHopApplication.themeContext, modelChannel);
                    n.wifiConnClient.start();
                    // The business channel is up, as in the dispatcher's onBusinessChannelConnected.
                    n.garnetorConnectionListener.ifPresent(BusinessStateListener::onBusinessConnected);
                    // Holds the receivers' lock while iterating so no receiver is added or removed
                    // mid-loop. Null entries are skipped.
                    synchronized (n.cmdChannelReceivers) {
                        for (CmdChannelReceiver cmdChannelReceiver : n.cmdChannelReceivers) {
                            if (cmdChannelReceiver != null) {
                                cmdChannelReceiver.onCmdChannelStateChanged(n.cmdChannel, n.remoteMac);
                            }
                        }
                    }
                    LogUtils.logInfo(TAG, "sendBuildBusinessChannelRequest");
                    // Sent last, after the Wi-Fi client and all listeners know the channel is up.
                    sendMessage(new BuildBusinessChannelRequest());
                    return;
                }
                return;
            case 10241:
                if (tlvItem instanceof FiveFieldMessage) {
                    onDeviceManagerAuthResult((FiveFieldMessage) tlvItem);
                    return;
                }
                return;
            case 10626:
                // Business channel response: clears a pending timeout 2 and installs the Wi-Fi P2P
                // listener that the system state manager notifies. It then marks the business task
                // node done before the subclass hook checks the response.
                if (tlvItem instanceof StringCodeMessage) {
                    StringCodeMessage channelResponse = (StringCodeMessage) tlvItem;
                    LogUtils.logInfo(TAG, "processBuildBusinessChannelResponse:" + channelResponse);
                    synchronized (this) {
                        if (timeoutHandler != null) {
                            timeoutHandler.removeMessages(2);
                        }
                    }
                    wifiStateListener = new WifiP2pStateListener(this);
                    SysStateManager.getInstance().wifiP2pListener = wifiStateListener;
                    BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.BUSINESS_INTERACTE, true);
                    onBuildBusinessChannelResponse(channelResponse);
                    return;
                }
                return;
            case 10753:
                // Open-command-channel result from the peer. Its code is passed on as an
                // open-session fail message, together with the reason the manager maps it to.
                if (tlvItem instanceof IntStringMessage) {
                    IntStringMessage intStringMessage = (IntStringMessage) tlvItem;
                    LogUtils.logInfo(TAG, "processOpenCmdChannelResultNotify, result:" + intStringMessage.code);
                    PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
                    connManager.sendFailMessage(
                            FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), intStringMessage.code,
                            connManager.reverseFailReason(intStringMessage.code));
                    return;
                }
                return;
            case 11137:
                // A reply from the source only pings the service handler, if one is set.
                if (tlvItem instanceof Reply) {
                    Handler serviceHandler = handler;
                    if (serviceHandler != null) {
                        serviceHandler.obtainMessage(OnehopSdkServiceMessage.MSG_RECEIVE_SOURCE_RESPONSE.getMsgCode())
                                .sendToTarget();
                    }
                    return;
                }
                return;
            default:
                Log.e(TAG, "receive invalid parceable id. id=" + tlvItem.getTag());
                return;
        }
    }

    /**
     * Creates a phone-pad radar table and fills in masked local and peer identities. triggerMode
     * is -1 when the channel has no entry in the stage map. Stages 1 and 3 are reported with
     * result 1.
     */
    public void initRadarTable(DeviceInfoMessage deviceInfoMessage) {
        int createTable = com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE.createTable(FormId.PHONE_PAD_TABLE_ID);
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.radarId = createTable;
        radarTableManager.putField("localUdid", DataMaskUtil.maskMiddle(CommUtils.getUdid()));
        radarTableManager.putField("localBtMac", DataMaskUtil.maskMacAddress(CommUtils.getLocalBtMac(context)));
        radarTableManager.putField("localDevType", "011");
        radarTableManager.putField("triggerMode", PhonePadRadarTable.stageTransitionMap.getOrDefault(deviceInfoMessage.channel, -1));
        radarTableManager.putField("peerVer",
                deviceInfoMessage.mode);
        radarTableManager.putField("peerUdid", DataMaskUtil.maskMiddle(deviceInfoMessage.extraD));
        radarTableManager.putField("peerDevType", "00E");
        radarTableManager.reportStageResult(1, 1);
        radarTableManager.putField("peerBtMac",
                DataMaskUtil.maskMacAddress(sessionKey));
        radarTableManager.putField("commServ",
                1);
        radarTableManager.reportStageResult(3, 1);
    }

    /**
     * Marks the device as connecting, then dispatches a copy of the config whose protocol list is
     * fixed to the order 3, 1, 2.
     */
    public final void openSessionWithConfig(ChannelConfig channelConfig) {
        GarnetorDeviceStateManager.getInstance().startConnecting(sessionKey);
        dispatchChannelEvent(openSessionDirection, new ChannelConfig(channelConfig.address, channelConfig.hotspotAddress,
                channelConfig.channelType, new int[]{3, 1, 2}));
    }

    public final void sendPairResponse(int errorCode) {
        // Carries the current pin, 1 or 0 for the peer-online flag, the open direction in extraF
        // and a fixed 1 in extraG.
        ConnectionConfigMessage buildPairResponse = buildPairResponse(errorCode, HandoffSecurity.pinCode, isPeerOnline ? 1 : 0);
        buildPairResponse.extraF = openSessionDirection;
        buildPairResponse.extraG = 1;
        LogUtils.logInfo(TAG, "openSessionDirection:" + openSessionDirection);
        sendMessage(buildPairResponse);
    }

    @Override
    public final void reset() {
        stopConnector();
        LogUtils.logInfo(TAG, "deInit");
        PhonePadSinkConnManager.SingletonHolder.instance.getSinkInfo().ifPresent(SinkMessageConsumer.onClearDeviceName);
        this.peerDeviceId = "";
        if (handlerThread != null) {
            // quitSafely still lets messages that are already due run before the loop stops.
            handlerThread.quitSafely();
            this.handlerThread = null;
        }
        synchronized (this) {
            if (timeoutHandler != null) {
                timeoutHandler.removeMessages(1);
                timeoutHandler.removeMessages(2);
                this.timeoutHandler = null;
            }
            this.session = null;
        }
        if (authBase != null) {
            authBase.deinit();
            authBase = null;
        }
        if (wifiStateListener != null) {
            SysStateManager.getInstance().wifiP2pListener = null;
            wifiStateListener = null;
        }
        this.isPeerOnline = false;
        this.isPairDeviceOnline = false;
    }

    @Override
    public final synchronized void onReceive(TlvItem tlvItem) {
        Handler m = timeoutHandler;
        if (m != null) {
            m.post(() -> processMessage(tlvItem));
        } else {
            processMessage(tlvItem);
        }
    }

    @Override
    public void userChoice(String choice) {
        NcDfxReporter.handleNcDfxSinkConfirmEvent("pad-phone");
        if ("cancel".equals(choice)) {
            LogUtils.logInfo(TAG, "onWaitUserConfirmResult: user cancel and return");
            // Cancel sends a pair request with -3 and schedules the manager's delayed check
            // instead of continuing.
            sendPairRequest(-3);
            PhonePadSinkConnManager.SingletonHolder.instance.postDelayedCheck();
            return;
        }
        sendConnectType();
        DeviceInfoMessage deviceInfoMessage = activePairInfo;
        String scanCode = getScanCode(deviceInfoMessage != null ? deviceInfoMessage.channel : -1);
        // Only a scan code longer than eight characters is cut to its first eight and stored. A
        // null or shorter code leaves the stored scan code as it was.
        if (scanCode != null && scanCode.length() > 8) {
            HandoffSecurity.scanCode = scanCode.substring(0, 8);
        }
        // six-digit random pin code
        int nextInt;
        try {
            // getInstanceStrong can throw NoSuchAlgorithmException, and a default SecureRandom is
            // used then.
            nextInt = SecureRandom.getInstanceStrong().nextInt(900000);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getRandomInt : Exception");
            nextInt = new SecureRandom().nextInt(900000);
        }
        // nextInt(900000) gives 0 to 899999, so adding 100000 always gives six digits; for
        // example, 42 becomes "100042".
        HandoffSecurity.pinCode = String.valueOf(nextInt + 100000);
        DeviceInfoMessage pairInfo = activePairInfo;
        if (pairInfo != null) {
            int channel = pairInfo.channel;
            // Channels 6 and 7 skip this step. On any other channel, P2P networks are removed when
            // the Wi-Fi repeater is on, and then the default channel is opened with direction 1.
            if (channel != 6 && channel != 7) {
                ContextThemeWrapper themeContext = OneHopApplication.themeContext;
                if (PadCommonUtils.isWifiRepeaterOn(themeContext)) {
                    HandoffWifiAccepter.removeAllP2PNetworks(themeContext, null);
                }
                openSession("", "com.huawei.pcassistant.phonepad-connect-channel", ChannelType.DEFAULT_CHANNEL.getType(), 1);
            }
        }
        // When both devices are online no auth is needed, so the pair response with code 0 goes
        // out right away.
        if (isPeerOnline && isPairDeviceOnline) {
            LogUtils.logInfo(TAG, "both device is online, no need auth");
            sendPairResponse(0);
            return;
        }
        LogUtils.logInfo(TAG, "requestDeviceInfoFromDM");
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("toCallPkg", "com.huawei.devicemanager");
        radarTableManager.advanceStage(4);
        if (authBase != null) {
            // Callback id 15 routes the device-info answer back to this connector.
            authBase.requestDeviceInfo(new CallbackDispatcher(this, 15));
        } else {
            Log.e(TAG, "mDeviceManagerAuthBase is null");
        }
    }

    @Override
    public final void handleActivePair(DeviceInfoMessage deviceInfoMessage) {
        LogUtils.logInfo(TAG, "processActivePairCmdNotification:" + deviceInfoMessage);
        this.activePairInfo = deviceInfoMessage;
        ConnectionInfo connectionInfo = (ConnectionInfo) PhonePadSinkConnManager.SingletonHolder.instance.getSinkInfo().orElse(null);
        // Kept as the expected code for the channel-1 check in checkBusinessChannelResponse; it is
        // empty when there is no sink info.
        peerDeviceId = connectionInfo != null ? connectionInfo.mSubtitle : "";
        connectType = HandoffUtils.toConnectType(deviceInfoMessage.channel);
        setDeviceInfo(deviceInfoMessage);
        if (deviceInfoMessage.channel != 7) {
            reportCollaboration(deviceInfoMessage);
        }
        GarnetorSinkManager n = GarnetorSinkManager.ManagerHolder.instance;
        n.setPairedDeviceTrustState(deviceInfoMessage.protocol);
        n.updateTrustState("00E", deviceInfoMessage.extraD, deviceInfoMessage.extraD);
        HandoffSinkConnManager.getInstance().remoteDeviceId = deviceInfoMessage.extraH;
        HandoffManager.getInstance().setRemotePairedDevicesType(context, deviceInfoMessage.type);
        HandoffManager.getInstance().setRemotePairedDevicesName(context, deviceInfoMessage.deviceModel);
        HandoffManager.getInstance().setLastPairedDeviceMacAddress(context, sessionKey);
        if (!checkCollaborationSupport(deviceInfoMessage)) {
            Log.w(TAG, "current device don't support collaboration");
            return;
        }
        int localState = n.getTrustState();
        int peerState = n.pairedTrustState;
        // True when exactly one side has trust state 0 and the other 1. For example, local 0 with
        // peer 1 gives true, while 1 with 1 gives false.
        boolean z = (localState == 0 && peerState == 1) ||
                (localState == 1 && peerState == 0);
        if (z) {
            Context context = this.context;
            String deviceId = deviceInfoMessage.extraD;
            // The device is connected and its trust updated only when the account trusts it.
            if (n.isAccountDeviceTrusted("00E", deviceId, deviceId)) {
                HandoffSinkAdapter.getInstance().connectDevice(context, deviceId);
                n.updateTrustState("00E", deviceId, deviceId);
            }
        }
        LogUtils.logInfo(TAG, "isNeedTrustDevice:" + z);
        this.isPeerOnline = DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnline(deviceInfoMessage.extraD);
        // The pair device counts as online only when the peer marked extraI as 1.
        this.isPairDeviceOnline = this.activePairInfo.extraI ==
                1;
        LogUtils.logInfo(TAG, "mIsDeviceOnline:" +
                this.isPeerOnline + " mIsPairDeviceOnline:" + this.isPairDeviceOnline);
        initRadarTable(deviceInfoMessage);
        Handler instance = GarnetorDeviceStateManager.getInstance().handler;
        if (instance != null) {
            instance.removeMessages(0);
        }
        // When not both devices are online, the device-state manager's timeout messages are
        // cleared as well.
        if (!isBothDeviceOnline()) {
            GarnetorDeviceStateManager.getInstance().removeTimeoutMessages();
        }
        openSessionDirection =
                deviceInfoMessage.extraJ == 1 ? 1 : 0;
        needOpenSession =
                (openSessionDirection == 1);
        reportActivePairResult();
    }

    /**
     * Protocol types come from the manager's coexistHotspot flag. The built config is stored as
     * the manager's open-session params and labeled with the peer's extraD.
     */
    public final void openSession(String networkId, String sessionName, int channelType, int direction) {
        boolean preferWifi = HandoffSinkConnManager.getInstance().coexistHotspot;
        ChannelConfig channelConfig = new ChannelConfig(networkId, sessionName, ChannelType.valueOf(channelType),
                Ipv4Util.getProtocolTypesV4(preferWifi));
        channelConfig.label = activePairInfo.extraD;
        PhonePadSinkConnManager.SingletonHolder.instance.openSessionParams = channelConfig;
        dispatchChannelEvent(direction, channelConfig);
    }

    /**
     * Looks up the session handler by direction; if none is registered for that direction, nothing
     * happens.
     */
    public final void dispatchChannelEvent(int direction, ChannelConfig channelConfig) {
        Optional.ofNullable((SessionConnectBase) PhonePadSinkConnManager.SingletonHolder.instance.openSessionHandlers.get(direction))
                .ifPresent(new ActionConsumer(this, channelConfig, 4));
    }

    /**
     * A non-zero auth code picks a failure path and records it as stage 4. Code 0 reports success,
     * notifies the service when needed, and may open the session and arm the open-session timeout.
     */
    public final void handleDeviceManagerAuthResult(FiveFieldMessage authResultMessage) {
        LogUtils.logInfo(TAG, "handleDeviceManagerAuthResultNotify");
        int authResult = authResultMessage.code;
        int secondErrorCode = authResultMessage.port;
        boolean handled = true;
        if (authResult != 0) {
            LogUtils.logInfo(TAG, "processDeviceManagerAuthFail, authResult:" + authResult
                    + " secondErrorCode:" + secondErrorCode);
            // Stage 4 is reported as 3 for handled failures and 2 for unhandled ones (codes 1 and
            // 6 and unknown codes).
            int handledStageResult = 3;
            switch (authResult) {
                case 1:
                case 6:
                    // For codes 1 and 6 a non-zero second code replaces the main one. For example,
                    // code 1 with port 17 reports 17 in both the fail info and the radar
                    // errorCode.
                    if (secondErrorCode != 0) {
                        authResult = secondErrorCode;
                    }
                    PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_DM.getId(), authResult);
                    handled = false;
                    break;
                case 2:
                case 7:
                    notifyConnectFail("userCancel");
                    break;
                case 3:
                case 4:
                // Codes 3, 4 and 8 clear the service's remove timeout, set the connection state to
                // 5 and release the current session.
                case 8: {
                    PhonePadSinkConnManager.SingletonHolder.instance.sendMessageWithString(
                            OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_REMOVE_TIMEOUT.getMsgCode(), null);
                    HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
                    manager.updateState(5);
                    manager.releaseSession(manager.sessionChannel);
                    break;
                }
                case 5:
                case 9: {
                    DeviceInfoMessage deviceInfoMessage = activePairInfo;
                    // On channel 3 a cancel is signaled as an all-connect user cancel through
                    // message 11, instead of the generic fail message.
                    if (deviceInfoMessage != null && deviceInfoMessage.channel == 3) {
                        if (HandoffSinkConnManager.getConnHandler() != null) {
                            HandoffSinkConnManager.getConnHandler()
                                    .obtainMessage(11,
                                            OnehopAssistantUtil.UserCancelType.SINK_ALLCONNECT_CANCEL.name()).sendToTarget();
                        }
                        break;
                    }
                    notifyConnectFail("userCancel");
                    break;
                }
                default: {
                    Log.w(TAG, "invalid ");
                    handled = false;
                    break;
                }
            }
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.putField("errorCode", authResult);
            radarTableManager.reportStageResult(4, handled ? handledStageResult : 2);
            return;
        }
        // The service is told that auth finished only when the devices were not both online and
        // business continuity is off.
        if (!isBothDeviceOnline()) {
            RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(4, 1);
            LogUtils.logInfo(TAG, "notifyAADMAuthFinish");
            if (SinkContinuityManager.getInstance().businessContinue) {
                LogUtils.logInfo(TAG, "onehop business continuity need not start aa");
            } else {
                Handler serviceHandler = handler;
                if (serviceHandler != null) {
                    serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_AUTH_FINISH.getMsgCode(), 0, 0)
                            .sendToTarget();
                } else {
                    Log.e(TAG, "mOnehopAssistantServiceHandler is null");
                }
            }
        }
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("netId", DataMaskUtil.maskMiddle(authResultMessage.name));
        radarTableManager.putField("localSessName", authResultMessage.address);
        radarTableManager.reportCallPackage();
        radarTableManager.advanceStage(5);
        int direction = this.openSessionDirection;
        // Direction 0 means this side opens the session, using the name, address and mode returned
        // by auth.
        if (direction == 0) {
            openSession(authResultMessage.name, authResultMessage.address, authResultMessage.mode, direction);
        }
        // Removing code 1 before sending it restarts the 30-second timeout on repeat calls instead
        // of stacking it. This is skipped once a session exists.
        synchronized (this) {
            if (timeoutHandler != null && this.session == null) {
                LogUtils.logInfo(TAG, "sendWaitOpenSessionTimeoutMsg");
                timeoutHandler.removeMessages(1);
                timeoutHandler.sendEmptyMessageDelayed(1, 30000L);
            }
        }
    }

    /**
     * A null response does nothing. Otherwise a fresh random 16-byte session key, as hex, is
     * stored before the check. On channel 1 with sink info and a non-empty code, the code must
     * equal peerDeviceId or the connection fails with "secAuthenFail".
     */
    public final void checkBusinessChannelResponse(StringCodeMessage stringCodeMessage) {
        if (stringCodeMessage != null) {
            byte[] sessionKeyBytes = new byte[16];
            new SecureRandom().nextBytes(sessionKeyBytes);
            HandoffSecurity.setSessionKey(HandoffSecurity.toHex(sessionKeyBytes, 16));
            String str = stringCodeMessage.code;
            ConnectionInfo connectionInfo = (ConnectionInfo) PhonePadSinkConnManager.SingletonHolder.instance.getSinkInfo().orElse(null);
            // on channel 1 the response code has to match the peer device id
            boolean z = activePairInfo != null && connectionInfo != null && !TextUtils.isEmpty(str)
                    && activePairInfo.channel == 1;
            if (z && !TextUtils.equals(str, this.peerDeviceId)) {
                HandoffSinkConnManager.getConnHandler().sendFailMessage("secAuthenFail");
                return;
            }
            new HandoffComponentInitiator(context, 4, HandoffRunnable.SINK_STATE_REFRESH, true);
        }
    }

    public final void sendOpenCmdChannelResult(int code) {
        IntStringMessage intStringMessage = new IntStringMessage();
        intStringMessage.code = code;
        intStringMessage.name =
                HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
        sendMessage(intStringMessage);
    }

    /**
     * When there is no connection handler, the failure is not reported.
     */
    public final void notifyConnectFail(String reason) {
        HandoffSinkConnManager.ConnHandler m = HandoffSinkConnManager.getConnHandler();
        if (m != null) {
            m.sendFailMessage(reason);
        }
    }

    /**
     * Subclasses may replace this default check.
     */
    public void onBuildBusinessChannelResponse(StringCodeMessage stringCodeMessage) {
        checkBusinessChannelResponse(stringCodeMessage);
    }

    /**
     * Empty here; subclasses decide what to do with the auth result.
     */
    public void onDeviceManagerAuthResult(FiveFieldMessage fiveFieldMessage) {
    }

    public void onSourceNegotiateDone() {
    }

    public final boolean isBothDeviceOnline() {
        return this.isPeerOnline && this.isPairDeviceOnline;
    }

}
