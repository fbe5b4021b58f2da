/*
 * Holds the sink side's connection state in one lazily created singleton and moves a connection
 * through discovery, pairing, the command channel, Wi-Fi P2P and teardown. Bluetooth, USB and BLE
 * events reach it through listener objects and other managers. Work is posted as numbered messages
 * to ConnHandler, whose thread looks each id up in a fixed id-to-action table. On the pair channel
 * a HandoffSecConnectorClient, HiChain or PAKE pairing and the user's trust choice are handled.
 * setupCmdChannel then starts the Wi-Fi client and P2P setup, processP2pConnectSuccessMsg reports
 * the data path, and closeAllConnections returns the stage to IDLE. cancelUsbConnection,
 * closeAllConnections and setupCmdChannel use fields that init creates without checking them, so
 * init has to run first.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import channel.Channel;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import app.handoff11.AppLogger;
import handoff.betaclub.BetaClubManager;
import app.decision.DispatchTask;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import handoff.auth.ParcelReceiver;
import app.continuity.SinkContinuityManager;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.NcDfxReporter;
import handoff11.HicomApi;
import app.handoff17.HandoffSinkAdapter;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.BusinessStateListener;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import app.onehop.AppLifeManager;
import handoff10.BluetoothAccepter;
import handoff10.HandoffBtConnector;
import handoff10.BluetoothChannel;
import handoff10.UsbChannel;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.MessageFactory;
import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;
import protocol.MessageRegistryBeta;
import parcel.DfxReportMessage;
import app.handoff.message.PcPadConnectStopRequest;
import parcel.TrustChoiceMessage;
import handoff.pin.HandoffConnServer;
import handoff.trustcircle2.TrustCircleServer;
import handoff.trustcircle.TrustCirclePadAdapter;
import stream.ControlChannel;
import handoff7.SysStateManager;
import handoff8.HandoffRunnable;
import tasks.HiChainConnectTask;
import handoff8.HandoffActionConsumer;
import app.handoff12.HandoffConnMgr;
import app.handoff15.IConnectUtils;
import app.handoff15.UsbUtils;
import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.IpManager;
import util.LogUtils;
import util.PowerKitUtil;

import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance field is public, and the code here also writes other managers' fields directly.
 * Only the instance lock of the synchronized methods and the receiver lists' own locks coordinate
 * threads; volatile and atomic fields carry the rest.
 */
public final class HandoffSinkConnManager {
    private static final String TAG = "handoff Sink BtConnMgr";

    /**
     * Created on the first getInstance call. Being volatile lets other threads see the finished
     * object after the double-checked creation.
     */
    public static volatile HandoffSinkConnManager instance;

    /**
     * Reset to 0 by closeAllConnections; nothing in this class sets it to anything else.
     */
    public long connectTimestamp;

    /**
     * Replaced by startNegotiationConnServer, which stops the old one first, and stopped and
     * cleared by closeAllPairChannels. sendConnectStopRequest sends nothing while it is null.
     */
    public HandoffConnServer negotiationConnServer;

    /**
     * stopAsyncBtConnector stops and clears it together with pending message 23.
     */
    public volatile HandoffBtConnector asyncBtConnector;

    /**
     * init overwrites it only with a non-null context, so a later init(null) keeps the earlier
     * one.
     */
    public Context context;

    /**
     * Built once in init and given connHandler, so the advertising tasks posted by
     * startBleAdvertising and stopBleAdvertising run on the connection thread in the order they
     * were posted.
     */
    public HwIconnectBleAdvertisorControl bleAdvertisorControl;

    /**
     * Null until init; nothing in this class clears it, and init returns early once it is set, so
     * there is one handler thread for the life of the singleton.
     */
    public ConnHandler connHandler;

    /**
     * closeAllPairChannels stops and clears it; sendTrustChoice sends the user's choice through
     * its channel and sends nothing while it is null.
     */
    public HandoffSecConnectorClient secConnectorClient;

    /**
     * handleSecPairSuccess replaces it for each non-empty MAC after closing the old socket;
     * closeAllCmdChannels stops its async connect, closes it and clears it.
     */
    public HandoffBtConnector btPairChannelClient;

    /**
     * The MAC of the last handleSecPairSuccess call with a non-empty address. reconnect reuses it,
     * and the P2P success report sends it as remoteDeviceId when nearby is off.
     */
    public String remoteDeviceId;

    public SecAccepterClient secAccepterClient;

    /**
     * Created by setupCmdChannel on the command channel. sendDfxReport writes through it, and
     * closeAllCmdChannels stops it and also clears the recovery manager's btConnClient.
     */
    public HandoffWifiConnClient wifiConnClient;

    /**
     * startPadAcceptor stops the previous acceptor through closeListenSocket before replacing it,
     * so only one listens at a time.
     */
    public BluetoothAccepter btAccepter;

    /**
     * Target for the connect-failure, PIN activity and Wi-Fi-disabled messages; each sender skips
     * its message while this is null.
     */
    public OnehopAssistantService.ServiceHandler serviceHandler;

    /**
     * Set by startPairing only for a first, non-USB pairing; startPinActivity hands it to the PIN
     * activity, so it holds the PIN of the last such pairing.
     */
    public String localNameOrPin;

    /**
     * Read by setupCmdChannel, buildBootstrapChannel and the non-bulk branch of
     * sendDisconnectCommand.
     */
    public HandoffChannel cmdChannel;

    /**
     * The session channel of the phone-pad connection once it is opened.
     */
    public Channel sessionChannel;

    /**
     * From init. closeAllConnections and setupCmdChannel use it without a null check;
     * removeConnMessages, getLocalIp and getRemoteIp tolerate null.
     */
    public HandoffSinkP2pConnManager p2pConnManager;

    /**
     * Taken from the pair channel's remote address in onPairChannelConnected, or from
     * connectPcWithUsb when non-null. It is passed to command-channel receivers, HiChain pairing
     * and conflict message 1.
     */
    public String remoteMac;

    /**
     * When true, getLocalIp and getRemoteIp both return the USB server IP, startPairing uses the
     * stored pinCode, and closeAllConnections on isTypeC writes the cast setting and closes USB.
     */
    public boolean usbConnected;

    /**
     * closeAllConnections posts it at its end and does not clear it, so it runs after each close
     * that passes the IDLE check. While it is set, a failed USB connect also reports
     * MESSAGE_DISCONNECT_DONE.
     */
    public volatile Runnable connectCompleteTask;

    /**
     * closeAllPairChannels closes and clears it. onRawChannelConnected compares a new Bluetooth
     * channel's remote address with it, ignoring case, to reject a second channel to the same
     * device.
     */
    public ControlChannel pairBtChannel = null;

    /**
     * closeAllCmdChannels closes and clears it.
     */
    public ControlChannel cmdBtChannel = null;

    /**
     * Set by setupCmdChannel and cleared by onCmdChannelDisconnected. The P2P success path starts
     * the negotiation server on it, which only logs while it is null.
     */
    public HandoffChannel cmdTransChannel = null;

    /**
     * Notify loops hold the list's own lock while iterating, as a synchronized list needs for
     * iteration. registerCmdChannelStateReceiver skips entries already present, and null entries
     * are skipped when notifying.
     */
    public final List<CmdChannelReceiver> cmdChannelReceivers = TextHelper.synchronizedArrayList();

    /**
     * Each receiver's onComplete runs once per processP2pConnectSuccessMsg call that gets past the
     * IDLE check, including while the business continues.
     */
    public final List<CompletionCallback> dataPathStateReceivers = TextHelper.synchronizedArrayList();

    public DeviceInfoMessage deviceInfoMessage = new DeviceInfoMessage();

    /**
     * Set by onCmdChannelReady and cleared by closeAllCmdChannels; onCmdChannelConnected does not
     * set it.
     */
    public volatile boolean cmdConnected = false;

    /**
     * Starts at IDLE and moves to DISCOVER, USB_PHYSICAL_CONNECTING, PAIR, SECURITY_VERIFIED or
     * CONNECTED as events arrive. Only closeAllConnections sets it back to IDLE, and IDLE makes
     * closeAllConnections and processP2pConnectSuccessMsg return early.
     */
    public volatile ConnectionStage connectionStage = ConnectionStage.IDLE;

    /**
     * Set by startPinActivity. closeAllPairChannels clears it with compareAndSet, so when two
     * closes race the PIN activity is removed once.
     */
    public AtomicBoolean pinActivityShown = new AtomicBoolean(false);

    /**
     * Chooses the bulk channel over cmdChannel in sendDisconnectCommand.
     */
    public boolean bulkChannelMode = false;

    /**
     * closeAllConnections calls onBusinessDisconnected on it when present;
     * setConnectionCallback(null) leaves it empty.
     */
    public Optional<BusinessStateListener> garnetorConnectionListener = Optional.empty();

