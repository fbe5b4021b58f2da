/*
 * Connects to a continuity service to learn about device disconnects and passes them on to a
 * single ProjectionCallback. Once a context binds with serviceConnection, the connector gets the
 * binder pool, then the disconnect binder, then registers disconnectCallback under the package
 * name and reports onConnected. When the service later reports a finished disconnect, the listener
 * is told first and releaseService runs after it. unbindDisconnectService unregisters before it
 * unbinds, and it clears the callback on every path. One instance is kept in InstanceHolder, and
 * callers set context and callback directly.
 */
package com.huawei.pcassistant.collaboration.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import util.LogUtils;
import continuity.ContinuityService;
import com.huawei.pcassistant.collaboration.util.DisconnectDeviceCallback;
import continuity.DisconnectService;
import app.veldalin.ProjectionCallback;
import app.handoff2.TextHelper;

public final class DisconnectServiceConnector {
    public static final String TAG = TextHelper.appendSimpleName(DisconnectServiceConnector.class,
            TextHelper.startBuilder("Handoff-collaboration:"));


    public Context context;

    public ProjectionCallback callback;

    public boolean isBound;
    public DisconnectService disconnectService;

    /**
     * Lazy holder: INSTANCE is created when InstanceHolder is first used, and class initialization
     * runs only once.
     */
    public static final class InstanceHolder {
        public static final DisconnectServiceConnector INSTANCE = new DisconnectServiceConnector();
    }


    /**
     * Runs when the service reports a disconnect result. The listener, if any, gets ret first, and
     * then releaseService asks the service to release this package.
     */
    public final DisconnectDeviceCallback disconnectCallback =
            new DisconnectDeviceCallback.DisconnectCallbackStub() {
                @Override
                public void onDeviceDisconnectDone(int ret) {
                    TextHelper.logDebugStringInt("onDeviceDisconnectDone: ret:", ret, TAG);
                    if (callback != null) {
                        callback.onDisconnectDone(ret);
                    }
                    releaseService();
                }
            };
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            isBound = false;
            if (iBinder == null) {
                Log.e(TAG, "service connected, binder is null");
                return;
            }
            LogUtils.logInfo(TAG, "DisconnectContinuityService connected");
            // The bound binder is a pool, and the disconnect service is fetched from it as a
            // second binder. A null at any step stops setup before registration.
            ContinuityService binderPool =
                    ContinuityService.BinderPoolStub.asInterface(iBinder);
            if (binderPool == null) {
                Log.e(TAG, "service connected, binder pool is null");
                return;
            }
            try {
                IBinder disconnectBinder = binderPool.getDisconnectBinder();
                if (disconnectBinder == null) {
                    Log.e(TAG, "service connected, disconnectBinder is null");
                    return;
                }
                disconnectService =
                        DisconnectService.DisconnectContinuityStub.asInterface(disconnectBinder);
                if (disconnectService == null) {
                    Log.e(TAG, "service connected, DisconnectContinuityService is null");
                    return;
                }
                // Registration is keyed by the package name, the same key that unregister and
                // release pass later. onConnected fires after registration whatever code ret
                // holds.
                int ret = disconnectService.registerDisconnectDeviceCallback(
                        "com.huawei.pcassistant.collaboration", disconnectCallback);
                LogUtils.logInfo(TAG, "registerDisconnectDeviceCallback ret:" + ret);
                if (callback != null) {
                    callback.onConnected();
                }
            } catch (RemoteException | SecurityException e) {
                Log.e(TAG, "registerDisconnectDeviceCallback abnormal");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost. Dropping the interface makes
            // unbind and release log and skip rather than call it.
            disconnectService = null;
            isBound = false;
        }
    };

    /**
     * Unregisters the callback before unbinding, because the interface is needed for that call and
     * is set to null after the unbind. The callback is cleared on every path, including a null
     * context or service, so later disconnect results are not passed on.
     */
    public final void unbindDisconnectService() {
        if (context == null) {
            Log.e(TAG, "unbindDisconnectService: mContext is null");
        } else if (disconnectService == null) {
            Log.e(TAG, "unbindDisconnectService: mDisconnectContinuityService is null");
        } else {
            try {
                disconnectService.unregisterDisconnectDeviceCallback("com.huawei.pcassistant.collaboration");
                LogUtils.logInfo(TAG,
                        "unbindDisconnectService: unregisterDisconnectDeviceCallback success");
            } catch (RemoteException | SecurityException e) {
                Log.e(TAG, "unbindDisconnectService: Abnormal in unregisterDisconnectDeviceCallback");
            }
            try {
                context.unbindService(serviceConnection);
                disconnectService = null;
                LogUtils.logInfo(TAG,
                        "unbindDisconnectService: success");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unbindDisconnectService: Abnormal in unbindService");
            }

        }
        callback = null;
    }

    /**
     * Asks the service to release what it holds for this package; with no connected service it
     * only logs.
     */
    public final void releaseService() {
        if (disconnectService == null) {
            Log.e(TAG, "releaseService: mDisconnectContinuityService is null");
            return;
        }
        try {
            disconnectService.release("com.huawei.pcassistant.collaboration");
            LogUtils.logInfo(TAG, "release: success");
        } catch (RemoteException | SecurityException e) {
            Log.e(TAG, "release: Abnormal");
        }
    }
}
