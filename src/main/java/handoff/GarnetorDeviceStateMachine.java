/*
 * Manages a single peer connection on the pad side by sending a pull message over a bound message
 * service, with progress tracked in a hierarchical state machine whose message codes index
 * eventNames. A connect request in DisconnectedState calls connectGarnetorDevice. That method
 * either binds the message service when msgService is null, in which case onServiceConnected
 * sends, or calls sendPullMessage directly. msgCallBack then parses the peer's reply, starts
 * CloseRangeListenerService with the device details and rearms a 60000 ms connect timeout (what
 * 4). A peer-initiated request (what 7) skips the pull and builds the device from the request's
 * own JSON. Connected, disconnected, timeout and Bluetooth-off events then move the machine
 * between states, while disconnectGarnetor closes the command channel and arms a 5000 ms
 * forced-disconnect message (what 5); connectedAddr, device and secondDevice are shared by every
 * state and callback.
 */
package handoff;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwddmp.msgservice.IMsgCallBack;
import com.huawei.hwddmp.msgservice.IMsgService;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfo;
import com.huawei.pcassistant.adapter.dft.ConnectFailInfoManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.collaboration.util.bdreport.MultiScreenCollaborationEventType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.auth2.HandoffDeviceAuthManager;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import handoff.dfx.DfxReporter;
import app.onehop2.ContinuityManager;
import handoff.callbacks.CallbackDispatcher;
import app.handoff12.HandoffConnMgr;
import app.handoff11.AppLogger;
import app.projection.device.OneHopDeviceStatus;
import app.device.HandoffUtils;
import app.handoff.model.PairDevice;
import handoff4.ConnectionJsonUtils;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import state.ConnectionText;
import statemachine.CurrentState;
import statemachine.State;
import statemachine.StateMachine;
import app.handoff2.TextHelper;
import handoff8.SessionTimer;
import util.CommUtils;
import util.HandoffRadioUtil;
import util.HandoffSecurity;
import util.LogUtils;
import util.EmuiUtils;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-device connection state machine for the pull-based ("garnetor") connection on the pad side.
 * It has one instance, created through getInstance. Every message's what value indexes eventNames,
 * and each state handles only the events it lists.
 */
public final class GarnetorDeviceStateMachine extends StateMachine {
    /**
     * Static, so it is shared by every caller. It is cleared when the binding dies or disconnects,
     * and connectGarnetorDevice binds again whenever it is null.
     */
    public static IMsgService msgService;

    /**
     * The index of each name is the message what value it labels, so 4 is EVENT_CONNECT_TIMEOUT
     * and 5 is EVENT_DISCONNECT_TIMEOUT. Every processMessage logs eventNames[message.what] before
     * its switch, so a what outside 0 to 11 throws before any state can reject it.
     */
    public static final String[] eventNames = {"EVENT_CONNECT_REQ", "EVENT_CONNECTED", "EVENT_DISCONNECT_REQ",
            "EVENT_DISCONNECTED", "EVENT_CONNECT_TIMEOUT", "EVENT_DISCONNECT_TIMEOUT", "EVENT_BT_OFF",
            "EVENT_PEER_CONNECT_REQ", "EVENT_NOT_GARNETOR_CONNECT_REQ", "EVENT_P2P_SUCCESS", "EVENT_STS_SUCCESS",
            "EVENT_RECONNECT_REQ"};

    /**
     * Written only inside getInstance under the class lock. volatile makes a reference assigned
     * there visible to threads that read the field directly.
     */
    public static volatile GarnetorDeviceStateMachine instance = null;

    /**
     * Bluetooth address of the peer being connected or already connected; isCurrentDevice compares
     * against it. DisconnectedState.enter sets it to null, while ConnectedState keeps it for the
     * life of the connection.
     */
    public String connectedAddr;
    /**
     * Peer for the pending connect attempt. The pull request, the random key and timeout reporting
     * all read it. ConnectedState.enter and DisconnectedState.enter set it to null, and in
     * WaitConnectState it holds the next device to connect once the old link is gone.
     */
    public PairDevice device;
    /**
     * Device named by a disconnect request, or the deviceMap entry of the old address when
     * ConnectedState switches peers. WaitDisconnectState and WaitConnectState compare incoming
     * addresses against its brMac.
     */
    public PairDevice secondDevice;
    /**
     * Set to 0 by connectGarnetorDevice and DisconnectedState.enter; notifyRetryFailure passes its
     * value to reportFailure as the failure code.
     */
    public int retryCount;
    /**
     * Registered in the constructor as the parent of every other state; its processMessage returns
     * true for any message.
     */
    public DefaultState defaultState = new DefaultState();
    public DisconnectedState disconnectedState = new DisconnectedState();
    public ConnectingState connectingState = new ConnectingState();
    public ReConnectingState reConnectingState = new ReConnectingState();
    public ConnectedState connectedState = new ConnectedState();
    public DisconnectingState disconnectingState = new DisconnectingState();
    public WaitDisconnectState waitDisconnectState = new WaitDisconnectState();
    public WaitConnectState waitConnectState = new WaitConnectState();
    /**
     * ConnectedState reads the entry for connectedAddr from this map to fill secondDevice before
     * it switches to a new peer.
     */
    public ConcurrentHashMap<String, PairDevice> deviceMap = new ConcurrentHashMap<>();
    /**
     * Set to false on entering ConnectingState or ReConnectingState. handleDisconnectReq reads it
     * to decide between disconnecting at once and waiting in WaitDisconnectState.
     */
    public boolean pendingDisconnect = false;
    /**
     * Set while OneHopServiceBinder reports the handoff status to a newly registered callback.
     */
    public volatile boolean reporting = false;

