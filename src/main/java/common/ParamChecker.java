package common;

import android.text.TextUtils;

/**
 * Checks a device-service property before it is written to a DMSDP service's property map.
 */
public final class ParamChecker {
    private ParamChecker() {
    }

    /** A property value is usable when it is present and not empty; the key is not restricted. */
    public static boolean isValidParam(int key, String value) {
        return !TextUtils.isEmpty(value);
    }
}
