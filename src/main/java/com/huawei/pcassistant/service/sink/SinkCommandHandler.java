/*
 * Carries out one of six commands, chosen by the caseId fixed at construction, on a String payload
 * that the binder delivers. Each branch checks or parses the payload, mostly as JSON, and passes
 * the values to a singleton manager or service. The commands are: closing the pin activity,
 * starting and stopping drag-drop basic mode, net-share requests on the connection channel,
 * registering trace ids, and sending DFX reports. Each JSON branch catches its own JSONException
 * and logs it, so a malformed payload is dropped rather than thrown to the caller.
 */
package com.huawei.pcassistant.service.sink;

import app.handoff2.TextHelper;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;


import app.handoff.message.NamedCountItem;
import app.handoff.message.ObjectListMessage;

import app.handoff.channel.ModelChannel;

import app.galravik.GalraVikRequest;

import app.projection.device.OneHopDeviceStatus;

import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.service.sink.OnehopAssistantService.OnehopBinder;

import handoff.auth.ParcelReceiver;

import handoff.dragdrop.DragDropService;

import handoff.garnetor.AllConnectAdapter;

import handoff4.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * Implements the raw Consumer type, so accept receives Object and each branch casts it to String;
 * a non-String argument throws ClassCastException.
 */
public final class SinkCommandHandler implements Consumer {

    /**
     * Selects the branch in accept: 0 to 4 each have a branch, and every other value, 5 included,
     * goes to the DFX report branch.
     */
    public final int caseId;
    /**
     * Only null-checked inside accept; no branch calls anything on it.
     */
    public final OnehopBinder owner;

