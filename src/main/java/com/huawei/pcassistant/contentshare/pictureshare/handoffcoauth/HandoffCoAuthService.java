/*
 * Bound service that hands out the binder of an AuthExecutorRegistry for action
 * "huawei.security.startreg" once the caller check passes. onCreate builds the registry with this
 * service as its Connection, starts a worker thread running ServiceHandler, and publishes a
 * listener through HandoffCoAuthManagerNew.serviceRef. When the resource pool connects and the
 * caller check passes, message 1 goes to the worker thread, which sends an EmptyMessage through
 * the static sBusinessCallback. On disconnect the service asks the pool to reconnect. onDestroy
 * unregisters the executor, clears the static callbacks only while the manager reports itself
 * unconnected, and stops the worker thread.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import app.handoff2.TextHelper;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.coauth.auth.CoAuth;
import com.huawei.coauth.pool.AuthExecutor;
import com.huawei.coauth.pool.AuthExecutorRegistry;
import com.huawei.coauth.pool.ExecutorCallback;

import app.device.HandoffUtils;
import app.handoff.service.ServiceCallback;

import protocol.EmptyMessage;

import util.LogUtils;

public class HandoffCoAuthService extends Service implements AuthExecutorRegistry.Connection {
    private static final String LOG_TAG = "HandoffCoAuthService";

    public static ServiceCallback sBusinessCallback;

    public ServiceHandler handler;

    /**
     * Created with the instance, so the listener onCreate publishes always points back to this
     * service.
     */
    public ServiceListener listener = new ServiceBinder(this);

    public static ExecutorCallback sExecutorCallback;

    public static HandoffCoAuthManagerNew sHandoffCoAuthManagerNew;

    public AuthExecutorRegistry authExecutorRegistry;

    public HandlerThread myHandlerThread;

    public AuthExecutor authExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            Log.e(LOG_TAG, "intent is null ");
            return null;
        }
        // Rejected callers get no binder at all, the same result as an unknown action.
        if (!HandoffUtils.isCallerAllowed(false)) {
            return null;
        }
        String action = intent.getAction();
        LogUtils.logInfo(LOG_TAG, "HandoffCoAuth action : " + action);
        IBinder transfer = null;
        // Any other action yields null, so binding with it gets no interface.
        if ("huawei.security.startreg".equals(action)) {
            transfer = authExecutorRegistry.asBinder();
        }
        return transfer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(LOG_TAG, "onCreate");

        // Android calls onCreate before onBind, so the registry exists before asBinder is reached.
        // This service acts both as the context and as the Connection that receives the pool
        // callbacks below.
        authExecutorRegistry = new AuthExecutorRegistry(this, this);

        // Runs once per service instance, creating the single worker thread that the pool
        // callbacks post to.
        if (handler == null) {
            myHandlerThread = new HandlerThread("coauth-service-thread");
            myHandlerThread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            myHandlerThread.start();
            handler = new ServiceHandler(myHandlerThread.getLooper());
        }

        HandoffCoAuthManagerNew.serviceRef = listener;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo(LOG_TAG, "onDestroy");
        // 手机端 服务销毁，说明可信认证反注册
        if (authExecutorRegistry != null) {
            authExecutorRegistry.unRegisterFromHwCoAuth(authExecutor);
        }

        // If the manager is still connected, the callbacks stay in place and the service stays
        // connected. When there is no manager, nothing is disconnected or cleared.
        if (sHandoffCoAuthManagerNew != null && !sHandoffCoAuthManagerNew.isConnected) {
            CoAuth.getInstance().disconnectService(this);
            sBusinessCallback = null;
            sExecutorCallback = null;
        }
        // 退出HandlerThread
        if (myHandlerThread != null) {
            // quitSafely lets an already queued message 1 run before the thread ends.
            myHandlerThread.quitSafely();
        }
    }

    @Override
    public void onResourcePoolConnected() {
        LogUtils.logInfo(LOG_TAG, "resource pool connected");
        if (!HandoffUtils.isCallerAllowed(true)) {
            Log.e(LOG_TAG, "not trust app");
            return;
        }
        // The packet is sent from the worker thread, not from the pool callback. The message
        // carries no data; its what value of 1 is all the handler reads.
        if (handler != null) {
            Message msg = Message.obtain(handler, 1);
            msg.sendToTarget();
        } else {
            Log.e(LOG_TAG, "send begin execute message error");
        }
    }

    @Override
    public void onResourcePoolDisconnected() {
        LogUtils.logInfo(LOG_TAG, "resource pool disconnected");
        // The reconnect is requested before the caller check, so it happens even when the check
        // fails; the check here only logs.
        AuthExecutorRegistry.triggerResourcePoolToConnect(this);
        if (!HandoffUtils.isCallerAllowed(true)) {
            Log.e(LOG_TAG, "not trust app");
        }
    }

    public interface ServiceListener {

    }

    /**
     * The listener handed to the co-auth manager: it leads back to this service, whose executor the
     * manager registers once the PC has sent its public key.
     */
    public static final class ServiceBinder implements ServiceListener {
        public final HandoffCoAuthService outer;

        public ServiceBinder(HandoffCoAuthService outer) {
            this.outer = outer;
        }
    }

    /**
     * Static nested class, so it reaches only the static fields of the service and holds no
     * reference to any service instance.
     */
    public static final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TextHelper.logDebugStringInt("CoAuthHandler handleMessage: ", msg.what, LOG_TAG);
            switch (msg.what) {
                case 1 :
                    // The packet has no payload; sending it is itself the signal that the pool
                    // connected.
                    EmptyMessage emptyMessage = new EmptyMessage();
                    if (sBusinessCallback != null) {
                        sBusinessCallback.onPacket(emptyMessage);
                    } else {
                        Log.e(LOG_TAG, "sBusinessCallback is null");
                    }
                    break;
                default :
                    break;
            }
        }
    }
}
