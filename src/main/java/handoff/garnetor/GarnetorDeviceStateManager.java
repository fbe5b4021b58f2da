/*
 * Runs the sink side of a pad connection attempt: handler message 1 registers the requested device
 * and starts connecting, then binds the message service or calls sendPullSourceServiceMsg
 * directly. That method sends a pull request through the service with msgCallback as the reply
 * handler, and the callback's result decides whether to start the listener service, open a nearby
 * session, or report a failure. The shared state is connectRequest, the state counter and the
 * connecting/connected flags; all of it is read and changed on the single StateHandler looper,
 * which also runs three delayed timeouts. Disconnects, failures and timeouts all report through
 * onDeviceStateChanged and clear connectRequest or mark the attempt failed.
 */
package handoff.garnetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.hwddmp.msgservice.IMsgCallBack;
import com.huawei.hwddmp.msgservice.IMsgService;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfo;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfoManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.auth2.HandoffDeviceAuthManager;
import app.continuity.SinkContinuityManager;
import app.device.HandoffUtils;
import handoff.HandoffConnectAdapter;
import handoff.HandoffComponentInitiator;
import handoff.GarnetorErrorCodes;
import app.handoff12.CastFeatures;
import app.handoff12.HandoffThread;
import handoff4.ConnectionJsonUtils;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import app.handoff.model.PairDevice;
import app.projection.device.OneHopDeviceStatus;
import app.session.SessionServerManager;
import state.ConnectionText;
import util.CommUtils;
import util.EmuiUtils;
import util.HandoffRadioUtil;
import util.HandoffSecurity;
import util.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * pad 连接设备状态管理器
 *
 */
public final class GarnetorDeviceStateManager {
    /**
     * Window armed by scheduleTimeout after a success or nearbyConnect reply; if nothing clears it
     * first, MSG_HANDLE_TIME_OUT reports a connect timeout.
     */
    private static final int WAIT_CONNECTION_TIMEOUT = 35 * 1000;

    /**
     * A pull reply that arrives later than this after startTime is reported as slow, but it is
     * still handled.
     */
    private static final int WAIT_CALL_MSG_SERVICE_TIMEOUT = 5 * 1000;

    /**
     * Despite its name, this message starts a connect attempt for connectRequest rather than
     * handling a result.
     */
    private static final int MSG_HANDLE_CONNECT_RESULT = 1;

    /**
     * Posted 2 s after startPairing; it runs handleDisconnect with reason 0.
     */
    private static final int MSG_HANDLE_PAIR_REQUEST = 3;

    /**
     * Posted by scheduleTimeout; it is removed by removeTimeoutMessages on a disconnect, connect
     * success or failure.
     */
    private static final int MSG_HANDLE_TIME_OUT = 0;

    /**
     * Armed by startConnecting for WAIT_DEVICE_PAIRING_ANNOUNCE_TIMEOUT; its handling depends on
     * whether the adapter still reports a connection in progress.
     */
    private static final int MSG_HANDLE_PAIR_REQUEST_TIMEOUT = 2;

    private static final String TAG = "handoff-SinkGarnetorDeviceStateManager";
    
    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    public static volatile GarnetorDeviceStateManager manager;

    /**
     * Delay between startPairing and the MSG_HANDLE_PAIR_REQUEST disconnect.
     */
    private static final int WAIT_HANDLE_PAIR_REQUEST_TIMEOUT = 2 * 1000;

    /**
     * 60 s for the peer to move from connecting to pairing or connected before
     * MSG_HANDLE_PAIR_REQUEST_TIMEOUT fires.
     */
    private static final int WAIT_DEVICE_PAIRING_ANNOUNCE_TIMEOUT = 60 * 1000;

    /**
     * The CONNECT_STATUS values are both stored in state and passed as the first argument of
     * onDeviceStateChanged, so the two stay in step.
     */
    private static final int CONNECT_STATUS_INITIAL = 0;

    private static final int CONNECT_STATUS_CONNECTING = 1;

    private static final int CONNECT_STATUS_CONNECTED = 2;

    private static final int CONNECT_STATUS_PAIRING = 3;

    private static final int CONNECT_STATUS_FAILED = 6;

