package profile;

import android.content.Context;
import android.util.Log;

import app.handoff.connect.HandoffCallback;
import app.handoff15.HandoffManager;
import async.AsyncExecutor;
import util.CommUtils;
import util.LogUtils;

/**
 * Keeps the device-profile records of this phone tidy: when a PC connects, the profile entries
 * stored under the phone's udid and under the last paired PC's address are deleted.
 */
public final class DeviceProfileManager {
    private static final String TAG = "Handoff-DeviceProfileManager";

    public static volatile DeviceProfileManager sInstance;

    /**
     * Deletes the old profile entries once the profile service is connected. Does nothing without
     * a context.
     */
    public void deleteOldDevice(Context context) {
        LogUtils.logInfo(TAG, "start delete old Device");
        if (context == null) {
            Log.e(TAG, "deleteOldDevice mContext is null");
            return;
        }
        String udid = CommUtils.getUdid();
        int macHash = HandoffManager.getInstance().getLastPairedDeviceMacAddress(context).hashCode();
        AsyncExecutor.getInstance(context).submit(new HandoffCallback(udid, macHash));
    }
}
