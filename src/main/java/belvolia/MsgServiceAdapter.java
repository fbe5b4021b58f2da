/*
 * Keeps a single binding to a remote message service and sends messages through it. bindAndSend
 * checks under lock whether the service interface is held; if it is not, it stores the message as
 * the one pending message and starts a bind unless one is already under way. onServiceConnected
 * takes the interface, moves the pending message out under the lock, and sends it after the lock
 * is released. A disconnect or a dead binding clears the interface, so the next bindAndSend binds
 * again. Every shared field is guarded by lock.
 */
package belvolia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hwddmp.msgservice.IMsgCallBack;
import com.huawei.hwddmp.msgservice.IMsgService;
import com.huawei.pcassistant.common.OneHopApplication;

import util.LogUtils;

/**
 * Client of the distributed message service (bound in the nearby package). A message sent while
 * the service is not bound yet is kept and sent once the binding is up; a newer one replaces it.
 */
public final class MsgServiceAdapter {
    private static final String TAG = "Handoff-MsgServiceAdapter";

    private static volatile MsgServiceAdapter instance;

    private final Object lock = new Object();

    private IMsgService msgService;

    /**
     * True from a successful bindService call until the connection reports connected or
     * disconnected. It stops a second bindService call while one is pending.
     */
    private boolean binding;

    /**
     * These three fields are set together and cleared together, so only the latest unsent message
     * is held.
     */
    private String pendingDeviceId;

    private String pendingMessage;

    private IMsgCallBack pendingCallback;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.logInfo(TAG, "msg service connected");
            String deviceId;
            String message;
            IMsgCallBack callback;
            // The interface is stored and the pending message is taken under one lock. A
            // bindAndSend that runs afterwards sees the service and sends directly, instead of
            // storing a message nobody would send.
            synchronized (lock) {
                msgService = IMsgService.Stub.asInterface(service);
                binding = false;
                deviceId = pendingDeviceId;
                message = pendingMessage;
                callback = pendingCallback;
                pendingDeviceId = null;
                pendingMessage = null;
                pendingCallback = null;
            }
            // A null message means nothing was pending. The remote call is made outside the lock.
            if (message != null) {
                send(deviceId, message, callback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo(TAG, "msg service disconnected");
            synchronized (lock) {
                msgService = null;
                binding = false;
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding is handled like a disconnect, which clears binding so a later
            // bindAndSend can bind again.
            onServiceDisconnected(name);
        }
    };

    private MsgServiceAdapter() {
    }

    public static MsgServiceAdapter getInstance() {
        if (instance == null) {
            synchronized (MsgServiceAdapter.class) {
                if (instance == null) {
                    instance = new MsgServiceAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Sends message to the device through the message service, binding it first when needed. The
     * reply comes back through callback.
     */
    public void bindAndSend(String deviceId, String message, IMsgCallBack callback) {
        synchronized (lock) {
            if (msgService == null) {
                pendingDeviceId = deviceId;
                pendingMessage = message;
                pendingCallback = callback;
                if (!binding) {
                    Context context = OneHopApplication.themeContext;
                    // With no context, the message stays pending but no bind starts. A later call
                    // made with a context binds, and the newest pending message is sent.
                    if (context == null) {
                        Log.e(TAG, "bindAndSend: context is null");
                        return;
                    }
                    Intent intent = new Intent("com.huawei.hwddmp.msgservice.MsgService");
                    intent.setPackage("com.huawei.nearby");
                    // bindService returning false leaves binding false, so the next call tries
                    // again; the pending message stays stored.
                    binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    LogUtils.logInfo(TAG, "bind msg service: " + binding);
                }
                return;
            }
        }
        send(deviceId, message, callback);
    }

    private void send(String deviceId, String message, IMsgCallBack callback) {
        IMsgService service;
        synchronized (lock) {
            // The reference is read under lock because the disconnect callback may clear it at the
            // same time. A RemoteException is only logged, and the message is dropped without a
            // retry.
            service = msgService;
        }
        if (service == null) {
            Log.e(TAG, "send: msg service is null");
            return;
        }
        try {
            int result = service.sendMsg(deviceId, message, callback);
            LogUtils.logInfo(TAG, "sendMsg result: " + result);
        } catch (RemoteException e) {
            Log.e(TAG, "sendMsg RemoteException");
        }
    }
}