    /**
     * Session name shared by the service intents, the wait-open-session timeout and removeManager,
     * so all of them refer to the same session.
     */
    private static final String PHONEPAD_SESSION_NAME = "com.huawei.pcassistant.phonepad-connect-channel";

    public Context context;
    
    public StateHandler handler = null;

    public PairDevice connectRequest;

    public String deviceName = null;

    /**
     * Cleared together with connected when handler message 1 starts an attempt;
     * notifyConnectResult(0) swaps them to connected.
     */
    public boolean connecting = false;

    public boolean connected = false;

    /**
     * Set once the P2P data path is up; a user cancel before that is kept in isUserCanceled and
     * carried out when the data path connects.
     */
    public boolean isDataPathConnected = false;

    public boolean isUserCanceled = false;

    public long startTime = 0; // to calculate time from start pull to pull result

    /**
     * Milliseconds from startTime to the reply; notifyDisconnected resets it to 0.
     */
    public long pullTimeElapsed = 0;

    /**
     * Set from SystemClock.elapsedRealtime in startConnecting, so it is unaffected by wall-clock
     * changes.
     */
    public long lastNotifyTime = 0L;

    public IMsgService msgService;

    /**
     * One of the CONNECT_STATUS values; startPairing reads it to ignore calls in INITIAL or
     * PAIRING.
     */
    public AtomicInteger state = new AtomicInteger(CONNECT_STATUS_INITIAL);

    /**
     * Set once the listener service is bound after a success reply.
     */
    public AtomicBoolean serviceBound = new AtomicBoolean(false);

    public LoggingServiceConnection loggingConnection = new LoggingServiceConnection();

