/*
 * Reports a device's connect state (0 to 2) to EmcomManagerEx under one fixed service name, after
 * first registering a disconnect callback for that device. Each notification registers again, and
 * a -1 from registration cancels it. When the platform reports a disconnect, the callback
 * broadcasts deviceConnectState 3 under code 17 and then reports state 0 back through the same
 * notify path. Where the platform class or method is absent, the linkage error is caught and
 * logged, and register and unregister return -1. A single shared instance is exposed through the
 * nested holder.
 */
package belnevex;

import android.emcom.IConnectCallback;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.emcom.EmcomManagerEx;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff2.TextHelper;
import util.LogUtils;

/**
 * Reports device connect states to the emcom device connect manager.
 */
public final class DeviceConnectManager {
    public static final String TAG = TextHelper.appendSimpleName(DeviceConnectManager.class,
            TextHelper.startBuilder("BelneVex-"));

    /**
     * Register, unregister and notify all pair the device id with this same name, so the callback
     * and the state report refer to one binding.
     */
    private static final String SERVICE_NAME = "DP_BOUND_SRC_ONEHOP_HOME_VISION";

    /**
     * Notifies the connect state of a device; valid states are 0 to 2.
     */
    public final void notifyConnectStateChanged(String deviceId, int state) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "DeviceId is invalid when notify connect state changed.");
            return;
        }
        TextHelper.logDebugStringInt("Notify connect state changed. state", state, TAG);
        // Only 0, 1 and 2 pass, so 3, the value the disconnect callback broadcasts, is never
        // forwarded here.
        if (state > 2 || state < 0) {
            Log.e(TAG, "State is invalid when notify connect state changed.");
            return;
        }

        // Only -1, meaning an empty id or a missing API, stops the notification; any other return
        // value lets it proceed.
        int registerRet = registerDeviceConnectManager(deviceId);
        if (registerRet == -1) {
            Log.e(TAG, "Register device connect manager callback error when notify connect state.");
            return;
        }

        // Catching linkage errors lets this run where the platform lacks the API; the state is
        // then only logged and dropped.
        try {
            EmcomManagerEx.getInstance().notifyConnectStateChanged(deviceId, SERVICE_NAME, state);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx notifyConnectStateChanged is not exist.");
        }
    }

    /**
     * Returns -1 for an empty id or a missing API; otherwise it returns whatever
     * registerDeviceConnectManagerCb returns.
     */
    public final int registerDeviceConnectManager(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "DeviceId is invalid when register device connect manager.");
            return -1;
        }

        LogUtils.logInfo(TAG, "Register device connect manager callback.");
        try {
            return EmcomManagerEx.getInstance().registerDeviceConnectManagerCb(deviceId,
                    SERVICE_NAME, new IConnectCallback.Stub() {
                        // Runs when the platform reports a disconnect for the device. It
                        // broadcasts to all receivers first, then reports state 0, which registers
                        // the callback again.
                        @Override
                        public void disconnectDevice(String deviceId, String connectRole) {
                            LogUtils.checkModuleLoggable(TAG);
                            LogUtils.logInfo(ResponseSender.LOG_TAG,
                                    "Notify home vision connect state has disconnected by phone.");
                            try {
                                JSONObject responseContent = new JSONObject();
                                responseContent.put("deviceConnectState", 3);
                                ResponseSender.broadcastToAll(17, responseContent);
                            } catch (JSONException e) {
                                Log.e(ResponseSender.LOG_TAG,
                                        "Occur json error when notify connect state has disconnected.");
                            }
                            notifyConnectStateChanged(deviceId, 0);
                        }
                    });
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx registerDeviceConnectManagerCb is not exist.");
            return -1;
        }
    }

    /**
     * Returns -1 for an empty id or a missing API; otherwise the value from
     * unRegisterDeviceConnectManagerCb.
     */
    public final int unRegisterDeviceConnectManager(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "DeviceId is invalid when unregister device connect manager.");
            return -1;
        }
        LogUtils.logInfo(TAG, "Unregister device connect manager callback.");
        try {
            return EmcomManagerEx.getInstance().unRegisterDeviceConnectManagerCb(deviceId, SERVICE_NAME);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx unRegisterDeviceConnectManagerCb is not exist.");
            return -1;
        }
    }

    /**
     * INSTANCE is created when the holder class is first loaded, not when DeviceConnectManager is
     * loaded.
     */
    public static final class DeviceConnectManagerHolder {
        public static DeviceConnectManager INSTANCE = new DeviceConnectManager();
    }
}
