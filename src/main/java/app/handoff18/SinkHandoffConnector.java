/*
 * Handles the handoff sink side of a phone–pad pairing. handleActivePair takes the device's
 * active-pair request, checks support, then either requests device authentication (message 14 plus
 * timeout 5) or answers with a pair response. userChoice turns confirm, trust or cancel into a
 * pair response, or into a PIN reply when the pad awaits PIN verification. onReceive dispatches
 * incoming parcels by tag: a negotiate result is handled at once, or, when the feature bit is on,
 * kept in negotiateResult until a business notification initialises continuity and processes it.
 */
package app.handoff18;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PinConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.continuity.ContinuityState;
import app.continuity.SinkContinuityManager;

import app.projection.device.OneHopDeviceStatus;

import app.device.HandoffUtils;

import app.handoff.dfx.NcDfxReporter;

import app.handoff11.AppLogger;

import app.handoff15.HandoffManager;

import handoff.garnetor.GarnetorSinkManager;

import app.handoff.message.BusinessNotification;
import app.handoff.message.IntMessage6401;

import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;

import handoff.pin.HandoffConnServer;

import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.SourceNegotiateResult;

import handoff8.HandoffRunnable;

import app.handoff2.TextHelper;

import app.tlv.TlvItem;

import handoff.trustcircle2.TrustCircleManager2;

import handoff.trustcircle.TrustCirclePadAdapter;

import util.LogUtils;

import java.util.Objects;
import java.util.Optional;

public class SinkHandoffConnector extends SinkConnector {
    /**
     * The request being handled; set in handleActivePair on both the authentication and the
     * direct-response paths.
     */
    public DeviceInfoMessage pendingDevice;
    /**
     * Held between tag 9473 and the following business notification; if none arrived,
     * handleNegotiateResult reports auth failure -1.
     */
    public SourceNegotiateResult negotiateResult;
    /**
     * Taken once at construction, whereas the base class helpers look the handler up on every
     * call.
     */
    public HandoffSinkConnManager.ConnHandler connHandler;

    public SinkHandoffConnector(Context context, String sessionKey) {
        super(context, sessionKey);
        this.connHandler = HandoffSinkConnManager.getConnHandler();
    }

