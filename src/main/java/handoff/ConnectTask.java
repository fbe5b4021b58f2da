package handoff;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import app.handoff.model.PairDevice;
import util.LogUtils;

/**
 * Result of the conflict check that GarnetorDeviceStateMachine.requestConflictConnect asks for
 * before a pad connection. Allowed (or no answer in time): the connect request goes to the state
 * machine as EVENT_CONNECT_REQ. Refused: the radar record is closed as busy (bizState 1, stage 7
 * result 3) and nothing is connected.
 */
public final class ConnectTask implements ConflictControlManager.PreemptionCallback {
    private static final String TAG = "Handoff PadGarnetorDeviceStateMachine";

    public final GarnetorDeviceStateMachine machine;

    public final PairDevice pairDevice;

    public final int recordId;

    public final int kind;

    public ConnectTask(GarnetorDeviceStateMachine machine, PairDevice pairDevice, int recordId, int kind) {
        this.machine = machine;
        this.pairDevice = pairDevice;
        this.recordId = recordId;
        this.kind = kind;
    }

    @Override
    public void onPreemptionResult(ConflictControlManager.PreemptionResult result) {
        LogUtils.logInfo(TAG, "onPreemptionResult: " + result + ", kind: " + kind);
        if (result == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                || result == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
            machine.sendMessage(0, pairDevice);
            return;
        }
        RadarTableManager records = RadarTableManager.InstanceHolder.INSTANCE;
        records.setField(recordId, "bizState", 1);
        records.setField(recordId, "bizStage", 7);
        records.reportEndStage(recordId, 7, 3);
        records.removeTable(recordId);
    }
}
