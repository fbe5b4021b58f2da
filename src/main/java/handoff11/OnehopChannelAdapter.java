/*
 * Keeps one registration with the HiCom onehop service and routes its events to
 * DeviceModuleAdapter objects, one per device id. getChannelAdapter builds and registers the
 * single adapter under a class lock. unregisterModule removes it, so a later call builds and
 * registers a new one. Each service callback posts its work to a Handler on the given looper, so
 * JSON parsing and dispatch run on that thread in arrival order. Events for devices with no
 * adapter are logged and dropped. Connection changes are the exception: they fall back to the
 * application's DeviceCallback.
 */
package handoff11;

import android.emcom.IOnehopCallback;
import android.emcom.OnehopDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.handoff11.AppLogger;
import app.projection.device.OneHopDeviceStatus;
import util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnehopChannelAdapter {

    private final static String TAG = "handoff-ChannelModuleAdapter";

    /**
     * Keyed by module name. Only "BelneVex_Media" is ever stored. Removal in unregisterModule
     * lets the next getChannelAdapter build a fresh adapter.
     */
    public static Map<String, OnehopChannelAdapter> adapters = Collections.synchronizedMap(new HashMap<>());

    /**
     * Name used for every HicomApi call. The constructor always sets it to "BelneVex_Media".
     */
    public String moduleName = null;

    /**
     * Application callback, used for device list changes and for connection changes of devices
     * that have no adapter yet.
     */
    public DeviceCallback callback = null;

    /**
     * Optional second listener for device list changes. It is notified after callback.
     */
    public DeviceListListener listener = null;

    /**
     * All service events are handled on this handler's looper. That looper is the shared
     * HicomThread when the adapter is built by getChannelAdapter.
     */
    public Handler handler = null;

    /**
     * Device adapters keyed by device id. Entries are added by getDeviceModuleAdapter and are not
     * removed here.
     */
    public Map<String, DeviceModuleAdapter> deviceModules = Collections.synchronizedMap(new HashMap<>());

    public OnehopChannelAdapter(DeviceCallback cb, Looper looper) {
        super();
        moduleName = "BelneVex_Media";
        callback = cb;
        handler = new Handler(looper);
        LogUtils.logInfo(TAG, "OnehopChannelModuleAdapter-new: moduleName " + moduleName + " mModuleCb " + callback);
    }

    /**
     * Re-registers the module only for error codes -1 and -2. Returns true only when that
     * registration returns 0, which tells the caller one retry is worthwhile.
     */
    public boolean retryRegisterIfNeeded(int errCode) {
        if (errCode == -1 || errCode == -2) {
            int leftReg = HicomApi.getInstance().registerModule(moduleName, hiComCallback);
            Log.w(TAG, "checkHiComFailForRetryRegister: retry resigter errCode " + errCode + " regResult " + leftReg);
            if (0 == leftReg) {
                return true;
            }
        }
        return false;
    }

    public Optional getDeviceModuleAdapter(String deviceId) {
        // The looper is obtained before taking this object's lock, so any wait for the thread to
        // start happens outside the lock.
        final Looper looper = HicomLooperThread.obtainLooper();
        synchronized (this) {
            DeviceModuleAdapter moduleAdapter;
            // A null id gives an empty Optional and creates nothing.
            if (deviceId == null) {
                moduleAdapter = null;
                Log.w(TAG, "getOnehopDeviceModuleAdapterImpl: devId = null");
            } else {
                moduleAdapter = deviceModules.get(deviceId);
                // One adapter per id. Later calls with the same id return the stored instance, and
                // the lock stops two threads from building two adapters.
                if (moduleAdapter == null) {
                    OneHopDeviceStatus dev = new OneHopDeviceStatus(deviceId);
                    moduleAdapter = new DeviceModuleAdapter(dev, this, looper, callback);
                    deviceModules.put(deviceId, moduleAdapter);
                    LogUtils.logInfo(TAG, "getOnehopDeviceModuleAdapter: add new DeviceModuleAdapter: mModuleName " + moduleName + " devId " + AppLogger.maskDeviceId(deviceId)
                            + " devModule " + moduleAdapter);
                }
            }
            return Optional.ofNullable(moduleAdapter);
        }
    }

    /**
     * Makes at most two attempts. The final result is only logged, not returned.
     */
    public void registerModule() {
        int regResult = HicomApi.getInstance().registerModule(moduleName, hiComCallback);
        if (regResult != 0) {
            Log.w(TAG, "registerModule hiCom result : " + regResult + " moduleName " + moduleName);
            regResult = HicomApi.getInstance().registerModule(moduleName, hiComCallback);
            Log.w(TAG, "registerModule hiCom retry result : " + regResult + " moduleName " + moduleName);
        }
    }

    public void unregisterModule() {
        if (moduleName != null) {
            // Uses the same class lock as getChannelAdapter, so removal cannot interleave with the
            // create-and-put there.
            synchronized (OnehopChannelAdapter.class) {
                adapters.remove(moduleName);
            }
            LogUtils.logInfo(TAG, "release mModuleName: " + moduleName);
        }
        HicomApi.getInstance().unregisterModule(moduleName);
    }

    /**
     * If the first attempt fails with -1 or -2 and re-registration succeeds, the search is retried
     * once and the second result is returned. Any other error, such as -3, is returned unchanged.
     */
    public int startDeviceFind() {
        int res = HicomApi.getInstance().startDeviceFind(moduleName);
        if (res != 0 && retryRegisterIfNeeded(res)) {
            res = HicomApi.getInstance().startDeviceFind(moduleName);
            Log.w(TAG, "startDeviceFind: re-register and retry regResult " + res);
        }
        return res;
    }

    /**
     * The callback is used only when the adapter is first created. Later callers get the existing
     * adapter, which keeps the first callback.
     */
    public static Optional getChannelAdapter(DeviceCallback callback) {
        final Looper looper = HicomLooperThread.obtainLooper();
        synchronized (OnehopChannelAdapter.class) {
            OnehopChannelAdapter moduleAdapter = adapters.get("BelneVex_Media");
            if (moduleAdapter == null) {
                moduleAdapter = new OnehopChannelAdapter(callback, looper);
                moduleAdapter.registerModule();
                adapters.put("BelneVex_Media", moduleAdapter);
                LogUtils.logInfo(TAG, "getChannelModuleAdapter: add new moduleAdapter: mModuleName " + "BelneVex_Media" + " moduleAdapter " + moduleAdapter);
            }
            return Optional.ofNullable(moduleAdapter);
        }
    }

    /**
     * The callback of onehop manged by channel adapter.
     */
    public IOnehopCallback hiComCallback = new IOnehopCallback.Stub() {
        // Each callback only posts work and returns at once. The handler runs the work later on
        // its looper thread.
        @Override
        public String onOnehopCommonCallback(String cb) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnehopCommonCallback(cb);
                }
            });
            // An empty string is returned to the service straight away, before the posted handling
            // runs.
            return "";
        }

        @Override
        public void onOnehopDeviceConnectStateChanged(String cb) {
            LogUtils.logInfo(TAG, "onOnehopDeviceConnectStateChanged");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleDevConnectStateChg(cb);
                }
            });
        }

        @Override
        public void onOnehopSendStateUpdated(String cb) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnehopSendStateUpdated(cb);
                }
            });
        }

        @Override
        public void onOnehopDeviceListChanged(List<OnehopDeviceInfo> devices) {
            // The list size is read here on the calling thread, before the list is handed to the
            // handler.
            LogUtils.logInfo(TAG, "onOnehopDeviceListChanged: device list num: " + devices.size());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeviceListChg(devices);
                }
            });
        }

        @Override
        public void onOnehopDataReceived(String deviceId, int type, byte[] data, int len, String extOptional) {
            LogUtils.checkModuleLoggable(TAG);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnehopDataReceived(deviceId, type, data, len, extOptional);
                }
            });
        }
    };

    /**
     * The application callback runs first, then the listener; a null one is skipped.
     */
    private void handleDeviceListChg(List<OnehopDeviceInfo> list) {
        if (callback != null) {
            callback.onOnehopDeviceListChanged(list);
        }
        if (listener != null) {
            listener.handleDeviceListChg(list);
        }
    }

    private void handleJSONException() {
        Log.e(TAG, "handleDevConnectStateChg: Occur json error ");
    }

    /**
     * Parses a JSON message with deviceId, state, type and encrypt. Missing numbers become -127,
     * and a missing id becomes "", which matches no adapter.
     */
    private void handleDevConnectStateChg(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String deviceId = json.optString("deviceId", "");
            int state = json.optInt("state", -127);
            int type = json.optInt("type", -127);
            int encrypt = json.optInt("encrypt", -127);
            LogUtils.logInfo(TAG, "handleDevConnectStateChg: deviceId " + AppLogger.maskDeviceId(deviceId) + " type " + type + " state " + state + " enc " + encrypt);
            // A known device gets the full state change and nothing else happens.
            DeviceModuleAdapter devModuleImpl = deviceModules.get(deviceId);
            if (devModuleImpl != null) {
                devModuleImpl.onDeviceConnectStateChanged(type, state, encrypt);
                return;
            }
            Log.w(TAG, "handleDevConnectStateChg: devModuleImpl == null");
            if (callback == null) {
                Log.w(TAG, "handleDevConnectStateChg: " + moduleName + " uninitialized - ignore");
                return;
            }
            // State 0 is treated as a connect. Any other state takes the disconnect path below,
            // which only tells the application.
            if (state == 0) {
                if (!callback.onDeviceConnected(deviceId, state)) {
                    Log.w(TAG, "handleDevConnectStateChg: onDeviceConnected not handled - ignore");
                    return;
                }
                // The lookup is repeated because the callback, by returning true, may have created
                // an adapter for this id. If there is still none, the event is dropped.
                DeviceModuleAdapter devModuleImplRetry = deviceModules.get(deviceId);
                if (devModuleImplRetry != null) {
                    LogUtils.logInfo(TAG, "handleDevConnectStateChg: onDeviceConnected handled, going on");
                    devModuleImplRetry.onDeviceConnectStateChanged(type, state, encrypt);
                    return;
                }
                Log.e(TAG, "handleDevConnectStateChg: onDeviceConnected still fail - ignore");
                return;
            }
            LogUtils.logInfo(TAG, "handleDevConnectStateChg: disc " + moduleName + " deviceId " + AppLogger.maskDeviceId(deviceId) + " type " + type + " state " + state + " enc "
                    + encrypt);
            // The application is told with the same onDeviceConnected method. Its result is only
            // logged.
            boolean mRes = callback.onDeviceConnected(deviceId, state);
            LogUtils.logInfo(TAG, "handleDevConnectStateChg: onDeviceDisconnected processed " + mRes);
        } catch (JSONException e) {
            handleJSONException();
        }
    }

    /**
     * Forwards the send type and state to the device's adapter. Missing fields arrive as -127.
     */
    private void handleOnehopSendStateUpdated(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String deviceId = json.optString("deviceId", "");
            int state = json.optInt("state", -127);
            int type = json.optInt("type", -127);
            LogUtils.logInfo(TAG, "handleOnehopSendStateUpdated: deviceId " + AppLogger.maskDeviceId(deviceId) + " type " + type + " state " + state);
            DeviceModuleAdapter devModuleImpl = deviceModules.get(deviceId);
            if (devModuleImpl != null) {
                devModuleImpl.onSendStateUpdated(type, state);
            } else {
                Log.w(TAG, "handleOnehopSendStateUpdated: devModuleImpl == null" + " type " + type + " state  " + state);
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleOnehopSendStateUpdated: Occur json error");
        }
    }

    /**
     * The len argument of onOnehopDataReceived arrives here as channelNum. It is used only for
     * type 1 data on a ready adapter.
     */
    private void handleOnehopDataReceived(String deviceId, int type, byte[] data, int channelNum, String extOptional) {
        DeviceModuleAdapter devModuleImpl = deviceModules.get(deviceId);
        if (devModuleImpl == null) {
            Log.w(TAG, "handleOnehopDataReceived: devModuleImpl == null");
            return;
        }
        LogUtils.checkModuleLoggable("handoff-OnehopDeviceModuleAdapter");
        // Type 1 is block data. A ready adapter gets the payload together with the channel number.
        // A non-ready adapter gets only the payload.
        if (type == 1) {
            if (devModuleImpl.ready) {
                devModuleImpl.procRxBlockDataChNum(data, channelNum);
            } else {
                devModuleImpl.processedReceivedBlockData(data);
            }
            return;
        }
        if (2 == type) {
            String extFileInfo = "";
            try {
                StringBuilder builder = new StringBuilder().append("onDataReceived: fileTokens size");
                // The payload is decoded as UTF-8 only to log how many ";"-separated tokens it
                // has. For example, "a;b;c" logs 3.
                builder.append(new String(data, "utf-8").split(";").length);
                LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", builder.toString());
                if (extOptional != null) {
                    // If extOptional is present but has no extFileInfo key, getString throws.
                    // onFileError is then skipped. When extOptional is null, onFileError gets "".
                    extFileInfo = new JSONObject(extOptional).getString("extFileInfo");
                }
                devModuleImpl.onFileError(extFileInfo);
            } catch (UnsupportedEncodingException fileTokensUnSupportEncodeEx) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "onDataReceived: unsupport encoding.");
                return;
            } catch (JSONException jsonex) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "onDataReceived: Occur json error when handle message.");
                return;
            }
        } else {
            Log.w("handoff-OnehopDeviceModuleAdapter", "onDataReceived: unknow type " + type);
        }
    }

    /**
     * Only logs the event. A known device gets an invalid-eventId warning, because no eventId is
     * acted on.
     */
    private void handleOnehopCommonCallback(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String deviceId = json.optString("deviceId", "");
            final int eventId = json.optInt("eventId", -127);
            LogUtils.logInfo(TAG, "handleOnehopCommonCallback: deviceId : " + AppLogger.maskDeviceId(deviceId) + " eventId : " + eventId);
            DeviceModuleAdapter devModuleImpl = deviceModules.get(deviceId);
            if (devModuleImpl == null) {
                Log.w(TAG, "handleOnehopCommonCallback: devModuleImpl == null");
            } else {
                Log.w("handoff-OnehopDeviceModuleAdapter", "onOnehopCommonCallback: invalid eventId " + eventId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleOnehopCommonCallback: json parse error");
        }
    }

    /**
     * Application hooks for connection changes of devices without an adapter, and for device list
     * updates.
     */
    public interface DeviceCallback {
        /**
         * When the device connection state changes, notify the application.
         *
         * @param deviceId device id
         * @param state connection state
         * @return whether the event was handled
         */
        boolean onDeviceConnected(String deviceId, int state);

        /**
         * Upon receiving device list notification, notify the application.
         *
         * @param devices device list
         */
        void onOnehopDeviceListChanged(List<OnehopDeviceInfo> devices);
    }

    /**
     * Extra receiver of device list changes, called after DeviceCallback.
     */
    public interface DeviceListListener {

        void handleDeviceListChg(List<OnehopDeviceInfo> devices);
    }
}
