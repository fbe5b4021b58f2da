/*
 * Abstract link to the decision service: bind and connect start binding and report through a
 * ConnectionListener, unbind ends it, and getApi exposes the remote interface.
 */
package com.huawei.decision;

import android.content.Context;

import app.decision.ipc.DecisionService;

/**
 * encapsulation for service connection
 */
public abstract class DecisionServiceConnection {
    public interface ConnectionListener {
        /**
         * callback when service connect
         */
        void onConnect();

        /**
         * callback when service disconnect
         */
        void onDisconnect();
    }

    public abstract boolean bind(
        Context context,
        DecisionServiceSdkListener listener,
        ConnectionListener connectionListener);

    public abstract boolean connect(Context context, ConnectionListener connectionListener);

    /**
     * Returns true only when unbinding succeeded; the caller clears its connected flag based on
     * that result.
     */
    public abstract boolean unbind(Context context);

    public abstract DecisionService getApi();

}
