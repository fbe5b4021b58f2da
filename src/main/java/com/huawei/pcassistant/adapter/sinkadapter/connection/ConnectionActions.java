/*
 * Acts on the outcome of a preemption in the conflict state machine on the sink side. Both
 * callbacks return early when the manager is idle. They then split on whether the AllConnect
 * adapter reports Type-C: that path works through the PC-pad manager and the shared connection
 * handler. The other path goes through the phone-pad manager and acts only when its network state
 * is supported. An allowed preemption ends the current connection so the next one can start, and a
 * timeout closes it, first sending a Notice to the peer on the phone-pad path.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import app.handoff18.HandoffConnectorBase;
import handoff.garnetor.AllConnectAdapter;
import handoff8.HandoffRunnable;
import protocol.Notice;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.Objects;

public final class ConnectionActions implements ConflictManageStateMachine.StateListener {
    /**
     * Its idle state gates both callbacks.
     */
    public final HandoffSinkConnManager manager;

    public ConnectionActions(HandoffSinkConnManager handoffSinkConnManager) {
        this.manager = handoffSinkConnManager;
    }

    @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine.StateListener
    public final void onPreemptionAllowed() {
        if (this.manager.isIdle()) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "sink is not connecting, no need process");
            return;
        }
        // With Type-C, the preempt-success runnable is posted only if the connection handler
        // exists, while the disconnect request goes to the PC-pad service regardless.
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            Objects.requireNonNull(PcPadConnManager.getInstance());
            if (HandoffSinkConnManager.getConnHandler() != null) {
                HandoffSinkConnManager.getConnHandler().post(HandoffRunnable.CONFLICT_PREEMPT_SUCCESS);
            }
            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_FOR_NEXT_CONNECTION, null);
            return;
        }
        PhonePadSinkConnManager phonePadSinkConnManager = PhonePadSinkConnManager.SingletonHolder.instance;
        // An unsupported network state only logs a warning and leaves the connection open.
        if (phonePadSinkConnManager.isSupportedNetworkState()) {
            phonePadSinkConnManager.closeConnection();
        } else {
            Log.w("handoff Sink BtConnMgr", "unknow device");
        }
    }

    @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine.StateListener
    public final void onPreemptionTimeout() {
        if (this.manager.isIdle()) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "sink is not connecting, no need process");
            return;
        }
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            // On timeout with Type-C, every sink connection is closed directly instead of through
            // a service message.
            Objects.requireNonNull(PcPadConnManager.getInstance());
            HandoffSinkConnManager.getInstance().closeAllConnections();
            return;
        }
        PhonePadSinkConnManager phonePadSinkConnManager = PhonePadSinkConnManager.SingletonHolder.instance;
        if (phonePadSinkConnManager.isSupportedNetworkState()) {
            HandoffConnectorBase connector = phonePadSinkConnManager.sinkConnection;
            if (connector != null) {
                // The Notice goes out before closeConnection, so the peer hears of it while the
                // connector is still open; with no connector only the close runs.
                connector.sendMessage(new Notice());
            }
            phonePadSinkConnManager.closeConnection();
        } else {
            Log.w("handoff Sink BtConnMgr", "unknow device");
        }
    }
}