    public final void setReporting(boolean isReporting) {
        this.reporting = isReporting;
    }
    /**
     * Outcome of the last connect attempt as the trigger service records it: 0 when a new attempt
     * starts, 1 on a pad timeout, 6 or 13 (with continuity) on a failure.
     */
    public int connectState = 0;
    /**
     * Set just before sendMsg in sendPullMessage. The reply callback compares the current time
     * against it: a send at time T with a reply at T+6200 ms gives 6200, which is over 5000, so a
     * callback-timeout event is reported.
     */
    public long lastConnectTime = 0L;
    public IMsgCallBack.Stub msgCallBack = new IMsgCallBack.Stub() {
        // Receives the peer's reply to the pull message. The outer JSON's resultValue holds either
        // a nested JSON object, carrying its own resultValue, deviceState, addresses and peer
        // version details, or a plain result string. An empty result or a null device ends in a
        // failure report and clearConnectState. Otherwise the result string chooses one of five
        // branches, each deciding commServ (1 only for nearbyConnect) and whether connect state is
        // cleared.
        public final void onMsgCallBack(String jsonMsg) {
            // If context or the message is null, nothing is parsed and only the log line at the
            // end runs.
            if (context != null && jsonMsg != null) {
                String resultJson = ConnectionJsonUtils.getStringFromJson(jsonMsg, "resultValue");
                // An example of the nested form is a resultValue of
                // {"resultValue":"success","deviceState":...}, which yields result "success". A
                // plain resultValue of "unready" is used as the result directly, with deviceState
                // null.
                boolean isJson = ConnectionJsonUtils.isValidJson(resultJson);
                int commServ = 0;
                String result;
                String deviceState;
                if (isJson) {
                    result = ConnectionJsonUtils.getStringFromJson(resultJson, "resultValue");
                    deviceState = ConnectionJsonUtils.getStringFromJson(resultJson, "deviceState");
                    // isHandoffStarted is assigned before saveDevInfo because saveDevInfo reads it
                    // to fill the coexistHotspot field of the connection entry.
                    boolean coexist = Ipv4Util.isSupportCoexistHotspotBoth(
                            ConnectionJsonUtils.getStringFromJson(resultJson, "encryptIpAddress"),
                            ConnectionJsonUtils.getStringFromJson(resultJson, "connectHotspotDeviceEncryptIp"),
                            ConnectionJsonUtils.getBooleanFromJson(resultJson, "supportCoexistHotspot"));
                    HandoffPairConnManager.InstanceHolder.INSTANCE.isHandoffStarted = coexist;
                    saveDevInfo(resultJson);
                } else {
                    result = resultJson;
                    deviceState = null;
                }
                // Read once into a local, so every branch below uses the same device even if the
                // field changes while the reply is handled.
                PairDevice reqDevice = device;
                boolean pulled;
                // An empty result means the send produced no answer. The outer errorCode goes to
                // handleSendFailure, which reports only when device is non-null.
                if (TextUtils.isEmpty(result)) {
                    int errorCode = ConnectionJsonUtils.getIntFromJson(jsonMsg, "errorCode");
                    String failMsg = "onMsgCallBack, fail. errorCode = " + errorCode;
                    logState(failMsg);
                    handleSendFailure(errorCode);
                    pulled = false;
                } else if (reqDevice != null) {
                    pulled = true;
                } else {
                    logState("mGarnetorConnectReqDev, null.");
                    LogUtils.logInfo("Handoff-BDReportUtil", "reportConnectionE2eFail.");
                    // When no request device is known, the active big-data connection entry is
                    // closed as a failure, reported, then set to null and marked inactive under
                    // connectionLock, so it is reported only once. Nothing happens if no entry is
                    // active.
                    synchronized (HandoffBdReport.connectionLock) {
                        if (HandoffBdReport.connectionEntry != null && HandoffBdReport.connectionActive) {
                            HandoffBdReport.connectionEntry.endTime = System.currentTimeMillis();
                            HandoffBdReport.connectionEntry.result = 0;
                            HandoffBdReport.connectionEntry.failReason = "GarnetorDevIlligal";
                            HandoffBdReport.connectionEntry.failStage = 3;
                            HandoffBdReport.connectionEntry.errorCode = 0;
                            HandoffBdReport.fillConnectionScene();
                            BdReporter.getInstance().reportMultiScreenCollaboration(HandoffBdReport.connectionEntry);
                            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                                    MultiScreenCollaborationEventType.SUCCESS_RATE_STATICS,
                                    HandoffBdReport.connectionEntry);
                            BdReporter.getInstance().reportConnectionDefault(HandoffBdReport.connectionEntry);
                            HandoffBdReport.connectionEntry = null;
                            HandoffBdReport.connectionActive = false;
                        }
                    }
                    pulled = false;
                }
                // Every non-pulled outcome records stage 2 with result 2 and clears the pair
                // connection state. It returns before nearbyFlag is written.
                if (!pulled) {
                    RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                    radar.reportCallPackage();
                    radar.reportStageResult(2, 2);
                    HandoffPairConnManager.InstanceHolder.INSTANCE.clearConnectState();
                    return;
                }
                RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                // getOrDefault puts -1 into triggerMode when the transition map has no entry for
                // key 6.
                radar.putField("triggerMode", PhonePadRadarTable.stageTransitionMap.getOrDefault(6, -1));
                radar.putField("peerBtMac", DataMaskUtil.maskMacAddress(String.valueOf(reqDevice.brMac)));
                radar.putField("peerVer", ConnectionJsonUtils.getStringFromJson(resultJson, "apkVersionName"));
                radar.reportCallPackage();
                // See lastConnectTime: a reply slower than 5000 ms after the send is reported, but
                // it is still processed normally below.
                if (System.currentTimeMillis() - lastConnectTime > 5000L) {
                    int i = DftReporter.DFT_EVENT_BASE;
                    DftReporter.InstanceHolder.INSTANCE.reportConnectFail("msgServiceCallbackTimeout");
                }
                TextHelper.logDebugStrings("resultValue:", result, "Handoff PadGarnetorDeviceStateMachine");
                // Strings other than the four listed leave parseVal at -1 and fall into the last
                // branch, which handles bluetoothNoOpen, wifiNoOpen and unknown results.
                int parseVal = -1;
                switch (result) {
                    case "success":
                        parseVal = 0;
                        break;
                    case "unSupportCollaboration":
                        parseVal = 1;
                        break;
                    case "unready":
                        parseVal = 2;
                        break;
                    case "nearbyConnect":
                        parseVal = 3;
                        break;
                    default:
                        break;
                }
                boolean clearState;
                // Plain success: the connect service is started with nearby off, and onPullSuccess
                // restarts the 60000 ms connect timeout from now.
                if (parseVal == 0) {
                    Intent intent = buildConnectIntent(reqDevice);
                    intent.putExtra("IS_SUPPORT_NEARBY_CONNECT", false);
                    context.startService(intent);
                    onPullSuccess(jsonMsg);
                    clearState = true;
                } else if (parseVal == 1) {
                    reportFailure(15, reqDevice.brMac);
                    clearState = true;
                } else if (parseVal == 2) {
                    HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_MIDDLEWARE_PULL, 0, 0);
                    reportFailure(5, reqDevice.brMac);
                    clearState = true;
                } else if (parseVal == 3) {
                    if ("deviceBusy".equals(deviceState)) {
                        LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine", "pull up device busy!");
                        reportFailure(14, reqDevice.brMac);
                        clearState = true;
                        commServ = 1;
                    } else {
                        onPullSuccess(jsonMsg);
                        int direction = ConnectionJsonUtils.getOpenSessionDirection(resultJson);
                        if (direction == 1) {
                            HandoffPairConnManager connManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                            PairDevice pairDevice = reqDevice;
                            connManager.createGarnetorSessionConnect(pairDevice.brMac, pairDevice.peerDeviceId,
                                    pairDevice.deviceId, direction);
                        }
                        Intent intent = buildConnectIntent(reqDevice);
                        intent.putExtra("IS_SUPPORT_NEARBY_CONNECT", true);
                        context.startService(intent);
                        SessionTimer.InstanceHolder.INSTANCE.startMillis = SystemClock.elapsedRealtime();
                        HandoffPairConnManager.InstanceHolder.INSTANCE.readyGarnetorConnect(reqDevice);
                        clearState = false;
                        commServ = 1;
                    }
                } else {
                    // bluetoothNoOpen reports code 32 and wifiNoOpen reports code 33. Any other
                    // unknown result is only logged. All three clear connect state.
                    if (!result.equals("bluetoothNoOpen")) {
                        if (!result.equals("wifiNoOpen")) {
                            String failMsg = SinkLogHelper.concatStrings("pull fail. ret = ", result);
                            Log.e("Handoff PadGarnetorDeviceStateMachine", failMsg);
                        } else {
                            reportFailure(33, reqDevice.brMac);
                        }
                    } else {
                        reportFailure(32, reqDevice.brMac);
                    }
                    clearState = true;
                }
                // Stage 2 is recorded as result 1 for every pulled outcome. Only non-nearby
                // outcomes (commServ 0) also record bizState 1 and stage 7 result 1.
                radar.putField("commServ", commServ);
                radar.reportStageResult(2, 1);
                if (commServ == 0) {
                    radar.putField("bizState", 1);
                    radar.reportStageResult(7, 1);
                }
                if (clearState) {
                    HandoffPairConnManager.InstanceHolder.INSTANCE.clearConnectState();
                }
                // The nearby flag is stored on the connection entry and the connection record is
                // refreshed for every pulled outcome, including failures.
                HandoffBdReport.getConnectionEntry().nearbyFlag = commServ;
                ConnectionInfo.updateConnection(HandoffBdReport.getConnectionEntry());
                return;
            }
            Log.e("Handoff PadGarnetorDeviceStateMachine", "pull fail. context or device or message null");
        }
    };
    /**
     * Bound by connectGarnetorDevice when msgService is null. connectGarnetorDevice returns right
     * after binding, so onServiceConnected is what sends the pull for that attempt.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onBindingDied(ComponentName componentName) {
            logState("onBindingDied");
            // Clearing the static reference makes the next connectGarnetorDevice bind again
            // instead of calling a dead service.
            msgService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            logState("connected with HandoffMsgService");
            msgService = IMsgService.Stub.asInterface(iBinder);
            // Sends for the device that connectGarnetorDevice stored before binding. If device is
            // null by then, sendPullMessage only logs and returns false.
            sendPullMessage();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            logState("disconnect with handOffSdkService");
            msgService = null;
        }
    };
    public Context context;

    /**
     * Builds a two-level hierarchy with defaultState as root and the seven working states as its
     * children. Every state must be added and the initial state set before start() runs the
     * handler.
     */
    public GarnetorDeviceStateMachine(Context context) {
        super("Handoff PadGarnetorDeviceStateMachine");
        this.context = context;
        addState(defaultState);
        addState(disconnectedState, defaultState);
        addState(connectingState, defaultState);
        addState(reConnectingState, defaultState);
        addState(connectedState, defaultState);
        addState(disconnectingState, defaultState);
        addState(waitDisconnectState, defaultState);
        addState(waitConnectState, defaultState);
        smHandler.initialState = disconnectedState;
        start();
    }

    /**
     * Used for EVENT_BT_OFF. Event 0 is reported for connectedAddr before the transition because
     * DisconnectedState.enter sets connectedAddr to null.
     */
    public static void resetToDisconnected(GarnetorDeviceStateMachine machine) {
        machine.reportEvent(0, machine.connectedAddr);
        machine.transitionTo(machine.disconnectedState);
    }

    /**
     * A connected event for an unexpected address is still accepted. With connectedAddr "A" and a
     * connected event for "B", failure 7004 is reported for "A", event 2 is reported for "B", and
     * "B" becomes connectedAddr. The failure is reported first because it must use the old
     * address.
     */
    public static void handleConnected(GarnetorDeviceStateMachine machine, Object obj) {
        if (obj != null && obj instanceof String) {
            String addr = (String) obj;
            if (!machine.isCurrentDevice(addr)) {
                machine.reportFailure(7004, machine.connectedAddr);
            }
            machine.reportEvent(2, addr);
            machine.connectedAddr = addr;
            machine.transitionTo(machine.connectedState);
        }
    }

    /**
     * A request naming a different device while connectedAddr is set only reports event 0 for that
     * device. A matching request, or any request when connectedAddr is null, is recorded in
     * secondDevice, and stage 7 is reported with result 3. The machine then disconnects at once if
     * pendingDisconnect is set, or otherwise waits in WaitDisconnectState for the connect attempt
     * to finish.
     */
    public static void handleDisconnectReq(GarnetorDeviceStateMachine machine, Object obj) {
        if (obj instanceof PairDevice) {
            PairDevice pairDevice = (PairDevice) obj;
            String addr = machine.connectedAddr;
            if (addr != null && !addr.equals(pairDevice.brMac)) {
                machine.reportEvent(0, pairDevice.brMac);
                LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine",
                        "handleDisconnectReqConnectingState: onPadEventReport");
            } else {
                machine.secondDevice = pairDevice;
                RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                radar.putField("bizState", 1);
                radar.reportStageResult(7, 3);
                if (machine.pendingDisconnect) {
                    machine.disconnectGarnetor();
                    machine.transitionTo(machine.disconnectingState);
                } else {
                    LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine",
                            TextHelper.startBuilder("transitionTo: ").append(machine.waitDisconnectState).toString());
                    machine.transitionTo(machine.waitDisconnectState);
                }
            }
        }
    }

    /**
     * arg1 is a raw reason mapped through GarnetorErrorCodes. The failure is reported only when obj
     * carries the address, but the machine always returns to disconnected.
     */
    public static void handleFailure(GarnetorDeviceStateMachine machine, Message message) {
        Object obj = message.obj;
        if (obj instanceof String) {
            String address = (String) obj;
            // The raw reason in arg1 is translated by GarnetorErrorCodes before it reaches
            // reportFailure.
            machine.reportFailure(GarnetorErrorCodes.getGarnetorErrorCode(message.arg1), address);
        }
        machine.transitionTo(machine.disconnectedState);
    }

    /**
     * Handles the 60000 ms connect timeout. When a device is known, the mapped code for raw reason
     * 4 is reported and message 3 is sent to the conflict state machine. With no device, the
     * machine only returns to disconnected.
     */
    public static void handleTimeout(GarnetorDeviceStateMachine machine) {
        if (machine.device != null) {
            machine.reportFailure(GarnetorErrorCodes.getGarnetorErrorCode(4), machine.device.brMac);
            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(3);
        }
        machine.transitionTo(machine.disconnectedState);
    }

    /**
     * The whole method holds the class lock, so at most one instance is built. The context from
     * the first call is kept, and contexts passed later are ignored.
     */
    public static GarnetorDeviceStateMachine getInstance(Context context) {
        synchronized (GarnetorDeviceStateMachine.class) {
            if (instance == null) {
                LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine", "instance is null");
                instance = new GarnetorDeviceStateMachine(context);
            }
            return instance;
        }
    }

    /**
     * Reads device.peerDeviceId, so device must be non-null. sendPullMessage calls it only after
     * its own null check.
     */
    public final void reportNetId() {
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.reportCallPackage();
        radar.putField("netId", DataMaskUtil.maskMiddle(device.peerDeviceId));
        radar.advanceStage(2);
    }

    /**
     * Reports a failed pull send. An errorCode of 0 is recorded as the service not responding. Any
     * other code is recorded as a middleware pull failure carrying that code. It then closes the
     * end-to-end record, reports the failure code built by ConnectFailInfoManager and notifies the
     * conflict state machine with message 3. It does nothing when device is null.
     */
    public final void handleSendFailure(int errorCode) {
        if (device == null) {
            return;
        }
        RadarTableManager.InstanceHolder.INSTANCE.putField("errorCode", errorCode);
        if (errorCode == 0) {
            int i2 = DftReporter.DFT_EVENT_BASE;
            DftReporter.InstanceHolder.INSTANCE.reportConnectFailInfo(
                    FailInfo.FailType.FAIL_TYPE_DEFAULT.getId(),
                    ConnectFailInfo.ERRORCODE_MSG_SERVICE_NOT_RESPONDING.getDftCode());
        } else {
            int i3 = DftReporter.DFT_EVENT_BASE;
            DftReporter.InstanceHolder.INSTANCE.reportConnectFailInfo(
                    FailInfo.FailType.FAIL_TYPE_MIDDLEWARE_PULL.getId(), errorCode);
        }
        HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_MIDDLEWARE_PULL, errorCode, 0);
        reportFailure(ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE.getGarnetorFailCode(
                FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), errorCode, 2), device.brMac);
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(3);
    }

    /**
     * Sends the pull request to the peer over msgService. It needs both msgService and device. If
     * the device manager is not yet connected, it installs a callback and connects the manager,
     * returning true without sending. JSON or remote exceptions return false without a failure
     * report, and connectGarnetorDevice reports 7004 in that case. A nonzero sendMsg result is
     * handled by handleSendFailure.
     */
    public final boolean sendPullMessage() {
        // Shared connection text is cleared on every call, before any check, so stale peer details
        // from an earlier attempt never remain.
        ConnectionText.ConnectionTextHolder.INSTANCE.clear();
        if (msgService != null && this.device != null) {
            HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
            if (authManager.isDeviceManagerConnected()) {
                try {
                    RadarTableManager.InstanceHolder.INSTANCE.putField("URI",
                            "com.huawei.pcassistant.service.sink.HandoffPullSinkServiceContentProvider");
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("uri",
                            "com.huawei.pcassistant.service.sink.HandoffPullSinkServiceContentProvider");
                    fillPullParams(jSONObject);
                    // The continuity API entry, the connection entry and lastConnectTime all take
                    // the send time before sendMsg, so reply latency is measured from this point.
                    HandoffBdReport.getContinuityApiEntry().sendTime = System.currentTimeMillis();
                    HandoffBdReport.getConnectionEntry().sendTime = System.currentTimeMillis();
                    lastConnectTime = System.currentTimeMillis();
                    HandoffPairConnManager connManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                    PairDevice pairDevice = this.device;
                    // A session record is created with direction 0 before the send. A
                    // nearbyConnect reply that asks for direction 1 creates another session from
                    // the callback.
                    connManager.createGarnetorSessionConnect(pairDevice.brMac, pairDevice.peerDeviceId, pairDevice.deviceId, 0);
                    int sendMsg = msgService.sendMsg(this.device.deviceId, jSONObject.toString(), msgCallBack);
                    // Runs whatever sendMsg returned, so the net id is recorded for failed sends
                    // too.
                    reportNetId();
                    logState("sendMsg result:" + sendMsg);
                    if (sendMsg != 0) {
                        handleSendFailure(sendMsg);
                        return false;
                    }
                    return true;
                } catch (JSONException e) {
                    logState("jsonValue fail");
                    return false;
                } catch (RemoteException e) {
                    logState("sendMsg fail");
                    return false;
                }
            }
            // Retry once the device manager reports its init result
            authManager.initResultCallback = new CallbackDispatcher(this, 4);
            authManager.connectDeviceManager(this.context);
            return true;
        }
        logState("sMsgService or dev null.");
        return false;
    }

    /**
     * Logs nothing while there is no current state. Otherwise it prefixes the message with the
     * state name, for example "ConnectingState:enter".
     */
    public final void logState(String msg) {
        if (getCurrentState().isPresent()) {
            LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine",
                    ((CurrentState) getCurrentState().get()).getName() + ":" + msg);
        }
    }

    /**
     * Copies peer details from the reply JSON into the connection entry. The apk version goes to
     * ConnectionText.address and the model goes to its name. coexistHotspot follows
     * isHandoffStarted, so callers must set that flag first.
     */
    public final void saveDevInfo(String json) {
        String apkVersion = ConnectionJsonUtils.getStringFromJson(json, "apkVersionName");
        String deviceModel = ConnectionJsonUtils.getStringFromJson(json, "deviceModel");
        String systemVersion = ConnectionJsonUtils.getStringFromJson(json, "systemVersion");
        ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
        connectionText.address = apkVersion;
        connectionText.name = deviceModel;
        HandoffBdReport.getConnectionEntry().peerApkVersion = apkVersion;
        HandoffBdReport.getConnectionEntry().peerDeviceModel = deviceModel;
        HandoffBdReport.getConnectionEntry().peerSystemVersion = systemVersion;
        int coexist = HandoffPairConnManager.InstanceHolder.INSTANCE.isHandoffStarted ? 1 : 0;
        HandoffBdReport.getConnectionEntry().coexistHotspot = coexist;
    }

    /**
     * Fills the pull request body. A new 8-byte random key is made on each call and stored as hex
     * on device, so the RANDOM_KEY extra later sent by buildConnectIntent matches the key in this
     * request. businessType is temporary while business continuation is active and persistent
     * otherwise.
     */
    public final void fillPullParams(JSONObject jSONObject) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("isSupportNearby", AppLogger.isFeatureEnabled(1, 4294967296L, OneHopDeviceStatus.getRunningDeviceType()));
        // orElse(null) leaves the local device id out of the payload when none is known, because
        // JSONObject.put removes a key whose value is null.
        params.put("peerDeviceId", HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null));
        params.put("sessionName", "com.huawei.pcassistant.phonepad-connect-channel");
        params.put("channelOpenType", PadCommonUtils.DEFAULT_CHANNEL.getType());
        params.put("businessType",
                ContinuityManager.getInstance().businessContinue
                        ? ConflictControlManager.ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE.getType()
                        : ConflictControlManager.ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE.getType());
        params.put("udid", CommUtils.getUdid());
        params.put("isSupportSetOpenSessionDirection", true);
        params.put("apkVersionName", EmuiUtils.getAppVersionName(this.context));
        params.put("deviceModel", Build.MODEL);
        params.put("encryptIpAddress", Ipv4Util.getLocalIpAddress(OneHopApplication.themeContext));
        params.put("connectHotspotDeviceEncryptIp", Ipv4Util.getArpDeviceIps());
        params.put("supportCoexistHotspot", true);
        params.put("brMac", CommUtils.getLocalBtMac(this.context));
        byte[] randomBytes = HandoffSecurity.generateRandomBytes(8);
        this.device.randomKey = HandoffSecurity.toHex(randomBytes, randomBytes.length);
        PairDevice pairDevice = this.device;
        // Single-device peers expect the random key in "method" and the parameters in "msg"
        if (pairDevice.singleDevice) {
            jSONObject.put("method", pairDevice.randomKey);
            jSONObject.put("msg", params.toString());
        } else {
            jSONObject.put("method", params.toString());
            jSONObject.put("msg", this.device.randomKey);
        }
    }

    /**
     * Uses the current device field, so it must be called while device is non-null.
     */
    public final Intent buildConnectIntent() {
        return buildConnectIntent(device);
    }

    /**
     * Intent to CloseRangeListenerService with DETECT_TYPE 5 for pulls this side starts. Callers
     * add IS_SUPPORT_NEARBY_CONNECT. The peer-initiated path in DisconnectedState builds its own
     * intent with DETECT_TYPE 8 and an OPEN_SESSION_DIRECTION extra.
     */
    private Intent buildConnectIntent(PairDevice device) {
        Intent intent = new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE");
        intent.setComponent(ComponentName.createRelative("com.huawei.pcassistant",
                ".service.CloseRangeListenerService"));
        intent.putExtra("DETECT_TYPE", 5);
        intent.putExtra("DEVICE_MODULE_ID", device.modelId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", device.subModelId);
        intent.putExtra("DEVICE_NAME", device.deviceName);
        intent.putExtra("TYPE_NAME", device.deviceName);
        intent.putExtra("DEVICE_ID", device.brMac);
        intent.putExtra("RANDOM_KEY", device.randomKey);
        synchronized (SourceBusinessDispatcher.class) {}
        intent.putExtra("DEVICE_TYPE", SourceBusinessDispatcher.SingletonHolder.INSTANCE.lastKnownType);
        intent.putExtra("devNetId", device.peerDeviceId);
        intent.putExtra("IS_BUSINESS_CONTINUE", ContinuityManager.getInstance().businessType.getType());
        intent.putExtra("IS_SINGLE_DEVICE", device.singleDevice);
        return intent;
    }

    /**
     * Starts a connect attempt. It records the peer in connectedAddr and device and resets
     * retryCount. When msgService is null and a context exists, it binds and returns true, leaving
     * the send to onServiceConnected. Otherwise it sends at once and reports 7004 if the send
     * fails. A null device or brMac reports 7004 with a null address. On failure the fields set
     * here are not cleared; DisconnectedState and WaitConnectState take care of that.
     */
    public final boolean connectGarnetorDevice(PairDevice pairDevice) {
        if (pairDevice != null) {
            String addr = pairDevice.brMac;
            if (addr != null) {
                if (isCurrentDevice(addr)) {
                    Log.w("Handoff PadGarnetorDeviceStateMachine", "current device should be none.");
                }
                connectedAddr = pairDevice.brMac;
                this.device = pairDevice;
                retryCount = 0;
                if (msgService == null && context != null) {
                    LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine", "startbindMsgService.");
                    Intent intent = new Intent("com.huawei.hwddmp.msgservice.MsgService");
                    intent.setPackage("com.huawei.nearby");
                    context.bindService(intent, serviceConnection, 1);
                    return true;
                }
                if (!sendPullMessage()) {
                    Log.e("Handoff PadGarnetorDeviceStateMachine", "sendPullSinkServiceMsg fail.");
                    reportFailure(7004, this.device.brMac);
                    return false;
                }
                return true;
            }
        }
        Log.e("Handoff PadGarnetorDeviceStateMachine", "getGarnetorDevice addr error.");
        reportFailure(7004, null);
        return false;
    }

    /**
     * A radar record is created and stage 1 is reported with result 1 before the address is
     * checked. A null brMac returns -1 without queuing anything. Otherwise a ConnectTask is queued
     * with the conflict control manager, keyed by deviceId, and 0 is returned.
     */
    public final int requestConflictConnect(PairDevice pairDevice) {
        com.huawei.pcassistant.common.util.radar.RadarTableManager recordManager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        int recordId = recordManager.createTable(FormId.PHONE_PAD_TABLE_ID);
        RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
        radar.initLocalInfo(recordId, "00E");
        recordManager.setField(recordId, "peerDevType", "011");
        radar.reportStageWithCode(recordId, 1, 1);
        if (pairDevice.brMac == null) {
            Log.e("Handoff PadGarnetorDeviceStateMachine", "get invalid device information");
            return -1;
        }
        ConflictControlManager.SingletonHolder.INSTANCE.requestTaskRun(
                new ConnectTask(this, pairDevice, recordId, 1), pairDevice.deviceId);
        return 0;
    }

    /**
     * Closes the command channel and arms EVENT_DISCONNECT_TIMEOUT for 5000 ms. DisconnectingState
     * and WaitDisconnectState answer that event by tearing the device connection down directly.
     * ConnectedState.enter and DisconnectedState.enter remove it if the link settles first.
     */
    public final void disconnectGarnetor() {
        logState("garnetorDisconnectReq");
        HandoffConnMgr.getInstance().closeCurrentCmdChannel();
        sendMessageDelayed(5, 5000L);
    }

    /**
     * Goes through the singleton, which matters only if this object is not the instance
     * getInstance returns.
     */
    public final void notifyRetryFailure(String addr) {
        getInstance(context).reportFailure(getInstance(context).retryCount, addr);
    }

    /**
     * Failures and events share one adapter callback. reportFailure sends event 0 with the error
     * code, and reportEvent sends the given event with error code 0.
     */
    public final void reportFailure(int errorCode, String addr) {
        HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.onDeviceStateChanged(0, errorCode, addr);
    }

    public final void reportEvent(int event, String addr) {
        HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.onDeviceStateChanged(event, 0, addr);
    }

    /**
     * The pending timeout is removed before a new one is sent, so a single EVENT_CONNECT_TIMEOUT
     * stays queued and the 60000 ms window restarts from the reply's arrival.
     */
    public final void onPullSuccess(String jsonMsgValue) {
        logState("onMsgCallBack, jsonMsgValue:" + jsonMsgValue);
        HandoffBdReport.getContinuityApiEntry().receiveTime = System.currentTimeMillis();
        HandoffBdReport.getConnectionEntry().receiveTime = System.currentTimeMillis();
        removeMessages(4);
        sendMessageDelayed(4, 60000L);
    }

    /**
     * Returns false whenever connectedAddr is null, even when addr is also null.
     */
    public final boolean isCurrentDevice(String addr) {
        String current = this.connectedAddr;
        return current != null && current.equals(addr);
    }

    /**
     * Root of the hierarchy. It has no entry or exit work and accepts every message.
     */
    public static final class DefaultState extends State {
        @Override
        public final String getName() {
            return super.getName();
        }

        @Override
        public final void enter() {
        }

        @Override
        public final void exit() {
        }

        @Override
        public final boolean processMessage(Message message) {
            return true;
        }
    }

    /**
     * Idle state and initial state. Entering it wipes every per-connection field and both pending
     * timeout messages.
     */
    public final class DisconnectedState extends State {
        @Override
        public final void enter() {
            logState("enter");
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            machine.connectedAddr = null;
            machine.device = null;
            machine.secondDevice = null;
            machine.retryCount = 0;
            // Removes queued timeouts so one from an earlier attempt cannot fire during the next.
            machine.removeMessages(4);
            GarnetorDeviceStateMachine.this.removeMessages(5);
        }

        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            switch (message.what) {
                // After a successful start, event 1 is reported, the conflict state machine gets
                // message 0 with the address, and the 60000 ms timeout is armed. onPullSuccess
                // later removes and rearms that timeout.
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        machine.logState("garnetorConnectReq");
                        if (machine.connectGarnetorDevice(pairDevice)) {
                            machine.reportEvent(1, pairDevice.brMac);
                            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(0, pairDevice.brMac);
                            machine.transitionTo(machine.connectingState);
                            machine.sendMessageDelayed(4, 60000L);
                        } else {
                            // connectGarnetorDevice set these before failing. They are cleared here
                            // so the machine stays idle.
                            machine.connectedAddr = null;
                            machine.device = null;
                        }
                    }
                    break;
                }
                // A connected event while idle is adopted: its address becomes connectedAddr and
                // the machine moves straight to ConnectedState.
                case 1: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        machine.reportEvent(2, machine.connectedAddr = (String) obj);
                        machine.transitionTo(machine.connectedState);
                    }
                    break;
                }
                case 2: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        machine.reportEvent(0, pairDevice.brMac);
                    }
                    break;
                }
                // Disconnected events with reason 6 or 13 in arg1 are not reported. Other reasons
                // report event 0 when the address is present.
                case 3: {
                    int reason = message.arg1;
                    if (reason != 6 && reason != 13) {
                        Object obj = message.obj;
                        if (obj instanceof String) {
                            machine.reportEvent(0, (String) obj);
                        }
                    }
                    break;
                }
                // Peer-initiated request carrying the peer's details as JSON. This path skips the
                // pull message and starts the connect service straight from the request's fields.
                case 7: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        String msg = (String) obj;
                        machine.logState("handleSinkConnReqDisconnectedState");
                        PairDevice peer = new PairDevice();
                        Optional<PairDevice> optional;
                        try {
                            JSONObject json = new JSONObject(msg);
                            peer.deviceName = json.optString("devName");
                            peer.brMac = json.optString("brMac");
                            peer.randomKey = json.optString("garneTorRandom");
                            // Only udid is read with getString. A request without it throws
                            // JSONException, leaving the Optional empty, so nothing below runs.
                            // The opt reads fall back to empty, 0 or false.
                            peer.udid = json.getString("udid");
                            peer.deviceType = json.optInt("devType");
                            peer.modelId = json.optString("modelId");
                            peer.subModelId = json.optString("subModelId");
                            peer.supportNearby = json.optBoolean("isSupportNearby");
                            peer.peerDeviceId = json.optString("peerDeviceId");
                            peer.hotspotEncryptIp = json.optString("connectHotspotDeviceEncryptIp");
                            peer.encryptIpAddress = json.optString("encryptIpAddress");
                            peer.supportCoexistHotspot = json.optBoolean("supportCoexistHotspot", false);
                            peer.openSessionDirection = json.optInt("openSessionDirection", 0);
                            optional = Optional.of(peer);
                        } catch (JSONException e) {
                            Log.e("Handoff PadGarnetorDeviceStateMachine", "getDeviceFromPeerReqMsg JSONException");
                            optional = Optional.empty();
                        }
                        if (!optional.isPresent()) {
                            Log.e("Handoff PadGarnetorDeviceStateMachine", "get empty device");
                        } else {
                            PairDevice requestDevice = optional.get();
                            machine.device = requestDevice;
                            // When hotspot coexistence holds, Wi-Fi is turned on if
                            // HandoffRadioUtil says it is needed, and a running hotspot is stopped
                            // at once (delay 0).
                            boolean coexist = Ipv4Util.isSupportCoexistHotspotBoth(requestDevice.encryptIpAddress,
                                    requestDevice.hotspotEncryptIp, requestDevice.supportCoexistHotspot);
                            HandoffPairConnManager connManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                            connManager.isHandoffStarted = coexist;
                            if (HandoffRadioUtil.needsWifiEnable(coexist)) {
                                HandoffRadioUtil.enableWifi(OneHopApplication.themeContext);
                            }
                            if (coexist && PadCommonUtils.isHotspotOn(OneHopApplication.themeContext)) {
                                PadCommonUtils.stopHotspot(OneHopApplication.themeContext, 0L,
                                        "PAD-PadGarnetorDeviceStateMachine");
                            }
                            PairDevice reportDevice = optional.get();
                            LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine", "buildSinkGarnetorBigData");
                            // A new big-data connection entry is created for this request and
                            // stamped with the nearby flag, device info, connect mode 2 and
                            // trigger type 8. It is then registered with ConnectionInfo.
                            HandoffBdReport.createConnectionEntry();
                            HandoffBdReport.getConnectionEntry().nearbyFlag = machine.device.supportNearby ? 1 : 0;
                            if (reportDevice != null) {
                                HandoffBdReport.getConnectionEntry().setDeviceInfo(reportDevice.deviceType,
                                        ContinuityManager.getInstance().businessContinue);
                                HandoffBdReport.getConnectionEntry().connectMode = 2;
                                HandoffBdReport.getConnectionEntry().setTriggerType(8);
                            }
                            CommUtils.logRemoteDeviceId(reportDevice.brMac, HandoffBdReport.getConnectionEntry().sessionId);
                            ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
                            PairDevice peerDevice = optional.get();
                            // Only peers that support nearby get a session and a readied pair
                            // connection here. The session uses the peer's udid and its requested
                            // openSessionDirection.
                            if (peerDevice.supportNearby) {
                                SessionTimer.InstanceHolder.INSTANCE.startMillis = SystemClock.elapsedRealtime();
                                PairDevice current = machine.device;
                                connManager.createGarnetorSessionConnect(current.brMac, current.peerDeviceId, peerDevice.udid,
                                        current.openSessionDirection);
                                connManager.readyGarnetorConnect(machine.device);
                            }
                            // Same target as buildConnectIntent but with DETECT_TYPE 8. It also
                            // passes the peer's own device type, nearby support and session
                            // direction.
                            Intent intent = new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE");
                            intent.setComponent(ComponentName.createRelative("com.huawei.pcassistant",
                                    ".service.CloseRangeListenerService"));
                            intent.putExtra("DETECT_TYPE", 8);
                            intent.putExtra("DEVICE_MODULE_ID", peerDevice.modelId);
                            intent.putExtra("DEVICE_SUB_MODEL_ID", peerDevice.subModelId);
                            intent.putExtra("DEVICE_NAME", peerDevice.deviceName);
                            intent.putExtra("TYPE_NAME", peerDevice.deviceName);
                            intent.putExtra("DEVICE_ID", peerDevice.brMac);
                            intent.putExtra("RANDOM_KEY", peerDevice.randomKey);
                            intent.putExtra("DEVICE_TYPE", peerDevice.deviceType);
                            intent.putExtra("IS_BUSINESS_CONTINUE", ContinuityManager.getInstance().businessType.getType());
                            intent.putExtra("IS_SUPPORT_NEARBY_CONNECT", peerDevice.supportNearby);
                            intent.putExtra("devNetId", peerDevice.peerDeviceId);
                            intent.putExtra("OPEN_SESSION_DIRECTION", peerDevice.openSessionDirection);
                            machine.context.startService(intent);
                            LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine",
                                    "handlePeerConnReqOnDisconnectedState to set connectMode...");
                            // The peer request JSON is passed to saveDevInfo, so its
                            // apkVersionName, deviceModel and systemVersion fill the connection
                            // entry.
                            machine.saveDevInfo(msg);
                            HandoffSourceConnectAdapter reporter = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE;
                            String udid = optional.get().udid;
                            String mac = optional.get().brMac;
                            String businessId = HandoffUtils.getConnectTypeName(7);
                            String deviceName = optional.get().deviceName;
                            // Registers the peer as a source device of type "011" for
                            // PhonePadCollaboration. It then asks the conflict manager to
                            // disconnect conflicting devices for this udid before the connect is
                            // reported.
                            HandoffConnectAdapter.DeviceInfo2 entry = new HandoffConnectAdapter.DeviceInfo2();
                            entry.deviceId = null;
                            entry.connectType = businessId;
                            entry.deviceType = "011";
                            entry.serviceType = "PhonePadCollaboration";
                            entry.devName = deviceName;
                            reporter.registerSourceDevice(udid, mac, entry);
                            ConflictControlManager.SingletonHolder.INSTANCE.disconnectConflictingDevices(optional.get().udid, reporter);
                            // Ends like a locally started connect: event 1 is reported, conflict
                            // message 0 is sent, a fresh 60000 ms timeout is armed, connectedAddr
                            // is set and the machine moves to ConnectingState.
                            machine.reportEvent(1, optional.get().brMac);
                            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(0, optional.get().brMac);
                            machine.removeMessages(4);
                            machine.sendMessageDelayed(4, 60000L);
                            machine.connectedAddr = optional.get().brMac;
                            machine.transitionTo(machine.connectingState);
                        }
                    }
                    break;
                }
                // A connect request that does not use this pull path only records the address,
                // moves to ConnectingState and reports event 1. No pull is sent and no connect
                // timeout is armed here.
                case 8: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        machine.connectedAddr = (String) obj;
                        machine.transitionTo(machine.connectingState);
                        logState("handleNotGarnetorReqOnDisconnectedState : ");
                        machine.reportEvent(1, machine.connectedAddr);
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "DisconnectedState";
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Waits for the outcome of a started attempt. It answers connected (1), disconnect request
     * (2), disconnected (3), timeout (4) and Bluetooth off (6) through the shared static handlers.
     */
    public final class ConnectingState extends State {
        @Override
        public final void enter() {
            pendingDisconnect = false;
            logState("enter");
        }

        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            switch (message.what) {
                // A repeated request for the device in progress is ignored. A request for any
                // other device is turned away with event 0.
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        if (!isCurrentDevice(pairDevice.brMac)) {
                            reportEvent(0, pairDevice.brMac);
                        }
                    }
                    break;
                }
                case 1:
                    handleConnected(GarnetorDeviceStateMachine.this, message.obj);
                    break;
                case 2:
                    handleDisconnectReq(GarnetorDeviceStateMachine.this, message.obj);
                    break;
                case 3:
                    handleFailure(GarnetorDeviceStateMachine.this, message);
                    break;
                case 4:
                    handleTimeout(GarnetorDeviceStateMachine.this);
                    break;
                case 6:
                    resetToDisconnected(GarnetorDeviceStateMachine.this);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "ConnectingState";
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Same handling as ConnectingState except that it has no case for EVENT_BT_OFF. It is entered
     * from ConnectedState on EVENT_RECONNECT_REQ.
     */
    public final class ReConnectingState extends State {
        @Override
        public final void enter() {
            pendingDisconnect = false;
            logState("enter");
        }

        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            switch (message.what) {
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        if (!isCurrentDevice(pairDevice.brMac)) {
                            reportEvent(0, pairDevice.brMac);
                        }
                    }
                    break;
                }
                case 1:
                    handleConnected(GarnetorDeviceStateMachine.this, message.obj);
                    break;
                case 2:
                    handleDisconnectReq(GarnetorDeviceStateMachine.this, message.obj);
                    break;
                case 3:
                    handleFailure(GarnetorDeviceStateMachine.this, message);
                    break;
                case 4:
                    handleTimeout(GarnetorDeviceStateMachine.this);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "ReConnectingState";
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Established connection. Entering clears device, secondDevice and both timeouts but keeps
     * connectedAddr, which later events are matched against.
     */
    public final class ConnectedState extends State {
        @Override
        public final void enter() {
            logState("enter");
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            machine.device = null;
            machine.secondDevice = null;
            machine.removeMessages(4);
            GarnetorDeviceStateMachine.this.removeMessages(5);
        }

        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            switch (message.what) {
                // A connect request for another device switches peers. The old peer's deviceMap
                // entry is saved as secondDevice, disconnection starts and the new device waits in
                // WaitConnectState until the old link reports disconnected. A request for the
                // connected device only repeats event 2.
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        if (!machine.isCurrentDevice(pairDevice.brMac)) {
                            String addr = machine.connectedAddr;
                            if (addr != null && machine.deviceMap.containsKey(addr)) {
                                machine.secondDevice = machine.deviceMap.get(machine.connectedAddr);
                            }
                            machine.disconnectGarnetor();
                            machine.device = pairDevice;
                            machine.transitionTo(machine.waitConnectState);
                        } else {
                            machine.reportEvent(2, pairDevice.brMac);
                        }
                    }
                    break;
                }
                case 1: {
                    Log.w("Handoff PadGarnetorDeviceStateMachine", "already connected.");
                    break;
                }
                // A disconnect request for the connected device starts disconnection and enters
                // DisconnectingState. For any other device only event 0 is reported.
                case 2: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        if (machine.isCurrentDevice(pairDevice.brMac)) {
                            machine.disconnectGarnetor();
                            machine.secondDevice = pairDevice;
                            machine.transitionTo(machine.disconnectingState);
                        } else {
                            machine.reportEvent(0, pairDevice.brMac);
                        }
                    }
                    break;
                }
                // A disconnected event is acted on only for the current address. Events for other
                // addresses are logged and ignored.
                case 3: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        String addr = (String) obj;
                        if (machine.isCurrentDevice(addr)) {
                            machine.reportEvent(0, addr);
                            machine.transitionTo(machine.disconnectedState);
                        } else {
                            Log.w("Handoff PadGarnetorDeviceStateMachine", "disconnected addr wrong.");
                        }
                    }
                    break;
                }
                // Bluetooth off is ignored while the pair manager reports pairing with a type-two
                // device. Otherwise the machine resets to disconnected.
                case 6:
                    if (!HandoffPairConnManager.InstanceHolder.INSTANCE.isPairingWithTypeTwoDevice()) {
                        resetToDisconnected(GarnetorDeviceStateMachine.this);
                    }
                    break;
                // A reconnect request reports event 1 for the address and moves to
                // ReConnectingState while keeping connectedAddr.
                case 11: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        String addr = (String) obj;
                        machine.transitionTo(machine.reConnectingState);
                        machine.reportEvent(1, addr);
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "ConnectedState";
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Teardown in progress. A new connect request is parked in device via WaitConnectState. A
     * disconnected event for the current address finishes, and EVENT_DISCONNECT_TIMEOUT forces the
     * device connection closed.
     */
    public final class DisconnectingState extends State {
        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            switch (message.what) {
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        machine.device = (PairDevice) obj;
                        machine.transitionTo(machine.waitConnectState);
                    }
                    break;
                }
                case 1: {
                    Log.e("Handoff PadGarnetorDeviceStateMachine", "disconnecting wait.");
                    break;
                }
                case 2: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        // A repeated disconnect request for the current device is absorbed without
                        // a report.
                        if (!machine.isCurrentDevice(pairDevice.brMac)) {
                            machine.reportEvent(0, pairDevice.brMac);
                        }
                    }
                    break;
                }
                case 3: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        String addr = (String) obj;
                        if (machine.isCurrentDevice(addr)) {
                            machine.reportEvent(0, addr);
                            machine.transitionTo(machine.disconnectedState);
                        } else {
                            Log.w("Handoff PadGarnetorDeviceStateMachine", "disconnected addr wrong.");
                        }
                    }
                    break;
                }
                // Arrives 5000 ms after disconnectGarnetor if no disconnected event came first. If
                // one did, DisconnectedState.enter removes it.
                case 5:
                    HandoffConnMgr.getInstance().discCurrentDeviceConnection();
                    break;
                case 6:
                    resetToDisconnected(GarnetorDeviceStateMachine.this);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "DisconnectingState";
        }

        @Override
        public final void enter() {
            logState("enter");
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Entered when a disconnect is requested while a connect is still running. It waits for that
     * connect to finish and then disconnects the device named in secondDevice.
     */
    public final class WaitDisconnectState extends State {
        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            switch (message.what) {
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        machine.device = (PairDevice) obj;
                        machine.transitionTo(machine.waitConnectState);
                    }
                    break;
                }
                // Connected, P2P success and STS success are treated alike. A matching address
                // triggers the disconnect. Any other address reports event 0 for secondDevice and
                // drops it, leaving the machine in this state.
                case 1:
                case 9:
                case 10: {
                    Object obj = message.obj;
                    if (obj instanceof String && machine.secondDevice != null) {
                        if (((String) obj).equals(machine.secondDevice.brMac)) {
                            machine.disconnectGarnetor();
                            machine.transitionTo(machine.disconnectingState);
                            break;
                        }
                        machine.reportEvent(0, machine.secondDevice.brMac);
                        machine.secondDevice = null;
                    }
                    break;
                }
                case 2: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        String addr = pairDevice.brMac;
                        // A disconnect request for a device other than secondDevice reports event
                        // 0. With no secondDevice, or a matching address, it is absorbed.
                        if (addr != null && machine.secondDevice != null && !addr.equals(machine.secondDevice.brMac)) {
                            machine.reportEvent(0, pairDevice.brMac);
                        }
                    }
                    break;
                }
                // Any disconnected address ends the wait, with no address check, unlike
                // ConnectedState and DisconnectingState.
                case 3: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        machine.reportEvent(0, (String) obj);
                        machine.secondDevice = null;
                        machine.transitionTo(machine.disconnectedState);
                    }
                    break;
                }
                // Same as handleTimeout except that the conflict state machine is not notified.
                case 4: {
                    if (machine.device != null) {
                        machine.reportFailure(GarnetorErrorCodes.getGarnetorErrorCode(4), machine.device.brMac);
                    }
                    machine.transitionTo(machine.disconnectedState);
                    break;
                }
                case 5:
                    HandoffConnMgr.getInstance().discCurrentDeviceConnection();
                    break;
                case 6:
                    resetToDisconnected(GarnetorDeviceStateMachine.this);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "WaitDisconnectState";
        }

        @Override
        public final void enter() {
            logState("enter");
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }

    /**
     * Holds the next device in device while the previous link tears down. A disconnected event
     * then starts the connect for it.
     */
    public final class WaitConnectState extends State {
        @Override
        public final boolean processMessage(Message message) {
            logState(TextHelper.startBuilder("process:").append(eventNames[message.what]).toString());
            GarnetorDeviceStateMachine machine = GarnetorDeviceStateMachine.this;
            switch (message.what) {
                // Further connect requests for a device other than the waiting one report event 0.
                // A null waiting device or null address is absorbed.
                case 0: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        PairDevice current = machine.device;
                        if (current != null) {
                            String addr = pairDevice.brMac;
                            if (addr != null && !addr.equals(current.brMac)) {
                                machine.reportEvent(0, pairDevice.brMac);
                            }
                        }
                    }
                    break;
                }
                // If the link connects directly, event 2 is reported. A mismatch with the waiting
                // device reports the mapped code for raw reason 3 against that device. The
                // connected address is then adopted.
                case 1: {
                    Object obj = message.obj;
                    if (obj != null && obj instanceof String) {
                        String addr = (String) obj;
                        machine.reportEvent(2, addr);
                        PairDevice current = machine.device;
                        if (current != null && !addr.equals(current.brMac)) {
                            machine.reportFailure(GarnetorErrorCodes.getGarnetorErrorCode(3), machine.device.brMac);
                        }
                        machine.connectedAddr = addr;
                        machine.transitionTo(machine.connectedState);
                    }
                    break;
                }
                // A disconnect request for a device other than secondDevice only reports event 0
                // and returns. Otherwise the machine moves to DisconnectingState while device
                // still holds the waiting peer.
                case 2: {
                    Object obj = message.obj;
                    if (obj instanceof PairDevice) {
                        PairDevice pairDevice = (PairDevice) obj;
                        PairDevice second = machine.secondDevice;
                        if (second != null) {
                            String addr = pairDevice.brMac;
                            if (addr != null && !addr.equals(second.brMac)) {
                                machine.reportEvent(0, pairDevice.brMac);
                                return true;
                            }
                        }
                        machine.transitionTo(machine.disconnectingState);
                    }
                    break;
                }
                // After the old link reports disconnected, the waiting device is connected and the
                // 60000 ms timeout restarted. If device is null, connectGarnetorDevice reports
                // 7004 and the machine returns to disconnected.
                case 3: {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        machine.reportEvent(0, (String) obj);
                        if (machine.connectGarnetorDevice(machine.device)) {
                            machine.transitionTo(machine.connectingState);
                            machine.removeMessages(4);
                            machine.sendMessageDelayed(4, 60000L);
                        } else {
                            machine.transitionTo(machine.disconnectedState);
                        }
                    }
                    break;
                }
                case 6:
                    resetToDisconnected(GarnetorDeviceStateMachine.this);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public final String getName() {
            return "WaitConnectState";
        }

        @Override
        public final void enter() {
            logState("enter");
        }

        @Override
        public final void exit() {
            logState("exit");
        }
    }
}
