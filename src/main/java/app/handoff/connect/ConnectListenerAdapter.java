package app.handoff.connect;

import handoff.single.SingleConnectManager;

import java.util.Optional;

/**
 * Connect listener that reports the result to the callback at once.
 *
 */
public final class ConnectListenerAdapter extends ConnectListener {
    /**
     * Reports success (0) at once without connecting. A null callback is ignored.
     */
    @Override
    public void notifyConnect(String deviceAddress, SingleConnectManager.ResultCallback resultCallback) {
        Optional.ofNullable(resultCallback).ifPresent(callback -> callback.onResult(0));
    }
}