    /**
     * Called on a binder thread and handled on the handler looper. A reply with an empty
     * resultValue is a failure and skips the stage report and session removal below.
     */
    public IMsgCallBack msgCallback = new IMsgCallBack.Stub() {
        @Override
        public final void onMsgCallBack(String jsonString) throws RemoteException {
            // On a binder thread myLooper differs from the handler looper, so the call is reposted
            // and runs again on the looper; the second run takes the path below.
            if (handler != null && Looper.myLooper() != handler.getLooper()) {
                // Handled in order with the timeouts and disconnects on the handler looper.
                handler.post(() -> {
                    try {
                        onMsgCallBack(jsonString);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onMsgCallBack fail");
                    }
                });
                return;
            }
            // Checked after reposting, since a disconnect handled earlier on the looper may
            // already have cleared connectRequest.
            if (context == null || connectRequest == null || jsonString == null) {
                Log.e(TAG, "pull fail. context or device or message null");
                return;
            }

            // The reply's resultValue may be a plain word such as "success" or a nested JSON
            // object whose own resultValue holds that word.
            String resultJson = ConnectionJsonUtils.getStringFromJson(jsonString, "resultValue");
            String result = resultJson;
            int commServ = 0;
            boolean removeSession;
            String deviceState = null;
            
            if (TextUtils.isEmpty(resultJson)) {// json check
                // failure
                notifyDftRadar(jsonString);
                return;
            }
            // For a nested reply such as
            // {"resultValue":"nearbyConnect","deviceState":"deviceBusy"}, result becomes
            // "nearbyConnect" and deviceState "deviceBusy", which leads to the busy branch below;
            // the peer's version name and model are cached in ConnectionText.
            if (ConnectionJsonUtils.isValidJson(resultJson)) {
                result = ConnectionJsonUtils.getStringFromJson(resultJson, "resultValue");
                deviceState = ConnectionJsonUtils.getStringFromJson(resultJson, "deviceState");
                ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
                connectionText.address = ConnectionJsonUtils.getStringFromJson(resultJson, "apkVersionName");
                connectionText.name = ConnectionJsonUtils.getStringFromJson(resultJson, "deviceModel");
            }

            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.putField("peerBtMac", DataMaskUtil.maskMacAddress(connectRequest.deviceId));
            radarTableManager.putField("triggerMode", PhonePadRadarTable.stageTransitionMap.getOrDefault(7, -1));
            radarTableManager.putField("peerVer", connectRequest.peerVersion);
            radarTableManager.putField("peerDevType", "00E");

            radarTableManager.reportCallPackage();
    
            // Example: startTime 1000 ms and a reply at 7000 ms give 6000 ms, above the 5000 ms
            // limit, so a slow-callback failure is reported and handling goes on.
            pullTimeElapsed = System.currentTimeMillis() - startTime;
            if (pullTimeElapsed > WAIT_CALL_MSG_SERVICE_TIMEOUT) {
                DftReporter reporter = DftReporter.InstanceHolder.INSTANCE;
                // 记录通知超时原因，不影响后续流程继续处理
                reporter.reportConnectFail("msgServiceCallbackTimeout");
            }

            LogUtils.logInfo(TAG, "resultValue:" + result);
            String errorMessage;
            // Each case sets removeSession; only ignoreRepeatConnect and a non-busy nearbyConnect
            // keep the phone-pad session, because that session is still in use.
            switch (result) {
                case "unSupportCollaboration":
                    AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(0, 7019, connectRequest.deviceId);
                    removeSession = true;
                    break;
                // Binds the listener service with the random string that sendPullSourceServiceMsg
                // stored in connectRequest, then arms the 35 s connection timeout.
                case "success":
                    removeSession = true;

                    if (context == null) {
                        Log.e(TAG, "mContext is null");
                        break;
                    }
                    Intent intent = new Intent(context, OnehopAssistantService.class);
                    intent.setAction("com.huawei.onehopassistantsdk.ACTION_START_LISTENER");
                    intent.putExtra("garneTorRandom", connectRequest.garneTorRandom);
                    context.bindService(intent, loggingConnection, Context.BIND_AUTO_CREATE);
                    // Set as soon as bindService is called, without waiting for the connection.
                    serviceBound.set(true);

                    scheduleTimeout();
                    break;
                // Another attempt is already running for the same device, so the session is left
                // alone and nothing is reported.
                case "ignoreRepeatConnect":
                    LogUtils.logInfo(TAG, "phone pad collaboration is connecting in same device, ignore current connect");
                    removeSession = false;
                    break;
                // commServ 1 marks the nearby path; it also skips the stage 7 report below.
                case "nearbyConnect":
                    commServ = 1;

                    if ("deviceBusy".equals(deviceState)) {
                        LogUtils.logInfo(TAG, "pull up device busy!");
                        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(0, 7002, connectRequest.deviceId);
                        removeSession = true;
                    } else {
                        removeSession = false;
                        // Hotspot coexistence is decided from the peer's flag and both encrypted
                        // IP fields, and stored for HandoffSinkConnManager; when it is needed,
                        // Wi-Fi is turned on before any session is opened.
                        boolean isSupport5gWifi = ConnectionJsonUtils.getBooleanFromJson(resultJson, "supportCoexistHotspot");
                        String remoteDeviceIP= ConnectionJsonUtils.getStringFromJson(resultJson, "encryptIpAddress");
                        String localDeviceIP = ConnectionJsonUtils.getStringFromJson(resultJson, "connectHotspotDeviceEncryptIp");
                        boolean ret = Ipv4Util.isSupportCoexistHotspotBoth(remoteDeviceIP, localDeviceIP, isSupport5gWifi);
                        HandoffSinkConnManager.getInstance().coexistHotspot = ret;

                        if (HandoffRadioUtil.needsWifiEnable(ret)) {
                            HandoffRadioUtil.enableWifi(OneHopApplication.themeContext);
                        }
                        // Direction 0 means this side opens the session, so the session connect is
                        // created here; for other directions only the listener service is started
                        // with the same intent data.
                        int openSessionDirection = ConnectionJsonUtils.getOpenSessionDirection(resultJson);

                        PhonePadSinkConnManager phonePadSinkConnManager = PhonePadSinkConnManager.SingletonHolder.instance;
                        phonePadSinkConnManager.bindSyratecService();
                        if (openSessionDirection == 0) {
                            phonePadSinkConnManager.createGarnetorSessionConnect(buildServiceIntent(openSessionDirection));
                        }

                        // The pad acceptor is started before the service intent, so it is running
                        // by the time the service acts.
                        HandoffSinkConnManager.getInstance().startPadAcceptor();

                        if (context == null) {
                            Log.e(TAG, "mContext is null");
                        } else {
                            Intent serviceIntent = buildServiceIntent(openSessionDirection);
                            context.startService(serviceIntent);
                        }
                        // 等待开session的超时
                        phonePadSinkConnManager.sendWaitOpenSessionTimeout(connectRequest.peerDeviceId, PHONEPAD_SESSION_NAME);
                        // The session wait and the 35 s connection timeout both run from here;
                        // whichever result arrives first decides the outcome.
                        scheduleTimeout();

                        new HandoffComponentInitiator(OneHopApplication.themeContext, 7, null, false);
                    }
                    break;
                // Any other result is a pull failure: "unready" reports 7009, everything else
                // 7003, and the session is removed.
                default:
                    errorMessage = SinkLogHelper.concatStrings("pull fail. ret = ", result);
                    Log.e(TAG, errorMessage);
                    int garnetorErrCode = 7003;
                    if ("unready".equals(result)) {
                        garnetorErrCode = 7009;
                    }
                    AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(0, garnetorErrCode, connectRequest.deviceId);
                    removeSession = true;
                    break;
            }

            // Stage 2 is reported as done for every reply that gets here; stage 7 with bizState 1
            // is also reported unless the nearby path was taken.
            radarTableManager.putField("commServ", commServ);
            radarTableManager.reportStageResult(2, 1);
            if (commServ == 0) {
                radarTableManager.putField("bizState", 1);
                radarTableManager.reportStageResult(7, 1);
            }
            if (removeSession) {
                SessionServerManager.removeManager(PHONEPAD_SESSION_NAME);
            }
        }
    };

