/*
 * Bundles thirty small actions into one Consumer, each chosen by the kind fixed at construction;
 * the public constants are shared instances for kinds 0 to 29. accept casts its argument to the
 * type that kind expects (SuspendTaskObject, Handler, a callback or listener, HiTraceId, Runnable,
 * Message or TlvItem). It then removes or posts handler messages, fires a callback, sets the trace
 * id, forwards a speaker service state, sends a net-share response or reports a failure. A
 * non-null argument of the wrong type for a kind ends in ClassCastException. The instances hold no
 * state besides kind, so many callers can reuse them.
 */
package handoff8;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.List;
import java.util.Objects;

import app.handoff2.TextHelper;
import app.handoff3.HandoffManager;
import app.galravik.GalraVikResponse;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.tlv.TlvItem;
import channel.ChannelBase;
import handoff.HandoffSourceConnectAdapter;
import handoff.garnetor.GarnetorStateListener;
import handoff.single.SingleConnectManager;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandoffActionConsumer implements java.util.function.Consumer {
    /**
     * Each constant's number is the kind that selects its branch in accept. Several numbers behave
     * identically: kinds 12, 13 and 17 all remove what=2 messages, and kinds 14, 15 and 16 all set
     * the trace id.
     */
    public static final HandoffActionConsumer TASK_RESUME = new HandoffActionConsumer(0);
    public static final HandoffActionConsumer HANDLER_REMOVE_CONNECT_TIMEOUT = new HandoffActionConsumer(1);
    public static final HandoffActionConsumer CONTROLLER_REMOVE_MESSAGES = new HandoffActionConsumer(2);
    public static final HandoffActionConsumer CALLBACK_CANCEL = new HandoffActionConsumer(3);
    public static final HandoffActionConsumer CONTROLLER_CLEAR_PENDING = new HandoffActionConsumer(4);
    public static final HandoffActionConsumer CALLBACK_DISCONNECT = new HandoffActionConsumer(5);
    public static final HandoffActionConsumer HANDLER_REMOVE_RECONNECT = new HandoffActionConsumer(6);
    public static final HandoffActionConsumer HANDLER_DELAYED_RECONNECT = new HandoffActionConsumer(7);
    public static final HandoffActionConsumer HANDLER_REMOVE_PENDING_TASK = new HandoffActionConsumer(8);
    public static final HandoffActionConsumer CALLBACK_INVOKE_A = new HandoffActionConsumer(9);
    public static final HandoffActionConsumer QUERY_CALLBACK_ZERO = new HandoffActionConsumer(10);
    public static final HandoffActionConsumer CALLBACK_INVOKE_B = new HandoffActionConsumer(11);
    public static final HandoffActionConsumer HANDLER_REMOVE_NET_SHARE = new HandoffActionConsumer(12);
    public static final HandoffActionConsumer HANDLER_REMOVE_NET_SHARE_ALT = new HandoffActionConsumer(13);
    public static final HandoffActionConsumer HIGH_TRACE_SET_ID = new HandoffActionConsumer(14);
    public static final HandoffActionConsumer HIGH_TRACE_SET_ID_ALT = new HandoffActionConsumer(15);
    public static final HandoffActionConsumer HIGH_TRACE_SET_ID_ALT2 = new HandoffActionConsumer(16);
    public static final HandoffActionConsumer HANDLER_REMOVE_STATE = new HandoffActionConsumer(17);
    public static final HandoffActionConsumer HANDLER_REMOVE_RECONNECT_ALT = new HandoffActionConsumer(18);
    public static final HandoffActionConsumer RUNNABLE_RUN = new HandoffActionConsumer(19);
    public static final HandoffActionConsumer NET_SHARE_OR_SPEAKER_SERVICE = new HandoffActionConsumer(20);
    public static final HandoffActionConsumer NET_SHARE_RESPONSE = new HandoffActionConsumer(21);
    public static final HandoffActionConsumer WIRELESS_STATE_A = new HandoffActionConsumer(22);
    public static final HandoffActionConsumer WIRELESS_STATE_B = new HandoffActionConsumer(23);
    public static final HandoffActionConsumer WIRELESS_STATE_C = new HandoffActionConsumer(24);
    public static final HandoffActionConsumer WIRELESS_STATE_D = new HandoffActionConsumer(25);
    public static final HandoffActionConsumer WIRELESS_STATE_E = new HandoffActionConsumer(26);
    public static final HandoffActionConsumer WIRELESS_STATE_F = new HandoffActionConsumer(27);
    public static final HandoffActionConsumer BT_FAIL_REPORT = new HandoffActionConsumer(28);
    public static final HandoffActionConsumer FAILURE_DISCONNECT = new HandoffActionConsumer(29);

    /**
     * Any int is accepted; values outside 0 to 28 reach the default branch, which closes the sink
     * connection and reports a failure.
     */
    public HandoffActionConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object p1) {
        switch (this.kind) {
            case 0: {
                // Resumes the suspended task only when both handle and listener are set and
                // handle.isTaskNodeListReady returns true for the stored node list. Otherwise it
                // only logs or does nothing, and the task stays suspended for a later call.
                SuspendTaskObject obj = (SuspendTaskObject) p1;
                if (obj.handle == null) {
                    Log.e("Handoff-SuspendTaskObject", "mTaskNodeStateJudge is null");
                } else if (obj.listener == null) {
                    Log.e("Handoff-SuspendTaskObject", "mTaskResumeCallback is null");
                } else {
                    List<SuspendTaskObject.TaskNode> aheadTaskNodes = obj.taskNodes;
                    if (obj.handle.isTaskNodeListReady(aheadTaskNodes)) {
                        obj.listener.onFinished();
                    }
                }
                break;
            }
            case 1: {
                Handler h = (Handler) p1;
                // removeMessages by what drops only pending messages with code 3 still queued on
                // this handler. A message already being handled is not affected.
                h.removeMessages(3);
                break;
            }
            case 2: {
                Handler h = (Handler) p1;
                h.removeMessages(0);
                break;
            }
            case 3: {
                ChannelBase.ChannelCallback cb = (ChannelBase.ChannelCallback) p1;
                cb.onClosed();
                break;
            }
            case 4: {
                Handler h = (Handler) p1;
                h.removeMessages(0);
                break;
            }
            case 5: {
                ChannelBase.ChannelCallback cb = (ChannelBase.ChannelCallback) p1;
                cb.onReady();
                break;
            }
            case 6: {
                Handler h = (Handler) p1;
                // Kinds 6, 8 and 18 all remove code 1, so they cancel the delayed code 1 message
                // that kind 7 posts, provided they run before it fires.
                h.removeMessages(1);
                break;
            }
            case 7: {
                Handler h = (Handler) p1;
                // Queues message code 1 to be delivered 20000 ms (20 seconds) from now. Calling
                // this twice without removing the first leaves two pending messages.
                h.sendEmptyMessageDelayed(1, 20000L);
                break;
            }
            case 8: {
                Handler h = (Handler) p1;
                h.removeMessages(1);
                break;
            }
            case 9: {
                ConnectNotifyStateMachine.ConnectListener l = (ConnectNotifyStateMachine.ConnectListener) p1;
                l.onConnectChanged();
                break;
            }
            case 10: {
                SingleConnectManager.ResultCallback rc = (SingleConnectManager.ResultCallback) p1;
                // Reports result 0 to the callback unconditionally; no connection state is checked
                // first.
                rc.onResult(0);
                break;
            }
            case 11: {
                HandoffSourceConnectAdapter.BusinessStateCallback sc = (HandoffSourceConnectAdapter.BusinessStateCallback) p1;
                sc.onBusinessStateChanged();
                break;
            }
            case 12: {
                Handler h = (Handler) p1;
                h.removeMessages(2);
                break;
            }
            case 13: {
                Handler h = (Handler) p1;
                h.removeMessages(2);
                break;
            }
            case 14: {
                HiTraceId traceId = (HiTraceId) p1;
                HiTrace.setId(traceId);
                break;
            }
            case 15: {
                HiTraceId traceId = (HiTraceId) p1;
                HiTrace.setId(traceId);
                break;
            }
            case 16: {
                HiTraceId traceId = (HiTraceId) p1;
                HiTrace.setId(traceId);
                break;
            }
            case 17: {
                Handler h = (Handler) p1;
                h.removeMessages(2);
                break;
            }
            case 18: {
                Handler h = (Handler) p1;
                h.removeMessages(1);
                break;
            }
            case 19: {
                Runnable r = (Runnable) p1;
                // Runs the Runnable synchronously on the caller's thread rather than posting it.
                r.run();
                break;
            }
            case 20: {
                Message m = (Message) p1;
                // instanceof is false for null, so a message with a null obj or a non-service obj
                // is ignored without a log.
                if (m.obj instanceof DMSDPDeviceService) {
                    DMSDPDeviceService service = (DMSDPDeviceService) m.obj;
                    // The service's id (field a) is compared ignoring case with field a of
                    // HandoffManager's connected device; only a match for the currently connected
                    // device goes on to change the service.
                    String deviceId = service.a;
                    HandoffManager mgr = HandoffManager.InstanceHolder.instance;
                    // arg1 carries the requested state. 202 stops the service and 203 starts it
                    // through the pad adapter; any other value is only logged. For example, arg1 =
                    // 203 with matching ids calls startDeviceService and logs its int result.
                    int curState = m.arg1;
                    DMSDPDevice device = mgr.connectedDevice;
                    // A missing connected device or a null pad adapter ends processing with an
                    // error log, and no service call is made.
                    if (device == null || service == null) {
                        Log.e("g", "device or service is null");
                    } else if (mgr.padAdapter == null) {
                        Log.e("g", "mPadAdapter is null when handleSpeakerServiceState");
                    } else {
                        String connectedDeviceId = device.a;
                        if (!deviceId.equalsIgnoreCase(connectedDeviceId)) {
                            LogUtils.logInfo("g", "device id is not same");
                        } else if (curState == 202) {
                            LogUtils.logInfo("g", "stopDeviceService-" + "DMSDPDeviceService" + service);
                            int ret = mgr.padAdapter.stopDeviceService(service);
                            TextHelper.logDebugStringInt("stop device service result:", ret, "g");
                        } else if (curState == 203) {
                            LogUtils.logInfo("g", "startDeviceService-" + "DMSDPDeviceService:" + service);
                            int ret = mgr.padAdapter.startDeviceService(service);
                            TextHelper.logDebugStringInt("startDeviceService result:", ret, "g");
                        } else {
                            Log.w("g", "unknown state of  speaker service : " + service + ",state : " + curState);
                        }
                    }
                }
                break;
            }
            case 21: {
                TlvItem responseItem = (TlvItem) p1;
                // requireNonNull throws NullPointerException if getInstance returns null, before
                // the item type is even checked.
                HandoffSinkConnManager mgr = HandoffSinkConnManager.getInstance();
                Objects.requireNonNull(mgr);
                // Only GalraVikResponse items are handled; any other TlvItem is dropped without a
                // log.
                if (responseItem instanceof GalraVikResponse) {
                    GalraVikResponse galraVikResponse = (GalraVikResponse) responseItem;
                    LogUtils.logInfo("handoff Sink BtConnMgr", "sendGalraVikResponse");
                    try {
                        // The request type and response code are packed as JSON and posted as the
                        // string obj of a MESSAGE_NET_SHARE_RESPONSE message. If serviceHandler is
                        // null, the JSON is built but nothing is sent.
                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("mGalraVikRequestType", galraVikResponse.requestType);
                        jsonBody.put("mGalraVikResponseCode", galraVikResponse.responseCode);
                        if (mgr.serviceHandler != null) {
                            Message resp = mgr.serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_NET_SHARE_RESPONSE.getMsgCode(), jsonBody.toString());
                            mgr.serviceHandler.sendMessage(resp);
                        }
                    } catch (JSONException e) {
                        Log.e("handoff Sink BtConnMgr", "sendGalraVikResponse parse json error");
                    }
                }
                break;
            }
            case 22: {
                // Kinds 22 and 24 both call onPreemptionAllowed, while kind 23 calls
                // onPreemptionTimeout, each directly on the caller's thread.
                ConflictManageStateMachine.StateListener startSearchListener = (ConflictManageStateMachine.StateListener) p1;
                startSearchListener.onPreemptionAllowed();
                break;
            }
            case 23: {
                ConflictManageStateMachine.StateListener stopSearchListener = (ConflictManageStateMachine.StateListener) p1;
                stopSearchListener.onPreemptionTimeout();
                break;
            }
            case 24: {
                ConflictManageStateMachine.StateListener stateListener = (ConflictManageStateMachine.StateListener) p1;
                stateListener.onPreemptionAllowed();
                break;
            }
            case 25: {
                // Kind 25 reports a timeout to the listener; kinds 26 and 27 both report a connect
                // failure.
                GarnetorStateListener listener = (GarnetorStateListener) p1;
                listener.onTimeout();
                break;
            }
            case 26: {
                GarnetorStateListener listener = (GarnetorStateListener) p1;
                listener.onConnectFailed();
                break;
            }
            case 27: {
                GarnetorStateListener listener = (GarnetorStateListener) p1;
                listener.onConnectFailed();
                break;
            }
            case 28: {
                Message m = (Message) p1;
                // requireNonNull on the singleton runs before the null check on the message, so a
                // missing manager throws even when the message is null.
                PhonePadSinkConnManager mgr = PhonePadSinkConnManager.SingletonHolder.instance;
                Objects.requireNonNull(mgr);
                if (m == null) {
                    Log.e("Handoff-PhonePadSinkConnManager", "handleMessage ERROR! msg is null");
                } else {
                    // Order of effects: record bizState 1 and stage result (7, 3) in the radar
                    // table, send the user-click-disconnect message with a null string, then
                    // forward the original message's obj as MESSAGE_USER_CANCEL if serviceHandler
                    // exists.
                    RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                    radar.putField("bizState", 1);
                    radar.reportStageResult(7, 3);
                    mgr.sendMessageWithString(OnehopSdkServiceMessage.MESSAGE_USER_CLICK_DISCONNECT.getMsgCode(), null);
                    if (mgr.serviceHandler != null) {
                        // obtainMessage binds the new message to serviceHandler, which is why
                        // sendToTarget can deliver it without naming a handler.
                        Message btMsg = mgr.serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_USER_CANCEL.getMsgCode(), m.obj);
                        btMsg.sendToTarget();
                    }
                }
                break;
            }
            default: {
                // The message is cast but its fields are not read. The branch closes the sink
                // connection with reason 7008 and reports result 1 for the PC_FAIL_TYPE_BT_CONNECT
                // failure type.
                Message m = (Message) p1;
                // Throws NullPointerException if the PcPadConnManager instance is null, so neither
                // the close nor the report happens in that case.
                Objects.requireNonNull(PcPadConnManager.getInstance());
                HandoffSinkConnManager.getInstance().closeWithReason(7008);
                BdReportUtil.reportResult(FailInfo.FailType.PC_FAIL_TYPE_BT_CONNECT.getId(), 1);
                break;
            }
        }
    }

    /**
     * Fixed at construction and read only by accept.
     */
    public final int kind;

}