    /**
     * When nearbyEnabled is true, the P2P success report sends nearbyLocalId and nearbyRemoteId in
     * place of the Bluetooth addresses. closeAllConnections clears both ids and the flag.
     */
    public String nearbyRemoteId = null;
    public String nearbyLocalId = null;
    public AtomicInteger attemptCount = new AtomicInteger(0);
    public AtomicBoolean garnetorReady = new AtomicBoolean(false);
    public boolean nearbyEnabled = false;
    public boolean nearbyStarted = false;

    /**
     * Connection flags the other sink managers set and read. All start false.
     */
    public AtomicBoolean needTrustChoice = new AtomicBoolean(false);
    public volatile boolean secVerified = false;
    public volatile boolean isSdkConnect = false;
    public volatile boolean businessChannelOpen = false;
    public volatile boolean pcPadSessionMode = false;
    public volatile boolean syratecConnected = false;
    public volatile boolean coexistHotspot = false;
    public volatile boolean keepWifiScanPeriod = false;
    public volatile boolean isConnecting = false;

    /**
     * How the current phone-pad connect was started: true by BLE advertising, false through the
     * pad's Bluetooth acceptor. Sent to the assistant as connectMode 1 or 0.
     */
    public volatile boolean connectModeFlag = false;

    /**
     * Link options read by the transfer and drag-drop code. Nothing in this app turns them on, so
     * sockets close after each drag-drop send, the peer is not a triple device, channels use IPv4
     * only and privacy replies go through authentication.
     */
    public volatile boolean keepSocketAlive = false;
    public volatile boolean isTripleSupported = false;
    public volatile boolean ipv6Enabled = false;
    public volatile boolean skipAuth = false;

    /**
     * Elapsed time when the Bluetooth pair channel came up.
     */
    public long btConnectedTime;

    /**
     * How the PC-pad link was initiated (PcPadInitAssociateMode).
     */
    public AtomicInteger associateMode = new AtomicInteger(0);

    /**
     * Registered with SysStateManager by startPadAcceptor on each call that passes the device
     * check.
     */
    public BluetoothStateListener bluetoothStateListener = BluetoothStateListener.INSTANCE;

    /**
     * SinkConnectionEventListener kind 0. The other kinds used here are built on the spot: 1 for
     * the acceptor, 2 for the pair connect and 5 for the HiChain status callback.
     */
    public SinkConnectionEventListener eventListener = new SinkConnectionEventListener(this, 0);

    /**
     * Registered in setupCmdChannel and unregistered in closeAllConnections. Success becomes
     * message 19 on connHandler with the setup response as its object; failure and timeout both
     * send a Wi-Fi fail type with NcDfxReporter's last error code.
     */
    public HandoffSinkP2pConnManager.P2pConnectCallback p2pCallback =
            new HandoffSinkP2pConnManager.P2pConnectCallback() {

        @Override
        public final void onConnectSuccess(ConnWifiP2pSetupResponse response) {
            LogUtils.logInfo(TAG, "onP2pConnectSuccess");
            Handler handler = HandoffSinkConnManager.this.connHandler;
            // Before init there is no handler, so the success is dropped.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(19, response));
            }
        }

