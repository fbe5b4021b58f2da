/*
 * Handles android Message objects for a connection manager, running one step chosen by a fixed
 * kind number given at construction. The steps are: send the result of a Wi-Fi P2P setup over the
 * Bluetooth accessory; start a security session; apply the peer's or this device's Wi-Fi config;
 * report a connection failure; process an authentication result; and handle an authentication
 * timeout. An instance holds only its kind and the HandoffConnMgr. All state it reads or changes
 * lives in that manager's fields or in the static reporter state of HandoffBdReport and
 * BdReporter. In each message, arg1 carries a status, type or result code, and obj carries a
 * payload whose expected type depends on the kind.
 */
package app.handoff12;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import handoff.auth.HandoffBtAccessory;
import app.handoff11.AppLogger;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import handoff.protocol.ConnWifiP2pSetupResponse;
import app.onehop2.ContinuityManager;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import hichain.HiChainPcAdapter;
import app.handoff15.HandoffManager;
import app.handoff.model.ClipTransferInfo;
import handoff4.PadCommonUtils;
import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.TwoIntMessage;
import report.PairResultEntry;
import handoff.dfx.DfxReporter;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import handoff10.UsbAccepter;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import com.huawei.pcassistant.adapter.continuity.BusinessType;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Instances are fixed at construction and may be reused for any number of messages, since accept
 * keeps no per-call state of its own.
 */
public final class HandoffMessageHandler implements Consumer {
    /**
     * Values 0 to 5 select the matching case; any other value falls through to the default
     * authentication-timeout handling.
     */
    public final int kind;
    /**
     * Shared connection manager whose fields every case reads and updates; each case dereferences
     * it, so a null manager makes accept throw.
     */
    public final HandoffConnMgr manager;

