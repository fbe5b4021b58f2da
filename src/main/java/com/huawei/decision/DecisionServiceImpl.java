/*
 * Holds the connection to the decision service and runs callers' actions against it.
 * launchDecision runs the action at once when the connected flag is set. Otherwise it starts a
 * connection and passes the action, the callback and a zero-permit semaphore to a DispatchTask on
 * the AsyncTask thread pool. The connection listener sets the shared volatile flag and releases
 * the semaphore. createConnection picks the connection class from a boolean meta-data entry of the
 * decision service package.
 */
package com.huawei.decision;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import app.decision.CallClient;
import app.decision.ipc.DecisionCallback;
import app.decision.DecisionLog;
import app.decision.DispatchTask;

import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

/**
 * Sdk Service Disposition
 */
@SuppressWarnings("NullableDereference")
public final class DecisionServiceImpl {
    private static final String LOG_TAG = "DecisionServiceImpl";

    public final Object lock = new Object();

    public CallClient legacyClient;

    public DecisionServiceConnection connection;

    public Context context;

    public String packageName;

    public volatile boolean connected;

    public DecisionServiceImpl(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        connection = createConnection(context);
        legacyClient = new CallClient(this);
        DecisionLog.logInfo(LOG_TAG, "sdk version is 3.0.0");
    }

    /**
     * build the call trace message; the log level is read but nothing is written
     *
     * @param logMethod String
     */
    public final void logCall(String logMethod) {
        String message = String.format(Locale.ENGLISH, "call %s, caller is %s", logMethod, packageName);
        final int level = DecisionLog.logLevel;
    }

    /**
     * connect service through aidl
     *
     * @param action function
     * @param client DecisionCallback
     */
    public final void launchDecision(Function<DecisionServiceConnection, Boolean> action, final DecisionCallback client) {
        final int level = DecisionLog.logLevel;
        // Rebuilds the connection if the field was cleared, so connect below never runs on null.
        if (connection == null) {
            DecisionLog.logWarn(LOG_TAG, "serviceConnection is null");
            connection = createConnection(context);
        }
        // With the service already bound, the action runs on the calling thread and its Boolean
        // result is dropped.
        if (connected) {
            action.apply(connection);
            return;
        }
        final int permits = 0;
        // With no permits, a thread acquiring this semaphore waits until onConnect releases one;
        // fair mode serves waiters in arrival order.
        final Semaphore semaphore = new Semaphore(permits, true);
        DecisionServiceConnection.ConnectionListener listener = new DecisionServiceConnection.ConnectionListener() {
            @Override
            public void onConnect() {
                DecisionLog.logInfo(LOG_TAG, "OnConnectListener onConnect in launchDecision");
                // The flag is set before release, so a thread woken by the release already sees
                // connected as true.
                connected = true;
                semaphore.release();
            }
            @Override
            public void onDisconnect() {
                DecisionLog.logInfo(LOG_TAG, "OnConnectListener onDisconnect in launchDecision");
                // Clearing the flag sends later launchDecision calls through the reconnect path
                // again.
                connected = false;
            }
        };
        connection.connect(context, listener);
        // The work runs on the shared pool, so the caller is not blocked while the service
        // connects.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new DispatchTask(this, action, client, semaphore, 0));
    }

    public static DecisionServiceConnection createConnection(Context applicationContext) {
        boolean configValue = false;
        PackageManager pm = applicationContext.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.huawei.recsys", PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // A null metaData bundle counts as false, as does a missing key.
            configValue = metaData != null && metaData.getBoolean("isSupportVersionThree");
            DecisionLog.logInfo(LOG_TAG, "isSupportVersionThree value is:" + configValue);
        } catch (PackageManager.NameNotFoundException exception) {
            // A missing package also leaves configValue false, so the downgrade connection is
            // returned.
            DecisionLog.logError(LOG_TAG, "decision app name not found");
        }
        if (configValue) {
            return new UpgradeServiceConnection(applicationContext);
        } else {
            return new DowngradeServiceConnection(applicationContext);
        }
    }

}
