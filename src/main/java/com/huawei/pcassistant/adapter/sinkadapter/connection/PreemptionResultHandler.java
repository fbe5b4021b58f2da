/*
 * Resumes a connection attempt that was held for a conflict check once the preemption result
 * arrives. The constructor stores four untyped objects and a kind, and onPreemptionResult casts
 * them by kind. For kind 0 they are a sink connection manager, its control channel, a command
 * channel and a secure-connector client. For any other kind they are a PC accepter server, its
 * config message and two model id strings. A successful or timed-out preemption continues the
 * connection, and any other result tears it down or replies with a failure.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import app.proto.messages.ConfigMessage;
import handoff11.HicomApi;
import handoff10.UsbChannel;
import handoff.pin.HandoffConnServer;
import handoff.protocol.ChipCapabilities;
import pcmdc.PcMdcAccepterServer;
import protocol.MessageRegistryBeta;
import stream.ControlChannel;
import util.HexUtils;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * Continues a pending connection once the conflict check has decided on preemption.
 */
public final class PreemptionResultHandler implements ConflictControlManager.PreemptionCallback {
    /**
     * Picks the branch in onPreemptionResult: 0 selects the sink channel flow and any other value
     * selects the PC accepter flow; the other fields must hold the matching types or the casts
     * there throw ClassCastException.
     */
    public final int kind;

    /**
     * Cast to HandoffSinkConnManager when kind is 0, otherwise to PcMdcAccepterServer.
     */
    public final Object owner;

    /**
     * For kind 0 these hold the ControlChannel, HandoffChannel and HandoffSecConnectorClient; for
     * other kinds they hold the ConfigMessage, the module id and the sub-model id strings.
     */
    public final Object request;
    public final Object payload;
    public final Object subPayload;

    public PreemptionResultHandler(Object owner, Object request, Object payload, Object subPayload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
        this.payload = payload;
        this.subPayload = subPayload;
    }