    @Override
    public final void onReceive(TlvItem message) {
        int parcelId = message.getTag();
        LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", TextHelper.startBuilder("message.parcelableId = ").append(message.getTag()).toString());
        // Tag 1793 triggers a user-cancel message, 9473 carries the source negotiate result and
        // 9475 the business notification; any other tag is only logged, and a known tag with an
        // unexpected message class is ignored.
        if (parcelId != 1793) {
            if (parcelId != 9473) {
                if (parcelId != 9475) {
                    app.handoff2.TextHelper.logDebugStringInt("receive invalid parceable id. id=", parcelId, "Handoff-PhonePadSinkHandoffConnect");
                } else if (message instanceof BusinessNotification) {
                    BusinessNotification businessNotification = (BusinessNotification) message;
                    LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "onReceiveBusinessNotification: " + businessNotification);
                    // Continuity is initialised with the announced business type before the stored
                    // result is handled, because handleNegotiateResult reads businessContinue.
                    SinkContinuityManager.getInstance().init(this.context, BusinessType.valueOf(businessNotification.businessType));
                    handleNegotiateResult(this.negotiateResult);
                }
            } else if (message instanceof SourceNegotiateResult) {
                SourceNegotiateResult sourceNegotiateResult = (SourceNegotiateResult) message;
                LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "HandoffSourceNegotiateResultNotification : " + sourceNegotiateResult);
                synchronized (ContinuityState.class) {}
                // The continuity state is updated from the result's state, mode and flags before
                // either path below runs.
                ContinuityState.Holder.INSTANCE.update(sourceNegotiateResult.state, sourceNegotiateResult.mode, sourceNegotiateResult.flags);
                // This is the same feature bit that made setDeviceInfo skip initialisation, so the
                // result must wait for the business notification.
                if (AppLogger.isFeatureEnabled(1, 1073741824L, OneHopDeviceStatus.getFeatureValue())) {
                    this.negotiateResult = sourceNegotiateResult;
                    sendSessionInfo();
                } else {
                    handleNegotiateResult(sourceNegotiateResult);
                }
            }
        } else {
            PhonePadSinkConnManager.SingletonHolder.instance.sendUserCancelMessage();
        }
    }

    @Override
    public final void userChoice(String choice) {
        NcDfxReporter.handleNcDfxSinkConfirmEvent("pad-phone");
        // Timeout 34 is armed for 20 seconds before any branch, so it runs for confirm, trust and
        // cancel alike.
        startTimeout(34, 20000L);
        PinConnManager pinConnManager = PinConnManager.InstanceHolder.instance;
        boolean isWaitingConfirm = pinConnManager.isPadNeedPinVerify();
        int pinReply = 0;
        // With a pending PIN verification the choice goes back over the PIN channel as an int: 0
        // for cancel or unknown, 1 for confirm, 2 for trust. Confirm and trust also post message 2
        // with result 0 and the last paired MAC, and no pair response is sent on this path.
        if (isWaitingConfirm) {
            LogUtils.logInfo("HandoffSinkPinConnManager", "onWaitUserConfirmResult.");
            HandoffSinkConnManager.getInstance();
            Handler connHandler = HandoffSinkConnManager.getConnHandler();
            Objects.requireNonNull(choice);
            switch (choice) {
                case "cancel":
                    PhonePadSinkConnManager.SingletonHolder.instance.postDelayedCheck();
                    break;
                case "trust":
                    GarnetorSinkManager.ManagerHolder.instance.setTrustState(2);
                    if (connHandler != null) {
                        connHandler.sendMessage(connHandler.obtainMessage(2, 0, 0, HandoffManager.getInstance().getLastPairedDeviceMacAddress((Context) pinConnManager.context)));
                    }
                    pinReply = 2;
                    break;
                case "confirm":
                    if (connHandler != null) {
                        connHandler.sendMessage(connHandler.obtainMessage(2, 0, 0, HandoffManager.getInstance().getLastPairedDeviceMacAddress((Context) pinConnManager.context)));
                    }
                    pinReply = 1;
                    break;
                default:
                    break;
            }
            HandoffConnServer handoffConnServer = pinConnManager.pinState;
            if (handoffConnServer != null) {
                IntMessage6401 intMessage6401 = new IntMessage6401();
                intMessage6401.value = pinReply;
                ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(handoffConnServer.transChannel, intMessage6401);
            }
            return;
        }
        // Without PIN verification, trust also sets trust state 2 before the same success response
        // as confirm; anything else, null included, sends -3 and schedules the delayed check.
        if ("confirm".equals(choice)) {
            sendPairRequest(0);
        } else if ("trust".equals(choice)) {
            GarnetorSinkManager.ManagerHolder.instance.setTrustState(2);
            sendPairRequest(0);
        } else {
            sendPairRequest(-3);
            PhonePadSinkConnManager.SingletonHolder.instance.postDelayedCheck();
        }
    }

    @Override
    public final void handleActivePair(DeviceInfoMessage gotEvent) {
        setDeviceInfo(gotEvent);
        // Channel 7 skips registering the device with the connect adapter and the conflict
        // handling.
        if (gotEvent.channel != 7) {
            reportCollaboration(gotEvent);
        }
        HandoffManager.getInstance().setRemotePairedDevicesType(this.context, gotEvent.type);
        HandoffManager.getInstance().setRemotePairedDevicesName(this.context, gotEvent.deviceModel);
        TrustCircleManager2 trustCircleManager = TrustCirclePadAdapter.getInstance().mTrustCircleManager;
        if (trustCircleManager != null) {
            trustCircleManager.sessionReady = false;
        }
        // On failure checkCollaborationSupport has already sent the -2 response and the handler
        // message.
        if (!checkCollaborationSupport(gotEvent)) {
            Log.w("Handoff-PhonePadSinkHandoffConnect", "current device don't support collaboration");
            return;
        }
        int featureValue = OneHopDeviceStatus.getFeatureValue();
        int pairResult = 1;
        // With this feature bit on, the peer's trust state is updated and authentication is
        // requested by message 14 with a 20-second timeout 5; no pair response is sent here.
        if (AppLogger.isFeatureEnabled(1, 262144L, featureValue)) {
            this.pendingDevice = gotEvent;
            this.connectType = HandoffUtils.toConnectType(gotEvent.channel);
            GarnetorSinkManager garnetorSinkManager = GarnetorSinkManager.ManagerHolder.instance;
            garnetorSinkManager.setPairedDeviceTrustState(gotEvent.protocol);
            String str = gotEvent.extraD;
            garnetorSinkManager.updateTrustState("00E", str, str);
            if (this.connHandler != null) {
                LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "send auth device msg.");
                this.connHandler.sendEmptyMessage(14);
                startTimeout(5, 20000L);
            }
            return;
        }
        LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "responseActivePairPhoneNotification.");
        this.connectType = HandoffUtils.toConnectType(gotEvent.channel);
        this.pendingDevice = gotEvent;
        int channel = gotEvent.channel;
        // Channels 3 and 4 get no immediate response and report pairResult 1; other channels send
        // success and report 0. Either way message 12 and timeout 33 follow, e.g. channel 4
        // reports 1.
        if (channel != 4 && channel != 3) {
            sendPairRequest(0);
            pairResult = 0;
        }
        LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "responseActivePairPhoneNotification end.");
        notifyActivePairResult(gotEvent, pairResult, false);
    }

    public final void handleNegotiateResult(SourceNegotiateResult result) {
        if (result == null) {
            Log.e("Handoff-PhonePadSinkHandoffConnect", "notification is null");
            notifyAuthResult(-1);
            return;
        }
        // Code 0 with business continuity reports the stored resultCode as auth only when PAKE is
        // skipped; code 0 without continuity posts message 13 with -2 and the result.
        if (result.code == 0) {
            if (SinkContinuityManager.getInstance().businessContinue) {
                if (isPakeSkipped()) {
                    notifyAuthResult(this.resultCode);
                }
                LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "business continue");
                return;
            }
            Handler handler = this.connHandler;
            if (handler != null) {
                handler.obtainMessage(13, -2, 0, result).sendToTarget();
            }
        } else {
            PinConnManager pinConnManager = PinConnManager.InstanceHolder.instance;
            // A non-zero code with a pending PIN verification runs the remove-timeout consumer on
            // the handler, if there is one, and arms a 45-second timeout 35.
            if (pinConnManager.isPadNeedPinVerify()) {
                Optional.ofNullable(HandoffSinkConnManager.getConnHandler()).ifPresent(SinkMessageConsumer.onRemoveTimeout);
                startTimeout(35, 45000L);
                if (OnehopAssistantService.isSessionActive()) {
                    // With an active session the PIN screen opens; otherwise an external main
                    // activity is launched by explicit component, and the service close task is
                    // posted one second later.
                    pinConnManager.startPinActivity();
                } else {
                    Objects.requireNonNull(PhonePadSinkConnManager.SingletonHolder.instance);
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setComponent(new ComponentName("com.huawei.associateassistant", "com.huawei.associateassistant.MainActivity"));
                    intent.setFlags(268435456);
                    try {
                        PadCommonUtils.startActivitySafely(OneHopApplication.themeContext, intent);
                    } catch (ActivityNotFoundException unused) {
                        Log.e("Handoff-PhonePadSinkConnManager", "com.huawei.associateassistant.MainActivity is not exit");
                    }
                    if (this.connHandler != null) {
                        this.connHandler.postDelayed(HandoffRunnable.SINK_SERVICE_CLOSE, 1000L);
                    }
                }
            } else if (isPakeSkipped()) {
                notifyAuthResult(this.resultCode);
            }
        }
    }
}
