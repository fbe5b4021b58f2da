/*
 * Drives phone-to-PC connection setup and teardown. Intents and service commands create a session
 * in sessionRecords. enterFirstStage then decides whether to connect now or wait for a readiness
 * signal, and connectFirstStage opens a BR or USB command channel. Each wait (profile service
 * bound, Bluetooth on, PC online, sink pull answered) sets a flag under stateLock, parks the
 * session in suspendSessionId and posts a timeout to pcLogic's handler; the matching callback
 * clears the flag, removes that timeout and resumes. ConnectionCallback turns channel,
 * authentication and business events into session progress, channel ids and radar reports, over
 * the sessionRecords instance it shares with pcLogic.
 */
package handoff5;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;

import app.connection.ConnectionListener;
import app.handoff.ConnectInfo2;
import app.handoff.ConnectPcManager;
import app.handoff12.CastFeatures;
import app.handoff.EmcomConnectManager;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.message2.NearbyDeviceManager;
import app.handoff.service.ServiceBase;
import app.handoff11.AppLogger;
import app.handoff11.ShareStateTask;
import app.handoff15.DialogUtils;
import app.handoff2.TextHelper;
import app.handoff5.PhoneConnStateMachine;
import app.handoff6.HandoffVideoRecordManager;
import app.handoff6.OneHopNfcShareManager;
import app.garnetor.DeviceInfo2;
import app.onehop.handoff.ChannelManager;
import app.onehop.handoff.ConnDfxUtil;
import app.onehop.handoff.HandoffChannelAdapter;
import app.brarilia.BrariLia;
import async.ClientAgent;
import app.bluetooth.BluetoothUtil;
import caller.CallerInfo;
import handoff.protocol.ChipCapabilities;
import protocol.MultiScreenCastMessage;
import protocol.MessageRegistryBeta;
import handoff11.HicomApi;
import app.device.HandoffUtils;
import devicelimit.ForwardingChannelListener;
import devicelimit.ConnectionManager;
import devicelimit.UsbChannelListener;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.garnetor2.GarnetorDeviceStateManager;
import handoff.security.SecurityManagerAdapter;
import handoff4.ConnectionJsonUtils;
import handoff4.PadCommonUtils;
import belvolia.MsgServiceAdapter;
import stats.ConnectStats;
import store.BaseStore;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;
import util.PairedDeviceStore;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.hwddmp.msgservice.IMsgCallBack;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.DisconnectServiceConnector;
import com.huawei.pcassistant.collaboration.util.PcPhoneTable;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.ServiceCharacteristicProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PcDeviceManager extends ServiceBase {
    private static final String TAG = "handoff-PcDeviceManager";
    /**
     * Built with this class's ConnectionCallback and handed the same sessionRecords instance in
     * the constructor, so session lookups made here and inside the logic object agree.
     */
    public final PcLogic pcLogic;
    /**
     * Theme context taken from the application at construction; it registers and unregisters the
     * Bluetooth receiver and is passed to the hotspot checks, so those paths need it non-null.
     */
    public ContextThemeWrapper context;
    /**
     * Event sink for connect and disconnect reports; onBtChannelDisconnection and the BT
     * connection trigger in onHandoffResult check it for null before use.
     */
    public ServiceBase.Params report;
    /**
     * Profile service client, created and connected in the constructor only when a context exists;
     * while it is null queryPeerSingleDevice answers 1 (not a single device).
     */
    public ClientAgent profileClient = null;
    /**
     * Set by profileListener on connect and cleared on disconnect; enterFirstStage reads it under
     * stateLock to decide whether a trigger type 5 session must wait for the service.
     */
    public boolean profileConnected = false;
    /**
     * Gates the connect call so the client is connected once; cleared right after connecting and
     * set again when the service disconnects.
     */
    public boolean needProfileConnect = true;
    /**
     * The one session parked while a wait below is pending, with -1 meaning none; starting a new
     * wait overwrites it, so a single int tracks at most one suspended session.
     */
    public int suspendSessionId = -1;
    /**
     * Each of these four flags is set when its wait starts and tested-and-cleared under stateLock
     * by the callback that ends it, so a late or repeated callback finds it false and is ignored.
     */
    public boolean waitingDpService = false;
    public boolean waitingPcOnline = false;
    public boolean waitingBtEnabled = false;
    public boolean waitingPullSink = false;
    /**
     * Guards the waiting flags and profileConnected so each check and its update happen as one
     * step.
     */
    public final Object stateLock = new Object();
    /**
     * Per-session state keyed by session id; the second createSession argument is 1 for sessions
     * created when the PC connects in and 0 for locally triggered ones, and findSessionId uses the
     * same value to pick the role.
     */
    public final HandoffSessionRecord sessionRecords = new HandoffSessionRecord();
    /**
     * Radar table id copied from the state machine's pendingStatus at the start of each
     * authentication callback before it reports a stage.
     */
    public int radarSessionId;

    public PcDeviceManager(Looper looper, ServiceBase.Params params) {
        this.report = params;
        this.pcLogic = new PcLogic(looper, new ConnectionCallback());
        this.pcLogic.sessionRecords = sessionRecords;
        this.context = OneHopApplication.themeContext;
        // With no context the client is never created and profileConnected stays false, so every
        // trigger type 5 session takes the waiting branch of enterFirstStage.
        Log.i(TAG, "initProfileService");
        ContextThemeWrapper ctx = this.context;
        if (ctx == null) {
            Log.w(TAG, "initProfileService mContext is null");
        } else {
            if (this.profileClient == null) {
                this.profileClient = new ClientAgent(ctx);
            }
            if (this.needProfileConnect) {
                Log.i(TAG, "Connecting ProfileService.");
                // profileListener is a field, and Java runs field initializers before the
                // constructor body, so the listener is already non-null here even though it is
                // declared below.
                this.profileClient.connect(this.profileListener);
                this.needProfileConnect = false;
            }
        }
        // Publishes this logic object through a static field of HandoffBdReport, so a manager
        // created later replaces this one there.
        HandoffBdReport.pcLogic = this.pcLogic;
        Log.i(TAG, "PcDeviceManager created " + this);
    }

    /**
     * Tracks the profile service connection and resumes a trigger type 5 session that
     * enterFirstStage parked because the service was not yet bound.
     */
    public ConnectionListener profileListener = new ConnectionListener() {
        @Override
        public final void onConnect() {
            Log.i(TAG, "on profile service connected");
            // This is set under stateLock before the wait check so that enterFirstStage sees the
            // service as ready even if no session was parked.
            synchronized (stateLock) {
                profileConnected = true;
                if (!waitingDpService) {
                    Log.e(TAG, "ignore profile service connected");
                    return;
                }
                waitingDpService = false;
            }
            // The wait flag has already been cleared at this point, so a missing parked id just
            // ends the wait with nothing to resume.
            if (suspendSessionId == -1) {
                Log.e(TAG, "invalid mSuspendSessionId");
                return;
            }
            // Only trigger type 5 sessions are resumed here, the same type whose case in
            // enterFirstStage starts this wait.
            if (sessionRecords.getTriggerType(suspendSessionId) != 5) {
                Log.e(TAG, "not triggered by garnetor");
                return;
            }
            Log.i("handoff-PcLogic", "stopDPServiceBindCountDown");
            // Removes the 1000 ms timeout message 44 that enterFirstStage posted when it started
            // waiting, so the handler never receives it for this session.
            pcLogic.handler.removeMessages(44);
            // Same decision as enterFirstStage case 5: a single device goes through the sink pull,
            // which keeps the session parked, while any other peer connects now and the parked id
            // is released.
            if (queryPeerSingleDevice(suspendSessionId) == 2) {
                sessionRecords.markSinglePc(suspendSessionId);
                pullSinkDevice(suspendSessionId, sessionRecords.getRemoteUdid(suspendSessionId));
            } else {
                connectFirstStage(suspendSessionId);
                suspendSessionId = -1;
            }
        }

        @Override
        public final void onDisconnect() {
            Log.i(TAG, "DP service disconnected");
            // 标志位初始化，以便正常重连
            profileConnected = false;
            needProfileConnect = true;
        }
    };

    /**
     * Receives the peer's answer to the request sent by pullSinkDevice and either continues the
     * parked session or drops it when the peer reports itself busy.
     */
    public IMsgCallBack.Stub msgCallback = new IMsgCallBack.Stub() {
        @Override
        public final void onMsgCallBack(String message) {
            Log.i(TAG, "onMsgCallBack");
            synchronized (stateLock) {
                if (!waitingPullSink) {
                    Log.e(TAG, "ignore onMsgCallBack");
                    return;
                }
                // The flag is cleared before the null check, so a null message still ends the wait
                // and removes the timeout without continuing the session.
                waitingPullSink = false;
            }
            Log.i("handoff-PcLogic", "stopPullSinkServiceBindCountDown");
            // Removes the 5000 ms timeout message 45 posted by pullSinkDevice.
            pcLogic.handler.removeMessages(45);
            if (message == null) {
                Log.e(TAG, "pull fail. device or message null");
                return;
            }
            if (suspendSessionId == -1) {
                Log.w(TAG, "onMsgCallBack, invalid mSuspendSessionId");
                return;
            }
            // resultValue is itself a JSON string; deviceState is read from it only when it
            // parses, otherwise it stays null and takes the connect-anyway branch. Example:
            // {"resultValue":"{\"deviceState\":\"busy\"}"} yields "busy".
            String resultValue = ConnectionJsonUtils.getStringFromJson(message, "resultValue");
            String deviceState = null;
            if (ConnectionJsonUtils.isValidJson(resultValue)) {
                deviceState = ConnectionJsonUtils.getStringFromJson(resultValue, "deviceState");
            }
            Log.i(TAG, "deviceState= " + deviceState);
            if ("idle".equals(deviceState)) {
                connectFirstStage(suspendSessionId);
                suspendSessionId = -1;
            } else if ("busy".equals(deviceState)) {
                Log.e(TAG, "peer device is busy");
                if (sessionRecords.getTriggerType(suspendSessionId) == 5) {
                    String remoteDeviceId = sessionRecords.getDeviceId(suspendSessionId);
                    EmcomConnectManager.getInstance().notifyConnectState(remoteDeviceId, 0, 7002);
                } else {
                    PhoneConnStateMachine.getInstance().sendMessage(32);
                }
                sessionRecords.removeSession(suspendSessionId);
                suspendSessionId = -1;
            } else {
                Log.e(TAG, "invalid deviceState, connect directly");
                connectFirstStage(suspendSessionId);
                suspendSessionId = -1;
            }
        }
    };

    /**
     * Installed through setStateCallback by triggerJoinNetwork while waiting for the PC to come
     * online; a true state for the parked session's PC resumes it with a sink pull.
     */
    public HandoffDeviceAuthManager.PinVerifyCallback deviceStateListener = new HandoffDeviceAuthManager.PinVerifyCallback() {
        @Override
        public final void onPinVerifyResult(String deviceId, boolean state) {
            // Reads the parked id once for the checks and lookup below; pullSinkDevice at the end
            // still reads the field again.
            int sessionId = suspendSessionId;
            if (sessionId == -1) {
                Log.w(TAG, "onDeviceStateChanged, invalid mSuspendSessionId");
                return;
            }
            if (!state) {
                Log.w(TAG, "onDeviceStateChanged, ignore offline state");
                return;
            }
            String remoteDeviceId = sessionRecords.getDeviceId(sessionId);
            DeviceListenerManager deviceListenerManager = DeviceListenerManager.InstanceHolder.mInstance;
            Optional hashDeviceId = deviceListenerManager.queryNodeInfoByBrMac(deviceId);
            // The reported id is a BR MAC, mapped through queryNodeInfoByBrMac; it must equal the
            // parked session's device id, so events for other devices return early and leave the
            // callback installed.
            if (!hashDeviceId.isPresent() || !hashDeviceId.get().equals(remoteDeviceId)) {
                Log.w(TAG, "onDeviceStateChanged, not target pc online");
                return;
            }
            Log.i(TAG, "onDeviceStateChanged, target pc online");
            // Checked after the device match, so only the target PC can end the wait.
            synchronized (stateLock) {
                if (waitingPcOnline) {
                    waitingPcOnline = false;
                } else {
                    Log.i(TAG, "onDeviceStateChanged, ignore pc online");
                    return;
                }
            }
            // The node id for the sink pull is taken from cache through the device id for the
            // session's MAC and is null when the cache has no entry.
            String targetDeviceId = deviceListenerManager.getNodeIdFromCache(deviceListenerManager.getDeviceIdByMac(remoteDeviceId)).orElse(null);
            Log.i("handoff-PcLogic", "stopBtEnabledCountDown");
            // Removes the 10000 ms timeout message 47 posted by triggerJoinNetwork.
            pcLogic.handler.removeMessages(47);
            // Unregisters this callback so a later online event cannot start a second pull.
            deviceListenerManager.setStateCallback(null);
            pullSinkDevice(suspendSessionId, targetDeviceId);
        }
    };

    /**
     * Registered by enterFirstStage after it asks the adapter to turn on; the first STATE_ON event
     * with the wait still pending joins the parked session to the network and unregisters the
     * receiver.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "mBluetoothReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "mBluetoothReceiver: action is null ");
                return;
            }
            Log.i(TAG, "mBluetoothReceiver action:" + action);

            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                TextHelper.logDebugStrings("mBluetoothReceiver: ignore action ", action, TAG);
                return;
            }
            // A missing extra gives 0, which is not STATE_ON, so such an intent is ignored;
            // intermediate states such as STATE_TURNING_ON are ignored too and the receiver stays
            // registered.
            int state = AppLogger.getIntExtra(intent, BluetoothAdapter.EXTRA_STATE, 0);
            if (state != BluetoothAdapter.STATE_ON) {
                app.handoff2.TextHelper.logDebugStringInt("mBluetoothReceiver: ignore state ", state, TAG);
                return;
            }
            Log.i(TAG, "bt enabled");
            // An event ignored here returns before unregisterReceiver, so the receiver stays
            // registered until an event passes this check.
            synchronized (stateLock) {
                if (waitingBtEnabled) {
                    waitingBtEnabled = false;
                } else {
                    Log.e(TAG, "ignore bt enabled");
                    return;
                }
            }
            Log.i("handoff-PcLogic", "stopBtEnabledCountDown");
            // Removes the 5000 ms timeout message 46 posted by enterFirstStage.
            pcLogic.handler.removeMessages(46);
            // With no parked session only the unregister below runs.
            if (suspendSessionId != -1) {
                triggerJoinNetwork(suspendSessionId);
            }
            PcDeviceManager.this.context.unregisterReceiver(bluetoothReceiver);
        }
    };


    /**
     * Entry point for each newly created local session. It marks single PCs, then by trigger type
     * either connects the channel at once or starts one of the waits that the callbacks above
     * later resume. It is static and takes the owning manager explicitly.
     */
    public static void enterFirstStage(PcDeviceManager manager, int sessionId) {
        Log.i(TAG, "enterFirstStage");
        // getDeviceKind returns 2 only for the producer and device-type pair checked there; such
        // sessions are marked single PC, which connectFirstStage uses for its hotspot check.
        if (manager.getDeviceKind(sessionId) == 2) {
            manager.sessionRecords.markSinglePc(sessionId);
        }
        int triggerType = manager.sessionRecords.getTriggerType(sessionId);
        switch (triggerType) {
            // Trigger type 1, logged as NFC: a single PC needs a logged-in account and a join to
            // the PC's network before the sink pull, while other PCs connect directly.
            case 1:
                if (manager.getDeviceKind(sessionId) == 2) {
                    String accountId = SecurityManagerAdapter.getCurUserId();
                    // Without an account the session is dropped through
                    // handleSinglePcDiffAccount(false), which also sends message 33 to the phone
                    // state machine.
                    if (accountId == null || accountId.isEmpty()) {
                        Log.e(TAG, "not support connect to single pc because local account logout");
                        manager.handleSinglePcDiffAccount(sessionId, false);
                    } else if (!BluetoothUtil.isBluetoothEnabled()) {
                        Log.i(TAG, "handleTriggerByNfc, bt disabled");
                        // The flag is set before the receiver is registered and the adapter
                        // enabled, so a STATE_ON event that arrives immediately is not ignored.
                        synchronized (manager.stateLock) {
                            manager.waitingBtEnabled = true;
                        }
                        manager.context.registerReceiver(manager.bluetoothReceiver,
                                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        BluetoothUtil.enableAdapterNoAutoConnect();
                        manager.suspendSessionId = sessionId;
                        Log.i("handoff-PcLogic", "startBtEnabledCountDown");
                        Handler handler = manager.pcLogic.handler;
                        // Posts timeout message 46 after 5000 ms; the receiver removes it when
                        // Bluetooth turns on in time.
                        handler.sendMessageDelayed(handler.obtainMessage(46), 5000L);
                    } else {
                        Log.i(TAG, "handleTriggerByNfc, bt enabled");
                        manager.triggerJoinNetwork(sessionId);
                    }
                } else {
                    manager.connectFirstStage(sessionId);
                }
                break;
            // Trigger type 5 needs the profile service to ask whether the peer is a single device.
            case 5:
                boolean waitDp;
                // Reading profileConnected and setting waitingDpService in one locked block pairs
                // with onConnect, which sets profileConnected under the same lock: either this
                // block sees the service connected, or onConnect sees the wait flag and resumes
                // the session.
                synchronized (manager.stateLock) {
                    waitDp = !manager.profileConnected;
                    if (waitDp) {
                        manager.waitingDpService = true;
                        manager.suspendSessionId = sessionId;
                        Log.i("handoff-PcLogic", "startDPServiceBindCountDown");
                        Handler handler = manager.pcLogic.handler;
                        // Timeout message 44 after 1000 ms; onConnect removes it.
                        handler.sendMessageDelayed(handler.obtainMessage(44), 1000L);
                    }
                }
                // The profile query and any connect run outside the lock.
                if (waitDp) {
                    Log.i(TAG, "wait DP service connected");
                } else if (manager.queryPeerSingleDevice(sessionId) == 2) {
                    manager.sessionRecords.markSinglePc(sessionId);
                    manager.pullSinkDevice(sessionId, manager.sessionRecords.getRemoteUdid(sessionId));
                } else {
                    manager.connectFirstStage(sessionId);
                }
                break;
            // Other trigger types go straight to the channel connect, with any single-PC mark set
            // above still applied.
            default:
                Log.i(TAG, "triggerType=" + triggerType);
                manager.connectFirstStage(sessionId);
                break;
        }
    }

    /**
     * Asks the profile service for the peer's "system" characteristic in the default trust domain
     * and returns 2 when its "type" value parses to 10, else 1. Every failure also returns 1: no
     * client, no profile, no type, or text that is not a number. Example: "10" gives 2, "7" gives
     * 1, "x1" throws NumberFormatException and gives 1; a value that is not a String leaves result
     * 0 and gives 1.
     */
    public final int queryPeerSingleDevice(int sessionId) {
        if (this.profileClient == null) {
            Log.e(TAG, "mProfileClient is null");
            return 1;
        }
        // The profile is keyed by the session's remote UDID, not its BR address.
        String remoteDeviceId = sessionRecords.getRemoteUdid(sessionId);
        ArrayList<String> trustDomainList = new ArrayList<>();
        trustDomainList.add("default_trust_domain");
        Bundle bundle = new Bundle();
        ServiceCharacteristicProfile characteristicProfile =
                this.profileClient.getCharacteristicProfile(remoteDeviceId, "system", trustDomainList, bundle);
        if (characteristicProfile == null) {
            Log.e(TAG, "characteristicProfile is null");
            return 1;
        }
        characteristicProfile.a();
        if (characteristicProfile.a().get("type") == null) {
            Log.e(TAG, "no characteristic named type");
            return 1;
        }
        int result = 0;
        try {
            if (characteristicProfile.a().get("type") instanceof String) {
                result = Integer.parseInt((String) characteristicProfile.a().get("type"));
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "get characteristic exception");
            return 1;
        }
        if (result == 10) {
            Log.i(TAG, "peer is single device");
            return 2;
        }
        Log.i(TAG, "peer is not single device");
        return 1;
    }

    /**
     * Opens the first-stage command channel for a session. Connect type 1 uses a BR channel with
     * ForwardingChannelListener, type 2 a USB channel with UsbChannelListener, and anything else
     * opens none. The allocated channel id, or -1 when no channel was started, is stored on the
     * session with progress 0.
     */
    public final void connectFirstStage(int sessionId) {
        TextHelper.logDebugStringInt("continueFirstStage, sessionId=", sessionId, TAG);
        // A single PC with the hotspot on while Wi-Fi is connected has tethering stopped before
        // the BR connect; the log calls this a 3VAP conflict.
        if (sessionRecords.isSinglePc(sessionId) && HotspotUtils.isHotspotOpenAndWifiConnected(this.context)) {
            Log.w(TAG, "single pc 3VAP conflict before br connect");
            HotspotUtils.stopTethering(this.context);
        }
        String remoteDeviceId = sessionRecords.getDeviceId(sessionId);
        int canWithItConfigure = sessionRecords.getConnectType(sessionId);
        // Radar records are keyed by the state machine's pendingStatus, copied into
        // pcLogic.radarId; MAC and UDID values are masked before they are stored.
        int radarId = pcLogic.radarId = PhoneConnStateMachine.getInstance().pendingStatus;
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.setField(radarId, "bizStage", 2);
        radar.setField(pcLogic.radarId, "toCallPkg", "com.huawei.pcassistant");
        radar.setField(pcLogic.radarId, "peerBtMac", DataMaskUtil.maskMacAddress(remoteDeviceId));
        radar.setField(pcLogic.radarId, "localDevType", "00E");
        radar.setField(pcLogic.radarId, "localUdid",
                DataMaskUtil.maskMiddle(CommUtils.getHarmonyUdidOptional().orElse("")));
        radar.setField(pcLogic.radarId, "localBtMac",
                DataMaskUtil.maskMacAddress(CommUtils.getBluetoothAddress().orElse("")));
        radar.setField(pcLogic.radarId, "peerDevType", "00C");
        radar.reportStartStage(pcLogic.radarId, 20);
        int channelId;
        if (canWithItConfigure != 1) {
            if (canWithItConfigure == 2) {
                ConnectionManager connectionManager = pcLogic.connectionManager;
                // The channel id is allocated before the adapter is requested, so the listener can
                // be built around it; a null adapter turns the reported id into -1.
                channelId = connectionManager.records.allocateChannel(remoteDeviceId);
                HandoffChannelAdapter adapter = ChannelManager.getInstance().getDeviceAdapter(1, remoteDeviceId,
                        connectionManager.looper, new UsbChannelListener(connectionManager, channelId), false);
                if (adapter != null) {
                    connectionManager.records.setDeviceAdapter(channelId, adapter);
                    adapter.connectCmdChannel(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_USB);
                } else {
                    Log.e("Handoff-ConnectionManager", "null adapter, unable to continue");
                    channelId = -1;
                }
            } else {
                // Connect types other than 1 and 2 start no channel and leave the session with
                // channel id -1.
                channelId = -1;
            }
        } else {
            ConnectionManager connectionManager = pcLogic.connectionManager;
            channelId = connectionManager.records.allocateChannel(remoteDeviceId);
            HandoffChannelAdapter adapter = ChannelManager.getInstance().getDeviceAdapter(1, remoteDeviceId,
                    connectionManager.looper, new ForwardingChannelListener(connectionManager, channelId), false);
            if (adapter != null) {
                connectionManager.records.setDeviceAdapter(channelId, adapter);
                ConnDfxUtil.getInstance();
                Log.i("handoff-OnehopConnDfxUtil", "onBrChannelConnectStart");
                // Stamps the BR connect start time for connection DFX reporting just before the
                // connect request goes out.
                HandoffBdReport.getConnectionEntry().brConnectStartTime = System.currentTimeMillis();
                adapter.connectCmdChannel(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR);
            } else {
                Log.e("Handoff-ConnectionManager", "null adapter, unable to continue");
                channelId = -1;
            }
        }
        Log.i("handoff-PcLogic", "connectFirstStage type " + canWithItConfigure + " channelId " + channelId);
        radar.setField(pcLogic.radarId, "channelId", channelId);
        // Stored even when -1, so a failed start still moves the session to progress 0.
        sessionRecords.setChannelId(sessionId, channelId);
        sessionRecords.setProgress(sessionId, 0);
    }

    /**
     * Ends a single-PC attempt after an account check fails: message 33 goes to the phone state
     * machine, then the session's channel is disconnected without force, or with isToDisconnect
     * false the session record is removed directly, as enterFirstStage does before any channel
     * exists.
     */
    public final void handleSinglePcDiffAccount(int sessionId, boolean isToDisconnect) {
        Log.e(TAG, "handleSinglePcDiffAccount, sessionId=" + sessionId + ", isToDisconnect=" + isToDisconnect);
        PhoneConnStateMachine.getInstance().sendMessage(33);
        if (isToDisconnect) {
            int channelId = sessionRecords.getChannelId(sessionId);
            pcLogic.disconnectChannel(channelId, false);
        } else {
            sessionRecords.removeSession(sessionId);
        }
    }

    /**
     * Sends a request to the remote device through MsgServiceAdapter and parks the session until
     * msgCallback answers, with timeout message 45 posted for 5000 ms. The call JSON carries a
     * provider uri, a fresh random method token in hex and a msg string holding this device's
     * UDID.
     */
    public final void pullSinkDevice(int sessionId, String remoteDeviceId) {
        Log.i(TAG, "pullSinkDevice");
        // The flag is raised before sending, so an answer that arrives quickly is not ignored by
        // msgCallback.
        synchronized (stateLock) {
            waitingPullSink = true;
        }
        Log.i("handoff-PcLogic", "startPullSinkServiceCountDown");
        Handler handler = pcLogic.handler;
        handler.sendMessageDelayed(handler.obtainMessage(45), 5000L);
        // Set before the send, since msgCallback uses suspendSessionId to pick the session to
        // continue.
        suspendSessionId = sessionId;
        try {
            JSONObject callJsonObj = new JSONObject();
            callJsonObj.put("uri", "com.huawei.pcassistant.service.sink.HandoffPullSinkServiceContentProvider");
            byte[] methodBytes = HandoffSecurity.generateRandomBytes(8);
            callJsonObj.put("method", HandoffSecurity.toHex(methodBytes, methodBytes.length));
            JSONObject msgJsonObj = new JSONObject();
            msgJsonObj.put("udid", CommUtils.getUdid());
            callJsonObj.put("msg", msgJsonObj.toString());
            MsgServiceAdapter.getInstance().bindAndSend(remoteDeviceId, callJsonObj.toString(), msgCallback);
        } catch (JSONException e) {
            Log.e(TAG, "pullSinkDevice json exception");
        }
    }

    /**
     * Makes sure the PC is on the device network before the sink pull: an online PC is pulled at
     * once, otherwise deviceStateListener is installed and a device-online notice sent, with
     * timeout message 47 after 10000 ms.
     */
    public final void triggerJoinNetwork(int sessionId) {
        String remoteDeviceId = sessionRecords.getDeviceId(sessionId);
        DeviceListenerManager deviceListenerManager = DeviceListenerManager.InstanceHolder.mInstance;
        // Only a result of 1 counts as online; any other value takes the wait path.
        if (deviceListenerManager.isDeviceOnlineByMac(remoteDeviceId) == 1) {
            Log.i(TAG, "peer device already online");
            pullSinkDevice(sessionId, deviceListenerManager.getNodeIdFromCache(deviceListenerManager.getDeviceIdByMac(remoteDeviceId)).orElse(null));
        } else {
            Log.i(TAG, "triggerJoinNetwork");
            synchronized (stateLock) {
                // The flag, parked id and callback are all set before the online notice goes out,
                // so an online event that comes back at once can be matched.
                waitingPcOnline = true;
            }
            suspendSessionId = sessionId;
            String currDeviceId = sessionRecords.getDeviceId(sessionId);
            // BaseStore(3, null) aimed at the session's device id is the request passed to
            // notifyDeviceOnline.
            BaseStore differentAppStore = new BaseStore(3, null);
            differentAppStore.targetDeviceId = currDeviceId;
            Log.i("handoff-PcLogic", "startBtEnabledCountDown");
            Handler handler = pcLogic.handler;
            handler.sendMessageDelayed(handler.obtainMessage(47), 10000L);
            deviceListenerManager.setStateCallback(deviceStateListener);
            NearbyDeviceManager.getInstance().notifyDeviceOnline(differentAppStore);
        }
    }

    /**
     * Returns 2, marking a single PC, only when the producer id is exactly "000005" and the device
     * type equals "FF" ignoring case, otherwise 1. Example: "ff" matches, while a producer id with
     * a trailing space does not. Missing values fail equals and give 1.
     */
    public final int getDeviceKind(int sessionId) {
        String producer = sessionRecords.getProducerId(sessionId);
        String deviceType = sessionRecords.getDeviceTypeId(sessionId);
        if ("000005".equals(producer) && "FF".equalsIgnoreCase(deviceType)) {
            return 2;
        }
        return 1;
    }

    /**
     * The PC logic reports a session whose pad peer stopped answering.
     */
    public interface SessionCallback {
        void onSessionInvalid(int channelId);
    }

    /**
     * Receives channel, authentication and business events from the logic object and maps each
     * channel id back to its session through sessionRecords.
     */
    public final class ConnectionCallback implements SinkConnectionMonitor, PcLogic.StageCallback, SessionCallback {
        @Override
        public final void reportStage(int sessionId, int stage) {
            // Forwards stage reports to the radar table currently held in pcLogic.radarId.
            RadarTableManager.InstanceHolder.INSTANCE.reportStartStage(pcLogic.radarId, stage);
        }

        @Override
        public final void onSessionInvalid(int channelId) {
            app.handoff2.TextHelper.logDebugStringInt("onSessionInvalid, channelId ", channelId, TAG);
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            pcLogic.disconnectChannel(channelId, true);
            sessionRecords.removeSession(sessionId);
        }

        @Override
        public final void onAvailableConnectionArrival(
                String deviceId,
                int channelType) {
            // Incoming connection from the PC: a new session with role 1 is created at progress 3
            // on the reverse BT channel, and it is flagged as SyraTec-capable only for channel
            // type 4.
            Log.i(TAG, "onAvailableConnectionArrival");
            HandoffBdReport.getConnectionEntry().reserveEndTime = System.currentTimeMillis();
            int sessionId = sessionRecords.createSession(deviceId, 1);
            int channelId = pcLogic.getReverseBtConnectionChannel(deviceId);
            sessionRecords.setChannelId(sessionId, channelId);
            sessionRecords.setConnectType(sessionId, channelType);
            sessionRecords.setSupportSyraTec(sessionId, channelType == 4);
            sessionRecords.setProgress(sessionId, 3);
            Log.i("handoff-PcLogic", "prepareSecondStageVersionInteraction channelId " + channelId
                    + ", channelType " + channelType);
            // USB connections (type 2) skip BR DFX; for other types the BR connected details are
            // recorded once, only while no BR connected duration has been stamped.
            if (channelType != 2) {
                ConnDfxUtil dfxUtil = ConnDfxUtil.getInstance();
                String address = pcLogic.connectionManager.getSessionInfo(channelId);
                Log.i("handoff-OnehopConnDfxUtil", "onBrChannelPeerConnected");
                if (HandoffBdReport.getConnectionEntry().getBrConnectedDuration() <= 0L) {
                    dfxUtil.onConnectionCreate(6, dfxUtil.connectIncoming);
                    ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
                    entry.brConnectedTime = System.currentTimeMillis();
                    entry.brConnectState = 1;
                    EmcomConnectManager.getInstance().notifyConnectState(address, 6, 0);
                }
            }
            // Resets the AppLogger counter for the new connection before stats are recorded.
            AppLogger.counter = 0;
            ConnectStats.getInstance().record(1);
            // The PC's connection config arrives on the connect frame's model channel and is
            // handled by the logic as message 17.
            pcLogic.connectionManager.setModelChannel(channelId, HicomApi.getConnectFrame(),
                    MessageRegistryBeta.INSTANCE, new HandoffMessageSender(pcLogic, channelId, channelType));
        }

        /**
         * Cleans up after a BR channel drops: it reads the session's progress, connect type,
         * device and SyraTec flag, cleans the channel, reports the disconnect, then removes the
         * session and each remaining session of the same role.
         */
        @Override
        public final void onBtChannelDisconnection(
                int channelId,
                String physicalAddress,
                int reason) {
            // Without a report sink this returns before any cleanup, leaving the session and
            // channel state as they were.
            if (report == null) {
                Log.e(TAG, "onBtChannelDisconnection, mReport is null!");
                return;
            }
            TextHelper.logDebugStringInt("onBtChannelDisconnection, channelId ", channelId, TAG);
            // The session details are captured first because removeSession below drops the record
            // they come from.
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            int progress = sessionRecords.getStatus(sessionId);
            int triggerType = sessionRecords.getConnectType(sessionId);
            String deviceId = sessionRecords.getDeviceId(sessionId);
            boolean isSupportSyraTec = sessionRecords.isSupportSyraTec(sessionId);
            pcLogic.cleanupChannel(channelId, physicalAddress, sessionRecords);
            Set<Integer> activeBusiness = sessionRecords.getActiveBusiness(sessionId);
            pcLogic.handleBtChannelDisconnection(channelId, activeBusiness);
            pcLogic.reportConnectState(deviceId, progress, triggerType, -1, reason, isSupportSyraTec);
            // Reports a disconnect event with code 7004 for the device.
            report.onEventReport("", GarneTorEvent.DISCONNECT_EVENT.getEventType(), deviceId, 7004);
            Map<Integer, Integer> activeChannels = sessionRecords.getChannelMap();
            pcLogic.checkChannelStates(activeChannels);
            int sessionRole = sessionRecords.removeSession(sessionId);
            Log.i("Handoff-PcRecord", "clear sessionId by session role: " + sessionRole);
            // removeSession returns the removed session's role, -1 if none; each remaining session
            // whose deviceType equals it is then dropped and its id offered back to idPool.
            // Example: removing a role 0 session also clears any other role 0 session.
            if (sessionRole != -1) {
                for (Map.Entry entry : sessionRecords.sessions.entrySet()) {
                    int id = (Integer) entry.getKey();
                    HandoffSessionRecord.Session2 session = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(id);
                    if (session == null || session.deviceType != sessionRole) {
                        continue;
                    }
                    sessionRecords.sessions.remove(Integer.valueOf(id));
                    sessionRecords.idPool.offer(id);
                }
            }
        }

        /**
         * Removes the finished business from the session's trackedChannels; onBusinessRun adds it,
         * so together they keep each session's set of running businesses.
         */
        @Override
        public final void onBusinessComplete(
                int channelId,
                int business) {
            Log.i(TAG, "onBusinessComplete, channelId " + channelId + ", business " + business);
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            HandoffSessionRecord.Session2 session = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (session != null) {
                session.trackedChannels.remove(business);
            }
            Set<Integer> activeBusiness = sessionRecords.getActiveBusiness(sessionId);
            if (channelId != -1 && activeBusiness != null) {
                activeBusiness.isEmpty();
            } else {
                app.handoff2.TextHelper.logDebugStringInt("checkActiveBusiness, illegal parameter, channelId:", channelId,
                        "handoff-PcLogic");
            }
        }

        /**
         * Adds the business to the session's trackedChannels; a channel with no session records
         * nothing.
         */
        @Override
        public final void onBusinessRun(int channelId, int business) {
            Log.i(TAG, "onBusinessRun, channelId " + channelId + ", business " + business);
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            HandoffSessionRecord.Session2 session = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (session != null) {
                session.trackedChannels.add(business);
            }
        }

        /**
         * On a Dm authentication failure the radar stage ends with result 2 and its table is
         * dropped, the pair response and event are reported for the session's device with its
         * capability bytes, the auth result is passed on, and ShareStateTask runs after 1000 ms.
         */
        @Override
        public final void onDmAuthFailure(int channelId, int reason) {
            Log.e(TAG, "onDmAuthFailure, channelId:" + channelId + ",authResult:" + reason);
            radarSessionId = PhoneConnStateMachine.getInstance().pendingStatus;
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.reportEndStage(radarSessionId, 49, 2);
            radar.removeTable(radarSessionId);
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            String remoteDeviceId = sessionRecords.getDeviceId(sessionId);
            byte[] entirePin = sessionRecords.getCapability(sessionId);
            int canWithItConfigure = sessionRecords.getConnectType(sessionId);
            pcLogic.handlePairResponse(remoteDeviceId, entirePin, true, canWithItConfigure, true);
            pcLogic.reportEvent(remoteDeviceId);
            pcLogic.notifyAuthResult(channelId, reason);
            Handler handler = pcLogic.handler;
            if (handler != null) {
                // Posted only when the logic object's handler exists.
                handler.postDelayed(new ShareStateTask(pcLogic, channelId), 1000L);
            }
        }

        /**
         * After PAKE succeeds the radar table is marked trusted and the stored last device id is
         * reset to empty, which makes setDeviceState skip its different-device rejection. The
         * session moves to progress 2 and its first-stage channel closes without force;
         * reserveBeginTime starts the span that onAvailableConnectionArrival ends with
         * reserveEndTime.
         */
        @Override
        public final void onPakeSuccess(int channelId) {
            TextHelper.logDebugStringInt("onPakeSuccess, channelId ", channelId, TAG);
            radarSessionId = PhoneConnStateMachine.getInstance().pendingStatus;
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.setField(radarSessionId, "isTrust", 1);
            radar.setField(radarSessionId, "bizStage", 4);
            radar.reportEndStage(radarSessionId, 60, 1);
            PairedDeviceStore.setLastDeviceId(OneHopApplication.themeContext, "");
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            sessionRecords.setProgress(sessionId, 2);
            pcLogic.disconnectChannel(channelId, false);
            HandoffBdReport.getConnectionEntry().reserveBeginTime = System.currentTimeMillis();
        }

        /**
         * The remote device's conditions were not met: the radar table gets isTrust 2 and ends
         * with result 2, the channel is force-closed, and the pair response is reported with its
         * last flag false, where onDmAuthFailure passes true.
         */
        @Override
        public final void onRemoteDeviceConditionFailure(int channelId) {
            app.handoff2.TextHelper.logDebugStringInt("onRemoteDeviceConditionFailure, channelId ", channelId, TAG);
            radarSessionId = PhoneConnStateMachine.getInstance().pendingStatus;
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.setField(radarSessionId, "isTrust", 2);
            radar.setField(radarSessionId, "bizState", 1);
            radar.setField(radarSessionId, "bizStage", 4);
            radar.reportEndStage(radarSessionId, 69, 2);
            radar.removeTable(radarSessionId);
            pcLogic.disconnectChannel(channelId, true);
            int sessionId = sessionRecords.findSessionIdByChannel(channelId);
            String remoteDeviceId = sessionRecords.getDeviceId(sessionId);
            byte[] entirePin = sessionRecords.getCapability(sessionId);
            int canWithItConfigure = sessionRecords.getConnectType(sessionId);
            pcLogic.handlePairResponse(remoteDeviceId, entirePin, true, canWithItConfigure, false);
        }

        /**
         * Only force-closes the channel; no session record is touched here.
         */
        @Override
        public final void onVersionInteractionFailure(int channelId) {
            app.handoff2.TextHelper.logDebugStringInt("onVersionInteractionFailure, channelId ", channelId, TAG);
            pcLogic.disconnectChannel(channelId, true);
        }
    }

    /**
     * Creates a new manager for each call with the given looper and params.
     */
    public static final class PcDeviceManagerFactory implements ServiceBase.Factory {
        @Override
        public final ServiceBase create(Looper looper, ServiceBase.Params params) {
            return new PcDeviceManager(looper, params);
        }
    }

    /**
     * Passes every stored device profile to the state manager's listener, cast to
     * PcLogic.StateCallback; nothing is sent when no listener is set.
     */
    @Override
    public final void onHandoffReady() {
        GarnetorDeviceStateManager stateManager = pcLogic.garnetorStateManager;
        LogUtils.checkModuleLoggable("handoff-GarnetorDeviceStateManager");
        for (DeviceInfo2 device : (Collection<DeviceInfo2>) stateManager.profiles.values()) {
            GarnetorDeviceStateManager.StateListener callback = stateManager.listener;
            if (callback != null) {
                ((PcLogic.StateCallback) callback).onStateChanged(device);
            }
        }
    }

    /**
     * Decides on a new incoming connection by looking at the local (role 0) session for the same
     * device. USB (type 2) is accepted at once. For other types, a connection from a device other
     * than the last stored one gets a model channel and is then force-disconnected. If the local
     * session is still at progress 0, the incoming channel is refused on BR, USB and soft bus.
     * Otherwise the device is stored as last and accepted.
     */
    @Override
    public final void setDeviceState(String remoteDeviceId, int channelType) {
        TextHelper.logDebugStringInt("handleNewConnectionArrival, channelType ", channelType, TAG);
        int sessionId = sessionRecords.findSessionId(remoteDeviceId, 0);
        int progress = sessionRecords.getStatus(sessionId);
        Log.i("handoff-PcLogic", "checkIfAcceptNewConnection progress " + progress + " type " + channelType);
        int radarId = pcLogic.radarId = PhoneConnStateMachine.getInstance().pendingStatus;
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.setField(radarId, "bizStage", 5);
        radar.reportEndStage(pcLogic.radarId, 90, 1);
        if (channelType == 2) {
            pcLogic.monitor.onAvailableConnectionArrival(remoteDeviceId, channelType);
        } else {
            ContextThemeWrapper appContext = OneHopApplication.themeContext;
            String lastDeviceId = PairedDeviceStore.getLastDeviceId(appContext);
            // An empty stored id or a null remote id skips this branch.
            if (!"".equals(lastDeviceId) && remoteDeviceId != null && !remoteDeviceId.equals(lastDeviceId)) {
                int channelId = pcLogic.getReverseBtConnectionChannel(remoteDeviceId);
                pcLogic.connectionManager.setModelChannel(channelId, HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE,
                        new HandoffMessageSender(pcLogic, channelId, channelType));
                pcLogic.disconnectChannel(channelId, true);
            } else if (progress < 1 && progress != -1) {
                Log.w("Handoff-ConnectionManager", "rejectIncomingConnection");
                HandoffChannelAdapter adapter = ChannelManager.getInstance().getIncomingDeviceAdapter(remoteDeviceId);
                if (adapter == null) {
                    Log.e("Handoff-ConnectionManager", "null adapter");
                } else {
                    adapter.disconnectCmdChannelNoReason(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR);
                    adapter.disconnectCmdChannelNoReason(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_USB);
                    adapter.disconnectCmdChannelNoReason(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_SOFT_BUS);
                    // The adapter is released after all three command channel types are closed.
                    ChannelManager.getInstance().releaseDeviceAdapter(adapter);
                }
            } else {
                PairedDeviceStore.setLastDeviceId(appContext, remoteDeviceId);
                pcLogic.monitor.onAvailableConnectionArrival(remoteDeviceId, channelType);
            }
        }
    }

    /**
     * Forwards app data of types 1 and 3 to each non-null NFC share manager that has a handler:
     * pending message 17 is removed, and message 16 carries dataType in arg1 and the data string
     * in obj. Other types are ignored.
     */
    @Override
    public final void onDataReceived(String packageName, String data, int dataType) {
        Log.i(TAG, "syncHandoffData, packageName " + packageName + ", dataType " + dataType);
        if (dataType == 1 || dataType == 3) {
            for (OneHopNfcShareManager shareManager
                    : (Collection<OneHopNfcShareManager>) pcLogic.nfcShareManagers.values()) {
                if (shareManager != null) {
                    TextHelper.logDebugStringInt("notifyAppData: dataType = ", dataType, "handoff-OneHopNFCShareManager");
                    Handler handler = shareManager.mHandler;
                    if (handler != null) {
                        handler.removeMessages(17);
                        Message message = shareManager.mHandler.obtainMessage();
                        message.what = 16;
                        message.arg1 = dataType;
                        message.obj = data;
                        shareManager.mHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Handles a connect (errorCode 1) or cancel (2) command for the device described by the
     * deviceProfile JSON and returns 0. It reads deviceId, brMac and devName, looks up the server
     * (role 1) and client (role 0) sessions for the MAC, then drives an existing server channel,
     * starts a new BT connection when neither channel exists, or tears down on cancel.
     */
    @Override
    public final int onHandoffResult(int requestId, int errorCode, String deviceProfile) {
        Log.i(TAG, "notifyBinderCommand, serviceType " + requestId + ", command " + errorCode);
        boolean isPcAssistantReady = BrariLia.pcSupported;
        DeviceInfo2 connectingDevice = new DeviceInfo2();
        // Each field is read only when its parent key exists; a missing deviceId or brMac leaves
        // it unset and only logs. The device name updates both pcLogic.connectivity and
        // BrariLia.lastHash.
        try {
            JSONObject profileJson = new JSONObject(deviceProfile);
            if (profileJson.has("deviceId")) {
                connectingDevice.deviceId = profileJson.optString("deviceId");
                JSONObject profileMap = profileJson.getJSONObject("deviceProfileMap");
                if (profileMap.has("brMac")) {
                    connectingDevice.address = profileMap.optString("brMac");
                    if (profileMap.has("devName")) {
                        pcLogic.connectivity.deviceName = BrariLia.lastHash = profileMap.optString("devName");
                    } else {
                        Log.i("BrariLia", "the dev name is null.check it.");
                    }
                } else {
                    Log.e("BrariLia", "error:bt mac is not exist.");
                }
            } else {
                Log.e("BrariLia", "error:device id is not exist.");
            }
        } catch (JSONException e) {
            Log.e("BrariLia", "getDeviceProfile JSONException");
        }
        String address = connectingDevice.address;
        // Parsed again on its own: isSameAccount is true unless deviceProfileMap holds
        // isSameHwAccount, so a missing key or bad JSON counts as the same account.
        boolean isSameAccount;
        try {
            JSONObject profileJson = new JSONObject(deviceProfile);
            if (profileJson.has("deviceProfileMap")) {
                JSONObject profileMap = profileJson.getJSONObject("deviceProfileMap");
                if (profileMap.has("isSameHwAccount")) {
                    isSameAccount = profileMap.getBoolean("isSameHwAccount");
                } else {
                    isSameAccount = true;
                }
            } else {
                isSameAccount = true;
            }
        } catch (JSONException e) {
            Log.e("BrariLia", "isSameAccount JSONException");
            isSameAccount = true;
        }

        // Progress, SyraTec support and the fail texts come from the server session; the client
        // session supplies only its channel id.
        int serverSessionId = sessionRecords.findSessionId(address, 1);
        int clientSessionId = sessionRecords.findSessionId(address, 0);
        int sessionProgress = sessionRecords.getStatus(serverSessionId);
        boolean isSupportSyraTec = sessionRecords.isSupportSyraTec(serverSessionId);
        int clientChannelConfiguration = sessionRecords.getChannelId(clientSessionId);
        int serverChannelConfiguration = sessionRecords.getChannelId(serverSessionId);
        HandoffSessionRecord.Session2 session = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(serverSessionId);
        // Both fail texts default to INVALID_STRING; failTextB becomes the server session's
        // extraText and failTextA its tag.
        String failTextA = "INVALID_STRING";
        String failTextB = session != null ? session.extraText : "INVALID_STRING";
        session = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(serverSessionId);
        if (session != null) {
            failTextA = session.tag;
        }
        Log.i("handoff-PcLogic", "processGarnetorCommand, cmd:" + errorCode + ", client channelId:"
                + clientChannelConfiguration + ", serverChannelId:" + serverChannelConfiguration
                + ", isSameAccount:" + isSameAccount + ", progress:" + sessionProgress
                + ", isSupportSyraTec:" + isSupportSyraTec);

        // Connect: a new radar table replaces the pending one, and its id is written back to the
        // state machine's pendingStatus so later stages report into it; the profile is stored in
        // garnetorStateManager under its MAC.
        if (errorCode == 1) {
            CommUtils.enableChrTcpdump();
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.removeTable(PhoneConnStateMachine.getInstance().pendingStatus);
            pcLogic.radarId = radar.createTable(FormId.PC_PHONE_TABLE_ID);
            radar.setField(PhoneConnStateMachine.getInstance().pendingStatus = pcLogic.radarId, "bizState", 0);
            radar.setField(pcLogic.radarId, "bizStage", 1);
            radar.setField(pcLogic.radarId, "biz", 1);
            radar.reportStartStage(pcLogic.radarId, 11);
            ConnDfxUtil.getInstance().onConnectionCreate(5, isSameAccount);
            HandoffBdReport.getConnectionEntry().failTextB = failTextB;
            HandoffBdReport.getConnectionEntry().failTextA = failTextA;
            CommUtils.syncWifiRepeaterStatus(OneHopApplication.themeContext);
            pcLogic.garnetorStateManager.profiles.put(connectingDevice.address, connectingDevice);
            radar.reportEndStage(pcLogic.radarId = PhoneConnStateMachine.getInstance().pendingStatus, 13, 1);
            // A server channel means the PC is already connected in: connectModeCode is 1 when
            // that channel's session is connected, else 0, and the mirror start command (cast
            // action 1) goes out on it with timeout message 4 after 30000 ms, replacing any
            // earlier one.
            if (serverChannelConfiguration != -1) {
                int connectMode = pcLogic.connectionManager.getSessionStatus(serverChannelConfiguration).connected ? 1 : 0;
                HandoffBdReport.getConnectionEntry().connectModeCode = connectMode;
                CommUtils.logRemoteDeviceId(connectingDevice.address, HandoffBdReport.getConnectionEntry().connectScene);
                ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
                GarnetorDeviceStateManager stateManager = pcLogic.garnetorStateManager;
                HiTrace.clearId();
                HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.MIRROR_START.getName(), 0);
                LogUtils.logInfo("handoff-GarnetorDeviceStateManager", "send pull up hw multi screen cmd.");
                EmcomConnectManager.getInstance().notifyConnectState(connectingDevice.address, 1, 0);
                stateManager.updateEventState(connectingDevice.address, GarneTorEvent.CONNECTING_EVENT.getEventType(), 0);
                int pendingRadarId = PhoneConnStateMachine.getInstance().pendingStatus;
                radar.setField(pendingRadarId, "bizStage", 6);
                radar.setField(pendingRadarId, "triggerMode", PcPhoneTable.toNewStage(8));
                radar.reportStartStage(pendingRadarId, 101);
                if (stateManager.handler.hasMessages(4)) {
                    stateManager.handler.removeMessages(4);
                }
                Handler stateHandler = stateManager.handler;
                stateHandler.sendMessageDelayed(
                        stateHandler.obtainMessage(4, 1, serverChannelConfiguration, connectingDevice.address), 30000L);
                GarnetorDeviceStateManager.sessionInvalidated = false;
                MultiScreenCastMessage option = new MultiScreenCastMessage();
                option.action = 1;
                GarnetorDeviceStateManager.StateListener callback = stateManager.listener;
                if (callback != null) {
                    ((PcLogic.StateCallback) callback).sendCommand(serverChannelConfiguration, option);
                }
                HiTrace.end(traceId);
            } else if (clientChannelConfiguration == -1) {
                GarnetorDeviceStateManager stateManager = pcLogic.garnetorStateManager;
                String networkId = DeviceListenerManager.InstanceHolder.mInstance
                        .getNodeIdFromCache(connectingDevice.deviceId).orElse(null);
                // Message 5 with the node id is sent only when the cache knows the device.
                if (networkId != null) {
                    Handler stateHandler = stateManager.handler;
                    stateHandler.sendMessage(stateHandler.obtainMessage(5, networkId));
                }
                HiTrace.clearId();
                HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.MIRROR_START.getName(), 0);
                LogUtils.logInfo("handoff-GarnetorDeviceStateManager", "start build bt connection.");
                String infoKey = CollaborationUtils.getInfoKey(CollaborationUtils.stripMacColons(connectingDevice.address));
                ConnectPcManager connectPcManager = ConnectPcManager.getInstance();
                ConnectInfo2 connectInfo = (ConnectInfo2) Optional
                        .ofNullable((ConnectInfo2) connectPcManager.connectInfos.get(infoKey)).orElse(new ConnectInfo2());
                byte[] capability = new byte[0];
                byte[] savedCapability = connectInfo.capability;
                if (savedCapability != null) {
                    capability = savedCapability.clone();
                }
                LogUtils.logInfo("Handoff-ConnectPcManagerNew",
                        TextHelper.startBuilder("isSupportAutoReconnect : ")
                                .append(connectPcManager.isSupportAutoReconnect(capability))
                                .append(", isSupportShareScreen : ")
                                .append(CastFeatures.isShareScreenSupported(capability)).toString());
                // Reconnect info is saved when auto-reconnect and share-screen support agree: both
                // true or both false gives 1. Example: auto-reconnect true with share-screen false
                // gives 0, and nothing is saved. Empty capability bytes go through the same
                // checks.
                int needSaveReconnect;
                if (connectPcManager.isSupportAutoReconnect(capability) && CastFeatures.isShareScreenSupported(capability)
                        || !connectPcManager.isSupportAutoReconnect(capability)
                        && !CastFeatures.isShareScreenSupported(capability)) {
                    LogUtils.checkModuleLoggable("Handoff-ConnectPcManagerNew");
                    needSaveReconnect = 1;
                } else {
                    LogUtils.checkModuleLoggable("Handoff-ConnectPcManagerNew");
                    needSaveReconnect = 0;
                }
                if (needSaveReconnect != 0) {
                    EmcomConnectManager.getInstance().saveReconnectDevice(connectingDevice.address, connectingDevice.deviceId);
                }
                EmcomConnectManager.getInstance().reportTriggerSource(CallerInfo.getCallerPackage(), 5);
                EmcomConnectManager.getInstance().notifyConnectState(connectingDevice.address, 1, 0);
                String deviceAddress = connectingDevice.address;
                GarneTorEvent event = GarneTorEvent.CONNECTING_EVENT;
                stateManager.updateEventState(deviceAddress, event.getEventType(), 0);
                CommUtils.logRemoteDeviceId(connectingDevice.address, HandoffBdReport.getConnectionEntry().connectScene);
                ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
                // While PadCommonUtils reports instant share working, the attempt stops with state
                // 0 and code 7004, after the connecting state was already reported above.
                if (PadCommonUtils.isInstantShareWorking()) {
                    Log.w("handoff-GarnetorDeviceStateManager", "Huawei Share is working, stop connecting.");
                    EmcomConnectManager.getInstance().notifyConnectState(connectingDevice.address, 0, 7004);
                    HiTrace.end(traceId);
                } else {
                    if (stateManager.handler.hasMessages(3)) {
                        stateManager.handler.removeMessages(3);
                    }
                    Handler stateHandler = stateManager.handler;
                    // Timeout message 3 after 30000 ms, replacing any earlier one.
                    stateHandler.sendMessageDelayed(stateHandler.obtainMessage(3, connectingDevice.address), 30000L);
                    GarnetorDeviceStateManager.StateListener callback = stateManager.listener;
                    if (callback != null) {
                        // A session is created only when both a state listener and a report sink
                        // exist; otherwise the timeout is still posted but no session starts.
                        if (report == null) {
                            Log.e(TAG, "onGarnetorBtConnectionTrigger, mReport is null!");
                        } else {
                            Log.i(TAG, "onGarnetorBtConnectionTrigger");
                            Set<Integer> sessionIds = sessionRecords.getSessionIds();
                            pcLogic.updateSessions(sessionIds);
                            // The new client session gets connect type 1 (the BR path in
                            // connectFirstStage), lastCode 5, the account result and deviceId as
                            // sessionKey, then goes through enterFirstStage like intent-triggered
                            // sessions.
                            int sessionId = sessionRecords.createSession(connectingDevice.address, 0);
                            report.onEventReport(connectingDevice.deviceId, event.getEventType(),
                                    connectingDevice.address, 0);
                            sessionRecords.setConnectType(sessionId, 1);
                            HandoffSessionRecord.Session2 newSession =
                                    (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
                            if (newSession != null) {
                                newSession.lastCode = 5;
                            }
                            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
                            if (newSession != null) {
                                newSession.sameAccount = isSameAccount;
                            }
                            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
                            if (newSession != null) {
                                newSession.sessionKey = connectingDevice.deviceId;
                            }
                            radarSessionId = PhoneConnStateMachine.getInstance().pendingStatus;
                            radar.setField(radarSessionId, "bizStage", 2);
                            enterFirstStage(this, sessionId);
                        }
                    }
                    HiTrace.end(traceId);
                }
            }
            // Runs for every connect command, whichever branch was taken.
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(true);
        } else if (errorCode == 2) {
            ConnectPcManager.getInstance().reportUserCancelConnection(connectingDevice.address);
            // Cancel closes the client channel unless a server session has reached progress 2
            // (sessionProgress is the server's, -1 when there is none). Otherwise it marks
            // the server channel as stopping, then uses the device disconnect for a soft-bus
            // session at progress 5 or any session at progress 7 or more, and a forced channel
            // close below that. Example: progress 5 without soft bus takes disconnectChannel.
            if (clientChannelConfiguration != -1 && sessionProgress < 2) {
                pcLogic.disconnectChannel(clientChannelConfiguration, true);
            } else if (serverChannelConfiguration != -1) {
                pcLogic.connectionManager.markStopping(serverChannelConfiguration);
                if (isSupportSyraTec && sessionProgress == 5) {
                    pcLogic.garnetorStateManager.sendCloseMirrorCmd(serverChannelConfiguration, connectingDevice);
                } else if (sessionProgress < 7) {
                    pcLogic.disconnectChannel(serverChannelConfiguration, true);
                } else {
                    pcLogic.garnetorStateManager.sendCloseMirrorCmd(serverChannelConfiguration, connectingDevice);
                }
            }
        } else {
            // Codes other than 1 and 2 are only logged.
            Log.e("handoff-PcLogic", "processGarnetorCommand command is invalid");
        }
        return 0;
    }

    /**
     * Handles a connection intent or a cancel action. Device details come from extras, with the BR
     * MAC decrypted from DEVICE_ID. A new connection is made only when the device has no session
     * in either role. A repeated touch on a device whose server session is at progress 5 or 7
     * triggers second-touch business instead.
     */
    @Override
    public final void handleIntent(String action, Intent intent) {
        Log.i(TAG, "processConnectionRequest");
        int decision = -1;
        // initialStage 1 is written to both bizStage and biz of the new radar table.
        Integer initialStage = 1;
        PcLogic.ChannelInfo channelInfo;
        if (intent == null) {
            Log.e("handoff-PcLogic", "extractDeviceInfoFromIntent, null intent");
            // A null intent leaves a ChannelInfo with its default fields, and the lookups below
            // use its brMac as is.
            channelInfo = new PcLogic.ChannelInfo();
        } else {
            Log.i("handoff-PcLogic", "extractDeviceInfoFromIntent...");
            String deviceId = AppLogger.getIntentExtra(intent, "DEVICE_ID");
            channelInfo = new PcLogic.ChannelInfo();
            channelInfo.moduleId = AppLogger.getIntentExtra(intent, "DEVICE_MODULE_ID");
            channelInfo.subModelId = AppLogger.getIntentExtra(intent, "DEVICE_SUB_MODEL_ID");
            // The PC's name: the title of its connection notification and control panel.
            pcLogic.connectivity.deviceName = BrariLia.lastHash = AppLogger.getIntentExtra(intent, "DEVICE_NAME");
            // The BR MAC used as the session key is decrypted from the DEVICE_ID extra.
            channelInfo.brMac = HandoffUtils.decrypt(deviceId);
            int detectType = AppLogger.getIntExtra(intent, "DETECT_TYPE", -1);
            channelInfo.detectType = detectType;
            // detectType selects what identifies the PC: 1 reads the SN hash, and 2, 3 and 7 read
            // a random key, all with connect type 1 (BR); 4 sets connect type 2 (USB) with no key;
            // any other value leaves ChannelInfo's defaults. Example: detectType 4 gives
            // connectType 2, so connectFirstStage opens a USB channel.
            if (detectType != 1) {
                if (detectType != 2 && detectType != 3) {
                    if (detectType == 4) {
                        channelInfo.connectType = 2;
                    } else if (detectType == 7) {
                        channelInfo.randomKey = AppLogger.getByteArrayExtra(intent, "RANDOM_KEY");
                        channelInfo.connectType = 1;
                    }
                } else {
                    channelInfo.randomKey = AppLogger.getByteArrayExtra(intent, "RANDOM_KEY");
                    channelInfo.connectType = 1;
                }
            } else {
                channelInfo.snHash = AppLogger.getByteArrayExtra(intent, "DEVICE_SN_HASH");
                channelInfo.connectType = 1;
            }
        }
        String physicalAddress = channelInfo.brMac;
        // Server (role 1) and local (role 0) sessions for the MAC are read separately; progress
        // belongs to the server session and localProgress to the local one.
        int session = sessionRecords.findSessionId(physicalAddress, 1);
        int progress = sessionRecords.getStatus(session);
        int localSession = sessionRecords.findSessionId(physicalAddress, 0);
        int localProgress = sessionRecords.getStatus(localSession);
        int localChannel = sessionRecords.getChannelId(localSession);

        // Cancel closes the local session's channel without force and reports the cancel; decision
        // stays -1, so the second-touch check below still runs afterwards.
        if ("com.huawei.iconnect.ACTION_CANCEL_CONNECT".equals(action)) {
            Log.i("handoff-PcLogic", "checkIfEstablishOrCancelConnection, cancel on-going connection by user");
            pcLogic.disconnectChannel(localChannel, false);
            ConnectPcManager.getInstance().reportUserCancelConnection(physicalAddress);
        } else if (localProgress == -1 && progress == -1) {
            decision = 0;
        }
        // Capability, active business and localChannelId all come from the server session.
        byte[] entirePin = sessionRecords.getCapability(session);
        Set<Integer> activeBusiness = sessionRecords.getActiveBusiness(session);
        int localChannelId = sessionRecords.getChannelId(session);
        if (decision == 0) {
            TextHelper.logDebugStringInt("checkIfTriggerBusiness, DECISION_ESTABLISH_CONNECTION, serverChannelId:",
                    localChannelId, "handoff-PcLogic");
        } else {
            SinkLogHelper.appendAndLogInfo(TextHelper.buildFiveParts("checkIfTriggerBusiness, decision:", decision,
                    " channelId:", localChannelId, ", progress:"), progress, "handoff-PcLogic");
            // Second touch acts only on a server session at progress 5 or 7; other progress values
            // only log.
            if (progress == 7 || progress == 5) {
                if (activeBusiness == null) {
                    app.handoff2.TextHelper.logDebugStringInt("triggerBusinessOnSecondTouch, activeBusiness is null, channelId:",
                            localChannelId, "handoff-PcLogic");
                } else {
                    Log.i("handoff-PcLogic",
                            TextHelper.startBuilder("triggerBusinessOnSecondTouch, on-going business number ")
                                    .append(activeBusiness.size()).toString());
                    pcLogic.businessNotifier.notifySecondTouch(0, physicalAddress);
                    boolean isPcAssistantReady = BrariLia.pcSupported;
                    Object systemService = OneHopApplication.themeContext.getSystemService("wifi");
                    boolean wifiEnabled;
                    if (systemService instanceof WifiManager) {
                        wifiEnabled = ((WifiManager) systemService).isWifiEnabled();
                    } else {
                        Log.e("BrariLia", "isWifiEnabled: wifiManager == null");
                        wifiEnabled = false;
                    }
                    // With Wi-Fi off the Wi-Fi hint dialog is shown and no business is triggered;
                    // a missing WifiManager counts as off.
                    if (!wifiEnabled) {
                        Log.i("handoff-PcLogic", "processNfcNotify...Wifi disabled, show wifi hint dialog");
                        DialogUtils.getInstance().startDialog(OneHopApplication.themeContext, "showWifiDialog");
                    } else {
                        // recordResult stays -3 unless chip capability index 8 is 1,
                        // BrariLia.isFlag8Set holds for the capability bytes and a video record
                        // manager exists for the channel; then it becomes the recording check
                        // result. NFC share runs for any result except 0, e.g. an unsupported PC
                        // keeps -3 and shares.
                        int recordResult = -3;
                        if (ChipCapabilities.getCapabilities(OneHopApplication.themeContext)[8] == 1
                                && BrariLia.isFlag8Set(entirePin)) {
                            HandoffVideoRecordManager recordManager =
                                    (HandoffVideoRecordManager) pcLogic.videoRecordManagers.get(localChannelId);
                            if (recordManager != null) {
                                recordResult = recordManager.checkVideoRecordingCondition(0);
                            }
                        } else {
                            Log.i("handoff-PcLogic",
                                    "checkVideoRecordingCondition this pc version is not support video record!");
                        }
                        if (recordResult != 0) {
                            Log.i("handoff-PcLogic", "nfc share manager triggered by second touch");
                            pcLogic.triggerNfcShare(localChannelId, physicalAddress, entirePin, 9, 9);
                        }
                    }
                }
            }
        }

        // Establish: mirrors the connect command's radar setup, records DFX with the detect type,
        // and creates a role 0 session holding the SN hash, random key, model ids, connect type
        // and detect type (as lastCode) before enterFirstStage.
        if (decision == 0) {
            Log.i("handoff-PcLogic", "establish connection");
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.removeTable(PhoneConnStateMachine.getInstance().pendingStatus);
            pcLogic.radarId = radar.createTable(FormId.PC_PHONE_TABLE_ID);
            radar.setField(PhoneConnStateMachine.getInstance().pendingStatus = pcLogic.radarId, "bizStage", initialStage);
            radar.setField(pcLogic.radarId, "bizState", 0);
            radar.setField(pcLogic.radarId, "biz", initialStage);
            radar.reportStartStage(pcLogic.radarId, 10);
            radar.reportEndStage(pcLogic.radarId, 12, 1);
            ConnDfxUtil.getInstance().onConnectionCreate(channelInfo.detectType, false);
            CommUtils.logRemoteDeviceId(channelInfo.brMac, HandoffBdReport.getConnectionEntry().connectScene);
            ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
            // Skipped for USB detection (type 4).
            if (4 != channelInfo.detectType) {
                CommUtils.syncWifiRepeaterStatus(OneHopApplication.themeContext);
            }
            Log.i(TAG, "onConnectionTrigger");
            int sessionId = sessionRecords.createSession(channelInfo.brMac, 0);
            HandoffSessionRecord.Session2 newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (newSession != null) {
                newSession.pendingData = channelInfo.snHash;
            }
            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (newSession != null) {
                newSession.cachedData = channelInfo.randomKey;
            }
            HandoffSessionRecord.Session2 unusedSession =
                    (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (newSession != null) {
                newSession.displayName = channelInfo.moduleId;
            }
            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (newSession != null) {
                newSession.remoteName = channelInfo.subModelId;
            }
            sessionRecords.setConnectType(sessionId, channelInfo.connectType);
            newSession = (HandoffSessionRecord.Session2) sessionRecords.sessions.get(sessionId);
            if (newSession != null) {
                newSession.lastCode = channelInfo.detectType;
            }
            // enterFirstStage runs before the disconnect-service binding and the trigger source
            // report below.
            enterFirstStage(this, sessionId);
            ConnectPcManager connectPcManager = ConnectPcManager.getInstance();
            int triggerType = channelInfo.detectType;
            LogUtils.logInfo("Handoff-ConnectPcManagerNew", "reportUserConnectionStatus \uff1atriggerType = " + triggerType);
            String connectorTagCopy = DisconnectServiceConnector.TAG;
            DisconnectServiceConnector connector = DisconnectServiceConnector.InstanceHolder.INSTANCE;
            connector.callback = connectPcManager.disconnectCallback;
            ContextThemeWrapper appContext = OneHopApplication.themeContext;
            // The continuity service is bound only when neither a service nor a binding exists;
            // flag 1 is Context.BIND_AUTO_CREATE, and isBound records the bindService result,
            // false on SecurityException or a null context.
            if (connector.disconnectService == null && !connector.isBound) {
                connector.context = appContext;
                String connectorTag = DisconnectServiceConnector.TAG;
                LogUtils.logInfo(connectorTag, "binding start.");
                boolean bound;
                if (connector.context == null) {
                    Log.e(connectorTag, "bindDisconnectService: mContext is null");
                    bound = false;
                } else {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName("com.huawei.controlcenter",
                            "com.huawei.controlcenter.continuity.service.ContinuityService");
                    try {
                        bound = connector.context.bindService(serviceIntent, connector.serviceConnection, 1);
                        LogUtils.logInfo(connectorTag, "bind service ret:" + bound);
                    } catch (SecurityException e) {
                        String errorTag = DisconnectServiceConnector.TAG;
                        Log.e(errorTag, "bind service abnormal");
                        bound = false;
                    }
                }
                connector.isBound = bound;
            } else {
                LogUtils.logInfo(DisconnectServiceConnector.TAG, "mDisconnectContinuityService has already init.");
            }
            EmcomConnectManager.getInstance().reportTriggerSource(CallerInfo.getCallerPackage(), triggerType);
        }
    }

    /**
     * True when a server (role 1) session exists for the device; a phone-initiated session alone
     * does not count.
     */
    @Override
    public final boolean hasDevice(String remoteDeviceId) {
        return sessionRecords.findSessionId(remoteDeviceId, 1) != -1;
    }
}
