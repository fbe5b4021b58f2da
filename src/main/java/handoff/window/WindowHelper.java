package handoff.window;

import android.view.Display;

import handoff4.PadCommonUtils;
import util.LogUtils;

/**
 * Which app a drag was released over on this device.
 */
public final class WindowHelper {
    private static final String TAG = "handoff-WindowHelper";

    private WindowHelper() {
    }

    /**
     * The package of the app shown at (x, y) of the display: the top activity's package on the
     * default display, null on any other display or when no top activity is known.
     */
    public static String getPackageNameAtPoint(int x, int y, int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            LogUtils.logInfo(TAG, "getPackageNameAtPoint: no window info for display " + displayId);
            return null;
        }
        return PadCommonUtils.getCurrentPackageName();
    }
}
