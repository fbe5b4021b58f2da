/*
 * Adapts the in-call manager's handler to a Consumer. Each accepted CallInfo is posted as a
 * message, so the send happens on the handler's thread instead of the caller's. The kind set at
 * construction picks the message code, and InCallHandler treats both codes alike.
 */
package handoff.incall;

import android.os.Handler;

import app.handoff.message.CallInfo;

import java.util.function.Consumer;

public final class CallInfoDispatcher implements Consumer {
    public final HandoffInCallServiceManager manager;
    public final int kind;

    public CallInfoDispatcher(HandoffInCallServiceManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    // Kind 0 posts message 53 to the manager's handler, any other kind posts message 52.
    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0:
                {
                    HandoffInCallServiceManager serviceManager = manager;
                    // A non-CallInfo argument throws ClassCastException here, before anything is
                    // posted.
                    CallInfo callInfo = (CallInfo) object;
                    Handler handler = serviceManager.handler;
                    handler.sendMessage(handler.obtainMessage(53, callInfo));
                    return;
                }
            default:
                {
                    HandoffInCallServiceManager serviceManager = manager;
                    CallInfo callInfo = (CallInfo) object;
                    Handler handler = serviceManager.handler;
                    handler.sendMessage(handler.obtainMessage(52, callInfo));
                    return;
                }
        }
    }
}
