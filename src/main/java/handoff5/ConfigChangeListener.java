/*
 * Updates per-channel notifications when the UI switches between light and dark mode. For each
 * channel it decides whether that peer supports theming from a byte in its stored property array.
 */
package handoff5;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.common.OneHopApplication;

public final class ConfigChangeListener implements ComponentCallbacks {
    public ConfigChangeListener(PcLogic pcLogicIn) {
        this.pcLogic = pcLogicIn;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Values match the platform's UI_MODE_NIGHT_MASK, UI_MODE_NIGHT_YES and UI_MODE_NIGHT_NO
        // bits.
        final int mask = 0x30;
        final int dark = 0x20;
        final int light = 0x10;
        // Reads uiMode from the application theme context, not from the configuration argument
        // passed in.
        int currentNightMode = OneHopApplication.themeContext.getResources().getConfiguration().uiMode & mask;
        // An undefined night mode (0 after masking) causes an early return, so no notification is
        // refreshed.
        if (currentNightMode != dark && currentNightMode != light) {
            return;
        }
        TextHelper.logInfoStringInt("onConfigurationChanged : ", currentNightMode, "handoff-PcLogic");
        for (Integer i : pcLogic.channelSvcIds.keySet()) {
            final int supportThemeBitIndex = 26;
            final int featureArraySizeMin = supportThemeBitIndex + 1;
            final int themeSupportedFlag = 1;
            byte[] pcProp = pcLogic.channelSvcIds.get(i);
            // Theme support needs at least 27 bytes, with byte 26 equal to 1. For example, a
            // 27-byte array ending in 1 gives true, while a 26-byte array gives false.
            boolean isThemeSupported = pcProp != null && pcProp.length > (featureArraySizeMin - 1)
                    && pcProp[supportThemeBitIndex] == themeSupportedFlag;
            //根据新的主题更新通知
            PcLogic.sendNotificationUpdate(pcLogic, i, isThemeSupported);
        }
    }

    @Override
    public final void onLowMemory() {
        Log.w("handoff-PcLogic", "onConfigurationChanged : onLowMemory");
    }

    public final PcLogic pcLogic;
}