    /**
     * Bound from handler message 1 when msgService is null; the pull request is sent only once the
     * binder arrives.
     */
    public ServiceConnection msgServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.logInfo(TAG, "connected with HandoffMsgService");
            msgService = IMsgService.Stub.asInterface(service);
            sendPullSourceServiceMsg();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo(TAG, "disconnect with handOffSdkService");
            // Clearing msgService makes the next connect attempt bind again instead of calling a
            // dead binder.
            msgService = null;
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            LogUtils.logInfo(TAG, "onBindingDied");
            msgService = null;
        }
    };
    
    public GarnetorDeviceStateManager() {
        context = OneHopApplication.themeContext;
        // All messages, timeouts and reposted callbacks run on this one looper, so the state
        // fields are changed in a fixed order.
        handler = new StateHandler(HandoffThread.ensureLooper());
    }

    public final class StateHandler extends Handler {
        public StateHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            LogUtils.logInfo(TAG, "msg.what:" + msg.what);
            String businessName;
            // Messages arrive from startConnecting, startPairing, scheduleTimeout or code that
            // starts a connect with message 1.
            switch (msg.what) {
                case MSG_HANDLE_PAIR_REQUEST:
                    handleDisconnect(GarnetorDeviceStateManager.this, 0);
                    break;
                // Message 1 needs connectRequest set beforehand; without it nothing is reported
                // and no timers start.
                case MSG_HANDLE_CONNECT_RESULT:
                    if (connectRequest == null) {
                        Log.e(TAG, "mGarnetorConnectReqDev is null");
                        return;
                    }

                    connected = false;
                    connecting = false;
                    SinkContinuityManager.getInstance().updateBusinessContinue(BusinessType.DEFAULT.getType());
                    // deviceType 1 picks a PC business name (car or pad), any other type the
                    // phone-pad name.
                    if (connectRequest.deviceType == 1) {
                        // 车机使用车机协同业务名
                        businessName = OneHopDeviceStatus.isCarDevice()
                            ? "PCCarCollaboration"
                            : "PCPadCollaboration";
                    } else {
                        businessName = "PhonePadCollaboration";
                    }

                    AllConnectAdapter connectController = AllConnectAdapter.AdapterHolder.instance;
                    HandoffConnectAdapter.DeviceInfo2 params = new HandoffConnectAdapter.DeviceInfo2();
                    params.deviceId = null;
                    params.connectType = HandoffUtils.getConnectTypeName(7);
                    params.deviceType = HandoffUtils.deviceTypeToString(connectRequest.deviceType);
                    params.serviceType = businessName;
                    params.devName = connectRequest.deviceName;
                    // The device is registered before conflicting devices are disconnected, so the
                    // conflict check sees this udid as the current one.
                    connectController.registerDevice(connectRequest.udid, connectRequest.deviceId, params);
                    // 互踢
                    ConflictControlManager.SingletonHolder.INSTANCE.disconnectConflictingDevices(connectRequest.udid, connectController);

                    // A deviceType 1 request is handed to CloseRangeListenerService and stops
                    // here: no state change, no timers and no pull request.
                    if (connectRequest.deviceType == 1) {
                        LogUtils.logInfo(TAG, "to handle pc connection");
                        Intent intent = new Intent(context, CloseRangeListenerService.class);
                        intent.setAction("com.huawei.pcassistant.PAD_ACTIVE_CONNECT_PC");
                        context.startService(intent);
                        return;
                    }

                    // startConnecting arms the 60 s pairing timeout before the pull request goes
                    // out.
                    startConnecting(connectRequest.deviceId);
                    if (msgService == null && context != null) {
                        LogUtils.logInfo(TAG, "startbindMsgService.");
                        Intent intent = new Intent("com.huawei.hwddmp.msgservice.MsgService");
                        intent.setPackage("com.huawei.nearby");
                        context.bindService(intent, msgServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        // start pull
                        sendPullSourceServiceMsg();
                    }

                    // Records the peer for later DFT reports; this runs whether the pull request
                    // was sent now or waits for the bind.
                    DftReporter.InstanceHolder.INSTANCE.remoteUuid = connectRequest.deviceId;
                    break;

                // The 35 s window after a success or nearbyConnect reply has run out: the device
                // is reported and cleared, then the connection handler gets message 36 with the
                // reason string.
                case MSG_HANDLE_TIME_OUT:
                    reportConnectTimeout(GarnetorDeviceStateManager.this);
                    Handler connHandler = HandoffSinkConnManager.getConnHandler();
                    if (connHandler != null) {
                        connHandler.sendMessage(connHandler.obtainMessage(36,
                                "waitRemoteBtConnTimeout"));
                    }
                    break;

                case MSG_HANDLE_PAIR_REQUEST_TIMEOUT:
                    // While the adapter still shows a connection in progress, this is treated as
                    // the same timeout as above, only with reason "connTimeout".
                    if (AllConnectAdapter.AdapterHolder.instance.isConnecting()) {
                        reportConnectTimeout(GarnetorDeviceStateManager.this);
                        Handler sinkConnHandler = HandoffSinkConnManager.getConnHandler();
                        if (sinkConnHandler != null) {
                            sinkConnHandler.sendMessage(
                                    sinkConnHandler.obtainMessage(36,
                                    "connTimeout"));
                        }
                    } else {
                        // Otherwise the stage 7 failure is recorded with an offset error code, the
                        // peer is asked to stop, and the attempt ends through handleDisconnect
                        // with 7014.
                        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                        radarTableManager.putField("errorCode",
                                PadCommonUtils.getErrorCodeWithOffset(
                                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 15,
                                        -148));
                        radarTableManager.putField("bizState", 1); // 失败
                        radarTableManager.reportStageResult(7, 2);
                        HandoffSinkConnManager.getInstance().sendConnectStopRequest();
                        handleDisconnect(GarnetorDeviceStateManager.this, 7014);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * get GarnetorDeviceStateManager instance.
     */
    public static GarnetorDeviceStateManager getInstance() {
        // Double-checked locking: the lock is taken only when no instance exists yet.
        if (manager == null) {
            synchronized (GarnetorDeviceStateManager.class) {
                if (manager == null) {
                    manager = new GarnetorDeviceStateManager();
                }
            }
        }
        return manager;
    }

    /**
     * If HandoffSinkConnManager still reports connecting, the attempt is torn down with the given
     * reason; otherwise it is only marked failed and connectRequest is kept.
     */
    public static void handleDisconnect(GarnetorDeviceStateManager manager, int reason) {
        boolean conning = HandoffSinkConnManager.getInstance().isConnecting();
        if (conning) {
            manager.notifyDisconnected(reason);
        } else {
            manager.markFailed();
        }
    }

    public final String getDeviceName() {
        // Falls back to the key of the device the adapter reports once notifyDisconnected has cleared deviceName.
        if (deviceName == null) {
            return AllConnectAdapter.AdapterHolder.instance.currentKey;
        } else {
            return deviceName;
        }
    }

    /**
     * Needs connectRequest set; the intent carries the peer ID, session name, direction and udid
     * that CloseRangeListenerService uses to open the session.
     */
    public final Intent buildServiceIntent(int openSessionDirection) {
        Intent intent = new Intent(context, CloseRangeListenerService.class);
        intent.setAction("com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE");
        intent.putExtra("nearbyAbility", true);

        intent.putExtra("peerDeviceId", connectRequest.peerDeviceId);
        intent.putExtra("sessionName", PHONEPAD_SESSION_NAME);
        intent.putExtra("channelOpenType", ChannelType.DEFAULT_CHANNEL);
        intent.putExtra("openSessionDirection", openSessionDirection);
        intent.putExtra("udid", connectRequest.udid);
        return intent;
    }

    /**
     * The argument is a device ID passed from connectRequest, not the display name field.
     */
    public final void startConnecting(String deviceName) {
        lastNotifyTime = SystemClock.elapsedRealtime();

        // Message 0 to the conflict state machine is sent before the connecting state is reported.
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(0, deviceName);

        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(CONNECT_STATUS_CONNECTING, 0, deviceName);

        // Removing any earlier pairing timeout first means a repeated start leaves one 60 s timer,
        // counted from the latest call.
        if (this.handler != null) {
            handler.removeMessages(MSG_HANDLE_PAIR_REQUEST_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_HANDLE_PAIR_REQUEST_TIMEOUT, WAIT_DEVICE_PAIRING_ANNOUNCE_TIMEOUT);
        }
        state.set(CONNECT_STATUS_CONNECTING);
    }

    /**
     * Full teardown: timers are removed, flags and state reset, connectRequest and deviceName
     * cleared, and state 0 with the error code is reported.
     */
    public final void notifyDisconnected(int errorCode) {
        LogUtils.logInfo(TAG, "notifyGarnetorDisconnected, errorCode: " + errorCode);
        int curErrorCode = errorCode;

        // Only MSG_HANDLE_TIME_OUT and MSG_HANDLE_PAIR_REQUEST_TIMEOUT are removed; a pending
        // MSG_HANDLE_PAIR_REQUEST still runs.
        removeTimeoutMessages();
        connected = false;
        connecting = false;
        state.set(CONNECT_STATUS_INITIAL);
        
        // Read before the fields are cleared, since getDeviceName would otherwise return the
        // adapter's current key.
        String deviceName = getDeviceName();
        connectRequest = null;
        this.deviceName = null;

        pullTimeElapsed = 0;

        AllConnectAdapter connectController = AllConnectAdapter.AdapterHolder.instance;
        connectController.onDeviceStateChanged(CONNECT_STATUS_INITIAL, curErrorCode, deviceName);
        // When the adapter is not type C the device is always cleared; when it is, it is cleared
        // only while the sink connection is still connecting.
        if (!connectController.isTypeC()) {
            connectController.clearDevice(deviceName);

            return;
        }
        if (HandoffSinkConnManager.getInstance().isConnecting()) {
            connectController.clearDevice(deviceName);
        }
    }

    public final void startPairing(String deviceName) {
        // CONNECTING, CONNECTED or FAILED can move to PAIRING; a connected device is paired
        // again when its PC pad business is cancelled (SinkEventHandler). A call before
        // startConnecting, or a repeated call, is ignored.
        int currentState = state.get();
        if (currentState == CONNECT_STATUS_PAIRING ||
                currentState == CONNECT_STATUS_INITIAL) {
            LogUtils.logInfo(TAG, "no need to handle, current state " + state);
            return;
        }
        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(CONNECT_STATUS_PAIRING, 0, deviceName);
        state.set(CONNECT_STATUS_PAIRING);

        // MSG_HANDLE_PAIR_REQUEST is not removed by removeTimeoutMessages, so once posted it runs
        // handleDisconnect after 2 s.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_HANDLE_PAIR_REQUEST, WAIT_HANDLE_PAIR_REQUEST_TIMEOUT);
        }
    }

    /**
     * Auth has started for the device: the same step as a pairing request.
     */
    public final void notifyAuthStarted(String deviceName) {
        startPairing(deviceName);
    }

    /**
     * Result 0 ends the attempt as connected (state 2 to the state report); any other result is a
     * connect failure.
     */
    public final void notifyConnectResult(int result) {
        if (result != 0) {
            notifyConnectFailure(result);
            return;
        }
        // Both timeouts are removed before the state flips, so neither can report a timeout after
        // the connect succeeded.
        removeTimeoutMessages();
        connecting = false;
        connected = true;
        state.set(CONNECT_STATUS_CONNECTED);
        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(CONNECT_STATUS_CONNECTED, 0, getDeviceName());
    }

    /**
     * The Bluetooth address of the device whose pull request is being served, or null.
     */
    public final String getGarnetorBtAddress() {
        // Read into a local once, so a concurrent clear of connectRequest cannot cause a null
        // dereference between the check and the read.
        PairDevice request = connectRequest;
        return request == null ? null : request.brMac;
    }

    /**
     * Reports state 6 with error 0 and keeps connectRequest, unlike notifyDisconnected.
     */
    public final void markFailed() {
        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(CONNECT_STATUS_FAILED, 0, getDeviceName());
        state.set(CONNECT_STATUS_FAILED);
        removeTimeoutMessages();
    }

    public final void notifyConnectFailure(int error) {
        // A type C connection on the adapter makes this failure a no-op: no state change and no
        // report.
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            LogUtils.logInfo(TAG, "pad pc is connected, ignore");
            return;
        }
        notifyDisconnected(GarnetorErrorCodes.getGarnetorErrorCode(error));
    }

    /**
     * Safe to call repeatedly; removing a message that is not queued has no effect.
     */
    public final void removeTimeoutMessages() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_HANDLE_TIME_OUT);
        handler.removeMessages(MSG_HANDLE_PAIR_REQUEST_TIMEOUT);
    }

    public final void scheduleTimeout() {
        if (handler == null) {
            return;
        }
        // Removing first keeps a single pending timeout and restarts the 35 s window on each call.
        handler.removeMessages(MSG_HANDLE_TIME_OUT);
        handler.sendEmptyMessageDelayed(MSG_HANDLE_TIME_OUT, WAIT_CONNECTION_TIMEOUT);
    }

    /**
     * Does nothing without a connectRequest; otherwise reports error code 7014 for the requested
     * device and clears it from the adapter.
     */
    public static void reportConnectTimeout(GarnetorDeviceStateManager garnetorDeviceStateManager) {
        if (garnetorDeviceStateManager.connectRequest == null) {
            return;
        }
        AllConnectAdapter connectController = AllConnectAdapter.AdapterHolder.instance;
        connectController.onDeviceStateChanged(0, 7014, garnetorDeviceStateManager.connectRequest.deviceId);
        connectController.clearDevice(garnetorDeviceStateManager.connectRequest.deviceId);
    }

    /**
     * 发送消息服务消息
     */
    public final void sendPullSourceServiceMsg() {
        String jsonValue;
        // 清空缓存中的信息
        ConnectionText.ConnectionTextHolder.INSTANCE.clear();
        // Both must be present; message 1 and onServiceConnected call this after they are set.
        if (msgService == null || connectRequest == null) {
            Log.e(TAG, "sMsgService or dev null.");
            return;
        }
        String uri = "com.huawei.pcassistant.adapter.garnetor.HandoffPullSourceServiceContentProvider";

        // Without a device manager connection the local device ID below is not available, so the
        // send waits: a successful init calls this method again, and a failed one drops the
        // request.
        HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
        if (!authManager.isDeviceManagerConnected()) {
            authManager.initResultCallback = isSuccess -> { if (isSuccess) { sendPullSourceServiceMsg(); } };
            authManager.connectDeviceManager(context);
            return;
        }
        // 初始化随机数字符串
        byte[] randomBytes = HandoffSecurity.generateRandomBytes(8);
        // The random value is stored in connectRequest so the success branch of msgCallback can
        // pass it to the listener service.
        connectRequest.garneTorRandom = HandoffSecurity.toHex(randomBytes, randomBytes.length);
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri);
            json.put("method", "startSinkServer");
            JSONObject content = new JSONObject();
            content.put("garneTorRandom", connectRequest.garneTorRandom);
            content.put("brMac", CommUtils.getLocalBtMac(context));
            content.put("devName", EmuiUtils.getDeviceName(context));
            content.put("udid", CommUtils.getUdid());
            content.put("devType", OneHopDeviceStatus.getRunningDeviceType());
            content.put("modelId", "000051");
            content.put("subModelId", "00");
            content.put("isSupportNearby", CastFeatures.isSyratecAbilityEnabled());

            // Empty local device IDs become null in the message.
            content.put("peerDeviceId", authManager.getLocalDeviceId().orElse(null));
            content.put("openSessionDirection", 1);
            content.put("apkVersionName", EmuiUtils.getAppVersionName(context));
            content.put("deviceModel", android.os.Build.MODEL);
            content.put("systemVersion", android.os.Build.DISPLAY);
            content.put("encryptIpAddress", Ipv4Util.getLocalIpAddress(OneHopApplication.themeContext));
            content.put("connectHotspotDeviceEncryptIp", Ipv4Util.getArpDeviceIps());
            content.put("supportCoexistHotspot", true);
            json.put("msg", content.toString());

            jsonValue = json.toString();
            // Set right before sending, so pullTimeElapsed in the callback measures only the call
            // and reply.
            startTime = System.currentTimeMillis();
            // The session connect with direction 1 is created before the request leaves, matching
            // the openSessionDirection 1 sent in the message.
            PhonePadSinkConnManager.SingletonHolder.instance.createGarnetorSessionConnect(buildServiceIntent(1));
            // The reply arrives later through msgCallback; the int result here is only logged.
            int result = msgService.sendMsg(connectRequest.udid, jsonValue, msgCallback);
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.putField("URI", uri);
            radarTableManager.reportCallPackage();
            radarTableManager.putField("netId",
                    DataMaskUtil.maskMiddle(connectRequest.peerDeviceId));
            // The call stage is advanced only after sendMsg returned; a JSONException or
            // RemoteException skips the radar report.
            radarTableManager.advanceStage(2);
            LogUtils.logInfo(TAG, "sendPullSourceServiceMsg result:" + result);
        } catch (JSONException e) {
            Log.e(TAG, "sendPullSourceServiceMsg jsonValue fail");
        } catch (RemoteException e) {
            Log.e(TAG, "sendPullSourceServiceMsg sendMsg fail");
        }
    }

    /**
     * Handles a reply without resultValue: records the error code, reports stage 2 as failed and
     * reports state 0 with a mapped error for the requested device.
     */
    private void notifyDftRadar(String jsonData) {
        int errorCode = ConnectionJsonUtils.getIntFromJson(jsonData, "errorCode");
        Log.e(TAG, "onMsgCallBack, fail. errCode = " + errorCode);
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("errorCode", errorCode);
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(2, 2);
        DftReporter dftReporter = DftReporter.InstanceHolder.INSTANCE;
        // An errorCode of 0 is reported as the message service not responding; any other code as a
        // middleware pull failure with that code.
        if (errorCode == 0) {
            dftReporter.reportConnectFailInfo(FailInfo.FailType.FAIL_TYPE_DEFAULT.getId(), ConnectFailInfo.ERRORCODE_MSG_SERVICE_NOT_RESPONDING.getDftCode());
        } else {
            dftReporter.reportConnectFailInfo(FailInfo.FailType.FAIL_TYPE_MIDDLEWARE_PULL.getId(), errorCode);
        }
        // The code is first mapped through the open-session fail table, then to a state code,
        // before it is reported.
        AllConnectAdapter.AdapterHolder.instance.onDeviceStateChanged(0,
                GarnetorErrorCodes.getGarnetorErrorCode(
                        ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE.getGarnetorFailCode(
                                FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), errorCode,
                                2)),
                connectRequest.deviceId);
    }
}
