/*
 * Reacts to decision service connection changes. On connect, it sends a device-report event
 * carrying the listener's device id through the service's legacy client, then immediately unbinds;
 * on disconnect, it only clears the connected flag. The listener must be a DecisionListener, since
 * onConnect casts it. The service's lock guards both the dispatch-or-launch choice and the unbind,
 * and the connected flag decides which path each one takes.
 */
package com.huawei.decision;

import app.decision.CallClient;
import app.decision.DecisionLog;
import app.decision.EventDispatchFunction;
import app.decision.ResultCallback;
import app.handoff.ConnectPcManager.DecisionListener;

import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Objects;

public final class DecisionConnectionListener implements DecisionServiceConnection.ConnectionListener {
    public final DecisionServiceImpl decisionService;

    public final DecisionServiceSdkListener listener;

    public DecisionConnectionListener(DecisionServiceImpl service, DecisionServiceSdkListener listener) {
        decisionService = service;
        this.listener = listener;
    }

    @Override
    public final void onConnect() {
        DecisionLog.logInfo("DecisionServiceImpl", "OnConnectListener onConnect");
        // Set first, so the release step below sees a live connection and unbinds it.
        decisionService.connected = true;
        DecisionServiceImpl service = decisionService;
        // Throws ClassCastException if the listener is any other DecisionServiceSdkListener; the
        // null check only runs after the cast.
        DecisionListener decisionListener = (DecisionListener) listener;
        Objects.requireNonNull(decisionListener);
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", decisionListener.content);
        ResultCallback callback = decisionListener.callback;
        // report the device event through the legacy client
        service.logCall("executeEvent");
        CallClient client = service.legacyClient;
        // Without a legacy client the event is dropped, but the release below still runs.
        if (client == null) {
            DecisionLog.logWarn("DecisionServiceImpl", "deprecatedClient is null in executeEvent");
        } else {
            ArrayMap<String, Object> eventParams = new ArrayMap<>();
            eventParams.putAll(params);
            // Added after putAll, so these fixed id and category values replace any same-named
            // keys from params.
            eventParams.put("id", "garnetor");
            eventParams.put("category", "huawei.intent.garnetor.DEV_REPORT");
            DecisionServiceImpl clientService = client.decisionService;
            EventDispatchFunction dispatch = new EventDispatchFunction(client, eventParams, callback);
            if (clientService.connection == null) {
                DecisionLog.logWarn("DecisionServiceImpl", "serviceConnection is null in dispatchMessage");
            } else {
                synchronized (clientService.lock) {
                    // When bound, the dispatch runs at once on this thread; when unbound,
                    // launchDecision connects first and passes the dispatch and callback to a
                    // background task.
                    if (clientService.connected) {
                        DecisionLog.logInfo("DecisionServiceImpl", "service is binded, dispatch message start");
                        dispatch.apply(clientService.connection);
                    } else {
                        clientService.launchDecision(dispatch, callback);
                    }
                }
            }
        }
        // then release the connection again
        service.logCall("release");
        if (service.context == null) {
            DecisionLog.logWarn("DecisionServiceImpl", "context is null in release");
        } else {
            synchronized (service.lock) {
                if (!service.connected) {
                    DecisionLog.logWarn("DecisionServiceImpl",
                            "decision service is not connecting with current process in disconnect");
                } else {
                    DecisionServiceConnection connection = service.connection;
                    // connected is cleared only when unbind reports success; a failed unbind
                    // leaves it true.
                    if (connection != null && connection.unbind(service.context)) {
                        DecisionLog.logInfo("DecisionServiceImpl", "serviceConnection unbind finish");
                        service.connected = false;
                    }
                }
            }
        }
    }

    @Override
    public final void onDisconnect() {
        DecisionLog.logInfo("DecisionServiceImpl", "OnConnectListener onDisconnect");
        // Only the flag changes here; no reconnect is attempted.
        decisionService.connected = false;
        DecisionServiceSdkListener.Error error = DecisionServiceSdkListener.Error.INIT_FAILED_UNKNOWN;
        error.getErrorCode();
        error.getErrorMsg();
        Objects.requireNonNull(listener);
    }
}
