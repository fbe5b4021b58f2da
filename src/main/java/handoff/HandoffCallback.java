/*
 * One object serves both as a preemption callback and as an auth-init callback, carrying its
 * context in four final fields set at construction instead of capturing variables. Each preemption
 * branch continues only on PREEMPTION_SUCCESS or PREEMPTION_TIMEOUT and does nothing for any other
 * result. When a branch continues, it first stores trustState as the radar id on the
 * RadarTableManager singleton and then hands off to a state machine or handler. onResult reads
 * target as a ConnectController, payload as a device id and trustState as a connect parameter, and
 * either starts the connect or reports an auth failure.
 */
package handoff;

import android.os.Handler;
import android.util.Log;

import handoff.auth2.HandoffDeviceAuthManager;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.garnetor.HandoffPullSourceServiceContentProvider;
import handoff.connect.ConnectController;
import app.onehop2.ContinuityManager;
import app.device.HandoffUtils;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import handoff.garnetor.GarnetorDeviceStateManager;
import app.handoff2.TextHelper;
import app.handoff.model.PairDevice;
import util.CommUtils;
import util.LogUtils;

import java.util.Objects;

/**
 * Callback whose target and payload types depend on mode: 0 expects a
 * HandoffPullSourceServiceContentProvider and a String device id, 1 a GarnetorDeviceStateMachine and
 * a PairDevice, and any other value a GarnetorDeviceStateManager and a PairDevice. onInitResult
 * ignores mode and always casts target to HandoffConnect. A mismatched pairing fails with
 * ClassCastException when the callback fires.
 */
public final class HandoffCallback implements ConflictControlManager.PreemptionCallback, HandoffDeviceAuthManager.InitResultCallback {
    public final int mode;
    public final Object payload;
    public final Object target;
    /**
     * Despite its name, every branch reads this as an integer parameter: the preemption branches
     * use it as a radar id, and onResult passes it to startConnect.
     */
    public final int trustState;

    /**
     * Takes its arguments in the order target, int, payload, mode. The constructor at the end
     * takes target, payload, int, mode and fills the same fields, so callers must match the order
     * they use.
     */
    public HandoffCallback(Object target, int trustState, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.trustState = trustState;
        this.payload = payload;
    }

