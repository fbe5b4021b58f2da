/*
 * One callback object serves four interfaces, and the meaning of owner and requestId depends on
 * which method is invoked. notifyResult reads them as a PcLogic and a session id, accept as a
 * device udid and a numeric id, and onPreemptionResult as a ConnectNotifyStateMachine and a radar
 * id. The owner must match the interface the object is registered for, since each method casts it
 * and a mismatch throws ClassCastException. onPreemptionResult starts the connect step whose
 * outcome arrives in ConnectResultCallback.
 */
package app.handoff.connect;

import android.util.Log;

import protocol.TwoIntPairMessage;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import async.ClientAgent;
import handoff.connect.ConnectController;
import handoff11.HicomApi;
import handoff8.ReconnectionManager;
import app.handoff6.HandoffVideoRecordManager;
import handoff5.PcLogic;
import handoff.share.FileShareManager;
import callback.ProfileConsumer;
import util.LogUtils;

import java.util.Objects;

/**
 * Callback implement of connection manager.
 *
 */
public final class HandoffCallback
    implements ConflictControlManager.PreemptionCallback, ProfileConsumer, ConnectController.ConnectCallback,
    HandoffVideoRecordManager.RecordSender {

    /**
     * Reused per method: channel or session id, numeric profile key, or radar id.
     */
    public final int requestId;

    /**
     * Untyped on purpose of sharing one class; its runtime type must be PcLogic, String or
     * ConnectNotifyStateMachine depending on the calling interface.
     */
    public final Object owner;

    public HandoffCallback(Object owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    /**
     * owner must be the PcLogic and requestId the channel id; item must not be null.
     */
    public void notifyResult(TlvItem item) {
        PcLogic pcLogic = (PcLogic) owner;
        int sessionId = requestId;
        FileShareManager shareManager = pcLogic.getFileShareManager();
        // The file-share receiver is registered only when a share manager exists and the item is a
        // TwoIntPairMessage; other items are just sent.
        if (shareManager != null && item instanceof TwoIntPairMessage) {
            shareManager.registerReceiver(OneHopApplication.themeContext);
        }
        item.getTag();
        // The item goes out on the given session wrapped with the frame from
        // HicomApi.getConnectFrame.
        pcLogic.connectionManager.sendModelMessage(sessionId, HicomApi.getConnectFrame(), item);
    }

    @Override
    public void accept(Object profileClient) {
        String udid = (String) owner;
        int id = requestId;
        // With a null client nothing is deleted; the error is logged and the call returns.
        if (profileClient != null) {
            ClientAgent clientAgent = (ClientAgent) profileClient;
            // Two profiles are deleted: one keyed by the udid and one keyed by the decimal string
            // of requestId; each result is logged separately.
            LogUtils.logInfo("Handoff-DeviceProfileManager",
                "deleteOldDevice udid result : " + clientAgent.deleteProfile(udid));
            SinkLogHelper.logStringAndFlag(
                "deleteOldDevice mac hashcode result : ",
                clientAgent.deleteProfile(String.valueOf(id)), "Handoff-DeviceProfileManager"
            );
        } else {
            Log.e("Handoff-DeviceProfileManager", "deleteOldDevice profileClient is null");
        }
    }

    @Override
    public void onPreemptionResult(ConflictControlManager.PreemptionResult result) {
        ConnectNotifyStateMachine stateMachine = (ConnectNotifyStateMachine) owner;
        int id = requestId;
        Objects.requireNonNull(stateMachine);
        // Only success or timeout continue the connect; any other result leaves the state machine
        // untouched.
        if (result == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
            || result == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
            ReconnectionManager.InstanceHolder.INSTANCE.cancelReconnection();
            // The radar id is set before the resume event so later radar reports in this flow
            // carry it.
            RadarTableManager.InstanceHolder.INSTANCE.radarId = id;
            stateMachine.sendMessage(ConnectNotifyStateMachine.EVENT_CONNECT_RESUME_CONNECT);
            TextHelper.logDebugBuilderBoolean(
                new StringBuilder().append("isRemoteSingleDevice:"),
                stateMachine.deviceInfo.isSingleDevice, "handoff-ConnectNotifyStateMachine");
            // Handler key 2 is used for a single device and 1 otherwise; deviceInfo must be
            // non-null here or the field access throws NullPointerException.
            ConnectListener connectListener = stateMachine.stateHandlers.get(
                stateMachine.deviceInfo.isSingleDevice ? 2 : 1);
            // The new ConnectResultCallback wraps the same state machine, so the connect result is
            // reported back to it.
            connectListener.notifyConnect(stateMachine.deviceInfo.deviceAddress,
                new ConnectResultCallback(stateMachine));
        }
    }
}
