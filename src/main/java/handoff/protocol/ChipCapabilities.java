/*
 * Builds a 37-byte capability vector in which each byte is 1 or 0. The values come from fixed
 * settings, NFC availability, cast features, chip system properties, a secure setting and the
 * device-auth manager's connection state. Each predicate below calls getCapabilities again and
 * tests one index. So every check repeats all property reads and may start a device-manager
 * connection through isPcFileSendSupported.
 */
package handoff.protocol;

import android.content.Context;

import app.device.HandoffUtils;
import app.handoff12.CastFeatures;
import app.projection.device.OneHopDeviceStatus;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.provider.SettingsEx;
import com.huawei.nb.searchmanager.client.SearchClientUtils;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import handoff.auth2.HandoffDeviceAuthManager;
import util.LogUtils;

/**
 * Capabilities info.
 *
 */
public final class ChipCapabilities {

    /**
     * Builds the device capability flags, one byte per capability.
     */
    public static byte[] getCapabilities(Context context) {
        // Index n is capability n. Any slot not written below keeps Java's default 0, as indices
        // 24 and 25 do.
        byte[] array = new byte[37];
        array[0] = 1;

        array[1] = 1;

        array[2] = 1;

        array[3] = 1;

        array[4] = 1;

        // Indices 5, 7 and 8 each query NFC separately, so all three follow the same availability.
        array[5] = (byte) (HandoffUtils.isNfcAvailable(context) ? 1 : 0);

        // Index 6, like index 33 further down, is a fixed 0 whatever the device state.
        array[6] = 0;

        array[7] = (byte) (HandoffUtils.isNfcAvailable(context) ? 1 : 0);

        array[8] = (byte) (HandoffUtils.isNfcAvailable(context) ? 1 : 0);

        array[9] = 1;

        array[10] = 1;

        array[11] = 1;

        // Index 12 comes from the PC share-screen check. isWifiDirectEnabled and
        // needsCapabilityCheck read this index, not the wifi-direct result stored at index 15.
        array[12] = (byte) (CastFeatures.isPcShareScreenSupported() ? 1 : 0);

        array[13] = 1;

        array[14] = 1;

        // A bcm4359 chip does not support wifi direct.
        String chipType = SystemPropertiesEx.get("ro.boot.odm.conn.schiptype", "");
        // Both properties default to the empty string, so an absent property never matches and the
        // decision falls through to HotspotUtils.
        String subChipType = SystemPropertiesEx.get("ro.connectivity.sub_chiptype", "");
        // A match on either the main or the sub chip type is enough to force the flag off without
        // asking HotspotUtils.
        boolean isWifiChip = chipType.equals("bcm4359") || subChipType.equals("bcm4359");
        boolean isSupportWifiDirect;
        if (!isWifiChip) {
            if (HotspotUtils.isSupportWifiDirectChip()) {
                LogUtils.logInfo(CastFeatures.tag, "current chip phone support wifi direct");
                isSupportWifiDirect = true;
            } else {
                LogUtils.logInfo(CastFeatures.tag, "getChipTypeIsSupportWifiDirect false");
                isSupportWifiDirect = false;
            }
        } else {
            LogUtils.logInfo(CastFeatures.tag, "getChipTypeIsSupportWifiDirect false");
            isSupportWifiDirect = false;
        }
        array[15] = (byte) (isSupportWifiDirect ? 1 : 0);

        array[16] = 1;

        array[17] = 1;

        // Set only when the low three bits of the property are all 1. For example, 7 or 15 give 1
        // and 5 (binary 101) gives 0. A missing property reads as -1, whose low bits are all set,
        // so it also gives 1.
        array[18] = (byte) (((SystemPropertiesEx.getInt("hw_mc.multiscreen.collaboration.dmsdp.value", -1) & 7) == 7)
                ? 1 : 0);

        // Indices 19 to 23 are fixed at 1, so isFeature19Enabled, isCapabilityValid and
        // isFeature22Enabled always return true.
        array[19] = 1;
        array[20] = 1;
        array[21] = 1;
        array[22] = 1;
        array[23] = 1;

        array[26] = 1;

        // whether support distribute search
        if (SearchClientUtils.isSupportDistributeSearch(context)) {
            array[27] = 1;
        } else {
            array[27] = 0;
        }
        // whether to support distribute file
        array[28] = (byte) (isDistributedFileEnabled() ? 1 : 0);

        array[29] = 1;

        // whether support pc file send
        array[30] = (byte) (isPcFileSendSupported(context) ? 1 : 0);

        // Both numeric arguments are 0, so an absent setting reads as disabled and index 31
        // becomes 0.
        boolean touchpadEnable = SettingsEx.Secure.getIntForUser(context.getContentResolver(),
                "remote_password_enabled_ex", 0, 0) != 0;
        array[31] = (byte) (touchpadEnable ? 1 : 0);

        array[32] = 1;

        array[33] = 0;

        array[34] = 1;
        // Needs PC file send plus the sendfile property, which defaults to true. With that
        // property unset, index 35 follows index 30.
        array[35] = (byte) ((isPcFileSendSupported(context) && SystemPropertiesEx
                .getBoolean("hw_mc.multiscreen.collaboration.pc_phone.syratec.sendfile.enable", true)) ? 1 : 0);
        array[36] = 1;
        return array;
    }

