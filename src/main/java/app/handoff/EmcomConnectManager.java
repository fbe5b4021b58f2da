package app.handoff;

import android.content.Context;
import android.util.Log;

import com.huawei.android.emcom.EmcomManagerEx;

import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the phone-PC collaboration state of each peer and reports every change to the system's
 * EMCOM service under the "PhonePcCollaboration" service. State 1 is connecting, 2 connected,
 * 0 disconnected or failed (with the error code), other values are the callers' own steps.
 */
public final class EmcomConnectManager {
    private static final String TAG = "Handoff-EmcomManagerExManagerNew";

    private static final String SERVICE_NAME = "PhonePcCollaboration";

    /**
     * Hears the states this manager reports. Every method has an empty default.
     */
    public interface ConnectListener {
        default void onConnectStateChanged(String deviceId, int state, int errorCode) {
        }
    }

    public static volatile EmcomConnectManager instance;

    public Context context;

    public ConnectListener connectListener = new ConnectListener() {};

    /**
     * Type code of the reporting business, reset by ConnectPcManager.init.
     */
    public String typeCode = "00C";

    public int detectDeviceType = -1;

    public int detectType = -1;

    public String triggerPackage;

    public int triggerType = -1;

    private final Map<String, Integer> connectStates = new ConcurrentHashMap<>();

    private final Map<String, String> reconnectDevices = new ConcurrentHashMap<>();

    private final List<Object> appStartEntries = Collections.synchronizedList(new ArrayList<>());

    public static EmcomConnectManager getInstance() {
        if (instance == null) {
            synchronized (EmcomConnectManager.class) {
                if (instance == null) {
                    instance = new EmcomConnectManager();
                }
            }
        }
        return instance;
    }

    public static EmcomConnectManager getInstance(Context context) {
        EmcomConnectManager manager = getInstance();
        if (context != null) {
            manager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return manager;
    }

    /**
     * Starts pairing with the given PC. Returns 0 when the pairing was handed to the connection
     * manager, -1 for a device without a Bluetooth address.
     */
    public final int start(PairDevice device) {
        if (device == null || device.brMac == null) {
            Log.e(TAG, "start: invalid device");
            return -1;
        }
        LogUtils.logInfo(TAG, "start pair process, typeCode " + typeCode);
        notifyConnectState(device.brMac, 1, 0);
        HandoffConnMgr.getInstance().startPairProcess(device);
        return 0;
    }

    /**
     * Records the state of the device and reports it to the system.
     */
    public final void notifyConnectState(String deviceKey, int state, int errorCode) {
        if (deviceKey == null) {
            Log.e(TAG, "notifyConnectState: null device");
            return;
        }
        LogUtils.logInfo(TAG, "notifyConnectState state " + state + " errorCode " + errorCode);
        connectStates.put(deviceKey, state);
        try {
            EmcomManagerEx.getInstance().notifyConnectStateChanged(getDeviceIdByPeer(deviceKey), SERVICE_NAME, state);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "EmcomManagerEx notifyConnectStateChanged is not exist.");
        }
        ConnectListener listener = connectListener;
        if (listener != null) {
            listener.onConnectStateChanged(deviceKey, state, errorCode);
        }
    }

    public final void notifyConnectResult(String deviceKey, int state, int errorCode) {
        notifyConnectState(deviceKey, state, errorCode);
    }

    public final void reportConnectionState(String deviceId, int state, int errorCode) {
        notifyConnectState(deviceId, state, errorCode);
    }

    public final void setState(String deviceId, int state, int errorCode) {
        notifyConnectState(deviceId, state, errorCode);
    }

    public final void reportErrorCode(String deviceMac, int state, int errorCode) {
        notifyConnectState(deviceMac, state, errorCode);
    }

    /**
     * Reports the state of the device of the given type, keyed by the type.
     */
    public final void updateState(int deviceType, int state, int errorCode) {
        notifyConnectState(String.valueOf(deviceType), state, errorCode);
    }

    /**
     * Last state recorded for the device, 0 when none was.
     */
    public final int getConnectState(String deviceKey) {
        Integer state = deviceKey == null ? null : connectStates.get(deviceKey);
        return state == null ? 0 : state;
    }

    public final void saveReconnectDevice(String address, String deviceId) {
        if (address != null && deviceId != null) {
            reconnectDevices.put(address, deviceId);
        }
    }

    /**
     * Device id saved for the peer address, or the given value itself when none was saved.
     */
    public final String getDeviceIdByPeer(String peer) {
        String deviceId = peer == null ? null : reconnectDevices.get(peer);
        return deviceId == null ? peer : deviceId;
    }

    public final void reportTriggerSource(String packageName, int type) {
        LogUtils.logInfo(TAG, "reportTriggerSource type " + type);
        this.triggerPackage = packageName;
        this.triggerType = type;
    }

    public final void setDetectInfo(int deviceType, int type) {
        this.detectDeviceType = deviceType;
        this.detectType = type;
    }

    public final List<Object> getAppStartEntries() {
        return appStartEntries;
    }
}
