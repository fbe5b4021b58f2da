/*
 * A single Consumer class whose behaviour is fixed by the integer type given at construction, with
 * one public static instance per type code from 0 to 23. accept casts its argument to whatever the
 * selected case expects and performs one action. Types 0 to 2 take Android Messages that drive the
 * phone/pad sink connection (incoming payloads, connection start, connection cancel). Other types
 * forward to callbacks, reset state, clear a subtitle, set the current HiTrace id, or parse
 * business ids into a process-wide set. An argument of the wrong type makes the cast throw
 * ClassCastException.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.util.radar.RadarTableBase;

import callback.ConnectListener;
import handoff.sdk.HandoffEventListener;
import app.handoff14.PayloadConsumer;
import protocol.CancelResult;
import handoff.security.HiChainManager;
import sink.SinkStateManager;
import app.handoff15.ConnectionInfo;
import task.TaskQueue;
import handoff10.HandoffWifiAccepter;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SinkMessageConsumer implements Consumer {
    /**
     * Each constant holds only its final type code, so one instance can be shared by any number of
     * callers.
     */
    public static final SinkMessageConsumer onDataReceived = new SinkMessageConsumer(0);

    public static final SinkMessageConsumer onStartConnect = new SinkMessageConsumer(1);

    public static final SinkMessageConsumer onConnectCancel = new SinkMessageConsumer(2);

    public static final SinkMessageConsumer onReset = new SinkMessageConsumer(3);

    public static final SinkMessageConsumer onRemoveTimeout = new SinkMessageConsumer(4);

    public static final SinkMessageConsumer onClearDeviceName = new SinkMessageConsumer(5);

    public static final SinkMessageConsumer onConsumeTime = new SinkMessageConsumer(6);

    public static final SinkMessageConsumer onTraceIdSetA = new SinkMessageConsumer(7);

    public static final SinkMessageConsumer onTraceIdSetB = new SinkMessageConsumer(8);

    public static final SinkMessageConsumer onTraceIdSetC = new SinkMessageConsumer(9);

    public static final SinkMessageConsumer onTraceIdSetD = new SinkMessageConsumer(10);

    public static final SinkMessageConsumer onTraceIdSetE = new SinkMessageConsumer(11);

    public static final SinkMessageConsumer onTraceIdSetF = new SinkMessageConsumer(12);

    public static final SinkMessageConsumer onCallbackExecute = new SinkMessageConsumer(13);

    public static final SinkMessageConsumer onReleasedA = new SinkMessageConsumer(14);

    public static final SinkMessageConsumer onReleasedB = new SinkMessageConsumer(15);

    public static final SinkMessageConsumer onReleasedC = new SinkMessageConsumer(16);

    public static final SinkMessageConsumer onConnectionStateOff = new SinkMessageConsumer(17);

    public static final SinkMessageConsumer onConnectionStateOn = new SinkMessageConsumer(18);

    public static final SinkMessageConsumer onHandoffReady = new SinkMessageConsumer(19);

    public static final SinkMessageConsumer onRadarDeInit = new SinkMessageConsumer(20);

    public static final SinkMessageConsumer onUsbInfoReset = new SinkMessageConsumer(21);

    public static final SinkMessageConsumer onBusinessIdsRegistered = new SinkMessageConsumer(22);

    /**
     * No case handles type 23, so this instance always runs the default branch.
     */
    public static final SinkMessageConsumer onDefaultMessage = new SinkMessageConsumer(23);

    /**
     * Business ids the SDK client registered for raw data (message 230); kept for the process.
     */
    public static final class RawDataRegistry {
        /**
         * A thread-safe set backed by ConcurrentHashMap; case 22 only adds to it, so ids
         * accumulate and duplicates collapse into one entry.
         */
        public static final Set<String> businessIds = ConcurrentHashMap.newKeySet();
    }

    /**
     * Selects the branch taken by accept; it cannot change after construction.
     */
    public final int type;

    public SinkMessageConsumer(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object param) {
        switch (type) {
            default: {
                // The cast result is discarded; it only rejects a non-String argument with
                // ClassCastException, while null passes.
                String.class.cast(param);
                Handler connHandler = HandoffSinkConnManager.getInstance().connHandler;
                // If the connection handler does not exist yet, message 29 is dropped without any
                // log.
                if (connHandler != null) {
                    connHandler.sendEmptyMessage(29);
                }
                break;
            }
            case 0: {
                Message message = (Message) param;
                PhonePadSinkConnManager manager = PhonePadSinkConnManager.SingletonHolder.instance;
                Object obj = message.obj;
                // A null or non-byte[] obj is ignored, so notifyDataReceived runs only when a
                // payload is present.
                if (obj instanceof byte[]) {
                    byte[] data = (byte[]) obj;
                    // The payload reaches sinkInfo through PayloadConsumer mode 1 only when
                    // sinkInfo is non-null; notifyDataReceived runs either way.
                    Optional.ofNullable(manager.sinkInfo).ifPresent(new PayloadConsumer(data, 1));
                    HandoffSinkConnManager.getInstance().notifyDataReceived();
                }
                break;
            }
            case 1: {
                Message message = (Message) param;
                PhonePadSinkConnManager manager = PhonePadSinkConnManager.SingletonHolder.instance;
                // Defaults to an empty string, so a missing or non-String obj still gives
                // handleConnect a non-null value.
                String peerInfo = "";
                Object obj = message.obj;
                if (obj instanceof String) {
                    peerInfo = (String) obj;
                }
                // A pending connection is resumed rather than rebuilt, and the flag is cleared
                // afterwards so the next start takes the fresh-connection path.
                if (ConnectStateTracker.getInstance().isPending()) {
                    HandoffSinkConnManager.getInstance().resumeConnection();
                    ConnectStateTracker.getInstance().clearPending();
                } else {
                    // Existing connections are closed before the new peer info is stored and
                    // passed to handleConnect, so the new attempt does not overlap old ones.
                    HandoffSinkConnManager.getInstance().closeAllConnections();
                    HandoffSinkConnManager.getInstance().setPeerInfo(peerInfo);
                    manager.handleConnect(peerInfo);
                }
                // Runs on both paths and reports the message's arg1 and arg2.
                DftReporter.InstanceHolder.INSTANCE.reportConnectFailInfo(message.arg1, message.arg2);
                break;
            }
            case 2: {
                Message message = (Message) param;
                PhonePadSinkConnManager manager = PhonePadSinkConnManager.SingletonHolder.instance;
                // With no listener nothing happens at all, not even the radar report.
                if (manager.connectListener != null) {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        String info = (String) obj;
                        try {
                            // A missing key defaults to true and gives code 0; for example
                            // {"isUserCancel":false} gives code -1. Invalid JSON is only logged,
                            // so neither the report nor the callback happens.
                            boolean isUserCancel = new JSONObject(info).optBoolean("isUserCancel", true);
                            RadarTableManager radarTable = RadarTableManager.InstanceHolder.INSTANCE;
                            // The radar fields are written before the listener is told of the
                            // cancel.
                            radarTable.putField("bizState", 1);
                            radarTable.reportStageResult(7, 3);
                            int cancelCode = isUserCancel ? 0 : -1;
                            ConnectListener listener = manager.connectListener;
                            CancelResult result = new CancelResult();
                            result.code = cancelCode;
                            listener.onConnectCancel(result);
                        } catch (JSONException e) {
                            Log.e("Handoff-PhonePadSinkConnManager", "JSONException error");
                        }
                    }
                }
                break;
            }
            case 3: {
                // The returned instance is not used; only the call itself matters before the sink
                // state is reset.
                PcPadConnManager.getInstance();
                SinkStateManager.getInstance().reset();
                break;
            }
            case 4: {
                // Removes any queued message 5 from the given handler.
                HandoffSinkConnManager.ConnHandler.class.cast(param).removeMessages(5);
                break;
            }
            case 5: {
                // Clears the subtitle in place; case 21 does the same thing.
                ConnectionInfo.class.cast(param).mSubtitle = "";
                break;
            }
            case 6: {
                PcPadConnectReportEntry.ConsumeTimeEnum.class.cast(param).getTimeInfo().reset();
                break;
            }
            case 7: {
                // Cases 7 to 12 are identical and install the given id as the current HiTrace id;
                // the constants differ only in their type code.
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 8: {
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 9: {
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 10: {
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 11: {
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 12: {
                HiTrace.setId(HiTraceId.class.cast(param));
                break;
            }
            case 13: {
                TaskQueue.Callback.class.cast(param).execute();
                break;
            }
            case 14: {
                // Cases 14 to 16 are identical and invoke the release callback.
                HandoffWifiAccepter.ReleaseCallback.class.cast(param).onReleased();
                break;
            }
            case 15: {
                HandoffWifiAccepter.ReleaseCallback.class.cast(param).onReleased();
                break;
            }
            case 16: {
                HandoffWifiAccepter.ReleaseCallback.class.cast(param).onReleased();
                break;
            }
            case 17: {
                // Case 17 reports the connection as down (false) and case 18 reports it as up
                // (true).
                HiChainManager.HiChainListener.class.cast(param).onConnectionState(false);
                break;
            }
            case 18: {
                HiChainManager.HiChainListener.class.cast(param).onConnectionState(true);
                break;
            }
            case 19: {
                // A plain cast, which fails with ClassCastException just as Class.cast would.
                HandoffEventListener listener = (HandoffEventListener) param;
                listener.onHandoffReady();
                break;
            }
            case 20: {
                RadarTableBase.class.cast(param).deInit();
                break;
            }
            case 21: {
                ConnectionInfo.class.cast(param).mSubtitle = "";
                break;
            }
            case 22: {
                String message = String.class.cast(param);
                // A null or empty message is logged and leaves the registry unchanged.
                if (TextUtils.isEmpty(message)) {
                    Log.e("Handoff-PAD-CommonUtils", "registerRawDataBusinessIds error. message empty!");
                } else {
                    // Ids are first collected in a temporary set, so the registry changes only if
                    // the whole array parses; for example
                    // {"businessIds":[{"businessId":"a"},{"businessId":"b"}]} adds a and b, while
                    // one entry without businessId adds nothing.
                    HashSet<String> businessIds = new HashSet<>();
                    try {
                        JSONArray jsonArray = new JSONObject(message).getJSONArray("businessIds");
                        for (int index = 0; index < jsonArray.length(); index++) {
                            businessIds.add(jsonArray.getJSONObject(index).getString("businessId"));
                        }
                    } catch (JSONException e) {
                        Log.e("Handoff-PAD-CommonUtils", "registerRawDataBusinessIds error.");
                        // Returning here has the same effect as break, because nothing follows the
                        // switch.
                        return;
                    }
                    RawDataRegistry.businessIds.addAll(businessIds);
                }
                break;
            }
        }
    }
}
