/*
 * Computes a bit mask of the collaboration features this device may use, caches it, and answers
 * whether a requested feature is allowed. getFeatureMask starts from a fixed base value, with one
 * value for car devices and another for the rest. For other devices it then sets or clears single
 * bits according to system properties and device checks. isFeatureSupported combines that mask
 * with supportedFeatures, a public field that starts at 0.
 */
package handoff4;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.nb.searchmanager.client.SearchClientUtils;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff12.CastFeatures;
import app.projection.device.OneHopDeviceStatus;

/**
 * 协同特性的能力掩码，按bit位表示各特性
 */
public final class CollaborationFeatureMask {

    // 是否开始自动定位
    public static final boolean autoLocationEnabled = SystemPropertiesEx.getBoolean(
            "hw_mc.multiscreen.padcollaboration.autolocation", false);

    // 是否打开融合相关功能
    public static final boolean fusionModeEnabled = SystemPropertiesEx.getBoolean(
            "hw_mc.multiscreen.padcollaboration.fusion_mode", true);

    // 是否打开多端点的funciton
    public static final boolean multiDeviceAbilityEnabled = SystemPropertiesEx.getBoolean(
            "hw_mc.multiscreen.collaboration.multidevice_ability", false);

    public static long supportedFeatures = 0;

    /**
     * Zero means the mask is not computed yet, so a mask that came out as zero would be rebuilt on
     * every call.
     */
    public static long cachedFeatureMask = 0;

    /**
     * 获取能力掩码。按各种条件进行筛选
     * @return 能力掩码
     */
    public static long getFeatureMask() {
        if (cachedFeatureMask != 0) {
            return cachedFeatureMask;
        }
        long mask;
        if (OneHopDeviceStatus.isCarDevice()) {
            // 车机使用固定的特性集合
            mask = 950799L;
            // Car devices skip every property and device check below.
            cachedFeatureMask = mask;
        } else {
            // 标准打开的任务
            mask = 983023L;

            if (autoLocationEnabled) {
                mask |= 0x10L;
            }

            // 设备类型不为8时清除该特性位
            if (OneHopDeviceStatus.getRunningDeviceType() != 8) {
                mask &= ~0x100L;
            }
            // softbus能力未开启时清除该特性位
            if (!CastFeatures.isSyratecAbilityEnabled()) {
                mask &= ~0x2000L;
            }
            if (!fusionModeEnabled) {
                mask &= ~0x200L;
            }

            // 远程搜索支持的判断
            if (!SearchClientUtils.isSupportDistributeSearch(OneHopApplication.themeContext)) {
                mask &= ~0x400L;
            }


            // 多设备特性的过滤
            if (!multiDeviceAbilityEnabled) {
                mask &= ~0x4000L;
            }

            cachedFeatureMask = mask;
        }
        return cachedFeatureMask;
    }

    /**
     * 能力掩码
     * @param feature 输入的能力参数
     * @return boolean 检查能力掩码的相同和不同
     */
    public static boolean isFeatureSupported(long feature) {
        // True only when every bit of feature is set in both supportedFeatures and the mask:
        // feature 0x10 with supportedFeatures still 0 gives 0 != 0x10, so false, while feature 0
        // gives true.
        return (feature == (supportedFeatures & getFeatureMask() & feature));
    }
}
