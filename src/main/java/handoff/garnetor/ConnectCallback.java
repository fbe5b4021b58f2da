package handoff.garnetor;

import android.emcom.IConnectCallback;
import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;

import app.handoff2.TextHelper;


/**
 * Binder callback. A disconnect request for the id held in GarnetorSinkManager's uuid posts event 2
 * to the conflict state machine. Any other id is ignored with a warning.
 */
public final class ConnectCallback extends IConnectCallback.Stub {
    public final void disconnectDevice(String deviceId, String serviceType) {
        // A null id is rejected before equals would be called on it.
        if (deviceId == null) {
            Log.e("HandoffSink-AllConnectAdapter", "deviceId is null");
            return;
        }
        TextHelper.logDebugStrings("disconnectDevice serviceType: ", serviceType, "HandoffSink-AllConnectAdapter");
        if (!deviceId.equals(GarnetorSinkManager.ManagerHolder.instance.uuid)) {
            Log.w("HandoffSink-AllConnectAdapter", "not current device id");
        } else {
            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(2);
        }
    }
}