    @Override // com.huawei.pcassistant.adapter.connection.ConflictControlManager.PreemptionCallback
    public final void onPreemptionResult(ConflictControlManager.PreemptionResult preemptionResult) {
        switch (this.mode) {
            case 0:
                HandoffPullSourceServiceContentProvider handoffPullSourceServiceContentProvider = (HandoffPullSourceServiceContentProvider) this.target;
                int radarId = this.trustState;
                String deviceId = (String) this.payload;
                // A null target throws here, before any shared state is touched.
                Objects.requireNonNull(handoffPullSourceServiceContentProvider);
                // A timeout is treated the same as success, so the pull proceeds even if
                // preemption was never confirmed.
                if (preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS || preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                    handoffPullSourceServiceContentProvider.waitingForBusyDevice.set(false);
                    // The radar id is stored before message 7 is sent, so whatever that message
                    // triggers reads this id.
                    RadarTableManager.InstanceHolder.INSTANCE.radarId = radarId;
                    GarnetorDeviceStateMachine.getInstance(handoffPullSourceServiceContentProvider.getContext()).sendMessage(7, deviceId);
                    return;
                }
                return;
            case 1:
                GarnetorDeviceStateMachine garnetorDeviceStateMachine = (GarnetorDeviceStateMachine) this.target;
                PairDevice pairDevice = (PairDevice) this.payload;
                int connectRadarId = this.trustState;
                Objects.requireNonNull(garnetorDeviceStateMachine);
                if (preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS || preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                    garnetorDeviceStateMachine.logState("handleConnectStart deviceType: " + pairDevice.deviceType);
                    RadarTableManager.InstanceHolder.INSTANCE.radarId = connectRadarId;
                    // acquires the dispatcher's class lock once before reading its instance
                    synchronized (SourceBusinessDispatcher.class) {
                    }
                    SourceBusinessDispatcher sourceBusinessDispatcher = SourceBusinessDispatcher.SingletonHolder.INSTANCE;
                    int sinkDeviceType = pairDevice.deviceType;
                    TextHelper.logDebugStringInt("sink device type:", sinkDeviceType, "HANDoff-SourceBusinessManager");
                    sourceBusinessDispatcher.lastKnownType = sinkDeviceType;
                    ContinuityManager continuityManager = ContinuityManager.getInstance();
                    int deviceType = pairDevice.deviceType;
                    Objects.requireNonNull(continuityManager);
                    // The business type is chosen as follows: deviceType 2 gives VIDEO when video
                    // is in front and DEFAULT otherwise, deviceType 8 gives READER or WEB, and any
                    // other type stays DEFAULT. For example, type 8 with no reader in front gives
                    // WEB.
                    BusinessType businessType = BusinessType.DEFAULT;
                    if (deviceType != 2) {
                        if (deviceType == 8) {
                            businessType = ContinuityManager.getInstance().isReaderFront() ? BusinessType.READER : BusinessType.WEB;
                        }
                    } else if (ContinuityManager.getInstance().isVideoFront()) {
                        businessType = BusinessType.VIDEO;
                    }
                    LogUtils.logInfo("HandoffContinuityManager", "getType: " + businessType);
                    int type = businessType.getType();
                    // useDefaultBusiness overrides the computed type with DEFAULT's type.
                    ContinuityManager.getInstance().setBusinessType(pairDevice.useDefaultBusiness ? BusinessType.DEFAULT.getType() : type);
                    HandoffSourceConnectAdapter sourceInstance = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE;
                    String networkId = pairDevice.networkId;
                    String uuid = pairDevice.uuid;
                    String connectTypeName = HandoffUtils.getConnectTypeName(6);
                    String deviceTypeName = HandoffUtils.deviceTypeToString(pairDevice.deviceType);
                    // Type 8 always gives SmartBookCollaboration. For other types,
                    // businessContinue picks between VideoContinuity and PhonePadCollaboration.
                    String serviceType = pairDevice.deviceType == 8 ? "SmartBookCollaboration" : ContinuityManager.getInstance().businessContinue ? "VideoContinuity" : "PhonePadCollaboration";
                    String deviceName = pairDevice.deviceName;
                    HandoffConnectAdapter.DeviceInfo2 connectInfo = new HandoffConnectAdapter.DeviceInfo2();
                    // The device id stays null here because networkId and uuid are passed to
                    // registerSourceDevice as separate arguments.
                    connectInfo.deviceId = null;
                    connectInfo.connectType = connectTypeName;
                    connectInfo.deviceType = deviceTypeName;
                    connectInfo.serviceType = serviceType;
                    connectInfo.devName = deviceName;
                    sourceInstance.registerSourceDevice(networkId, uuid, connectInfo);
                    ConflictControlManager conflictControlManager = ConflictControlManager.SingletonHolder.INSTANCE;
                    String conflictNetworkId = pairDevice.networkId;
                    // Runs after registerSourceDevice, and receives the same adapter instance that
                    // was just registered.
                    conflictControlManager.disconnectConflictingDevices(conflictNetworkId, sourceInstance);
                    // Continues when business continuation is off or capability bit 2 is set. For
                    // example, capability 3 passes, while capability 4 with businessContinue true
                    // fails and reports 8099, the value GarnetorErrorCodes maps 32 to.
                    if (!ContinuityManager.getInstance().businessContinue || ((pairDevice.capability & 2) != 0)) {
                        // createConnectionEntry must run first because every following
                        // getConnectionEntry call fills that new entry: business, connect mode 2,
                        // stage 5, then its registration with ConnectionInfo.
                        HandoffBdReport.createConnectionEntry();
                        HandoffBdReport.getConnectionEntry().setBusiness(pairDevice.deviceType, ContinuityManager.getInstance().businessContinue);
                        HandoffBdReport.getConnectionEntry().connectMode = 2;
                        HandoffBdReport.getConnectionEntry().setConnectStage(5);
                        CommUtils.logRemoteDeviceId(pairDevice.uuid, HandoffBdReport.getConnectionEntry().connectId);
                        ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
                        HandoffBdReport.createContinuityApiEntry();
                        HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                        String remoteUuid = pairDevice.uuid;
                        Objects.requireNonNull(handoffPairConnManager);
                        DftReporter dftReporter = DftReporter.InstanceHolder.INSTANCE;
                        int eventBase = DftReporter.DFT_EVENT_BASE;
                        // The remote uuid is recorded on the DftReporter singleton before message
                        // 0 starts the state machine.
                        dftReporter.remoteUuid = remoteUuid;
                        garnetorDeviceStateMachine.sendMessage(0, pairDevice);
                        return;
                    }
                    garnetorDeviceStateMachine.reportFailure(8099, pairDevice.uuid);
                    return;
                }
                return;
            default:
                GarnetorDeviceStateManager garnetorDeviceStateManager = (GarnetorDeviceStateManager) this.target;
                int requestRadarId = this.trustState;
                PairDevice requestDevice = (PairDevice) this.payload;
                Objects.requireNonNull(garnetorDeviceStateManager);
                if (preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS || preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                    RadarTableManager.InstanceHolder.INSTANCE.radarId = requestRadarId;
                    // Both fields are stored even when handler is null, in which case no message
                    // is sent and the request just sits on the manager.
                    garnetorDeviceStateManager.connectRequest = requestDevice;
                    // The device uuid, not its display name, is stored in deviceName.
                    garnetorDeviceStateManager.deviceName = requestDevice.uuid;
                    Handler handler = garnetorDeviceStateManager.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override // handoff.auth2.HandoffDeviceAuthManager.InitResultCallback
    public final void onResult(boolean success) {
        ConnectController handoffConnect = (ConnectController) this.target;
        String deviceId = (String) this.payload;
        int connectParam = this.trustState;
        Objects.requireNonNull(handoffConnect);
        LogUtils.logInfo("Handoff-HandoffConnect", "deviceManager connect: " + success);
        // Pending message 2 is cancelled on both outcomes, before the branch.
        handoffConnect.handler.removeMessages(2);
        if (success) {
            handoffConnect.startConnect(deviceId, connectParam);
            return;
        }
        Log.e("Handoff-HandoffConnect", "deviceManager connect fail, dm auth fail ");
        // A failed auth is reported with code -129 and a false flag for the same device id.
        handoffConnect.notifyAuthResult(deviceId, -129, false);
    }

    /**
     * Uses the argument order target, payload, int, mode; otherwise identical to the first
     * constructor.
     */
    public HandoffCallback(Object target, Object payload, int trustState, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.trustState = trustState;
    }
}
