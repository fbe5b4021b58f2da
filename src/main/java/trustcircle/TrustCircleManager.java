package trustcircle;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import handoff4.PadCommonUtils;
import util.LogUtils;

/**
 * Whether a PC can be paired through the signed-in account's trust circle instead of a HiChain
 * or PIN exchange.
 */
public final class TrustCircleManager {
    private static final String TAG = "Handoff-TrustCircleManager";

    private static final TrustCircleManager INSTANCE = new TrustCircleManager();

    public static TrustCircleManager getInstance() {
        return INSTANCE;
    }

    /**
     * True when the device type takes part in trust circle pairing (types 2 and 8) and an account
     * is signed in on this phone.
     *
     * @param deviceType remote device type
     * @return true if the trust circle can authenticate the device
     */
    public boolean isInTrustCircle(int deviceType) {
        if (!PadCommonUtils.isTypeTwoOrEight(deviceType)) {
            return false;
        }
        String hwUserId = null;
        try {
            Bundle tcisInfo = android.trustcircle.TrustCircleManager.getInstance().getTcisInfo();
            if (tcisInfo != null) {
                hwUserId = tcisInfo.getString("hwUserId");
            }
        } catch (BadParcelableException e) {
            Log.e(TAG, "isInTrustCircle get BadParcelableException");
        }
        boolean inCircle = !TextUtils.isEmpty(hwUserId);
        LogUtils.logInfo(TAG, "isInTrustCircle: " + inCircle);
        return inCircle;
    }
}