    @Override
    public final void accept(Object obj) {
        // Each case casts obj to Message, so passing any other type throws ClassCastException
        // before any work is done.
        switch (this.kind) {
            // arg1 is copied unchanged into the response's result field, so the peer receives
            // exactly the status code posted by the sender.
            case 0: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffConnMgr);
                int status = message.arg1;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                HandoffBtAccessory handoffBtAccessory = handoffConnMgr.mBluetoothAccepterServer;
                // Without a Bluetooth accessory the response is dropped and only a warning is
                // logged; nothing is retried or queued.
                if (handoffBtAccessory != null) {
                    ConnWifiP2pSetupResponse connWifiP2pSetupResponse = new ConnWifiP2pSetupResponse();
                    connWifiP2pSetupResponse.result = status;
                    handoffBtAccessory.sendParcel(connWifiP2pSetupResponse);
                    return;
                }
                // The field appended here is always null on this path, so the warning always ends
                // with "null".
                StringBuilder builder = TextHelper.startBuilder("sendWifiP2pSetupResponse: mBluetoothAccepterServer ");
                builder.append(handoffConnMgr.mBluetoothAccepterServer);
                Log.w("HandoffConnMgr", builder.toString());
                return;
            }
            // Starts an "STS_SESSION" on the security transport channel for the currently
            // connected Bluetooth address.
            case 1: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                if (handoffConnMgr.mSecurityTransChannel != null) {
                    HiChainPcAdapter.getInstance().startSession(handoffConnMgr.mSecurityTransChannel, handoffConnMgr.mConnectedBtAddress, "STS_SESSION", false);
                    return;
                }
                // If the channel is missing, no session starts and authentication is reported as
                // failed with -106 for that address, so callers still get a result.
                Log.e("HandoffConnMgr", "mSecurityVerificationTransportChannel is null !");
                handoffConnMgr.onAuthenResult(handoffConnMgr.mConnectedBtAddress, -106);
                return;
            }
            case 2: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffConnMgr);
                // arg1 is the config type passed straight to setPeerCfgInfo along with the byte
                // payload.
                TextHelper.logDebugBuilderInt(new StringBuilder().append("handlePeerWifCfgNotice, cfgType:"), message.arg1, "HandoffConnMgr");
                Object payload = message.obj;
                // A payload that is not a byte array is silently ignored; only an explicit -1 from
                // setPeerCfgInfo is logged as an error, and no failure is reported onward.
                if ((payload instanceof byte[]) && WifiP2pHandoffManager.setPeerCfgInfo(handoffConnMgr.mContext, message.arg1, (byte[]) payload) == -1) {
                    Log.e("HandoffConnMgr", "setPeerWifiCfgInfo fail");
                    return;
                }
                return;
            }
            case 3: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffConnMgr);
                LogUtils.logInfo("HandoffConnMgr", "handleSelfWifiCfgChange");
                // All three conditions must hold: the static connected flag, a live Bluetooth
                // accessory and a byte-array payload; otherwise the change is dropped without
                // logging.
                if (HandoffConnMgr.sIsHandoffConnected && handoffConnMgr.mBluetoothAccepterServer != null && (message.obj instanceof byte[])) {
                    BinaryPayloadMessage binaryPayloadMessage = new BinaryPayloadMessage();
                    binaryPayloadMessage.pages = CommUtils.getWifiChannel(handoffConnMgr.mContext);
                    // This change notification sets duration to 2, while the notification sent
                    // after successful authentication in case 5 sets 1.
                    binaryPayloadMessage.duration = 2;
                    binaryPayloadMessage.thumbnail = (byte[]) message.obj;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "), binaryPayloadMessage.pages, "HandoffConnMgr");
                    handoffConnMgr.mBluetoothAccepterServer.sendWifiConnectionInfo(binaryPayloadMessage);
                    return;
                }
                return;
            }
            case 4: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffConnMgr);
                int errorCode = message.arg1;
                Object payload = message.obj;
                // A payload of any other type, or null, is treated as no device, and the address
                // falls back to the empty string.
                ClipTransferInfo clipTransferInfo = payload instanceof ClipTransferInfo ? (ClipTransferInfo) payload : null;
                String address = clipTransferInfo != null ? clipTransferInfo.data : "";
                CommUtils.maskBtAddress(address);
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                // The end time is stamped before connectFailed runs, so the report reflects when
                // the failure message was handled.
                HandoffBdReport.getConnectionEntry().connEndTime = System.currentTimeMillis();
                // Any nonzero code is replaced by -106 and zero passes through as 0; for example,
                // arg1 7 calls connectFailed(address, -106).
                handoffConnMgr.connectFailed(address, errorCode != 0 ? -106 : errorCode);
                if (clipTransferInfo == null) {
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    return;
                } else {
                    CommUtils.maskBtAddress(clipTransferInfo.data);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    return;
                }
            }
            case 5: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                // Queued messages with what 64 on the connection handler are removed first, so
                // they cannot act after this authentication result is handled.
                Handler handler = handoffConnMgr.mConnHandler;
                if (handler != null) {
                    handler.removeMessages(64);
                }
                // arg1 is the authentication result, where 0 means success; every other value
                // takes the failure path below.
                int authResult = message.arg1;
                Object payload = message.obj;
                ClipTransferInfo clipTransferInfo = payload instanceof ClipTransferInfo ? (ClipTransferInfo) payload : null;
                String address = clipTransferInfo != null ? clipTransferInfo.data : "";
                CommUtils.maskBtAddress(address);
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                int pairType = handoffConnMgr.mPairType;
                // Both synchronized blocks use this lock; the nested synchronized sections
                // re-enter a monitor the thread already holds, which Java allows without deadlock.
                Object lock = HandoffBdReport.fallbackLock;
                synchronized (lock) {
                    PairResultEntry pairResultEntry = null;
                    synchronized (lock) {
                        // The pair-result entry is created lazily, so a fresh one exists for every
                        // authentication result even after the previous one was reported and
                        // cleared.
                        if (HandoffBdReport.reporter == null) {
                            synchronized (lock) {
                                HandoffBdReport.reporter = new PairResultEntry();
                            }
                        }
                        pairResultEntry = HandoffBdReport.reporter;
                    }
                    if (pairResultEntry != null) {
                        // Pair type maps to pair code as 1→2, 3→0, 4→1, 5→3, 6→4, and anything
                        // else to -1; for example, pair type 2 gives -1.
                        if (pairType == 1) {
                            pairResultEntry.pairCode = 2;
                        } else if (pairType == 3) {
                            pairResultEntry.pairCode = 0;
                        } else if (pairType == 4) {
                            pairResultEntry.pairCode = 1;
                        } else if (pairType == 5) {
                            pairResultEntry.pairCode = 3;
                        } else if (pairType != 6) {
                            pairResultEntry.pairCode = -1;
                        } else {
                            pairResultEntry.pairCode = 4;
                        }
                    }
                }
                // The second block records the auth result as the pair reason, posts the entry to
                // the report handler as message 13, then clears the static reference.
                synchronized (lock) {
                    PairResultEntry pairResultEntry = HandoffBdReport.reporter;
                    if (pairResultEntry != null) {
                        pairResultEntry.pairReason = authResult;
                        BdReporter bdReporter = BdReporter.getInstance();
                        PairResultEntry pendingEntry = HandoffBdReport.reporter;
                        Objects.requireNonNull(bdReporter);
                        if (pendingEntry == null) {
                            Log.e("Handoff-BDReporter", "ChannelEntry entry null");
                        } else {
                            // If the report handler has not been set up yet, it is initialised
                            // here so the post below has a target.
                            if (BdReporter.reportHandler == null) {
                                Log.e("Handoff-BDReporter", "ChannelEntry sReportHandler is null");
                                BdReporter.initReportHandler();
                            }
                            BdReporter.reportHandler.obtainMessage(13, pendingEntry).sendToTarget();
                        }
                        // Clearing the reference after posting hands the entry to the report
                        // handler and forces the next result to build a new entry.
                        HandoffBdReport.reporter = null;
                    }
                }
                // A missing device is only logged; onAuthenResult still runs with the empty-string
                // address.
                if (clipTransferInfo == null) {
                    Log.w("HandoffConnMgr", "authDevice is null ~~~~~~~~~~~~~~~~~ ");
                }
                handoffConnMgr.onAuthenResult(address, authResult);
                // On failure the remote package is taken from the connected address and a pair
                // failure is reported with the fixed code -106, whatever the actual result was.
                if (authResult != 0) {
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    HandoffBdReport.setRemotePackage(handoffConnMgr.mConnectedBtAddress);
                    HandoffBdReport.reportConnectionAuthPairFail(-106, false);
                } else {
                    // On success, auth end and finish times, the NC DFX "AUTH" end event,
                    // authResult 1 and phone connection statistics are recorded before the channel
                    // is set up.
                    HandoffBdReport.getConnectionEntry().authEndTime = System.currentTimeMillis();
                    HandoffBdReport.getConnectionEntry().authFinishTime = System.currentTimeMillis();
                    NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "AUTH", "end");
                    HandoffBdReport.getConnectionEntry().authResult = 1;
                    DfxReporter.getInstance().reportPhoneConnectionStatistics(2);
                    handoffConnMgr.remoteDeviceType = HandoffManager.getInstance().getRemotePairedDevicesType(handoffConnMgr.mContext);
                    // Setup continues only if the remote device type is known (not -1) or the pair
                    // type is 5, which takes the USB branch below; otherwise the invalid type is
                    // logged and no command channel is built.
                    if (handoffConnMgr.remoteDeviceType != -1 || handoffConnMgr.mPairType == 5) {
                        if (handoffConnMgr.mSecurityTransChannel != null) {
                            int deviceType = handoffConnMgr.remoteDeviceType;
                            // For remote type 2 the Wi-Fi receiver is unregistered before
                            // registering again, so it is never registered twice.
                            if (deviceType == 2) {
                                LogUtils.logInfo("HandoffConnMgr", "initWifiReceiver");
                                SysStateManager.getInstance().unregisterWifiReceiver(handoffConnMgr.mContext);
                                SysStateManager.getInstance().registerWifiReceiver(handoffConnMgr.mContext);
                            }
                            HandoffChannel handoffChannel = handoffConnMgr.mSecurityTransChannel;
                            // An existing Wi-Fi P2P connection is closed before the security
                            // channel is adopted as the command channel.
                            if (handoffConnMgr.mIsWifiP2pConnected) {
                                handoffConnMgr.handleWifiClose(false, -1);
                            }
                            handoffConnMgr.mCmdTransChannel = handoffChannel;
                            handoffConnMgr.onCmdChannelConnected(3, handoffChannel);
                            LogUtils.logInfo("HandoffConnMgr", "notifyPhoneSuportWifiChannelInfo...");
                            if (handoffConnMgr.mBluetoothAccepterServer != null) {
                                // Secondary holds the available P2P channels for the 2.4 GHz band
                                // and primary those for 5 GHz; they are sent only if the accessory
                                // has a model channel.
                                IndexPair indexPair = new IndexPair();
                                indexPair.secondary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi24GhzBand());
                                indexPair.primary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi5GhzBand());
                                HandoffBtAccessory handoffBtAccessory = handoffConnMgr.mBluetoothAccepterServer;
                                Objects.requireNonNull(handoffBtAccessory);
                                LogUtils.checkModuleLoggable("HandoffBtAcc");
                                ModelChannel modelChannel = handoffBtAccessory.channel;
                                if (modelChannel != null) {
                                    modelChannel.send(indexPair);
                                }
                            }
                            handoffConnMgr.sendResponse(EmuiUtils.getDeviceName(handoffConnMgr.mContext));
                            // When PadCommonUtils.isTypeTwoOrEight accepts the remote type, the
                            // pending flag is cleared and this device's config is sent with
                            // duration 1; otherwise connection info is sent only while Wi-Fi is
                            // connected.
                            if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(handoffConnMgr.mContext))) {
                                handoffConnMgr.selfWifiCfgPending = false;
                                LogUtils.logInfo("HandoffConnMgr", "notifySelfWifiCfgInfo... ");
                                if (HandoffConnMgr.sIsHandoffConnected && handoffConnMgr.mBluetoothAccepterServer != null) {
                                    BinaryPayloadMessage binaryPayloadMessage = new BinaryPayloadMessage();
                                    binaryPayloadMessage.pages = CommUtils.getWifiChannel(handoffConnMgr.mContext);
                                    binaryPayloadMessage.duration = 1;
                                    binaryPayloadMessage.thumbnail = WifiP2pHandoffManager.querySelfWifiCfgInfo(handoffConnMgr.mContext, 1);
                                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "), binaryPayloadMessage.pages, "HandoffConnMgr");
                                    handoffConnMgr.mBluetoothAccepterServer.sendWifiConnectionInfo(binaryPayloadMessage);
                                }
                            } else if (CommUtils.getIsWifiConnected(handoffConnMgr.mContext)) {
                                handoffConnMgr.notifyWifiConnectionInfo();
                            }
                            // For non-USB pairing, unless stopImmediately is set, the remote side
                            // is told Wi-Fi is disconnected according to the continuity state
                            // checked below.
                            if (handoffConnMgr.mPairType != 5) {
                                if (!handoffConnMgr.stopImmediately) {
                                    ContinuityManager continuityManager = ContinuityManager.getInstance();
                                    // Disconnect unless continuity is active for a non-video business,
                                    // or for a peer of that device type that has capability 0x40000.
                                    if (!((continuityManager.connected && continuityManager.businessType != BusinessType.VIDEO)
                                            || (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(continuityManager.context))
                                            && continuityManager.connected
                                            && AppLogger.isFeatureEnabled(0, 262144L, HandoffManager.getInstance().getRemotePairedDevicesType(continuityManager.context))))) {
                                        handoffConnMgr.notifyRemoteWifiDisconnected();
                                    }
                                }
                            } else {
                                LogUtils.logInfo("HandoffConnMgr", "buildHandoffCmdChannel connect usb success");
                                // In USB pairing without a USB accepter, nothing further is set up
                                // and only an info line is logged.
                                if (handoffConnMgr.mUsbAccepter != null) {
                                    if (handoffConnMgr.mBluetoothAccepterServer != null) {
                                        handoffConnMgr.mBluetoothAccepterServer.sendWifiP2pSetupCommand(1, null);
                                    } else {
                                        Log.w("HandoffConnMgr", "startWifiP2pSetup: mBluetoothAccepterServer is null");
                                    }
                                    // The USB host becomes the data path address, and a new
                                    // accepter is started on it, with DataChannelConnectListener
                                    // observing incoming data channels.
                                    String usbAddress = handoffConnMgr.mUsbAccepter.host;
                                    handoffConnMgr.mDataPathAddr = usbAddress;
                                    UsbAccepter usbAccepter = new UsbAccepter(usbAddress);
                                    usbAccepter.setObserver(new DataChannelConnectListener(handoffConnMgr));
                                    usbAccepter.startAccept();
                                    // The port is read after startAccept and sent to the peer with
                                    // x set to 0, so the peer can connect to the listening
                                    // accepter.
                                    TwoIntMessage twoIntMessage = new TwoIntMessage();
                                    twoIntMessage.x = 0;
                                    twoIntMessage.y = usbAccepter.port;
                                    HandoffBtAccessory handoffBtAccessory = handoffConnMgr.mBluetoothAccepterServer;
                                    if (handoffBtAccessory != null) {
                                        handoffBtAccessory.sendParcel(twoIntMessage);
                                    }
                                    // The data path is reported as connected with type 4 right
                                    // after the port is sent, without waiting for the peer to
                                    // connect.
                                    handoffConnMgr.onDataPathConnected(4);
                                } else {
                                    LogUtils.logInfo("HandoffConnMgr", "buildHandoffCmdChannel mUsbAccepter is null");
                                }
                            }
                            // Once the channel has been handed to mCmdTransChannel, the security
                            // field is cleared so it is not reused for a later session.
                            handoffConnMgr.mSecurityTransChannel = null;
                        } else {
                            Log.e("HandoffConnMgr", "SEC_AUTHENTICATION_RESULT error: null mSecurityVerificationTransportChannel");
                        }
                    } else {
                        StringBuilder builder = TextHelper.startBuilder("mRemoteDeviceType is invalid:");
                        builder.append(handoffConnMgr.remoteDeviceType);
                        Log.e("HandoffConnMgr", builder.toString());
                    }
                }
                // DFX reporting is turned off at the end of every authentication result, whether
                // it succeeded or failed.
                DfxReporter.getInstance().enabled = false;
                return;
            }
            default: {
                HandoffConnMgr handoffConnMgr = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffConnMgr);
                Object payload = message.obj;
                String address;
                // A String payload is taken as the device address; anything else, including null,
                // becomes the empty string.
                if (payload instanceof String) {
                    address = (String) payload;
                } else {
                    address = "";
                }
                StringBuilder builder = TextHelper.startBuilder("handle SEC_AUTHEN_TIMEOUT ");
                builder.append(CommUtils.maskBtAddress(address));
                Log.w("HandoffConnMgr", builder.toString());
                // A timeout is reported to onAuthenResult as result -15 for that address.
                handoffConnMgr.onAuthenResult(address, -15);
                return;
            }
        }
    }

    /**
     * The kind is fixed here; the same manager may be shared by several handlers with different
     * kinds.
     */
    public HandoffMessageHandler(HandoffConnMgr handoffConnMgr, int kind) {
        this.kind = kind;
        this.manager = handoffConnMgr;
    }
}