    @Override
    public void onPreemptionResult(ConflictControlManager.PreemptionResult result) {
        switch (kind) {
            case 0:
                {
                    HandoffSinkConnManager HandoffSinkConnManagerX = (HandoffSinkConnManager) owner;
                    ControlChannel controlChannel = (ControlChannel) request;
                    HandoffChannel peerInfo = (HandoffChannel) payload;
                    HandoffSecConnectorClient secConnClient = (HandoffSecConnectorClient) subPayload;
                    // A timeout is handled like success, so only another result takes this
                    // rejection path.
                    if (result != ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                            && result != ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                        // On rejection the auth result for this client is still reported, then the
                        // channel's listener is cleared before the channel is closed.
                        PhonePadSinkConnManager.SingletonHolder.instance.notifyAuthResult(secConnClient);
                        controlChannel.addListener(null);
                        controlChannel.close();
                    } else {
                        PhonePadSinkConnManager phonePadSinkConnManager = PhonePadSinkConnManager.SingletonHolder.instance;
                        String remoteMac = HandoffSinkConnManagerX.remoteMac;
                        DftReporter.InstanceHolder.INSTANCE.remoteUuid = remoteMac;
                        LogUtils.logInfo("handoff Sink BtConnMgr", "handleRequestTaskToRunSuccess");
                        // Marks the link physically connected, drops the pending connect-complete
                        // task and resets the phone/pad manager's connect-requested flag.
                        HandoffSinkConnManagerX.connectionStage =
                            HandoffSinkConnManager.ConnectionStage.PHYSICAL_CONNECTED;
                        HandoffSinkConnManagerX.connectCompleteTask = null;
                        phonePadSinkConnManager.connectRequested.set(false);
                        // usbConnected records whether this control channel is a USB one; the
                        // channel becomes the pairing channel and gets a kind-0 listener, whose
                        // onEvent forwards events as sink message 7.
                        HandoffSinkConnManagerX.usbConnected = controlChannel instanceof UsbChannel;
                        HandoffSinkConnManagerX.pairBtChannel = controlChannel;
                        controlChannel.addListener(new SinkConnectionEventListener(HandoffSinkConnManagerX, 0));
                        HandoffSinkConnManagerX.cmdChannel = peerInfo;
                        HandoffSinkConnManagerX.secConnectorClient = secConnClient;

                        // rebuild the pin pairing server on the new channel
                        PinConnManager pinConnManager = PinConnManager.InstanceHolder.instance;
                        // Any previous pin pairing server is stopped and cleared first, so only
                        // the server built on this command channel remains in pinState.
                        HandoffConnServer oldPairConnServer = pinConnManager.pinState;
                        if (oldPairConnServer != null) {
                            oldPairConnServer.stop();
                            pinConnManager.pinState = null;
                        }
                        // The transport wraps the command channel with the message registry and
                        // connect frame; the new server is stored in pinState before start is
                        // called.
                        ModelChannel transport = HandoffConnMgr.buildChannelTransport(peerInfo,
                            MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
                        HandoffConnServer pairConnServer =
                            new HandoffConnServer((Context) pinConnManager.context, transport, 2);
                        LogUtils.logInfo("HandoffSinkPinConnManager", "to build HandoffSinkPairConnServer channel.");
                        pinConnManager.pinState = pairConnServer;
                        pairConnServer.start();

                        // The HiChain and negotiation servers are built on the same command
                        // channel, which the inline assignment also publishes as the phone/pad
                        // manager's peerInfo.
                        HandoffSinkConnManagerX.buildHiChainServer(HandoffSinkConnManagerX.cmdChannel);
                        HandoffSinkConnManagerX.startNegotiationConnServer(
                            phonePadSinkConnManager.peerInfo = HandoffSinkConnManagerX.cmdChannel);
                        // Connecting is cleared only after the servers are set up, then the
                        // pairing task is scheduled and the secure pair flow started; a null
                        // client only logs an error.
                        HandoffSinkConnManagerX.isConnecting = false;
                        HandoffSinkConnManagerX.schedulePairingTask();
                        HandoffSecConnectorClient secConnectorClient = HandoffSinkConnManagerX.secConnectorClient;
                        if (secConnectorClient != null) {
                            secConnectorClient.startPairFlow();
                        } else {
                            Log.e("handoff Sink BtConnMgr", "mSecConnClient is null");
                        }
                    }
                    return;
                }
            default:
                {
                    PcMdcAccepterServer pcMdcAccepterServer = (PcMdcAccepterServer) owner;
                    ConfigMessage configMessage = (ConfigMessage) request;
                    String moduleId = (String) payload;
                    String subModelId = (String) subPayload;
                    // A failed preemption replies -2 to the PC and starts no service.
                    if (result != ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                            && result != ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
                        LogUtils.logInfo("Handoff-pcMdcAccepterServer", TextHelper.startBuilder("pc conflict --> fail. result:")
                            .append(result.getType()).toString());
                        pcMdcAccepterServer.replyResult(-2);
                    } else {
                        LogUtils.logInfo("Handoff-pcMdcAccepterServer",
                            TextHelper.startBuilder("pc conflict --> preemption succeeded or timeout. result:")
                                .append(result.getType()).toString());
                        // The intent targets CloseRangeListenerService in the
                        // com.huawei.pcassistant package; its action and extras depend on the
                        // checks below.
                        Intent intent = new Intent();
                        intent.setComponent(ComponentName.createRelative("com.huawei.pcassistant",
                            ".service.CloseRangeListenerService"));
                        boolean istv;
                        // istv is true only when "00000" plus modelId equals "000005", so modelId
                        // must print as "5", and the low byte of subModelId is 0xFF; a null
                        // message counts as false.
                        if (configMessage == null) {
                            Log.e("Handoff-pcMdcAccepterServer", "request is null");
                            istv = false;
                        } else {
                            String modelId = TextHelper.startBuilder("00000").append(configMessage.modelId).toString();
                            // The low 8 bits are formatted in hex and left-padded to two digits:
                            // 0x0A gives "a", then "0a", while 0x1FF masks to 255 and gives "ff",
                            // which equalsIgnoreCase "FF" accepts.
                            String deviceModelId = Integer.toHexString(configMessage.subModelId & 0xff);
                            if (deviceModelId.length() == 1) {
                                deviceModelId = SinkLogHelper.concatStrings("0", deviceModelId);
                            }
                            LogUtils.logInfo("Handoff-pcMdcAccepterServer",
                                "string modelid=" + modelId + ", string submodelId=" + deviceModelId);
                            istv = modelId.equals("000005") && deviceModelId.equalsIgnoreCase("FF");
                        }
                        // 1: let the user confirm by dialog, 0: connect directly
                        int syraTecSwitchSupport;
                        // The labeled block lets istv with Wi-Fi on choose 0 and skip the NFC and
                        // capability checks; istv with Wi-Fi off falls through to those checks.
                        checkDialog: {
                            if (istv) {
                                if (pcMdcAccepterServer.isWifiSwitchOn()) {
                                    LogUtils.logInfo("Handoff-pcMdcAccepterServer",
                                        "do not pop dialog with single pc when wifi is on");
                                    syraTecSwitchSupport = 0;
                                    break checkDialog;
                                }
                                LogUtils.logInfo("Handoff-pcMdcAccepterServer", "pop dialog with single pc when wifi is off");
                            }
                            boolean isWifiSwitchOn = pcMdcAccepterServer.isWifiSwitchOn();
                            NfcAdapter defaultAdapter;
                            boolean isNfcSwitchOn;
                            // Without the NFC feature or a default adapter, NFC counts as on, so
                            // on such devices it never forces the dialog.
                            if (pcMdcAccepterServer.context.getPackageManager().hasSystemFeature("android.hardware.nfc")
                                    && (defaultAdapter = NfcAdapter.getDefaultAdapter(pcMdcAccepterServer.context))
                                    != null) {
                                isNfcSwitchOn = defaultAdapter.isEnabled();
                            } else {
                                isNfcSwitchOn = true;
                            }
                            LogUtils.logInfo("Handoff-pcMdcAccepterServer", "isWifiAndNfcSwitchOn isWifiSwitchOn: "
                                + isWifiSwitchOn + " isNfcSwitchOn: " + isNfcSwitchOn);
                            // The dialog (1) is chosen if Wi-Fi or NFC is off, the peer's
                            // syraTecSupport is not 1, or the chip lacks PC file send. Direct
                            // connect (0) needs all three.
                            if (!(isWifiSwitchOn && isNfcSwitchOn) || configMessage == null
                                    || configMessage.syraTecSupport != 1
                                    || !ChipCapabilities.isPcFileSendSupported(pcMdcAccepterServer.context)) {
                                syraTecSwitchSupport = 1;
                            } else {
                                LogUtils.logInfo("Handoff-pcMdcAccepterServer", "remote pc support syraTec connect");
                                syraTecSwitchSupport = 0;
                            }
                        }
                        // Only the direct-connect action replies 0 to the PC in this method; the
                        // dialog path sends the device-update action without a reply here.
                        if (syraTecSwitchSupport != 0) {
                            intent.setAction("com.huawei.iconnect.action.DEVICE_UPDATE");
                        } else {
                            intent.setAction("com.huawei.iconnect.ACTION_CONNECT_DEVICE");
                            pcMdcAccepterServer.replyResult(0);
                        }
                        intent.putExtra("PC_CLIENT_VERSION", "4.0.0.2");
                        // A null config message yields null for the random key, device name and
                        // type name extras; otherwise randomKey is hex-decoded into bytes.
                        intent.putExtra("RANDOM_KEY",
                            configMessage == null ? null : HexUtils.hexToBytes(configMessage.randomKey));
                        // The local device id is encrypted with HandoffUtils before it is put into
                        // the intent.
                        intent.putExtra("DEVICE_ID", HandoffUtils.encrypt(PcMdcAccepterServer.localDeviceId));
                        intent.putExtra("BT_MAC", HandoffUtils.encrypt(PcMdcAccepterServer.localDeviceId));
                        intent.putExtra("DEVICE_MODULE_ID", moduleId);
                        intent.putExtra("DEVICE_SUB_MODEL_ID", subModelId);
                        intent.putExtra("DETECT_TYPE", 7);
                        intent.putExtra("DEVICE_TYPE", 1);
                        intent.putExtra("DEVICE_NAME", configMessage == null ? null : configMessage.deviceName);
                        intent.putExtra("DEVICE_EVENT_ID", 102);
                        intent.putExtra("TYPE_NAME", configMessage == null ? null : configMessage.deviceName);
                        // The service is started with the built intent on both the dialog and the
                        // direct-connect paths.
                        pcMdcAccepterServer.context.startService(intent);
                    }
                    return;
                }
        }
    }
}
