package util2;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import handoff4.PadCommonUtils;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

/**
 * Account check of a pair response: a PC that reports the account it is signed in to must match
 * the account signed in on this phone.
 */
public final class AccountUtils {
    private static final String TAG = "Handoff-AccountUtils";

    private AccountUtils() {
    }

    /**
     * Returns 1 when the PC (types 2 and 8) reports an account and the phone is signed in to a
     * different one, else 0. The PC may send the account id itself or its SHA-256 in hex.
     *
     * @param context application context
     * @param accountId account id from the pair response
     * @param deviceType remote device type
     * @return 1 on account mismatch, 0 otherwise
     */
    public static int checkAccount(Context context, String accountId, int deviceType) {
        if (context == null || TextUtils.isEmpty(accountId) || !PadCommonUtils.isTypeTwoOrEight(deviceType)) {
            return 0;
        }
        String localId = null;
        try {
            Bundle tcisInfo = android.trustcircle.TrustCircleManager.getInstance().getTcisInfo();
            if (tcisInfo != null) {
                localId = tcisInfo.getString("hwUserId");
            }
        } catch (BadParcelableException e) {
            Log.e(TAG, "checkAccount get BadParcelableException");
        }
        if (TextUtils.isEmpty(localId)) {
            LogUtils.logInfo(TAG, "checkAccount: no local account");
            return 0;
        }
        byte[] localHash = CommUtils.getSha256(localId);
        if (accountId.equals(localId)
                || accountId.equalsIgnoreCase(HandoffSecurity.toHex(localHash, localHash.length))) {
            return 0;
        }
        Log.w(TAG, "checkAccount: account mismatch");
        return 1;
    }
}
