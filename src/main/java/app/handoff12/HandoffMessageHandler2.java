/*
 * Handles one step of a device connection per call. accept() takes an android.os.Message and,
 * using the handler id fixed at construction, runs one of these: Bluetooth or USB command-channel
 * setup and teardown, the pair response and the authentication path chosen after it, Wi-Fi P2P
 * data-path setup, system Bluetooth and Wi-Fi state changes, or authorization messages exchanged
 * with a PC. All state lives in the shared HandoffConnMgr, mainly mPairDev, the Wi-Fi flags,
 * mLastConnectState and mConnHandler. Timeouts are delayed messages on mConnHandler, so a later
 * step removes the timer an earlier step posted before it arms its own. The Wi-Fi steps check
 * mLastConnectState and must arrive in order.
 */
package app.handoff12;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.ble.BleUuids;
import app.handoff.channel.ModelChannel;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import app.handoff.model.PairDevice;
import app.handoff11.AppLogger;
import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff6.NotificationReceiverManager;
import hichain.HiChainPcAdapter;
import app.garnetor.GarneTorManager;
import app.onehop2.ContinuityManager;
import callback.PairSuccessNotifier;
import channel.Channel;
import handoff.auth.HandoffBtAccessory;
import handoff.auth.HandoffSecAccepter;
import handoff.auth.HandoffSecConnector;
import handoff.pin.PinConnManager;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.DisconnectCommand;
import handoff.protocol.HandoffSetupCommand;
import handoff.protocol.P2pDisconnectResponse;
import handoff.protocol.PairResponse;
import handoff.protocol.RemoteServerStatus;
import handoff10.BluetoothChannel;
import handoff10.HandoffBtConnector;
import handoff10.HandoffWifiAccepter;
import handoff10.UsbChannel;
import handoff4.PadCommonUtils;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import paired.PairedDeviceManager;
import protocol.BinaryPayloadMessage;
import protocol.Bounds;
import protocol.IntMessageFiveOneTwoThree;
import protocol.KeyValue;
import protocol.TwoIntPairMessage;
import report.HandoffPairWifiEntry;
import report.ReportData;
import handoff8.SourceConnectionManager;
import handoff8.SourceReconnectListener;
import handoff.trustcircle2.TrustCirclePcAdapter;
import stream.ControlChannel;
import trustcircle.TrustCircleManager;
import util2.AccountUtils;
import app.bluetooth.BluetoothUtil;
import util.CommUtils;
import util.LogUtils;
import util.PowerKitUtil;
import util.HandoffSecurity;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Every path through accept() casts its argument to Message, so any other argument type fails with
 * ClassCastException. Which Message fields matter (what, arg1, arg2, obj or the data bundle)
 * depends on the handler id.
 */
public final class HandoffMessageHandler2 implements Consumer {
    // Selects which connection manager action this consumer performs in accept()
    public final int handlerId;
    /**
     * Manager whose fields carry all state between calls. Its plain fields are read and written
     * here without a lock. Only mRemoteStateReceivers, mConnListeners and the pair manager's
     * listener list are touched inside synchronized blocks.
     */
    public final HandoffConnMgr connMgr;

    /**
     * One instance performs a single action for its whole life, because accept() switches only on
     * handlerId. Ids 0 to 28 each have their own case, and any other value falls to the PC
     * authorization status notice.
     */
    public HandoffMessageHandler2(HandoffConnMgr handoffConnMgr, int handlerId) {
        this.handlerId = handlerId;
        this.connMgr = handoffConnMgr;
    }

