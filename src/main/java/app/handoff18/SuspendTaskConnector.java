/*
 * Suspend-task variant of the nearby sink connector, using a default device auth and driving its
 * steps through the business parallel manager. reportActivePairResult queues a callback on the
 * STRAT_AA and OPEN_SESSION_FINISH nodes, and the business channel response is queued on VIEW_LOAD
 * and BUSINESS_INTERACTE. userChoice marks VIEW_LOAD done. Session timer fields record when each
 * stage starts or ends, and finished source negotiation is answered with the session info.
 */
package app.handoff18;

import android.content.Context;
import android.os.SystemClock;

import handoff.callbacks.CallbackDispatcher;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;

import handoff.auth2.DefaultDeviceAuth;

import app.handoff.message.StringCodeMessage;

import handoff.protocol.DeviceInfoMessage;

import handoff8.HandoffCallback;
import handoff8.SessionTimer;

import java.util.ArrayList;
import java.util.Arrays;

public final class SuspendTaskConnector extends PhonePadSinkNearbyConnect {
    public SuspendTaskConnector(Context context, String sessionKey) {
        super(context, sessionKey);
        this.authBase = new DefaultDeviceAuth(this.context);
    }

    @Override
    public final void reportActivePairResult() {
        BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new CallbackDispatcher(this, 13), new ArrayList<>(Arrays.asList(SuspendTaskObject.TaskNode.STRAT_AA, SuspendTaskObject.TaskNode.OPEN_SESSION_FINISH)));
        PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
        String sessionKey = this.sessionKey;
        // Arms the open-session wait timeout for this peer and session before reporting success 0,
        // which posts message 12 and arms timeout 33.
        connManager.sendWaitOpenSessionTimeout(this.peerDeviceId, sessionKey);
        SessionTimer.InstanceHolder.INSTANCE.startMillis = SystemClock.elapsedRealtime();
        notifyActivePairResult(activePairInfo, 0, false);
    }

    @Override
    public final void onBuildBusinessChannelResponse(StringCodeMessage stringCodeMessage) {
        SessionTimer.InstanceHolder.INSTANCE.interactStartTime = SystemClock.elapsedRealtime();
        BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new HandoffCallback(this, stringCodeMessage, 3), new ArrayList<>(Arrays.asList(SuspendTaskObject.TaskNode.VIEW_LOAD, SuspendTaskObject.TaskNode.BUSINESS_INTERACTE)));
    }

    @Override
    public final void userChoice(String choice) {
        // The choice value is not read; any answer only marks view loading finished and records
        // its end time.
        BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.VIEW_LOAD, true);
        SessionTimer.InstanceHolder.INSTANCE.viewLoadEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onSourceNegotiateDone() {
        sendSessionInfo();
    }

    @Override
    public final void initRadarTable(DeviceInfoMessage deviceInfoMessage) {
    }
}
