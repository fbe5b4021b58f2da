package pullsink;

import handoff.single.SingleConnectManager;

import java.util.function.Consumer;

/**
 * The timeout steps of a pull-sink request on the manager's handler. Message 0 is the wait for
 * the peer to come online (status 1); it is over once the request goes out. Message 1 reports
 * status 0 when no reply comes in time; it is armed as the request is sent and removed when the
 * reply arrives.
 */
public final class HandlerActions {
    private static final long REPLY_TIMEOUT_MS = 10000L;

    /**
     * The peer is reachable: the online wait is over.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> BEFORE_SEND_FIRST =
        handler -> handler.removeMessages(0);

    /**
     * Arms the reply timeout for this request.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> BEFORE_SEND_SECOND =
        handler -> handler.sendEmptyMessageDelayed(1, REPLY_TIMEOUT_MS);

    /**
     * The reply came: the timeout is no longer needed.
     */
    public static final Consumer<SingleConnectManager.PullSinkHandler> ON_CALLBACK =
        handler -> handler.removeMessages(1);

    private HandlerActions() {
    }
}