    /**
     * Handles a pair response. It cancels the pending timers and arms a new one, takes a
     * PairResponse from the device, tells the UI listener, then branches on the response code.
     * Code 0 starts authentication. Codes 1 and -1 are treated as already paired and succeed at
     * once. Any other code ends the attempt through onConnectResult with that code.
     */
    private void handleSecPairResponse(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        Object payload = message.obj;
        PairDevice pairDevice = payload instanceof PairDevice ? (PairDevice) payload : null;
        // Without a PairDevice in message.obj there is no address to report, so the failure goes
        // out as -1 with a null address.
        if (pairDevice == null) {
            Log.e("HandoffConnMgr", "handle SEC_PAIR_RESPONSE: null pairRspDev");
            handoffConnMgr.onConnectResult(null, -1);
            return;
        }
        // Without a connection handler the method returns before any timer is touched or any
        // result is reported.
        Handler handler = handoffConnMgr.mConnHandler;
        if (handler == null) {
            Log.e("HandoffConnMgr", "handleSecMessages mConnHandler = null");
            return;
        }
        // Removes messages 61, 52 and 76, then posts a fresh 76 carrying this device after 5000
        // ms. Removing 76 first means this call never leaves a second 76 queued beside an older
        // one.
        handler.removeMessages(61);
        handoffConnMgr.mConnHandler.removeMessages(52);
        handoffConnMgr.mConnHandler.removeMessages(76);
        Handler timeoutHandler = handoffConnMgr.mConnHandler;
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(76, 0, 0, pairDevice), 5000L);
        // The answer is kept as the device's connection config (the PC's message 4226, the old
        // protocol's request, the PIN result); the pair response is read from it.
        if (pairDevice.connectConfig != null) {
            pairDevice.pairResponse = PairResponse.fromConfig(pairDevice.connectConfig);
        }
        PairResponse pairResponse = pairDevice.pairResponse;
        // When the config gave no response and none was set earlier, the attempt fails with -1 for
        // this device's address.
        if (pairResponse == null) {
            Log.e("HandoffConnMgr", "handle SEC_PAIR_RESPONSE: null pairRsp");
            handoffConnMgr.onConnectResult(pairDevice.brMac, -1);
            return;
        }
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("pairRsp.ResponseCode : "), pairResponse.responseCode,
                "HandoffConnMgr");
        int responseCode = pairResponse.responseCode;
        // keyGenerated stays true unless session-key generation in the code-0 fallback path fails.
        // No other branch reads it.
        boolean keyGenerated = true;
        // A code of -1 is rewritten to 1 before anything acts on it. For example, a response
        // carrying -1 is reported to the UI as 1, then takes the already-paired branch and ends
        // with onConnectResult(address, 0).
        if (responseCode == -1) {
            LogUtils.checkModuleLoggable("HandoffConnMgr");
            responseCode = 1;
        }
        TextHelper.logDebugStringInt("handle SEC_PAIR_RESPONSE: pairResponseCode ", responseCode, "HandoffConnMgr");
        MainService.PairResultListener srvReceiverUi = handoffConnMgr.mSrvReceiverUi;
        // The UI listener gets the rewritten code. For pair type 5 the stored mUsbPairAddr is
        // reported instead of the device's Bluetooth address; every other type reports brMac.
        if (srvReceiverUi != null) {
            String address = pairDevice.brMac;
            String resultAddress = handoffConnMgr.mPairType == 5 ? handoffConnMgr.mUsbPairAddr : address;
            ((CloseRangeListenerService.PairResultReceiver) srvReceiverUi).onPairResult(resultAddress, responseCode);
        } else {
            Log.w("HandoffConnMgr", "SEC_PAIR_RESPONSE: null mSrvReceiverUi");
        }
        PairDevice currentPairDevice = handoffConnMgr.mPairDev;
        // The trust level copied into the connection DFX entry comes from the manager's mPairDev,
        // not from the device in this message. The copy is skipped when mPairDev, its response or
        // the entry is null.
        if (currentPairDevice != null && currentPairDevice.pairResponse != null) {
            ConnectionDfxEntry connectionEntry = HandoffBdReport.getConnectionEntry();
            if (connectionEntry != null) {
                int trustLevel = handoffConnMgr.mPairDev.pairResponse.trustLevel;
                connectionEntry.trustLevel = trustLevel;
                connectionEntry.finalTrustLevel = trustLevel;
                connectionEntry.updateTrustLevel(trustLevel, false);
            }
        }
        // Code 0: the pair step succeeded and authentication begins. Pair-ready listeners are told
        // before the account check, which can still fail the attempt.
        if (responseCode == 0) {
            handoffConnMgr.notifyPairReady();
            if (handoffConnMgr.pairSuccessNotifier != null) {
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                ((PairSuccessNotifier) handoffConnMgr.pairSuccessNotifier).onPairSuccess();
            }
            // Authentication start times are stamped in both DFX entries here, before any of the
            // checks below can return.
            HandoffBdReport.getConnectionEntry().authBeginTime = System.currentTimeMillis();
            HandoffBdReport.getContinuityApiEntry().authBegin = System.currentTimeMillis();
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "AUTH", "begin");
            if (handoffConnMgr.mPairDev != null) {
                Context context = handoffConnMgr.mContext;
                // When the context is not a MainService the method returns here. No result is
                // reported and no authentication starts, although pair-ready was already
                // announced.
                if (!(context instanceof MainService)) {
                    return;
                }
                // An account check result of 1 fails the attempt with -120. The check runs only
                // while mPairDev is set.
                if (AccountUtils.checkAccount(((MainService) context).getApplication(), pairResponse.accountId,
                        handoffConnMgr.mPairDev.deviceType) == 1) {
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    handoffConnMgr.onConnectResult(pairDevice.brMac, -120);
                    return;
                }
            }
            // Old-protocol devices stop after the pair step. No authentication is started from
            // this method for them.
            if (pairDevice.oldVersionProtocol) {
                Log.w("HandoffConnMgr", "SEC_PAIR_RESPONSE: isOldVersionProtocal");
                return;
            }
            // Authentication needs both the security connector and mPairDev; if either is missing,
            // the attempt fails with -1.
            if (handoffConnMgr.mSecConnector == null || handoffConnMgr.mPairDev == null) {
                Log.e("HandoffConnMgr",
                        TextHelper.startBuilder("SEC_PAIR_RESPONSE: mSecConnectorServer = ")
                                .append(handoffConnMgr.mSecConnector).append(" and mPairDev = ")
                                .append(handoffConnMgr.mPairDev).toString());
                handoffConnMgr.onConnectResult(pairDevice.brMac, -1);
                return;
            }
            // The business key is kept as mPendingTimestamp for later authorization handling. The
            // value 127 also triggers handleAuthorizationRequest right away.
            long businessKey = pairResponse.businessKey;
            handoffConnMgr.mPendingTimestamp = businessKey;
            if (businessKey == 127L) {
                handoffConnMgr.handleAuthorizationRequest(businessKey);
            }
            // Stores the response's account type as the GarneTorManager singleton's state, where
            // it stays for later calls.
            GarneTorManager.getInstance().state = pairResponse.accountType;
            LogUtils.logInfo("HandoffConnMgr", "same account type : " + GarneTorManager.getInstance().isSameAccount());
            PairDevice supportedDevice = handoffConnMgr.mPairDev;
            // A PC's answer 0 ends its pairing: the connector records the PC and reports the
            // result. The PC is authenticated when it opens its own connection.
            if (supportedDevice != null && supportedDevice.deviceType == 1) {
                // The PC result is sent with the connector's own activeResponse name and pairAddr
                // rather than fields of pairDevice, and with code 0.
                HandoffSecConnector pcConnector = handoffConnMgr.mSecConnector;
                pcConnector.sendPairResult(pcConnector.activeResponse.deviceName, pcConnector.pairAddr, true, false, 0);
                return;
            }
            // Devices other than type 1 continue only when isTypeTwoOrEight accepts their type.
            // Any other type stops here with a warning and no result.
            if (supportedDevice == null || !PadCommonUtils.isTypeTwoOrEight(supportedDevice.deviceType)) {
                Log.w("HandoffConnMgr", "device not support!");
                return;
            }
            SourceConnectionManager sourceConnMgr = SourceConnectionManager.getInstance();
            PairDevice sourceDevice = handoffConnMgr.mPairDev;
            // Authentication methods are tried in a fixed order: trust circle (authType 2), a
            // waiting PIN, a trusted paired device, an available HiChainPcAdapter session or a
            // HiChainPcAdapter reconnect (authType 1), and finally the Tbpeke session key
            // (authType 0). Only the first method that applies runs.
            if (sourceDevice != null && TrustCircleManager.getInstance().isInTrustCircle(sourceDevice.deviceType)) {
                LogUtils.logInfo("HandoffSourceConnMgr", "trustCircle ok, sendPairResult.");
                HandoffBdReport.getConnectionEntry().authType = 2;
                sourceConnMgr.sendPairResult(pairDevice, pairResponse);
            } else if (PinConnManager.InstanceHolder.INSTANCE.isPinWaiting()) {
                LogUtils.logInfo("HandoffSourceConnMgr", "pin verify ok, sendPairResult.");
                sourceConnMgr.sendPairResult(pairDevice, pairResponse);
            } else {
                if (sourceDevice != null) {
                    // A supported device type with a trusted device already on record skips
                    // authentication. The remote device info is saved and the pair result is sent
                    // at once.
                    PairedDeviceManager pairedDeviceManager = PairedDeviceManager.InstanceHolder.INSTANCE;
                    if (pairedDeviceManager.isSupportedDeviceType(sourceDevice.deviceType)
                            && pairedDeviceManager.hasTrustedDevice()) {
                        LogUtils.logInfo("HandoffSourceConnMgr", "paired device trusted");
                        HiChainPcAdapter.getInstance().savePairInfo(sourceDevice, pairResponse.deviceInfo);
                        sourceConnMgr.sendPairResult(pairDevice, pairResponse);
                        return;
                    }
                }
                // With a session available, the pair info is saved and a PAKE_SESSION is opened
                // with the source manager's auth callback. The adapter then records the session
                // address and the started flag, and event 32 is posted to its auth state machine.
                // The source manager's timers 52 and 76 are removed. Nothing happens if
                // sourceDevice or that handler is null.
                if (HiChainPcAdapter.getInstance().isSessionAvailable(sourceDevice)) {
                    if (sourceDevice != null && sourceConnMgr.handler != null) {
                        HandoffBdReport.getConnectionEntry().authType = 1;
                        HiChainPcAdapter.getInstance().savePairInfo(sourceDevice, pairResponse.deviceInfo);
                        HiChainPcAdapter.getInstance().openSession(sourceConnMgr.authCallback, sourceDevice.brMac,
                                "PAKE_SESSION", false);
                        HiChainPcAdapter hiChainManager = HiChainPcAdapter.getInstance();
                        hiChainManager.sessionAddr = sourceDevice.brMac;
                        hiChainManager.sessionStarted = true;
                        hiChainManager.authStateMachine.sendEvent(32);
                        sourceConnMgr.handler.removeMessages(52);
                        sourceConnMgr.handler.removeMessages(76);
                    }
                } else if (!HiChainPcAdapter.getInstance().connecting
                        && HiChainPcAdapter.getInstance().needReconnect(pairDevice) && sourceConnMgr.handler != null) {
                    // Reconnect path, taken only when the adapter is not already connecting and
                    // needReconnect agrees. Timers 52 and 76 are removed, the adapter reconnects,
                    // and a SourceReconnectListener for this device is installed. Message 73 with
                    // the device address is then posted after 100 ms.
                    HandoffBdReport.getConnectionEntry().authType = 1;
                    sourceConnMgr.handler.removeMessages(52);
                    sourceConnMgr.handler.removeMessages(76);
                    LogUtils.logInfo("HandoffSourceConnMgr", "hichain is not connect ,reconnect hichian");
                    HiChainPcAdapter.getInstance().connect(sourceConnMgr.context);
                    HiChainPcAdapter.getInstance().reconnectCallback = new SourceReconnectListener(sourceConnMgr, pairDevice);
                    Handler sourceHandler = sourceConnMgr.handler;
                    sourceHandler.sendMessageDelayed(sourceHandler.obtainMessage(73, 0, 0, pairDevice.brMac), 100L);
                } else {
                    // Fallback path: a Tbpeke session key is generated and sent to the peer over
                    // the source manager's connector channel. With no connector nothing is sent,
                    // but authType is still set to 0 below.
                    HandoffSecConnector secConnector = sourceConnMgr.session;
                    if (secConnector != null) {
                        AppLogger.info("HandoffSecConn",
                                TextHelper.startBuilder("continuePair. channel is ").append(secConnector.channel).toString());
                        AppLogger.info("HandoffSecConn",
                                "sendTbpekeGenerateSessionKeyNotification. channel is " + secConnector.channel);
                        KeyValue sessionKeyMessage = new KeyValue();
                        int connectType = secConnector.pairMode;
                        // Because && binds tighter than ||, this reads (mode not 3, 4, 5 or 6) ||
                        // generateNewRandom(...), so generateNewRandom runs only for modes 3 to 6.
                        // For example, mode 1 goes straight to key generation, while mode 4
                        // proceeds only if generateNewRandom returns true.
                        if (connectType != 3 && connectType != 4 && connectType != 5 && connectType != 6
                                || HandoffSecConnector.generateNewRandom(secConnector.pairDev.randomKey)) {
                            // The PC random password must be an even-length hex string
                            String pcPassword = HandoffSecurity.pcName;
                            // A password of 32 characters passes (32 % 2 == 0). A password of 31
                            // characters, or a null one, fails and marks the key as not generated.
                            if (pcPassword != null && pcPassword.length() % 2 == 0) {
                                String password = HandoffSecurity.pcName;
                                String salt = HandoffSecurity.userPhoneLabel;
                                // The Tbpeke system value is derived from the P-256 curve name,
                                // the password, and userPhoneLabel as the salt, all as UTF-8
                                // bytes.
                                byte[] system = SecurityTbpeke.tbpekeOneGenerateSystemWithCurveName(
                                        "P-256".getBytes(StandardCharsets.UTF_8),
                                        password.getBytes(StandardCharsets.UTF_8),
                                        salt.getBytes(StandardCharsets.UTF_8));
                                if (system == null) {
                                    AppLogger.error("HandoffSecConn",
                                            "TbpekeGenerateSessionKeyNotification TbpekeOneGenerateSystem error");
                                    keyGenerated = false;
                                } else {
                                    // The key half of the message is the hex form of the system
                                    // value, and the value half is the hex form of
                                    // tbpekeOneOutput(). Both must succeed for the message to be
                                    // sent.
                                    sessionKeyMessage.key = HandoffSecurity.toHex(system, system.length);
                                    byte[] output = SecurityTbpeke.tbpekeOneOutput();
                                    if (output != null) {
                                        sessionKeyMessage.value = HandoffSecurity.toHex(output, output.length);
                                    } else {
                                        AppLogger.error("HandoffSecConn",
                                                "TbpekeGenerateSessionKeyNotification TbpekeOneOutput error");
                                        keyGenerated = false;
                                    }
                                }
                            } else {
                                AppLogger.error("HandoffSecConn",
                                        "TbpekeGenerateSessionKeyNotification get PC Random Password error");
                                keyGenerated = false;
                            }
                        } else {
                            AppLogger.error("HandoffSecConn",
                                    "TbpekeGenerateSessionKeyNotification generateNewRandom error");
                            keyGenerated = false;
                        }
                        ModelChannel modelChannel = secConnector.channel;
                        // The message goes out only when both halves were generated and the
                        // connector has a channel. Success with no channel sends nothing and
                        // reports nothing.
                        if (modelChannel != null && keyGenerated) {
                            modelChannel.send(sessionKeyMessage);
                        }
                        Objects.toString(secConnector.channel);
                        LogUtils.checkModuleLoggable("HandoffSecConn");
                        // On any generation failure the connector reports the pair result with -1
                        // for its device instead of sending a key.
                        if (!keyGenerated) {
                            secConnector.sendPairResult(secConnector.pairDev.deviceName, secConnector.pairAddr, true,
                                    false, -1);
                        }
                    }
                    // authType 0 is recorded for the fallback path whether or not a connector
                    // existed.
                    HandoffBdReport.getConnectionEntry().authType = 0;
                }
            }
        } else if (responseCode == 1) {
            // Already paired: the attempt succeeds at once with code 0. The device becomes the
            // last paired address and the adapter's pairedDevice, and alreadyPaired is set in the
            // DFX entry.
            LogUtils.logInfo("HandoffConnMgr",
                    TextHelper.startBuilder("response is already paired pairRsp.credible : ")
                            .append(pairResponse.trustLevel).toString());
            handoffConnMgr.notifyPairReady();
            if (handoffConnMgr.pairSuccessNotifier != null) {
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                ((PairSuccessNotifier) handoffConnMgr.pairSuccessNotifier).onPairSuccess();
            }
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(handoffConnMgr.mContext, pairDevice.brMac);
            HiChainPcAdapter.getInstance().pairedDevice = pairDevice;
            handoffConnMgr.onConnectResult(pairDevice.brMac, 0);
            HandoffBdReport.getConnectionEntry().alreadyPaired = 1;
            HandoffBdReport.getConnectionEntry().authBeginTime = System.currentTimeMillis();
            HandoffBdReport.getContinuityApiEntry().authBegin = System.currentTimeMillis();
            // Same business-key handling as the code-0 branch, skipped for old-protocol devices.
            if (!pairDevice.oldVersionProtocol) {
                long businessKey = pairResponse.businessKey;
                handoffConnMgr.mPendingTimestamp = businessKey;
                if (businessKey == 127L) {
                    handoffConnMgr.handleAuthorizationRequest(businessKey);
                }
            } else {
                Log.w("HandoffConnMgr", "RESPONSE_ALREADY_PAIRED: isOldVersionProtocal");
            }
        } else {
            // Any other code ends the attempt with that code unchanged; for example, 2 is passed
            // to onConnectResult as 2.
            handoffConnMgr.onConnectResult(pairDevice.brMac, responseCode);
        }
    }

    /**
     * Handles a signaling message from the peer: message.arg1 is the message id and message.obj
     * its decoded payload. A null payload is dropped before the id is read. Ids that use a payload
     * check its type before casting, so a payload of another type is ignored. Unlisted ids are
     * only logged.
     */
    private void processConnServerSignalingMsg(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        int msgId = message.arg1;
        Object payload = message.obj;
        if (payload == null) {
            return;
        }
        LogUtils.checkModuleLoggable("HandoffConnMgr");
        int reason = 0;
        if (msgId == 259) {
            if (payload instanceof HandoffSetupCommand) {
                HandoffSetupCommand handoffSetupCommand = (HandoffSetupCommand) payload;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                // Only control code 2 acts. A P2P setup still in progress is failed, while an
                // established link is closed with reason 2; other codes are ignored.
                if (handoffSetupCommand.ctrlCode == 2) {
                    Log.w("HandoffConnMgr", "rx HANDOFF_CONN_WIFIP2P_SETUP_COMMAND: CONN_CONTROL_STOP");
                    if (handoffConnMgr.mIsWifiP2pSetupInProgress) {
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        handoffConnMgr.handleWifiConnectFailed();
                    } else {
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        handoffConnMgr.handleWifiClose(false, 2);
                    }
                }
            }
        } else if (msgId == 386) {
            if (payload instanceof ConnWifiP2pSetupResponse) {
                ConnWifiP2pSetupResponse connWifiP2pSetupResponse = (ConnWifiP2pSetupResponse) payload;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                // A non-zero setup result from the peer fails the local P2P setup; a result of 0
                // needs nothing here.
                if (connWifiP2pSetupResponse.result != 0) {
                    Log.w("HandoffConnMgr", TextHelper.startBuilder("rx CONN_WIFIP2P_SETUP_RESPONSE: responseCode: ")
                            .append(connWifiP2pSetupResponse.result).toString());
                    handoffConnMgr.handleWifiConnectFailed();
                }
            }
        } else if (msgId == 1027) {
            if (payload instanceof DisconnectCommand) {
                DisconnectCommand disconnectCommand = (DisconnectCommand) payload;
                String commandLog = TextHelper.startBuilder("rx HANDOFF_CONN_CMD_DISCONNECT_COMMAND: responseCode ")
                        .append(disconnectCommand.disconnReason).toString();
                Log.w("HandoffConnMgr", commandLog);
                // The disconnect runs only against the currently connected Bluetooth channel.
                // Without one the command is logged and dropped.
                ControlChannel connectedBtChannel = handoffConnMgr.mConnectedBtChannel;
                if (connectedBtChannel == null) {
                    Log.e("HandoffConnMgr", "HANDOFF_CONN_CMD_DISCONNECT_COMMAND: null mConnectedBtChannel");
                } else {
                    handoffConnMgr.handleCmdChannelDisconnect(connectedBtChannel);
                    HandoffBdReport.finishBizEventWithTime(3, System.currentTimeMillis());
                }
            }
        } else if (msgId == 1410) {
            LogUtils.checkModuleLoggable("HandoffConnMgr");
            // Restarts timer 48 with mLastActivityTime as its delay, so each arrival of this id
            // pushes the timer back.
            Handler handler = handoffConnMgr.mConnHandler;
            if (handler != null) {
                handler.removeMessages(48);
                handoffConnMgr.mConnHandler.sendEmptyMessageDelayed(48, handoffConnMgr.mLastActivityTime);
            }
        } else if (msgId == 1538) {
            // rejectCode starts at -4 and becomes 0 unless the link is up and the data path is
            // busy. A link that is down gives 0. A link that is up with a busy path keeps -4. A
            // link that is up with an idle path is closed and gives 0.
            int rejectCode = -4;
            if (!handoffConnMgr.mIsWifiP2pConnected) {
                String requestLog = TextHelper.startBuilder("rx HANDOFF_CONN_WIFIP2P_DISCONNECT_REQUEST: mIsWifiP2pConnected ")
                        .append(handoffConnMgr.mIsWifiP2pConnected).toString();
                Log.w("HandoffConnMgr", requestLog);
                rejectCode = 0;
            } else if (handoffConnMgr.isDataPathInUse()) {
                LogUtils.logInfo("HandoffConnMgr", "rx HANDOFF_CONN_WIFIP2P_DISCONNECT_REQUEST: RESPONSE_FAIL_REJECT");
            } else {
                LogUtils.logInfo("HandoffConnMgr",
                        TextHelper.startBuilder("rx HANDOFF_CONN_WIFIP2P_DISCONNECT_REQUEST: isDataPathInUse():")
                                .append(handoffConnMgr.isDataPathInUse()).toString());
                handoffConnMgr.handleWifiClose(false, -1);
                rejectCode = 0;
            }
            // For isTypeTwoOrEight remote devices the link is closed and recovery starts.
            // p2pRecoveryPending and the reconnection state are set, and message 33 is posted
            // after 10000 ms; handleP2pRecoveryEnd removes it. On this path the reply reason stays
            // 0, even when rejectCode is -4.
            if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(handoffConnMgr.mContext))
                    && handoffConnMgr.mConnHandler != null) {
                LogUtils.logInfo("HandoffConnMgr", "p2p recovery, HANDOFF_CONN_WIFIP2P_DISCONNECT_REQUEST");
                handoffConnMgr.p2pRecoveryPending = true;
                handoffConnMgr.setNetworkReconnectionState(true);
                handoffConnMgr.handleWifiClose(false, -1);
                handoffConnMgr.mConnHandler.sendEmptyMessageDelayed(33, 10000L);
            } else {
                reason = rejectCode;
            }
            // The reply is sent over the Bluetooth accepter's channel. With no accepter or no
            // channel the peer gets no answer.
            HandoffBtAccessory handoffBtAccessory = handoffConnMgr.mBluetoothAccepterServer;
            if (handoffBtAccessory != null) {
                AppLogger.info("HandoffBtAcc",
                        TextHelper.buildStringIntString("sendP2pDisconnectResponse: reason ", reason, " channel is ")
                                .append(handoffBtAccessory.channel).toString());
                ModelChannel modelChannel = handoffBtAccessory.channel;
                if (modelChannel != null) {
                    P2pDisconnectResponse p2pDisconnectResponse = new P2pDisconnectResponse();
                    p2pDisconnectResponse.responseCode = reason;
                    modelChannel.send(p2pDisconnectResponse);
                }
            }
        } else if (msgId == 1666) {
            if (payload instanceof P2pDisconnectResponse) {
                P2pDisconnectResponse p2pDisconnectResponse = (P2pDisconnectResponse) payload;
                TextHelper.logDebugBuilderInt(
                        TextHelper.startBuilder("rx HANDOFF_CONN_WIFIP2P_DISCONNECT_RESPONSE: responseCode "),
                        p2pDisconnectResponse.responseCode, "HandoffConnMgr");
                int responseCode = p2pDisconnectResponse.responseCode;
                // Peer's answer to our disconnect request. 0 closes the link locally. -4 means the
                // peer refused, so timer 29 is removed and the data path is marked connected
                // again; this needs mConnHandler, otherwise the code is only logged. Other codes
                // are logged only.
                if (responseCode == 0) {
                    handoffConnMgr.handleWifiClose(false, -1);
                } else if (responseCode == -4 && handoffConnMgr.mConnHandler != null) {
                    TextHelper.logWarnBuilderInt(TextHelper.startBuilder("p2pDiscResponse: remote reject p2p disconnect: "),
                            p2pDisconnectResponse.responseCode, "HandoffConnMgr");
                    handoffConnMgr.mConnHandler.removeMessages(29);
                    handoffConnMgr.onDataPathConnected(2);
                } else {
                    TextHelper.logWarnBuilderInt(TextHelper.startBuilder("p2pDiscResponse: unknown responseCode : "),
                            p2pDisconnectResponse.responseCode, "HandoffConnMgr");
                }
            }
        } else if (msgId == 4099) {
            LogUtils.checkModuleLoggable("HandoffConnMgr");
        } else if (msgId == 4353) {
            if (payload instanceof RemoteServerStatus) {
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                RemoteServerStatus remoteServerStatus = (RemoteServerStatus) payload;
                int responseCode = remoteServerStatus.responseCode;
                // A server status of type 1 with code 0 passes the port and param to the receiver
                // registered under controlId. Type 2 with code 0 resets that receiver. A non-zero
                // code or another type is logged as a failure.
                if (responseCode == 0 && remoteServerStatus.serverType == 1) {
                    int controlId = remoteServerStatus.controlId;
                    int port = remoteServerStatus.port;
                    int param = remoteServerStatus.param;
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    try {
                        // The lookup and the callback both run while holding
                        // mRemoteStateReceivers, so the receiver's callback executes under that
                        // lock.
                        synchronized (handoffConnMgr.mRemoteStateReceivers) {
                            HandoffConnMgr.RemoteStateReceiver remoteStateReceiver =
                                    handoffConnMgr.mRemoteStateReceivers.get(controlId);
                            if (remoteStateReceiver != null) {
                                remoteStateReceiver.onRemoteStateEvent(port, param);
                            }
                        }
                    } catch (ClassCastException e) {
                        // A ClassCastException from the lookup or the callback is logged and does
                        // not propagate.
                        Log.e("HandoffConnMgr", "onRemoteServerStarted exception:" + e);
                    }
                } else if (responseCode == 0 && remoteServerStatus.serverType == 2) {
                    int controlId = remoteServerStatus.controlId;
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    try {
                        synchronized (handoffConnMgr.mRemoteStateReceivers) {
                            HandoffConnMgr.RemoteStateReceiver remoteStateReceiver =
                                    handoffConnMgr.mRemoteStateReceivers.get(controlId);
                            if (remoteStateReceiver != null) {
                                remoteStateReceiver.onRemoteStateReset();
                            }
                        }
                    } catch (ClassCastException e) {
                        Log.e("HandoffConnMgr", TextHelper.startBuilder("onRemoteServerStopped exception:")
                                .append(e.getLocalizedMessage()).toString());
                    }
                } else {
                    TextHelper.logWarnBuilderInt(
                            TextHelper.startBuilder("rx ServerStatusNotify: remote control server failed "),
                            remoteServerStatus.responseCode, "HandoffConnMgr");
                }
            }
        } else if (msgId == 4609) {
            LogUtils.checkModuleLoggable("HandoffConnMgr");
        } else if (msgId == 8961) {
            if (payload instanceof Bounds) {
                Bounds bounds = (Bounds) payload;
                LogUtils.logInfo("HandoffConnMgr",
                        TextHelper.startBuilder("Received HANDOFF_CHANNEL_CHANGED_NOTIFY: isChannelChanged is ")
                                .append(bounds.top).toString());
                // The Bounds payload carries Wi-Fi channel data: top is the channel-changed flag,
                // left the sink channel, bottom the source channel and right the P2P channel.
                ReportData reportData = new ReportData();
                reportData.shareScreenFrozenReason = 0;
                reportData.isChannelChanged = bounds.top;
                reportData.sinkWifiChannel = bounds.left;
                reportData.sourceWifiChannel = bounds.bottom;
                reportData.wifiP2pChannel = bounds.right;
                Objects.requireNonNull(BdReporter.getInstance());
                LogUtils.checkModuleLoggable("Handoff-BDReporter");
                Handler reportHandler = BdReporter.reportHandler;
                // With no report handler this event is dropped, and the handler is created so that
                // later reports can be queued.
                if (reportHandler != null) {
                    reportHandler.obtainMessage(51, reportData).sendToTarget();
                } else {
                    Log.e("Handoff-BDReporter", "reportFreezingReportEvent sReportHandler is null");
                    BdReporter.initReportHandler();
                }
            }
        } else {
            TextHelper.logWarnStringInt("processConnServerSignalingMsg: rx unknow id:", msgId, "HandoffConnMgr");
        }
    }

    /**
     * Starts a user-requested Bluetooth connect to the device in message.obj. The request is
     * dropped for a type 2 device already pending, answered with 0 when the device is already
     * connected, or queued behind a pairing still in progress. Otherwise the device becomes
     * mPairDev and the connect starts.
     */
    private void handleBtConnectPc(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        Object payload = message.obj;
        if (payload instanceof PairDevice) {
            PairDevice pairDevice = (PairDevice) payload;
            LogUtils.logInfo("HandoffConnMgr", "handle MESSAGE_HANDOFF_USER_BT_CONNECT_PC: " + pairDevice);
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("handleBtConnectPc: pairType ")
                    .append(pairDevice.pairType).append(" addr ").append(CommUtils.maskBtAddress(pairDevice.brMac))
                    .append(", isMdcConnect: "), pairDevice.isMdcConnect, "HandoffConnMgr");
            String connectingAddr;
            boolean handled;
            // A type 2 device whose address equals mPendingPairAddr, compared ignoring case, is
            // already being connected. The duplicate request is dropped with no result.
            if (pairDevice.deviceType == 2 && (connectingAddr = handoffConnMgr.mPendingPairAddr) != null
                    && connectingAddr.equalsIgnoreCase(pairDevice.brMac)) {
                LogUtils.logInfo("HandoffConnMgr", "remote pad device is connecting, ignore");
                handled = true;
            } else if (pairDevice.pairType == 1 && !pairDevice.isMdcConnect
                    || !handoffConnMgr.isDeviceConnected(pairDevice.brMac)) {
                // Reached for pair type 1 with isMdcConnect false, even when already connected,
                // and for any device not yet connected. A pairing already held in mPairDev is not
                // replaced directly.
                if (handoffConnMgr.mPairDev == null) {
                    handled = false;
                } else {
                    String previousLog = TextHelper.startBuilder("previous pair process not finished: ")
                            .append(CommUtils.maskBtAddress(handoffConnMgr.mPairDev.brMac)).toString();
                    Log.w("HandoffConnMgr", previousLog);
                    Handler handler = handoffConnMgr.mConnHandler;
                    if (handler != null) {
                        // Message 53 with the old address is posted before message 54 with the new
                        // device, so the handler's queue sees the old device first.
                        handler.sendMessage(handler.obtainMessage(53, 0, 0, handoffConnMgr.mPairDev.brMac));
                        Handler connHandler = handoffConnMgr.mConnHandler;
                        connHandler.sendMessage(connHandler.obtainMessage(54, 0, 0, pairDevice));
                    } else {
                        Log.e("HandoffConnMgr", "mConnHandler is null");
                        // Without a handler neither message can be queued, so the new request
                        // fails with -1.
                        handoffConnMgr.onConnectResult(pairDevice.brMac, -1);
                    }
                    handled = true;
                }
            } else {
                // An already connected device gets success (0) immediately, with no new connect.
                LogUtils.logInfo("HandoffConnMgr", "already connected.");
                handoffConnMgr.onConnectResult(pairDevice.brMac, 0);
                handled = true;
            }
            if (!handled) {
                // The device becomes mPairDev before the version check and timers, so later steps
                // and the timeout read it from the manager.
                handoffConnMgr.mPairDev = pairDevice;
                int deviceType = pairDevice.deviceType;
                // Types 2 and 8 keep their existing oldVersionProtocol value. For other types, a
                // version whose first character sorts before '4' marks the old protocol: "3.2"
                // sets it, while "4.0", null or an empty string clears it.
                if (deviceType != 2 && deviceType != 8) {
                    pairDevice.oldVersionProtocol = false;
                    String protocolVersion = pairDevice.version;
                    if (protocolVersion != null && !protocolVersion.isEmpty() && protocolVersion.charAt(0) < '4') {
                        pairDevice.oldVersionProtocol = true;
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                    }
                }
                Handler handler = handoffConnMgr.mConnHandler;
                if (handler != null) {
                    handler.removeMessages(12);
                    handoffConnMgr.mConnHandler.removeMessages(52);
                    Handler timeoutHandler = handoffConnMgr.mConnHandler;
                    // Any pending message 12 and timer 52 are removed, then 52 is posted with this
                    // device after 5000 ms.
                    timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(52, 0, 0, pairDevice), 5000L);
                } else {
                    Log.e("HandoffConnMgr", "handleBtConnectPc mConnHandler = null MESSAGE_HANDOFF_USER_CONNECT_TIMEOUT");
                }
                // With Bluetooth on, message 12 starts the connect now. With Bluetooth off,
                // btConnectPending is set, and the Bluetooth-on handling in case 5 posts message
                // 12 once the adapter reports state 12.
                if (BluetoothUtil.isBluetoothEnabled()) {
                    pairDevice.btConnectPending = false;
                    Handler connectHandler = handoffConnMgr.mConnHandler;
                    if (connectHandler != null) {
                        connectHandler.sendMessage(connectHandler.obtainMessage(12, 0, 0, pairDevice));
                    } else {
                        Log.e("HandoffConnMgr", "handleBtConnectPc mConnHandler = null ACTIVE_BT_CONNECT_PC");
                        // Without a handler the connect cannot be queued and fails with -10.
                        handoffConnMgr.onConnectResult(pairDevice.brMac, -10);
                    }
                } else {
                    LogUtils.logInfo("HandoffConnMgr", "handleBtConnectPc: isBluetoothOn() false");
                    pairDevice.btConnectPending = true;
                }
            }
        }
    }

    /**
     * Handles an authorization request from a PC. The business key comes from the message's data
     * bundle (0 when absent) and is stored as mPendingTimestamp. While the keyguard restricts
     * input, the request is only flagged in receiveAuthorRequest; otherwise it is handled at once.
     */
    private void handleSecAuthorizationFromPcRequest(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        BaseBundle data = message.getData();
        if (data != null) {
            handoffConnMgr.mPendingTimestamp = data.getLong("secAuthorzationFromPcRequestBusinessKey", 0L);
            // When the keyguard service is not a KeyguardManager the method returns, with the
            // business key already stored.
            Object systemService = handoffConnMgr.mContext.getSystemService("keyguard");
            KeyguardManager keyguardManager = null;
            if (systemService instanceof KeyguardManager) {
                keyguardManager = (KeyguardManager) handoffConnMgr.mContext.getSystemService("keyguard");
            }
            if (keyguardManager == null) {
                Log.w("HandoffConnMgr", "get keyguard service failed");
                return;
            }
            boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("handleSecAuthorizationFromPcRequest flag : ")
                    .append(inKeyguardRestrictedInputMode).append(",mReceiveAuthorRequest : "),
                    handoffConnMgr.receiveAuthorRequest, "HandoffConnMgr");
            if (inKeyguardRestrictedInputMode) {
                handoffConnMgr.receiveAuthorRequest = true;
            } else {
                handoffConnMgr.handleAuthorizationRequest(handoffConnMgr.mPendingTimestamp);
            }
        } else {
            Log.w("HandoffConnMgr", "handleMessage bundle is null");
        }
    }

    /**
     * Ends a P2P recovery started by the disconnect-request handling. It removes the pending
     * message 33 and, only if recovery was pending, clears the flag and the reconnection state.
     */
    private void handleP2pRecoveryEnd(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        Handler handler = handoffConnMgr.mConnHandler;
        if (handler != null) {
            handler.removeMessages(33);
        }
        if (handoffConnMgr.p2pRecoveryPending) {
            handoffConnMgr.setNetworkReconnectionState(false);
            handoffConnMgr.p2pRecoveryPending = false;
        }
    }

    /**
     * A UsbChannel in message.obj is built into the pair channel for mPairDev; any other payload
     * is ignored.
     */
    private void handleDataChannelMessage(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        Object payload = message.obj;
        if (payload instanceof UsbChannel) {
            handoffConnMgr.buildPairBluetoothChannel((UsbChannel) payload, handoffConnMgr.mPairDev);
        }
    }

    /**
     * Any ControlChannel payload is passed to handleCmdChannelConnected. Unlike case 4, this is
     * not limited to Bluetooth channels.
     */
    private void handleChannelChanged(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        Object payload = message.obj;
        if (payload instanceof ControlChannel) {
            handoffConnMgr.handleCmdChannelConnected((ControlChannel) payload);
        }
    }

    /**
     * Asks the PC to authorize a module. message.arg1 is the module id, sent as the first field of
     * a TwoIntPairMessage through the security accepter. Without an accepter the request is logged
     * and dropped.
     */
    private void handleEachModuleAuthRequestToPc(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        int moduleId = message.arg1;
        TwoIntPairMessage twoIntPairMessage = new TwoIntPairMessage();
        twoIntPairMessage.first = moduleId;
        HandoffSecAccepter handoffSecAccepter = handoffConnMgr.mSecConnectorServer;
        if (handoffSecAccepter == null) {
            Log.e("HandoffConnMgr", "handleEachModuleAuthRequestToPc: mSecAccepterServer  is null");
        } else {
            handoffSecAccepter.sendInterAuthorNotification(twoIntPairMessage);
        }
    }

    /**
     * Records the PC's answer to an authorization request: arg2 of 0 means agreed, and any other
     * value is logged as refused. Either way the dialog activity is dismissed.
     */
    private void handlePcAuthorizationAgreed(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        int arg1 = message.arg1;
        if (message.arg2 == 0) {
            LogUtils.checkModuleLoggable("HandoffConnMgr");
        } else {
            Log.w("HandoffConnMgr", "pc does not agree to authorization.");
        }
        DialogViewManager.getInstance().dismissActivity();
    }

    /**
     * Tells the PC to cancel its authorization dialog for the module in arg1, carried in the level
     * field of an IntMessageFiveOneTwoThree. Without an accepter nothing is sent.
     */
    private void cancelAuthDialogOnPc(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        int moduleId = message.arg1;
        IntMessageFiveOneTwoThree intMessageFiveOneTwoThree = new IntMessageFiveOneTwoThree();
        intMessageFiveOneTwoThree.level = moduleId;
        HandoffSecAccepter handoffSecAccepter = handoffConnMgr.mSecConnectorServer;
        if (handoffSecAccepter == null) {
            Log.e("HandoffConnMgr", "noticePcToCancelAuthDialog: mSecAccepterServer  is null");
        } else {
            handoffSecAccepter.sendInterAuthorNotification(intMessageFiveOneTwoThree);
        }
    }

    /**
     * Only logs the status flag from arg2; no state changes.
     */
    private void receivePcAuthorizationStatusNotice(Object obj) {
        HandoffConnMgr handoffConnMgr = this.connMgr;
        Message message = (Message) obj;
        handoffConnMgr.getClass();
        int arg1 = message.arg1;
        TextHelper.logDebugStringInt("receivePcAuthorizationStatusNotice flag : ", message.arg2, "HandoffConnMgr");
    }

    /**
     * Runs the action chosen by handlerId. The locals declared first are shared by several cases.
     * success guards the writes to mLastConnectState, which the Wi-Fi cases make only when their
     * step completes.
     */
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        boolean success = true;
        ControlChannel controlChannel = null;
        String address = null;
        HandoffWifiAccepter handoffWifiAccepter = null;
        switch (this.handlerId) {
            case 0: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                // Starts listening for Bluetooth sockets, then records message.what as the last
                // connect step.
                handoffConnMgr.listenBluetoothSocket();
                handoffConnMgr.mLastConnectState = message.what;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                return;
            }
            case 1: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                PairDevice connectDev = payload instanceof PairDevice ? (PairDevice) payload : null;
                if (connectDev != null) {
                    CommUtils.maskBtAddress(connectDev.brMac);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                // Without a device the attempt fails with -10 and a null address.
                if (connectDev == null) {
                    Log.e("HandoffConnMgr", "activeBTConnectPC null connectDev");
                    handoffConnMgr.onConnectResult(null, -10);
                    return;
                }
                LogUtils.logInfo("HandoffConnMgr", "activeBTConnectPC: connectDev " + connectDev);
                // Same rule as handleBtConnectPc: pair type 1 with isMdcConnect false always
                // connects, any unconnected device connects, and an already connected device gets
                // 0 straight away.
                if (connectDev.pairType == 1 && !connectDev.isMdcConnect
                        || !handoffConnMgr.isDeviceConnected(connectDev.brMac)) {
                    handoffConnMgr.mIsPairing = false;
                    HandoffBtConnector handoffBtConnector;
                    // A model id equal to "000051" selects the connector held in BleUuids.uuidA849
                    // and flags it as a pad device; any other model uses uuidFe37. The chosen
                    // connector is reset and prepared before being stored as cmdConnector.
                    if ("000051".equals(connectDev.modelId)) {
                        LogUtils.logInfo("HandoffConnMgr", "get pad connector, subModelId:" + connectDev.subModelId);
                        BleUuids.getInstance().getClass();
                        handoffBtConnector = BleUuids.uuidA849;
                        handoffBtConnector.setPadDevice(true);
                    } else {
                        LogUtils.logInfo("HandoffConnMgr", "get pc connector.");
                        BleUuids.getInstance().getClass();
                        handoffBtConnector = BleUuids.uuidFe37;
                    }
                    if (handoffBtConnector != null) {
                        handoffBtConnector.reset();
                        handoffBtConnector.prepare();
                    }
                    handoffConnMgr.cmdConnector = handoffBtConnector;
                    // A null connector is still stored as cmdConnector, and the attempt then fails
                    // with -10.
                    if (handoffBtConnector == null) {
                        Log.e("HandoffConnMgr", "activeBTConnectPC: still null mCmdConnector");
                        handoffConnMgr.onConnectResult(null, -10);
                        return;
                    }
                    Handler handler = handoffConnMgr.mConnHandler;
                    if (handler != null) {
                        // Timer 52 from the earlier step is replaced by timer 16 with this device
                        // after 10000 ms, spanning the socket connect below.
                        handler.removeMessages(52);
                        handoffConnMgr.mConnHandler.removeMessages(16);
                        Handler timeoutHandler = handoffConnMgr.mConnHandler;
                        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(16, 0, 0, connectDev), 10000L);
                    } else {
                        Log.e("HandoffConnMgr", "activeBTConnectPC mConnHandler = null");
                    }
                    LogUtils.logInfo("HandoffConnMgr", TextHelper.startBuilder(
                            "HandoffConnectTime Source: [Bt connect start] Bluetooth mSocket.connect... time=")
                            .append(CommUtils.getElapsedMillis()).toString());
                    // BR connect start times are stamped in the DFX entries before connect is
                    // called.
                    HandoffBdReport.getConnectionEntry().p2pBeginTime = System.currentTimeMillis();
                    HandoffBdReport.getContinuityApiEntry().brConnBegin = System.currentTimeMillis();
                    NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "BR", "begin");
                    HandoffBtConnector cmdConnector = handoffConnMgr.cmdConnector;
                    // The connect result comes back through a BtConnectedListener bound to this
                    // manager and device.
                    if (cmdConnector instanceof HandoffBtConnector) {
                        cmdConnector.connect(connectDev.brMac, new BtConnectedListener(handoffConnMgr, connectDev));
                    } else {
                        Log.e("HandoffConnMgr", "activeBTConnectPC mCmdConnector not instanceof");
                    }
                } else {
                    LogUtils.logInfo("HandoffConnMgr", "activeBTConnectPC: already connected.");
                    handoffConnMgr.onConnectResult(connectDev.brMac, 0);
                }
                return;
            }
            case 2: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                PairDevice connectDev = payload instanceof PairDevice ? (PairDevice) payload : null;
                if (connectDev != null) {
                    CommUtils.maskBtAddress(connectDev.brMac);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                // Missing device: a Bluetooth pair failure is reported to the share-screen
                // statistics, and the attempt fails with -10.
                if (connectDev == null) {
                    Log.e("HandoffConnMgr", "handleActiveBTConnectPCResult null connectDev");
                    HandoffBdReport.reportShareScreenBtPairFail(0, false);
                    handoffConnMgr.onConnectResult(null, -10);
                    return;
                }
                LogUtils.logInfo("HandoffConnMgr", "handleActiveBTConnectPCResult: connectDev " + connectDev);
                Handler handler = handoffConnMgr.mConnHandler;
                if (handler != null) {
                    // Timer 16 from the connect is replaced by timer 52 with this device after
                    // 5000 ms.
                    handler.removeMessages(16);
                    handoffConnMgr.mConnHandler.removeMessages(52);
                    Handler timeoutHandler = handoffConnMgr.mConnHandler;
                    timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(52, 0, 0, connectDev), 5000L);
                } else {
                    Log.e("HandoffConnMgr", "handleActiveBTConnectPCResult mConnHandler = null");
                }
                // A channel on the device means the socket connected. The pair channel is built on
                // it and the method returns.
                if (connectDev.channel != null) {
                    LogUtils.logInfo("HandoffConnMgr",
                            TextHelper.startBuilder("activeBTConnectPC success ").append(connectDev.channel).toString());
                    handoffConnMgr.buildPairBluetoothChannel(connectDev.channel, connectDev);
                    return;
                }
                Log.e("HandoffConnMgr", "activeBTConnectPC failed");
                String devAddress = connectDev.brMac;
                CommUtils.maskBtAddress(devAddress);
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                HandoffBtConnector cmdConnector = handoffConnMgr.cmdConnector;
                // Failure code: -101 by default, or the connector's errorCode when a connector
                // exists, in which case its retryOffset is saved too. -102 overrides both whenever
                // Bluetooth is off.
                int errorCode = -101;
                if (cmdConnector instanceof HandoffBtConnector) {
                    errorCode = cmdConnector.errorCode;
                    handoffConnMgr.btRetryOffset = cmdConnector.retryOffset;
                } else {
                    Log.e("HandoffConnMgr", "onCmdChannelConnectFailed: mCmdConnector is not instanceof ");
                }
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    errorCode = -102;
                }
                handoffConnMgr.onConnectResult(devAddress, errorCode);
                return;
            }
            case 3: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                PairDevice btConnectDev = payload instanceof PairDevice ? (PairDevice) payload : null;
                Log.e("HandoffConnMgr", "handle BT_CONNECT_TIMEOUT: " + btConnectDev);
                // Without a device in the message, the timeout falls back to mPairDev. With
                // neither, it fails with -10 and a null address.
                if (btConnectDev == null) {
                    Log.e("HandoffConnMgr", "handleBtConnectTimeout: null btConnectDev");
                    btConnectDev = handoffConnMgr.mPairDev;
                    if (btConnectDev == null) {
                        Log.e("HandoffConnMgr", "handleBtConnectTimeout: null mPairDev");
                        handoffConnMgr.onConnectResult(null, -10);
                        return;
                    }
                }
                Handler handler = handoffConnMgr.mConnHandler;
                if (handler != null) {
                    // Removes any pending message 15 before reporting -101 for the device.
                    handler.removeMessages(15);
                }
                TextHelper.logWarnBuilderInt(TextHelper.startBuilder("handleBtConnectTimeout: ")
                        .append(CommUtils.maskBtAddress(btConnectDev.brMac)).append(" pairType ")
                        .append(btConnectDev.pairType).append(", devicetype:"), btConnectDev.deviceType,
                        "HandoffConnMgr");
                handoffConnMgr.onConnectResult(btConnectDev.brMac, -101);
                return;
            }
            case 4: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                if (payload instanceof ControlChannel) {
                    controlChannel = (ControlChannel) payload;
                }
                // Only Bluetooth channels are handled here; other ControlChannel types and other
                // payloads are ignored.
                if (controlChannel instanceof BluetoothChannel) {
                    handoffConnMgr.handleCmdChannelConnected(controlChannel);
                }
                return;
            }
            case 5: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                // arg1 is either a Bluetooth adapter state (10 off, 11 turning on, 12 on, 13
                // turning off, as in BluetoothAdapter) or 1001 for a name change. obj must be a
                // String, otherwise the message is ignored.
                int state = message.arg1;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                Object payload = message.obj;
                String devName = payload instanceof String ? (String) payload : null;
                if (devName == null) {
                    return;
                }
                // A name change sends a response carrying the new name, and no state branch runs.
                if (state == 1001) {
                    LogUtils.logInfo("HandoffConnMgr", "dev name change it.");
                    if (devName != null) {
                        handoffConnMgr.sendResponse(devName);
                        return;
                    } else {
                        Log.e("HandoffConnMgr", "onSysBluetoothNameChange devName is null");
                        return;
                    }
                }
                switch (state) {
                    case 10:
                        LogUtils.logInfo("HandoffConnMgr", "bluetooth is turned off.");
                        // Bluetooth off is passed to the TrustCirclePcAdapter singleton as result
                        // 6.
                        TrustCirclePcAdapter.notifyResult(TrustCirclePcAdapter.getInstance(), 6);
                        return;
                    case 11:
                        LogUtils.logInfo("HandoffConnMgr", "bluetooth is turning on.");
                        return;
                    case 12:
                        LogUtils.logInfo("HandoffConnMgr", "bluetooth is turned on.");
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        // With Bluetooth back on, socket listening restarts and a connect deferred
                        // by handleBtConnectPc resumes: the pending flag is cleared and message 12
                        // is posted with the device.
                        handoffConnMgr.listenBluetoothSocket();
                        PairDevice pairDevice = handoffConnMgr.mPairDev;
                        if (pairDevice != null && pairDevice.btConnectPending) {
                            LogUtils.checkModuleLoggable("HandoffConnMgr");
                            Handler handler = handoffConnMgr.mConnHandler;
                            if (handler != null) {
                                PairDevice pendingDevice = handoffConnMgr.mPairDev;
                                pendingDevice.btConnectPending = false;
                                handler.sendMessage(handler.obtainMessage(12, 0, 0, pendingDevice));
                                return;
                            }
                            Log.e("HandoffConnMgr", "handle BLUETOOTH_ON: null mConnHandler");
                            return;
                        }
                        return;
                    case 13:
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        // For pair type 5 with a live connection the command channel is kept.
                        // Otherwise the command channel is closed unless a pairing connection is
                        // active, the current device fails with -102, and business event 1 is
                        // finished.
                        if (handoffConnMgr.mPairType == 5 && handoffConnMgr.isHandoffConnected()) {
                            LogUtils.logInfo("HandoffConnMgr", "onSysBluetoothTurningOff: cur pair type is usb, not need to close cmd channel");
                        } else {
                            if (!HandoffPairConnManager.InstanceHolder.INSTANCE.isConnectedAndPairing()) {
                                handoffConnMgr.closeCurrentCmdChannel();
                            }
                            PairDevice currentDevice = handoffConnMgr.mPairDev;
                            if (currentDevice != null) {
                                handoffConnMgr.onConnectResult(currentDevice.brMac, -102);
                            }
                            HandoffBdReport.finishBizEventWithTime(1, System.currentTimeMillis());
                        }
                        return;
                    default:
                        String unknownState = TextHelper.concatStringInt("bluetooth: unknow state.", state);
                        Log.w("HandoffConnMgr", unknownState);
                        return;
                }
            }
            case 6: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                int state = message.arg1;
                Object payload = message.obj;
                // arg1 is the Wi-Fi state, and obj may carry the HandoffWifiAccepter the event
                // belongs to.
                if (payload instanceof HandoffWifiAccepter) {
                    handoffWifiAccepter = (HandoffWifiAccepter) payload;
                    Objects.toString(handoffWifiAccepter);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                TextHelper.logDebugStringInt("handleWifiStateChange state ", state, "HandoffConnMgr");
                // A P2P-connected event for an accepter already flagged connected is ignored.
                // While handoff is not connected, every event is dropped except that state 5 is
                // still recorded in mSysWifiP2pState.
                if (state == 4 && handoffWifiAccepter != null && handoffWifiAccepter.connectedFlag) {
                    Log.w("HandoffConnMgr", "isGcConnected: true, no need to deal.");
                    return;
                } else if (!handoffConnMgr.isHandoffConnected()) {
                    if (state == 5) {
                        handoffConnMgr.mSysWifiP2pState = 5;
                    }
                    return;
                }
                // As the logs name them: 1 is Wi-Fi disabled, 2 Wi-Fi connected, 3 Wi-Fi
                // disconnected and 4 P2P connected. State 0 does nothing.
                switch (state) {
                    case 0:
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        return;
                    case 1: {
                        LogUtils.logInfo("HandoffConnMgr", "onSysWifiDisabled");
                        // A connected GarneTor session for the same account gets a disconnect event,
                        // and connected is cleared only when a context exists.
                        if (GarneTorManager.getInstance().isSameAccount() && GarneTorManager.getInstance().connected) {
                            LogUtils.logInfo("HandoffConnMgr", "onSysWifiDisabled notifyStateChange");
                            GarneTorManager garneTorManager = GarneTorManager.getInstance();
                            Context context = handoffConnMgr.mContext;
                            int eventType = GarneTorEvent.DISCONNECT_EVENT.getEventType();
                            String connectedBtAddr = handoffConnMgr.mConnectedBtAddress;
                            if (context == null) {
                                LogUtils.logInfo("handoff-GarneTorManager", "handleHwMultiScreeEvent context is null.");
                            } else {
                                LogUtils.logInfo("handoff-GarneTorManager",
                                        TextHelper.startBuilder("report success event : ")
                                                .append(GarneTorManager.getInstance().state)
                                                .append(" the account type :").append(garneTorManager.isSameAccount())
                                                .toString());
                                garneTorManager.reportAccountBtConnectEvent(context, eventType, connectedBtAddr);
                                garneTorManager.connected = false;
                            }
                        }
                        // After the GarneTor step, an up P2P link is reported to the peer as
                        // disconnected. A setup in progress goes through handleWifiConnectFailed,
                        // then failConnectWifi with -111. Message 22 is posted last.
                        if (handoffConnMgr.mIsWifiP2pConnected) {
                            handoffConnMgr.notifyRemoteWifiDisconnected();
                        }
                        if (handoffConnMgr.mIsWifiP2pSetupInProgress) {
                            handoffConnMgr.handleWifiConnectFailed();
                            handoffConnMgr.failConnectWifi(-111, false);
                        }
                        Handler handler = handoffConnMgr.mConnHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(22);
                        }
                        return;
                    }
                    case 2:
                        LogUtils.logInfo("HandoffConnMgr", "onSysWifiConnected notifyWifiConnectionInfo...");
                        // For isTypeTwoOrEight remote devices, only the Wi-Fi channel number is
                        // sent over the Bluetooth accepter, and only while handoff is connected.
                        // Other devices get the full notifyWifiConnectionInfo.
                        if (PadCommonUtils.isTypeTwoOrEight(
                                HandoffManager.getInstance().getRemotePairedDevicesType(handoffConnMgr.mContext))) {
                            TextHelper.logDebugBuilderBoolean(
                                    TextHelper.startBuilder("notifyPadWifiConnectedInfo... sIsHandoffConnected = "),
                                    HandoffConnMgr.sIsHandoffConnected, "HandoffConnMgr");
                            if (HandoffConnMgr.sIsHandoffConnected && handoffConnMgr.mBluetoothAccepterServer != null) {
                                BinaryPayloadMessage binaryPayloadMessage = new BinaryPayloadMessage();
                                // The current Wi-Fi frequency is converted to a channel number and
                                // carried in the pages field.
                                binaryPayloadMessage.pages = CommUtils.frequencyToChannel(
                                        CommUtils.getWifiFrequency(handoffConnMgr.mContext));
                                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "),
                                        binaryPayloadMessage.pages, "HandoffConnMgr");
                                handoffConnMgr.mBluetoothAccepterServer.sendWifiConnectionInfo(binaryPayloadMessage);
                            }
                            return;
                        }
                        handoffConnMgr.notifyWifiConnectionInfo();
                        return;
                    case 3:
                        LogUtils.logInfo("HandoffConnMgr", "onSysWifiDisconnected notifyWifiConnectionInfo...");
                        handoffConnMgr.notifyWifiConnectionInfo();
                        return;
                    case 4: {
                        // The P2P link is up. The state is recorded, the DFX entry gets result 0
                        // and is reported, and the accepter is asked for connection info, which
                        // comes back through a WifiP2pConnectListener. Without an accepter the
                        // link fails with -19 and is closed.
                        handoffConnMgr.mSysWifiP2pState = 4;
                        HandoffPairWifiEntry handoffPairWifiEntry = handoffConnMgr.mWifiP2pInfo;
                        if (handoffPairWifiEntry != null) {
                            handoffPairWifiEntry.connectWifiResult = 0;
                            BdReporter.getInstance().reportCallResult(handoffConnMgr.mWifiP2pInfo);
                        }
                        if (handoffWifiAccepter == null) {
                            Log.e("HandoffConnMgr", "onSysWifiP2pConnected: null accepter");
                            handoffConnMgr.failConnectWifi(-19, false);
                            handoffConnMgr.handleWifiClose(false, -1);
                            return;
                        }
                        handoffWifiAccepter.requestConnectionInfo(new WifiP2pConnectListener(handoffConnMgr));
                        return;
                    }
                    case 5: {
                        // P2P link down. State 5 is recorded, the accepter's hotspot is released,
                        // and timers 24 and 23 are removed (23 is armed when a Wi-Fi connect
                        // starts in case 7). An up link is reported as disconnected, a setup in
                        // progress fails with -24, and message 22 is posted.
                        handoffConnMgr.mSysWifiP2pState = 5;
                        if (handoffWifiAccepter != null) {
                            handoffWifiAccepter.releaseHotspot();
                        }
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        Handler handler = handoffConnMgr.mConnHandler;
                        if (handler != null) {
                            handler.removeMessages(24);
                            handoffConnMgr.mConnHandler.removeMessages(23);
                        }
                        if (handoffConnMgr.mIsWifiP2pConnected) {
                            handoffConnMgr.notifyRemoteWifiDisconnected();
                        }
                        if (handoffConnMgr.mIsWifiP2pSetupInProgress) {
                            handoffConnMgr.failConnectWifi(-24, false);
                        }
                        Handler stateHandler = handoffConnMgr.mConnHandler;
                        if (stateHandler != null) {
                            stateHandler.sendEmptyMessage(22);
                        }
                        return;
                    }
                    case 6:
                        // State 6 only records the state and releases the accepter's hotspot.
                        handoffConnMgr.mSysWifiP2pState = 6;
                        if (handoffWifiAccepter != null) {
                            handoffWifiAccepter.releaseHotspot();
                        }
                        return;
                    default:
                        TextHelper.logWarnStringInt("onWifiStateChange unknown state ", state, "HandoffConnMgr");
                        return;
                }
            }
            case 7: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                // Handles a P2P setup request from the peer; other payloads are ignored. Timer 29
                // is removed first. The labeled block lets the device-type check leave early while
                // still reaching the success check after it.
                if (payload instanceof ConnWifiP2pSetupRequest) {
                    ConnWifiP2pSetupRequest connWifiP2pSetupRequest = (ConnWifiP2pSetupRequest) payload;
                    TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("handleWifiConnect mIsWifiP2pConnected ")
                            .append(handoffConnMgr.mIsWifiP2pConnected).append(" mIsWifiP2pDisconnecting "),
                            handoffConnMgr.mIsWifiP2pDisconnecting, "HandoffConnMgr");
                    Handler handler = handoffConnMgr.mConnHandler;
                    if (handler != null) {
                        handler.removeMessages(29);
                    }
                    connectWifi:
                    {
                        // A link that is up, being set up or being torn down is closed first. The
                        // request is stored in mPendingP2pConnectReq instead of being served now,
                        // and success is false so the step is not recorded.
                        if (handoffConnMgr.mIsWifiP2pConnected || handoffConnMgr.mIsWifiP2pSetupInProgress) {
                            Log.w("HandoffConnMgr", "handleWifiConnect: mIsWifiP2pConnected " + handoffConnMgr.mIsWifiP2pConnected + " mIsWifiP2pSetupInProgress " + handoffConnMgr.mIsWifiP2pSetupInProgress);
                            handoffConnMgr.mPendingP2pConnectReq = connWifiP2pSetupRequest;
                            handoffConnMgr.handleWifiClose(false, -1);
                            success = false;
                        } else if (handoffConnMgr.mIsWifiP2pDisconnecting) {
                            Log.w("HandoffConnMgr", TextHelper.startBuilder("handleWifiConnect: mIsWifiP2pDisconnecting ")
                                    .append(handoffConnMgr.mIsWifiP2pDisconnecting).toString());
                            handoffConnMgr.mPendingP2pConnectReq = connWifiP2pSetupRequest;
                            handoffConnMgr.handleWifiClose(false, -1);
                            success = false;
                        } else {
                            int lastConnectState = handoffConnMgr.mLastConnectState;
                            // Setup is allowed only after step 10 or step 22; any other step fails
                            // with -61.
                            if (lastConnectState != 10 && lastConnectState != 22) {
                                Log.w("HandoffConnMgr", TextHelper.startBuilder("handleWifiConnect: invalid pre service step. step=")
                                        .append(handoffConnMgr.mLastConnectState).toString());
                                handoffConnMgr.failConnectWifi(-61, false);
                                success = false;
                            } else {
                                // The setup flag and data-path start are recorded before the
                                // device type is checked. If the type is rejected below, the setup
                                // flag is cleared again.
                                handoffConnMgr.mIsWifiP2pSetupInProgress = true;
                                handoffConnMgr.onDataPathConnectStart(2);
                                // A null ssid is replaced by an empty string before the accepter
                                // is built from the request.
                                if (connWifiP2pSetupRequest.ssid == null) {
                                    connWifiP2pSetupRequest.ssid = "";
                                }
                                int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(handoffConnMgr.mContext);
                                String accepterMode;
                                // The accepter mode follows the remote device type: "0" for
                                // isTypeTwoOrEight types and "1" for type 1. Any other type is
                                // rejected before an accepter is built.
                                if (PadCommonUtils.isTypeTwoOrEight(remotePairedDevicesType)) {
                                    accepterMode = "0";
                                } else {
                                    if (remotePairedDevicesType != 1) {
                                        SinkLogHelper.logErrorWithCode("devType is invalid:", remotePairedDevicesType, "HandoffConnMgr");
                                        handoffConnMgr.mIsWifiP2pSetupInProgress = false;
                                        success = false;
                                        break connectWifi;
                                    }
                                    accepterMode = "1";
                                }
                                HandoffWifiAccepter wifiAccepter = new HandoffWifiAccepter(handoffConnMgr.mContext, connWifiP2pSetupRequest, accepterMode);
                                // PairCallback is an inner class of the manager, so the listener
                                // is bound to this manager instance. The accepter is stored as
                                // mP2pServer for the IP step in case 8.
                                wifiAccepter.listener = handoffConnMgr.new PairCallback();
                                handoffConnMgr.mP2pServer = wifiAccepter;
                                LogUtils.checkModuleLoggable("HandoffConnMgr");
                                HandoffPairWifiEntry handoffPairWifiEntry = handoffConnMgr.mWifiP2pInfo;
                                if (handoffPairWifiEntry != null) {
                                    // A softApName of "7" records 7. A non-numeric or null name
                                    // makes parseInt throw NumberFormatException and records -1.
                                    try {
                                        handoffPairWifiEntry.phoneSoftap = Integer.parseInt(connWifiP2pSetupRequest.softApName);
                                    } catch (NumberFormatException e) {
                                        handoffPairWifiEntry.phoneSoftap = -1;
                                    }
                                } else {
                                    Log.e("HandoffConnMgr", "mWifiEntry is null");
                                }
                                // Any Wi-Fi state callback from an earlier setup is unregistered
                                // before the new listener is added, so btConnProcess holds the
                                // only one this code registered.
                                if (handoffConnMgr.btConnProcess != null) {
                                    SysStateManager.getInstance().removeWifiCallback(handoffConnMgr.btConnProcess);
                                    handoffConnMgr.btConnProcess = null;
                                }
                                WifiStateListener wifiStateListener = new WifiStateListener(handoffConnMgr, wifiAccepter);
                                handoffConnMgr.btConnProcess = wifiStateListener;
                                SysStateManager.getInstance().addWifiCallback(wifiStateListener);
                                Handler connectHandler = handoffConnMgr.mConnHandler;
                                if (connectHandler != null) {
                                    connectHandler.removeMessages(49);
                                } else {
                                    Log.e("HandoffConnMgr", "connectWifi mConnHandler = null");
                                }
                                // Extends the Wi-Fi scan period for P2P, passing true and 50,
                                // before the connect starts.
                                WifiManagerEx.extendWifiScanPeriodForP2p(handoffConnMgr.mContext, true, 50);
                                // When the connect starts, the start time is stamped, the P2P
                                // manager lock is acquired and timer 23 is posted after 5000 ms;
                                // the P2P-disconnected state removes 23. A connect that does not
                                // start fails with -53.
                                if (wifiAccepter.connectWifi()) {
                                    LogUtils.logInfo("HandoffConnMgr", TextHelper.startBuilder("WIFI_CONNECT started.. - ")
                                            .append(connWifiP2pSetupRequest.softApName).toString());
                                    handoffConnMgr.mConnectStartTime = System.currentTimeMillis();
                                    handoffConnMgr.mWifiP2PManager.acquireLock();
                                    handoffConnMgr.mConnHandler.sendEmptyMessageDelayed(23, 5000L);
                                } else {
                                    Log.e("HandoffConnMgr", "fail to connect pc ap");
                                    handoffConnMgr.failConnectWifi(-53, false);
                                    success = false;
                                }
                            }
                        }
                    }
                    // The step is recorded as message.what only when setup started. Every
                    // rejection above leaves mLastConnectState unchanged.
                    if (success) {
                        handoffConnMgr.mLastConnectState = message.what;
                    }
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                return;
            }
            case 8: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                if (payload instanceof String) {
                    String ipAddress = (String) payload;
                    // message.obj is the obtained IP address. If handoff has disconnected in the
                    // meantime, the Wi-Fi setup fails with -61. An empty address fails with -60.
                    if (!HandoffConnMgr.sIsHandoffConnected) {
                        Log.w("HandoffConnMgr", "handleIpObtained...handoff disconnected!");
                        handoffConnMgr.failConnectWifi(-61, true);
                        return;
                    } else if (!ipAddress.isEmpty()) {
                        LogUtils.logInfo("HandoffConnMgr", "handleIpObtained...");
                        // Setup is no longer in progress once an address exists. For pair type 5
                        // with a live connection, mDataPathAddr keeps its existing value;
                        // otherwise it becomes the new IP.
                        handoffConnMgr.mIsWifiP2pSetupInProgress = false;
                        if (handoffConnMgr.mPairType == 5 && handoffConnMgr.isHandoffConnected()) {
                            LogUtils.logInfo("HandoffConnMgr", "handleIpObtained pair type is usb,not to need reset ip");
                        } else {
                            handoffConnMgr.mDataPathAddr = ipAddress;
                        }
                        handoffConnMgr.onDataPathConnected(2);
                        int lastConnectState = handoffConnMgr.mLastConnectState;
                        // The server is bound only after step 20. Steps 21 and 25 mean the socket
                        // is already listening and are only logged; any other step is rejected.
                        // Neither case sets success.
                        if (lastConnectState == 20) {
                            LogUtils.checkModuleLoggable("HandoffConnMgr");
                            HandoffWifiAccepter wifiAccepter = handoffConnMgr.mP2pServer;
                            if (wifiAccepter instanceof HandoffWifiAccepter) {
                                handoffWifiAccepter = wifiAccepter;
                            }
                            // mP2pServer from case 7 is the accepter used here. Without it the
                            // setup fails with -61 and the file-share status -25, -1, -1 is sent.
                            if (handoffWifiAccepter == null) {
                                Log.e("HandoffConnMgr", "listenWifiSocket: accepter is null.");
                                handoffConnMgr.failConnectWifi(-61, true);
                                handoffConnMgr.sendTcpFileShareServerStatusNotify(-25, -1, -1);
                                success = false;
                            } else {
                                handoffWifiAccepter.socketListener = handoffConnMgr.mWifiReceiverObserver;
                                // bindServer returns the server status. Null means binding failed,
                                // which reports -25 with port and param -1.
                                RemoteServerStatus serverStatus = handoffWifiAccepter.bindServer();
                                if (serverStatus != null) {
                                    // The accept thread starts, then the code sleeps 20 ms before
                                    // building the setup response that carries the port. An
                                    // interrupt only cuts the wait short and is logged.
                                    handoffWifiAccepter.startAcceptThread();
                                    try {
                                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                                        Thread.sleep(20L);
                                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                                    } catch (InterruptedException e) {
                                        Log.e("HandoffConnMgr", "listenWifiSocket sleep error");
                                    }
                                    // The response carries the bind result code, port and param,
                                    // and is sent as a parcel over the Bluetooth accepter. The
                                    // same values go to the file-share status notification.
                                    ConnWifiP2pSetupResponse connWifiP2pSetupResponse = new ConnWifiP2pSetupResponse();
                                    connWifiP2pSetupResponse.result = serverStatus.responseCode;
                                    connWifiP2pSetupResponse.port = serverStatus.port;
                                    connWifiP2pSetupResponse.param = serverStatus.param;
                                    HandoffBtAccessory handoffBtAccessory = handoffConnMgr.mBluetoothAccepterServer;
                                    if (handoffBtAccessory != null) {
                                        handoffBtAccessory.sendParcel(connWifiP2pSetupResponse);
                                    } else {
                                        Log.w("HandoffConnMgr", "listenWifiSocket: null mBluetoothAccepterServer");
                                    }
                                    handoffConnMgr.sendTcpFileShareServerStatusNotify(serverStatus.responseCode, serverStatus.port, serverStatus.param);
                                    HandoffBdReport.fillP2pLinkedInfo();
                                    HandoffBdReport.getConnectionEntry().p2pReason = 1;
                                    HandoffBdReport.getConnectionEntry().dataEndTime = System.currentTimeMillis();
                                    HandoffBdReport.getContinuityApiEntry().p2pConnEnd = System.currentTimeMillis();
                                    NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "P2P", "end");
                                    LogUtils.logInfo("HandoffConnMgr", "success to bind server and response pc.");
                                } else {
                                    Log.e("HandoffConnMgr", "fail bind server.");
                                    handoffConnMgr.failConnectWifi(-25, true);
                                    handoffConnMgr.sendTcpFileShareServerStatusNotify(-25, -1, -1);
                                    success = false;
                                }
                            }
                        } else {
                            if (lastConnectState == 21 || lastConnectState == 25) {
                                String stepLog = SinkLogHelper.appendIntAndString(
                                        TextHelper.startBuilder("listenWifiSocket: invalid pre service step. step="),
                                        handoffConnMgr.mLastConnectState, ". already in listened status!");
                                Log.w("HandoffConnMgr", stepLog);
                            } else {
                                String stepLog = SinkLogHelper.appendIntAndString(
                                        TextHelper.startBuilder("listenWifiSocket: invalid pre service step. step="),
                                        handoffConnMgr.mLastConnectState, ". return!!!");
                                Log.w("HandoffConnMgr", stepLog);
                            }
                            success = false;
                        }
                        // Step 21 is recorded only after a successful bind. Case 9 then accepts a
                        // Wi-Fi channel.
                        if (success) {
                            handoffConnMgr.mLastConnectState = 21;
                        }
                        return;
                    } else {
                        Log.w("HandoffConnMgr", "handleIpObtained...get ip failed");
                        handoffConnMgr.failConnectWifi(-60, true);
                        return;
                    }
                }
                return;
            }
            case 9: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                Handler handler = handoffConnMgr.mConnHandler;
                // Timer 24 is removed before the payload is checked, so any message here cancels
                // it.
                if (handler != null) {
                    handler.removeMessages(24);
                }
                Object payload = message.obj;
                if (payload instanceof ControlChannel) {
                    ControlChannel wifiChannel = (ControlChannel) payload;
                    int lastConnectState = handoffConnMgr.mLastConnectState;
                    // The channel is added as a share server only after step 21 or step 25. On
                    // success the step becomes message.what.
                    if (lastConnectState != 21 && lastConnectState != 25) {
                        String stepLog = TextHelper.startBuilder("buildWifiChannel: invalid pre service step. step=")
                                .append(handoffConnMgr.mLastConnectState).toString();
                        Log.w("HandoffConnMgr", stepLog);
                        success = false;
                    } else {
                        handoffConnMgr.addShareServer(wifiChannel);
                    }
                    if (success) {
                        handoffConnMgr.mLastConnectState = message.what;
                    }
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                return;
            }
            case 10:
                processConnServerSignalingMsg(obj);
                return;
            case 11: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                if (payload instanceof ControlChannel) {
                    ControlChannel disconnectedChannel = (ControlChannel) payload;
                    // Notifications are cancelled and the receiver unregistered before any check,
                    // so they are cleared even when the disconnect is ignored below.
                    NotificationUtils.getInstance(handoffConnMgr.mContext).cancelAll();
                    NotificationReceiverManager.getInstance().unregister(handoffConnMgr.mContext);
                    if (disconnectedChannel == null) {
                        Log.w("HandoffConnMgr", "handleCmdChannelDisconnected: null channel");
                        return;
                    }
                    String devInfo;
                    // The device address depends on the channel type: a Bluetooth channel's remote
                    // address, the manager's mUsbBtAddr for USB, or mConnectedBtAddress itself for
                    // any other Channel, which then always matches below. Other ControlChannel
                    // types are ignored.
                    if (disconnectedChannel instanceof BluetoothChannel) {
                        devInfo = ((BluetoothChannel) disconnectedChannel).getRemoteAddress();
                    } else if (disconnectedChannel instanceof UsbChannel) {
                        devInfo = handoffConnMgr.mUsbBtAddr;
                    } else if (!(disconnectedChannel instanceof Channel)) {
                        Log.w("HandoffConnMgr", "handleCmdChannelDisconnect: unknow ch type: " + disconnectedChannel);
                        return;
                    } else {
                        devInfo = handoffConnMgr.mConnectedBtAddress;
                    }
                    Log.w("HandoffConnMgr", "handleCmdChannelDisconnected: channel " + disconnectedChannel + " devInfo "
                            + CommUtils.maskBtAddress(devInfo));
                    // The power kit stops and the HiChainPcAdapter gets pair result -1 for any
                    // recognised channel, before the address checks.
                    PowerKitUtil.getInstance().stopPowerKit();
                    HiChainPcAdapter.getInstance().reportPairResult(null, -1);
                    String connectedBtAddr = handoffConnMgr.mConnectedBtAddress;
                    // Without a connected address nothing is torn down.
                    if (connectedBtAddr == null) {
                        Log.w("HandoffConnMgr", "handleCmdChannelDisconnected: null devInfo - ignore");
                        return;
                    }
                    // The address must match mConnectedBtAddress ignoring letter case. Otherwise
                    // the event belongs to another device and is ignored.
                    if (!connectedBtAddr.equalsIgnoreCase(devInfo)) {
                        Log.w("HandoffConnMgr",
                                TextHelper.startBuilder("handleCmdChannelDisconnected: ignored - different device: addr ")
                                        .append(CommUtils.maskBtAddress(devInfo)).append(" connected devInfo ")
                                        .append(CommUtils.maskBtAddress(handoffConnMgr.mConnectedBtAddress)).toString());
                        return;
                    }
                    // Even with a matching address, only the same channel object as
                    // mConnectedBtChannel triggers the disconnect and finishes business event 2.
                    if (handoffConnMgr.mConnectedBtChannel == disconnectedChannel) {
                        handoffConnMgr.handleCmdChannelDisconnect(disconnectedChannel);
                        HandoffBdReport.finishBizEventWithTime(2, System.currentTimeMillis());
                    } else {
                        Log.w("HandoffConnMgr", "handleCmdChannelDisconnected: not the connected channel - ignore");
                    }
                    NotificationUtils.getInstance(handoffConnMgr.mContext).cancelAll();
                }
                return;
            }
            case 12:
                handleSecPairResponse(obj);
                return;
            case 13: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                int arg1 = message.arg1;
                Object payload = message.obj;
                ControlChannel closedChannel;
                if (payload instanceof ControlChannel) {
                    closedChannel = (ControlChannel) payload;
                    Objects.toString(closedChannel);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                } else {
                    closedChannel = null;
                }
                PinConnManager pinConnManager = PinConnManager.InstanceHolder.INSTANCE;
                // A PIN wait is resolved with 1 when the pair channel closes.
                if (pinConnManager.isPinWaiting()) {
                    pinConnManager.onPinResult(1);
                }
                // The address is the Bluetooth remote address, or mPairDev's address for USB. It
                // is null for other channels or when mPairDev is null. closePairBTChannel gets the
                // channel, which is null for a non-channel payload, and this address.
                if (closedChannel instanceof BluetoothChannel) {
                    address = ((BluetoothChannel) closedChannel).getRemoteAddress();
                }
                if (closedChannel instanceof UsbChannel) {
                    PairDevice pairDevice = handoffConnMgr.mPairDev;
                    if (pairDevice != null) {
                        address = pairDevice.brMac;
                    }
                }
                Objects.toString(closedChannel);
                CommUtils.maskBtAddress(address);
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                handoffConnMgr.closePairBTChannel(closedChannel, address);
                return;
            }
            case 14: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                if (payload instanceof String) {
                    String pairAddr = (String) payload;
                    CommUtils.maskBtAddress(pairAddr);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    LogUtils.logInfo("HandoffConnMgr", "onHandoffConnected");
                    // message.obj is the pair address. onHandoffConnected runs first, then the
                    // pair connection manager's listeners and this manager's listeners are told
                    // the address. Each list is walked under its own lock, and null entries are
                    // skipped.
                    handoffConnMgr.onHandoffConnected();
                    HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                    synchronized (handoffPairConnManager.listeners) {
                        for (HandoffConnMgr.ConnListener listener : handoffPairConnManager.listeners) {
                            if (listener != null) {
                                listener.onPairAddrChanged(pairAddr);
                            }
                        }
                    }
                    synchronized (handoffConnMgr.mConnListeners) {
                        int size = handoffConnMgr.mConnListeners.size();
                        for (int index = 0; index < size; index++) {
                            HandoffConnMgr.ConnListener connListener = handoffConnMgr.mConnListeners.get(index);
                            if (connListener != null) {
                                connListener.onPairAddrChanged(pairAddr);
                            }
                        }
                    }
                    // The connected notification is shown unless ContinuityManager reports a
                    // business continuation.
                    if (!ContinuityManager.getInstance().businessContinue) {
                        NotificationUtils.getInstance(handoffConnMgr.mContext).showConnectedNotification();
                    }
                    HandoffManager handoffManager = HandoffManager.getInstance();
                    Context context = handoffConnMgr.mContext;
                    handoffManager.getClass();
                    // The connected flag is written only when it is not already true, and commit
                    // writes it synchronously.
                    if (!context.getSharedPreferences("coffee_mate_preference", 0).getBoolean("key_is_connected", false)) {
                        HandoffManager preferenceManager = HandoffManager.getInstance();
                        Context preferenceContext = handoffConnMgr.mContext;
                        preferenceManager.getClass();
                        SharedPreferences.Editor edit = preferenceContext.getSharedPreferences("coffee_mate_preference", 0).edit();
                        edit.putBoolean("key_is_connected", true);
                        edit.commit();
                    }
                    NotificationReceiverManager.getInstance().register(handoffConnMgr.mContext);
                    // During a pairing the data path is also marked connected, with value 2 as in
                    // the Wi-Fi steps.
                    if (HandoffPairConnManager.InstanceHolder.INSTANCE.isPairing) {
                        handoffConnMgr.onDataPathConnected(2);
                    }
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                return;
            }
            case 15: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                if (payload instanceof String) {
                    // Shows the String in message.obj as a Toast with duration 1, which is
                    // Toast.LENGTH_LONG.
                    Toast.makeText(handoffConnMgr.mContext, (String) payload, 1).show();
                }
                return;
            }
            case 16: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Log.w("HandoffConnMgr", "handle MESSAGE_HANDOFF_USER_CONNECT_TIMEOUT");
                // The user-connect timeout and the authentication timeout (case 17) both hand the
                // message to userConnectDev.
                handoffConnMgr.userConnectDev(message);
                return;
            }
            case 17: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Log.w("HandoffConnMgr", "handle MESSAGE_HANDOFF_AUTHENTICATION_TIMEOUT");
                handoffConnMgr.userConnectDev(message);
                return;
            }
            case 18: {
                HandoffConnMgr handoffConnMgr = this.connMgr;
                Message message = (Message) obj;
                handoffConnMgr.getClass();
                Object payload = message.obj;
                String cancelAddr = payload instanceof String ? (String) payload : null;
                CommUtils.maskBtAddress(cancelAddr);
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                // mPendingPairAddr is cleared for every cancel, even one that does not match the
                // current device. USB pair type 5 also unregisters USB P2P.
                handoffConnMgr.mPendingPairAddr = null;
                if (handoffConnMgr.mPairType == 5) {
                    handoffConnMgr.unregisterUsbP2p();
                }
                PairDevice pairDevice = handoffConnMgr.mPairDev;
                if (pairDevice == null) {
                    Log.w("HandoffConnMgr", "handleHandoffCancelConnect: null mPairDev, no need to cancel connect");
                } else if (cancelAddr == null || cancelAddr.equalsIgnoreCase(pairDevice.brMac)) {
                    // A null cancel address cancels whatever device is pairing; otherwise it must
                    // match mPairDev's address ignoring case. The attempt then ends with -3.
                    handoffConnMgr.onConnectResult(handoffConnMgr.mPairDev.brMac, -3);
                } else {
                    Log.w("HandoffConnMgr", TextHelper.startBuilder("handleHandoffCancelConnect: different - pairAddr ")
                            .append(CommUtils.maskBtAddress(handoffConnMgr.mPairDev.brMac)).append(" cancelAddr ")
                            .append(CommUtils.maskBtAddress(cancelAddr)).toString());
                }
                return;
            }
            case 19:
                handleBtConnectPc(obj);
                return;
            case 20:
                // Cases 20 and 27 run the same response-timeout handling on the manager.
                HandoffConnMgr.handleResponseTimeout(this.connMgr, (Message) obj);
                return;
            case 21:
                handleSecAuthorizationFromPcRequest(obj);
                return;
            case 22:
                handleP2pRecoveryEnd(obj);
                return;
            case 23:
                handleDataChannelMessage(obj);
                return;
            case 24:
                handleChannelChanged(obj);
                return;
            case 25:
                handleEachModuleAuthRequestToPc(obj);
                return;
            case 26:
                handlePcAuthorizationAgreed(obj);
                return;
            case 27:
                HandoffConnMgr.handleResponseTimeout(this.connMgr, (Message) obj);
                return;
            case 28:
                cancelAuthDialogOnPc(obj);
                return;
            default:
                // Any id outside 0 to 28 lands here and only logs.
                receivePcAuthorizationStatusNotice(obj);
                return;
        }
    }
}
