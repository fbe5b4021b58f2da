package preemption;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.garnetor.PullServiceContentProvider;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import util.LogUtils;

/**
 * Result of the conflict check requested when a peer pulls a pad collaboration (kind 0). Success
 * or timeout ends the provider's wait for the other collaboration; a rejection is reported as busy
 * (bizState 1, stage 7 result 3), the radar table is dropped and the wait ends too.
 */
public final class PreemptionCallback implements ConflictControlManager.PreemptionCallback {
    private static final String TAG = "HandoffPullSourceServiceContentProvider";

    public final PullServiceContentProvider provider;

    public final int radarId;

    /** The pull request's JSON argument. */
    public final String arg;

    public final int kind;

    public PreemptionCallback(PullServiceContentProvider provider, int radarId, String arg, int kind) {
        this.provider = provider;
        this.radarId = radarId;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void onPreemptionResult(ConflictControlManager.PreemptionResult result) {
        LogUtils.logInfo(TAG, "onPreemptionResult: " + result + ", kind: " + kind);
        if (result != ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                && result != ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
            com.huawei.pcassistant.adapter.dft.RadarTableManager reporter =
                    com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE;
            reporter.putField("bizState", 1);
            reporter.reportStageResult(7, 3);
            RadarTableManager.InstanceHolder.INSTANCE.removeTable(radarId);
        }
        provider.waitingForBusyDevice.set(false);
    }
}
