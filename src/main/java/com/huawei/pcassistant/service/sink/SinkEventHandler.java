/*
 * Carries out one of sixteen actions, chosen by caseId, for an event arriving through a binder
 * entry. Most branches ignore the payload and make one call: disconnect the sink, start or reuse
 * Wi-Fi P2P, post a message to the recovery handler, stop BLE advertising, drive the Garnetor
 * device state, close connections, clear a flag, reset timers or send a DFX event. Two branches
 * build a JSON object holding device ids, the device name and the session key, and return it
 * through the static current session's onCommand with codes 33 and 253. The only branch that
 * parses its payload maps it to OnehopStartParam and hands it to an OnehopMessageDispatcher. JSON
 * and remote-call failures in the reply branches are logged, not rethrown.
 */
package com.huawei.pcassistant.service.sink;

import app.handoff2.TextHelper;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.handoff.dfx.NcDfxReporter;

import com.huawei.pcassistant.adapter.sinkadapter.OnehopStartParam;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkRecoveryManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.service.sink.OnehopAssistantService.OnehopBinder;

import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import handoff.sink.screen.ShareScreenManager;

import handoff4.CollaborationFeatureMask;
import handoff4.JsonUtil;

import handoff8.SessionTimer;

import veltelio.IOnehopCallback2;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.LogUtils;

/**
 * Raw Consumer: each branch casts its argument to String, even branches that never read it.
 */
public final class SinkEventHandler implements Consumer {
    public final int caseId;
    /**
     * Gives access to the binder and, through it, the service and its context.
     */
    public final OnehopBinder.Entry owner;

