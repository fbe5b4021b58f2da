package paired;

import android.util.Log;

import handoff4.PadCommonUtils;
import util.LogUtils;
import util.PairedDeviceStore;

import java.util.Set;

/**
 * Paired devices kept in PairedDeviceStore, seen as trusted when stored with a credible value.
 */
public final class PairedDeviceManager {
    private static final String TAG = "Handoff-PairedDeviceManager";

    public static final class InstanceHolder {
        public static final PairedDeviceManager INSTANCE = new PairedDeviceManager();
    }

    /**
     * Only PCs (types 2 and 8) are paired through the stored trust.
     */
    public boolean isSupportedDeviceType(int deviceType) {
        return PadCommonUtils.isTypeTwoOrEight(deviceType);
    }

    /**
     * True when a stored paired device has a credible (trusted) value.
     */
    public boolean hasTrustedDevice() {
        Set<String> pairedDevices = PairedDeviceStore.getPairedDevices();
        for (String info : pairedDevices) {
            String devId = info.split("\n")[0];
            if (PairedDeviceStore.getCredibleValue(devId) > 0) {
                LogUtils.logInfo(TAG, "hasTrustedDevice: true");
                return true;
            }
        }
        Log.w(TAG, "hasTrustedDevice: no trusted device");
        return false;
    }
}
