// Stand-in for the vendor framework class com.huawei.android.fsm.HwFoldScreenManagerEx (not available off the phone): fold-screen state; this device does not fold, listeners handed in are kept.
package com.huawei.android.fsm;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HwFoldScreenManagerEx {
    public static final List<FoldDisplayModeListener> DISPLAY_MODE_LISTENERS = new CopyOnWriteArrayList<>();
    public static final List<FoldableStateListener> FOLDABLE_STATE_LISTENERS = new CopyOnWriteArrayList<>();

    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public interface FoldableStateListener {
        void onStateChange(Bundle extra);
    }

    public static boolean isFoldable() {
        return false;
    }

    /** Display mode of a fold screen; 0 (unknown) as this device does not fold. */
    public static int getDisplayMode() {
        return 0;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
        if (listener != null) {
            DISPLAY_MODE_LISTENERS.add(listener);
        }
    }

    public static void unregisterFoldDisplayMode(FoldDisplayModeListener listener) {
        DISPLAY_MODE_LISTENERS.remove(listener);
    }

    public static void registerFoldableState(FoldableStateListener listener, int type) {
        if (listener != null) {
            FOLDABLE_STATE_LISTENERS.add(listener);
        }
    }

    public static void unregisterFoldableState(FoldableStateListener listener) {
        FOLDABLE_STATE_LISTENERS.remove(listener);
    }
}
