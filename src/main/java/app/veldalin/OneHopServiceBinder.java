package app.veldalin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import app.collaboration.ipc.OneHopServiceStub;
import app.collaboration.ipc.OnehopServiceCallback;
import app.handoff12.HandoffConnMgr;
import handoff.GarnetorDeviceStateMachine;
import util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The binder the trigger service hands to system callers: interface version, callback
 * registration per device, supported services and service commands (see OneHopServiceStub).
 * Events of the connection managers go to the registered callbacks.
 */
public final class OneHopServiceBinder extends OneHopServiceStub {
    private static final String TAG = "Handoff - OneHopServiceBinder";

    /** Service type of the connection events reported through reportEvent. */
    private static final int SERVICE_TYPE_CONNECT = 3;

    public static final Object LOCK = new Object();

    public static volatile OneHopServiceBinder instance;

    /** The pad connection state machine serving this binder's pad commands, once created. */
    public static GarnetorDeviceStateMachine stateMachine;

    public Context context;

    /** Listener of the binder's owner; cleared when the trigger service is destroyed. */
    public Object listener;

    /** Registered callbacks, keyed by device id and serial number. */
    public final Map<String, CallbackInfo> callbackMap = new HashMap<>();

    private OneHopServiceBinder(Context context) {
        this.context = context;
    }

    public static OneHopServiceBinder getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new OneHopServiceBinder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A registered callback and the services it listens to, one bit per service type.
     */
    public static final class CallbackInfo {
        public long serviceBitmap;

        public OnehopServiceCallback callback;
    }

    /**
     * Only this app and system apps may use the interface.
     */
    public boolean checkPermission() {
        int uid = Binder.getCallingUid();
        if (uid == Process.myUid() || uid == Process.SYSTEM_UID) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(uid);
        if (packages != null) {
            for (String pkg : packages) {
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(pkg, 0);
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "checkPermission: package not found");
                }
            }
        }
        Log.e(TAG, "checkPermission: caller uid " + uid + " not allowed");
        return false;
    }

    /**
     * Commands of service type 3 (and of a pad's PC service) go to the connection manager.
     */
    public int handleServiceCommand(int cmd, String extra) {
        LogUtils.logInfo(TAG, "handleServiceCommand cmd:" + cmd);
        return HandoffConnMgr.getInstance().handleCommand(SERVICE_TYPE_CONNECT, cmd, extra);
    }

    /**
     * Sends a connection event (JSON) to every callback registered for connection events.
     */
    public void reportEvent(String event) {
        List<OnehopServiceCallback> targets = new ArrayList<>();
        synchronized (LOCK) {
            for (CallbackInfo info : callbackMap.values()) {
                if ((info.serviceBitmap & (1L << SERVICE_TYPE_CONNECT)) != 0 && info.callback != null) {
                    targets.add(info.callback);
                }
            }
        }
        for (OnehopServiceCallback callback : targets) {
            try {
                callback.notifyEvent(SERVICE_TYPE_CONNECT, 0, event);
            } catch (RemoteException e) {
                Log.e(TAG, "reportEvent: callback died");
            }
        }
    }
}