    public SinkCommandHandler(OnehopBinder onehopBinder, int caseId) {
        this.caseId = caseId;
        this.owner = onehopBinder;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.caseId;
        if (i == 0) {
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            // A null or empty payload is logged and ignored, so the connection manager is never
            // told the pin activity closed.
            if (TextUtils.isEmpty(payload)) {
                Log.e("HANDoff-OnehopSdkService", "onPinClose message is null");
                return;
            }
            try {
                // optBoolean gives false when the key is absent, so a payload of "{}" reports that
                // the user did not cancel.
                HandoffSinkConnManager.getInstance().handlePinActivityClosed(new JSONObject(payload).optBoolean("isCancelByUser"));
            } catch (JSONException e) {
                Log.e("HANDoff-OnehopSdkService", "onPinClose fail!");
            }
        } else if (i == 1) {
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "init basic mode...");
            // On phone devices only, pending message 1 on the key-mouse manager's handler is
            // cancelled and every listener gets onStart before basic mode is started.
            if (OneHopDeviceStatus.isPhoneDevice()) {
                PhoneKeyMouseConnManager manager = PhoneKeyMouseConnManager.getInstance();
                Handler handler = manager.handler;
                if (handler != null) {
                    handler.removeMessages(1);
                }
                // notify every registered listener that the projection check starts
                synchronized (manager.keyMouseListeners) {
                    for (PhoneKeyMouseConnManager.KeyMouseModeListener listener : manager.keyMouseListeners) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }
                }
            }
            try {
                // getString throws when "ip" is missing, which skips initBasicMode; the onStart
                // calls above have already been made by then.
                DragDropService.Holder.instance.initBasicMode(new JSONObject(payload).getString("ip"));
            } catch (JSONException e) {
                Log.e("HANDoff-OnehopSdkService", "onBasicModeCommand parse json fail!");
            }
        } else if (i == 2) {
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "uninit basic mode...");
            try {
                JSONObject jSONObject = new JSONObject(payload);
                // Both counts are required; if either is missing, the statistics report is
                // skipped.
                DragDropService.Holder.instance.reportStatistics(jSONObject.getInt("keyMouseUseCount"), jSONObject.getInt("shortcutKeyUseCount"));
            } catch (JSONException e) {
                Log.e("HANDoff-OnehopSdkService", "handleUnInitBasicMode parse json fail!");
            }
            // Sits outside the try, so basic mode is uninitialised even when the statistics
            // payload fails to parse.
            DragDropService.Holder.instance.uninitBasicMode();
        } else if (i == 3) {
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            if (TextUtils.isEmpty(payload)) {
                Log.e("HANDoff-OnehopSdkService", "handleGalraVikCmd message is null");
            } else {
                LogUtils.logInfo("HANDoff-OnehopSdkService", "onehop handleGalraVikCmd msg: " + payload);
                // The request goes through the client held in wifiConnClient; without it, or
                // without its channel, the command is only logged.
                ParcelReceiver btConnectorClient = HandoffSinkConnManager.getInstance().wifiConnClient;
                if (btConnectorClient == null) {
                    Log.e("handoff Sink BtConnMgr", "handleGalraVikCmd mBtConnectorClient is null");
                } else {
                    if (btConnectorClient.channel == null) {
                        Log.e("handoff BtConnClient", "handleGalraVikCmd mModelChannel is null");
                    } else {
                        GalraVikRequest galraVikRequest = new GalraVikRequest();
                        // Maps the command to a request type: "start_net_share" gives 1,
                        // "stop_net_share" gives 2, "get_network_type" gives 3.
                        if ("start_net_share".equals(payload)) {
                            galraVikRequest.requestType = 1;
                        } else if ("stop_net_share".equals(payload)) {
                            galraVikRequest.requestType = 2;
                        } else if ("get_network_type".equals(payload)) {
                            galraVikRequest.requestType = 3;
                        } else {
                            // For any other string requestType keeps its default value, and the
                            // request below is still sent.
                            Log.e("handoff BtConnClient", "invalid cmd:");
                        }
                        TextHelper.logDebugStrings("handleGalraVikCmd write cmd: ", payload, "handoff BtConnClient");
                        // The send runs on the pool thread, and the lambda reads
                        // btConnectorClient.channel again when it runs, not the value checked
                        // above.
                        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> btConnectorClient.channel.send(galraVikRequest));
                    }
                }
            }
        } else if (i == 4) {
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            if (TextUtils.isEmpty(payload)) {
                Log.e("HANDoff-OnehopSdkService", "onSetHitraceId message is null");
                return;
            }
            try {
                // Expects a payload such as {"hitrace":[{"hitraceId":"a","businessId":2}]};
                // getJSONArray throws if "hitrace" is missing or is not an array.
                JSONArray jSONArray = new JSONObject(payload).getJSONArray("hitrace");
                ArrayList<NamedCountItem> arrayList = new ArrayList<>();
                for (int index = 0; index < jSONArray.length(); index++) {
                    JSONObject item = jSONArray.getJSONObject(index);
                    // optString gives "" and optInt gives 0 for missing keys, so every array
                    // element still yields an item.
                    String optString = item.optString("hitraceId");
                    int optInt = item.optInt("businessId");
                    NamedCountItem namedCountItem = new NamedCountItem();
                    namedCountItem.name = optString;
                    namedCountItem.count = optInt;
                    arrayList.add(namedCountItem);
                    // Each id is registered locally as it is parsed; if a later element fails, the
                    // earlier registrations remain but nothing is sent.
                    PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.setTraceId(optString, optInt);
                }
                HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
                Objects.requireNonNull(manager);
                // The collected list goes to the peer only when the connection is not type-C; on
                // type-C the ids are registered locally only.
                if (!AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                    LogUtils.logInfo("handoff Sink BtConnMgr", "send trace id");
                    ParcelReceiver btConnectorClient = manager.wifiConnClient;
                    if (btConnectorClient != null) {
                        ModelChannel modelChannel = btConnectorClient.channel;
                        if (modelChannel != null) {
                            ObjectListMessage listMessage = new ObjectListMessage();
                            listMessage.items = arrayList;
                            // Unlike the net-share branch, this send runs on the calling thread.
                            modelChannel.send(listMessage);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("HANDoff-OnehopSdkService", "onSetHitraceId fail!");
            }
        } else {
            // Handles caseId 5 and any value not matched above.
            OnehopBinder binder = this.owner;
            String payload = (String) obj;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            if (TextUtils.isEmpty(payload)) {
                Log.e("HANDoff-OnehopSdkService", "onDfxReport message is null");
            } else {
                try {
                    JSONObject json = new JSONObject(payload);
                    // Missing "eventId" or "errorCode" keys are sent as 0.
                    HandoffSinkConnManager.getInstance().sendDfxReport(json.optInt("eventId"), json.optInt("errorCode"));
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "onDfxReport fail!");
                }
            }
        }
    }
}
