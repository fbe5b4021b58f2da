/*
 * Base for source-side phone/pad connectors: holds the paired device and offers shared steps that
 * subclasses call while handling a sink's connection config. These steps check whether the current
 * continuity business may proceed, register the peer as a business source and disconnect
 * conflicting devices, and send a negotiation result to the peer. Subclasses supply
 * handleSourceRequest; reset only stops the connector.
 */
package handoff.source;

import android.content.Context;

import app.device.HandoffUtils;
import app.handoff.model.PairDevice;
import app.handoff.dfx.HandoffBdReport;
import app.handoff11.AppLogger;
import app.handoff12.HandoffConnMgr;
import app.handoff18.HandoffConnectorBase;
import app.onehop2.ContinuityManager;
import app.onehop2.OnehopApiRecord;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;

import handoff.HandoffConnectAdapter;
import handoff.HandoffSourceConnectAdapter;
import handoff.GarnetorDeviceStateMachine;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.SourceNegotiateResult;

import util.LogUtils;

public abstract class PhonePadSourceConnect extends HandoffConnectorBase {
    /**
     * May be null; isContinuitySupported checks it before writing into it.
     */
    public PairDevice handoffInfo;

    public abstract void handleSourceRequest(ConnectionConfigMessage config);

    public PhonePadSourceConnect(Context context, String token, PairDevice device) {
        super(context, token);
        this.handoffInfo = device;
    }

    @Override
    public void reset() {
        stopConnector();
    }

    public final void reportBusinessStart(ConnectionConfigMessage config, String deviceId, int deviceType) {
        // Device types 6 and 7 skip every step below. Any other type, including -1, registers the
        // source and clears conflicts.
        boolean isNfc = deviceType == 6 || deviceType == 7;
        if (!isNfc) {
            HandoffSourceConnectAdapter adapter = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE;
            String token = config.token;
            String typeName = HandoffUtils.getConnectTypeName(deviceType);
            // The service type follows the continuity manager's businessContinue flag at call
            // time.
            String service = ContinuityManager.getInstance().businessContinue ? "VideoContinuity" : "PhonePadCollaboration";
            String deviceName = config.deviceName;
            HandoffConnectAdapter.DeviceInfo2 info = new HandoffConnectAdapter.DeviceInfo2();
            // The info's own deviceId stays null; the id is passed separately to
            // registerSourceDevice.
            info.deviceId = null;
            info.connectType = typeName;
            info.deviceType = "011";
            info.serviceType = service;
            info.devName = deviceName;
            adapter.registerSourceDevice(token, deviceId, info);
            // After registration, the device state machine gets message 8 and the conflict state
            // machine gets message 0, both with this device id. Conflicting devices are then
            // disconnected under the config's token.
            GarnetorDeviceStateMachine.getInstance(this.context).sendMessage(8, deviceId);
            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(0, deviceId);
            ConflictControlManager conflictManager = ConflictControlManager.SingletonHolder.INSTANCE;
            conflictManager.disconnectConflictingDevices(config.token, adapter);
        }
    }

    public final boolean isContinuitySupported(ConnectionConfigMessage config) {
        BusinessType type = ContinuityManager.getInstance().businessType;
        BusinessType webType = BusinessType.WEB;
        boolean supported = false;
        // Rejects when the business type is WEB and either sinkType is already -2 or feature-flag
        // bit 0 is clear. Example: flags 2 has bit 0 clear, so a WEB business is rejected even
        // with sinkType 0.
        if (type == webType && (config.sinkType == -2 || ((AppLogger.getFeatureFlags() & 1) == 1 ? 1 : 0) == 0)) {
            GarnetorDeviceStateMachine.getInstance(this.context).retryCount = 10;
            PairDevice cfg = this.handoffInfo;
            // In the handoff subclass, connectConfig was just set to this same config, so the -2
            // mark lands on the caller's config too.
            if (cfg != null && cfg.connectConfig != null) {
                cfg.connectConfig.sinkType = -2;
            }
            LogUtils.logInfo("Handoff-PhonePadSourceConnect", "unSupport web continuity");
            HandoffConnMgr.getInstance().sendConnMessage(60, 0, 0, this.handoffInfo);
            // waits for any holder of the dispatcher's class lock
            synchronized (SourceBusinessDispatcher.class) {
            }
            // Records the rejected API call with result -2 and business type 3 before reporting
            // false.
            OnehopApiRecord record = HandoffBdReport.getContinuityApiEntry();
            record.result = -2;
            record.businessType = 3;
            HandoffBdReport.reportContinuityApiEvent(record);
            return false;
        }
        // Outside the WEB rejection, support means only that sinkType is not -2.
        if (config.sinkType != -2) {
            supported = true;
        }
        return supported;
    }

    /**
     * The caller's state goes in separately from collaborationValue, which is always read fresh
     * here. Callers in these files pass that same value as the state.
     */
    public final void sendSourceBusiness(int state) {
        LogUtils.logInfo("Handoff-PhonePadSourceConnect", "sendSourceBusiness");
        SourceNegotiateResult result = new SourceNegotiateResult();
        result.collaborationValue = HandoffUtils.getPadCollaborationValue();
        result.state = state;
        result.deviceType = AppLogger.getDeviceType();
        result.deviceFlags = AppLogger.getFeatureFlags();
        sendMessage(result);
    }
}
