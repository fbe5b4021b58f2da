/*
 * Runs one numbered step of the sink-side pairing sequence for a HandoffSecConnectorClient, so
 * that steps can be posted to handlers and chained. Step 0 starts component initialization and
 * hands the initiator a step-1 task for the same client. Step 1 acts on the client's
 * activePairNotification: one branch for a peer of type 1 and another for every other type. Step 1
 * may post step 2, which starts pairing with the client's paired result. Every other step value
 * answers -115 when no assistant session is active. The steps share state through singletons such
 * as HandoffSinkConnManager, PcPadConnManager, CollaborationFeatureMask, HandoffSecurity and
 * ConnectionText, which later steps and other components read.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import handoff.auth2.HandoffDeviceAuthManager;
import handoff.auth2.PinDeviceAuth;
import app.handoff11.AppLogger;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import app.handoff18.HandoffConnectorBase;
import app.handoff18.SinkConnector;
import app.handoff18.SuspendTaskConnector;
import app.handoff18.VariantConnector;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.NcDfxReporter;
import handoff4.ChannelConfig;
import handoff4.CollaborationFeatureMask;
import handoff4.PadCommonUtils;
import handoff.HandoffComponentInitiator;
import handoff.HandoffConnectAdapter;
import handoff.HandoffDeviceBase;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import app.handoff15.HandoffManager;
import app.device.HandoffUtils;
import handoff.protocol.DeviceInfoMessage;
import app.session.SessionServerManager;
import state.ConnectionText;
import app.handoff2.TextHelper;
import handoff.trustcircle.TrustCirclePadAdapter;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.util.Arrays;
import java.util.Optional;

/**
 * Each instance is immutable. The same client may be wrapped in several tasks, one per step, and
 * the step value alone picks the branch in run.
 */
