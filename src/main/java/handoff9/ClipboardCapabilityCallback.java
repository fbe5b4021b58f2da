/*
 * Answers whether clipboard sharing is available for the current peer. HandoffSinkZenleNexManager
 * registers it with the clipboard manager, and the check depends on the paired device type.
 */
package handoff9;

import app.handoff11.AppLogger;
import app.handoff15.HandoffManager;
import app.projection.device.OneHopDeviceStatus;
import com.huawei.naturalbase.service.Availability;
import com.huawei.pcassistant.common.OneHopApplication;
import handoff4.CollaborationFeatureMask;
import util.LogUtils;

public class ClipboardCapabilityCallback implements Availability {
    @Override
    public boolean isAvailable() {
        int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext);
        boolean isSupportClipBoard;
        // Type 1 checks a bit in the collaboration feature mask; every other type asks AppLogger,
        // passing the running device type.
        if (remotePairedDevicesType == 1) {
            isSupportClipBoard = CollaborationFeatureMask
                    .isFeatureSupported(4096L);
        } else {
            isSupportClipBoard = AppLogger.isFeatureEnabled(1,
                    2097152L, OneHopDeviceStatus.getRunningDeviceType());
        }
        LogUtils.logInfo("HandoffSinkZenleNexManager", "deviceType: " + remotePairedDevicesType + ",isSupportClipBoard: "
                + isSupportClipBoard);
        return isSupportClipBoard;
    }
}
