package device;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import util.LogUtils;

/**
 * The local device's side of the business triggers: remote commands, handoff data, device adapter
 * registration and connect intents. This base stands for a device type without its own manager
 * (LocalDeviceFactory gives it for TV, pad and unknown types): each request is logged and dropped.
 * The phone's manager overrides every method.
 */
public class DeviceManager2 {
    private static final String TAG = "onehop-LocalDevice";

    public final int deviceType;

    public Context context;

    public DeviceManager2(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Returns 0 when the command was taken, -1 when this device has no handler for it.
     */
    public int onCommand(int serviceType, int command, String payload) {
        Log.w(TAG, "onCommand: unsupported on device type " + deviceType);
        return -1;
    }

    public void syncHandoffData(String deviceId, String payload, int channelType) {
        Log.w(TAG, "syncHandoffData: unsupported on device type " + deviceType);
    }

    /**
     * Handoff data an app on this device gives the system; handled as synced handoff data.
     */
    public void dispatchLocalData(String packageName, String data, int dataType) {
        LogUtils.logInfo(TAG, "dispatchLocalData type " + dataType);
        syncHandoffData(packageName, data, dataType);
    }

    public void registerDeviceAdapter() {
        LogUtils.logInfo(TAG, "registerDeviceAdapter: none for device type " + deviceType);
    }

    public void unregisterAdapter() {
        LogUtils.logInfo(TAG, "unregisterAdapter: none for device type " + deviceType);
    }

    public void enableEventReport(long flags) {
        LogUtils.logInfo(TAG, "enableEventReport: none for device type " + deviceType);
    }

    public void handleIntent(Intent intent) {
        Log.w(TAG, "handleIntent: unsupported on device type " + deviceType);
    }
}
