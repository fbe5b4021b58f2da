/*
 * Stateless callbacks for the sink connection code. A non-zero authentication result is reported
 * as an auth failure. A control-channel event clears the conflict manager's pending callback and
 * then advances the conflict state machine. Two static helpers register a new message handler
 * under a request id.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import handoff.auth2.DeviceAuthBase;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import stream.ControlChannel;

public final class AuthCallbacks implements ControlChannel.Listener, DeviceAuthBase.AuthResultCallback {
    /**
     * Two separate instances with no state; ConnectorStepTask installs SECOND_INSTANCE as the
     * result callback of the PIN authentication it creates.
     */
    public static final AuthCallbacks INSTANCE = new AuthCallbacks();
    public static final AuthCallbacks SECOND_INSTANCE = new AuthCallbacks();

    /**
     * Stores a new dispatcher, built with this same map and type, under id and returns requestId
     * unchanged. putSecondRequest does the same with a P2P message handler.
     */
    public static Integer putFirstRequest(HandoffSinkConnManager.ConnHandler.ConnHandlerScope map, int type,
            Integer id, int requestId) {
        map.put(id, new HandoffSinkMessageDispatcher(map, type));
        return requestId;
    }

    public static Integer putSecondRequest(HandoffSinkP2pConnManager.ConnHandler.Callback map, int type,
            Integer id, int requestId) {
        map.put(id, new HandoffSinkP2pMessageHandler(map, type));
        return requestId;
    }

    @Override
    public void onAuthResult(int result) {
        // Zero reports nothing; any other code goes to DftReporter as the raw result and to
        // BdReportUtil with result 4, both under the auth fail type.
        if (result != 0) {
            DftReporter dftReporter = DftReporter.InstanceHolder.INSTANCE;
            int eventBase = DftReporter.DFT_EVENT_BASE;
            FailInfo.FailType failType = FailInfo.FailType.PC_FAIL_TYPE_AUTH;
            dftReporter.reportFailType(eventBase, failType.getId(), result);
            BdReportUtil.reportResult(failType.getId(), 4);
        }
    }

    @Override
    public void onEvent(ControlChannel channel) {
        // The pending callback is cleared before message 5 is sent, so it is already gone when the
        // state machine handles that message.
        ConflictControlManager.SingletonHolder.INSTANCE.mPendingCallback = null;
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(5);
    }
}
