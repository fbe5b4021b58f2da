/*
 * Tracks in-flight decision requests by callback key and owns a main-looper Handler, which
 * EventDispatchFunction uses to drop timed-out keys and CallListCleanupCallback uses when a result
 * arrives.
 */
package app.decision;

import android.os.Handler;

import com.huawei.decision.DecisionServiceImpl;

import java.util.concurrent.ConcurrentHashMap;

public final class CallClient {
    public ConcurrentHashMap<String, ResultCallback> pendingCalls = new ConcurrentHashMap<>();
    public final DecisionServiceImpl decisionService;
    public Handler handler;

    public CallClient(DecisionServiceImpl service) {
        this.decisionService = service;
        // The handler runs on the service context's main looper, so delayed removals posted to it
        // run on the main thread.
        this.handler = new Handler(service.context.getMainLooper());
    }
}
