/*
 * Routes incoming messages on the sink side to the connection, reporting and screen-share
 * managers. Each instance is bound at construction to one service and one fixed caseId, and
 * accept() switches on that caseId, so a given instance always handles the same kind of message.
 * Cases 0 to 10 take a String: most parse it as JSON and pass one or two fields to a singleton
 * manager, either by a direct call or as a Handler message. Case 7 forwards the raw text, and case
 * 5 hands it to the report utility. Any other caseId takes an OnehopStartParam and starts the
 * service with a connect intent. JSON failures are logged and the message is dropped.
 */
package com.huawei.pcassistant.service.sink;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;


import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopStartParam;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;


import app.handoff18.PhonePadSinkNearbyConnect;
import app.handoff18.SinkConnector;

import app.handoff.dfx.NcDfxReporter;

import app.handoff2.TextHelper;

import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import util.LogUtils;

import veltelio.IOnehopCallback2;

import app.handoff.message.DisplayResultMessage;
import app.handoff.dfx.HandoffBdReport;

import app.handoff15.ConnectionInfo;

import handoff.sink.screen.ShareScreenManager;
import handoff.sink.screen.ShareScreenServer;

import handoff.task.TaskRunnable;

import handoff8.SessionTimer;

import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnehopMessageDispatcher implements Consumer {
    /**
     * Selects the switch branch in accept(). It is final, so the branch chosen for an instance
     * never changes.
     */
    public final int caseId;
    /**
     * Service passed in at construction. Each branch null-checks it; only the default branch calls
     * into it.
     */
    public final OnehopAssistantService service;

    @Override
    public void accept(Object obj) {
        // Local to each call, so it starts out true every time. Only case 6 reads or changes it.
        boolean noTransChannel = true;
        switch (this.caseId) {
            case 0:
                OnehopAssistantService privacyService = this.service;
                String privacyMessage = (String) obj;
                IOnehopCallback2 privacyCallback = OnehopAssistantService.sCurrentSession;
                // Throws NullPointerException when the dispatcher was built with a null service,
                // before the message is parsed.
                Objects.requireNonNull(privacyService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "onPrivacyChoice: " + privacyMessage);
                try {
                    // getString throws JSONException when the text is not JSON or has no
                    // "privacyChoice" key. That is caught below, so nothing is posted.
                    String privacyChoice = new JSONObject(privacyMessage).getString("privacyChoice");
                    // The handler is looked up twice. If there is no handler, the choice is
                    // dropped without a log.
                    if (HandoffSinkConnManager.getConnHandler() != null) {
                        HandoffSinkConnManager.getConnHandler().post(new TaskRunnable(privacyChoice, 11));
                    }
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "onPrivacyChoiceSelected fail!");
                }
                return;
            case 1:
                OnehopAssistantService confirmService = this.service;
                String confirmMessage = (String) obj;
                IOnehopCallback2 confirmCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(confirmService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "onWaitUserConfirmResult: " + confirmMessage);
                try {
                    // A missing "confirmResult" key throws before onConfirmResult runs, so the
                    // manager never receives a partial result.
                    PhonePadSinkConnManager.SingletonHolder.instance.onConfirmResult(new JSONObject(confirmMessage).getString("confirmResult"));
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "packageStartDiscoveryMessage fail!");
                }
                return;
            case 2:
                OnehopAssistantService authService = this.service;
                String authMessage = (String) obj;
                IOnehopCallback2 authCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(authService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "handleSendAuthResponsePc: " + authMessage);
                try {
                    JSONObject authJson = new JSONObject(authMessage);
                    // optInt returns 0 when a key is absent or not numeric, so missing fields are
                    // sent as 0 rather than failing.
                    int authType = authJson.optInt("authType");
                    int authResult = authJson.optInt("authResult");
                    HandoffSinkConnManager connManager = HandoffSinkConnManager.getInstance();
                    Objects.requireNonNull(connManager);
                    LogUtils.logInfo("handoff Sink BtConnMgr", "sendAuthResult");
                    Handler handler = connManager.connHandler;
                    if (handler != null) {
                        // Packs both values into one message: for {"authType":2,"authResult":1}
                        // this sends what=21, arg1=2, arg2=1. With no handler, the result is
                        // dropped.
                        handler.sendMessage(handler.obtainMessage(21, authType, authResult));
                    }
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "handleSendAuthResponsePc fail!");
                }
                return;
            case 3:
                OnehopAssistantService usbService = this.service;
                String usbMessage = (String) obj;
                IOnehopCallback2 usbCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(usbService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "handleUsbConnectChoice");
                try {
                    // The choice is read with getString, so a message without "usbConnectChoice"
                    // is logged and never reaches handleUsbChoice.
                    PcPadConnManager.getInstance().handleUsbChoice(new JSONObject(usbMessage).getString("usbConnectChoice"));
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "handleUsbConnectChoice fail");
                }
                return;
            case 4:
                OnehopAssistantService trustService = this.service;
                String trustMessage = (String) obj;
                IOnehopCallback2 trustCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(trustService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "onTrustChoiceSelected: " + trustMessage);
                try {
                    // The value under "choice" goes to sendTrustChoice as is; a missing key ends
                    // in the catch below.
                    HandoffSinkConnManager.getInstance().sendTrustChoice(new JSONObject(trustMessage).getString("choice"));
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "onTrustChoiceSelected fail!");
                }
                return;
            case 5:
                OnehopAssistantService reportService = this.service;
                String reportMessage = (String) obj;
                IOnehopCallback2 reportCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(reportService);
                Objects.requireNonNull(PcPadConnManager.getInstance());
                // Locking on the BdReportUtil class serialises this path with other code that
                // holds the same lock while using its static entry.
                synchronized (BdReportUtil.class) {
                    // TextUtils.isEmpty is true for both null and "", so neither produces a
                    // report.
                    if (TextUtils.isEmpty(reportMessage)) {
                        Log.e("handoff-BdReportUtil", "message from aa is null");
                    } else {
                        // Creates the shared entry on first use so the parse below has somewhere
                        // to write.
                        if (BdReportUtil.entry == null) {
                            BdReportUtil.entry = new PcPadConnectReportEntry();
                        }
                        // The start time is taken from elapsedRealtime, which keeps counting
                        // through deep sleep. It is set before parsing, updating and reporting, so
                        // those three calls see it.
                        PcPadConnectReportEntry.ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime = SystemClock.elapsedRealtime();
                        BdReportUtil.parseResultJson(reportMessage);
                        BdReportUtil.updateAllConsumeTime();
                        BdReportUtil.report();
                    }
                }
                return;
            case 6:
                OnehopAssistantService requestService = this.service;
                String requestMessage = (String) obj;
                IOnehopCallback2 requestCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(requestService);
                PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
                // Holding the manager's monitor keeps sinkConnection, connectRequested and
                // pendingTask consistent with other code that synchronizes on the same manager.
                synchronized (phonePadManager) {
                    LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "request sink reconnection");
                    SinkConnector sinkConnector = phonePadManager.sinkConnection;
                    // Only a nearby-type connector is reopened; for any other connector type, or a
                    // null one, the request does nothing.
                    if (sinkConnector instanceof PhonePadSinkNearbyConnect) {
                        PhonePadSinkNearbyConnect nearbyConnect = (PhonePadSinkNearbyConnect) sinkConnector;
                        // An existing command channel defers the reopen instead of running it now.
                        if (HandoffSinkConnManager.getInstance().cmdTransChannel != null) {
                            noTransChannel = false;
                        }
                        if (noTransChannel) {
                            // The request flag is set before the session is opened, so the state
                            // is already marked when openSessionWithConfig runs.
                            phonePadManager.connectRequested.set(true);
                            nearbyConnect.openSessionWithConfig(phonePadManager.openSessionParams);
                        } else {
                            // The deferred reopen is stored as pendingTask and message 2 is queued
                            // on the manager's handler 1000 ms later. A second request within that
                            // time replaces the stored task.
                            phonePadManager.pendingTask = () -> {
                                phonePadManager.connectRequested.set(true);
                                nearbyConnect.openSessionWithConfig(phonePadManager.openSessionParams);
                            };
                            phonePadManager.handler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }
                return;
            case 7:
                OnehopAssistantService forwardService = this.service;
                String forwardMessage = (String) obj;
                IOnehopCallback2 forwardCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(forwardService);
                if (HandoffSinkConnManager.getConnHandler() != null) {
                    // The text is forwarded unparsed as the obj of message 37; with no handler it
                    // is dropped.
                    HandoffSinkConnManager.getConnHandler().obtainMessage(37, forwardMessage).sendToTarget();
                }
                return;
            case 8:
                OnehopAssistantService reconnectService = this.service;
                String reconnectMessage = (String) obj;
                IOnehopCallback2 reconnectCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(reconnectService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "onReconnect: " + reconnectMessage);
                try {
                    JSONObject reconnectJson = new JSONObject(reconnectMessage);
                    // Missing ids fall back to "000051" and "00", the same defaults the default
                    // branch uses.
                    String modelId = reconnectJson.optString("modelId", "000051");
                    String subModelId = reconnectJson.optString("subModelId", "00");
                    Objects.requireNonNull(HandoffSinkConnManager.getInstance());
                    // Reconnects through the phone–pad manager with the first argument true and a
                    // null last argument.
                    PhonePadSinkConnManager.SingletonHolder.instance.startConnect(true, modelId, subModelId, null);
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "onReconnect fail!");
                }
                return;
            case 9:
                OnehopAssistantService displayService = this.service;
                String displayMessage = (String) obj;
                IOnehopCallback2 displayCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(displayService);
                // Only null is rejected here. An empty or malformed string goes on to the parse
                // below and counts as a failed display.
                if (displayMessage == null) {
                    Log.e("HANDoff-OnehopSdkService", "message is null");
                    return;
                }
                ShareScreenManager shareScreenManager = ShareScreenManager.getInstance();
                Objects.requireNonNull(shareScreenManager);
                // Starts at 0, so a parse failure falls into the failure branch rather than the
                // success branch.
                int displayResult = 0;
                int hisightError;
                try {
                    JSONObject resultJson = new JSONObject(displayMessage);
                    displayResult = resultJson.optInt("displayResult");
                    // optInt never throws, so the catch only runs when the text itself is not
                    // JSON; in that case both values stay 0.
                    hisightError = resultJson.optInt("hisightError");
                } catch (JSONException e) {
                    Log.e("HANDoff-SinkShareScreenManager", "onDisplayResultNotify fail!");
                    hisightError = 0;
                }
                TextHelper.logDebugStringInt("handleDisplayResultNotify result =", displayResult, "HANDoff-SinkShareScreenManager");
                // Only displayResult 1 counts as success. For example, 0 or 2 take the else branch
                // and record hisightError as errorCode.
                if (displayResult == 1) {
                    AllConnectAdapter adapter = AllConnectAdapter.AdapterHolder.instance;
                    // The scene label depends on the adapter type and is shared by both reporting
                    // calls below.
                    String scene = adapter.isTypeC() ? "pad-pc" : "pad-phone";
                    NcDfxReporter.handleNcDfxSubProcessEvent(scene, "MSDP+HiSight", "end");
                    NcDfxReporter.handleNcDfxConnectSuccessEvent(scene);
                    GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
                    Objects.requireNonNull(stateManager);
                    // The device is reported as state 2 first, then pending timeouts are cleared
                    // and the local flags updated, so a late timeout cannot undo the success.
                    adapter.onDeviceStateChanged(2, 0, GarnetorSinkManager.ManagerHolder.instance.deviceId);
                    stateManager.removeTimeoutMessages();
                    stateManager.connecting = false;
                    stateManager.state.set(2);
                    RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                    radarTableManager.putField("bizState", 1);
                    // Stages 6 and 7 are both marked with result 1 on success; failure marks only
                    // stage 6, with result 2.
                    radarTableManager.reportStageResult(6, 1);
                    radarTableManager.reportStageResult(7, 1);
                } else {
                    RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                    radarTableManager.putField("errorCode", hisightError);
                    radarTableManager.reportStageResult(6, 2);
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The notification is sent only when a share server exists and the adapter is type
                // E. The radar and state updates above happen either way.
                if (shareScreenManager.shareServer != null && AllConnectAdapter.AdapterHolder.instance.isTypeE()) {
                    ShareScreenServer shareServer = shareScreenManager.shareServer;
                    // Both values are in wall-clock milliseconds from System.currentTimeMillis, so
                    // the difference is a duration in ms.
                    long notifyCostTime = currentTimeMillis - shareScreenManager.lastStateTime;
                    Objects.requireNonNull(shareServer);
                    LogUtils.logInfo("HANDoff-SinkShareScreenServer", "sendDisplayResultNotification.");
                    DisplayResultMessage resultMessage = new DisplayResultMessage();
                    resultMessage.displayResult = displayResult;
                    resultMessage.sessionId = HandoffBdReport.getConnectionEntry().sessionId;
                    long switchCostTime = GarnetorDeviceStateManager.getInstance().pullTimeElapsed;
                    // Clamps zero or negative values to 0; for example, -5 is sent as 0.
                    resultMessage.switchCostTime = switchCostTime <= 0L ? 0L : switchCostTime;
                    resultMessage.errorCode = hisightError;
                    resultMessage.notifyCostTime = notifyCostTime;
                    SessionTimer timeRecordManager = SessionTimer.InstanceHolder.INSTANCE;
                    // Each recorded interval counts only when its end lies after a set start; the pair is reset after reading.
                    long viewLoadStart = timeRecordManager.viewLoadStartTime;
                    long viewLoadTime;
                    long viewLoadEnd;
                    // Example: start 1000 and end 1350 give 350. An end of 900, or a start of 0,
                    // gives 0.
                    if (viewLoadStart > 0L && (viewLoadEnd = timeRecordManager.viewLoadEndTime) > viewLoadStart) {
                        viewLoadTime = viewLoadEnd - viewLoadStart;
                    } else {
                        viewLoadTime = 0L;
                    }
                    timeRecordManager.viewLoadStartTime = 0L;
                    timeRecordManager.viewLoadEndTime = 0L;
                    LogUtils.logInfo("Handoff-TimeRecordManager", "view load time:" + viewLoadTime);
                    resultMessage.viewLoadTime = viewLoadTime;
                    long interactStart = timeRecordManager.interactStartTime;
                    long interactTime;
                    long interactEnd;
                    if (interactStart > 0L && (interactEnd = timeRecordManager.interactEndTime) > interactStart) {
                        interactTime = interactEnd - interactStart;
                    } else {
                        interactTime = 0L;
                    }
                    timeRecordManager.interactStartTime = 0L;
                    timeRecordManager.interactEndTime = 0L;
                    LogUtils.logInfo("Handoff-TimeRecordManager", "business interact time:" + interactTime);
                    resultMessage.interactTime = interactTime;
                    long dmsdpStart = timeRecordManager.dmsdpStartTime;
                    long dmsdpAdvanceTime;
                    long dmsdpEnd;
                    if (dmsdpStart > 0L && (dmsdpEnd = timeRecordManager.dmsdpEndTime) > dmsdpStart) {
                        dmsdpAdvanceTime = dmsdpEnd - dmsdpStart;
                    } else {
                        dmsdpAdvanceTime = 0L;
                    }
                    timeRecordManager.dmsdpStartTime = 0L;
                    timeRecordManager.dmsdpEndTime = 0L;
                    LogUtils.logInfo("Handoff-TimeRecordManager", "dmsdp started in advance time:" + dmsdpAdvanceTime);
                    resultMessage.dmsdpAdvanceTime = dmsdpAdvanceTime;
                    long aaStart = timeRecordManager.aaStartTime;
                    long aaStartDuration;
                    long aaEnd;
                    if (aaStart > 0L && (aaEnd = timeRecordManager.aaEndTime) > aaStart) {
                        aaStartDuration = aaEnd - aaStart;
                    } else {
                        aaStartDuration = 0L;
                    }
                    timeRecordManager.aaStartTime = 0L;
                    timeRecordManager.aaEndTime = 0L;
                    LogUtils.logInfo("Handoff-TimeRecordManager", "Aa start time:" + aaStartDuration);
                    resultMessage.aaStartTime = aaStartDuration;
                    // Sent only after every timing field is filled and every recorder pair has
                    // been cleared.
                    shareServer.channel.send(resultMessage);
                }
                return;
            case 10:
                OnehopAssistantService qrService = this.service;
                String qrMessage = (String) obj;
                IOnehopCallback2 qrCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(qrService);
                try {
                    // getString throws when "qrRandom" is missing, so sinkInfo is left untouched
                    // and no acceptor starts.
                    String qrRandom = new JSONObject(qrMessage).getString("qrRandom");
                    PhonePadSinkConnManager qrManager = PhonePadSinkConnManager.SingletonHolder.instance;
                    // Creates the connection info on first use so the subtitle has a holder.
                    if (qrManager.sinkInfo == null) {
                        qrManager.sinkInfo = new ConnectionInfo();
                    }
                    qrManager.sinkInfo.mSubtitle = qrRandom;
                    // The subtitle is stored before the acceptor starts, so it is in place when
                    // startPadAcceptor runs.
                    HandoffSinkConnManager.getInstance().startPadAcceptor();
                } catch (JSONException e) {
                    Log.e("HANDoff-OnehopSdkService", "onSetQrRandomString fail!");
                }
                return;
            default:
                OnehopAssistantService bleService = this.service;
                // Reached for every caseId outside 0 to 10, including negative ones. The argument
                // must be an OnehopStartParam.
                OnehopStartParam startParam = (OnehopStartParam) obj;
                IOnehopCallback2 bleCallback = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(bleService);
                LogUtils.logInfo("HANDoff-OnehopSdkService", " startBleListener : " + startParam);
                // Null model ids are replaced with "000051" and "00" before the connect intent is
                // built, and the BLE broadcast flag is passed through unchanged.
                bleService.startService(bleService.buildConnectIntent(startParam.isNeedBleBroadcast(), startParam.getModelId() == null ? "000051" : startParam.getModelId(), startParam.getSubModelId() == null ? "00" : startParam.getSubModelId()));
                return;
        }
    }

    /**
     * The caseId is stored as given and is not range-checked; values outside 0 to 10 select the
     * start-service branch.
     */
    public OnehopMessageDispatcher(OnehopAssistantService onehopAssistantService, int caseId) {
        this.caseId = caseId;
        this.service = onehopAssistantService;
    }
}
