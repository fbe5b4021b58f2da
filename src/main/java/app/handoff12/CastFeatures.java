/*
 * Decides which cast and collaboration features this device offers by reading system properties,
 * and logs each result under the shared tag. No method caches anything, so every call reads the
 * properties again and a change shows up on the next call. isShareScreenSupported combines a flag
 * check on caller-supplied bytes with the PC share-screen property. isSupportCollaboration just
 * returns the wireless cast check. The wired and wireless cast checks read the same integer
 * property and test different bits of it.
 */
package app.handoff12;

import android.content.Context;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.device.HandoffUtils;
import app.brarilia.BrariLia;
import app.veldalin.VeldaLinManager2;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class CastFeatures {
    /**
     * Shared log tag for every method here, built by TextHelper from a "Handoff-" builder and this
     * class.
     */
    public static final String tag = TextHelper.appendSimpleName(CastFeatures.class, TextHelper.startBuilder("Handoff-"));

    /**
     * Called once from a static initializer: loads the class and logs the EMUI level it runs on.
     * The switches themselves are still re-read on every call.
     */
    public static void init() {
        LogUtils.logInfo(tag, "init, emuiSdkInt: " + getEmuiSdkInt());
    }

    public static int getEmuiSdkInt() {
        // An unset property yields 0, so 0 means no EMUI API level is reported.
        int apiLevel = SystemPropertiesEx.getInt("ro.build.hw_emui_api_level", 0);
        TextHelper.logDebugStringInt("emuiSdkInt : ", apiLevel, tag);
        return apiLevel;
    }

    public static boolean isOneHopCastSupported(Context context) {
        // The one-hop property defaults to true, so only an explicit false turns it off.
        boolean oneHopCastEnabled = SystemPropertiesEx.getBoolean("ro.config.hw_onehop_cast", true);
        // pcExploreEnabled is only logged and has no effect on the result.
        boolean pcExploreEnabled = SystemPropertiesEx.getBoolean("ro.config.hw_emui_desktop_mode", false);
        boolean hasNfcFeature = HandoffUtils.hasNfcFeature(context);
        boolean isNfcAvailable = HandoffUtils.isNfcAvailable(context);
        // The install check uses OneHopApplication.themeContext, not the context passed in.
        boolean isAirSharingExist = VeldaLinManager2.isAppInstalled(OneHopApplication.themeContext, "com.huawei.android.airsharing");
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("isHwOneHopCastEnable : ").append(oneHopCastEnabled).append(" isHwPcExploreEnable : ").append(pcExploreEnabled).append(" isSupportNfc : ").append(hasNfcFeature).append(" isSupportNfcTouch : ").append(isNfcAvailable).append(" isAirSharingExist :"), isAirSharingExist, tag);
        // All four must hold: NFC hardware, NFC currently usable, the one-hop property, and the
        // airsharing app installed.
        return hasNfcFeature && isNfcAvailable && oneHopCastEnabled && isAirSharingExist;
    }

    public static boolean isSyratecAbilityEnabled() {
        LogUtils.logInfo(tag, TextHelper.startBuilder("CONFIG_NEARBY_ABILITY:").append(SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.syratec_ability", true)).toString());
        return SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.syratec_ability", true);
    }

    public static boolean isPcShareScreenSupported() {
        boolean supported = SystemPropertiesEx.getBoolean("ro.config.hw_emui_cast_mode", false);
        SinkLogHelper.logStringAndFlag("isSystemSupportPcShareScreenBusiness : ", supported, tag);
        return supported;
    }

    public static boolean isShareScreenSupported(byte[] flags) {
        // The && short-circuits, so the property is read and logged only when BrariLia.isFlag8Set
        // accepts the flags.
        return BrariLia.isFlag8Set(flags) && isPcShareScreenSupported();
    }

    public static boolean isWiredWindowsCastEnabled() {
        boolean enabled = false;
        // Tests bit 0 of the collaboration value; for example 3 enables wired and wireless, 2
        // enables only wireless, and an unset property (0) enables neither.
        if ((SystemPropertiesEx.getInt("hw_mc.multiscreen.collaboration.value", 0) & 1) != 0) {
            enabled = true;
        }
        SinkLogHelper.logStringAndFlag("isWiredWindowsCastEnable : ", enabled, tag);
        return enabled;
    }

    public static boolean isWirelessWindowsCastEnabled() {
        int multiScreenValue = SystemPropertiesEx.getInt("hw_mc.multiscreen.collaboration.value", 0);
        // Tests bit 1 of the same value that isWiredWindowsCastEnabled tests bit 0 of.
        boolean enabled = (multiScreenValue & 2) != 0;
        LogUtils.logInfo(tag, "isWirelessWindowsCastEnable:" + enabled + " multiScreenEnabledValue:" + multiScreenValue);
        return enabled;
    }

    /**
     * Phone-pad collaboration runs over the wireless multi-screen collaboration, so it is
     * supported when that is enabled.
     */
    public static boolean isSupportCollaboration() {
        return isWirelessWindowsCastEnabled();
    }

    public static boolean isChinaRegion() {
        // Matching ignores case, so "cn" also counts; an unset property gives "" and therefore
        // false.
        return "CN".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.locale.region", ""));
    }

    /**
     * Switch for handing the phone's camera and microphone to the connected PC; on unless the
     * collaboration property turns it off.
     */
    public static boolean isCameraMicSwitchEnabled() {
        boolean enabled = SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.camera_mic_switch", true);
        SinkLogHelper.logStringAndFlag("isCameraMicSwitchEnabled : ", enabled, tag);
        return enabled;
    }

    public static boolean isPcPhoneSyratecEnabled() {
        // Defaults to true and, unlike the other checks, logs nothing.
        return SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.pc_phone.syratec.enable", true);
    }
}
