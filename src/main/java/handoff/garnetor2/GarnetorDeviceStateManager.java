/*
 * Tracks garnetor connect and disconnect state per device and enforces timeouts for it on a
 * dedicated handler thread. sendCloseMirrorCmd arms a command timeout, marks the device
 * DISCONNECTING and sends the close command. updateEventState stores each event in the device's
 * DeviceInfo2 profile and cancels pending timeouts once a terminal event arrives. If a timeout
 * fires first, StateHandler routes it to a handler that records a failure event using the error
 * code kept in the profile. A separate pair of messages opens a BLE reuse session and closes it
 * after a fixed delay.
 */
package handoff.garnetor2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.EmcomConnectManager;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.HandoffBdReport;
import app.handoff2.TextHelper;
import app.handoff5.PhoneConnStateMachine;
import app.garnetor.DeviceInfo2;
import handoff.dfx.DfxReporter;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import protocol.MultiScreenCastMessage;
import util.LogUtils;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.collaboration.util.bdreport.MultiScreenCollaborationEventType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks garnetor connect and disconnect state per remote device, keyed by MAC in profiles, and runs
 * command and BLE-reuse timeouts on its own handler thread.
 */
public final class GarnetorDeviceStateManager {

    private static final String TAG = "handoff-GarnetorDeviceStateManager";

    /**
     * Handled by handleGarnetorConnectTimeOutEvent, which expects the device address in obj;
     * updateEventState removes it on any terminal event.
     */
    private static final int GARNETOR_CONNECT_TIME_OUT_MSGID = 3;

    /**
     * Posted by sendCloseMirrorCmd with the command type in arg1 and the address in obj, while
     * handleCmdTimeOut reads a channel id from arg2; posting removes every earlier one, so at most
     * one is pending.
     */
    private static final int GARNETOR_CMD_TIME_OUT_MSGID = 4;

    /**
     * Carries the BLE address to open a reuse session for; openBleReuseSession ignores the message
     * unless obj is a String.
     */
    private static final int REQUEST_BLE_REUSE_MSGID = 5;

    /**
     * Carries the opened Session in obj so handleBleReuseTimeOut can close it without any stored
     * reference.
     */
    private static final int BLE_REUSE_TIMEOUT_MSGID = 6;

    /**
     * Sent in arg1 of a GARNETOR_CMD_TIME_OUT_MSGID message so handleCmdTimeOut knows which command
     * timed out.
     */
    private static final int GARNETOR_CONNECT_CMD_TYPE = 1;

    private static final int GARNETOR_DISCONNECT_CMD_TYPE = 2;

    /**
     * Reported to EmcomConnectManager on a connect command timeout, and substituted by
     * getConnectErrorCode when a profile stores error 0.
     */
    private static final int GARNETOR_CONNECT_NOT_EXIST = 7004;

    /**
     * Reported to EmcomConnectManager when a disconnect command times out.
     */
    private static final int GARNETOR_TIME_OUT = 7101;

    /**
     * Delay in milliseconds, 30 s, from sending a command until handleCmdTimeOut runs, unless
     * updateEventState cancels it first.
     */
    private static final long GARNETOR_CMD_TIME_OUT = 30000L;

    /**
     * Delay in milliseconds, 15 s, that a BLE reuse session stays open before
     * handleBleReuseTimeOut closes it.
     */
    private static final long BLE_REUSE_TIMEOUT = 15000L;

    /**
     * When true, a connect command timeout skips the onSessionInvalid callback; this class only
     * reads it.
     */
    public static boolean sessionInvalidated;

    /**
     * Maps a device MAC to its DeviceInfo2; updateEventState stores the latest event type in its
     * port field and the error code in its state field, which getConnectErrorCode reads back.
     */
    public ConcurrentHashMap profiles = new ConcurrentHashMap();

    /**
     * Cast to PcLogic.StateCallback at every use, both to send commands and to report state
     * changes; null turns both off.
     */
    public StateListener listener;

    /**
     * Every timeout message goes through this handler, so their handlers run one at a time on the
     * handler thread.
     */
    public StateHandler handler;

    /**
     * Dispatches the four message ids to their handlers on the handler thread; any other id is
     * only logged.
     */
    public final class StateHandler extends Handler {