        @Override
        public final void onConnectFail() {
            LogUtils.logInfo(TAG, "onP2pConnectFail");
            PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_WIFI.getId(),
                    NcDfxReporter.lastErrorCode);
        }

        @Override
        public final void onDisconnect() {
            LogUtils.logInfo(TAG, "onRemoteDisconnect");
            // A P2P loss after setup is reported as an abnormal disconnect, and the service side
            // is then sent MESSAGE_WIFI_DISABLED when a handler is set.
            PhonePadSinkConnManager.SingletonHolder.instance.sendAbnormalDisconnectPoint("p2pAbnormalDisconnect",
                    FailInfo.FailType.FAIL_TYPE_WIFI.getId());
            Handler mHandler = HandoffSinkConnManager.this.serviceHandler;
            if (mHandler != null) {
                mHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_WIFI_DISABLED.getMsgCode()).sendToTarget();
            }
        }

        @Override
        public final void onError() {
            LogUtils.logInfo(TAG, "onP2pConnectTimeout");
            PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_WIFI.getId(),
                    NcDfxReporter.lastErrorCode);
        }
    };

    /**
     * Runs handleConnectFail first, which closes every link and tells the pad, then passes the
     * same reason to two reporters. ConnHandler.onFailMessage reaches this path.
     */
    public static void notifyConnectFail(HandoffSinkConnManager manager, String failReason) {
        manager.handleConnectFail(failReason);
        DftReporter.InstanceHolder.INSTANCE.reportConnectFail(failReason);
        PhonePadSinkConnManager.SingletonHolder.instance.reportConnectFailure(failReason);
    }

    /**
     * Pending messages 5, 34, 35 and the Garnetor retry are cancelled. Timer 27 is re-armed to 10 s
     * even when the MAC turns out to be invalid.
     */
    public static boolean handleSecPairSuccess(HandoffSinkConnManager manager, String btMac) {
        manager.removeMessage(5);
        manager.removeMessage(34);
        manager.removeMessage(35);
        Handler retryHandler = GarnetorDeviceStateManager.getInstance().handler;
        boolean btConnection = false;
        if (retryHandler != null) {
            retryHandler.removeMessages(0);
        }
        // Removing before sending leaves one pending message 27 however often pairing succeeds.
        Handler handler = manager.connHandler;
        if (handler != null) {
            handler.removeMessages(27);
            manager.connHandler.sendEmptyMessageDelayed(27, 10000L);
        }
        // A null or empty MAC returns false without a connect, yet the message changes above are
        // already done.
        if (btMac != null && !"".equals(btMac)) {
            manager.remoteDeviceId = btMac;
            LogUtils.logInfo(TAG, "handleSecPairSuccess");
            HandoffBtConnector connector = manager.btPairChannelClient;
            if (connector != null) {
                connector.closeSocket();
                manager.btPairChannelClient = null;
            }
            // Message 6 is re-armed to 20 s only when connHandler exists and the trust circle does
            // not report an auth device.
            if (manager.connHandler != null && !TrustCirclePadAdapter.getInstance().isAuthDevice()) {
                manager.connHandler.removeMessages(6);
                manager.connHandler.sendEmptyMessageDelayed(6, 20000L);
            } else {
                Log.e(TAG, "handleSecPairSuccess mConnHandler = null");
            }
            // A new connector for each call; the kind 2 listener receives its connect result.
            manager.btPairChannelClient = new HandoffBtConnector("F959A6A0-A895-499D-8C90-F9237D6EE564");
            LogUtils.logInfo(TAG,
                    TextHelper.startBuilder("HandoffConnectTime Sink: [Bt connect start] Bluetooth mSocket.connect... time=")
                    .append(CommUtils.getElapsedMillis()).toString());
            manager.btPairChannelClient.connect(btMac, new SinkConnectionEventListener(manager, 2));
            btConnection = true;
        } else {
            Log.e(TAG, TextHelper.startBuilder("handleSecPairSuccess macAddr error: ")
                    .append(CommUtils.maskBtAddress(btMac)).toString());
        }
        // True only means a Bluetooth connect was started, not that it has finished.
        return btConnection;
    }

    /**
     * Double-checked locking on the class. The object is created without a context, so init has to
     * follow before connection work.
     */
    public static HandoffSinkConnManager getInstance() {
        if (instance == null) {
            Log.w(TAG, "getInstance: instance is null");
            synchronized (HandoffSinkConnManager.class) {
                if (instance == null) {
                    Log.w(TAG, "instance is null");
                    instance = new HandoffSinkConnManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates what the manager owns: the connection handler on its own thread, the P2P manager and
     * the BLE advertiser control, and registers for conflict-state callbacks. Later calls only
     * refresh the context.
     */
    public final synchronized void init(Context appContext) {
        // A null argument keeps the stored context, so a later call never clears it.
        if (appContext != null) {
            context = appContext;
        }
        if (connHandler != null) {
            return;
        }
        LogUtils.logInfo(TAG, "init");
        // The thread is started here and never quit in this class. Its looper also drives the USB
        // connection manager.
        HandlerThread thread = new HandlerThread("HandoffSinkConnThread");
        thread.start();
        connHandler = new ConnHandler(thread.getLooper());
        p2pConnManager = HandoffSinkP2pConnManager.getInstance();
        p2pConnManager.init(context);
        bleAdvertisorControl = new HwIconnectBleAdvertisorControl();
        // The advertiser control shares connHandler, so its tasks and connection messages run on
        // one thread.
        bleAdvertisorControl.handler = connHandler;
        UsbConnectionManager.InstanceHolder.INSTANCE.init(context, thread.getLooper(),
                new ConnectSuccessCallback(this), new UsbBulkCmdListener(this));
        ConflictManageStateMachine.InstanceHolder.instance.addListener(new ConnectionActions(this));
        // The PC's bootstrap requests are served on every command channel and bulk channel that
        // comes up.
        registerCmdChannelStateReceiver(HandoffBootstrapManager.getInstance().cmdChannelListener);
        PcPadConnManager.getInstance().addListener(HandoffBootstrapManager.getInstance().bulkChannelListener);
    }

    public static ConnHandler getConnHandler() {
        // Goes through getInstance, so it can create the singleton, and it returns null until init
        // has run.
        return getInstance().connHandler;
    }

    /**
     * Only a BluetoothChannel is handled; any other ControlChannel gives empty and is not closed
     * here. remoteMac is stored before the duplicate check, and startTransfer runs only once a
     * client was started on the channel.
     */
    public final Optional<HandoffSecConnectorClient> onPairChannelConnected(ControlChannel btControlChannel) {
        if (btControlChannel instanceof BluetoothChannel) {
            BluetoothChannel binaryBtControlChannel = (BluetoothChannel) btControlChannel;
            remoteMac = binaryBtControlChannel.getRemoteAddress();
            HandoffSecConnectorClient handoffSecClient = onRawChannelConnected(btControlChannel).orElse(null);
            if (handoffSecClient != null) {
                binaryBtControlChannel.startTransfer();
                return Optional.ofNullable(handoffSecClient);
            }
        }
        return Optional.empty();
    }

    /**
     * Wraps a new pair channel and starts a HandoffSecConnectorClient on it with the local
     * Bluetooth address, or an empty string when that is unknown. It does not assign pairBtChannel
     * or secConnectorClient; the started client is returned.
     */
    public final Optional<HandoffSecConnectorClient> onRawChannelConnected(ControlChannel hwControlChannel) {
        if (hwControlChannel == null) {
            Log.e(TAG, "BluetoothChannel channel null");
            return Optional.empty();
        }

        // The duplicate test needs both the stored and the new channel to be Bluetooth, so a USB
        // channel is never rejected here. Addresses compare case-insensitively.
        boolean isBluetooth = pairBtChannel instanceof BluetoothChannel
                && hwControlChannel instanceof BluetoothChannel;
        boolean isRemoteSameDevice = false;
        if (isBluetooth) {
            BluetoothChannel oldChannel = (BluetoothChannel) pairBtChannel;
            BluetoothChannel newChannel = (BluetoothChannel) hwControlChannel;
            String macOld = oldChannel.getRemoteAddress();
            if (macOld != null && macOld.equalsIgnoreCase(newChannel.getRemoteAddress())) {
                LogUtils.logInfo(TAG, "isRemoteSameDevice true");
                isRemoteSameDevice = true;
            }
        }

        if (isRemoteSameDevice) {
            // The new duplicate is closed and the existing pair channel stays in use.
            hwControlChannel.close();
            return Optional.empty();
        }

        AppLifeManager.getInstance().refreshKeepAlive();
        LogUtils.logInfo(TAG, "on raw channel connected");

        // The client and, when Garnetor is ready, the connector below each wrap this one
        // HandoffChannel in their own ModelChannel, both with MessageRegistryBeta and the connect
        // frame.
        HandoffChannel channel = new HandoffChannel(hwControlChannel);
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel,
                MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
        HandoffSecConnectorClient client = new HandoffSecConnectorClient(context, modelChannel,
                CommUtils.getBluetoothAddress().orElse(""));
        client.start();

        // When Garnetor is marked ready, the same HandoffChannel is wrapped in a second ModelChannel
        // for a new HandoffConnectorServer. Any previous connector is stopped first. The flag is then
        // cleared, so each ready signal causes one rebuild only.
        if (garnetorReady.get()) {
            // 根据channel重新创建HiplayConnector
            PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
            // The swap of connectChannel is done under the phone-pad manager's lock, so code
            // locking that object sees either the old connector or the new one.
            synchronized (phonePadManager) {
                LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "readyGarnetorBluetoothConnectSuccess");
                ParcelReceiver oldConnector = phonePadManager.connectChannel;
                if (oldConnector != null) {
                    oldConnector.stop();
                    phonePadManager.connectChannel = null;
                }
                ModelChannel garnetorChannel = HandoffConnMgr.buildChannelTransport(channel,
                        MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
                HandoffConnectorServer garnetorConnector = new HandoffConnectorServer(OneHopApplication.themeContext, garnetorChannel);
                phonePadManager.connectChannel = garnetorConnector;
                garnetorConnector.dataReceiveCallback = new GarnetorConnectorListener(phonePadManager);
                garnetorConnector.start();
                getInstance().setGarnetorReady(false);
            }
        }
        // pairContext is set after client.start(), and Garnetor setup happens before it.
        client.pairContext = new PreemptionResultHandler(this, hwControlChannel, channel, client, 1);
        return Optional.ofNullable(client);
    }

    /**
     * Resets both retry counters and cancels a pending message 31 before starting the USB connect,
     * then marks USB_PHYSICAL_CONNECTING. A null MAC keeps the earlier remoteMac.
     */
    public final void connectPcWithUsb(String remoteMac) {
        LogUtils.logInfo(TAG, "connect pc with usb");
        // 更新remoteMac
        if (remoteMac != null) {
            this.remoteMac = remoteMac;
        }

        IConnectUtils.notifyCount = 0;
        AppLogger.connectRetryCount = 0;

        if (connHandler != null) {
            connHandler.removeMessages(31);
        }

        UsbConnectionManager.InstanceHolder.INSTANCE.connect();
        connectionStage = ConnectionStage.USB_PHYSICAL_CONNECTING;
    }

    /**
     * connHandler is used unchecked, so init must have run. A USB pair channel is torn down
     * through closeAllPairChannels; otherwise the service is sent MESSAGE_DISCONNECT_DONE
     * directly.
     */
    public final void cancelUsbConnection() {
        LogUtils.logInfo(TAG, "cancel usb connection");
        UsbConnectionManager.InstanceHolder.INSTANCE.close();
        connHandler.removeMessages(18);
        if (pairBtChannel instanceof UsbChannel) {
            closeAllPairChannels(pairBtChannel);
        } else {
            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_DONE, null);
        }
    }

    /**
     * Result 0 is success and is only logged. Any other value, for example -1, logs a failure,
     * sends MESSAGE_DISCONNECT_DONE when a completion task is set, and closes the USB connection.
     */
    public final void onUsbConnectResult(int result) {
        TextHelper.logDebugStringInt("onUsbConnectResult, result: ", result, TAG);
        if (result == 0) {
            AppLogger.logConnectSuccess(remoteMac);
        } else {
            AppLogger.logConnectFailure(remoteMac);
            if (connectCompleteTask != null) {
                PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_DONE, null);
            }
            UsbConnectionManager.InstanceHolder.INSTANCE.close();
        }
    }

    public final void onCmdChannelConnected(HandoffChannel transportChannel) {
        // For test users the BetaClub listener is registered before the loop below, so it hears
        // this connect too. Registration skips duplicates, so repeated connects add it once.
        if (EmuiUtils.isTestUser()) {
            BetaClubManager manager = BetaClubManager.getInstance();
            manager.context = context;
            getInstance().registerCmdChannelStateReceiver(manager.connectionListener);
        }

        LogUtils.logInfo(TAG, TextHelper.startBuilder("onCmdChannelConnected. mac: ")
                .append(CommUtils.maskBtAddress(remoteMac))
                .append(" transChannel: ").append(transportChannel)
                .toString());
        // The phone-pad manager is told before this manager's receivers; afterwards the stage
        // becomes CONNECTED and message 10 carries remoteMac.
        PhonePadSinkConnManager.SingletonHolder.instance.notifyCmdChannelStateChanged(transportChannel, remoteMac);
        synchronized (cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelStateChanged(transportChannel, remoteMac);
                }
            }
        }
        connectionStage = ConnectionStage.CONNECTED;
        sendSinkConnMessage(10, remoteMac);
    }

    /**
     * Gives the same stage and message 10 as onCmdChannelConnected but notifies no receivers; it
     * also sets cmdConnected and refreshes the power kit.
     */
    public final void onCmdChannelReady() {
        cmdConnected = true;
        connectionStage = ConnectionStage.CONNECTED;
        refreshPowerKit();
        sendSinkConnMessage(10, remoteMac);
    }

    /**
     * cmdTransChannel is cleared before the receivers run. This manager's list and then the
     * phone-pad manager's list are each walked under their own lock, and macAddress is only
     * logged.
     */
    public final void onCmdChannelDisconnected(HandoffChannel transportChannel, String macAddress) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("onCmdChannelDisconnected. mac: ")
                .append(CommUtils.maskBtAddress(macAddress))
                .append(" channel: ").append(transportChannel)
                .toString());
        this.cmdTransChannel = null;
        synchronized (cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelDisconnected(transportChannel);
                }
            }
        }
        PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
        synchronized (phonePadManager.cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : phonePadManager.cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelDisconnected(transportChannel);
                }
            }
        }
    }

    /**
     * Handles a finished Wi-Fi P2P setup. The peer report and the negotiation server depend on the
     * business not continuing; the encrypt UUID, the data-path receivers and the Garnetor steps
     * run in both cases.
     */
    public final void processP2pConnectSuccessMsg(ConnWifiP2pSetupResponse response) {
        LogUtils.logInfo(TAG, "processP2pConnectSuccessMsg");
        if (connectionStage == ConnectionStage.IDLE) {
            LogUtils.logInfo(TAG, "processP2pConnectSuccessMsg: business is closed, return");
            return;
        }

        // While continuing, the peer notification and the negotiation server are skipped. The
        // encrypt UUID, the data-path receivers and the Garnetor state below still run.
        if (!SinkContinuityManager.getInstance().businessContinue) {
            AllConnectAdapter adapter = AllConnectAdapter.AdapterHolder.instance;
            if (adapter.isTypeE()) {
                // 将P2P建链结果通知给对端
                PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
                String deviceId = remoteDeviceId;
                String remoteIp = CommUtils.ipIntToString(response.ip);
                // The phone-pad manager's sent flag is reset before the new report is posted.
                phonePadManager.isP2pSuccessSent.set(false);
                Optional<String> localIp = HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp();
                JSONObject object = new JSONObject();
                try {
                    String localBtAddress = CommUtils.getBluetoothAddress().orElse("");
                    object.put("localIp", localIp.orElse(""));
                    object.put("sessionKey", HandoffSecurity.sessionKey);
                    object.put("businessState", 0);
                    object.put("is2_4G", HandoffSinkP2pConnManager.getInstance().is24G);
                    // With nearby on, the nearby ids replace the Bluetooth addresses. When such an
                    // id is null, org.json's put with a null value removes the key, so the report
                    // then lacks it.
                    object.put("localDeviceId", getInstance().nearbyEnabled ? getInstance().nearbyLocalId : localBtAddress);
                    object.put("remoteDeviceId", getInstance().nearbyEnabled ? getInstance().nearbyRemoteId : deviceId);
                    object.put("isSupportNearby", getInstance().nearbyEnabled);
                    DeviceInfoMessage connectInfo = phonePadManager.connectInfo;
                    // -1 when the phone-pad manager has no connect info stored.
                    object.put("connectType", connectInfo != null ? connectInfo.channel : -1);
                    object.put("localDeviceName", EmuiUtils.getDeviceName(OneHopApplication.themeContext));
                    object.put("remoteIp", remoteIp);
                    object.put("p2pFrequency", HandoffSinkP2pConnManager.getInstance().lastErrorCode);
                    Handler serviceHandler = phonePadManager.serviceHandler;
                    if (serviceHandler != null) {
                        serviceHandler.sendMessage(serviceHandler.obtainMessage(
                                OnehopSdkServiceMessage.MESSAGE_WIFIP2P_CONNECT_SUCCESS.getMsgCode(),
                                object.toString()));
                    }
                } catch (JSONException e) {
                    Log.e("Handoff-PhonePadSinkConnManager", "sendP2pSuccessToPad JSONException");
                }
            } else if (adapter.isTypeC()) {
                PcPadConnManager.getInstance().sendP2pSuccess();
            } else {
                Log.e(TAG, "Unknown RemoteDevice");
            }
            // Starts on cmdTransChannel, which setupCmdChannel set. When it is null this only
            // logs.
            startNegotiationConnServer(cmdTransChannel);
        }
        PhonePadSinkConnManager.SingletonHolder.instance.sendRemoteEncryptUuid();

        HandoffSinkConnManager manager = getInstance();
        // getInstance returns this same singleton, so these are this object's receivers.
        synchronized (manager.dataPathStateReceivers) {
            for (CompletionCallback receiver : manager.dataPathStateReceivers) {
                if (receiver != null) {
                    receiver.onComplete();
                }
            }
        }

        GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
        LogUtils.logInfo("handoff-SinkGarnetorDeviceStateManager", "onDataPathConnected.");
        stateManager.isDataPathConnected = true;
        // A cancel that came in while the data path was being built is acted on now: message 11
        // carries the SINK_GARNETOR_CANCEL name, and the flag is cleared so it is sent once.
        if (stateManager.isUserCanceled) {
            LogUtils.logInfo("handoff-SinkGarnetorDeviceStateManager", "user has cancel, disconnect device");
            if (getConnHandler() != null) {
                getConnHandler().obtainMessage(11,
                        OnehopAssistantUtil.UserCancelType.SINK_GARNETOR_CANCEL.name()).sendToTarget();
            }
            stateManager.isUserCanceled = false;
        }
        // The global setting goes to 1 here and back to 0 in closeAllConnections.
        Settings.Global.putInt(OneHopApplication.themeContext.getContentResolver(), "pad_collaboration_wifip2p_state", 1);

        NcDfxReporter.handleNcDfxSubProcessEvent(AllConnectAdapter.AdapterHolder.instance.isTypeC() ? "pad-pc" : "pad-phone",
                "P2P", "end");
    }

    /**
     * Needs a pair channel and a connected HiChain adapter; otherwise it logs and returns. A first
     * pairing sets the PIN first: over USB the stored pinCode, else a new PIN followed by ten '0'
     * characters. The session type is STS_SESSION for a paired device and PAKE_SESSION otherwise.
     */
    public final void startPairing(boolean isPairedBefore) {
        SinkLogHelper.logStringAndFlag("pc start pair, isPairedBefore: ", isPairedBefore, TAG);
        if (pairBtChannel == null) {
            Log.e(TAG, "mPairBtChannel is null");
            return;
        }

        if (!HandoffSinkAdapter.getInstance().isConnected()) {
            Log.e(TAG, "hichain is not connected, which should not");
            return;
        }

        if (!isPairedBefore) {
            if (usbConnected) {
                HandoffSinkAdapter.getInstance().setPin(HandoffSecurity.pinCode);
            } else {
                localNameOrPin = PadCommonUtils.generatePinCode();
                HandoffSinkAdapter.getInstance().setPin(localNameOrPin + "0000000000");
            }
        }
        HandoffSinkAdapter.getInstance().initHichainPairing(remoteMac,
                isPairedBefore ? "STS_SESSION" : "PAKE_SESSION", false);
    }

    /**
     * Only a user cancel acts. On isTypeE the PIN cancel is sent, message 35 removed and the pair
     * channels closed; on isTypeC message 17 with Boolean.TRUE goes to connHandler. When neither
     * type matches, nothing happens.
     */
    public final void handlePinActivityClosed(boolean isCancelByUser) {
        SinkLogHelper.logStringAndFlag("handlePinActivityClosed, isCancelByUser:", isCancelByUser, TAG);
        if (isCancelByUser) {
            AllConnectAdapter adapter = AllConnectAdapter.AdapterHolder.instance;
            if (adapter.isTypeE()) {
                HandoffConnServer pinState = PinConnManager.InstanceHolder.instance.pinState;
                if (pinState != null) {
                    pinState.sendPinCancelNotification();
                }
                removeMessage(35);
                closeAllPairChannels(pairBtChannel);
                return;
            }
            if (connHandler != null && adapter.isTypeC()) {
                Handler handler = connHandler;
                handler.sendMessage(handler.obtainMessage(17, Boolean.TRUE));
            }
        }
    }

    /**
     * Skipped on isTypeC devices and while no service handler is set.
     */
    public final void sendConnectFailToPad(String msg) {
        if (serviceHandler != null && !AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            Handler mHandler = serviceHandler;
            mHandler.sendMessage(mHandler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_CONNECT_FAIL.getMsgCode(), msg));
        }
    }

    /**
     * Does nothing before init.
     */
    public final void removeMessage(int messageId) {
        if (connHandler != null) {
            TextHelper.logDebugStringInt("remove message what:", messageId, TAG);
            connHandler.removeMessages(messageId);
        }
    }

    /**
     * Only an 8-byte random is accepted. The control is initialized on the first call that finds
     * it uninitialized, and the advertise task runs on the control's handler. DISCOVER is set
     * whenever a control exists, also when its init failed or it has no advertiser.
     */
    public final void startBleAdvertising(byte[] randomBytes, String devicemac, String usbName) {
        if (randomBytes.length != 8) {
            Log.e(TAG, TextHelper.startBuilder("generateRandom error!. random length: ")
                    .append(randomBytes.length).toString());
            return;
        }

        // 启动ble广播
        HwIconnectBleAdvertisorControl control = bleAdvertisorControl;
        if (control != null) {
            LogUtils.logInfo("handoff MSG", "startBleAdvertising...");
            if (!control.initialized && !control.init(context)) {
                Log.e("handoff MSG", "initMessageBusiness error");
            } else if (control.leAdvertiser == null) {
                Log.e("handoff MSG", "start mBluetoothLeAdvertiser null");
            } else {
                Handler handler = control.handler;
                if (handler != null) {
                    handler.post(new DispatchTask(control, randomBytes, devicemac, usbName, 1));
                }
            }
            connectionStage = ConnectionStage.DISCOVER;
        }
    }

    /**
     * Posted to the handler that runs start tasks, so it runs after a start task queued earlier.
     */
    public final void stopBleAdvertising() {
        HwIconnectBleAdvertisorControl control = bleAdvertisorControl;
        if (control != null) {
            Handler handler = control.handler;
            if (handler != null) {
                handler.post(() -> control.stopAdvertising(false));
            }
        }
    }

    /**
     * Maps the choice to a wire value: "confirm" 1, "trust" 2, any other string 0. For example
     * "reject" sends 0, leaves the trust state as it was and reports a user-cancel DFX event. The
     * message is sent only when a client with a channel exists; the steps below run either way.
     */
    public final void sendTrustChoice(String choice) {
        if (choice == null) {
            Log.e(TAG, "choice is null");
            return;
        }

        NcDfxReporter.handleNcDfxSinkConfirmEvent("pad-pc");
        ParcelReceiver client = secConnectorClient;
        if (client != null) {
            LogUtils.logInfo("handoff SecConnectorClient", "send trust choice to pc");
            int userChoice = 0;
            if ("confirm".equals(choice)) {
                userChoice = 1;
            } else if ("trust".equals(choice)) {
                userChoice = 2;
            } else {
                TextHelper.logDebugStrings("choice is: ", choice, "handoff SecConnectorClient");
            }
            TrustChoiceMessage message = new TrustChoiceMessage();
            message.choice = userChoice;
            ModelChannel channel = client.channel;
            if (channel != null) {
                channel.send(message);
            }
        }

        // Only "trust" raises the Garnetor trust level, and it is set to 2.
        if ("trust".equals(choice)) {
            GarnetorSinkManager.ManagerHolder.instance.setTrustState(2);
        }
        // Message 20 needs both a handler and a trust or confirm choice; in any other case the
        // cancel DFX event is reported.
        if (connHandler != null && ("trust".equals(choice) || "confirm".equals(choice))) {
            connHandler.sendEmptyMessage(20);
        } else {
            NcDfxReporter.handleNcDfxUserCancelEvent("pad-pc");
        }
    }

    /**
     * Only tablet and car devices listen. The old acceptor is stopped before the new one is made,
     * and with Bluetooth off or no default adapter the new acceptor is kept but not started.
     * Synchronized on the instance, like closeListenSocket.
     */
    public final synchronized void startPadAcceptor() {
        if (!OneHopDeviceStatus.isTabletDevice() && !OneHopDeviceStatus.isCarDevice()) {
            LogUtils.logInfo(TAG, "not pad, no need to start pad acceptor");
            return;
        }

        // The local Bluetooth MAC is reported as its SHA-256 hash.
        DftReporter.InstanceHolder.INSTANCE.reportUuidWithPackage(
                CollaborationUtils.hashSha256(CommUtils.getLocalBtMac(OneHopApplication.themeContext)),
                "com.huawei.pcassistant.pcpad");
        LogUtils.logInfo(TAG, "acceptBluetoothConnect. ");

        // 先释放之前的
        closeListenSocket();

        // 再开启新的
        btAccepter = new BluetoothAccepter("A84961C7-82CB-4712-A98E-879CCEA822E2", "BluetoothSink");
        btAccepter.listener = new SinkConnectionEventListener(this, 1);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                btAccepter.start();
            } else {
                LogUtils.logInfo(TAG, "listenBluetoothSocket: Bluetooth is disabled !");
            }
        } else {
            Log.e(TAG, "listenBluetoothSocket: defaultAdapter is null !");
        }
        // Registered on every call that passes the device check, including when the acceptor did
        // not start.
        SysStateManager.getInstance().addBluetoothCallback(bluetoothStateListener);
    }

    /**
     * A null transport returns without touching the running server. Otherwise the old server is
     * stopped before a new one using MessageFactory and the ack frame starts, so at most one is
     * held.
     */
    public final void startNegotiationConnServer(HandoffChannel transportChannel) {
        if (transportChannel == null) {
            Log.e(TAG, "startNegotiationConnServer: transportChannel is null, return");
            return;
        }

        // 先关闭之前的
        ParcelReceiver oldServer = negotiationConnServer;
        if (oldServer != null) {
            oldServer.stop();
            negotiationConnServer = null;
        }
        ModelChannel modelChannelTransmit = HandoffConnMgr.buildChannelTransport(transportChannel,
                MessageFactory.INSTANCE, HicomApi.getAckFrame());
        // 再开启新的
        negotiationConnServer = new HandoffConnServer(context, modelChannelTransmit, 1);
        negotiationConnServer.start();
    }

    /**
     * With HiChain connected, a 32-character pin is cut to its first 16 and stored in both
     * HandoffSecurity and the adapter. Any other even length is kept and an odd or null pin only
     * logs, and PAKE pairing starts in every one of these cases. Without HiChain it registers
     * listener kind 5 and connects instead, and pairing is not started here.
     */
    public final void startPakeClient(boolean isPairedBefore) {
        if (HandoffSinkAdapter.getInstance().isConnected()) {
            HandoffSinkAdapter adapter = HandoffSinkAdapter.getInstance();
            String pin = HandoffSecurity.pinCode;
            if (pin != null && pin.length() % 2 == 0) {
                if (pin.length() == 32) {
                    HandoffSecurity.pinCode = adapter.pin = pin.substring(0, 16);
                } else {
                    Log.e("Handoff-HandoffSinkAdapter", "pakeStartClientRequest pin.length != 32");
                }
            } else {
                Log.w("Handoff-HandoffSinkAdapter", "pakeStartClientRequest get pin error");
            }
            HandoffSinkAdapter.getInstance().initHichainPairing(remoteMac, "PAKE_SESSION", isPairedBefore);
        } else {
            HandoffSinkAdapter.getInstance().statusCallback = new SinkConnectionEventListener(this, 5);
            HandoffSinkAdapter.getInstance().connectHichain(context);
        }
    }

    /**
     * With HiChain connected, the previous server's session is detached under that server's lock,
     * then a new TrustCircleServer is built on the channel with the security MessageFactory, read
     * under its class lock. Otherwise a HiChainConnectTask of kind 2 becomes the status callback
     * and no server is built here.
     */
    public final void buildHiChainServer(HandoffChannel channel) {
        if (HandoffSinkAdapter.getInstance().isConnected()) {
            HandoffSinkAdapter adapter = HandoffSinkAdapter.getInstance();
            LogUtils.logInfo("Handoff-HandoffSinkAdapter", "build hiChain server");
            TrustCircleServer session = adapter.connectServer;
            if (session != null) {
                synchronized (session) {
                    ModelChannel sessionChannel = session.session;
                    if (sessionChannel != null) {
                        sessionChannel.detach();
                        session.session = null;
                    }
                }
            }
            handoff.security.MessageFactory factory;
            synchronized (handoff.security.MessageFactory.class) {
                factory = handoff.security.MessageFactory.instance;
            }
            ModelChannel modelChannel = adapter.modelChannel = HandoffConnMgr.buildChannelTransport(channel,
                    factory, HicomApi.getConnectFrame());
            (adapter.connectServer = new TrustCircleServer(modelChannel, adapter.pairCallback, 1)).start();
        } else {
            HandoffSinkAdapter.getInstance().statusCallback = new HiChainConnectTask(this, channel, 2);
            HandoffSinkAdapter.getInstance().connectHichain(OneHopApplication.themeContext);
        }
    }

    /**
     * Synchronized, and a second call while IDLE returns at once, so teardown runs once per
     * connection. The steps below each reset one part of the state before the stage goes back to
     * IDLE.
     */
    public final synchronized void closeAllConnections() {
        ConnectionStage idleStage = ConnectionStage.IDLE;
        if (connectionStage == idleStage) {
            LogUtils.logInfo(TAG, "already closed, return");
            return;
        }
        LogUtils.logInfo(TAG, "Bluetooth Connect Manager Close all connect.");

        // Runs before any channel is closed.
        garnetorConnectionListener.ifPresent(BusinessStateListener::onBusinessDisconnected);

        closeAllPairChannels(pairBtChannel);

        // closeAllCmdChannels also tells the command-channel receivers of both managers that the
        // channel is gone.
        closeAllCmdChannels(cmdBtChannel);

        p2pConnManager.resetP2pConnection();

        p2pConnManager.unregisterP2pConnectCallback(p2pCallback);

        HandoffSinkRecoveryManager recoveryManager = HandoffSinkRecoveryManager.getInstance();
        // Channel fields go to -1 and recoveryState to 0; the timer is cancelled under the
        // recovery manager's lock.
        recoveryManager.sourceWifiChannel = -1;
        recoveryManager.sinkWifiChannel = -1;
        recoveryManager.p2pConnectedChannel = -1;
        recoveryManager.recoveryState = 0;
        synchronized (HandoffSinkRecoveryManager.lock) {
            Timer timer = recoveryManager.timer;
            if (timer != null) {
                timer.cancel();
            }
        }

        TrustCirclePadAdapter trustCircleAdapter = TrustCirclePadAdapter.getInstance();
        LogUtils.logInfo("Handoff-TrustCirclePadAdapter", "deInit...");
        // The session is detached under the server's own lock before the server reference is
        // dropped.
        trustCircleAdapter.mTrustCircleManager = null;
        TrustCircleServer session = trustCircleAdapter.mTrustCircleServer;
        if (session != null) {
            synchronized (session) {
                ModelChannel sessionChannel = session.session;
                if (sessionChannel != null) {
                    sessionChannel.detach();
                    session.session = null;
                }
            }
            trustCircleAdapter.mTrustCircleServer = null;
        }

        // Drops the pending connection and P2P messages listed in removeConnMessages; message 27
        // is handled separately below.
        removeConnMessages();

        // Conflict state message 3 on close, where setupCmdChannel sends message 1 on connect.
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(3);

        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            GarnetorSinkManager.ManagerHolder.instance.unpairDevice();
            PcPadConnManager.getInstance().releaseResources();
            // For USB the cast setting is written as "false" and USB closed; otherwise the PIN
            // activity is asked to close, not as a user cancel.
            if (usbConnected) {
                Settings.Secure.putString(context.getContentResolver(), "usb_window_cast_state", "false");
                UsbConnectionManager.InstanceHolder.INSTANCE.close();
            } else {
                notifyAaRemovePinActivity(false);
            }
        } else {
            // Only when the device is not type C is the device service stopped, with a one-second
            // delay. The Garnetor service is unbound only if it is still marked bound, and the flag
            // is cleared first, so unbinding never happens twice.
            GarnetorSinkManager.ManagerHolder.instance.unpairDevice();
            Handler handler = getConnHandler();
            if (handler != null) {
                handler.postDelayed(HandoffRunnable.DEVICE_SERVICE_STOP, 1000L);
            }
            GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
            if (stateManager.context != null && stateManager.serviceBound.get()) {
                stateManager.serviceBound.set(false);
                stateManager.context.unbindService(stateManager.loggingConnection);
            }
            // Removes the 10 s message 27 from handleSecPairSuccess; only this branch removes it.
            if (connHandler != null) {
                connHandler.removeMessages(27);
            }
        }

        // IDLE is set before the phone-pad close and the completion task, so code they reach sees
        // the closed state.
        connectionStage = idleStage;
        if (context != null) {
            Settings.Global.putInt(context.getContentResolver(), "pad_collaboration_wifip2p_state", 0);
        }
        PhonePadSinkConnManager.SingletonHolder.instance.closeConnection();

        this.nearbyLocalId = null;
        this.nearbyRemoteId = null;
        this.connectTimestamp = 0L;
        this.nearbyEnabled = false;
        // Posted rather than run, so the task executes on the connection thread and not in the
        // caller.
        if (connHandler != null && connectCompleteTask != null) {
            connHandler.post(connectCompleteTask);
        }
    }

    /**
     * Closing comes before the pad is told; the failure message is still sent when the manager was
     * already IDLE.
     */
    public final void handleConnectFail(String failInfo) {
        LogUtils.logInfo(TAG, "handleConnectFail. failReason: " + failInfo);
        closeAllConnections();
        sendConnectFailToPad(failInfo);
    }

    /**
     * A verification path (trust circle, HiChain or STS key request) has begun on the link.
     */
    public final void onSecVerifyStarted() {
        LogUtils.logInfo(TAG, "onSecVerifyStarted");
        connectionStage = ConnectionStage.PAIR;
    }

    /**
     * The source's negotiate result (tag 9473) arrived: the peer has passed device-manager auth
     * and accepted the link.
     */
    public final void onNegotiateResultReceived() {
        LogUtils.logInfo(TAG, "onNegotiateResultReceived");
        connectionStage = ConnectionStage.SECURITY_VERIFIED;
    }

    /**
     * Closes the phone-pad session channel after a failed device-manager auth. A null channel
     * only clears the stored one.
     */
    public final void releaseSession(Channel channel) {
        LogUtils.logInfo(TAG, "releaseSession");
        if (channel != null) {
            channel.close();
        }
        sessionChannel = null;
    }

    /**
     * Data from the SDK client has been stored in the sink info (read back as the scan code).
     */
    public final void notifyDataReceived() {
        LogUtils.logInfo(TAG, "notifyDataReceived");
    }

    /**
     * A connect request came while one was pending: the pending phone-pad task runs now.
     */
    public final void resumeConnection() {
        LogUtils.logInfo(TAG, "resumeConnection");
        PhonePadSinkConnManager.SingletonHolder.instance.runPendingTask();
    }

    /**
     * The peer description the SDK client sent with its connect request.
     */
    public String peerInfo;

    public final void setPeerInfo(String peerInfo) {
        this.peerInfo = peerInfo;
    }

    /**
     * Connects again over Bluetooth to the device of the last pairing.
     */
    public final void reconnect() {
        LogUtils.logInfo(TAG, "reconnect");
        // Uses the MAC of the last successful pairing. With none stored, handleSecPairSuccess
        // still cancels messages 5, 34 and 35 and re-arms 27, then returns false.
        handleSecPairSuccess(this, remoteDeviceId);
    }

    /**
     * Before a new Garnetor Bluetooth connect: any earlier async connect is stopped and the device
     * state goes back to 0.
     */
    public final void prepareConnect() {
        stopAsyncBtConnector();
        updateState(0);
    }

    /**
     * The PC is told the pad ends the connection, then every link is closed.
     */
    public final void handleDisconnect() {
        LogUtils.logInfo(TAG, "handleDisconnect");
        // Sent first, while the command or bulk channel is still open.
        sendDisconnectCommand();
        closeAllConnections();
    }

    /**
     * Arms the PAKE timeout (message 34) for the pairing that starts now; a successful pairing
     * removes it in handleSecPairSuccess.
     */
    public final void schedulePairingTask() {
        if (connHandler != null) {
            connHandler.removeMessages(34);
            connHandler.sendEmptyMessageDelayed(34, 20000L);
        }
    }

    /**
     * Restarts listening, which re-reports the hashed MAC and registers the Bluetooth callback
     * again.
     */
    public final void onBluetoothOn() {
        startPadAcceptor();
    }

    /**
     * Stops listening and any async connect but leaves the pair and command channels open.
     */
    public final void releaseBtResources() {
        closeListenSocket();
        stopAsyncBtConnector();
    }

    public final void buildBootstrapChannel() {
        HandoffBootstrapManager.getInstance().buildBootstrapChannel(cmdChannel);
    }

    public final void refreshPowerKit() {
        PowerKitUtil.getInstance().refreshPowerKit();
    }

    /**
     * True while a connection is under way: the stage has left IDLE but is not yet CONNECTED.
     */
    public final boolean isConnecting() {
        return connectionStage != ConnectionStage.IDLE && connectionStage != ConnectionStage.CONNECTED;
    }

    /**
     * Records the Garnetor device connect state, for example 5 while the user is asked to confirm
     * and 0 before a new connection.
     */
    public final void updateState(int state) {
        LogUtils.logInfo(TAG, "update device state: " + state);
        GarnetorDeviceStateManager.getInstance().state.set(state);
    }

    /**
     * The Garnetor device is no longer connecting or connected, and its state goes back to 0.
     */
    public final void releaseDeviceState() {
        GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
        stateManager.connecting = false;
        stateManager.connected = false;
        stateManager.state.set(0);
    }

    public final boolean isIdle() {
        return connectionStage == ConnectionStage.IDLE;
    }

    public final void setGarnetorReady(boolean isReady) {
        garnetorReady.set(isReady);
    }

    /**
     * Removes connection-thread messages 5, 6, 16, 33, 34 and 35 and P2P-thread messages 3, 4, 6,
     * 11, 15 and 22; the two 6s are in separate queues. Message 27 is not among them.
     */
    public final void removeConnMessages() {
        Handler handler = connHandler;
        if (handler != null) {
            handler.removeMessages(5);
            connHandler.removeMessages(6);
            connHandler.removeMessages(16);
            connHandler.removeMessages(33);
            connHandler.removeMessages(34);
            connHandler.removeMessages(35);
        }
        HandoffSinkP2pConnManager manager = p2pConnManager;
        if (manager != null) {
            Handler p2pHandler = manager.handler;
            if (p2pHandler != null) {
                p2pHandler.removeMessages(4);
                manager.handler.removeMessages(3);
                manager.handler.removeMessages(6);
                manager.handler.removeMessages(11);
                manager.handler.removeMessages(15);
                manager.handler.removeMessages(22);
            }
        }
    }

    /**
     * Receivers hear of the disconnect first, with the current cmdTransChannel, which that call
     * clears. Each client gets stopIfSameChannel with the given channel and its field is cleared
     * in every case; the power kit that onCmdChannelReady refreshed is stopped last.
     */
    public final synchronized void closeAllCmdChannels(ControlChannel controlChannel) {
        LogUtils.logInfo(TAG, "close all cmd channel. channel: " + controlChannel);
        onCmdChannelDisconnected(cmdTransChannel, remoteMac);
        cmdConnected = false;
        if (secAccepterClient != null) {
            secAccepterClient.stopIfSameChannel(controlChannel);
            secAccepterClient = null;
        }
        if (wifiConnClient != null) {
            wifiConnClient.stopIfSameChannel(controlChannel);
            wifiConnClient = null;
            HandoffSinkRecoveryManager.getInstance().btConnClient = null;
        }
        if (cmdBtChannel != null) {
            cmdBtChannel.close();
            cmdBtChannel = null;
        }
        if (btPairChannelClient != null) {
            btPairChannelClient.stopAsyncConnect();
            btPairChannelClient.closeSocket();
            btPairChannelClient = null;
        }
        PowerKitUtil.getInstance().stopPowerKit();
    }

    /**
     * The PIN activity is removed only if the flag was set. The negotiation server and the pair
     * channel are closed whichever channel was passed.
     */
    public final synchronized void closeAllPairChannels(ControlChannel controlChannel) {
        LogUtils.logInfo(TAG, "close all bluetooth pair channel. channel: " + controlChannel);
        PinConnManager pinConnManager = PinConnManager.InstanceHolder.instance;
        if (pinActivityShown.compareAndSet(true, false)) {
            pinConnManager.removePinActivity();
        }
        if (secConnectorClient != null) {
            secConnectorClient.stopIfSameChannel(controlChannel);
            secConnectorClient = null;
        }
        if (negotiationConnServer != null) {
            negotiationConnServer.stop();
            negotiationConnServer = null;
        }
        if (pairBtChannel != null) {
            pairBtChannel.close();
            pairBtChannel = null;
        }
    }

    /**
     * Synchronized on the instance, as startPadAcceptor is, so a stop cannot interleave with the
     * replacement there.
     */
    public final synchronized void closeListenSocket() {
        BluetoothAccepter accepter = btAccepter;
        if (accepter != null) {
            accepter.stop();
            btAccepter = null;
        }
    }

    /**
     * Pending message 23 is removed and the connector stopped and cleared; with neither present it
     * does nothing, so repeated calls are harmless.
     */
    public final void stopAsyncBtConnector() {
        if (connHandler != null) {
            connHandler.removeMessages(23);
        }
        if (asyncBtConnector != null) {
            asyncBtConnector.stopAsyncConnect();
            asyncBtConnector = null;
        }
    }

    /**
     * Cancels message 26 and any async connect, closes everything, then reports the reason to the
     * Garnetor state manager, also when the manager was already IDLE.
     */
    public final void closeWithReason(int reason) {
        if (connHandler != null) {
            connHandler.removeMessages(26);
        }
        stopAsyncBtConnector();
        closeAllConnections();
        GarnetorDeviceStateManager.getInstance().notifyDisconnected(reason);
    }

    /**
     * The flag is set first; closeAllPairChannels later clears it and removes the activity. arg1
     * is 1 and the PIN from startPairing is the object.
     */
    public final void startPinActivity() {
        pinActivityShown.set(true);
        Handler handler = serviceHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY.getMsgCode(),
                    1, 0, localNameOrPin));
        }
        NcDfxReporter.handleNcDfxSinkDialogEvent("pad-pc");
    }

    /**
     * The flag travels as a boxed Boolean object in the message.
     */
    public final void notifyAaRemovePinActivity(boolean isCancelByUser) {
        Handler handler = serviceHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_REMOVE_PIN_ACTIVITY.getMsgCode(), isCancelByUser));
        }
    }

    /**
     * Not sent on isTypeC devices. Otherwise the report is written on the thread pool through the
     * Wi-Fi client's channel, and it is dropped when no client exists.
     */
    public final void sendDfxReport(int eventId, int errorCode) {
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            return;
        }
        TextHelper.logDebugFiveParts("send dfx report to remote, eventId: ",
                eventId, " errorcode: ", errorCode, TAG);
        HandoffWifiConnClient client = wifiConnClient;
        if (client != null) {
            DfxReportMessage message = new DfxReportMessage();
            message.eventId = eventId;
            message.errorCode = errorCode;
            ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(client.channel, message);
        }
    }

    /**
     * Only with a negotiation server: control code 2 and device type 2 are sent and message 28 is
     * armed for 2 s. Without a server nothing is sent and nothing armed.
     */
    public final void sendConnectStopRequest() {
        LogUtils.logInfo(TAG, "sendConnectStopRequest");
        PcPadConnectStopRequest connectStopReq = new PcPadConnectStopRequest();
        connectStopReq.controlCode = 2;
        connectStopReq.devType = 2;
        HandoffConnServer server = negotiationConnServer;
        if (server != null) {
            server.sendParcelable(connectStopReq);
            if (connHandler != null) {
                connHandler.sendEmptyMessageDelayed(28, 2000L);
            }
        }
    }

    /**
     * arg1 and arg2 are always 0; before init the message is logged and lost.
     */
    public final void sendSinkConnMessage(int messageId, Object obj) {
        Handler handler = connHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(messageId, 0, 0, obj));
        } else {
            Log.e(TAG, TextHelper.concatStringInt("sendSinkConnMessage failed : mConnHandler is null, msgId : ", messageId));
        }
    }

    public final void setConnectionCallback(BusinessStateListener listener) {
        LogUtils.logInfo(TAG, "setConnectionCallback : " + listener);
        // A null listener leaves the Optional empty, so closeAllConnections then skips the
        // business callback.
        garnetorConnectionListener = Optional.ofNullable(listener);
    }

    /**
     * contains uses equals, so an equal receiver is added once. A null receiver can be added and
     * is skipped when notifying.
     */
    public final void registerCmdChannelStateReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "registerCmdChannelStateReceiver: " + receiver);
        synchronized (cmdChannelReceivers) {
            if (!cmdChannelReceivers.contains(receiver)) {
                cmdChannelReceivers.add(receiver);
            }
        }
    }

    public final void registerDataPathStateReceiver(CompletionCallback receiver) {
        LogUtils.logInfo(TAG, "registerDataPathStateReceiver");
        synchronized (dataPathStateReceivers) {
            if (!dataPathStateReceivers.contains(receiver)) {
                dataPathStateReceivers.add(receiver);
            }
        }
    }

    public final void unregisterCmdChannelStateReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "unregisterCmdChannelStateReceiver: " + receiver);
        synchronized (cmdChannelReceivers) {
            cmdChannelReceivers.remove(receiver);
        }
    }

    /**
     * Over USB this gives the USB server IP, the same value getRemoteIp gives; otherwise the P2P
     * local IP, or empty before init.
     */
    public final Optional<String> getLocalIp() {
        if (usbConnected) {
            return Optional.ofNullable(UsbUtils.getUsbServerIp());
        }
        HandoffSinkP2pConnManager manager = p2pConnManager;
        return manager != null ? manager.getWifiP2pLocalIp() : Optional.empty();
    }

    /**
     * Only connectionMode 2 yields an address, the gateway of the local P2P IP. Mode 1 and any
     * other mode both give empty after a log line.
     */
    public final Optional<String> getRemoteIp() {
        if (usbConnected) {
            return Optional.ofNullable(UsbUtils.getUsbServerIp());
        }

        HandoffSinkP2pConnManager manager = p2pConnManager;
        Optional<String> ipOptional;
        if (manager != null) {
            int role = manager.connectionMode;
            if (role == 2) {
                ipOptional = Optional.ofNullable(IpManager.getGatewayIp(manager.localIp));
            } else {
                if (role == 1) {
                    Log.w("HandoffSinkP2pConnManager", "role Go, remote ip not used, return null");
                } else {
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "remote ip null");
                }
                ipOptional = Optional.empty();
            }
        } else {
            ipOptional = Optional.empty();
        }
        return ipOptional;
    }

    /**
     * cmdChannel is used unchecked. The Wi-Fi client starts and p2pCallback is registered before
     * message 8 is sent, the point where the P2P begin event is logged.
     */
    public final void setupCmdChannel() {
        HandoffChannel channel = this.cmdChannel;
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel,
                MessageFactory.INSTANCE, HicomApi.getAckFrame());
        this.wifiConnClient = new HandoffWifiConnClient(this.context, modelChannel);
        this.wifiConnClient.start();
        cmdTransChannel = this.cmdChannel;

        HandoffSinkP2pConnManager manager = p2pConnManager;
        manager.btConnector = wifiConnClient;
        manager.registerP2pConnectCallback(p2pCallback);
        HandoffSinkP2pConnManager.getInstance();
        Handler p2pConnHandler = HandoffSinkP2pConnManager.getHandler();
        if (p2pConnHandler != null) {
            p2pConnHandler.sendEmptyMessage(8);
            NcDfxReporter.handleNcDfxSubProcessEvent("pad-pc", "P2P", "begin");
        }
        LogUtils.logInfo(TAG, "add trust device");
        GarnetorSinkManager sinkManager = GarnetorSinkManager.ManagerHolder.instance;
        // The uuid is passed as its SHA-256 hash.
        sinkManager.addDevice("00C", sinkManager.deviceId, CollaborationUtils.hashSha256(sinkManager.uuid));

        PcPadConnManager pcPadManager = PcPadConnManager.getInstance();
        pcPadManager.mDistributedFileManagerSessionAcceptor = new PcPadWifiStateListener(pcPadManager);
        SysStateManager.getInstance().wifiP2pListener = pcPadManager.mDistributedFileManagerSessionAcceptor;
        PcPadConnManager.getInstance().sendSecurityVerified();
        PcPadConnManager.getInstance().initDistributedFileManager();
        // Receivers learn of the channel only after the Wi-Fi client, P2P, trust device and file
        // manager are set up; the conflict machine's message 1 comes last.
        onCmdChannelConnected(cmdTransChannel);
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1, remoteMac);
    }

    /**
     * The disconnect command uses the bulk channel only when bulkChannelMode is set, else
     * cmdChannel.
     */
    public final void sendDisconnectCommand() {
        if (bulkChannelMode) {
            LogUtils.logInfo(TAG, "send disconnect command to pc by bulk channel");
            PcPadConnManager.getInstance().sendDisconnectCommand(PcPadConnManager.getInstance().mBulkChannel);
        } else {
            LogUtils.logInfo(TAG, "send disconnect command to pc");
            PcPadConnManager.getInstance().sendDisconnectCommand(cmdChannel);
        }
    }

    /**
     * 物理链路连接状态
     */
    public enum ConnectionStage {
        /**
         * Declaration order is not the connection order: IDLE follows DISCOVER, so ordinals do not
         * measure progress, and the helpers below name each stage.
         */
        DISCOVER,

        IDLE,

        USB_PHYSICAL_CONNECTING,

        PHYSICAL_CONNECTED,

        PAIR,

        SECURITY_VERIFIED,

        WIFI_CONNECTED,

        CONNECTED;

        /**
         * 判断连接阶段是否在物理连接成功后
         *
         * @param connectionStage 连接阶段
         * @return 是否处于建链阶段
         */
        public static boolean isAfterPhysicalConnect(ConnectionStage connectionStage) {
            // DISCOVER, IDLE, USB_PHYSICAL_CONNECTING and PHYSICAL_CONNECTED give false.
            return connectionStage == PAIR
                    || connectionStage == SECURITY_VERIFIED
                    || connectionStage == WIFI_CONNECTED
                    || connectionStage == CONNECTED;
        }

        /**
         * 判断连接阶段是否在认证完成后
         *
         * @param connectionStage 连接阶段
         * @return 是否处于认证完成且之后阶段
         */
        public static boolean isSecurityVerified(ConnectionStage connectionStage) {
            // PAIR gives false here though isAfterPhysicalConnect gives true for it.
            return connectionStage == SECURITY_VERIFIED || connectionStage == WIFI_CONNECTED
                    || connectionStage == CONNECTED;
        }
    }

    /**
     * Runs on the HandoffSinkConnThread looper created in init; handleMessage dispatches each
     * message id through messageActions.
     */
    public final class ConnHandler extends Handler {
        /**
         * The message-id to action table while it is filled; each HandoffSinkMessageDispatcher
         * keeps it to reach this handler.
         */
        public class ConnHandlerScope extends HashMap<Integer, Consumer<Message>> {
            public final ConnHandler connHandler = ConnHandler.this;
        }

        public final HandoffSinkConnManager manager = HandoffSinkConnManager.this;

        // 消息id到处理动作的映射
        public Map<Integer, Consumer<Message>> messageActions =
                Collections.unmodifiableMap(new ConnHandlerScope() {
            {
                // Keys come from nested AuthCallbacks.putFirstRequest calls that each take this
                // map. Java evaluates the innermost call first and passes each result into the
                // next, and the last result is the key for ConnectResultConsumer kind 0. Being a
                // HashMap filled in order, a later put replaces an earlier value for the same key.
                // The finished map is wrapped unmodifiable, so the table is fixed once the handler
                // exists.
                Integer key = AuthCallbacks.putFirstRequest(this, 5,
                        AuthCallbacks.putFirstRequest(this, 4,
                        AuthCallbacks.putFirstRequest(this, 3,
                        AuthCallbacks.putFirstRequest(this, 2,
                        AuthCallbacks.putFirstRequest(this, 1,
                        AuthCallbacks.putFirstRequest(this, 28,
                        AuthCallbacks.putFirstRequest(this, 27,
                        AuthCallbacks.putFirstRequest(this, 26,
                        AuthCallbacks.putFirstRequest(this, 25,
                        AuthCallbacks.putFirstRequest(this, 24,
                        AuthCallbacks.putFirstRequest(this, 23,
                        AuthCallbacks.putFirstRequest(this, 22,
                        AuthCallbacks.putFirstRequest(this, 16,
                        AuthCallbacks.putFirstRequest(this, 7,
                        AuthCallbacks.putFirstRequest(this, 0, 0, 3), 10), 19), 5), 6), 1), 8),
                        9), 2), 4), 14), 15), 18), 21), 12);
                put(key, new ConnectResultConsumer(HandoffSinkConnManager.this, 0));
                put(17, new ConnectResultConsumer(HandoffSinkConnManager.this, 1));
                put(13, new ConnectResultConsumer(HandoffSinkConnManager.this, 2));
                put(11, HandoffActionConsumer.BT_FAIL_REPORT);
                put(AuthCallbacks.putFirstRequest(this, 10,
                        AuthCallbacks.putFirstRequest(this, 9,
                        AuthCallbacks.putFirstRequest(this, 8,
                        AuthCallbacks.putFirstRequest(this, 6, 16, 7), 20), 22), 23),
                        HandoffActionConsumer.FAILURE_DISCONNECT);
                put(AuthCallbacks.putFirstRequest(this, 15,
                        AuthCallbacks.putFirstRequest(this, 14,
                        AuthCallbacks.putFirstRequest(this, 13,
                        AuthCallbacks.putFirstRequest(this, 12,
                        AuthCallbacks.putFirstRequest(this, 11, 24, 25), 26), 28), 29), 30),
                        ConnMessageActions.FIRST_RANGE_ACTION);
                put(AuthCallbacks.putFirstRequest(this, 17, 31, 32), ConnMessageActions.SECOND_RANGE_ACTION);
                put(AuthCallbacks.putFirstRequest(this, 21,
                        AuthCallbacks.putFirstRequest(this, 20,
                        AuthCallbacks.putFirstRequest(this, 19,
                        AuthCallbacks.putFirstRequest(this, 18, 33, 34), 35), 36), 37),
                        ConnMessageActions.THIRD_RANGE_ACTION);
                put(38, ConnMessageActions.LAST_ACTION);
            }
        });

        public ConnHandler(Looper looper) {
            // No Handler.Callback, so every message goes to the handleMessage below.
            super(looper, null);
        }

        /**
         * Logs, then runs the full failure path of notifyConnectFail on the manager that owns the
         * handler.
         */
        public static void onFailMessage(ConnHandler handler, String failReason) {
            Log.e(TAG, failReason + " fail msg, going to timeout...");
            notifyConnectFail(handler.getManager(), failReason);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), msg.what, TAG);
            // An id missing from the table is logged and passed to Handler's default
            // handleMessage, which does nothing.
            Consumer<Message> msgAction = messageActions.get(msg.what);
            if (msgAction != null) {
                msgAction.accept(msg);
            } else {
                Log.e(TAG, TextHelper.startBuilder("handle unknow message id. id=").append(msg.what).toString());
                super.handleMessage(msg);
            }
        }

        public final void sendFailMessage(String failReason) {
            // Message 0 carries the reason as its object.
            sendMessage(obtainMessage(0, failReason));
        }

        private HandoffSinkConnManager getManager() {
            return HandoffSinkConnManager.this;
        }
    }
}
