/*
 * Static helpers that read a display's size in two ways and move a display's stacks back to
 * display 0. Both size getters return null instead of throwing when the id is -1 or the display
 * cannot be found, so callers must null-check the Point.
 */
package handoff.multistream;

import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.huawei.android.view.DisplayEx;
import com.huawei.android.view.DisplayInfoEx;

import app.device.HandoffUtils;
import util.LogUtils;

public final class MultiStreamWindowUtils {
    private static final String TAG = "Handoff-MultiStreamWindowUtils";

    /**
     * Uses Display.getRealSize, which gives the display's full size without subtracting system
     * decorations. A null DisplayManager is also rejected before any lookup.
     */
    public static Point getDisplaySize(DisplayManager displayManager, int displayId) {
        if (displayId == -1) {
            LogUtils.logError(TAG, "getDisplaySize: displayId is invalid!");
            return null;
        }
        if (displayManager == null) {
            LogUtils.logError(TAG, "getDisplaySize: displayManager is null!");
            return null;
        }
        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            LogUtils.logError(TAG, "getDisplaySize: display" + displayId + " is null!");
            return null;
        }
        Point size = new Point();
        display.getRealSize(size);
        LogUtils.logInfo(TAG, "getDisplaySize: the size of display" + displayId + " is " + size);
        return size;
    }

    /**
     * Reads the logical width and height from DisplayInfoEx, so no DisplayManager is needed, only
     * the id.
     */
    public static Point getDisplaySizeByDisplayEx(int displayId) {
        if (displayId == -1) {
            LogUtils.logError(TAG, "getDisplaySizeByDisplayEx: displayId is invalid!");
            return null;
        }
        DisplayInfoEx displayInfoEx = DisplayEx.getDisplayInfo(displayId);
        if (displayInfoEx == null) {
            LogUtils.logError(TAG, "getDisplaySizeByDisplayEx: displayInfoEx is invalid!");
            return null;
        }
        Point size = new Point(displayInfoEx.getLogicalWidth(), displayInfoEx.getLogicalHeight());
        LogUtils.logInfo(TAG, "getDisplaySizeByDisplayEx: the size of display" + displayId + " is " + size);
        return size;
    }

    public static boolean moveDisplayToMainDisplayBackwards(int displayId) {
        // Moves the stacks to display 0, passing false, false and -1 for the remaining arguments;
        // the success flag is only logged here and then returned.
        boolean isMoveStacksSuccess = HandoffUtils.moveStacksToDisplay(displayId, 0, false, false, -1);
        LogUtils.logInfo(TAG, "moveDisplayToMainDisplayBackwards: from displayId" + displayId + " to displayId" + 0 + ", isMoveStacksSuccess = " + isMoveStacksSuccess);
        return isMoveStacksSuccess;
    }
}
