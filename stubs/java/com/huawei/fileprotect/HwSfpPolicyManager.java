// Stand-in for the phone's file security-label policy service (not available off the phone): sets a file's security level label
package com.huawei.fileprotect;

import android.content.Context;

public final class HwSfpPolicyManager {
    /** Failure code: no labelling service on this host. */
    private static final int ERROR_NO_SERVICE = -1;

    private static final HwSfpPolicyManager DEFAULT = new HwSfpPolicyManager();

    private HwSfpPolicyManager() {
    }

    public static HwSfpPolicyManager getDefault() {
        return DEFAULT;
    }

    public int setLabel(Context context, String path, String labelName, String labelValue, int flag) {
        return ERROR_NO_SERVICE;
    }
}
