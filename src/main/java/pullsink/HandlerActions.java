package pullsink;

import handoff.single.SingleConnectManager;

import java.util.function.Consumer;

/**
 * The reply-timeout steps of a pull-sink request on the manager's handler. Message 0 reports
 * status 1 (no reply in time); it is armed before the request is sent and removed when the reply
 * arrives.
 */
public final class HandlerActions {
    private static final long REPLY_TIMEOUT_MS = 10000L;

    /**
     * Drops a timeout left from an earlier request.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> BEFORE_SEND_FIRST =
        handler -> handler.removeMessages(0);

    /**
     * Arms the reply timeout for this request.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> BEFORE_SEND_SECOND =
        handler -> handler.sendEmptyMessageDelayed(0, REPLY_TIMEOUT_MS);

    /**
     * The reply came: the timeout is no longer needed.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> ON_CALLBACK =
        handler -> handler.removeMessages(0);

    private HandlerActions() {
    }
}
