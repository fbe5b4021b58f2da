/*
 * Turns the coded results of device authentication and of authentication checks into calls on one
 * PinDeviceAuth. Each result is first tested for its subsystem in the bits from 21 up. A non-zero
 * result from another subsystem is passed on raw; otherwise the low 16 bits choose the action. A
 * successful first authentication starts PIN entry with a PinTokenCallback. A failed PIN check
 * reopens the PIN input screen instead of reporting a result.
 */
package handoff.auth2;

import android.content.Context;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;
import handoff.pin.PinConnManager;
import util.LogUtils;

/*
 * 该类处理PIN鉴权结果
 * mac地址鉴权成功继续pin码输入鉴权
 * pin码鉴权结果通知pin接力过程
 */
public final class PinAuthResultHandler implements HandoffDeviceAuthManager.AuthenticateCallback,
        HandoffDeviceAuthManager.CheckAuthCallback {
    public final PinDeviceAuth authCallback;

    public PinAuthResultHandler(PinDeviceAuth pinDeviceAuth) {
        authCallback = pinDeviceAuth;
    }

    @Override
    public final void onAuthResult(String deviceId, int status, int result) {
        PinDeviceAuth pinDeviceAuth = authCallback;
        // Only status 1 goes through the full mapping. Any other status is reported only for the
        // device-manager code 2010, as 4, and is otherwise just logged.
        if (status == 1) {
            // 高位为子系统编号，低16位为hwdevicemanager的错误码
            if (result >> 21 != HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWDEVICEMANAGER.getSubSysId()
                    && result != 0) {
                pinDeviceAuth.notifyAuthResult(result);
                return;
            }
            // Bits 16 to 20 are ignored. For example, with subsystem id S, the result (S << 21) |
            // 2015 passes the check above and is reported as 5. A result of 0 also passes, because
            // of the result != 0 guard, and starts PIN entry.
            switch (result & 0xffff) {
                case 0:
                    PinConnManager.InstanceHolder.INSTANCE.handlePinInputActivity(pinDeviceAuth.pairedDevice,
                        new PinTokenCallback(pinDeviceAuth));
                    break;
                case 2012:
                    pinDeviceAuth.notifyAuthResult(7);
                    break;
                case 2015:
                    pinDeviceAuth.notifyAuthResult(5);
                    break;
                case 2035:
                    pinDeviceAuth.notifyAuthResult(0);
                    break;
                case 2045:
                    pinDeviceAuth.notifyAuthResult(8);
                    break;
                default:
                    pinDeviceAuth.notifyAuthResult(result);
                    Log.w("Handoff-PinDeviceAuth", "unknown auth result");
                    break;
            }
        } else if (result >> 21 == HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWDEVICEMANAGER.getSubSysId()
                && (result & 0xffff) == 2010) {
            pinDeviceAuth.notifyAuthResult(4);
        } else {
            Log.w("Handoff-PinDeviceAuth", "unknown auth result");
        }
    }

    @Override
    public final void onCheckResult(String deviceId, int result) {
        DeviceAuthBase deviceAuth = authCallback;
        // deviceId is not used, so the null id sent when checkAuthentication fails to start
        // changes nothing here. That start code goes through the same subsystem test, and an
        // unknown low code is passed on unchanged.
        if (result >> 21 != HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWDEVICEMANAGER.getSubSysId() && result != 0) {
            deviceAuth.notifyAuthResult(result);
            return;
        }
        switch (result & 0xffff) {
            case 0:
                deviceAuth.notifyAuthResult(0);
                break;
            case 2037:
                deviceAuth.notifyAuthResult(3);
                break;
            case 2038:
                // pin码校验失败，提示重新输入
                PinConnManager pinConnManager = PinConnManager.InstanceHolder.INSTANCE;
                LogUtils.logInfo("HandoffSourcePinConnManager", "showPinVerifyFailOnce");
                PinCodeInputActivity.launch((Context) pinConnManager.context, "AUTH_PIN_INPUT_AGAIN",
                    pinConnManager.deviceName);
                break;
            default:
                deviceAuth.notifyAuthResult(result);
                Log.w("Handoff-PinDeviceAuth", "unknown result");
                break;
        }
    }
}
