/*
 * Links the projection to a continuity disconnect service through a binder pool. When the service
 * connection delivers a binder, it fetches the disconnect binder from the pool and registers
 * disconnectCallback under a fixed package name. Only after that does it mark itself connected and
 * notify callback. disconnectDevices and releaseService both depend on disconnectService being set
 * by that path; otherwise they log and return. A disconnect result arrives later through
 * disconnectCallback. The one instance lives in Holder, and onServiceDisconnected clears the
 * service and every flag.
 */
package app.veldalin;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.DisconnectDeviceCallback;

import app.handoff2.TextHelper;
import continuity.ContinuityService;
import continuity.DisconnectService;
import util.LogUtils;

/**
 * The TV projection side of the control center's continuity disconnect service: binds its binder
 * pool, registers a disconnect callback under the projection's package name, asks it to disconnect
 * the devices and reports the result to callback.
 */
public final class ContinuityDisconnectManager {
    /**
     * Built from the "VeldaLin:" prefix and the class's simple name.
     */
    public static final String TAG = TextHelper.appendSimpleName(ContinuityDisconnectManager.class,
            TextHelper.startBuilder("VeldaLin:"));

    /**
     * The same name is used to register, disconnect and release, so the service treats these calls
     * as coming from one client.
     */
    private static final String PACKAGE_NAME = "com.huawei.pcassistant.continuity.veldalin";

    public Context context;

    /**
     * May be null; each use checks it first.
     */
    public ProjectionCallback callback;

    /** A bind request is in flight. */
    public boolean isBinding;

    /** Set once the disconnect service is bound; cleared when the binding goes away. */
    public boolean isConnected;

    /**
     * Set and cleared together with isConnected.
     */
    public boolean isBound;

    public DisconnectService disconnectService;

    /**
     * The instance is created when Holder is first used, and class initialization guards it
     * against concurrent creation.
     */
    public static final class Holder {
        public static final ContinuityDisconnectManager INSTANCE = new ContinuityDisconnectManager();
    }

    /**
     * Forwards the result to callback when one is set.
     */
    public final DisconnectDeviceCallback disconnectCallback = new DisconnectDeviceCallback.DisconnectCallbackStub() {
        @Override
        public void onDeviceDisconnectDone(int ret) {
            TextHelper.logDebugStringInt("onDeviceDisconnectDone: ret:", ret, TAG);
            // callback is read when the result arrives, so the receiver set at that moment is the
            // one told.
            if (callback != null) {
                callback.onDisconnectDone(ret);
            }
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cleared before any early return, so a failed connection does not leave a bind marked
            // as in flight.
            isBinding = false;
            if (iBinder == null) {
                Log.e(TAG, "service connected, binder is null");
                return;
            }
            LogUtils.logInfo(TAG, "DisconnectContinuityService connected");
            ContinuityService binderPool = ContinuityService.BinderPoolStub.asInterface(iBinder);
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
                // The field is assigned before registration, so a registration failure below
                // leaves it set while isConnected stays false.
                disconnectService = DisconnectService.DisconnectContinuityStub.asInterface(disconnectBinder);
                if (disconnectService == null) {
                    Log.e(TAG, "service connected, DisconnectContinuityService is null");
                    return;
                }
                // ret is only logged; any value lets the code go on to mark the connection.
                int ret = disconnectService.registerDisconnectDeviceCallback(PACKAGE_NAME, disconnectCallback);
                LogUtils.logInfo(TAG, "registerDisconnectDeviceCallback ret:" + ret);
                // The flags are set and onConnected fires only after registration returns without
                // throwing.
                isConnected = true;
                isBound = true;
                if (callback != null) {
                    callback.onConnected();
                }
            } catch (RemoteException | SecurityException e) {
                // On a remote or permission failure the flags stay false and callback is not told.
                Log.e(TAG, "registerDisconnectDeviceCallback abnormal");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service cleared, disconnectDevices and releaseService return early until
            // the next onServiceConnected.
            disconnectService = null;
            isConnected = false;
            isBound = false;
            isBinding = false;
        }
    };

    /**
     * Asks the bound service to disconnect the projection's devices; the result comes back through
     * disconnectCallback.
     */
    public final void disconnectDevices() {
        if (disconnectService == null) {
            Log.e(TAG, "disconnectDevices the service not bind, please bind");
            return;
        }
        try {
            // ret is only logged; the outcome of the disconnect comes back later through
            // disconnectCallback.
            int ret = disconnectService.disconnectContinuityService(PACKAGE_NAME);
            LogUtils.logInfo(TAG, "mDisconnectContinuityService ret:" + ret);
        } catch (RemoteException | SecurityException e) {
            Log.e(TAG, "disconnectDevices abnormal");
        }
    }

    /**
     * Only tells the remote side to release; it neither unbinds nor clears disconnectService.
     */
    public final void releaseService() {
        if (disconnectService == null) {
            Log.e(TAG, "releaseService: mDisconnectContinuityService is null");
            return;
        }
        try {
            // Release is requested under the same package name used for registration.
            disconnectService.release(PACKAGE_NAME);
            LogUtils.logInfo(TAG, "release: success");
        } catch (RemoteException | SecurityException e) {
            Log.e(TAG, "release: Abnormal");
        }
    }
}