public final class ConnectorStepTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 are handled explicitly, and any other value falls to
     * the session-active check.
     */
    public final int step;

    /**
     * Client whose context, pair notification, paired flag and response sender every step uses.
     * Steps also write results back into it, such as pairNotification and paired.
     */
    public final HandoffSecConnectorClient connector;

    public ConnectorStepTask(HandoffSecConnectorClient connector, int step) {
        this.step = step;
        this.connector = connector;
    }

    /**
     * Dispatches on step. Each branch returns on its own, so only one branch acts per run, and a
     * follow-up step happens only when a new task is posted.
     */
    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                HandoffSecConnectorClient handoffSecConnectorClient = this.connector;
                // Only the initiator is created here, with the client's context and a step-1 task
                // for the same client, so this step does no pairing work itself.
                new HandoffComponentInitiator(handoffSecConnectorClient.context, 7,
                        new ConnectorStepTask(handoffSecConnectorClient, 1), true);
                return;
            case 1:
                HandoffSecConnectorClient client = this.connector;
                DeviceInfoMessage actualPair = client.activePairNotification;
                // Type 1 takes the branch logged as a pc pair notification, which fills
                // collaboration state and may open sessions. Every other type goes to the phone
                // connector setup further down.
                if (actualPair.type == 1) {
                    LogUtils.logInfo("handoff SecConnectorClient", "on pcpair notification");
                    // The three checks run in order and each overwrites pairResult, so the last
                    // true one wins. With kids mode running and cast mode on, pairResult ends as
                    // -113 and that code is sent. The instant-share check applies only when no USB
                    // link is up.
                    int pairResult = 0;
                    if (PadCommonUtils.isKidsModeRunning(client.context)) {
                        pairResult = -112;
                    }
                    if (PadCommonUtils.isPcCastMode()) {
                        pairResult = -113;
                    }
                    if (!HandoffSinkConnManager.getInstance().usbConnected
                            && PadCommonUtils.isInstantShareWorking()) {
                        pairResult = -114;
                    }
                    if (pairResult != 0) {
                        switch (pairResult) {
                            case -114:
                            case -113:
                            case -112:
                                client.sendPairResponse(pairResult, 0, 0);
                                return;
                            default:
                                return;
                        }
                    }
                    // Peer data is copied into the shared holders before any further check, so a
                    // later refusal with -1 or -2 still leaves these values set.
                    HandoffManager.getInstance().setRemotePairedDevicesType(
                            client.context, actualPair.type);
                    HandoffManager.getInstance()
                            .setRemotePairedDevicesName(client.context,
                                    actualPair.deviceModel);
                    // The feature mask is replaced by the peer's duration field. Every
                    // isFeatureSupported call below reads this new value, so this assignment must
                    // come before them.
                    CollaborationFeatureMask.supportedFeatures = actualPair.duration;
                    ConnectionText.ConnectionTextHolder.INSTANCE.name = actualPair.token;
                    ConnectionText.ConnectionTextHolder.INSTANCE.address = actualPair.extraM;
                    // Nearby is used only when feature bit 8192 is set and there is no USB link.
                    // The result is stored in HandoffSinkConnManager and read again where the
                    // session path splits below.
                    boolean hasSupportNearby = false;
                    if (CollaborationFeatureMask.isFeatureSupported(8192L)
                            && !HandoffSinkConnManager.getInstance().usbConnected) {
                        hasSupportNearby = true;
                    }
                    HandoffSinkConnManager.getInstance().nearbyEnabled = hasSupportNearby;
                    // The branch continues when nearby is off, or when pad feature 4 is present.
                    // With nearby on but feature 4 absent, the pair is refused with -2 at the end
                    // of this branch.
                    if (!hasSupportNearby || HandoffUtils.hasPadFeature(
                            HandoffUtils.getPadCollaborationValue(), 4)) {
                        boolean z = true;
                        boolean enable = CollaborationFeatureMask.isFeatureSupported(131072L);
                        // HandoffSecurity.enabled is set from feature bit 131072 before any
                        // channel is opened, so the sessions below see the value for this peer.
                        HandoffSecurity.enabled = enable;
                        LogUtils.logInfo("handoff SecConnectorClient",
                                "isSupportSecurityBusinessChannel: " + enable);
                        // On running device type 8 the peer must report feature bit 256. Without
                        // it z becomes false and the pair is refused with -1.
                        if (OneHopDeviceStatus.getRunningDeviceType() == 8
                                && !CollaborationFeatureMask.isFeatureSupported(256L)) {
                            z = false;
                        }
                        if (!z) {
                            // Over USB the service handler, if it exists, is also sent the
                            // USB-fail message before the -1 response goes out.
                            if (HandoffSinkConnManager.getInstance().usbConnected) {
                                Handler sinkConnHandler =
                                        HandoffSinkConnManager.getInstance().serviceHandler;
                                if (sinkConnHandler != null) {
                                    sinkConnHandler.sendMessage(sinkConnHandler.obtainMessage(
                                            OnehopSdkServiceMessage
                                                    .MESSAGE_USB_CONNECT_FAIL_PC_NOT_SUPPORT
                                                    .getMsgCode()));
                                }
                            }
                            client.sendPairResponse(-1, 0, 0);
                            LogUtils.logInfo("handoff SecConnectorClient",
                                    "pc manager don't support ink screen");
                            return;
                        }
                        // remotePairState and pairNotification are set only after the refusals
                        // above, so a refused notification leaves them unchanged.
                        PcPadConnManager.getInstance().remotePairState = actualPair.protocol;
                        client.pairNotification = actualPair;
                        // Channel 20 skips device registration and conflict handling. For every
                        // other channel, the sink device is registered with the connect adapter as
                        // deviceType "00C", and conflicting devices are then disconnected.
                        if (actualPair.channel != 20) {
                            String serviceType = OneHopDeviceStatus.isCarDevice()
                                    ? "PCCarCollaboration" : "PCPadCollaboration";
                            AllConnectAdapter connectAdapter = AllConnectAdapter.AdapterHolder.instance;
                            HandoffDeviceBase sinkDevice = GarnetorSinkManager.ManagerHolder.instance;
                            String uuid = sinkDevice.uuid;
                            String mac = sinkDevice.brMac;
                            String connectType = HandoffSinkConnManager.getInstance().usbConnected
                                    ? "pcPadUsb" : "pcPadWireless";
                            String deviceModel = actualPair.deviceModel;
                            HandoffConnectAdapter.DeviceInfo2 deviceInfo = new HandoffConnectAdapter.DeviceInfo2();
                            deviceInfo.deviceId = null;
                            deviceInfo.connectType = connectType;
                            deviceInfo.deviceType = "00C";
                            deviceInfo.serviceType = serviceType;
                            deviceInfo.devName = deviceModel;
                            connectAdapter.registerDevice(uuid, mac, deviceInfo);
                            // With feature bit 128 or a car device, the state manager starts
                            // connecting to the sink's brMac. Otherwise it is notified as
                            // disconnected with 0.
                            if (CollaborationFeatureMask.isFeatureSupported(128L)
                                    || OneHopDeviceStatus.isCarDevice()) {
                                GarnetorDeviceStateManager.getInstance().startConnecting(sinkDevice.brMac);
                            } else {
                                GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
                            }
                            ConflictControlManager.SingletonHolder.INSTANCE
                                    .disconnectConflictingDevices(sinkDevice.uuid, connectAdapter);
                        }
                        LogUtils.logInfo("handoff SecConnectorClient", TextHelper
                                .startBuilder("isPaired: ")
                                .append(actualPair.protocol)
                                .append(" pcNetwork: ")
                                .append(actualPair.extraI)
                                .toString());
                        // The USB path ends here. Pairing starts as unpaired, a success response 0
                        // goes out, then the SGI value is sent; the nearby and trust checks below
                        // are not reached.
                        if (HandoffSinkConnManager.getInstance().usbConnected) {
                            HandoffSinkConnManager.getInstance().startPairing(false);
                            client.sendPairResponse(0, 0, 0);
                            PcPadConnManager.getInstance().sendSgiValue();
                            return;
                        }
                        // Compares the peer's extraBytes with the local user id bytes. The same
                        // comparison is made again below to set isSameAccount on the non-nearby
                        // path.
                        PcPadConnManager.getInstance()
                                .compareSgi(actualPair.extraBytes,
                                        TrustCirclePadAdapter.getHwUserIdBytes());
                        // When the garnetor path is ready, two sessions are opened on the peer
                        // network id: the connect channel with type 4, and the business channel
                        // with type 3.
                        if (HandoffSinkConnManager.getInstance().nearbyEnabled) {
                            // Radar fields are masked before they are stored. The peer MAC is
                            // rebuilt from the timestamp long and then masked, and the device and
                            // network ids are masked in the middle.
                            client.reportTriggerMode(actualPair);
                            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                            radarTableManager.putField("peerBtMac",
                                    DataMaskUtil.maskMacAddress(CommUtils.macBytesToString(
                                            CommUtils.longToMacBytes(actualPair.timestamp))));
                            radarTableManager.putField("peerVer", actualPair.mode);
                            radarTableManager.putField("peerDevId",
                                    DataMaskUtil.maskMiddle(actualPair.extraD));
                            radarTableManager.putField("netId",
                                    DataMaskUtil.maskMiddle(actualPair.extraH));
                            radarTableManager.putField("commServ", 1);
                            radarTableManager.reportCallPackage();
                            // Reports stage 2 with result 1 and commServ 1, the nearby counterpart
                            // of commServ 0 on the other path.
                            radarTableManager.reportStageResult(2, 1);
                            // nearbyLocalId falls back to null when the local device id Optional
                            // is empty.
                            HandoffSinkConnManager.getInstance().nearbyLocalId =
                                    (String) HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId()
                                            .orElse(null);
                            // Pending timeout messages of the state manager are dropped. Then a
                            // fresh PinDeviceAuth, with AuthCallbacks.SECOND_INSTANCE as its
                            // result callback, replaces mConnectNotifier before the sessions are
                            // requested.
                            GarnetorDeviceStateManager.getInstance().removeTimeoutMessages();
                            (PcPadConnManager.getInstance().mConnectNotifier =
                                    new PinDeviceAuth(OneHopApplication.themeContext, null))
                                    .resultCallback = AuthCallbacks.SECOND_INSTANCE;
                            // initAssociate runs before both sessions are created. The non-nearby
                            // path calls it only after transmission is allowed.
                            client.initAssociate();
                            PcPadConnManager connectManager = PcPadConnManager.getInstance();
                            String connectorInfo = actualPair.extraH;
                            ChannelConfig connectChannel = new ChannelConfig(connectorInfo,
                                    "com.huawei.pcassistant.pc-connect-channel",
                                    PadCommonUtils.DEFAULT_CHANNEL, new int[]{4});
                            // The BR session timer starts just before the connect session is
                            // requested, so the measured span begins at session creation.
                            BdReportUtil.markStart(
                                    PcPadConnectReportEntry.ConsumeTimeEnum.BR_SESSION_OPEN_TIME);
                            SessionServerManager.createClientSession(connectChannel,
                                    new BrSessionListener(connectManager, connectorInfo));
                            PcPadConnManager businessManager = PcPadConnManager.getInstance();
                            String businessNetworkId = actualPair.extraH;
                            LogUtils.logInfo("handoff-PcPadConnManager",
                                    "create pc pad business session accept");
                            // Each session gets its own listener, bound to the same peer network
                            // id extraH and to the PcPadConnManager instance.
                            SessionServerManager.createClientSession(new ChannelConfig(businessNetworkId,
                                            "com.huawei.pcassistant.pc-pad-business-channel",
                                            ChannelType.DEFAULT_CHANNEL, new int[]{3}),
                                    new BusinessSessionListener(businessManager, businessNetworkId));
                            // The nearby path returns without posting step 2.
                            return;
                        }
                        // Non-nearby path. It reports stage 2 and stage 7, each with result 1,
                        // then refreshes the sink's trust state before deciding whether
                        // transmission may proceed.
                        NcDfxReporter.handleNcDfxBeginEvent("pad-pc", "near");
                        client.reportTriggerMode(actualPair);
                        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                        radarTableManager.putField("commServ", 0);
                        radarTableManager.reportStageResult(2, 1);
                        radarTableManager.putField("bizState", 1);
                        radarTableManager.reportStageResult(7, 1);
                        GarnetorSinkManager sinkManager = GarnetorSinkManager.ManagerHolder.instance;
                        sinkManager.updateTrustState("00C", sinkManager.uuid,
                                CollaborationUtils.stripMacColons(sinkManager.brMac));
                        sinkManager.setPairedDeviceTrustState(actualPair.protocol);
                        String trustDeviceId = actualPair.extraD;
                        // A device already trusted under the account for extraD is deleted from
                        // the sink manager. extraD is passed as both ids.
                        if (sinkManager.isAccountDeviceTrusted("00C", trustDeviceId, trustDeviceId)) {
                            sinkManager.deleteDevice(actualPair.extraD);
                        }
                        // A null extraBytes counts as a different account.
                        boolean isSameAccount = actualPair.extraBytes != null
                                && Arrays.equals(actualPair.extraBytes,
                                TrustCirclePadAdapter.getHwUserIdBytes());
                        // paired is true when protocol is 2, or when protocol is 1 and the sink
                        // trust state is 1. For example, protocol 1 with trust state 0 gives
                        // false.
                        client.paired =
                                (sinkManager.getTrustState() == 1 && actualPair.protocol == 1)
                                        || actualPair.protocol == 2;
                        TextHelper.logDebugBuilderBoolean(new StringBuilder()
                                        .append("isSameAccount: ")
                                        .append(isSameAccount)
                                        .append(" isPaired:"),
                                client.paired, "handoff SecConnectorClient");
                        // Only channel 20 is gated. There, a different account needs paired, while
                        // the same account also passes with extraI 1. For example, channel 20,
                        // same account, extraI 0 and paired false gives false, and the connection
                        // closes with 7021; a different account in that case closes with 7022.
                        boolean isTransmitEnable = false;
                        if (actualPair.channel == 20) {
                            if (!isSameAccount) {
                                isTransmitEnable = client.paired;
                            } else {
                                if (actualPair.extraI == 1 || client.paired) {
                                    isTransmitEnable = true;
                                }
                            }
                        } else {
                            isTransmitEnable = true;
                        }
                        if (!isTransmitEnable) {
                            if (isSameAccount) {
                                HandoffSinkConnManager.getInstance().closeWithReason(7021);
                                return;
                            } else {
                                HandoffSinkConnManager.getInstance().closeWithReason(7022);
                                return;
                            }
                        } else {
                            // On success, step 2 is posted to the connection handler and calls
                            // startPairing with client.paired. If no handler exists, nothing is
                            // posted.
                            client.initAssociate();
                            if (HandoffSinkConnManager.getConnHandler() != null) {
                                HandoffSinkConnManager.getConnHandler()
                                        .post(new ConnectorStepTask(client, 2));
                                return;
                            }
                            return;
                        }
                    } else {
                        // Reached when nearby is on but pad feature 4 is absent.
                        client.sendPairResponse(-2, 0, 0);
                        return;
                    }
                } else {
                    // The connector chosen on this path depends on actualPair.channel and on a
                    // separate nearby feature check made through AppLogger.
                    NcDfxReporter.handleNcDfxBeginEvent("pad-phone",
                            NcDfxReporter.parseTriggerType(HandoffUtils
                                    .toConnectType(actualPair.channel)));
                    TextHelper.logDebugBuilderInt(new StringBuilder()
                                    .append("onRecvActivePairPhoneNotification, check TrustCircle feature. devType:"),
                            actualPair.type, "handoff SecConnectorClient");
                    client.sessionConfig.postStatus(1, actualPair.duration,
                            OneHopDeviceStatus.getRunningDeviceType());
                    PhonePadSinkConnManager sinkConnManager =
                            PhonePadSinkConnManager.SingletonHolder.instance;
                    sinkConnManager.connectInfo = actualPair;
                    // The peer MAC is rebuilt from the timestamp field and used as both remoteMac
                    // and remoteDeviceId.
                    final String remoteMac =
                            CommUtils.macBytesToString(CommUtils.longToMacBytes(actualPair.timestamp));
                    ConnectionText.ConnectionTextHolder.INSTANCE.address = actualPair.extraM;
                    ConnectionText.ConnectionTextHolder.INSTANCE.name = actualPair.token;
                    HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
                    manager.remoteMac = remoteMac;
                    manager.remoteDeviceId = remoteMac;
                    boolean isSupportNearby = AppLogger.isFeatureEnabled(1, 4294967296L,
                            OneHopDeviceStatus.getRunningDeviceType());
                    HandoffSinkConnManager.getInstance().nearbyEnabled = isSupportNearby;
                    // HandoffSecurity.enabled is assigned inside the log string, so this logging
                    // call also sets the flag; removing the call would leave enabled unchanged.
                    LogUtils.logInfo("Handoff-PhonePadSinkConnManager",
                            "isSupportNearby:" + isSupportNearby + ",isSupportSecurityBusinessChannel:"
                                    + (HandoffSecurity.enabled = AppLogger.isFeatureEnabled(1,
                                    274877906944L, OneHopDeviceStatus.getRunningDeviceType())));
                    // Any previous connector is reset and cleared before a new one is chosen, so
                    // sinkConnection never holds a stale connector.
                    HandoffConnectorBase associate = sinkConnManager.sinkConnection;
                    if (associate != null) {
                        associate.reset();
                        sinkConnManager.sinkConnection = null;
                    }
                    SinkConnector connector;
                    // With nearby support, channels 1 and 3 use VariantConnector mode 0, channel 4
                    // uses mode 1, channels 6 and 7 use SuspendTaskConnector, and any other
                    // channel leaves no connector. Without nearby support, a SinkConnectionServer
                    // is used for every channel.
                    if (isSupportNearby) {
                        switch (actualPair.channel) {
                            case 1:
                            case 3:
                                connector = new VariantConnector(OneHopApplication.themeContext, remoteMac, 0);
                                break;
                            case 4:
                                connector = new VariantConnector(OneHopApplication.themeContext, remoteMac, 1);
                                break;
                            case 6:
                            case 7:
                                connector = new SuspendTaskConnector(OneHopApplication.themeContext, remoteMac);
                                break;
                            default:
                                Log.w("Handoff-PhonePadSinkConnManager", "invalid connect type");
                                connector = null;
                                break;
                        }
                    } else {
                        connector = new SinkConnectionServer(OneHopApplication.themeContext, remoteMac);
                    }
                    SinkConnector connectBase = Optional.ofNullable(connector).orElse(null);
                    sinkConnManager.sinkConnection = connectBase;
                    // The connector is started with peerInfo first, and only then are its handler
                    // set and the active pair handed to it. With no connector, sinkConnection
                    // stays null and only an error is logged.
                    if (connectBase != null) {
                        connectBase.startConnector(sinkConnManager.peerInfo);
                        SinkConnector currentConnector = sinkConnManager.sinkConnection;
                        currentConnector.handler = sinkConnManager.serviceHandler;
                        currentConnector.handleActivePair(actualPair);
                    } else {
                        Log.e("Handoff-PhonePadSinkConnManager", "mPhonePadConnectBase is null");
                    }
                    // remoteSgi is stored even when no connector was created.
                    sinkConnManager.remoteSgi = actualPair.duration;
                }
                return;
            case 2:
                // Posted from step 1's non-nearby path. paired is the value computed there.
                HandoffSinkConnManager.getInstance().startPairing(this.connector.paired);
                return;
            default:
                // Every unlisted step value ends here. A -115 response goes out only when no
                // assistant session is active; otherwise nothing happens.
                if (!OnehopAssistantService.isSessionActive()) {
                    LogUtils.logInfo("handoff SecConnectorClient", "start AA for pc-car, AA not started");
                    this.connector.sendPairResponse(-115, 0, 0);
                }
                return;
        }
    }
}
