/*
 * Turns a checkAuthentication answer for an NFC handoff into the result that the owning
 * NfcDeviceAuth reports. Codes from other subsystems pass through unchanged, while hwdevicemanager
 * codes are cut to their low 16 bits and a few of them are remapped.
 */
package handoff.auth2;

import com.huawei.android.emcom.HwErrorCodeParseUtil;

/*
 * 该类处理nfc认证鉴权结果
 */
public final class AuthCheckResultHandler implements HandoffDeviceAuthManager.RequestInfoCallback,
        HandoffDeviceAuthManager.CheckAuthCallback {
    public final NfcDeviceAuth checkCallback;

    public AuthCheckResultHandler(NfcDeviceAuth checkDeviceAuth) {
        checkCallback = checkDeviceAuth;
    }

    @Override
    public final void onCheckResult(String deviceId, int result) {
        DeviceAuthBase deviceAuth = checkCallback;
        // 高位为子系统编号，低16位为hwdevicemanager的错误码
        if (result >> 21 != HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWDEVICEMANAGER.getSubSysId() && result != 0) {
            deviceAuth.notifyAuthResult(result);
            return;
        }
        // Example: (subsystem id << 21) | 2012 leaves low bits 2012, which is reported as 7;
        // unlisted codes are reported as the full, unmasked value.
        switch (result & 0xffff) {
            case 0:
                deviceAuth.notifyAuthResult(0);
                break;
            case 2012:
                deviceAuth.notifyAuthResult(7);
                break;
            case 2015:
                deviceAuth.notifyAuthResult(5);
                break;
            case 2045:
                deviceAuth.notifyAuthResult(8);
                break;
            default:
                deviceAuth.notifyAuthResult(result);
                break;
        }
    }
}
