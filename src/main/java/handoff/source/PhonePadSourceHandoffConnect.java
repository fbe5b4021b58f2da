/*
 * Handles the source side of a phone–pad handoff once a connection config arrives.
 * handleSourceRequest records radar stages, stores the config on the paired device and may send
 * the collaboration value. It then decides whether PIN verification is needed, and either opens
 * PIN input or sets the continuity business. onReceive later accepts the sink's business response,
 * dispatches it and replies with a BusinessNotification. Both paths send connection message 60
 * only while no PIN flow is active.
 */
package handoff.source;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.message.BusinessNotification;
import app.handoff.message.HandoffSinkBusinessResponse;
import app.handoff.model.PairDevice;
import app.handoff11.AppLogger;
import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import app.onehop2.ContinuityManager;
import app.tlv.TlvItem;

import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.GarnetorSourceManager;
import handoff.pin.PinConnManager;
import handoff.protocol.ConnectionConfigMessage;
import handoff.trustcircle.TrustCirclePadAdapter;

import util.LogUtils;

import java.util.Objects;

public abstract class PhonePadSourceHandoffConnect extends PhonePadSourceConnect {
    /**
     * Copied from handoffInfo.type in handleSourceRequest and feeds the PIN decision there; it
     * keeps its earlier value when handoffInfo is null.
     */
    public int sourceMode;

    @Override
    public final void onReceive(TlvItem message) {
        int parcelableId = message.getTag();
        LogUtils.logInfo("Handoff-PhonePadSourceHandoffConnect", TextHelper.startBuilder("message.parcelableId = ").append(message.getTag()).toString());
        // Only tag 9601 is handled. A message with that tag that is not a
        // HandoffSinkBusinessResponse is dropped without any log.
        if (parcelableId != 9601) {
            SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", parcelableId, "Handoff-PhonePadSourceHandoffConnect");
        } else if (message instanceof HandoffSinkBusinessResponse) {
            HandoffSinkBusinessResponse response = (HandoffSinkBusinessResponse) message;
            // waits for any holder of the dispatcher's class lock
            synchronized (SourceBusinessDispatcher.class) {
            }
            SourceBusinessDispatcher dispatcher = SourceBusinessDispatcher.SingletonHolder.INSTANCE;
            dispatcher.dispatch(this.context, response);
            PairDevice device = this.handoffInfo;
            // Skipped while a PIN flow is active, the same guard used at the end of
            // handleSourceRequest.
            if (!PinConnManager.InstanceHolder.INSTANCE.isPinActive()) {
                HandoffConnMgr.getInstance().sendConnMessage(60, 0, 0, device);
            }
            BusinessNotification businessNotification = new BusinessNotification();
            businessNotification.businessType = ContinuityManager.getInstance().businessType.getType();
            LogUtils.logInfo("Handoff-PhonePadSourceHandoffConnect", "send BusinessNotification: " + businessNotification);
            sendMessage(businessNotification);
        }
    }

    public PhonePadSourceHandoffConnect(Context context, String token, PairDevice device) {
        super(context, token, device);
    }

    @Override // handoff.source.PhonePadSourceConnect
    public final void handleSourceRequest(ConnectionConfigMessage config) {
        BusinessType type;
        String deviceId = this.sessionKey;
        // Radar stages are reported before any checks, so they are recorded even when the request
        // is later rejected as unsupported.
        RadarTableManager.InstanceHolder.INSTANCE.putField("commServ", 0);
        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(3, 1);
        RadarTableManager.InstanceHolder.INSTANCE.putField("bizState", 1);
        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(7, 1);
        // Stays -1 when handoffInfo is null, and that -1 is what the feature checks below then
        // receive.
        int sessionId = -1;
        PairDevice cfg = this.handoffInfo;
        if (cfg != null) {
            cfg.connectConfig = config;
            this.sourceMode = cfg.type;
        }
        if (!isContinuitySupported(config)) {
            Log.w("Handoff-PhonePadSourceHandoffConnect", "unsupport reponse");
            return;
        }
        PairDevice dev = this.handoffInfo;
        reportBusinessStart(config, deviceId, dev != null ? dev.type : -1);
        PairDevice handoffInfo = this.handoffInfo;
        if (handoffInfo != null) {
            sessionId = handoffInfo.sessionId;
        }
        if (AppLogger.isFeatureEnabled(0, 8388608L, sessionId)) {
            GarnetorSourceManager.InstanceHolder.INSTANCE.setPairedDeviceTrustState(config.flags);
            GarnetorSourceManager.InstanceHolder.INSTANCE.uuid = config.token;
            GarnetorSourceManager.InstanceHolder.INSTANCE.brMac = deviceId;
            int val = HandoffUtils.getPadCollaborationValue();
            // With collaboration value 0 and no continuing business, sinkType becomes -2 on the
            // config already stored on handoffInfo, before the value is sent.
            if (val == 0 && !ContinuityManager.getInstance().businessContinue) {
                config.sinkType = -2;
            }
            sendSourceBusiness(val);
        }
        // Read again here because the earlier read of val only happens when the feature check
        // above passes.
        int collaborationValue = HandoffUtils.getPadCollaborationValue();
        int mode = this.sourceMode;
        PairDevice remoteDevice = this.handoffInfo;
        PinConnManager instance = PinConnManager.InstanceHolder.INSTANCE;
        Objects.requireNonNull(instance);
        // PIN verification is required only when all of these hold: a paired device exists, its
        // feature check passes, sourceMode is 4, it is not already source-authenticated, and it
        // lacks async account support. For example, sourceMode 3 always yields FALSE.
        if (remoteDevice == null || !AppLogger.isFeatureEnabled(0, 2147483648L, remoteDevice.sessionId) || mode != 4 || TrustCirclePadAdapter.getInstance().isSourceAuthDevice(remoteDevice.sessionId) || GarnetorSourceManager.InstanceHolder.INSTANCE.isSupportAsyncAccountGarnetor(remoteDevice.sessionId)) {
            instance.pinVerifyNeeded = Boolean.FALSE;
        } else {
            instance.pinVerifyNeeded = Boolean.TRUE;
        }
        LogUtils.logInfo("HandoffSourcePinConnManager", TextHelper.startBuilder("setIsPhoneNeedPinVerify:").append(instance.pinVerifyNeeded).toString());
        // When a PIN flow applies and collaboration is nonzero, pending message 61 is removed
        // before PIN input opens, and SourcePinCallback receives the outcome.
        if (collaborationValue != 0 && instance.isPinActive()) {
            Handler handler = HandoffConnMgr.getInstance().mConnHandler;
            if (handler != null) {
                handler.removeMessages(61);
            }
            PinConnManager.InstanceHolder.INSTANCE.handlePinInputActivity(remoteDevice, new SourcePinCallback());
        }
        // With this feature check off, the business is set directly: VIDEO if a business is
        // continuing, otherwise DEFAULT.
        if (!AppLogger.isFeatureEnabled(0, 1073741824L, sessionId)) {
            ContinuityManager instance2 = ContinuityManager.getInstance();
            Context context = this.context;
            if (ContinuityManager.getInstance().businessContinue) {
                type = BusinessType.VIDEO;
            } else {
                type = BusinessType.DEFAULT;
            }
            instance2.setContinuityBusiness(context, type, 0L);
            PairDevice device = this.handoffInfo;
            if (!PinConnManager.InstanceHolder.INSTANCE.isPinActive()) {
                HandoffConnMgr.getInstance().sendConnMessage(60, 0, 0, device);
            }
        }
    }
}
