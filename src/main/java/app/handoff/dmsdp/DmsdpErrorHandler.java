/*
 * Turns DMSDP connection states and error maps into DFX reports. reportDeviceConnectState
 * dispatches on the state code. Its failure branch reads the code with getErrorCode, refines it
 * with getDetailErrorCode, and records it both in the radar table and the connection report.
 * reportError instead adds the subsystem offset to the absolute code, and reportServiceAbnormal
 * files a device-switch event.
 */
package app.handoff.dmsdp;

import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import app.handoff.ConnectPcManager;

import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;

import java.util.Map;

import model.DeviceSwitchEntry;

import app.handoff5.PhoneConnStateMachine;

import handoff.dfx.DfxReporter;

import app.handoff2.TextHelper;

import util.LogUtils;

public final class DmsdpErrorHandler {
    /**
     * Only -112, -111, -110, -109 and -108 have a detail entry in deviceStateInfo, under
     * "connectError", "socketError" or "syratecError". Any other code is returned unchanged. A
     * missing entry reads as "null", and a non-numeric entry fails to parse the same way, so both
     * fall back to errorCode. For example, -110 with "socketError" holding "7" returns 7.
     */
    public static int getDetailErrorCode(int errorCode, Map<String, Object> deviceStateInfo) {
        String entryKey;
        switch (errorCode) {
            case -112:
                entryKey = "connectError";
                break;
            case -111:
            case -110:
                entryKey = "socketError";
                break;
            case -109:
            case -108:
                entryKey = "syratecError";
                break;
            default:
                entryKey = null;
                break;
        }
        if (entryKey != null) {
            try {
                return Integer.parseInt(String.valueOf(deviceStateInfo.get(entryKey)));
            } catch (NumberFormatException e) {
                Log.e("HANDoff-ShareScreenDft", "dmsdp device exception, get detail error code exception!");
            }
        }
        return errorCode;
    }

    /**
     * Returns 0 for a null map or when "errorCode" is absent or not an Integer. A Long or a String
     * such as "5" also gives 0.
     */
    public static int getErrorCode(Map map) {
        if (map == null) {
            Log.e("HANDoff-ShareScreenDft", "map is null");
            return 0;
        }
        return map.get("errorCode") instanceof Integer ? ((Integer) map.get("errorCode")).intValue() : 0;
    }

    public static void reportDeviceConnectState(int state, Map<String, Object> deviceStateInfo) {
        switch (state) {
            case 101:
                HandoffBdReport.reportConnectionSuccess();
                return;
            case 102:
                HandoffBdReport.finishBizEvent(102);
                return;
            case 103:
                // With deferDisconnectReport set, only the state-103 business event is finished
                // and no error details are gathered.
                if (ConnectPcManager.getInstance().deferDisconnectReport) {
                    HandoffBdReport.finishBizEvent(103);
                    return;
                }
                // 5 is used only when the map is null or empty. A non-empty map without an Integer
                // "errorCode" yields 0 instead. For example, {"socketError": "7"} gives errorCode
                // 0, and detail 0 under the default case.
                int errorCode = 5;
                if (deviceStateInfo == null || deviceStateInfo.isEmpty()) {
                    Log.w("HANDoff-ShareScreenDft", "dmsdp device exception, map is invalid! dmsdpErrorCode: 5");
                    reportError("DMSDP_DEVICE_EXCEPTION", 5);
                    return;
                }
                try {
                    errorCode = getErrorCode(deviceStateInfo);
                } catch (NumberFormatException e) {
                    Log.e("HANDoff-ShareScreenDft", "dmsdp device exception, get error code exception! errorCode: 5");
                }
                int detailErrorCode = getDetailErrorCode(errorCode, deviceStateInfo);
                LogUtils.logInfo("HANDoff-ShareScreenDft", "dmsdp device exception, errorCode: " + errorCode + ", detailErrorCode: " + detailErrorCode);
                // pendingStatus serves as the session key for the radar table field.
                int sessionId = PhoneConnStateMachine.getInstance().pendingStatus;
                RadarTableManager.InstanceHolder.INSTANCE.setField(sessionId, "errorCode", detailErrorCode);
                // Unlike reportError, the detail code is reported here without the subsystem
                // offset.
                HandoffBdReport.getConnectionEntry().setFailReasonText("DMSDP_DEVICE_EXCEPTION", detailErrorCode);
                HandoffBdReport.reportConnectionMsdpFail(detailErrorCode);
                return;
            default:
                Log.w("HANDoff-ShareScreenDft", TextHelper.concatStringInt("reportDeviceConnectState, unknown state: ", state));
                return;
        }
    }

    public static void reportServiceAbnormal(int serviceType, int errorCode, boolean isScreenShare) {
        // Service type 8 is skipped with no log and no report. Other types are reported as event
        // 950009210, with connect mode 1 for screen share and 0 otherwise.
        if (serviceType != 8) {
            Log.e("HANDoff-ShareScreenDft", "dmsdp device service abnormal, serviceType: " + serviceType + ", errorCode: " + errorCode);
            DeviceSwitchEntry entry = new DeviceSwitchEntry();
            entry.mConnectMode = isScreenShare ? 1 : 0;
            entry.mDeviceType = serviceType;
            entry.mSwitchDirection = 3;
            entry.mVdsErrorType = errorCode;
            DfxReporter.getInstance().reportDeviceSwitch(950009210, entry);
        }
    }

    public static void reportError(String resultDesc, int errorCode) {
        ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
        // reported code is the subsystem offset plus the absolute error code
        int offset = HwErrorCodeParseUtil.getErrorCodeOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 4);
        // Both the fail reason and the report use the absolute code, so -5 and 5 produce the same
        // value: 5 plus the offset.
        entry.setFailReasonText(resultDesc, Math.abs(errorCode) + offset);
        int offset2 = HwErrorCodeParseUtil.getErrorCodeOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 4);
        HandoffBdReport.reportConnectionMsdpFail(Math.abs(errorCode) + offset2);
    }
}