    /**
     * True only on a phone with wired Windows cast enabled. The feature property defaults to true,
     * so it blocks the result only when set to false.
     */
    public static boolean isDistributedFileEnabled() {
        boolean isPhone = OneHopDeviceStatus.isPhoneDevice();
        return isPhone && SystemPropertiesEx.getBoolean("sys.distributedfile_feature.enable", true)
                && CastFeatures.isWiredWindowsCastEnabled();
    }

    /**
     * Returns false without touching the device manager when the syratec feature is off. Otherwise
     * a connected manager gives true, and a disconnected one gets one connect attempt, after which
     * its state is returned.
     */
    public static boolean isPcFileSendSupported(Context context) {
        if (!CastFeatures.isPcPhoneSyratecEnabled()) {
            return false;
        }
        HandoffDeviceAuthManager deviceAuthManager = HandoffDeviceAuthManager.Holder.INSTANCE;
        if (deviceAuthManager.isDeviceManagerConnected()) {
            return true;
        }
        deviceAuthManager.connectDeviceManager(context);
        return deviceAuthManager.isDeviceManagerConnected();
    }

    public static boolean isDmsdpEnabled(Context context) {
        return (getCapabilities(context)[18] == 1);
    }

    public static boolean isFeature19Enabled(Context context) {
        return (getCapabilities(context)[19] == 1);
    }

    /**
     * Index 11 is always set to 1, so this returns true on every device.
     */
    public static boolean isFeature11Enabled(Context context){
        return (getCapabilities(context)[11] == 1);
    }

    public static boolean isWifiDirectEnabled(Context context){
        return (getCapabilities(context)[12] == 1);
    }

    /**
     * Index 5 reflects NFC availability.
     */
    public static boolean isFeature5Enabled(Context context) {
        return (getCapabilities(context)[5] == 1);
    }

    public static boolean isFeature22Enabled(Context context) {
        return (getCapabilities(context)[22] == 1);
    }


    /**
     * Whether the local udid capability (index 19) is set, so the udid may stand for the device id.
     */
    public static boolean isCapabilityValid(Context context) {
        return (getCapabilities(context)[19] == 1);
    }

    /**
     * Media switch runs over the virtual audio device, so it needs the DMSDP flag (index 18).
     */
    public static boolean isSupportMediaSwitch(Context context) {
        return isDmsdpEnabled(context);
    }

    /**
     * The share-screen flag (index 12) is only worth checking against the chip when it is set.
     */
    public static boolean needsCapabilityCheck(Context context) {
        return isWifiDirectEnabled(context);
    }
}
