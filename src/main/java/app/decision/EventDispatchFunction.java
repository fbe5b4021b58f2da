/*
 * Sends one decision request over a decision-service connection; DispatchTask passes that
 * connection to apply() once the service is bound. The caller's callback is keyed by its
 * toString() in the client's pending-call map to reject duplicates. It is wrapped in a
 * CallListCleanupCallback, so the key is cleared when a result comes back.
 */
package app.decision;

import android.util.ArrayMap;

import com.huawei.decision.DecisionServiceConnection;

import app.decision.ipc.DecisionService;

import java.util.Objects;
import java.util.function.Function;

public final class EventDispatchFunction implements Function {
    public final CallClient iCallClientRef;
    public final String failureMessage;
    public final ArrayMap eventPayload;
    public final ResultCallback resultCallback;
    public final long delayMs;

    public EventDispatchFunction(CallClient client, ArrayMap payload,
                                  ResultCallback callback) {
        this.iCallClientRef = client;
        this.failureMessage = "huawei.intent.garnetor.DEV_REPORT";
        this.eventPayload = payload;
        this.resultCallback = callback;
        this.delayMs = 0L;
    }

    /**
     * Returns Boolean false for a duplicate key, a null API or a thrown exception, and true once
     * requestDecision returns.
     */
    @Override
    public final Object apply(Object obj) {
        CallClient client = this.iCallClientRef;
        String eventName = this.failureMessage;
        ArrayMap eventData = this.eventPayload;
        ResultCallback callback = this.resultCallback;
        long timeout = this.delayMs;
        DecisionServiceConnection connection = (DecisionServiceConnection) obj;
        boolean success = false;
        Objects.requireNonNull(client);
        String callbackTag = callback != null ? callback.toString() : null;
        // A callback already waiting under the same toString() key is refused, so one callback
        // object cannot have two requests in flight.
        if (callbackTag != null && client.pendingCalls.get(callbackTag) != null) {
            DecisionLog.logError("DeprecatedClient", "The same event in calllist " + eventName);
            return false;
        }
        ResultCallback wrappedCallback = new CallListCleanupCallback(client, callbackTag);
        wrappedCallback.delegate = callback;
        // With delayMs fixed at 0 by the constructor, this registration and its delayed removal
        // are skipped, so the duplicate check above only sees entries added elsewhere.
        if (callback != null && timeout > 0) {
            client.pendingCalls.put(callbackTag, callback);
            client.handler
                    .postDelayed(() -> client.pendingCalls.remove(callbackTag), timeout);
        }
        DecisionService decisionService = connection.getApi();
        if (decisionService != null) {
            try {
                decisionService
                        .requestDecision(eventData, wrappedCallback);
                success = true;
            } catch (Exception e) {
                DecisionLog.logError("DeprecatedClient", "Exception in execute event");
            }
        }
        return success;
    }
}
