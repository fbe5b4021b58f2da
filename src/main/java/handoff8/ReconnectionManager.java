/*
 * Decides whether a phone–pad reconnection may be requested, and cancels a pending one. A single
 * instance lives in InstanceHolder. Its constructor starts the PhonePadReconnection thread and
 * binds ReconnectHandler to that thread's looper. cancelReconnection and the handler's
 * ACTION_RECONNECTION case both clear reconnectPending and call cancelPairPc: the first does it on
 * the caller's thread, the second on the handler thread.
 */
package handoff8;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import util.LogUtils;

public final class ReconnectionManager {
    private static final String TAG = "Handoff-ReconnectionManager";

    private static final int ACTION_RECONNECTION = 1;

    public ReconnectHandler reconnectHandler;

    /**
     * Must be true, together with the pair manager's two flags, for shouldRequestReconnection to
     * return true.
     */
    public boolean projectionSuccess = false;

    public boolean reconnectPending = false;

    /**
     * True only when the pair manager supports reconnection, the user has not canceled, and
     * projection succeeded. For example, support true, canceled false and projectionSuccess false
     * give false.
     */
    public final boolean shouldRequestReconnection() {
        HandoffPairConnManager connManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        boolean isSessionCanceled = connManager.supportReconnection;
        boolean isUserCanceled = connManager.isCanceled;
        TextHelper.logDebugBuilderBoolean(
                new StringBuilder().append("requestSourceReconnection: isSupportReconnection:").append(isSessionCanceled)
                .append(", isUserCancelFlag:").append(isUserCanceled).append(", isProjectionSuccess:"), projectionSuccess,
                "Handoff-ReconnectionManager");
        return (isSessionCanceled && !isUserCanceled && projectionSuccess);
    }

    public final void cancelReconnection() {
        // Does nothing unless a reconnection is pending, so repeated calls cancel pairing only
        // once per pending request.
        if (reconnectPending) {
            LogUtils.logInfo(TAG, "notifyRemoveReconnection");
            reconnectPending = false;
            if (reconnectHandler != null) {
                // Drops a queued ACTION_RECONNECTION, so the handler does not cancel pairing a
                // second time.
                reconnectHandler.removeMessages(ACTION_RECONNECTION);
            }
            HandoffPairConnManager.InstanceHolder.INSTANCE.cancelPairPc();
        }
    }

    public static final class InstanceHolder {
    public static final ReconnectionManager INSTANCE = new ReconnectionManager();
  }

    public ReconnectionManager() {
        if (reconnectHandler == null) {
            HandlerThread handlerThread = new HandlerThread("PhonePadReconnection");
            handlerThread.start();
            reconnectHandler = new ReconnectHandler(handlerThread.getLooper());
        }
    }

    /**
     * Static, so it reaches the manager's state through InstanceHolder.INSTANCE rather than an
     * outer instance.
     */
    public static final class ReconnectHandler extends Handler {
        public ReconnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(ReconnectionManager.TAG, "handleMessage ERROR! msg is null");
                return;
            } else {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), msg.what, ReconnectionManager.TAG);
                        // Any other message code is only logged.
                        if (msg.what == ACTION_RECONNECTION) {
                ReconnectionManager.InstanceHolder.INSTANCE
                    .reconnectPending = false;
                HandoffPairConnManager.InstanceHolder.INSTANCE
                    .cancelPairPc();
            }
        }

        }
    }
}
