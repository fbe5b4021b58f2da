package apinfo;

import android.text.TextUtils;

/**
 * Classifies the target AP the PC names in its P2P setup request, for the connection report:
 * 0 when no target AP is named (the link runs over the PC's own group), 1 when the phone is sent
 * to a named AP.
 */
public final class ApTypeResolver {
    private ApTypeResolver() {
    }

    public static int resolve(String targetAp) {
        return TextUtils.isEmpty(targetAp) ? 0 : 1;
    }
}
