/*
 * Packs a virtual display's id, target size and rotation, plus a fixed sink device type of 3 and
 * scene of 4, into a Bundle and passes it with a reason code to HwMagicWindowManagerEx for the
 * stored peer device id. The type field only changes toString. The no-arg constructor sets type 1
 * and leaves the peer id null, so handleNotifyMagicWinApply on such an instance only logs and
 * returns.
 */
package handoff.multistream;

import android.os.Bundle;
import android.os.RemoteException;

import com.huawei.android.magicwin.HwMagicWindowManagerEx;

import util.LogUtils;

public final class MagicWinUtils {
    public final int type;
    public String peerDeviceId;
    private static final String TAG = "Handoff-VelteLioUtils";

    public MagicWinUtils() {
        this.type = 1;
    }

    public MagicWinUtils(String networkDeviceID, int windowState) {
        this.type = windowState;
        this.peerDeviceId = networkDeviceID;
    }

    public void handleNotifyMagicWinApply(int displayId, int width, int height, int orientation, int reason) {
        // Without a peer id there is no target device, so nothing is built or sent.
        if (peerDeviceId == null) {
            LogUtils.logError(TAG, "handleNotifyMagicWinApply: peerDeviceId is null");
            return;
        }
        Bundle virtualBundle = new Bundle();
        virtualBundle.putInt("virtual_display_id", displayId);
        virtualBundle.putInt("target_width", width);
        virtualBundle.putInt("target_height", height);
        virtualBundle.putInt("current_rotation", orientation);
        virtualBundle.putInt("sink_device_type", 3);
        virtualBundle.putInt("virtual_scene", 4);
        // A RemoteException from the system call is only logged, and the caller is not told that
        // the update failed.
        try {
            LogUtils.logInfo("Handoff-VelteLioUtils", "handleNotifyMagicWinApply: displayId = " + displayId + ", width = " + width + ", height = " + height + ", orientation = " + orientation + ", reason = " + reason);
            HwMagicWindowManagerEx.updateAppMagicWinStatusForMultiDevice(this.peerDeviceId, reason, virtualBundle);
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "handleNotifyMagicWinApply: RemoteException");
        }
    }

    @Override
    public String toString() {
        // Only type 2 has its own form, the peer id in angle brackets such as <abc>; every other
        // type falls back to Object.toString.
        switch (type) {
            case 2: {
                return "<" + this.peerDeviceId + ">";
            }
        }
        return super.toString();
    }


}
