package com.huawei.pcassistant.adapter.sinkadapter.connection;

/**
 * Whether a phone-pad connect is waiting as PhonePadSinkConnManager.pendingTask (the session
 * reopen stored by the reconnection request): a new connect request then resumes it
 * (SinkMessageConsumer.onStartConnect) instead of resetting the connection.
 */
public final class ConnectStateTracker {
    private static final ConnectStateTracker INSTANCE = new ConnectStateTracker();

    public static ConnectStateTracker getInstance() {
        return INSTANCE;
    }

    public boolean isPending() {
        return PhonePadSinkConnManager.SingletonHolder.instance.pendingTask != null;
    }

    public void clearPending() {
        PhonePadSinkConnManager.SingletonHolder.instance.pendingTask = null;
    }
}