        public StateHandler(Looper looper, Context context) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GARNETOR_CONNECT_TIME_OUT_MSGID:
                    LogUtils.logInfo(TAG, "handle GARNETOR_CONNECT_TIME_OUT_MSGID.");
                    handleGarnetorConnectTimeOutEvent(msg);
                    break;
                case GARNETOR_CMD_TIME_OUT_MSGID:
                    handleCmdTimeOut(msg);
                    break;
                case REQUEST_BLE_REUSE_MSGID:
                    openBleReuseSession(msg);
                    break;
                case BLE_REUSE_TIMEOUT_MSGID:
                    handleBleReuseTimeOut(msg);
                    break;
                default:
                    LogUtils.logInfo(TAG, "ignore other msgId.");
                    break;
            }
        }
    }

    public GarnetorDeviceStateManager(StateListener listener) {
        this.listener = listener;

        // The exception handler is set before start so it covers all handler work; getLooper after
        // start waits until the thread's looper exists, so StateHandler is built on a live looper.
        HandlerThread handlerThread = new HandlerThread("account-thread");
        handlerThread.setUncaughtExceptionHandler(new ExceptionHandler());
        handlerThread.start();
        handler = new StateHandler(handlerThread.getLooper(), OneHopApplication.themeContext);

    }

    /**
     * Asks the remote side to close mirroring inside one trace span: arms the disconnect timeout,
     * marks the device DISCONNECTING, then sends a command with action 2 on channelId.
     */
    public void sendCloseMirrorCmd(int channelId, DeviceInfo2 deviceInfo) {
        HiTrace.clearId();
        HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.MIRROR_START.getName(), 0);
        // The pending command timeout is dropped whichever device it was for, so only this
        // command's deadline counts.
        if (handler.hasMessages(GARNETOR_CMD_TIME_OUT_MSGID)) {
            handler.removeMessages(GARNETOR_CMD_TIME_OUT_MSGID);
        }
        // arg1 tells handleCmdTimeOut this is a disconnect; obj carries the address it reports
        // against.
        handler.sendMessageDelayed(
            handler.obtainMessage(GARNETOR_CMD_TIME_OUT_MSGID, GARNETOR_DISCONNECT_CMD_TYPE, 0, deviceInfo.address),
            GARNETOR_CMD_TIME_OUT);
        // DISCONNECTING leaves the timeout just posted in place, because updateEventState cancels
        // timeouts only for other events.
        updateEventState(deviceInfo.address, GarneTorEvent.DISCONNECTING_EVENT.getEventType(), 0);
        LogUtils.logInfo(TAG, "send close hw multi screen cmd.");
        MultiScreenCastMessage command = new MultiScreenCastMessage();
        // Same value as GARNETOR_DISCONNECT_CMD_TYPE.
        command.action = 2;
        // With no listener, the state is still updated and the timeout still armed, but no command
        // goes out.
        if (this.listener != null) {
            ((PcLogic.StateCallback) this.listener).sendCommand(channelId, command);
        }
        HiTrace.end(traceId);
    }

    /**
     * Marks the device in msg.obj as CONNECT_FAILED with its stored error code; a non-String obj
     * falls back to an empty address.
     */
    private void handleGarnetorConnectTimeOutEvent(Message msg) {
        LogUtils.logInfo(TAG, "handle garnetor connect timeout event.");
        String address = "";
        if (msg.obj instanceof String) {
            address = (String) msg.obj;
        }
        int connectErrorCode = getConnectErrorCode(address,
            GarneTorEvent.CONNECT_FAILED_EVENT.getEventType());
        // CONNECT_FAILED is terminal, so this also removes any pending connect and command
        // timeouts.
        updateEventState(address, GarneTorEvent.CONNECT_FAILED_EVENT.getEventType(),
            connectErrorCode);
    }

    /**
     * Opens a session to the BLE address in msg.obj and schedules its closing after
     * BLE_REUSE_TIMEOUT; if openSession returns null, nothing is scheduled.
     */
    private void openBleReuseSession(Message msg) {
        if (!(msg.obj instanceof String)) {
            return;
        }
        String bleAddress = (String) msg.obj;
        SessionAttribute attr = new SessionAttribute(2);
        attr.setAttribute(1, new int[] {8});
        Session session = SessionService
            .openSession("com.huawei.pcassistant.pc-connect-channel",
                "com.huawei.pcassistant.pc-connect-channel", bleAddress, "", attr);
        if (session == null) {
            Log.e(TAG, "open session to reuse ble fail");
            return;
        }
        handler.sendMessageDelayed(handler.obtainMessage(BLE_REUSE_TIMEOUT_MSGID, session),
            BLE_REUSE_TIMEOUT);
    }

    /**
     * Closes the session carried by a BLE_REUSE_TIMEOUT_MSGID message; any other obj is ignored.
     */
    private void handleBleReuseTimeOut(Message msg) {
        LogUtils.logInfo(TAG, "handle ble reuse timeout event");
        if (msg.obj instanceof Session) {
            Session session = (Session) msg.obj;
            SessionService.closeSession(session);
        }
    }

    /**
     * Runs when no terminal event arrived within GARNETOR_CMD_TIME_OUT; arg1 picks the command
     * type, obj holds the device MAC (empty if not a String) and arg2 the channel id.
     */
    private void handleCmdTimeOut(Message msg) {
        int cmdType = msg.arg1;
        String deviceMac = "";
        if (msg.obj instanceof String) {
            deviceMac = (String) msg.obj;
        }
        TextHelper.logDebugStringInt("handleCmdTimeOut cmdType: ", cmdType, TAG);
        int connectErrorCode;
        switch (cmdType) {
            case GARNETOR_CONNECT_CMD_TYPE:
                EmcomConnectManager.getInstance().reportErrorCode(deviceMac, 0, GARNETOR_CONNECT_NOT_EXIST);
                // connectErrorCode is the absolute stored code plus the subsystem offset: a stored
                // -5 gives 5 plus the offset, a stored 0 gives GARNETOR_CONNECT_NOT_EXIST plus the
                // offset, and a missing profile gives 0 plus the offset. Only the reports below
                // use it; the state update passes the code without the offset.
                int errorCodeOffset = HwErrorCodeParseUtil.getErrorCodeOffset(
                    HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 3);
                connectErrorCode = Math.abs(getConnectErrorCode(deviceMac,
                    GarneTorEvent.CONNECT_FAILED_EVENT.getEventType())) + errorCodeOffset;
                // The event is terminal, so pending connect and command timeouts are removed
                // before the profile and listener are updated.
                updateEventState(deviceMac, GarneTorEvent.CONNECT_FAILED_EVENT.getEventType(),
                    getConnectErrorCode(deviceMac, GarneTorEvent.CONNECT_FAILED_EVENT.getEventType()));

                LogUtils.logInfo("Handoff-BDReportUtil", "reportConnectionE2eFailWithErrorCode.");
                // Under HandoffBdReport.connectionLock, ends the in-progress event as failed and clears it,
                // so a later timeout cannot report it twice.
                synchronized (HandoffBdReport.connectionLock) {
                    if (HandoffBdReport.connectionEntry != null && HandoffBdReport.connectionActive) {
                        HandoffBdReport.connectionEntry.endTime = System.currentTimeMillis();
                        HandoffBdReport.connectionEntry.result = 0;
                        HandoffBdReport.connectionEntry.setFailReasonText("GARNETOR_SEND_MIRROR_TIME_OUT", connectErrorCode);
                        HandoffBdReport.connectionEntry.failStage = 10;
                        HandoffBdReport.connectionEntry.errorCode = connectErrorCode;
                        HandoffBdReport.fillConnectionScene();
                        BdReporter.getInstance().reportMultiScreenCollaboration(HandoffBdReport.connectionEntry);
                        DfxReporter.getInstance()
                            .reportMultiScreenCollaborationEvent(MultiScreenCollaborationEventType.SUCCESS_RATE_STATICS,
                                HandoffBdReport.connectionEntry);
                        BdReporter.getInstance().reportConnectionDefault(HandoffBdReport.connectionEntry);
                        HandoffBdReport.connectionEntry = null;
                        HandoffBdReport.connectionActive = false;
                    }
                }

                // 动态链路上报雷达码
                int connectType = PhoneConnStateMachine.getInstance().pendingStatus;
                // The pending status from PhoneConnStateMachine picks which radar record gets the
                // stage, state and error code before its end stage is reported.
                RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                radarTableManager.setField(connectType, "bizStage", 6);
                radarTableManager.setField(connectType, "bizState", 1);
                radarTableManager.setField(connectType, "errorCode", connectErrorCode);
                radarTableManager.reportEndStage(connectType, 108, 2);

                // The session on the channel from arg2 is reported invalid only when
                // sessionInvalidated is false and HandoffBdReport holds a PcLogic.
                PcLogic pcLogic = HandoffBdReport.pcLogic;
                int channelId = msg.arg2;
                if (!sessionInvalidated && pcLogic != null) {
                    ((PcDeviceManager.SessionCallback) pcLogic.sessionCallback)
                        .onSessionInvalid(channelId);
                }
                break;
            case GARNETOR_DISCONNECT_CMD_TYPE:
                // Disconnect timeout reports GARNETOR_TIME_OUT and records DISCONNECT_FAILED;
                // getConnectErrorCode yields 0 for any state other than CONNECT_FAILED_EVENT.
                EmcomConnectManager.getInstance().reportErrorCode(deviceMac, 0, GARNETOR_TIME_OUT);
                updateEventState(deviceMac, GarneTorEvent.DISCONNECT_FAILED_EVENT.getEventType(),
                    getConnectErrorCode(deviceMac, GarneTorEvent.DISCONNECT_FAILED_EVENT.getEventType()));
                break;
            default:
                LogUtils.logInfo(TAG, "ignor this cmdType.");
                break;
        }
    }

    /**
     * Returns the error code stored in the device's profile, but only for CONNECT_FAILED_EVENT;
     * any other state gives 0. A missing profile also gives 0, and a stored 0 becomes
     * GARNETOR_CONNECT_NOT_EXIST, so a known device that failed without a code still reports a
     * nonzero error.
     */
    public int getConnectErrorCode(String deviceMac, int state) {
        int error = 0;
        if (state == GarneTorEvent.CONNECT_FAILED_EVENT.getEventType()) {
            DeviceInfo2 deviceInfo = (DeviceInfo2) profiles.get(deviceMac);
            if (deviceInfo == null) {
                Log.w(TAG, "getGarnetorErrorCode : profile is null");
                return 0;
            } else {
                error = deviceInfo.state;
                if (error == 0) {
                    error = GARNETOR_CONNECT_NOT_EXIST;
                }
            }
        }
        TextHelper.logDebugStringInt("get garnetor connect errorCode : ", error, TAG);

        return error;
    }

    /**
     * 通知hiplay连接/断连状态
     *
     * @param deviceMac 远端PC mac地址
     * @param state GarneTorEvent
     * @param errorCode 错误码
     */
    public void updateEventState(String deviceMac, int state, int errorCode) {
        // Connecting and disconnecting are in-progress events and keep their timeouts armed; every
        // other event ends the wait, removing both the connect timeout and the command timeout for
        // all devices.
        if (state != GarneTorEvent.CONNECTING_EVENT.getEventType()
            && state != GarneTorEvent.DISCONNECTING_EVENT.getEventType() && handler != null) {
            handler.removeMessages(GARNETOR_CONNECT_TIME_OUT_MSGID);
            handler.removeMessages(GARNETOR_CMD_TIME_OUT_MSGID);
        }
        // An unknown MAC leaves profiles untouched; for a known one the port field receives the
        // event type and the state field the error code.
        if (profiles.get(deviceMac) != null) {
            ((DeviceInfo2) this.profiles.get(deviceMac)).port = state;
            ((DeviceInfo2) this.profiles.get(deviceMac)).state = errorCode;
        }
        // The listener is called even for an unknown MAC, in which case it receives null.
        if (this.listener != null) {
            DeviceInfo2 deviceInfo = (DeviceInfo2) this.profiles.get(deviceMac);
            ((PcLogic.StateCallback) this.listener).onStateChanged(deviceInfo);
        }
    }

    public interface StateListener {

    }
}
