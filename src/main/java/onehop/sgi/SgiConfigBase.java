/*
 * Works out a capability bit mask (sgiValue) by starting from the requested value and clearing
 * bits for features the device cannot offer. configure is the single entry point: it stores the
 * context that applyLocalMask needs, then ANDs the results of the individual mask methods. Each
 * mask method only clears bits, so the order of the AND terms does not matter. Mode 0 skips the
 * pad share-screen check that every other mode applies.
 */
package onehop.sgi;

import android.content.Context;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.HashMap;

import app.handoff12.CastFeatures;

import app.handoff2.TextHelper;

import util.LogUtils;

import handoff.deviceprofile.DeviceProfileAdapter;

public abstract class SgiConfigBase {

    public Context context;
    public long sgiValue;

    public HashMap keyCache = new HashMap(10);
    public HashMap valueCache = new HashMap(10);

    public final void configure(Context context, long value) {
        this.context = context;

        // The cast means configure only works on SgiModeConfig instances; any other subclass fails
        // here with ClassCastException.
        SgiModeConfig config = (SgiModeConfig) this;
        switch (config.mode) {
            case 0: {
                // Example: value 0x2000080 with the profile package missing loses bit 25 and
                // leaves 0x80, provided the Wi-Fi and coauth checks keep their bits.
                sgiValue = config.applyLocalMask(value) & value & applyWifiMask(value) & applyCoauthMask(value);
                break;
            }

            default:
                boolean isPadShareScreenSupported = false;
                // Pad share screen counts as supported only when PC share screen is supported and
                // the system property is not 0; the property defaults to 1 when unset.
                if (CastFeatures.isPcShareScreenSupported()) {
                    isPadShareScreenSupported = true;
                    if ((SystemPropertiesEx.getInt("hw_mc.multiscreen.padcollaboration.value", 1)) == 0) {
                        isPadShareScreenSupported = false;
                    }
                    SinkLogHelper.logStringAndFlag("isSystemSupportPadShareScreenBusiness : ", isPadShareScreenSupported, CastFeatures.tag);
                }
                // 不支持平板共享屏幕时清除 0x80 位
                long padShareScreenMask = isPadShareScreenSupported ? -1 : 0xffffffffffffff7fL;
                LogUtils.checkModuleLoggable("OnehopSGI-SourceSGI");
                // Each term is value with some bits cleared, so ANDing them keeps a bit only when
                // every check allows it.
                sgiValue = config.applyLocalMask(value) & padShareScreenMask & value & applyWifiMask(value) & applyCoauthMask(value);
                LogUtils.checkModuleLoggable("OnehopSGI-SourceSGI");
                break;
        }
    }

    /**
     * Clears bit 25 (0x2000000) when the device profile package is not installed. Otherwise value is
     * returned unchanged.
     */
    public final long applyLocalMask(long value) {
        // Uses the context stored by configure, so configure must have set it before this is
        // called.
        boolean sourceSupport = true;

        if (!(DeviceProfileAdapter.isProfilePackageInstalled(context))) {
            sourceSupport = false;
        }
        long result;
        if (sourceSupport) {
            result = value;
        } else {
            result = value & 0xfffffffffdffffffL;
        }
        TextHelper.logDebugBuilderLong(new StringBuilder().append("localSgiConfig: ").append(value).append("local:"), result, "OnehopSGI");
        return result;
    }

    /**
     * Clears bit 32 when the syratec ability is off.
     */
    public final long applyWifiMask(long value) {
        long result = value;
        if (!CastFeatures.isSyratecAbilityEnabled()) {
            result = value & 0xfffffffefffffffFL; // ~2^32
        }

        LogUtils.checkModuleLoggable("OnehopSGI");
        return result;
    }

    /**
     * Clears bit 35 when the phone-pad coauth system property is false; the property defaults to
     * true, so the bit is kept when the property is unset. The property is read once for the log
     * line and again for the decision.
     */
    public final long applyCoauthMask(long value) {
        long result = value;
        LogUtils.logInfo(CastFeatures.tag, TextHelper.startBuilder("CONFIG_PHONE_PAD_COAUTH_ABILITY:").append(SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.phone_pad_coauth_ability", true)).toString());
        if (!SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.phone_pad_coauth_ability", true)) {
            result &= 0xfffffff7ffffffffL; // ~2^35 = ~0x800000000L
        }
        return result;
    }
}