    public SinkEventHandler(OnehopBinder.Entry entry, int caseId) {
        this.caseId = caseId;
        this.owner = entry;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.caseId;
        if (i == 0) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopAssistantService service = entry.binder.service;
            IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
            // The payload is ignored, and the sink is disconnected unconditionally.
            service.disconnectSink();
        } else if (i == 1) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "querySourceDeviceInfo : ");
            HandoffSinkP2pConnManager instance = HandoffSinkP2pConnManager.getInstance();
            boolean connected;
            // Reads the P2P flag while holding the manager's monitor and keeps a copy, so the
            // decision below uses one consistent value.
            synchronized (instance) {
                StringBuilder stringBuilder = TextHelper.startBuilder("isWifiP2pConnected : ");
                stringBuilder.append(instance.mIsWifiP2pConnected);
                LogUtils.logInfo("HandoffSinkP2pConnManager", stringBuilder.toString());
                connected = instance.mIsWifiP2pConnected;
            }
            // With no P2P link a connection is started; with a link, message 3 is posted to the
            // screen-share handler instead.
            if (!connected) {
                HandoffSinkP2pConnManager.getInstance().startWifiP2pConnect();
            } else {
                ShareScreenManager screenManager = ShareScreenManager.getInstance();
                Handler handler = screenManager.handler;
                if (handler != null) {
                    // The Message is obtained from the same handler that sends it, and obj is left
                    // null because message 3 carries no data.
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = null;
                    screenManager.handler.sendMessage(msg);
                } else {
                    Log.e("HANDoff-SinkShareScreenManager",
                            "sendMessageToHandler: obtainMessage get null: msgId 3");
                }
            }
        } else if (i == 2) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            // Chooses the id source: with nearby enabled, nearbyLocalId is used and localIp is "";
            // otherwise the UDID from CommUtils (or "") and the manager's local IP (or "") are
            // used.
            boolean supportNearby = HandoffSinkConnManager.getInstance().nearbyEnabled;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("localDeviceId", supportNearby
                        ? HandoffSinkConnManager.getInstance().nearbyLocalId
                        : CommUtils.getHarmonyUdidOptional().orElse(""));
                // Both branches yield remoteDeviceId; org.json's put removes the key for a null
                // value, so a null id leaves "remoteDeviceId" out of the reply.
                jsonObject.put("remoteDeviceId", supportNearby
                        ? HandoffSinkConnManager.getInstance().remoteDeviceId
                        : Optional.ofNullable(HandoffSinkConnManager.getInstance().remoteDeviceId).orElse(null));
                jsonObject.put("localDeviceName", EmuiUtils.getBluetoothName(binder.service.context));
                jsonObject.put("localIp",
                        !supportNearby ? HandoffSinkConnManager.getInstance().getLocalIp().orElse("") : "");
                jsonObject.put("sessionKey", HandoffSecurity.sessionKey);
                jsonObject.put("isSupportNearby", HandoffSinkConnManager.getInstance().nearbyEnabled);
                // Code 33 returns the device info JSON; a null sCurrentSession throws
                // NullPointerException, which neither catch handles.
                OnehopAssistantService.sCurrentSession.onCommand(33, jsonObject.toString());
            } catch (JSONException e) {
                String errorMessage = SinkLogHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("JSONException msg:"));
                Log.e("HANDoff-OnehopSdkService", errorMessage);
            } catch (RemoteException e) {
                String errorMessage = TextHelper.startBuilder("RemoteException msg:").append(e.getMessage()).toString();
                Log.e("HANDoff-OnehopSdkService", errorMessage);
            }
        } else if (i == 3) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            Handler handler = HandoffSinkRecoveryManager.getInstance().recoveryHandler;
            LogUtils.logInfo("HANDoff-OnehopSdkService", "switch channel confirm...");
            if (handler != null) {
                // Message 22 asks the recovery handler to confirm the channel switch; with no
                // handler the request is dropped.
                handler.sendEmptyMessage(22);
            }
        } else if (i == 4) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            Handler handler = HandoffSinkRecoveryManager.getInstance().recoveryHandler;
            LogUtils.logInfo("HANDoff-OnehopSdkService", "reconnect p2p req...");
            if (handler != null) {
                // Message 25 asks the recovery handler to reconnect P2P; with no handler the
                // request is dropped.
                handler.sendEmptyMessage(25);
            }
        } else if (i == 5) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            HandoffSinkConnManager.getInstance().stopBleAdvertising();
        } else if (i == 6) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "on pc pad business canceled");
            // Acts on type-C links only: if a connect-complete task exists, it reports a
            // disconnect with code 0; otherwise pairing restarts for the current Garnetor device
            // id.
            if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                if (HandoffSinkConnManager.getInstance().connectCompleteTask != null) {
                    GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
                } else {
                    GarnetorDeviceStateManager.getInstance()
                            .startPairing(GarnetorSinkManager.ManagerHolder.instance.deviceId);
                }
            }
        } else if (i == 7) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);
            // With feature 128L supported, the Garnetor device moves to connecting; without it, a
            // disconnect with code 0 is reported.
            if (CollaborationFeatureMask.isFeatureSupported(128L)) {
                GarnetorDeviceStateManager.getInstance()
                        .startConnecting(GarnetorSinkManager.ManagerHolder.instance.deviceId);
            } else {
                GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
            }
        } else if (i == 8) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            Objects.requireNonNull(entry);
            // The dispatcher (case 11 of OnehopMessageDispatcher) runs only when the returned
            // Optional holds a parsed start parameter.
            Optional fromJson = JsonUtil.fromJson(payload, OnehopStartParam.class);
            OnehopAssistantService service = entry.binder.service;
            fromJson.ifPresent(new OnehopMessageDispatcher(service, 11));
        } else if (i == 9) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopAssistantService service = entry.binder.service;
            IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
            Objects.requireNonNull(service);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "handleCloseAllConnection");
            HandoffSinkConnManager.getInstance().closeAllConnections();
        } else if (i == 10) {
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopAssistantService service = entry.binder.service;
            IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
            Objects.requireNonNull(service);
            LogUtils.logInfo("HANDoff-OnehopSdkService", "handleUsbRelatedDialogDismiss");
            // Clears connectingFlag once the USB dialog is dismissed.
            PcPadConnManager.getInstance().connectingFlag.set(false);
        } else if (i != 11) {
            if (i == 12) {
                OnehopBinder.Entry entry = this.owner;
                String payload = (String) obj;
                OnehopAssistantService service = entry.binder.service;
                IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(service);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "handleSafeDrivingExit");
                // Sends pair response code -115 with zeros through secConnectorClient, with no
                // null check on that client.
                HandoffSinkConnManager.getInstance().secConnectorClient.sendPairResponse(-115, 0, 0);
            } else if (i == 13) {
                OnehopBinder.Entry entry = this.owner;
                String payload = (String) obj;
                OnehopAssistantService service = entry.binder.service;
                IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(service);
                LogUtils.logInfo("HANDoff-OnehopSdkService", "recordStartProjection");
                ShareScreenManager screenManager = ShareScreenManager.getInstance();
                Objects.requireNonNull(screenManager);
                // Records two start times on different clocks: elapsedRealtime for the session
                // timer and wall-clock millis for the screen manager's lastStateTime.
                SessionTimer.InstanceHolder.INSTANCE.viewLoadStartTime = SystemClock.elapsedRealtime();
                screenManager.lastStateTime = System.currentTimeMillis();
            } else if (i != 14) {
                OnehopBinder.Entry entry = this.owner;
                String payload = (String) obj;
                OnehopAssistantService service = entry.binder.service;
                IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(service);
                // The scenario label is "pad-pc" on type-C and "pad-phone" otherwise; the same
                // rule is used for the begin event below.
                String scenario = AllConnectAdapter.AdapterHolder.instance.isTypeC() ? "pad-pc" : "pad-phone";
                NcDfxReporter.handleNcDfxConnectFailEvent(scenario, "MSDP+HiSight", "24");
            } else {
                // caseId 14 reports the start of the sub-process.
                OnehopBinder.Entry entry = this.owner;
                String payload = (String) obj;
                OnehopAssistantService service = entry.binder.service;
                IOnehopCallback2 session = OnehopAssistantService.sCurrentSession;
                Objects.requireNonNull(service);
                String scenario = AllConnectAdapter.AdapterHolder.instance.isTypeC() ? "pad-pc" : "pad-phone";
                NcDfxReporter.handleNcDfxSubProcessEvent(scenario, "MSDP+HiSight", "begin");
            }
        } else {
            // caseId 11: answers with key-mouse session details through onCommand code 253.
            OnehopBinder.Entry entry = this.owner;
            String payload = (String) obj;
            OnehopBinder binder = entry.binder;
            int type = OnehopBinder.DEFAULT_TYPE;
            Objects.requireNonNull(binder);

            // The remote id is the key-mouse manager's sessionTag, and the local id is the
            // CommUtils UDID or "" when absent.
            String remoteDeviceId = PhoneKeyMouseConnManager.getInstance().sessionTag;
            JSONObject jsonObject = new JSONObject();
            String localDeviceId = CommUtils.getHarmonyUdidOptional().orElse("");

            try {
                jsonObject.put("localDeviceId", localDeviceId);
                jsonObject.put("remoteDeviceId", remoteDeviceId);
                Objects.requireNonNull(PhoneKeyMouseConnManager.getInstance());
                // Always reports nearby support as true, unlike the code 33 reply, which reads it
                // from the connection manager.
                jsonObject.put("isSupportNearby", true);
                jsonObject.put("localDeviceName", EmuiUtils.getBluetoothName(binder.service.context));
                jsonObject.put("sessionKey", HandoffSecurity.sessionKey);
                OnehopAssistantService.sCurrentSession.onCommand(253, jsonObject.toString());
            } catch (JSONException e) {
                String errorMessage = SinkLogHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("JSONException msg:"));
                Log.e("HANDoff-OnehopSdkService", errorMessage);
            } catch (RemoteException e) {
                String errorMessage = TextHelper.startBuilder("RemoteException msg:").append(e.getMessage()).toString();
                Log.e("HANDoff-OnehopSdkService", errorMessage);
            }
        }
    }
}
