/*
 * Singleton that holds the pad-side state of a PC-pad connection and turns PC commands and
 * connection events into service messages, activity starts and outgoing channel messages. The
 * state includes the closed, connecting and garnetor flags, the account type, the pair state, the
 * bulk channel and the listener list. BootstrapChannelServer calls setClosedFlagByPcCmd and
 * startAssistApp, and values set here (accountType, remotePairState, usbConnectRemoteDeviceName)
 * are copied into the intent that startAssistApp builds. Service messages depend on serviceHandler
 * being set; until then sendServiceMessage does nothing. initDistributedFileManager and
 * releaseResources form a pair that both key off the distributed file manager's initialized flag.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;

import handoff8.ActionConsumer;
import handoff.auth2.PinDeviceAuth;
import app.handoff15.HandoffManager;
import handoff4.ChannelConfig;
import handoff4.CollaborationFeatureMask;
import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;
import handoff.distributedfile.ChannelSessionCallback;
import handoff.distributedfile.DistributedFileChannelManager;
import handoff.distributedfile.DistributedFileManager;
import handoff11.HicomApi;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import app.handoff.message.ExtraMessageFactory;
import app.handoff.message.IntCodeMessage;
import app.handoff.message.ServiceStartRequest;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff.model.PairDevice;
import state.ConnectionText;
import app.session.SessionServerManager;
import handoff.HandoffDeviceBase;
import handoff.protocol.MessageFactory;
import app.handoff.message.PcPadConnectStopRequest;
import stream.ByteChannel;
import stream.ControlChannel;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import protocol.LongStringIntMessage;
import protocol.ProgressInfo;
import util.CommUtils;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.LogUtils;

import com.huawei.distributed.file.DFSPCAssistantHelper;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.model.StartReason;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class PcPadConnManager {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile PcPadConnManager mSelf;

    /**
     * Starts at 2; compareSgi overwrites it with -1, 1 or 2, and startAssistApp sends it as the
     * "accountType" extra.
     */
    public int accountType = 2;
    /**
     * Written only by setClosedFlagByPcCmd and read through isClosed.
     */
    public AtomicBoolean closedFlag = new AtomicBoolean(false);
    public AtomicBoolean connectingFlag = new AtomicBoolean(false);
    public AtomicBoolean garnetorConnectedFlag = new AtomicBoolean(false);
    /**
     * Set to true by BootstrapChannelServer when a tag 1537 message carries result 1.
     */
    public AtomicBoolean m2_4GConnectCodeFlag = new AtomicBoolean(false);
    public AtomicBoolean cmdChannelOpenFinish = new AtomicBoolean(false);
    public AtomicBoolean waitingUsbConfirm = new AtomicBoolean(false);
    public PinDeviceAuth mConnectNotifier;
    public PcPadWifiStateListener mDistributedFileManagerSessionAcceptor;
    public HandoffChannel mBulkChannel = null;
    /**
     * The list is synchronized, but addListener, removeListener and notifyListeners also lock on
     * it so that the check-then-add and the iteration are atomic.
     */
    public final List<ChannelDataListener> mListeners = TextHelper.synchronizedArrayList();
    /**
     * While this is null, sendServiceMessage drops every message.
     */
    public OnehopAssistantService.ServiceHandler serviceHandler;
    /**
     * Set to 2 by BootstrapChannelServer for a reconnect start; passed on in the "remotePairState"
     * intent extra.
     */
    public int remotePairState;
    public String usbConnectRemoteDeviceName;

    /**
     * Two independent checks run here. A channel classed as 2.4 GHz on a Hisi chip shows the
     * invalid-channel tip, unless USB is connected. A channel of -1, or one classed as 5 GHz,
     * sends the cancel notification. A value of -1 therefore always reaches the second message.
     */
    public static void notifyWifiChannelChange(PcPadConnManager pcPadConnManager, int wifiChannel) {
        LogUtils.logInfo("handoff-PcPadConnManager", "notifyOfWifiChannelChange wifiChannel : " + wifiChannel);
        if (CommUtils.isHisiConnectivityChip() && CommUtils.isWifi24GhzChannel(wifiChannel)) {
            LogUtils.logInfo("handoff-PcPadConnManager", "sink connect 4G wifi");
            if (!HandoffSinkConnManager.getInstance().usbConnected) {
                pcPadConnManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_SHOW_WIFI_CHANNEL_INVALID_TIP_DIALOG, null);
            }
        }
        if (wifiChannel == -1 || CommUtils.isWifi5GhzChannel(wifiChannel)) {
            pcPadConnManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_CANCEL_CONNECT_5G_WIFI_NOTIFICATION, null);
        }
    }

    public static void onBrSessionClosed(PcPadConnManager pcPadConnManager) {
        LogUtils.logInfo("handoff-PcPadConnManager", "on pc pad br session closed");
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            // Message 7 with both args 0 goes to the connection handler; if that handler is null,
            // the event is lost.
            connHandler.sendMessage(connHandler.obtainMessage(7, 0, 0, null));
        }
    }

    /**
     * Double-checked locking: the lock is taken only on the first calls, while mSelf is still
     * null.
     */
    public static PcPadConnManager getInstance() {
        if (mSelf == null) {
            synchronized (PcPadConnManager.class) {
                if (mSelf == null) {
                    mSelf = new PcPadConnManager();
                }
            }
        }
        return mSelf;
    }

    /**
     * Synchronized, so the check and the clear of garnetorConnectedFlag are not interleaved. The
     * disconnect message is sent at most once per time the flag was set.
     */
    public final synchronized void disconnectGarnetorIfConnected() {
        if (garnetorConnectedFlag.get()) {
            getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_GARNETOR_DISCONNECT_PC, null);
            garnetorConnectedFlag.set(false);
        }
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener added twice is notified only once.
     */
    public final void addListener(ChannelDataListener channelDataListener) {
        synchronized (mListeners) {
            if (!mListeners.contains(channelDataListener)) {
                mListeners.add(channelDataListener);
            }
        }
    }

    /**
     * Does nothing unless feature bit 64 is supported. A null context only logs and leaves
     * initialized false, so releaseResources later skips the teardown.
     */
    public final void initDistributedFileManager() {
        if (CollaborationFeatureMask.isFeatureSupported(64L)) {
            DistributedFileManager manager = DistributedFileManager.Holder.instance;
            Context context = OneHopApplication.themeContext;
            if (context == null) {
                Log.e("handoff-hmdfs-DistributedFileManager", "context is null.");
            } else {
                LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "DistributedFileManager init...");
                manager.packageName = context.getPackageName();
                // Session mode opens a server session for the file manager; otherwise the manager
                // follows Wi-Fi state through a callback. releaseResources undoes whichever branch
                // pcPadSessionMode selects.
                if (!HandoffSinkConnManager.getInstance().pcPadSessionMode) {
                    SysStateManager.getInstance().addWifiCallback(manager.sessionListener);
                } else {
                    LogUtils.logInfo("handoff-hmdfs-DistributedFileManager",
                            "create pc pad distributed file manager session accept");
                    SessionServerManager.createServerSession(new ChannelConfig(HandoffSinkConnManager.getInstance().remoteDeviceId,
                            "com.huawei.pcassistant.distributed-file-manager-session", ChannelType.DEFAULT_CHANNEL,
                            new int[]{3}), new ChannelSessionCallback(manager));
                }
                HandoffSinkConnManager.getInstance().registerCmdChannelStateReceiver(manager.cmdChannelListener);
                // A new thread is started on each call; releaseResources stops it by quitting its
                // looper.
                HandlerThread thread = new HandlerThread("HandoffDistributedFileThread");
                thread.start();
                DistributedFileManager.MessageHandler fileHandler = manager.messageHandler = manager.new MessageHandler(thread.getLooper());
                DistributedFileChannelManager channelManager = manager.channelManager;
                // The handler is assigned while holding the channelManager's monitor.
                synchronized (channelManager) {
                    channelManager.handler = fileHandler;
                }
                manager.helper = new DFSPCAssistantHelper(context);
                // Set last, so the manager counts as initialized only after every step above has
                // completed.
                manager.initialized = true;
            }
        }
    }

    /**
     * The feature block is undone only if initialized is true. Its branch is picked by
     * pcPadSessionMode as it reads now, so it mirrors the init only while that flag is unchanged.
     */
    public final void releaseResources() {
        if (CollaborationFeatureMask.isFeatureSupported(64L)) {
            DistributedFileManager manager = DistributedFileManager.Holder.instance;
            if (!manager.initialized) {
                LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "DistributedFileManager no need deinit");
            } else {
                LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "DistributedFileManager deinit...");
                if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
                    manager.udid = null;
                    SessionServerManager.removeManager("com.huawei.pcassistant.distributed-file-manager-session");
                } else {
                    SysStateManager.getInstance().removeWifiCallback(manager.sessionListener);
                }
                HandoffSinkConnManager.getInstance().unregisterCmdChannelStateReceiver(manager.cmdChannelListener);
                // quitSafely lets messages that are already due finish before the file thread's
                // looper stops.
                manager.messageHandler.getLooper().quitSafely();
                manager.channelManager.stop();
                manager.sessionKey = null;
                manager.initialized = false;
            }
        }
        // The steps from here on run whether or not feature 64 is supported.
        closeBulkChannel();
        RadarTableManager.InstanceHolder.INSTANCE.failRadarTable();
        if (mDistributedFileManagerSessionAcceptor != null) {
            SysStateManager.getInstance().wifiP2pListener = null;
            mDistributedFileManagerSessionAcceptor = null;
        }
        // In session mode, the business and connect session managers are removed, pending message
        // 38 is dropped and the connect notifier is deinitialised.
        if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
            SessionServerManager.removeManager("com.huawei.pcassistant.pc-pad-business-channel");
            SessionServerManager.removeManager("com.huawei.pcassistant.pc-connect-channel");
            Handler connHandler = HandoffSinkConnManager.getConnHandler();
            if (connHandler != null) {
                connHandler.removeMessages(38);
            }
            PinDeviceAuth connectNotifier = this.mConnectNotifier;
            if (connectNotifier != null) {
                connectNotifier.deinit();
            }
        }
    }

    /**
     * The reference is cleared even when the channel is not a ControlChannel and nothing gets
     * closed, so a second call does nothing.
     */
    public final void closeBulkChannel() {
        if (mBulkChannel != null) {
            LogUtils.logInfo("handoff-PcPadConnManager", "close bulk channel");
            ByteChannel byteChannel = mBulkChannel.channel;
            if (byteChannel instanceof ControlChannel) {
                ((ControlChannel) byteChannel).close();
            } else {
                Log.e("handoff-PcPadConnManager", "unknown channel type");
            }
            mBulkChannel = null;
        }
    }

    public final void removeListener(ChannelDataListener channelDataListener) {
        synchronized (mListeners) {
            mListeners.remove(channelDataListener);
        }
    }

    public final boolean isClosed() {
        return closedFlag.get();
    }

    /**
     * Example: with USB connected and no garnetor request of connectType 1, the result is
     * "pcPadUsb".
     */
    public final String getPcPadType() {
        PairDevice pairDevice = GarnetorDeviceStateManager.getInstance().connectRequest;
        // Priority order: a garnetor request with connectType 1 wins, then a USB link, then
        // wireless.
        if ((pairDevice != null && pairDevice.connectType == 1 ? 1 : 0) != 0) {
            return "pcPadGarnetor";
        }
        if (HandoffSinkConnManager.getInstance().usbConnected) {
            return "pcPadUsb";
        }
        return "pcPadWireless";
    }

    public final void notifyListeners(HandoffChannel channel) {
        synchronized (this.mListeners) {
            // Callbacks run while the list lock is held, so a listener must not add or remove
            // listeners from onChannelData. Doing so changes the list during the for-each and
            // throws ConcurrentModificationException.
            for (ChannelDataListener channelDataListener : this.mListeners) {
                if (channelDataListener != null) {
                    channelDataListener.onChannelData(channel);
                }
            }
        }
    }

    public final void handleUsbChoice(String str) {
        boolean hwLogEnabled;
        // A null choice throws NullPointerException, because switch on a String calls hashCode.
        // Unknown strings only log a warning.
        switch (str) {
            case "cancel_usb_connect": {
                ConnectNotifyStateMachine stateMachine = ConnectNotifyStateMachine.getInstance();
                LogUtils.logInfo("handoff-ConnectNotifyStateMachine", "notifyDisconnectFenneTraDevice");
                stateMachine.notifyPadConnection(new Intent("com.huawei.iconnect.ACTION_CANCEL_CONNECT"),
                        stateMachine.usbDeviceInfo);
                return;
            }
            case "confirm_usb_connect": {
                ConnectNotifyStateMachine stateMachine = ConnectNotifyStateMachine.getInstance();
                LogUtils.logInfo("handoff-ConnectNotifyStateMachine", "notifyConnectFenneTraDevice");
                stateMachine.notifyPadConnection(new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE"),
                        stateMachine.usbDeviceInfo);
                return;
            }
            default:
                hwLogEnabled = LogUtils.hwLogEnabled;
                Log.w("handoff-PcPadConnManager", "unknown choice");
        }
    }

    public final void sendHandshake(HandoffChannel handoffChannel) {
        if (handoffChannel == null) {
            Log.e("handoff-PcPadConnManager", "channel is null");
            return;
        }
        // The handshake uses ExtraMessageFactory with a clone of the shared ping frame.
        // sendDisconnectCommand uses MessageFactory and the ack frame instead.
        ModelChannel buildChannelTransport = HandoffConnMgr.buildChannelTransport(handoffChannel,
                ExtraMessageFactory.instance, HicomApi.pingFrame.clone());
        IntCodeMessage message = new IntCodeMessage();
        message.code = 7;
        // The write is posted to the thread pool rather than done inline; the transport is
        // detached right after posting.
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(buildChannelTransport, message);
        buildChannelTransport.detach();
    }

    /**
     * Tells the PC over the given channel that the pad ends the connection. Nothing is sent for a
     * null channel.
     */
    public final void sendDisconnectCommand(HandoffChannel handoffChannel) {
        if (handoffChannel == null) {
            Log.e("handoff-PcPadConnManager", "sendDisconnectCommand channel is null");
            return;
        }
        ModelChannel transport = HandoffConnMgr.buildChannelTransport(handoffChannel,
                MessageFactory.INSTANCE, HicomApi.getAckFrame());
        PcPadConnectStopRequest request = new PcPadConnectStopRequest();
        request.controlCode = 2;
        request.devType = 2;
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(transport, request);
        // Like sendHandshake, the transport is detached straight after the write is posted.
        transport.detach();
    }

    public final <T> void sendServiceMessage(OnehopSdkServiceMessage message, T data) {
        // ActionConsumer receives the message, the data and 2; Optional.ofNullable skips it
        // entirely when serviceHandler is null.
        Optional.ofNullable(serviceHandler).ifPresent(new ActionConsumer(message, data, 2));
    }

    public final void sendSecurityVerified() {
        sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_SECURITY_VERIFIED, null);
    }

    /**
     * Sends the pad's RSA public key to the PC over the command connector, encrypted under the
     * session key set when the BR session opened (IV hex first), in the key response the PC
     * decrypts (tag 642, code 0). Nothing is sent without a connector or a session key.
     */
    public final void sendCentralPointIKEventPublicKeyMsg() {
        HandoffSecConnectorClient client = HandoffSinkConnManager.getInstance().secConnectorClient;
        String sessionKeyHex = HandoffSecurity.sessionKey;
        if (client == null || client.channel == null || sessionKeyHex == null) {
            Log.e("handoff-PcPadConnManager", "sendPublicKeyMsg connector or session key is null");
            return;
        }
        // The RSA key pair has to exist before encryption; failing to create it stops the send.
        if (!HandoffKeyStore.ensureRsaKeyPair()) {
            Log.e("handoff-PcPadConnManager", "sendPublicKeyMsg generate rsa key pair error");
            return;
        }
        String encodedPublicKey = HandoffKeyStore.encryptSessionKey(
                HandoffSecurity.hexToBytes(sessionKeyHex, sessionKeyHex.length()));
        if (encodedPublicKey == null) {
            Log.e("handoff-PcPadConnManager", "sendPublicKeyMsg encrypt public key error");
            return;
        }
        ProgressInfo publicKeyMsg = new ProgressInfo();
        publicKeyMsg.code = 0;
        publicKeyMsg.message = encodedPublicKey;
        client.channel.send(publicKeyMsg);
        LogUtils.logInfo("handoff-PcPadConnManager", "send public key msg");
    }

    /**
     * Asks the PC for the passcode of the key exchange: the pad's BR address (packed in the long
     * field) and name go out in tag 4097; the PC answers with the same tag carrying the passcode,
     * which HandoffSecConnectorClient stores in HandoffSecurity.password.
     */
    public final void sendPasscodeRequestMsg() {
        HandoffSecConnectorClient client = HandoffSinkConnManager.getInstance().secConnectorClient;
        if (client == null || client.channel == null) {
            Log.e("handoff-PcPadConnManager", "sendPasscodeRequestMsg connector is null");
            return;
        }
        LongStringIntMessage passcodeRequest = new LongStringIntMessage();
        // The local Bluetooth MAC is converted to a long by strMacToLong and carried in the
        // message's timestamp field.
        passcodeRequest.timestamp = CommUtils.strMacToLong(CommUtils.getLocalBtMac(OneHopApplication.themeContext));
        BluetoothAdapter adapter = client.bluetoothAdapter;
        // A null adapter sends an empty name rather than skipping the request.
        passcodeRequest.name = adapter != null ? adapter.getName() : "";
        client.channel.send(passcodeRequest);
        LogUtils.logInfo("handoff-PcPadConnManager", "send passcode request msg");
    }

    /**
     * Posts to serviceHandler directly with the message code and a JSON string such as
     * {"is2_4G":true}, instead of going through sendServiceMessage. With a null handler, nothing
     * is sent.
     */
    public final void sendP2pSuccess() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("is2_4G", HandoffSinkP2pConnManager.getInstance().is24G);
            Handler handler = serviceHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        OnehopSdkServiceMessage.MESSAGE_WIFIP2P_CONNECT_SUCCESS.getMsgCode(),
                        jSONObject.toString()));
            }
        } catch (JSONException e) {
            Log.e("handoff-PcPadConnManager", "sendP2pSuccessToPad JSONException");
        }
    }

    /**
     * Any JSONException while building the object aborts the whole send, so the service never gets
     * a partial value.
     */
    public final void sendSgiValue() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("padSgiForPcPad", CollaborationFeatureMask.getFeatureMask());
            jSONObject.put("pcSgiForPcPad", CollaborationFeatureMask.supportedFeatures);
            jSONObject.put("isConnectByUsb", HandoffSinkConnManager.getInstance().usbConnected);
            jSONObject.put("btname",
                    HandoffManager.getInstance().getRemotePairedDevicesName(OneHopApplication.themeContext));
        } catch (JSONException e) {
            Log.e("handoff-PcPadConnManager", "JSONException");
            return;
        }
        sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_SEND_SGI_VALUE, jSONObject.toString());
    }

    // -1 when neither side has an SGI, 1 when both match, 2 otherwise
    public final void compareSgi(byte[] peerSgi, byte[] localSgi) {
        // Examples: null and an empty array give -1; {1,2} and {1,2} give 1; null and {1} give 2,
        // because Arrays.equals is false when only one side is null.
        if ((peerSgi == null || peerSgi.length == 0) && (localSgi == null || localSgi.length == 0)) {
            accountType = -1;
        } else if (Arrays.equals(peerSgi, localSgi)) {
            accountType = 1;
        } else {
            accountType = 2;
        }
    }

    /**
     * Examples: tag 258 with cmd 1 sets the flag and cmd 0 clears it. Tag 514 with cmd 2 sets it
     * and resets report timing; any other cmd clears it. Other tags leave the flag unchanged.
     */
    public final void setClosedFlagByPcCmd(int tag, int cmd) {
        TextHelper.logDebugStringInt("set closed flag by pc cmd, cmd id: ", tag, "handoff-PcPadConnManager");
        switch (tag) {
            case 258:
                closedFlag.set(cmd == 1);
                return;
            case 514:
                closedFlag.set(cmd == 2);
                if (cmd == 2) {
                    BdReportUtil.resetTimeInfo();
                    return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * The PC asked to start the business after security verification: the assistant app starts
     * normally.
     */
    public final void handleBusinessStart() {
        LogUtils.logInfo("handoff-PcPadConnManager", "handle business start");
        ServiceStartRequest request = new ServiceStartRequest();
        request.ctrlCode = 0;
        request.startReason = StartReason.NORMAL.getId();
        // Mode 0 ends up in the "pc_pad_init_mode" extra; the branch taken inside depends on how
        // StartReason.NORMAL compares with INIT.
        startAssistApp(request, 0);
    }

    /**
     * Builds one intent carrying the request and the pad state as extras. An INIT start launches
     * the activity directly. Any other start may begin garnetor connecting, hands the intent to
     * the service as MESSAGE_START_AA_BUSINESS and, unless it is a reconnect, sets the overall
     * consume-time start.
     */
    public final void startAssistApp(ServiceStartRequest serviceStartRequest, int mode) {
        ContextThemeWrapper context = OneHopApplication.themeContext;
        HandoffDeviceBase sinkManager = GarnetorSinkManager.ManagerHolder.instance;
        ConnectionText pcInfo = ConnectionText.ConnectionTextHolder.INSTANCE;
        Intent putExtra = new Intent("com.huawei.associateassistant.PC_EXTERNED_SCREEN_WINDOW").setComponent(
                new ComponentName("com.huawei.associateassistant",
                        "com.huawei.associateassistant.MainActivity"))
                .putExtra("cmd", serviceStartRequest.ctrlCode)
                .putExtra("cmdReason", serviceStartRequest.startReason)
                .putExtra("cmdSubDeviceType", serviceStartRequest.subDeviceType)
                .putExtra("remotePairState", remotePairState)
                .putExtra("accountType", accountType)
                .putExtra("btname", HandoffManager.getInstance().getRemotePairedDevicesName(context))
                .putExtra("remoteBtAddr", sinkManager.brMac)
                .putExtra("localPadSn", (String) CommUtils.getHarmonyUdidOptional().orElse(""))
                .putExtra("pc_pad_init_mode", mode)
                .putExtra("usb_connect_remote_device_name", usbConnectRemoteDeviceName)
                .putExtra("pc_model_name", pcInfo.name)
                .putExtra("pc_manager_version", pcInfo.address)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TextHelper.logDebugBuilderInt(new StringBuilder().append(
                        "Going to start com.huawei.associateassistant, command(0-start,1-stop): ")
                        .append(serviceStartRequest.ctrlCode).append(
                                ", startReason(0-start,1-reconnect,2-init): "),
                serviceStartRequest.startReason,
                "handoff-PcPadConnManager");
        // Only the INIT path starts the activity from here; on other paths the intent travels in
        // the service message.
        if (serviceStartRequest.startReason == StartReason.INIT.getId()) {
            try {
                PadCommonUtils.startActivitySafely(context, putExtra);
            } catch (ActivityNotFoundException e) {
                Log.e("handoff-PcPadConnManager", "com.huawei.associateassistant.MainActivity is not exist");
            }
        } else {
            GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
            LogUtils.logInfo("handoff-SinkGarnetorDeviceStateManager", "mDeviceState:" + stateManager.state.get());
            int deviceState = stateManager.state.get();
            // device state 0, 3 or 6 allows garnetor connecting to start
            boolean garnetorIdle = deviceState == 0 || stateManager.state.get() == 3
                    || stateManager.state.get() == 6;
            // Garnetor connecting starts only when feature bit 128 is supported. Pending message 3
            // is cleared first.
            if (garnetorIdle && CollaborationFeatureMask.isFeatureSupported(128L)) {
                Handler garnetorHandler = GarnetorDeviceStateManager.getInstance().handler;
                if (garnetorHandler != null) {
                    garnetorHandler.removeMessages(3);
                }
                GarnetorDeviceStateManager.getInstance().startConnecting(sinkManager.brMac);
                LogUtils.logInfo("handoff-PcPadConnManager", "notify garnetor-connecting when bt kept connected");
            }
            // Sent whether or not garnetor connecting was started above.
            sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_START_AA_BUSINESS, putExtra);
            boolean reconnect = serviceStartRequest.startReason == StartReason.RECONNECT.getId();
            // The timing fields are written while holding the BdReportUtil class lock.
            synchronized (BdReportUtil.class) {
                if (!reconnect) {
                    PcPadConnectReportEntry.ConsumeTimeEnum physicalConnection =
                            PcPadConnectReportEntry.ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION;
                    // Start-time priority: the garnetor physical-connection start if positive,
                    // else now if pairing took time, else the P2P session-open start if positive,
                    // else now. Example: physical start 0, pair elapsed 0, session open 5000 gives
                    // ALL_CONSUME_TIME a start of 5000.
                    if (physicalConnection.getTimeInfo().startTime > 0L) {
                        PcPadConnectReportEntry.ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime =
                                physicalConnection.getTimeInfo().startTime;
                    } else if (PcPadConnectReportEntry.ConsumeTimeEnum.PAIR_TIME.getTimeInfo().getElapsed() > 0L) {
                        PcPadConnectReportEntry.ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime =
                                SystemClock.elapsedRealtime();
                    } else {
                        PcPadConnectReportEntry.ConsumeTimeEnum sessionOpen =
                                PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME;
                        if (sessionOpen.getTimeInfo().startTime > 0L) {
                            PcPadConnectReportEntry.ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime =
                                    sessionOpen.getTimeInfo().startTime;
                        } else {
                            PcPadConnectReportEntry.ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime =
                                    SystemClock.elapsedRealtime();
                        }
                    }
                } else {
                    // A reconnect leaves ALL_CONSUME_TIME untouched.
                    LogUtils.logInfo("handoff-BdReportUtil", "reconnect scene. get all-begin data form aa");
                }
            }
        }
    }
}
