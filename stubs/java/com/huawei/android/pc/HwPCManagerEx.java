// Stand-in for the vendor framework class com.huawei.android.pc.HwPCManagerEx (not available off the phone): desktop-mode (PC cast) state of the system; only the default display exists here.
package com.huawei.android.pc;

public class HwPCManagerEx {
    public static volatile boolean isSinkHasKeyboard;
    public static volatile boolean isInSinkWindowsCastMode;
    public static volatile boolean isInBasicMode;
    public static volatile boolean isPadAssistant;

    /** Id of the display with focus; 0, the default display. */
    public static int getFocusedDisplayId() {
        return 0;
    }

    public static void setIsSinkHasKeyboard(boolean hasKeyboard) {
        isSinkHasKeyboard = hasKeyboard;
    }

    public static void setIsInSinkWindowsCastMode(boolean inCastMode) {
        isInSinkWindowsCastMode = inCastMode;
    }

    public static void setIsInBasicMode(boolean inBasicMode) {
        isInBasicMode = inBasicMode;
    }

    public static void setPadAssistant(boolean running) {
        isPadAssistant = running;
    }
}
