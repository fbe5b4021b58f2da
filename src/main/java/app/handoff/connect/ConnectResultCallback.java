/*
 * Handles the result of a single-device connect attempt by driving the ConnectNotifyStateMachine
 * it was built with. On success it passes a connect-device intent and the machine's device info to
 * notifyPadConnection. On failure it stores a reason string, posts EVENT_SINGLE_CONNECT_FAIL, and
 * reports one offset error code to the radar table and the connection end-to-end report.
 */
package app.handoff.connect;

import android.content.Intent;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;

import handoff.single.SingleConnectManager;
import handoff4.PadCommonUtils;
import app.handoff.dfx.HandoffBdReport;
import util.LogUtils;

import java.util.HashMap;
import java.util.Objects;

/**
 * Callback implement for connection manager.
 *
 */
public final class ConnectResultCallback implements SingleConnectManager.ResultCallback {
    /**
     * Shared with the HandoffCallback that creates this object, so results land on the same
     * machine that started the connect.
     */
    public final ConnectNotifyStateMachine stateMachine;

    public ConnectResultCallback(ConnectNotifyStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void onResult(int errorCode) {
        ConnectNotifyStateMachine stateMachine = this.stateMachine;
        Objects.requireNonNull(stateMachine);
        // Zero is the only success code; every other value, negative included, takes the failure
        // branch.
        if (errorCode == 0) {
            LogUtils.logInfo("handoff-ConnectNotifyStateMachine", "notifyConnectRemoteDevice");
            Intent intent = new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE");
            stateMachine.notifyPadConnection(intent, stateMachine.deviceInfo);
        } else {
            HashMap<Integer, String> hashMap = stateMachine.errorReason;
            RemoteConnectDevice remoteConnectDevice = stateMachine.deviceInfo;
            // The reason comes from errorReason keyed by the raw code; if the code is absent, the
            // fallback depends on deviceInfo: e.g. code 5 unmapped with a single device gives
            // "CONNECT_REASON_CONNECT_FAILED", while a null or non-single device gives
            // "CONNECT_REASON_FAILED_DEFAULT".
            stateMachine.setConnectReason(hashMap.
                getOrDefault(errorCode, remoteConnectDevice == null || !remoteConnectDevice.isSingleDevice
                    ? "CONNECT_REASON_FAILED_DEFAULT" : "CONNECT_REASON_CONNECT_FAILED"));
            stateMachine.sendMessage(ConnectNotifyStateMachine.EVENT_SINGLE_CONNECT_FAIL);
            // Folds the subsystem id, 12 and the raw code into one value; that same value is used
            // for the radar field and the e2e failure report below.
            int parseErrorCode = PadCommonUtils.getErrorCodeWithOffset(
                HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 12, errorCode);
            RadarTableManager.InstanceHolder.INSTANCE.putField("errorCode", parseErrorCode);
            RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(3, 2);
            HandoffBdReport.getConnectionEntry().updateStage(2, false);
            HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_PRE_CONNECT, parseErrorCode, 0);
        }
    }
}
