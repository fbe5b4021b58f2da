/*
 * Binds to the decision service with a shared ServiceConnection callback. The callback stores the
 * remote interface in api and forwards connect and disconnect to the most recently registered
 * listener. bind and connect differ only in bind's null-context check and error lookups, and both
 * refuse to run while api is set. unbind releases the same callback object and clears api on
 * success.
 */
package com.huawei.decision;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

import app.decision.DecisionLog;
import app.decision.ipc.DecisionService;
import app.intent.DecisionIntents;

public final class DowngradeServiceConnection extends DecisionServiceConnection {
    private static final String LOG_TAG = "ServiceConnectionDowngrade";

    /**
     * Volatile because the binding callback writes it while getApi callers read it; null means
     * there is no live connection.
     */
    public volatile DecisionService api = null;

    public ConnectionListener listener;

    /**
     * One instance for the object's lifetime, because unbindService must receive the same
     * ServiceConnection that bindService registered.
     */
    public DowngradeConnectionCallback connection = new DowngradeConnectionCallback();

    final class DowngradeConnectionCallback implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DecisionLog.logInfo(LOG_TAG, "connected.");
            api = DecisionService.DecisionServiceStub.asInterface(iBinder);
            // Null-checked because the listener field is only set by bind or connect.
            if (listener != null) {
                listener.onConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared before notifying, so a listener that calls getApi sees null.
            api = null;
            if (listener != null) {
                listener.onDisconnect();
            }
            DecisionLog.logInfo(LOG_TAG, "disconnect.");
        }
    }

    /**
     * applicationContext must be non-null, as its main looper is read here.
     */
    public DowngradeServiceConnection(Context applicationContext) {
        new ConcurrentHashMap<>();
        new Handler(applicationContext.getMainLooper());
    }

    @Override
    public final boolean bind(
        Context context,
        DecisionServiceSdkListener listener,
        final DecisionServiceConnection.ConnectionListener connectionListener) {
        DecisionLog.logInfo(LOG_TAG, "bind start");
        if (context == null) {
            DecisionLog.logWarn(LOG_TAG, "context is null in bind");
            DecisionServiceSdkListener.Error error = DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS;
            error.getErrorCode();
            error.getErrorMsg();
            return false;
        }
        // Reentrancy guard: api is set only after a completed connection, so a second bind while
        // connected returns false.
        if (api != null) {
            DecisionLog.logWarn(LOG_TAG, "decisionApi is not null, should not init again");
            DecisionServiceSdkListener.Error error = DecisionServiceSdkListener.Error.INIT_FAILED_REENTRANT;
            error.getErrorCode();
            error.getErrorMsg();
            return false;
        }
        // Stored before bindService so the callback can notify it as soon as the connection is
        // made.
        this.listener = connectionListener;
        final Intent intent = DecisionIntents.createDecisionIntent();
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a false result means the
            // system could not bind.
            boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            DecisionLog.logInfo(LOG_TAG, "ret = " + ret);
            return ret;
        } catch (SecurityException exception) {
            DecisionLog.logError(LOG_TAG, "SecurityException in bindService");
            DecisionServiceSdkListener.Error error = DecisionServiceSdkListener.Error.INIT_FAILED_UNKNOWN;
            error.getErrorCode();
            error.getErrorMsg();
            return false;
        }
    }

    /**
     * Unlike bind, this method does not null-check context, so context must be non-null.
     */
    @Override
    public final boolean connect(Context context, final DecisionServiceConnection.ConnectionListener connectionListener) {
        final int level = DecisionLog.logLevel;
        if (api != null) {
            DecisionLog.logWarn(LOG_TAG, "decisionApi is not null, should not init again");
            return false;
        }
        this.listener = connectionListener;
        Intent intent = DecisionIntents.createDecisionIntent();
        try {
            boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            DecisionLog.logInfo(LOG_TAG, "ret = " + ret);
            return ret;
        } catch (SecurityException exception) {
            DecisionLog.logError(LOG_TAG, "SecurityException in bindService");
            return false;
        }
    }

    @Override
    public final boolean unbind(Context context) {
        if (context == null) {
            DecisionLog.logWarn(LOG_TAG, "context is null in unbind");
            return false;
        }
        try {
            // unbindService throws IllegalArgumentException when this callback is not registered,
            // for example on a second unbind; that case returns false and leaves api unchanged.
            context.unbindService(connection);
            api = null;
            return true;
        } catch (IllegalArgumentException exception) {
            DecisionLog.logError(LOG_TAG, "IllegalArgumentException in disconnect");
            return false;
        }
    }

    @Override
    public final DecisionService getApi() {
        return api;
    }
}
