/*
 * Central connection manager, created lazily as one shared instance per process. It accepts
 * command channels from a peer over Bluetooth or USB and layers security, accessory, trust-circle
 * and PIN servers on them. It also drives outgoing pairing and tracks a Wi-Fi P2P data path used
 * by file-share servers. Channel callbacks from other threads mostly post numbered messages to
 * ConnHandler, whose table maps each id to a consumer, so the follow-up work runs in order on one
 * handler thread. State lives in many public mutable fields (current address and channel, pairing
 * device, P2P flags, listener lists) that other managers also read and write directly. On the
 * usual path, handleCmdChannelConnected builds the server stack, onAuthenResult and
 * onConnectResult settle authentication and pairing, onCmdChannelConnected announces readiness,
 * and handleCmdChannelDisconnect tears it all down.
 */
package app.handoff12;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.onehop.AppLifeManager;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import authresult.PcAuthResult;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.ConnectRecord;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import handoff.betaclub.BetaClubManager;
import app.handoff.message.StringCodeMessage;
import cast.CastStateManager;
import handoff10.BluetoothAccepter;
import handoff10.BluetoothChannel;
import handoff10.HandoffBtConnector;
import handoff10.HandoffWifiAccepter;
import handoff10.UsbAccepter;
import handoff10.UsbChannel;
import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenCallback;
import com.huawei.pcassistant.collaboration.util.DeviceDatabaseHelper;
import com.huawei.pcassistant.collaboration.util.HandleScreenStatusManager;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.device.HandoffUtils;
import app.handoff.ConnectPcManager;
import app.handoff.EmcomConnectManager;
import app.onehop2.ContinuityManager;
import app.handoff6.ControlSwitchCallback;
import app.onehop.ThreadExceptionHandler;
import app.handoff6.SystemControlManager;
import handoff4.PadCommonUtils;
import handoff5.SinkConnectionMonitor;
import handoff.dfs2.HandoffDistributedFileManager;
import handoff.dfx.DfxManager;
import handoff.dfx.DfxReporter;
import channel.Channel;
import handoff.security.HiChainManager;
import handoff11.HicomApi;
import app.garnetor.GarneTorManager;
import listener.BaseHandoffListener;
import app.handoff11.AppLogger;
import app.handoff15.DialogUtils;
import app.handoff15.HandoffManager;
import mdc.PcMdcConnectManager;
import handoff.protocol.ChannelMessage;
import handoff.protocol.ChipCapabilities;
import handoff.protocol.ConnWifiP2pSetupRequest;
import message.DeviceInfoUtils;
import handoff.protocol.MessageFactory;
import handoff.protocol.RemoteServerStatus;
import app.handoff.model.PairDevice;
import app.ble.MessageListener;
import hichain.HiChainPcAdapter;
import handoff.pin.HandoffConnServer;
import handoff.pin.PinConnManager;
import profile.DeviceProfileManager;
import protocol.ExtendedMessage;
import protocol.BinaryPayloadMessage;
import protocol.Frame;
import protocol.MessageRegistry;
import protocol.MessageRegistryBeta;
import protocol.Note;
import handoff.auth.BtConnectorServer;
import handoff.auth.HandoffBtAccessory;
import handoff.auth.HandoffSecAccepter;
import handoff.auth.HandoffSecConnector;
import app.session.SessionServerManager;
import handoff.share.FileShareServer;
import handoff.garnetor.AllConnectAdapter;
import handoff.GarnetorSourceManager;
import handoff.GarnetorDeviceStateMachine;
import handoff.HandoffSourceConnectAdapter;
import handoff8.ReconnectionManager;
import handoff8.SourceConnectionManager;
import handoff7.SysStateManager;
import stream.ByteChannel;
import stream.ControlChannel;
import app.handoff2.TextHelper;
import app.tlv.TlvCodec;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import handoff.trustcircle.TrustCirclePadAdapter;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle2.TrustCircleCmdFactory;
import handoff.trustcircle2.TrustCirclePcAdapter;
import handoff.trustcircle2.TrustCircleServer;
import handoff.usb.UsbStateListener;
import util.CommUtils;
import util.EmuiUtils;
import util.WifiP2pHandoffManager;
import util.HandoffRadioUtil;
import util.KeyUtils;
import util.LogUtils;
import util.PowerKitUtil;
import util.WifiLockManager;
import report.HandoffPairWifiEntry;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 连接管理类
 */
public final class HandoffConnMgr {
    private static final String TAG = "HandoffConnMgr";

    /**
     * Value that clearUsbConnectInfo writes into mPairType. Code here compares mPairType only
     * against PAIR_TYPE_USB, so any other value gets the non-USB handling.
     */
    public static final int PAIR_TYPE_UNKNOWN = -1;

    /**
     * usb pair
     */
    public static final int PAIR_TYPE_USB = 5;

    /**
     * Channel type used for the Wi-Fi P2P data path. handleWifiClose reports the loss with it, and
     * data-path events of this type are ignored while mPairType is PAIR_TYPE_USB.
     */
    private static final int CHANNEL_INDEX_P2P = 2;

    /**
     * Delay in milliseconds (30 s) before message 30 is sent once the last data-path user leaves,
     * unless mIsReconnectFlag asks for it at once.
     */
    private static final int DATA_PATH_DISC_NOTIFY_DELAY = 30000;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to every thread.
     */
    public static volatile HandoffConnMgr instance;
    /**
     * Static flag. It is set true by onCmdChannelConnected and onHandoffConnected and false by
     * handleCmdChannelDisconnect. Message sends to the peer and several USB checks depend on it.
     */
    public static boolean sIsHandoffConnected;
    public static ConnStateCallback sStateHolder;
    /**
     * Address shown to the UI instead of the channel address whenever mPairType is PAIR_TYPE_USB;
     * cleared by clearUsbConnectInfo.
     */
    public String mUsbPairAddr;
    /**
     * When onConnectResult replays a parked USB channel as message 70, this field is sent as the
     * payload rather than the parked channel itself.
     */
    public ControlChannel mUsbChannel;
    /**
     * Report entry for the current P2P attempt. failConnectWifi writes an error code into it only
     * while its connectWifiResult is still 0, so each attempt is reported once.
     */
    public HandoffPairWifiEntry mWifiP2pInfo;

    /** The target AP of the last Wi-Fi setup request. */
    public wifi.WifiEntry wifiEntry = new wifi.WifiEntry();
    /**
     * Receives the accessory server and a fresh handler thread in handleCmdChannelConnected.
     * handleCmdChannelDisconnect unregisters its observer and quits that thread.
     */
    public SystemControlManager mControlStatus;
    public HandlerThread mHandlerThread;
    public BluetoothAccepter mAcceptor;
    /**
     * notifyWifiConnectionInfo casts this to ShareScreenCallback and tells its manager about a
     * Wi-Fi channel change.
     */
    public ShareScreenListener mScreenShareListener;
    public Context mContext;
    /**
     * Handler running ConnHandler's message table. Most methods check it for null and only log or
     * skip their work when it is absent.
     */
    public ConnHandler mConnHandler;
    /**
     * Removed from ConnectivityManagerEx in unregisterUsbP2p, which also drops pending message 71.
     */
    public UsbStateListener mUsbP2pCallback;
    public boolean mIsQuickConnect;
    public long mConnectStartTime;
    /**
     * Refreshed by onPeerRequestReceived each time the peer sends a request.
     */
    public long mLastActivityTime;
    public StateListener mStateListener;
    public UsbAccepter mUsbAccepter;
    /**
     * Compared only against PAIR_TYPE_USB. In USB mode P2P data-path events are ignored, share
     * servers survive a Wi-Fi close while connected, and the UI is given mUsbPairAddr.
     */
    public int mPairType;
    /**
     * File-share servers created by addShareServer. Each is stopped and removed when its own
     * command channel disconnects, and handleWifiClose stops and clears them all outside connected
     * USB mode.
     */
    public final List<FileShareServer> mShareServers = TextHelper.synchronizedArrayList();
    public volatile boolean mIsWifiP2pConnected = false;
    public volatile boolean mIsDataPathConnected = false;
    /**
     * Cleared on every failure and close path. listenBluetoothSocket skips closing Wi-Fi while it
     * is set, and handleCmdChannelDisconnect turns a running setup into a failure report.
     */
    public volatile boolean mIsWifiP2pSetupInProgress = false;
    /**
     * Set when handleWifiClose starts a close and cleared only when a close call runs with
     * disconnected true. While it is set, further non-final close requests return early.
     */
    public volatile boolean mIsWifiP2pDisconnecting = false;
    /**
     * System P2P state. handleWifiClose treats the value 5 as already disconnected, and 5 is also
     * the starting value, so a first close call is final at once until this changes.
     */
    public volatile int mSysWifiP2pState = 5;
    public HandoffBtConnector pcConnector = null;
    public HandoffWifiAccepter mP2pServer = null;
    public HandoffChannel mSecurityTransChannel = null;
    /**
     * Passed to both listener lists in handleCmdChannelDisconnect and cleared there afterwards.
     */
    public HandoffChannel mCmdTransChannel = null;

    // device connected now. if null, not have any device connected now.
    public ControlChannel mPairBtChannel = null;
    // device device now paired. if null, there is no device to pair.
    public PairDevice mPairDev = null;

    /**
     * Address of the command channel accepted last. It is overwritten by each accepted channel,
     * cleared on disconnect, and compared case-insensitively against pairing results.
     */
    public String mConnectedBtAddress = null;
    public ControlChannel mConnectedBtChannel = null;
    /**
     * Holds a channel from the device being paired that arrived during pairing. onConnectResult
     * replays it as message 43 (Bluetooth) or 70 (USB) and then clears it. Only one is held, so a
     * second arrival overwrites the first.
     */
    public ControlChannel mPendingConnectedChannel = null;
    /**
     * P2P setup request deferred until a close finishes. The final phase of handleWifiClose posts
     * it as message 20 unless one is already queued, and a command-channel disconnect discards it.
     */
    public ConnWifiP2pSetupRequest mPendingP2pConnectReq = null;

    /**
     * Set when a security channel is built. onAuthenResult acts only while it is set and clears it
     * first, so a second or late result is ignored.
     */
    public boolean mIsAuthenInProgress = false;
    public long mPendingTimestamp = 0L;
    public boolean mIsPcAuthorized = false;
    /**
     * True while an authorization dialog awaits the user. sendPcAuthorResponse and
     * handleCmdChannelDisconnect clear it.
     */
    public boolean mIsAuthorzing = false;
    public int mConnectType = 0;
    public DeviceListenerManager mListenerManager = null;

    // service receiver UI rule,start,pin result
    public MainService.ServiceUiListener mSrvReceiverUi = null;
    /**
     * Lock manager whose lock is released by handleWifiClose and failConnectWifi.
     */
    public WifiLockManager mWifiP2PManager = null;
    /**
     * Accessory server on the current command channel. Outbound peer messages (P2P setup, Wi-Fi
     * info, notes, share status, control commands) go through it, and each sender logs or returns
     * when it is null.
     */
    public HandoffBtAccessory mBluetoothAccepterServer = null;
    /**
     * Security accepter built for each accepted command channel. handleCmdChannelConnected stops
     * the previous one before replacing it, and disconnect stops it only if it sits on the
     * disconnected channel.
     */
    public HandoffSecAccepter mSecConnectorServer = null;
    /**
     * Set to 10 when a command channel is accepted, 1 when its accessory server is removed on
     * disconnect, and 22 when a Wi-Fi close completes.
     */
    public int mLastConnectState = -1;
    /**
     * Old-protocol pairing server from buildPairBluetoothChannel; closePairBTChannel detaches it
     * when it sits on the closed channel.
     */
    public BtConnectorServer mBtConnectorServer = null;
    /**
     * Security connector for outgoing pairing. startPairProcess needs it to be set and reports -10
     * otherwise; buildPairBluetoothChannel stops and replaces it.
     */
    public HandoffSecConnector mSecConnector = null;
    public String mDataPathAddr = null;
    public String mPendingPairAddr = null;
    /**
     * When set, stopUseDataPath sends message 30 at once instead of after
     * DATA_PATH_DISC_NOTIFY_DELAY.
     */
    public boolean mIsReconnectFlag = false;
    /**
     * Synchronized lists, yet every notification loop here still locks the list itself while
     * iterating, as these wrappers require.
     */
    public final List<ConnListener> mConnListeners = TextHelper.synchronizedArrayList();
    public final List<DataPathListener> mDataPathListeners = TextHelper.synchronizedArrayList();
    /**
     * One receiver per business type; registering again for the same type replaces the earlier
     * receiver.
     */
    public final Map<Integer, RemoteStateReceiver> mRemoteStateReceivers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Modules currently using the data path. When the set becomes empty, stopUseDataPath schedules
     * message 30 and startUseDataPath cancels it.
     */
    public Set<Object> mDataPathUserSet = Collections.synchronizedSet(new HashSet<>());
    public SinkConnectionMonitor mConnectionMonitor = null;
    public String mUsbBtAddr = null;
    public GarnetorDeviceStateMachine mSourceDeviceManager = null;
    /**
     * True from buildPairBluetoothChannel until closePairBTChannel; mPairChannelNotify forwards a
     * pairing-channel disconnect only while it is set.
     */
    public boolean mIsPairing = false;
    public boolean mIsBusy = false;
    public long mLastResetTime = 0L;
    public int mRetryTimes = 0;

    /**
     * Whether the PC is paired over Bluetooth SPP; cleared when the screen goes off.
     */
    public boolean sppPaired = false;

    /**
     * Pairing info of the connected device, refreshed before the session state is notified.
     */
    public Object pairInfo = null;

    public DataPathListener dataPathCallback = null;

    /**
     * Last connection error code, stored as 1000 + code; 0 when none.
     */
    public int lastErrorCode = 0;

    public int remoteDeviceType = -1;

    public boolean selfWifiCfgPending = false;

    public boolean stopImmediately = false;

    public boolean p2pRecoveryPending = false;

    public boolean receiveAuthorRequest = false;

    /**
     * Told once a pair response is accepted; a PairSuccessNotifier when set.
     */
    public Object pairSuccessNotifier = null;

    public HandoffBtConnector cmdConnector = null;

    public int btRetryOffset = 0;

    public SysStateManager.WifiEventCallback btConnProcess = null;

    public Runnable pendingTask = null;

    public String peerDeviceId = null;

    /**
     * Services the bound clients asked for, as a bit map.
     */
    public long serviceBitmap = 0L;

    public GarneTorManager.DeviceState mPairChannelObserver = new GarneTorManager.DeviceState() {
    };

    /**
     * Handles authorization requests and responses arriving over the security channel; attached to
     * each HandoffSecAccepter built in handleCmdChannelConnected.
     */
    public HandoffSecAccepter.SecAccepterCallback mSecServerObserver = new SecAccepterServerCallback();

    /**
     * Registered with SysStateManager as a Bluetooth callback in listenBluetoothSocket and removed
     * again in deinit.
     */
    public BluetoothStateListener mWifiStateReceiver = new BluetoothStateListener(this);

    /**
     * Passes an accepted channel to onReceiverConnected, which posts message 43 for the handler
     * thread.
     */
    public MessageListener mBtReceiverObserver = this::onReceiverConnected;

    /**
     * Disconnect listener added to each accepted command channel. It does not tear anything down
     * itself; it posts message 44 with arg1 3 for Bluetooth or 4 for USB, the same type codes
     * handleCmdChannelDisconnect assigns, and the handler thread decides what to do.
     */
    public ControlChannel.Listener mCmdChannelObserver = channel -> {
        Objects.toString(channel);
        LogUtils.checkModuleLoggable(TAG);
        Handler handler = mConnHandler;
        if (handler != null) {
            if (channel instanceof UsbChannel) {
                handler.sendMessage(handler.obtainMessage(44, 4, 0, channel));
            } else if (channel instanceof BluetoothChannel) {
                handler.sendMessage(handler.obtainMessage(44, 3, 0, channel));
            } else {
                Log.e(TAG, "onDisconnected: channel type is invalid");
            }
        } else {
            Log.e(TAG, "onDisconnected: null mConnHandler");
        }
    };

    /**
     * Disconnect listener on the outgoing pairing channel; while mIsPairing is set it posts
     * message 46 with arg1 3 and the channel.
     */
    public ControlChannel.Listener mPairChannelNotify = channel -> {
        if (channel != null && mIsPairing) {
            Handler handler = mConnHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(46, 3, 0, channel));
            } else {
                Log.e(TAG, "mPairBtCmdChannelNotify - onDisconnected: null mConnHandler");
            }
            return;
        }
        // Reached for a null channel and also whenever mIsPairing is false.
        Log.w(TAG, "mPairBtCmdChannelNotify - onDisconnected: null channel");
    };

    /**
     * Passes an accepted Wi-Fi TCP connection to the handler thread as message 25, with the
     * connection object as payload.
     */
    public MessageListener mWifiReceiverObserver = obj -> {
        LogUtils.logInfo(TAG, "mWifiReceiverObserver-onReceiverConnected: receive pc's wifi tcp connecttion.");
        Message msg = Message.obtain();
        msg.what = 25;
        msg.obj = obj;
        mConnHandler.sendMessage(msg);
    };

    /**
     * Builds the layering every server here talks through: a RouterChannel keyed by keyByte over
     * the raw channel, and a ModelChannel that encodes with the given registry on top. Callers
     * choose the registry and key per protocol.
     */
    public static ModelChannel buildChannelTransport(ByteChannel realChannel,
                                                     TlvCodec tlv, byte []keyByte) {
        RouterChannel router = new RouterChannel(keyByte, realChannel);
        ModelChannel model = new ModelChannel(router, tlv);
        return model;
    }

    /**
     * Handles a pair-response timeout. A non-String payload becomes an empty address. The UI gets
     * onPairFailed with -15, and connectFailed ends the attempt with -104. In USB mode the address
     * is swapped for mUsbPairAddr before both calls, so connectFailed also gets the USB address.
     */
    public static void handleResponseTimeout(HandoffConnMgr handoffConnMgr,
                                            Message msg) {
        Object obj = msg.obj;
        String addr;
        if (obj instanceof String) {
            addr = (String) obj;
        } else {
            addr = "";
        }
        Log.w(TAG, TextHelper.startBuilder("handle SEC_PAIR_RESPONSE_TIMEOUT ")
                .append(CommUtils.maskBtAddress(addr)).toString());

        if (handoffConnMgr.mSrvReceiverUi != null) {
            if (handoffConnMgr.mPairType == PAIR_TYPE_USB) {
                addr = handoffConnMgr.mUsbPairAddr;
            }
            ((CloseRangeListenerService.ServiceUiCallback) handoffConnMgr.mSrvReceiverUi).onPairFailed(addr, -15);
        } else {
            Log.w(TAG, "SEC_PAIR_RESPONSE_TIMEOUT: null mSrvReceiverUi");
        }
        handoffConnMgr.connectFailed(addr, -104);
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the class lock once the
     * instance exists, and the volatile field makes the second check and later readers see a
     * complete object.
     */
    public static HandoffConnMgr getInstance() {
        if (instance == null) {
            LogUtils.checkModuleLoggable(TAG);
            synchronized (HandoffConnMgr.class) {
                if (instance == null) {
                    LogUtils.checkModuleLoggable(TAG);
                    instance = new HandoffConnMgr();
                }
            }
        }
        return instance;
    }

    public final boolean isHandoffConnected() {
        LogUtils.checkModuleLoggable(TAG);
        return sIsHandoffConnected;
    }

    /**
     * Restarts the listening side. Unless a USB pairing is already connected, it closes the Wi-Fi
     * P2P path, but not while a setup is running. It then restarts the PcMdcConnectManager
     * acceptor and provider thread and registers the Bluetooth state callback. Each call repeats
     * the whole sequence.
     */
    public final void listenBluetoothSocket() {
        LogUtils.logInfo(TAG, "listenBluetoothSocket");
        if (mPairType == PAIR_TYPE_USB && isHandoffConnected()) {
            LogUtils.logInfo(TAG,
                    "listenBluetoothSocket: cur pair type is usb and already connect, not need "
                            + "to doResetStateMachine");
        } else {
            LogUtils.logInfo(TAG, "reset state machine step 1.");
            if (!mIsWifiP2pSetupInProgress) {
                handleWifiClose(false, -1);
            }
        }
        // 产生新的BluetoothAcceptor
        PcMdcConnectManager pcMdcConnectManager;
        // Creates the PcMdcConnectManager instance under its class lock the first time it is
        // needed.
        synchronized (PcMdcConnectManager.class) {
            if (PcMdcConnectManager.sInstance == null) {
                PcMdcConnectManager.sInstance = new PcMdcConnectManager();
            }
            pcMdcConnectManager = PcMdcConnectManager.sInstance;
        }
        Context context = mContext;
        LogUtils.logInfo("Handoff-PcMdcConnectManager", "startBluetoothAcceptor");
        // The acceptor is created once and then reused. stop before start lets a repeated call
        // restart it with the current accept listener.
        if (pcMdcConnectManager.bluetoothAcceptor == null) {
            pcMdcConnectManager.bluetoothAcceptor =
                    new BluetoothAccepter("432C4858-75BB-4E4F-A232-B09DC496045C", "MdcBluetooth");
        }
        pcMdcConnectManager.bluetoothAcceptor.stop();
        BluetoothAccepter bluetoothAcceptor = pcMdcConnectManager.bluetoothAcceptor;
        bluetoothAcceptor.listener = pcMdcConnectManager.acceptListener;
        bluetoothAcceptor.start();
        // Any earlier provider thread is quit safely before a new one replaces it, so repeated
        // calls keep one provider thread.
        if (pcMdcConnectManager.providerThread != null) {
            pcMdcConnectManager.providerThread.quitSafely();
        }
        (pcMdcConnectManager.providerThread = new HandlerThread("coauth-provider-thread"))
                .setUncaughtExceptionHandler(new ThreadExceptionHandler());
        pcMdcConnectManager.providerThread.start();
        // The thread is started before getLooper is called, because getLooper waits until the
        // thread has created its looper.
        pcMdcConnectManager.handler =
                pcMdcConnectManager.new ProviderHandler(pcMdcConnectManager.providerThread.getLooper());
        pcMdcConnectManager.context = context;
        SysStateManager.getInstance().addBluetoothCallback(mWifiStateReceiver);
    }

    /**
     * Sends P2P setup command 2 to the peer. The reason is "userClose" only when a context exists
     * and Wi-Fi is switched off locally; otherwise it is null.
     */
    public final void notifyRemoteWifiDisconnected() {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("notifyRemoteWifiDisconnected: mIsWifiP2pConnected ")
                .append(mIsWifiP2pConnected)
                .append(" mIsWifiP2pSetupInProgress "), mIsWifiP2pSetupInProgress, TAG);
        if (mBluetoothAccepterServer != null) {
            mBluetoothAccepterServer.sendWifiP2pSetupCommand(2,
                    mContext != null && !HandoffRadioUtil.isWifiEnabled(mContext) ? "userClose" : null);
        } else {
            Log.w(TAG, "notifyRemoteWifiDisconnected: null mBluetoothAccepterServer");
        }
    }

    /**
     * Sends the current Wi-Fi channel (in the pages field) to the peer only while connected and an
     * accessory server exists. The screen-share manager is told of the change with 0 regardless of
     * connection state.
     */
    public final void notifyWifiConnectionInfo() {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("notifyWifiConnectionInfo... sIsHandoffConnected = "),
                sIsHandoffConnected, TAG);
        if (sIsHandoffConnected && mBluetoothAccepterServer != null) {
            BinaryPayloadMessage systemControl = new BinaryPayloadMessage();
            systemControl.pages = CommUtils.getWifiChannel(mContext);
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "),
                    systemControl.pages, TAG);
            mBluetoothAccepterServer.sendWifiConnectionInfo(systemControl);
        }
        ShareScreenListener screenShareListener = mScreenShareListener;
        if (screenShareListener != null) {
            ((ShareScreenCallback) screenShareListener).manager.notifyWifiChannelChanged(0);
        }
    }

    /**
     * Finishes the authentication begun by handleCmdChannelConnected. It removes the 10 s timeout
     * message 64 and clears the flag. On success it completes pairing through onConnectResult, but
     * only when mPairDev's address matches. A plain type-1 pair without the special flag stops
     * before that, and a non-zero result does nothing further here.
     */
    public final void onAuthenResult(String addr, int authenResult) {
        Log.w(TAG, TextHelper.buildStringIntString("onAuthenResult: authenResult ",
                authenResult, " btAddr ").append(CommUtils.maskBtAddress(addr)).toString());

        if (!mIsAuthenInProgress) {
            Log.w(TAG, "onAuthenResult: mIsAuthenInProgress is false");
            return;
        }
        if (mConnHandler != null) {
            mConnHandler.removeMessages(64);
        }
        mIsAuthenInProgress = false;

        // 如果成功
        if (authenResult == 0) {
            if (mPairDev != null) {
                if ((mPairDev.pairType == 1) && !mPairDev.isSpecialPair) {
                    return;
                }

                // Case-insensitive match, so a result for another device never completes this
                // pairing.
                if (mPairDev.brMac != null && mPairDev.brMac.equalsIgnoreCase(addr)) {
                    LogUtils.logInfo(TAG, "onAuthenResult: RESPONSE_OK. finish ongoing connect process..");
                    onConnectResult(mPairDev.brMac, 0);
                }
            }
        }
    }

    /**
     * Runs when the command channel is ready. It resolves the peer address from the channel kind
     * and enables distributed files when supported. It then notifies connection listeners, marks
     * the connection up, opens a report record if none exists, informs the pairing manager, and
     * posts message 42 with the address.
     */
    public final void onCmdChannelConnected(int channelType, HandoffChannel channel) {
        if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(mContext))) {
            AppLifeManager.getInstance().addBusiness(2);
        } else {
            LogUtils.logInfo(TAG, "do nothing");
        }

        // 获取远程设备的物理mac
        String btMacAddr = null;
        // channel.channel is the wrapped raw channel. Anything that is not a ControlChannel leaves
        // the address null, and the method returns below without notifying anyone.
        if (!(channel.channel instanceof ControlChannel)) {
            Log.e(TAG, "getBtMacAddr instanceof error");
        } else {
            ControlChannel btCmdChannel = (ControlChannel) channel.channel;
            // The three checks are separate ifs, so a channel matching more than one kind takes
            // its address from the last matching branch; a generic Channel uses
            // mConnectedBtAddress.
            if (btCmdChannel instanceof BluetoothChannel) {
                btMacAddr = ((BluetoothChannel) btCmdChannel).getRemoteAddress();
            }
            if (btCmdChannel instanceof UsbChannel) {
                // USB connections record usb_window_cast_state as "true" in secure settings;
                // handleCmdChannelDisconnect writes "false" again for USB pairings.
                Settings.Secure.putString(mContext.getContentResolver(),
                        "usb_window_cast_state", "true");
                btMacAddr = mUsbBtAddr;
            }
            if (btCmdChannel instanceof Channel) {
                btMacAddr = mConnectedBtAddress;
            }
        }
        if (btMacAddr == null) {
            Log.e(TAG, "onCmdChannelConnected get btMacAddr is null!");
            return;
        }
        LogUtils.logInfo(TAG, TextHelper.buildStringIntString("cmd connect channelType ",
                channelType, " btMacAddr ").append(CommUtils.maskBtAddress(btMacAddr))
                .append(" transChannel ").append(channel)
                .append(" isInitiator ").append(false).append(" isBound ").append(true).toString());

        // On test builds the beta-club listener is registered; registerConnListener skips a
        // duplicate, so repeated connects register it once.
        if (EmuiUtils.isTestUser()) {
            BetaClubManager betaClubManager = BetaClubManager.getInstance();
            LogUtils.logInfo("handoff-BetaClubManager", "initSource");
            betaClubManager.context = mContext;
            getInstance().registerConnListener(betaClubManager.channelListener);
        }

        HandoffDistributedFileManager.getInstance();
        // byte 16 of the peer capabilities marks PC distributed file support
        byte[] capabilities = HandoffUtils.remoteCapabilities;
        boolean isSupportPcMdfs;
        // The length check guards index 16. For example, a 16-byte array (indices 0 to 15) fails
        // it and support stays off, while a 17-byte array with byte 16 equal to 1 passes if the
        // chip also allows distributed files.
        if (capabilities != null && capabilities.length - 1 >= 16 && capabilities[16] == 1
                && ChipCapabilities.isDistributedFileEnabled()) {
            isSupportPcMdfs = true;
        } else {
            isSupportPcMdfs = false;
        }
        SinkLogHelper.logStringAndFlag("isSupportPcMdfs:", isSupportPcMdfs,
                "handoff-dfs-HandoffDistributedFileManagerNew");
        if (isSupportPcMdfs) {
            HandoffDistributedFileManager.getInstance().enableSupport(mContext, new EmptyCallback(), -1);
        }

        // Listeners are called while the list lock is held, so registering or unregistering from
        // another thread waits until the loop finishes.
        synchronized (mConnListeners) {
            int size = mConnListeners.size();
            for (int i = 0; i < size; i++) {
                ConnListener l = mConnListeners.get(i);
                if (l != null) {
                    l.onCmdChannelReady(channel);
                }
            }

            // Old device profiles are cleaned up only for non-USB pairings, still inside the
            // listener lock.
            if (mPairType != PAIR_TYPE_USB) {
                deleteOldDevice();
            } else {
                LogUtils.logInfo(TAG, "connect type is usb");
            }
        }

        // Set only after the listeners ran, so a listener that checks isHandoffConnected inside
        // onCmdChannelReady still sees the previous value.
        sIsHandoffConnected = true;
        mPendingPairAddr = null;

        Object bizLock = HandoffBdReport.bizLock;
        ConnectRecord bizEntry;
        synchronized (bizLock) {
            bizEntry = HandoffBdReport.bizEntry;
        }
        // A record is created only when none is open, so the start time of an earlier record is
        // kept.
        if (bizEntry == null) {
            long curTime = System.currentTimeMillis();
            ConnectRecord record;
            synchronized (bizLock) {
                record = HandoffBdReport.bizEntry = new ConnectRecord();
            }
            record.startTime = curTime;
        }

        // When the pairing manager's isSyraTecConnect is set, a value produced by
        // KeyUtils.generateBytes over a 16-byte buffer is stored through updateToken and sent as
        // the response code. Other connections hand the ready channel and address to the pairing
        // manager instead.
        HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        if (pairConnManager.isSyraTecConnect) {
            LogUtils.logInfo("HandoffPairConnManager", "notifyBuildBusinessChannelResponse");
            if (pairConnManager.businessAccessory != null) {
                StringCodeMessage response = new StringCodeMessage();
                KeyUtils.updateToken(KeyUtils.generateBytes(new byte[16], 16));
                response.code = KeyUtils.sToken;
                pairConnManager.businessAccessory.sendResponse(response);
            }
        } else {
            pairConnManager.notifyCmdChannelReady(channel, btMacAddr);
        }

        // Message 42 moves the rest of the connect handling for this address onto the handler
        // thread.
        if (mConnHandler != null) {
            mConnHandler.sendMessage(mConnHandler.obtainMessage(42, 0, 0, btMacAddr));
        } else {
            Log.e(TAG, "onCmdChannelConnected mConnHandler = null");
        }
    }

    /**
     * Single exit for a pairing or connect attempt, reached from success, failure, timeout and
     * deinit (-3). It cancels pairing timers, reports to the UI, closes the pairing channel and
     * replays any channel that arrived meanwhile. A failure is turned into success when the
     * address is already connected: for example, -104 for an address that isDeviceConnected
     * confirms becomes 0, and the UI is told the pairing succeeded.
     */
    public final void onConnectResult(String addr, int result) {
        // Defaults to 1 without a pairing device. It is read here because closePairBTChannel below
        // clears mPairDev.
        int deviceType = mPairDev != null ? mPairDev.deviceType : 1;
        LogUtils.logInfo(TAG, TextHelper.buildStringIntString("onConnectResult: result ",
                result, " btAddr ").append(CommUtils.maskBtAddress(addr))
                .append(" deviceType ").append(deviceType).toString());

        // Removes the pairing timers, including 61, the 20 s timeout armed in startPairProcess, so
        // none of them fires after the result is known.
        if (mConnHandler != null) {
            mConnHandler.removeMessages(16);
            mConnHandler.removeMessages(15);
            mConnHandler.removeMessages(52);
            mConnHandler.removeMessages(76);
            mConnHandler.removeMessages(61);
        }

        if (result != 0 && isDeviceConnected(addr)) {
            LogUtils.logInfo(TAG, "onConnectResult:  force set result to RESPONSE_OK, as connected");
            result = 0;
        }
        String uiAddr;
        if (mPairType == PAIR_TYPE_USB) {
            uiAddr = mUsbPairAddr;
        } else {
            uiAddr = addr;
        }

        // For -3, the value deinit passes, the UI is not told. Phone connection statistics are
        // reported and the reporter is disabled instead, and the connect manager is told 0 unless
        // the device type is 2.
        if (result != -3) {
            if (mSrvReceiverUi != null) {
                ((CloseRangeListenerService.ServiceUiCallback) mSrvReceiverUi).onPairResult(result, uiAddr, deviceType);
            } else {
                Log.w(TAG, "onConnectResult: null mSrvReceiverUi");
            }
        } else {
            DfxReporter.getInstance().reportPhoneConnectionStatistics(1);
            DfxReporter.getInstance().enabled = false;
            if (deviceType != 2) {
                EmcomConnectManager.getInstance().notifyConnectResult(uiAddr, 0, 0);
            }
        }

        LogUtils.logInfo(TAG, TextHelper.startBuilder("HandoffConnectTime Source: [verify end]"
                + " closePairBluetoothChannel. time=").append(CommUtils.getElapsedMillis()).toString());
        // The pairing channel is closed for every result, success included. closePairBTChannel
        // does nothing beyond clearing flags when the address differs from mPairDev's.
        closePairBTChannel(mPairBtChannel, addr);

        // On success, a command channel to a different address is closed so only the newly paired
        // device stays. On failure, a USB pairing drops its P2P callback and USB addresses.
        if (result == 0) {
            if (mConnectedBtAddress != null && (addr != null) && !mConnectedBtAddress.equalsIgnoreCase(addr)) {
                closeCurrentCmdChannel();
            }
        } else {
            if (mPairType == PAIR_TYPE_USB) {
                unregisterUsbP2p();
                clearUsbConnectInfo();
            }
        }

        // handleCmdChannelConnected parks a channel that arrives from the device being paired; now
        // that pairing is over, it is replayed to the handler thread.
        if (mPendingConnectedChannel != null) {
            if (mConnHandler != null) {
                Log.w(TAG, "onPairResult: send pending " +
                        "CMD_CHANNEL_CONNECTED event");
                if (mPendingConnectedChannel instanceof BluetoothChannel) {
                    mConnHandler.sendMessage(mConnHandler.obtainMessage(43,
                            0, 0,
                            mPendingConnectedChannel));
                } else if (mPendingConnectedChannel instanceof UsbChannel) {
                    mConnHandler.sendMessage(mConnHandler.obtainMessage(70,
                            0, 0,
                            mUsbChannel));
                } else {
                    Log.e(TAG, "onPairResult mPendingConnectedBtChannel is null");
                }
            } else {
                Log.e(TAG, "onPairResult mConnHandler = null");
            }
            mPendingConnectedChannel = null;
        }
    }

    public final void onDataPathConnectStart(int channelType) {
        TextHelper.logDebugStringInt("onDataPathConnectStart: channelType ", channelType, TAG);
        synchronized (mDataPathListeners) {
            int size = mDataPathListeners.size();
            for (int i = 0; i < size; i++) {
                DataPathListener l = mDataPathListeners.get(i);
                if (l != null) {
                    l.onDataPathConnectStarted();
                }
            }
        }
    }

    /**
     * Marks the data path up and calls onDataPathReady then onDataPathActive on each listener. It
     * then sends event 1 with the connected address to the conflict state machine. A P2P event
     * during a USB pairing is dropped before the flag changes.
     */
    public final void onDataPathConnected(int channelType) {
        Log.w(TAG, TextHelper.concatStringInt("onDataPathConnected: channelType ", channelType));

        if (mPairType == PAIR_TYPE_USB && channelType == CHANNEL_INDEX_P2P) {
            Log.w(TAG, "onDataPathConnected: pair type is usb,channel type is p2p --- ignore");
            return;
        }
        mIsDataPathConnected = true;
        synchronized (mDataPathListeners) {
            int size = mDataPathListeners.size();
            for (int i = 0; i < size; i++) {
                DataPathListener l = mDataPathListeners.get(i);
                if (l != null) {
                    l.onDataPathReady();
                    l.onDataPathActive();
                }
            }
        }
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1, mConnectedBtAddress);
    }

    /**
     * The early return makes repeated disconnects harmless. The flag is cleared after the USB/P2P
     * check, so an ignored event leaves it set.
     */
    public final void onDataPathDisconnected(int channelType) {
        LogUtils.checkModuleLoggable(TAG);
        if (!mIsDataPathConnected) {
            Log.w(TAG, "onDataPathDisconnected: already disconnected .");
            return;
        }

        if (mPairType == PAIR_TYPE_USB && channelType == CHANNEL_INDEX_P2P) {
            Log.w(TAG, "onDataPathDisconnected: pair type is usb,channel type is p2p --- " +
                    "ignore");
            return;
        }
        mIsDataPathConnected = false;

        synchronized (mDataPathListeners) {
            int size = mDataPathListeners.size();
            for (int i = 0; i < size; i++) {
                DataPathListener l = mDataPathListeners.get(i);
                if (l != null) {
                    l.onDataPathStopped();
                }
            }
        }
        // The address is cleared only after the listeners ran, so they can still read it during
        // onDataPathStopped.
        mDataPathAddr = null;
    }

    /**
     * Routes a command channel from the new architecture into the same path as accepted channels;
     * USB channels are refused here.
     */
    public final void onNewDeviceCmdChannelConnected(OnehopChannelConstants.OnehopChannelType type,
                                                     ControlChannel channel) {
        if (channel == null) {
            Log.w(TAG, "onNewDeviceCmdChannelConnected: channel is null");
            return;
        }
        if (type == OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_USB) {
            Log.w(TAG, "onNewDeviceCmdChannelConnected: for newArch, usb is NOT for pad");
            return;
        }
        onReceiverConnected(channel);
    }

    /**
     * Removes the pairing timeout message 61 and reports the result through onConnectResult.
     */
    public final void connectFailed(String addr, int result) {
        CommUtils.maskBtAddress(addr);
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.removeMessages(61);
        }
        onConnectResult(addr, result);
    }

    /**
     * A listener already present is not added again, so each listener is notified once per event.
     */
    public final void registerConnListener(ConnListener l) {
        Objects.toString(l);
        LogUtils.checkModuleLoggable(TAG);
        synchronized (mConnListeners) {
            if (!mConnListeners.contains(l)) {
                mConnListeners.add(l);
            }
        }
    }

    public final void registerDataPathListener(DataPathListener l) {
        Objects.toString(l);
        LogUtils.checkModuleLoggable(TAG);
        synchronized (mDataPathListeners) {
            if (!mDataPathListeners.contains(l)) {
                mDataPathListeners.add(l);
            }
        }
    }

    /**
     * A receiver for the same business type replaces the earlier one. Exceptions thrown by put are
     * logged and swallowed.
     */
    public final void registerRemoteServerStateReceiver(int busiType,
                                                        RemoteStateReceiver receiver) {
        LogUtils.logInfo(TAG, "registerRemoteServerStateReceiver: busiType " + busiType + " receiver " + receiver);

        synchronized (mRemoteStateReceivers) {
            try {
                mRemoteStateReceivers.put(busiType, receiver);
            } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e) {
                Log.e(TAG, "registerRemoteServerStateReceiver exception:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Only posts message 2; the reset itself runs later on the handler thread.
     * handleCmdChannelConnected calls this after recording a new channel.
     */
    public final void resetStateMachine() {
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.sendMessage(mConnHandler.obtainMessage(2, 0, 0, null));
        } else {
            Log.e(TAG, "resetStateMachine mConnHandler = null");
        }
    }

    /**
     * 发送单向控制帧，控制对端业务行为
     * @param business business type
     * @return false if there is no bluetooth accepter server
     */
    public final boolean sendServerControlCommand(int business) {
        LogUtils.checkModuleLoggable(TAG);
        HandoffBtAccessory accepterServer = mBluetoothAccepterServer;
        if (accepterServer != null) {
            AppLogger.info("HandoffBtAcc", TextHelper.buildFiveParts(
                    "sendServerControlCommand. ctrlCode ", 1, " connType ", 0, " businessType ")
                    .append(business).toString());
            // The method returns true whenever the accessory server exists, even when its channel
            // is null and nothing was sent. Control code 1 and connection type 0 are fixed; only
            // the business type varies.
            ModelChannel channel = accepterServer.channel;
            if (channel != null) {
                ChannelMessage crtlMsg = new ChannelMessage();
                crtlMsg.ctrlCode = 1;
                crtlMsg.connType = 0;
                crtlMsg.busiType = business;
                channel.send(crtlMsg);
            }
            AppLogger.info("HandoffBtAcc", TextHelper.startBuilder("sendServerControlCommand. channel is ")
                    .append(accepterServer.channel).toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts a message to the connection handler; without a handler the message is dropped and only
     * its id is logged.
     */
    public final void sendConnMessage(int what, int arg1, int arg2, Object obj) {
        if (mConnHandler != null) {
            mConnHandler.sendMessage(mConnHandler.obtainMessage(what, arg1, arg2, obj));
        } else {
            Log.e(TAG, TextHelper.concatStringInt("sendConnMessage: null mConnHandler - msgId ", what));
        }
    }

    /**
     * Answers a PC authorization request that handleAuthorizationRequest showed a dialog for. Code
     * 0 grants: timestamp 0 enables video-record authorization, and any other value is ORed into
     * the stored bits. For example, stored 0b0101 and timestamp 0b0010 give 0b0111. The reply
     * frame carries code in channel and the bits in timestamp.
     */
    public final void sendPcAuthorResponse(int code, long timestamp) {
        if (!getInstance().isHandoffConnected()) {
            Log.e(TAG, "sendPcAuthorResponse handoff disconnect ");
            return;
        }
        Frame msg = new Frame();
        msg.channel = code;
        msg.timestamp = timestamp;
        getInstance().mIsAuthorzing = false;
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("sendPcAuthorResponse responsecode : ").append(code)
                .append(", businessAuthorzation : ").append(timestamp)
                .append(",authorzing : "), getInstance().mIsAuthorzing, TAG);
        if (code == 0) {
            if (timestamp == 0L) {
                HandoffManager.getInstance().setVideoRecordAuthorization(mContext, true);
            } else {
                long businessAuthorStatus = mContext.getSharedPreferences("coffee_mate_preference", 0)
                        .getLong("key_authorization", 0L);
                long authorStatus = timestamp | businessAuthorStatus;
                Log.e(TAG, "businessAuthorStatus : " + businessAuthorStatus + ", authorStatus : "
                        + authorStatus);
                HandoffManager.getInstance().setAuthorization(mContext, authorStatus);
            }
        }

        // The grant above is stored even when no security accepter exists to carry the reply.
        if (mSecConnectorServer == null) {
            Log.e(TAG, "sendPcAuthorResponse mSecConnectorServer is null");
            return;
        }
        mSecConnectorServer.sendInterAuthorNotification(msg);
    }

    /**
     * Sends the address back as a Note. For peer type 2 or 8 it goes through the pairing manager's
     * accessory server, otherwise through this manager's own.
     */
    public final void sendResponse(String addr) {
        if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(mContext))) {
            HandoffBtAccessory bluetoothAccepterServer = HandoffPairConnManager.InstanceHolder.INSTANCE.bluetoothAccepterServer;
            if (bluetoothAccepterServer != null) {
                Note text = new Note();
                text.text = addr;
                bluetoothAccepterServer.sendParcel(text);
            } else {
                Log.w("HandoffPairConnManager", "mBluetoothAccepterServer is null");
            }
        } else {
            if (mBluetoothAccepterServer != null) {
                Note text = new Note();
                text.text = addr;
                mBluetoothAccepterServer.sendParcel(text);
            } else {
                Log.w(TAG, "sendResponse: mBluetoothAccepterServer .");
            }
        }
    }

    /**
     * Reports a file-share server status with fixed kind 1, server type 2 and state 4; sequence
     * goes into responseCode, type into port and shareFlag into param. Nothing is sent while
     * disconnected.
     */
    public final void sendTcpFileShareServerStatusNotify(int sequence, int type, int shareFlag) {
        TextHelper.logDebugStringInt("sendTcpFileShareServerStatusNotify responseCode ", sequence, TAG);
        HandoffBtAccessory bluetoothAccepterServer;

        bluetoothAccepterServer = mBluetoothAccepterServer;
        if (bluetoothAccepterServer == null) {
            Log.w(TAG, "sendTcpFileShareServerStatusNotify:mBluetoothAccepterServer is null ");
            return;
        }
        if (sIsHandoffConnected) {
            RemoteServerStatus strServerStatus = new RemoteServerStatus();
            strServerStatus.responseCode = sequence;
            strServerStatus.statusKind = 1;
            strServerStatus.serverType = 2;
            strServerStatus.serverState = 4;
            strServerStatus.port = type;
            strServerStatus.param = shareFlag;

            bluetoothAccepterServer.sendParcel(strServerStatus);
        }
    }

    /**
     * Calls a platform setter by reflection. A static getter returns the manager object, then
     * setNetworkReconnectionState(boolean) is invoked on it. Returns false when the getter yields
     * null or any reflective step throws one of the listed exceptions, and true otherwise; the
     * finally log runs on every path.
     */
    public final boolean setNetworkReconnectionState(boolean status) {
        java.lang.String className = "android.util.HwBrariLia";
        java.lang.String methodName = "getHwPCManager";
        java.lang.String managerClassName = "android.pc.IHwPCManager";
        java.lang.String setterName = "setNetworkReconnectionState";
        try {
            Object hwPCManager = Class.forName(className).getMethod(methodName).invoke(null);
            if (hwPCManager == null) {
                Log.e(TAG, "invoke null");
                return false;
            }
            Class.forName(managerClassName).getMethod(setterName, boolean.class).invoke(hwPCManager, status);
            LogUtils.logInfo(TAG, "setNetworkReconnectionState set ok. isReconnecting:" + status);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            Log.e(TAG, "setNetworkReconnectionState no use");
            return false;
        } finally {
            LogUtils.logInfo(TAG, "setNetworkReconnectionState end");
        }

        return true;
    }

    /**
     * The peer sent a request; it counts as activity on the connection.
     */
    public final void onPeerRequestReceived() {
        mLastActivityTime = System.currentTimeMillis();
    }

    /**
     * Marks the handoff connection as up.
     */
    public final void onHandoffConnected() {
        sIsHandoffConnected = true;
    }

    /**
     * A connection command from a bound client: 1 pairs with the device the JSON extra
     * describes, 2 disconnects the current device. Returns 0 when the command is taken, -1 for
     * an unknown command or a device without a valid Bluetooth address.
     */
    public final int handleCommand(int serviceType, int cmd, String extra) {
        LogUtils.logInfo(TAG, "handleCommand serviceType " + serviceType + " cmd " + cmd);
        if (cmd == 1) {
            PairDevice device = HandoffUtils.parseDeviceInfo(extra);
            if (device.brMac == null) {
                Log.e(TAG, "handleCommand: device brMac invalid");
                return -1;
            }
            startPairProcess(device);
            return 0;
        }
        if (cmd == 2) {
            discCurrentDeviceConnection();
            return 0;
        }
        Log.e(TAG, "handleCommand: unsupported command " + cmd);
        return -1;
    }

    public final void updateServiceBitmap(long bitmap) {
        serviceBitmap = bitmap;
    }

    /**
     * State 2 tells the connection listeners the session channel is ready, state 0 that it is
     * gone; other states are only logged.
     */
    public final void notifyConnectState(int state, HandoffChannel channel) {
        LogUtils.logInfo(TAG, "notifyConnectState: " + state);
        synchronized (mConnListeners) {
            for (ConnListener listener : mConnListeners) {
                if (state == 2) {
                    listener.onCmdChannelReady(channel);
                } else if (state == 0) {
                    listener.onCmdChannelDisconnected(channel);
                }
            }
        }
    }

    /**
     * Posts empty message 55; without a handler nothing happens.
     */
    public final void notifyPairReady() {
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.sendEmptyMessage(55);
        }
    }

    /**
     * Starts pairing on the security connector built by buildPairBluetoothChannel and arms a 20 s
     * timeout (message 61 carrying the address) after removing older pairing timers. Without a
     * connector or handler it reports -10 through onConnectResult. A null device reports -10 with
     * a null address.
     */
    public final void startPairProcess(PairDevice pairDev) {
        if (pairDev == null) {
            Log.e(TAG, "startPairProcess: pairDev == null");
            onConnectResult(null, -10);
            return;
        }
        TrustCirclePcAdapter.getInstance().pairingMode = false;
        if (mSecConnector != null) {
            // Types 2 and 8 pair through a TrustUpdateTask on the handler thread. Other peers pass a
            // mode: 1 when no device was paired before, 3 when the same address was paired last,
            // and 2 when a different one was.
            if (PadCommonUtils.isTypeTwoOrEight(pairDev.deviceType)) {
                getInstance().mConnHandler.post(new TrustUpdateTask(this, pairDev, 1));
            } else {
                HandoffConnMgr connMgr = getInstance();
                String lastPairedAddr = HandoffManager.getInstance().getLastPairedDeviceMacAddress(connMgr.mContext);
                // Example: if the stored last address equals pairDev.brMac when letter case is
                // ignored, the mode is 3. A different stored address gives 2, and a null or empty
                // one gives 1.
                mSecConnector.startPair(lastPairedAddr != null && !lastPairedAddr.isEmpty()
                        ? lastPairedAddr.equalsIgnoreCase(pairDev.brMac) ? 3 : 2 : 1, 0);
            }

            // Report timing is recorded after the pairing call has been issued, for both branches.
            HandoffBdReport.getConnectionEntry().pairStartTime =
                    System.currentTimeMillis();
            HandoffBdReport.fillConnectionScene();
            if (mConnHandler != null) {
                mConnHandler.removeMessages(52);
                mConnHandler.removeMessages(76);
                mConnHandler.removeMessages(61);
                mConnHandler.sendMessageDelayed(
                        mConnHandler.obtainMessage(61,
                                0, 0, pairDev.brMac),
                        20000L);

                // In USB mode the UI is told the USB address rather than the device's Bluetooth
                // address.
                if (mSrvReceiverUi != null) {
                    if (mPairType == PAIR_TYPE_USB) {
                        ((CloseRangeListenerService.ServiceUiCallback) mSrvReceiverUi).onPairStart(mUsbPairAddr);
                    } else {
                        ((CloseRangeListenerService.ServiceUiCallback) mSrvReceiverUi).onPairStart(pairDev.brMac);
                    }
                } else {
                    Log.e(TAG, "startPairProcess: null mSrvReceiverUi");
                }
            } else {
                Log.e(TAG, "startPairProcess: null mConnHandler");
                onConnectResult(pairDev.brMac, -10);
            }
        } else {
            Log.e(TAG, "startPairProcess: null mSecConnectorServer");
            onConnectResult(pairDev.brMac, -10);
        }
    }

    /**
     * Registers a data-path user and cancels a pending message 30, so a module that joins during
     * the 30 s grace period keeps the path. A null module only cancels the message.
     */
    public final void startUseDataPath(Object module) {
        if (mConnHandler == null) {
            Log.w(TAG, "startUseDataPath module " + module + " mConnHandler is null");
            return;
        }
        mConnHandler.removeMessages(30);
        if (module != null) {
            mDataPathUserSet.add(module);
        }
        LogUtils.logInfo(TAG, "startUseDataPath module " + module + " mDataPathUserSet size " + mDataPathUserSet.size());
    }

    /**
     * Asks the peer to set up Wi-Fi P2P (command 1) and arms an 8 s timeout, message 29, which
     * cancelWifiTimeouts and failConnectWifi remove. A setup already in progress is only logged,
     * and the request is sent again. Without an accessory server, listeners are told the attempt
     * failed and the trace is ended.
     */
    public final boolean startWifiP2pSetup() {
        HiTraceId connectTraceId = HiTrace.begin(CollaborationBussinessType.P2P_CONNECT.getName(), 0);
        HandoffBdReport.getConnectionEntry().setP2pTraceId(connectTraceId);
        TextHelper.logDebugBuilderBoolean(new StringBuilder()
                .append("startWifiP2pSetup: mIsWifiP2pConnected ")
                .append(mIsWifiP2pConnected)
                .append(" mIsWifiP2pSetupInProgress "), mIsWifiP2pSetupInProgress, TAG);

        if (mIsWifiP2pSetupInProgress) {
            Log.w(TAG, "startWifiP2pSetup: mIsWifiP2pSetupInProgress true");
        }
        if (mBluetoothAccepterServer != null) {
            mBluetoothAccepterServer.sendWifiP2pSetupCommand(1, null);
            if (mConnHandler != null) {
                mConnHandler.sendMessageDelayed(mConnHandler.obtainMessage(29), 8000L);
            }
            else
            {
                Log.e(TAG, "startWifiP2pSetup: mConnHandler is null");
            }
            return true;
        } else {
            Log.w(TAG, "startWifiP2pSetup: mBluetoothAccepterServer is null");
            handleWifiConnectFailed();
            HiTrace.end(connectTraceId);
            return false;
        }
    }

    /**
     * Cleans up old device profiles. For peer type 2 it then records the peer as trusted in
     * several stores, unless the pairing manager's isSyraTecConnect is set, a business is being
     * continued, or the peer type is unsupported. In every case it finally stores the peer type as
     * the last connected type.
     */
    public final void deleteOldDevice() {
        if (DeviceProfileManager.sInstance == null) {
            synchronized (DeviceProfileManager.class) {
                if (DeviceProfileManager.sInstance == null) {
                    DeviceProfileManager.sInstance = new DeviceProfileManager();
                }
            }
        }

        DeviceProfileManager.sInstance.deleteOldDevice(mContext);
        int remotePairedDeviceType = HandoffManager.getInstance().getRemotePairedDevicesType(mContext);
        if (remotePairedDeviceType == 2) {
            HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
            if (handoffPairConnManager.isSyraTecConnect) {
                Log.w("HandoffPairConnManager", "syratec connect, no need to add trust device");
            } else {
                GarnetorSourceManager sourceManager = GarnetorSourceManager.InstanceHolder.INSTANCE;
                String phoneUdid = sourceManager.deviceId;
                Context context = handoffPairConnManager.context;
                if (ContinuityManager.getInstance().businessContinue) {
                    Log.w("Handoff-GarnetorSourceManager", "isBusinessContinue, no need to add");
                } else if (!sourceManager.isSupportAsyncAccountGarnetor(HandoffManager.getInstance()
                        .getRemotePairedDevicesType(context))) {
                    Log.w("Handoff-GarnetorSourceManager", "not support garnetor 2.0");
                } else {
                    // The peer is tagged with type code "011" both here and in the database row
                    // inserted below.
                    sourceManager.setDeviceInfo("011", phoneUdid);
                    // Three trust cases. An already trusted peer only gets its profile connection
                    // ensured. Trust state 2 first adds the peer to the group named in the call.
                    // Otherwise stale auth info may be deleted and no profile device is added, but
                    // device info is still stored below.
                    if (sourceManager.isTrusted()) {
                        sourceManager.ensureProfileConnected();
                    } else if (sourceManager.pairedTrustState == 2) {
                        HiChainManager hiChainManager = HiChainPcAdapter.getInstance().hiChainManager;
                        if (hiChainManager == null) {
                            Log.e("Handoff-HiChainPcAdapter", "mHichainManager is null");
                        } else {
                            hiChainManager.addTrustedDevice("PHONE_HICHAIN_GROUP", phoneUdid, phoneUdid);
                        }
                        sourceManager.ensureProfileConnected();
                    } else {
                        if (!TrustCirclePadAdapter.getInstance().isSourceAuthDevice(2)) {
                            HiChainPcAdapter pcAdapter = HiChainPcAdapter.getInstance();
                            LogUtils.logInfo("Handoff-HiChainPcAdapter", "deleteAuthInfo");
                            byte[] authInfo = pcAdapter.authInfo;
                            // The auth info is handed over as a clone and the field is nulled
                            // afterwards, so the adapter no longer refers to it.
                            if (authInfo != null) {
                                pcAdapter.deleteAuthInfo((byte[]) authInfo.clone());
                                pcAdapter.authInfo = null;
                            }
                        }
                        Log.w("Handoff-GarnetorSourceManager", "no need to add profile device");
                    }
                    sourceManager.putDeviceInfo();

                    // Creates the decision SDK for the peer and inserts its id, type code and
                    // Bluetooth address into the device database.
                    ConnectPcManager.getInstance().createDecisionSdk(phoneUdid);
                    ConnectPcManager connectPcManager = ConnectPcManager.getInstance();
                    String brMac = sourceManager.brMac;
                    ContentValues values = new ContentValues();
                    values.put("device_id", phoneUdid);
                    values.put("device_type", "011");
                    values.put("device_br_mac", brMac);
                    new DeviceDatabaseHelper(connectPcManager.context).insertDevice(values);
                }
            }
        } else {
            Log.e(TAG, "onCmdChannelConnected remote paird device type is others");
        }
        HandoffManager.getInstance().setLastConnectDeviceType(mContext, remotePairedDeviceType);
    }

    /**
     * Removes a data-path user. Once the set is empty, message 30 is scheduled at once when
     * mIsReconnectFlag is set and after 30 s otherwise. Example: two users leave in turn; only the
     * second call schedules 30, and a startUseDataPath within the next 30 s cancels it.
     */
    public final void stopUseDataPath(Object module) {
        if (module != null) {
            mDataPathUserSet.remove(module);
        }
        LogUtils.logInfo(TAG, "stopUseDataPath module " + module + " mDataPathUserSet size " + mDataPathUserSet.size());
        if (mDataPathUserSet.isEmpty()) {
            if (mConnHandler == null) {
                Log.w(TAG, "stopUseDataPath module " + module + " mConnHandler is null");
                return;
            }
            mConnHandler.removeMessages(30);
            if (mIsReconnectFlag) {
                mConnHandler.sendEmptyMessage(30);
            } else {
                mConnHandler.sendEmptyMessageDelayed(30, DATA_PATH_DISC_NOTIFY_DELAY);
            }
        }
    }

    /**
     * Starts a file-share server on a command channel. A disconnect listener is added first, so
     * the server is removed when that channel drops. The server then runs over a RouterChannel
     * keyed by the status frame with a ModelChannel on top. A USB channel is opened only after the
     * server has started.
     */
    public final void addShareServer(ControlChannel cmd) {
        Objects.toString(cmd);
        LogUtils.checkModuleLoggable(TAG);
        cmd.addListener(channel -> {
            Objects.toString(channel);
            LogUtils.checkModuleLoggable(TAG);
            int size;
            synchronized (mShareServers) {
                for (FileShareServer server : mShareServers) {
                    // Servers are matched by their callback being the disconnected channel, and
                    // only the first match is stopped, with code -1. The break is required:
                    // continuing the for-each after remove would throw
                    // ConcurrentModificationException.
                    if (server.callback == channel) {
                        server.stop(-1);
                        mShareServers.remove(server);
                        break;
                    }
                }
                size = mShareServers.size();
            }
            TextHelper.logDebugStringInt("share srv list size is ", size, TAG);
        });
        FileShareServer server = new FileShareServer(mContext, false, null);
        MessageRegistry registry = MessageRegistry.INSTANCE;
        byte[] k = HicomApi.getStatusFrame();

        HandoffChannel transChannel = new HandoffChannel(cmd);
        RouterChannel router = new RouterChannel(k, transChannel);
        ModelChannel model = new ModelChannel(router, registry);

        server.start(model, cmd);

        if (cmd instanceof UsbChannel) {
            ((UsbChannel) cmd).open();
        }
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();

        synchronized (connMgr.mShareServers) {
            connMgr.mShareServers.add(server);
        }
    }

    /**
     * The local authentication session is cleared only when the adapter is paired with mPairDev
     * and no PIN flow is active. The stored paired-device info is cleared in every case.
     */
    public final void unPairDevice() {
        Log.w(TAG, "unPairDevice");
        // 本地清除entity
        if (HiChainPcAdapter.getInstance().isPairedWith(mPairDev) && !PinConnManager.InstanceHolder.INSTANCE.isPinActive()) {
            HiChainPcAdapter pcAdapter = HiChainPcAdapter.getInstance();
            pcAdapter.isAuthenticated = false;
            pcAdapter.peerDeviceId = null;
            pcAdapter.peerBtAddr = null;
            pcAdapter.sessionId = null;
            pcAdapter.sessionKey = null;
            pcAdapter.authInfo = null;
        }
        // 远端清除mac地址
        Log.w(TAG, "clearPairedDeviceInfo");
        HandoffManager.getInstance().clearPairedDeviceInfo(mContext);
    }

    /**
     * Sets up the channel for an outgoing pairing. It replaces any previous pairing channel, marks
     * pairing active and schedules a 5 s task. It then builds either an old-protocol connector
     * server or a security connector, plus trust-circle and PIN servers for type 2 or 8 peers. A
     * device that is already connected gets success at once instead.
     */
    public final void buildPairBluetoothChannel(ControlChannel btChannel, PairDevice pairDev) {
        if (pairDev == null) {
            Log.e(TAG, "buildPairBluetoothChannel: pairDev == null");
            onConnectResult(null, -10);
            return;
        }

        LogUtils.logInfo(TAG, "buildPairBluetoothChannel: channel " + btChannel + " pairType "
                + pairDev.pairType + " devInfo " + CommUtils.maskBtAddress(pairDev.brMac));

        if (btChannel == null) {
            Log.e(TAG, "buildPairBluetoothChannel: channel == null");
            onConnectResult(pairDev.brMac, -1);
            return;
        }

        // && binds tighter than ||, so this reads (plain type 1 and not special) or not yet
        // connected. Example: type 1 with the special flag on an already connected address makes
        // both parts false, and the else branch reports 0.
        if ((pairDev.pairType == 1) && (!pairDev.isSpecialPair) || !isDeviceConnected(pairDev.brMac)) {
            if (mPairBtChannel != null) {
                Log.w(TAG, TextHelper.startBuilder("buildPairBluetoothChannel: mPairBtChannel ")
                        .append(mPairBtChannel).toString());
                mPairBtChannel.close();
                mPairBtChannel = null;
            }
            mSecConnectorServer = null;
            mPairBtChannel = btChannel;
            btChannel.addListener(mPairChannelNotify);

            mIsPairing = true;
            mPendingPairAddr = pairDev.brMac;

            // The HandoffDelayedTask with argument 1 runs 5 s after the pairing channel is set up.
            mConnHandler.postDelayed(new HandoffDelayedTask(this, 1), 5000L);

            HandoffChannel transChannel = new HandoffChannel(btChannel);
            if (pairDev.oldVersionProtocol) {
                LogUtils.logInfo(TAG, "buildPairBluetoothChannel : isOldVersionProtocal is true");

                // The old protocol uses MessageFactory with the ack-frame key, the same stack the
                // accessory server uses on accepted channels.
                ModelChannel channelTrans = buildChannelTransport(transChannel, MessageFactory.INSTANCE,
                        HicomApi.getAckFrame());

                BtConnectorServer connectorServer = new BtConnectorServer(mContext, channelTrans, pairDev,
                        pairDev.pairType);
                mBtConnectorServer = connectorServer;
                // The server is attached as receiver before startTransfer, so it is in place
                // before the Bluetooth channel starts transferring.
                connectorServer.channel.setReceiver(connectorServer);
                if (btChannel instanceof BluetoothChannel) {
                    ((BluetoothChannel) btChannel).startTransfer();
                }

                // Builds and sends the old-protocol active-pair notification. It carries the
                // adapter name, empty contact fields, 0 or 1 flags for the companion app,
                // ensureGcMethodsLoaded and 5 GHz support, the pair state, the device model and
                // the device category.
                BtConnectorServer server = mBtConnectorServer;
                ExtendedMessage notification = new ExtendedMessage();
                Objects.toString(server.channel);
                LogUtils.checkModuleLoggable("HandoffBtConn");
                notification.id = 0;
                BluetoothAdapter adapter = server.btAdapter;
                if (adapter != null) {
                    notification.name = adapter.getName();
                } else {
                    AppLogger.warn("HandoffBtConn", "sendOldActivePairPcCmdNotification mAdapter is null !");
                }
                notification.email = "";
                notification.phone = "";
                notification.address = "";
                notification.timestamp = 0L;
                if (EmuiUtils.isCompanionAppAvailable(server.context)) {
                    notification.width = 1;
                } else {
                    notification.width = 0;
                }
                if (WifiP2pHandoffManager.ensureGcMethodsLoaded()) {
                    notification.height = 1;
                } else {
                    notification.height = 0;
                }
                // Example for the MainService case: a peer version code of 100 and an own code of
                // 120 give depth 100; if the peer reports 130, depth is 120.
                Context serverContext = server.context;
                if (serverContext instanceof MainService) {
                    // report the lower of the peer's and our own apk version
                    if (EmuiUtils.parseVersionCode(server.pairedDevice.version) < EmuiUtils.getAppVersionCode(server.context)) {
                        notification.depth = EmuiUtils.parseVersionCode(server.pairedDevice.version);
                    } else {
                        notification.depth = EmuiUtils.getAppVersionCode(server.context);
                    }
                } else {
                    notification.depth = EmuiUtils.getAppVersionCode(serverContext);
                }
                if (EmuiUtils.is5GHzSupported(server.context)) {
                    notification.weight = 1;
                } else {
                    notification.weight = 0;
                }
                notification.count = server.pairState;
                notification.label = Build.MODEL;
                notification.icon = DeviceInfoUtils.getDeviceCategory(server.context);
                AppLogger.debug("HandoffBtConn",
                        TextHelper.startBuilder("isSupportReverseCall is ").append(notification.width)
                                .append(", isSupportGcConnect is ").append(notification.height)
                                .append(", apkVersion is ").append(notification.depth)
                                .append(", qrScanType is ").append(notification.count)
                                .append(", modelName is ").append(notification.label).toString());
                if (server.channel != null) {
                    server.channel.send(notification);
                }
                // The send time is recorded only when a channel existed and depth is not -1.
                if (server.channel != null && notification.depth != -1) {
                    ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
                    if (entry != null) {
                        entry.oldPairCmdTime = System.currentTimeMillis();
                    }
                }
                Objects.toString(server.channel);
                LogUtils.checkModuleLoggable("HandoffBtConn");
            } else {
                LogUtils.logInfo(TAG, "to build SecConnectorServer channel.");

                // Any earlier connector is stopped before the new one is created on the same
                // transport.
                if (mSecConnector != null) {
                    mSecConnector.stop();
                }
                // 增加安全属性的通道设置
                MessageRegistryBeta mSecurityMsgRegister = MessageRegistryBeta.INSTANCE;
                byte[] keyBytes = HicomApi.getConnectFrame();

                ModelChannel secBusinessModelChannel = buildChannelTransport(transChannel, mSecurityMsgRegister, keyBytes);

                HandoffChannel sourceTransChannel = transChannel;
                HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;

                // The pairing manager gets the device and the shared transport so it can continue
                // the pairing on its side.
                pairConnManager.pairDevice = pairDev;
                HandoffSecConnector secConnector = mSecConnector = new HandoffSecConnector(mContext,
                        secBusinessModelChannel, pairDev, pairDev.pairType);
                pairConnManager.pendingChannel = sourceTransChannel;
                secConnector.start();

                // The trust-circle and PIN servers depend on mPairDev's device type, not on the
                // pairDev argument; this method does not assign mPairDev.
                if (mPairDev != null && PadCommonUtils.isTypeTwoOrEight(mPairDev.deviceType)) {
                    TrustCirclePadAdapter.getInstance().initAdapter(mContext, sourceTransChannel);
                    SourceConnectionManager sourceConnectionManager = SourceConnectionManager.getInstance();
                    sourceConnectionManager.context = mContext;
                    sourceConnectionManager.session = mSecConnector;
                    sourceConnectionManager.channel = sourceTransChannel;
                    sourceConnectionManager.handler = mConnHandler;
                    PinConnManager pinConnManager = PinConnManager.InstanceHolder.INSTANCE;
                    pinConnManager.pairChannel = sourceTransChannel;
                    HandoffConnServer pinConnServer = pinConnManager.server;
                    // An earlier PIN server is stopped and dropped before a new one starts on the
                    // shared transport.
                    if (pinConnServer != null) {
                        pinConnServer.stop();
                        pinConnManager.server = null;
                    }
                    ModelChannel pinModelChannel = buildChannelTransport(sourceTransChannel, mSecurityMsgRegister,
                            HicomApi.getConnectFrame());
                    (pinConnManager.server = new HandoffConnServer((Context) pinConnManager.context,
                            pinModelChannel, 0)).start();
                } else {
                    LogUtils.logInfo(TAG, "ingore other device type.");
                }

                // For Bluetooth, transfer starts and pairing begins right here. A USB channel is
                // only opened, and this method does not call startPairProcess for it.
                if (btChannel instanceof BluetoothChannel) {
                    ((BluetoothChannel) btChannel).startTransfer();
                    LogUtils.logInfo(TAG, "HandoffConnectTime Source: Bluetooth"
                            + " send ActivePairCmdNotification time=" + CommUtils.getElapsedMillis());
                    startPairProcess(pairDev);
                }
                if (btChannel instanceof UsbChannel) {
                    ((UsbChannel) btChannel).open();
                }
            }
        } else {
            LogUtils.logInfo(TAG, "buildPairBluetoothChannel: already connected.");
            onConnectResult(pairDev.brMac, 0);
        }
    }

    public final void unregisterConnListener(ConnListener l) {
        Objects.toString(l);
        LogUtils.checkModuleLoggable(TAG);
        synchronized (mConnListeners) {
            if (mConnListeners.contains(l)) {
                mConnListeners.remove(l);
            }
        }
    }

    /**
     * Posts message 53 with the address for the handler thread; nothing is cancelled on the
     * caller's thread.
     */
    public final void cancelConnect(String addr) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("cancelConnect mPairDev ").append(mPairDev)
                .append(" devInfo ").append(CommUtils.maskBtAddress(addr)).toString());
        if (mConnHandler != null) {
            mConnHandler.sendMessage(mConnHandler.obtainMessage(53, 0, 0, addr));
        } else {
            Log.e(TAG, "cancelConnect mConnHandler = null");
        }
    }

    public final void unregisterDataPathListener(DataPathListener l) {
        Objects.toString(l);
        LogUtils.checkModuleLoggable(TAG);
        synchronized (mDataPathListeners) {
            if (mDataPathListeners.contains(l)) {
                mDataPathListeners.remove(l);
            }
        }
    }

    /**
     * Unpairing runs as a HandoffUnpairTask on the handler thread; without a handler the call does
     * nothing.
     */
    public final void cancelPairPc() {
        LogUtils.logInfo(TAG, "cancelPairPc start !");

        if (mConnHandler != null) {
            mConnHandler.post(new HandoffUnpairTask(this));
        }
    }

    /**
     * Removing a type that has no receiver leaves the map unchanged.
     */
    public final void unregisterRemoteServerStateReceiver(int busiType) {
        LogUtils.checkModuleLoggable(TAG);
        synchronized (mRemoteStateReceivers) {
            try {
                mRemoteStateReceivers.remove(busiType);
            } catch (UnsupportedOperationException | ClassCastException e) {
                Log.e(TAG, "unregisterRemoteServerStateReceiver exception:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Removes the Wi-Fi timers: 29 (the 8 s setup timeout from startWifiP2pSetup), 24 and 23.
     */
    public final void cancelWifiTimeouts() {
        if (mConnHandler != null) {
            mConnHandler.removeMessages(29);
            mConnHandler.removeMessages(24);
            mConnHandler.removeMessages(23);
        }
    }

    public final void unregisterUsbP2p() {
        LogUtils.logInfo(TAG, "unregisterUsbP2p");
        if (mUsbP2pCallback != null) {
            ConnectivityManagerEx.getDefault().unregisterUsbP2pCallback(mUsbP2pCallback);
        }

        if (mConnHandler != null) {
            mConnHandler.removeMessages(71);
        }
    }

    /**
     * Leaves USB mode. mPairType becomes PAIR_TYPE_UNKNOWN and both USB addresses are cleared, so
     * later checks take the non-USB paths.
     */
    public final void clearUsbConnectInfo() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("clearUsbConnectInfo: mPairType "),
                mPairType, TAG);
        mPairType = PAIR_TYPE_UNKNOWN;
        mUsbPairAddr = null;
        mUsbBtAddr = null;
    }

    /**
     * Tears down the accepted channel through handleCmdChannelDisconnect, which also nulls the
     * field. Nulling it again here covers the early return that method takes for an unknown
     * channel type.
     */
    public final void closeCurrentCmdChannel() {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("closeCurrentCmdChannel: ").append(mConnectedBtChannel).toString());
        if (mConnectedBtChannel != null) {
            handleCmdChannelDisconnect(mConnectedBtChannel);
            mConnectedBtChannel = null;
        }
    }

    /**
     * Ends an outgoing pairing for devAddr. The pairing flags are cleared even when nothing else
     * happens. If mPairDev has no address or matches devAddr, it stops the connectors bound to
     * this channel, closes mPairBtChannel and the PC connector, and drops mPairDev. A different
     * address leaves them in place.
     */
    public final void closePairBTChannel(ByteChannel channel, String devAddr) {
        LogUtils.logInfo(TAG, "closePairBTChannel: channel " + channel + " devInfo " + CommUtils.maskBtAddress(devAddr));
        mIsPairing = false;
        mPendingPairAddr = null;
        if (mPairDev == null) {
            Log.w(TAG, "closePairBluetoothChannel: null mPairDev");
            return;
        }

        if (mPairDev.brMac != null && !mPairDev.brMac.isEmpty()) {
            if (!mPairDev.brMac.equalsIgnoreCase(devAddr)) {
                Log.w(TAG, TextHelper.startBuilder("mPairBtCmdChannelNotify - onDisconnected: differnt channel: mPairDev"
                        + ".btAddr ").append(CommUtils.maskBtAddress(mPairDev.brMac))
                        .append(" disc channel ").append(CommUtils.maskBtAddress(devAddr)).toString());
                return;
            }
        }

        // hasChannel checks that the connector sits on this very channel, so a connector built on
        // another channel keeps running.
        if (mSecConnector != null && mSecConnector.channel != null && mSecConnector.channel.hasChannel(channel)) {
            LogUtils.checkModuleLoggable(TAG);
            mSecConnector.stop();
            mSecConnector = null;
        } else {
            LogUtils.checkModuleLoggable(TAG);
        }

        if (mBtConnectorServer != null && mBtConnectorServer.channel != null
                && mBtConnectorServer.channel.hasChannel(channel)) {

            LogUtils.checkModuleLoggable(TAG);
            BtConnectorServer connectorServer = mBtConnectorServer;
            AppLogger.info("HandoffBtConn", "stop " + connectorServer);
            // Detaching under the server's own lock keeps another thread from using the channel
            // while it is being removed.
            synchronized (connectorServer.lock) {
                ModelChannel connectorChannel = connectorServer.channel;
                if (connectorChannel != null) {
                    connectorChannel.detach();
                    connectorServer.channel = null;
                }
            }
            mBtConnectorServer = null;
        } else {
            LogUtils.checkModuleLoggable(TAG);
        }
        if (mPairBtChannel != null) {
            mPairBtChannel.close();
            mPairBtChannel = null;
        }
        LogUtils.checkModuleLoggable(TAG);
        if (pcConnector != null) {
            pcConnector.stopAsyncConnect();
            pcConnector.closeSocket();
        }
        mPairDev.pendingChannel = null;
        mPairDev = null;
    }

    /**
     * Returns whether message 27 could be posted, which is false only when there is no handler.
     */
    public final boolean notifyBtTurningOn() {
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.sendEmptyMessage(27);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shuts the manager down in order: finish the report, remove the Bluetooth callback, close
     * Wi-Fi and the command channel, and end any pairing with -3. Only then are all handler
     * messages removed, so messages those steps posted, such as 31 or 56, are discarded rather
     * than run.
     */
    public final void deinit() {
        LogUtils.logInfo(TAG, "deinit.");
        HandoffBdReport.finishBizEventWithTime(4, System.currentTimeMillis());
        SysStateManager.getInstance().removeBluetoothCallback(mWifiStateReceiver);
        handleWifiClose(false, -1);
        closeCurrentCmdChannel();
        if (mPairDev != null) {
            onConnectResult(mPairDev.brMac, -3);
        }
        if (mConnHandler != null) {
            mConnHandler.removeCallbacksAndMessages(null);
        }
        if (mAcceptor != null) {
            mAcceptor.stop();
        }
        SysStateManager.getInstance().unregisterWifiReceiver(mContext);
        HiChainPcAdapter pcAdapter = HiChainPcAdapter.getInstance();
        HiChainManager hiChainManager = pcAdapter.hiChainManager;
        if (hiChainManager != null) {
            hiChainManager.disconnectHiChain(pcAdapter.listener);
        }

        // Releases the related managers: source connection fields are cleared, the device auth and
        // listener managers are torn down, and the pairing manager is emptied under its own lock.
        SourceConnectionManager sourceConnectionManager = SourceConnectionManager.getInstance();
        sourceConnectionManager.context = null;
        sourceConnectionManager.session = null;
        sourceConnectionManager.channel = null;
        sourceConnectionManager.handler = null;
        HandoffDeviceAuthManager.Holder.INSTANCE.disconnectDeviceManager();
        DeviceListenerManager.InstanceHolder.mInstance.deinit();
        HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        synchronized (pairConnManager) {
            HandlerThread pairHandlerThread = pairConnManager.pairHandlerThread;
            if (pairHandlerThread != null) {
                pairHandlerThread.quitSafely();
                pairConnManager.pairHandlerThread = null;
            }
            pairConnManager.pairConnHandler = null;
            getInstance().unregisterConnListener(pairConnManager.handoffListener);
            getInstance().unregisterDataPathListener(pairConnManager.dataPathListener);
            HandoffSourceConnectAdapter connectAdapter = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE;
            HandoffSourceConnectAdapter.BusinessStateCallback businessStateCallback = pairConnManager.bluetoothListener;
            LogUtils.logInfo("HandoffSource-AllConnectAdapter", "removeBusinessStateCallback");
            connectAdapter.removeBusinessStateCallback(businessStateCallback);
            SessionServerManager.clearAll();
            // Each session opener's handler thread is ended by quitting its looper safely.
            pairConnManager.sessionOpeners.forEach((type, opener) -> opener.handler.getLooper().quitSafely());

            ReconnectionManager reconnectionManager = ReconnectionManager.InstanceHolder.INSTANCE;
            Handler reconnectHandler = reconnectionManager.reconnectHandler;
            if (reconnectHandler != null) {
                Looper looper = reconnectHandler.getLooper();
                if (looper != null) {
                    looper.quitSafely();
                }
                reconnectionManager.reconnectHandler = null;
            }
        }
    }

    /**
     * Posts HandoffDelayedTask with argument 0 to the handler. Without a handler, the command
     * channel is closed directly on the caller's thread.
     */
    public final void discCurrentDeviceConnection() {
        Log.w(TAG, TextHelper.startBuilder("discCurrentDeviceConnection: ")
                .append(mConnectedBtChannel).toString());

        if (mConnHandler != null) {
            mConnHandler.post(new HandoffDelayedTask(this, 0));
            return;
        }
        Log.w(TAG, "discCurrentDeviceConnection: mConnHandler is null");
        closeCurrentCmdChannel();
    }

    /**
     * For last type 2 the pairing manager disconnects the paired device first; the local unpair
     * runs for every type.
     */
    public final void unpairLastDevice() {
        int lastDeviceType = HandoffManager.getInstance().getLastConnectDeviceType(mContext);
        LogUtils.checkModuleLoggable(TAG);
        if (lastDeviceType == 2) {
            HandoffPairConnManager.InstanceHolder.INSTANCE.disconnectPairDevice();
        } else {
            Log.w(TAG, "lastConnectDeviceType is others");
        }
        unPairDevice();
    }

    /**
     * Reports a failed P2P setup once per attempt, since connectWifiResult 0 means not yet
     * reported. With no stored last GC interface the code is -52; otherwise NcDfxReporter's code
     * is used unless it is invalid, in which case responseCode is. It then removes the 8 s
     * timeout, posts message 74 with responseCode, may close Wi-Fi, and releases the Wi-Fi lock.
     */
    public final void failConnectWifi(int responseCode, boolean needRealDisconnectWifi) {
        Log.w(TAG, "failConnectWifi: responseCode " + responseCode
                + " disconnectSelf " + needRealDisconnectWifi);

        if (mWifiP2pInfo != null) {
            if (mWifiP2pInfo.connectWifiResult == 0) {
                // wifi-p2p create group or connect group fail
                int errorCode;
                if (HandoffManager.getInstance().getLastGcIface(mContext) == null) {
                    errorCode = -52;
                    mWifiP2pInfo.connectWifiResult = errorCode;
                    BdReporter.getInstance().reportCallResult(mWifiP2pInfo);
                    HandoffBdReport.setRemotePackage(mConnectedBtAddress);
                    HandoffBdReport.reportConnectionP2pFail(errorCode);
                } else {
                    errorCode = NcDfxReporter.getDfxP2pErrorCode();
                    if (NcDfxReporter.isErrorCodeInvalid(errorCode)) {
                        errorCode = responseCode;
                    }
                    mWifiP2pInfo.connectWifiResult = errorCode;
                    BdReporter.getInstance().reportCallResult(mWifiP2pInfo);
                    HandoffBdReport.setRemotePackage(mConnectedBtAddress);
                    HandoffBdReport.reportConnectionP2pFail(errorCode);
                }
            }
        }

        mIsWifiP2pSetupInProgress = false;
        if (mConnHandler != null) {
            mConnHandler.removeMessages(29);
            Message msg = mConnHandler.obtainMessage();
            msg.what = 74;
            msg.arg1 = responseCode;
            mConnHandler.sendMessage(msg);
        }
        if (needRealDisconnectWifi) {
            LogUtils.checkModuleLoggable(TAG);
            handleWifiClose(false, -1);
        }

        mWifiP2PManager.releaseLock();
        LogUtils.checkModuleLoggable(TAG);
    }

    /**
     * Handles a PC authorization request. Status 14 shows the dialog, and 127 is stored directly.
     * Other values show the dialog only when AppLogger.isAuthFeatureEnabled returns true and all
     * permissions are held; otherwise the feature states are only logged. A shown dialog sets
     * mIsAuthorzing until sendPcAuthorResponse clears it.
     */
    public final void handleAuthorizationRequest(long authorizationStatus) {
        boolean isSystemDisabled = AppLogger.isAuthFeatureEnabled();
        if (authorizationStatus == 14L) {
            DialogUtils.getInstance().startAuthorDialog(mContext, authorizationStatus);
            mIsAuthorzing = true;
        } else if (authorizationStatus == 127L) {
            LogUtils.checkModuleLoggable(TAG);
            HandoffManager.getInstance().setAuthorization(mContext, authorizationStatus);
        } else if (isSystemDisabled && HandoffUtils.hasAllPermissions(mContext)) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("SEC_AUTHORIZATION_REQ AppAuthorFeatures : ")
                    .append(HandoffUtils.hasPermissionFlag1(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag5(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag0(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag3(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag2(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag4(mContext)).toString());

            DialogUtils.getInstance().startAuthorDialog(mContext, authorizationStatus);
            mIsAuthorzing = true;
        } else {
            String strBuilder = TextHelper.startBuilder("SEC_AUTHORIZATION_REQ pcManagerAuthorFeatures : ")
                    .append(AppLogger.getPcManagerFeature0()).append(",")
                    .append(AppLogger.getPcManagerFeature1()).append(",")
                    .append(AppLogger.getPcManagerFeature2()).append(",")
                    .append(AppLogger.getPcManagerFeature3()).append(",")
                    .append(AppLogger.getPcManagerFeature4()).append(",")
                    .append(AppLogger.getPcManagerFeature5()).append(",AppAuthorFeatures : ")
                    .append(HandoffUtils.hasPermissionFlag1(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag5(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag0(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag3(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag2(mContext)).append(",")
                    .append(HandoffUtils.hasPermissionFlag4(mContext)).toString();
            Log.e(TAG, strBuilder);
        }
    }

    /**
     * Accepts an incoming command channel and builds the server stack on it. Channels other than
     * Bluetooth or USB are ignored. A channel from the device being paired is parked, and one from
     * any address but the last paired device is rejected. Otherwise the channel becomes current
     * and gets a security accepter, trust-circle server and accessory server on one transport,
     * plus a 10 s auth timeout, with transfer started last.
     */
    public final void handleCmdChannelConnected(ControlChannel connected) {
        boolean isBt = connected instanceof BluetoothChannel;
        String btAddr;
        if (isBt) {
            btAddr = ((BluetoothChannel) connected).getRemoteAddress();
        } else {
            if (!(connected instanceof UsbChannel)) {
                Log.w(TAG, "handleCmdChannelConnected: unknow ch type: " + connected);
                return;
            }
            btAddr = mUsbBtAddr;
        }

        LogUtils.logInfo(TAG, "handleCmdChannelConnected: channel " + connected + " btAddr "
                + CommUtils.maskBtAddress(btAddr) + " isInitiator false");

        HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;

        PowerKitUtil.getInstance().refreshPowerKit();

        // ignore this channel, if this device is connecting
        if (mPairDev != null && mPairDev.brMac != null && mPairDev.brMac.equalsIgnoreCase(btAddr)) {
            Log.w(TAG, "handleCmdChannelConnected: same device connect conflict");
            // Parked until onConnectResult replays it; only the latest such channel is kept.
            mPendingConnectedChannel = connected;
            return;
        }

        // A null btAddr skips the paired-address check below and is accepted.
        String pairedAddr = HandoffManager.getInstance().getLastPairedDeviceMacAddress(mContext);
        // 只允许新增配对的设备连接
        if (btAddr != null && !btAddr.equalsIgnoreCase(pairedAddr)) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("reject peer bth connect, new pc ")
                    .append(CommUtils.maskBtAddress(btAddr))
                    .append(" paired pc ").append(CommUtils.maskBtAddress(pairedAddr)).toString());

            // A rejected channel is still started or opened, but it is not recorded and gets no
            // listener or servers.
            if (isBt) {
                ((BluetoothChannel) connected).startTransfer();
            }

            if (connected instanceof UsbChannel) {
                ((UsbChannel) connected).open();
            }

            return;
        }

        // An existing connection is replaced without being closed here. Only the address and
        // channel fields are overwritten below; a later disconnect of the replaced channel is
        // ignored by message 44, which acts only on the recorded channel.
        if (mConnectedBtAddress != null) {
            if (mConnectedBtAddress.equalsIgnoreCase(btAddr)) {
                Log.w(TAG, "Already connected same device");
            } else {
                Log.w(TAG, TextHelper.startBuilder("Already connected " +
                        "differrent device: old addr ").append(CommUtils.maskBtAddress(mConnectedBtAddress))
                        .append(" new addr ").append(CommUtils.maskBtAddress(btAddr)).toString());
            }
        }

        mConnectedBtAddress = btAddr;
        mConnectedBtChannel = connected;

        // resetStateMachine only posts message 2, so the reset runs later on the handler thread
        // with the new channel already recorded.
        resetStateMachine();
        connected.addListener(mCmdChannelObserver);

        LogUtils.logInfo(TAG, "HandoffConnectTime Source: [STS end]"
                + " buildSecurityChannel time=" + CommUtils.getElapsedMillis());

        // Every server built below shares this single transport over the connected channel, each
        // with its own router key and message registry.
        HandoffChannel sourceTransChannel = new HandoffChannel(connected);
        mSecurityTransChannel = sourceTransChannel;

        ModelChannel channelTrans = buildChannelTransport(sourceTransChannel, MessageRegistryBeta.INSTANCE,
                HicomApi.getConnectFrame());
        HandoffSecAccepter secAccepter = new HandoffSecAccepter(mContext, this, channelTrans);
        secAccepter.callback = mSecServerObserver;

        LogUtils.logInfo(TAG, TextHelper.startBuilder("buildSecurityChannel: devInfo ")
                .append(CommUtils.maskBtAddress(btAddr)).toString());
        TrustCirclePcAdapter trustCirclePcAdapter = TrustCirclePcAdapter.getInstance();
        Context context = mContext;
        LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
        if (context == null) {
            Log.e("Handoff-TrustCirclePcAdapter", "TrustCirclePcAdapter context is null");
        } else {
            // The trust-circle manager and server are rebuilt for every accepted connection;
            // without a context this step is skipped.
            trustCirclePcAdapter.context = context;
            (trustCirclePcAdapter.trustCircleManager = new TrustCircleManager2()).init(context,
                    trustCirclePcAdapter.transmitCallback, trustCirclePcAdapter.managerCallback);
            TrustCircleCmdFactory cmdFactory;
            synchronized (TrustCircleCmdFactory.class) {
                cmdFactory = TrustCircleCmdFactory.INSTANCE;
            }
            ModelChannel trustModelChannel = buildChannelTransport(sourceTransChannel, cmdFactory,
                    HicomApi.getConnectFrame());
            (trustCirclePcAdapter.server = new TrustCircleServer(trustModelChannel,
                    trustCirclePcAdapter.signCallback, 0)).start();
        }
        // Set before the servers start, so an authentication result arriving early is accepted by
        // onAuthenResult.
        mIsAuthenInProgress = true;

        int remotePairedDeviceType = HandoffManager.getInstance().getRemotePairedDevicesType(mContext);
        LogUtils.logInfo(TAG, "remotePairedDeviceType:" + remotePairedDeviceType);

        // A type 2 or 8 peer that the trust circle has not yet authenticated starts a separate
        // auth session on the same transport.
        if (PadCommonUtils.isTypeTwoOrEight(remotePairedDeviceType) && !TrustCirclePadAdapter.getInstance().isAuthDevice()) {
            LogUtils.logInfo(TAG, "remote device type is pad");
            HiChainPcAdapter.getInstance().startAuthSession(sourceTransChannel, btAddr,
                    "STS_SESSION", false);
        }

        LogUtils.checkModuleLoggable(TAG);
        if (mSecConnectorServer != null) {
            mSecConnectorServer.stop();
        }
        mSecConnectorServer = secAccepter;

        LogUtils.checkModuleLoggable(TAG);
        if (mBluetoothAccepterServer != null) {
            mBluetoothAccepterServer.disconnect();
        }
        ModelChannel secBusinessModelChannel = buildChannelTransport(sourceTransChannel, MessageFactory.INSTANCE,
                HicomApi.getAckFrame());
        mBluetoothAccepterServer = new HandoffBtAccessory(mContext, this, secBusinessModelChannel);

        // The stored key bytes and the PC auth result are cleared before the new session starts.
        HandoffUtils.setKeyBytes(null);
        PcAuthResult.Holder.INSTANCE.result = -1;

        // The 10 s authentication timeout, message 64, carries the address. onAuthenResult and a
        // replacing connection remove it.
        if (mConnHandler != null) {
            mConnHandler.removeMessages(64);
            mConnHandler.sendMessageDelayed(mConnHandler.obtainMessage(
                    64, 0, 0, btAddr),
                    10000L);
        } else {
            Log.e(TAG, "buildSecurityChannel mConnHandler = null");
        }
        HandoffSecAccepter secConnectorServer = mSecConnectorServer;
        ModelChannel secChannel = secConnectorServer.modelChannel;
        // The accepter is attached as receiver before startSts and before the channel starts
        // transferring.
        if (secChannel != null) {
            secChannel.setReceiver(secConnectorServer);
        }
        mBluetoothAccepterServer.startSts();
        // The pairing manager and the control-status manager share the same accessory server
        // object.
        HandoffBtAccessory accepterServer = handoffPairConnManager.bluetoothAccepterServer = mBluetoothAccepterServer;
        SystemControlManager controlStatus = mControlStatus;
        if (controlStatus != null) {
            controlStatus.mBluetoothAccepterServer = accepterServer;
            Context controlContext = mContext;
            LogUtils.logInfo("Handoff-SystemControlManager", "HandoffSystemControlManager init...");
            // Each accepted connection starts a new control-status handler thread;
            // handleCmdChannelDisconnect quits its looper.
            HandlerThread thread = new HandlerThread("SystemControlStatusManager");
            thread.start();
            thread.setUncaughtExceptionHandler(ThreadExceptionHandler.getInstance());
            controlStatus.mHandler = new SystemControlManager.ControlHandler(thread.getLooper());
            controlStatus.mOberver = new SystemControlManager.SwitchObserver(controlStatus.mHandler,
                    new ControlSwitchCallback(controlStatus, controlContext));
            controlStatus.contentResolver = controlContext.getContentResolver();
            LogUtils.logInfo("Handoff-SystemControlManager", "controlSwitchRegister");
            try {
                ContentResolver resolver = controlStatus.contentResolver;
                if (resolver != null) {
                    SystemControlManager.SwitchObserver observer = controlStatus.mOberver;
                    if (observer != null) {
                        resolver.registerContentObserver(SystemControlManager.CONTROL_SWITCH_URI, false, observer);
                    }
                }
            } catch (SecurityException e) {
                Log.e("Handoff-SystemControlManager", "controlSwitchRegister SecurityException");
            }
        } else {
            Log.e(TAG, "mControlStatus is null");
        }

        // Transfer starts only after every server and receiver above is in place.
        if (connected instanceof BluetoothChannel) {
            ((BluetoothChannel) connected).startTransfer();
        }
        if (connected instanceof UsbChannel) {
            ((UsbChannel) connected).open();
        }

        mLastConnectState = 10;

        DfxManager.getInstance().reporter = mBluetoothAccepterServer;
        DfxManager dfxManager = DfxManager.getInstance();
        HiTraceId traceId = HandoffBdReport.getConnectionEntry().authTraceId;
        if (traceId != null) {
            dfxManager.sendHiTraceCmdNotification(Long.toHexString(traceId.getChainId()),
                    CollaborationBussinessType.RECONNECT);
        }

        // When the trust circle has already authenticated the device, message 96 fires after 5 s;
        // handleCmdChannelDisconnect removes it.
        if (TrustCirclePadAdapter.getInstance().isAuthDevice()) {
            LogUtils.logInfo(TAG, "trustCircle ok, wait pad sec channel ready");
            mConnHandler.sendEmptyMessageDelayed(96, 5000L);
        }
    }

    /**
     * Tears down what handleCmdChannelConnected built for a command channel. Type 3 is Bluetooth,
     * 4 USB and -1 a generic Channel; other kinds return unchanged. The pairing manager handles
     * pad or tracked-peer disconnects first. Then flags clear, pending authentication ends with
     * -1, both listener lists hear of it, Wi-Fi stops, servers on this channel stop, and the
     * channel closes.
     */
    public final void handleCmdChannelDisconnect(ControlChannel cmdChannel) {
        if (cmdChannel == null) {
            Log.w(TAG, "handleCmdChannelDisconnect: null cmdChannel");
            return;
        }
        String disconnectedAddr;
        int channelType;
        if (cmdChannel instanceof BluetoothChannel) {
            channelType = 3;
            disconnectedAddr = ((BluetoothChannel) cmdChannel).getRemoteAddress();
        } else if (cmdChannel instanceof UsbChannel) {
            disconnectedAddr = mUsbBtAddr;
            channelType = 4;
        } else {
            if (!(cmdChannel instanceof Channel)) {
                Log.w(TAG, "handleCmdChannelDisconnect: unknow ch type: " + cmdChannel);
                return;
            }
            disconnectedAddr = mConnectedBtAddress;
            channelType = -1;
        }
        HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        boolean isPad = PadCommonUtils.isTypeTwoOrEight(
                HandoffManager.getInstance().getRemotePairedDevicesType(pairConnManager.context));
        // && binds tighter than ||: pad peers always enter, other peers only when the state
        // machine's connected address equals this one.
        if (isPad || GarnetorDeviceStateMachine.getInstance(pairConnManager.context).connectedAddr != null
                && GarnetorDeviceStateMachine.getInstance(pairConnManager.context).connectedAddr.equals(disconnectedAddr)) {
            // While a cancel is running, the disconnect notice is delayed 1 s on the pairing
            // handler rather than handled now.
            if (pairConnManager.isCancelling.get()) {
                LogUtils.logInfo("HandoffPairConnManager", "is canceling");
                synchronized (pairConnManager) {
                    Handler pairConnHandler = pairConnManager.pairConnHandler;
                    if (pairConnHandler != null) {
                        pairConnHandler.postDelayed(() -> pairConnManager.handleNotifyDisconnectTask(disconnectedAddr),
                                1000L);
                    } else {
                        Log.e("HandoffPairConnManager", "null mPairConnHandler");
                    }
                }
            } else if (PadCommonUtils.isTypeTwoOrEight(
                    HandoffManager.getInstance().getLastConnectDeviceType(pairConnManager.context))) {
                pairConnManager.isNewDevicePairing.set(false);
                ReconnectionManager reconnectionManager = ReconnectionManager.InstanceHolder.INSTANCE;
                // If a reconnect is already pending, nothing is done. If a reconnection should be
                // requested, event 11 goes to the state machine; otherwise the disconnect is
                // handled at once.
                if (reconnectionManager.reconnectPending) {
                    LogUtils.logInfo("HandoffPairConnManager", "notifyDisconnectOrConnecting is reconnecting.");
                } else if (reconnectionManager.shouldRequestReconnection()) {
                    GarnetorDeviceStateMachine.getInstance(pairConnManager.context).reportEvent(11, disconnectedAddr);
                } else {
                    pairConnManager.handleNotifyDisconnectTask(disconnectedAddr);
                }
            }
        }
        Log.w(TAG, "handleCmdChannelDisconnect channelType " + channelType + " ch " + cmdChannel
                + " disconnectedAddr " + CommUtils.maskBtAddress(disconnectedAddr));
        // Cleared before listeners run, so they already see the connection as down.
        sIsHandoffConnected = false;
        // onAuthenResult with -1 clears the flag and removes the 10 s timeout but reports nothing
        // further.
        if (mIsAuthenInProgress) {
            onAuthenResult(disconnectedAddr, -1);
        }
        HandoffChannel transChannel = mCmdTransChannel;
        String transChannelStr = String.valueOf(transChannel);
        LogUtils.logInfo(TAG, "onCmdChannelDisconnected: channelType " + channelType + " transChannel "
                + transChannelStr + ", isTrusted : "
                + mContext.getSharedPreferences("coffee_mate_preference", 0).getBoolean("key_is_trusted", true)
                + ", type : " + mConnectType);
        if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(mContext))) {
            AppLifeManager.getInstance().removeBusiness(2);
        } else {
            LogUtils.logInfo(TAG, "do nothing");
        }
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.sendEmptyMessage(56);
        }
        SystemControlManager controlStatus = mControlStatus;
        if (controlStatus != null) {
            LogUtils.logInfo("Handoff-SystemControlManager", "controlSwitchUnregister");
            ContentResolver resolver = controlStatus.contentResolver;
            if (resolver != null) {
                SystemControlManager.SwitchObserver observer = controlStatus.mOberver;
                if (observer != null) {
                    resolver.unregisterContentObserver(observer);
                }
            }
            // quit rather than quitSafely, so pending control-status messages are dropped.
            Handler controlHandler = controlStatus.mHandler;
            if (controlHandler != null) {
                controlHandler.getLooper().quit();
                LogUtils.logInfo("Handoff-SystemControlManager", "mHandler is quit");
            }
        } else {
            Log.e(TAG, "mControlStatus is null");
        }
        PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.traceIds.clear();
        CastStateManager.getInstance().handler.sendEmptyMessage(17);
        // The pairing manager's listeners are told first, then this manager's own, both with
        // mCmdTransChannel before it is cleared below.
        synchronized (pairConnManager.listeners) {
            for (ConnListener listener : pairConnManager.listeners) {
                if (listener != null) {
                    listener.onCmdChannelDisconnected(transChannel);
                }
            }
        }
        synchronized (mConnListeners) {
            int size = mConnListeners.size();
            for (int i = 0; i < size; i++) {
                ConnListener l = mConnListeners.get(i);
                if (l != null) {
                    l.onCmdChannelDisconnected(transChannel);
                }
            }
        }
        if (mPendingP2pConnectReq != null) {
            Log.w(TAG, "onCmdChannelDisconnected: clear mPendingP2pConnectReq");
            mPendingP2pConnectReq = null;
        }
        if (mConnHandler != null) {
            mConnHandler.removeMessages(20);
            mConnHandler.removeMessages(96);
        }
        mIsPcAuthorized = false;
        mIsAuthorzing = false;
        // A USB pairing also ends its data path here with channel type 4, which passes the USB/P2P
        // filter in onDataPathDisconnected. It then unregisters the P2P callback and resets the
        // cast setting.
        if (mPairType == PAIR_TYPE_USB && cmdChannel instanceof UsbChannel) {
            onDataPathDisconnected(channelType);
            unregisterUsbP2p();
            Settings.Secure.putString(mContext.getContentResolver(), "usb_window_cast_state", "false");
        }
        mCmdTransChannel = null;
        // A running P2P setup is reported as failed, and a connected P2P path is closed.
        if (mIsWifiP2pSetupInProgress) {
            handleWifiConnectFailed();
        }
        if (mIsWifiP2pConnected) {
            handleWifiClose(false, -1);
        }
        cancelWifiTimeouts();
        mConnectedBtAddress = null;
        cmdChannel.toString();
        LogUtils.checkModuleLoggable(TAG);
        if (mConnHandler != null) {
            mConnHandler.removeMessages(1);
        }
        // Only servers bound to this exact channel are stopped, so servers built for a newer
        // channel keep running.
        if (mSecConnectorServer != null && mSecConnectorServer.modelChannel != null
                && mSecConnectorServer.modelChannel.hasChannel(cmdChannel)) {
            LogUtils.checkModuleLoggable(TAG);
            mSecConnectorServer.stop();
            mSecConnectorServer = null;
        } else {
            LogUtils.checkModuleLoggable(TAG);
        }
        if (mBluetoothAccepterServer != null && mBluetoothAccepterServer.channel != null
                && mBluetoothAccepterServer.channel.hasChannel(cmdChannel)) {
            mBluetoothAccepterServer.disconnect();
            mBluetoothAccepterServer = null;
            ConnectPcManager.getInstance().bluetoothAccepterServer = null;
            HandoffPairConnManager.InstanceHolder.INSTANCE.bluetoothAccepterServer = null;
            mLastConnectState = 1;
            LogUtils.checkModuleLoggable(TAG);
        } else {
            LogUtils.checkModuleLoggable(TAG);
        }
        cmdChannel.toString();
        LogUtils.checkModuleLoggable(TAG);
        // The channel is closed only after the servers on it are stopped.
        cmdChannel.close();
        mConnectedBtChannel = null;
        if (cmdChannel instanceof UsbChannel) {
            clearUsbConnectInfo();
        }
        // An open privacy dialog is dismissed because its connection is gone.
        if (HandleScreenStatusManager.getInstance().notifyDialogShown) {
            LogUtils.logInfo(TAG, "the privacy dialog is exist, handle close it.");
            DialogViewManager.getInstance().dismissActivity();
        }
    }

    /**
     * Entry for an accepted incoming channel. It opens a trace and, when no pair cost is recorded
     * yet, a fresh report entry with fixed mode values. It then posts message 43, the message
     * onConnectResult also uses to replay a parked Bluetooth channel. A null channel only ends the
     * trace.
     */
    public final void onReceiverConnected(ControlChannel channel) {
        HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.RECONNECT.getName(), 0);
        HandoffBdReport.getConnectionEntry().authTraceId = traceId;
        if (HandoffBdReport.getConnectionEntry().getPairCostTime() <= 0L) {
            ConnectionDfxEntry apiEntry = HandoffBdReport.createConnectionEntry();
            apiEntry.authStartTime = System.currentTimeMillis();
            apiEntry.connectMode = 1;
            apiEntry.setConnectTimeMode(6);
            apiEntry.setUserSelection(1, false);
            apiEntry.userOperation = 1;
        }
        LogUtils.logInfo(TAG, TextHelper.startBuilder("HandoffConnectTime Source: SecurityChannel"
                + " onReceiverConnected time=").append(CommUtils.getElapsedMillis()).toString());

        if (channel == null) {
            Log.w(TAG, "mBtReceiverObserver - onReceiverConnected: null channel");
            HiTrace.end(traceId);
            return;
        }

        if (channel instanceof BluetoothChannel) {
            String btAddress = ((BluetoothChannel) channel).getRemoteAddress();
            Log.w(TAG, "mBtReceiverObserver-onReceiverConnected " + channel + " devInfo " + CommUtils.maskBtAddress(btAddress));
        }

        if (mConnHandler != null) {
            mConnHandler.sendMessage(mConnHandler.obtainMessage(43, 0, 0, channel));
        } else {
            Log.e(TAG, "mBtReceiverObserver-onReceiverConnected: null mConnHandler");
        }

        HiTrace.end(traceId);
    }

    /**
     * Ends the attempt with -105 for the message's PairDevice, or for mPairDev when the message
     * carries none; with neither, nothing happens.
     */
    public final void userConnectDev(Message msg) {
        PairDevice dev = null;
        if (msg.obj instanceof PairDevice) {
            dev = (PairDevice) msg.obj;
        }
        if (dev == null) {
            Log.e(TAG, "userConnectDev is null");
            dev = mPairDev;
        }
        if (dev == null) {
            return;
        }
        onConnectResult(dev.brMac, -105);
    }

    /**
     * Closes the Wi-Fi P2P data path in two phases. A first call with disconnected false marks
     * closing, arms the 5 s message 31 and stops the servers. The final call, with disconnected
     * true or system state 5, also clears the closing flag and posts a deferred P2P request.
     * Example: a call with false while the state is 5 is final at once.
     */
    public final void handleWifiClose(boolean disconnected, int closeCode) {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("handleWifiClose: mIsWifiP2pConnected ")
                .append(mIsWifiP2pConnected)
                .append(" mIsWifiP2pSetupInProgress ")
                .append(mIsWifiP2pSetupInProgress)
                .append(" mIsWifiP2pDisconnecting ")
                .append(mIsWifiP2pDisconnecting)
                .append(" closeCode:")
                .append(closeCode)
                .append(", isDisconnected: "), disconnected, TAG);

        // 保险措施
        if (!disconnected && mSysWifiP2pState == 5) {
            Log.w(TAG, "handleWifiClose: mSysWifiP2pState == DISCONNECTED");
            disconnected = true;
        }

        // Message 31 is armed only on the first call. When disconnected is already true, this same
        // call removes it again below.
        if (!mIsWifiP2pDisconnecting) {
            mConnHandler.sendEmptyMessageDelayed(31, 5000L);
            mIsWifiP2pDisconnecting = true;
        } else {
            if (!disconnected) {
                Log.w(TAG, "handleWifiClose: mIsWifiP2pDisconnecting already in progress... - " +
                        "ignore");
                return;
            }
        }
        mIsWifiP2pSetupInProgress = false;
        // A connected P2P path is reported lost with CHANNEL_INDEX_P2P, which
        // onDataPathDisconnected ignores in USB mode.
        if (mIsWifiP2pConnected) {
            mIsWifiP2pConnected = false;
            onDataPathDisconnected(CHANNEL_INDEX_P2P);
        }

        if (mConnHandler != null) {
            cancelWifiTimeouts();
            mConnHandler.removeMessages(30);
            if (disconnected) {
                mConnHandler.removeMessages(31);
                mConnHandler.removeMessages(22);
            }
        }
        TextHelper.logDebugStringInt("closeDataChanel closeCode:", closeCode, TAG);
        WifiManagerEx.extendWifiScanPeriodForP2p(mContext, false, 0);

        LogUtils.checkModuleLoggable(TAG);
        // While a USB pairing is connected, the share servers are kept; otherwise all are stopped
        // with closeCode and the list is emptied.
        if (mPairType == PAIR_TYPE_USB && isHandoffConnected()) {
            LogUtils.logInfo(TAG, "closeDataChanel: pair type is usb,channel type is p2p --- ignore");
        } else {
            synchronized (mShareServers) {
                for (FileShareServer server : mShareServers) {
                    server.stop(closeCode);
                }
                mShareServers.clear();
            }
        }

        LogUtils.checkModuleLoggable(TAG);
        if (mP2pServer != null) {
            mP2pServer.stopAccepter();
            mP2pServer = null;
        }

        LogUtils.checkModuleLoggable(TAG);
        mWifiP2PManager.releaseLock();
        // Only the final phase clears the closing flag, records state 22 and releases a deferred
        // setup request.
        if (disconnected) {
            mIsWifiP2pDisconnecting = false;
            mLastConnectState = 22;

            if (mPendingP2pConnectReq != null) {
                // hasMessages(20) keeps a second setup from being queued when one is already
                // waiting; in that case the deferred request is dropped.
                if (mConnHandler != null && !mConnHandler.hasMessages(20)) {
                    mConnHandler.sendMessage(mConnHandler.obtainMessage(20, 0,
                            0, mPendingP2pConnectReq));
                } else {
                    Log.w(TAG, "handleWifiClose: ignore mPendingP2pConnectReq");
                }
                mPendingP2pConnectReq = null;
            }
        }
    }

    /**
     * Tells data-path listeners the P2P attempt failed, except in USB mode, and clears the setup
     * flag in every case.
     */
    public final void handleWifiConnectFailed() {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("handleWifiConnectFailed: mIsWifiP2pConnected ")
                .append(mIsWifiP2pConnected).append(" mIsWifiP2pSetupInProgress ")
                .append(mIsWifiP2pSetupInProgress).toString());

        LogUtils.logInfo(TAG, "onDataPathConnectFailed: channelType 2");
        if (mPairType == PAIR_TYPE_USB) {
            Log.w(TAG, "onDataPathConnectFailed: pair type is usb,channel type is p2p --- ignore");
        } else {
            synchronized (mDataPathListeners) {
                int size = mDataPathListeners.size();
                for (int i = 0; i < size; i++) {
                    DataPathListener l = mDataPathListeners.get(i);
                    if (l != null) {
                        l.onDataPathFailed();
                    }
                }
            }
        }
        mIsWifiP2pSetupInProgress = false;
    }

    /**
     * Once the trust circle has authenticated the device and a security accepter exists, it
     * updates encryption and then sends a successful authentication result with the last paired
     * name and address.
     */
    public final void garnetorAuthFinish() {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("garnetorAuthFinish. sIsHandoffConnected:")
                .append(sIsHandoffConnected).toString());
        if (TrustCirclePadAdapter.getInstance().isAuthDevice() && (mSecConnectorServer != null)) {
            LogUtils.logInfo(TAG, "trustCircle ok, sendAuthenticationResult");
            String pcId = HandoffManager.getInstance().getLastPairedDeviceMacAddress(mContext);
            String deviceName = HandoffManager.getInstance().getLastPairedDevicesName(mContext);
            mSecConnectorServer.updateEncryption();
            mSecConnectorServer.sendAuthenticationResult(deviceName, pcId, true, true, 0);
        }
    }

    /**
     * True while at least one module is registered through startUseDataPath.
     */
    public final boolean isDataPathInUse() {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("isDataPathInUse: mDataPathUserSet size ")
                .append(mDataPathUserSet.size()).toString());
        return !mDataPathUserSet.isEmpty();
    }

    /**
     * The test depends on the current command channel. Bluetooth needs a running channel with a
     * connected socket, the connected flag, and a case-insensitive address match. USB in USB mode
     * needs only the flag. A generic Channel compares with mConnectedBtAddress exactly and
     * case-sensitively, where null equals null. No current channel means false.
     */
    public final boolean isDeviceConnected(String addr) {
        if (mConnectedBtChannel == null) {
            Log.w(TAG, "isDeviceConnected: mConnectedBtChannel is null");
            return false;
        }
        LogUtils.logInfo(TAG, TextHelper.startBuilder("isDeviceConnected: isHandoffConnected():")
                .append(isHandoffConnected()).toString());
        boolean isConnected = false;

        if (mConnectedBtChannel instanceof BluetoothChannel) {
            BluetoothChannel bluetoothChannel = (BluetoothChannel) mConnectedBtChannel;
            boolean isSocketConnected;
            String channelTag = bluetoothChannel.tag;
            CommUtils.maskBtAddress(bluetoothChannel.remoteAddress);
            LogUtils.checkModuleLoggable(channelTag);
            if (bluetoothChannel.running && bluetoothChannel.socket != null) {
                String socketTag = bluetoothChannel.tag;
                bluetoothChannel.socket.isConnected();
                LogUtils.checkModuleLoggable(socketTag);
                isSocketConnected = bluetoothChannel.socket.isConnected();
            } else {
                isSocketConnected = false;
            }
            if (isSocketConnected && isHandoffConnected()) {
                String connectedBtAddress = bluetoothChannel.getRemoteAddress();
                LogUtils.logInfo(TAG, TextHelper.startBuilder("isDeviceConnected: connectedBtAddress: ")
                        .append(CommUtils.maskBtAddress(connectedBtAddress))
                        .append(" new BtAddr ")
                        .append(CommUtils.maskBtAddress(addr)).toString());

                if (connectedBtAddress != null && !connectedBtAddress.isEmpty()
                        && connectedBtAddress.equalsIgnoreCase(addr)) {
                    isConnected = true;
                }
            }
        } else if (mConnectedBtChannel instanceof UsbChannel &&
                mPairType == PAIR_TYPE_USB) {
            isConnected = isHandoffConnected();
        } else if (mConnectedBtChannel instanceof Channel) {
            isConnected = TextUtils.equals(addr, mConnectedBtAddress);
        } else {
            Log.e(TAG, "isDeviceConnected: mConnectedBtChannel is invalid");
        }

        return isConnected;
    }

    public interface ShareScreenListener {
    }

    /**
     * Dispatches messages through an unmodifiable table from message id to consumer, built once
     * for each handler instance. An id without an entry is logged and passed to
     * Handler.handleMessage, which does nothing by default.
     */
    public final class ConnHandler extends Handler {
        public Map<Integer, Consumer<Message>> handlers = Collections.unmodifiableMap(new HandoffHandlerHolder(HandoffConnMgr.this) {
            private static final long serialVersionUID = -2430295407343949171L;

            // each helper call registers a consumer for one message id and yields the id of the next entry
            {
                Integer msgId1 = 1;
                Integer msgId60 = HandoffHandlerHolder.registerHandler(this, 3,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 0, this, msgId1, 2), 60);
                Integer msgId73 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 12, this, msgId60, 73);
                Integer msgId61 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 20, this, msgId73, 61);
                Integer msgId62 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 27, this, msgId61, 62);
                // Ids 62, 63, 64, 74, 75, 101 and 102 map to HandoffMessageHandler with distinct
                // indexes. 64 is the authentication timeout armed in handleCmdChannelConnected, 74
                // is posted by failConnectWifi, and 102 by onNotifyWifiCfg.
                put(msgId62, new HandoffMessageHandler(HandoffConnMgr.this, 4));
                Integer msgId63 = 63;
                put(msgId63, new HandoffMessageHandler(HandoffConnMgr.this, 5));
                Integer msgId64 = 64;
                put(msgId64, new HandoffMessageHandler(HandoffConnMgr.this, 6));
                Integer msgId12 = HandoffHandlerHolder.registerHandler(this, 2,
                        HandoffHandlerHolder.registerHandler(this, 1,
                        HandoffHandlerHolder.registerHandler(this, 0,
                        HandoffHandlerHolder.registerHandler(this, 21,
                        HandoffHandlerHolder.registerHandler(this, 20, 47, 48), 49), 55), 56), 12);
                Integer msgId15 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 1, this, msgId12, 15);
                Integer msgId16 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 2, this, msgId15, 16);
                Integer msgId43 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 3, this, msgId16, 43);
                Integer msgId17 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 4, this, msgId43, 17);
                Integer msgId28 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 5, this, msgId17, 28);
                Integer msgId20 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 6, this, msgId28, 20);
                Integer msgId32 = HandoffHandlerHolder.registerHandler(this, 4,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 7, this, msgId20, 21), 32);
                Integer msgId25 = HandoffHandlerHolder.registerHandler(this, 5,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 8, this, msgId32, 24), 25);
                Integer msgId100 = HandoffHandlerHolder.registerHandler(this, 9,
                        HandoffHandlerHolder.registerHandler(this, 8,
                        HandoffHandlerHolder.registerHandler(this, 7,
                        HandoffHandlerHolder.registerHandler(this, 6,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 9, this, msgId25, 23), 22), 31), 30), 100);
                Integer msgId44 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 10, this, msgId100, 44);
                Integer msgId46 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 11, this, msgId44, 46);
                Integer msgId42 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 13, this, msgId46, 42);
                Integer msgId1000 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 14, this, msgId42, 1000);
                Integer msgId52 = HandoffHandlerHolder.registerHandler(this, 11,
                        HandoffHandlerHolder.registerHandler(this, 10,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 15, this, msgId1000, 27), 29), 52);
                Integer msgId76 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 16, this, msgId52, 76);
                Integer msgId53 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 17, this, msgId76, 53);
                Integer msgId54 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 18, this, msgId53, 54);
                Integer msgId65 = HandoffHandlerHolder.registerHandler(this, 12,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 19, this, msgId54, 200), 65);
                Integer msgId33 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 21, this, msgId65, 33);
                Integer msgId67 = HandoffHandlerHolder.registerHandler(this, 16,
                        HandoffHandlerHolder.registerHandler(this, 15,
                        HandoffHandlerHolder.registerHandler(this, 14,
                        HandoffHandlerHolder.registerHandler(this, 13,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 22, this, msgId33, 66), 68), 71), 69), 67);
                Integer msgId70 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 23, this, msgId67, 70);
                Integer msgId92 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 24, this, msgId70, 92);
                Integer msgId93 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 25, this, msgId92, 93);
                Integer msgId95 = HandoffHandlerHolder.registerHandler(this, 17,
                        HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 26, this, msgId93, 94), 95);
                Integer msgId98 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 28, this, msgId95, 98);
                Integer msgId74 = HandoffHandlerHolder.registerConnHandler(HandoffConnMgr.this, 29, this, msgId98, 74);
                put(msgId74, new HandoffMessageHandler(HandoffConnMgr.this, 0));
                Integer msgId75 = 75;
                put(msgId75, new HandoffMessageHandler(HandoffConnMgr.this, 1));
                Integer msgId101 = HandoffHandlerHolder.registerHandler(this, 19,
                        HandoffHandlerHolder.registerHandler(this, 18, 97, 96), 101);
                put(msgId101, new HandoffMessageHandler(HandoffConnMgr.this, 2));
                Integer msgId102 = 102;
                put(msgId102, new HandoffMessageHandler(HandoffConnMgr.this, 3));
            }
        });

        /**
         * No Handler callback is given, so every message that is not a posted Runnable reaches
         * handleMessage.
         */
        public ConnHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handle msg is null");
                return;
            }
            Consumer<Message> consumer = handlers.get(msg.what);
            if (consumer != null) {
                LogUtils.logInfo(TAG, TextHelper.startBuilder("handle msg start:").append(msg.what).toString());
                consumer.accept(msg);
            } else {
                Log.e(TAG, TextHelper.startBuilder("handle msg is null. id=").append(msg.what).toString());
                super.handleMessage(msg);
            }
            LogUtils.checkModuleLoggable(TAG);
        }
    }

    public final class ConnStateCallback implements BaseHandoffListener {
        public final HandoffConnMgr connMgr = HandoffConnMgr.this;
    }

    /**
     * Authorization messages the PC sends over the security channel.
     */
    public final class SecAccepterServerCallback implements HandoffSecAccepter.SecAccepterCallback {
        /**
         * The PC asks for authorization; handled as message 65 on the connection handler.
         */
        public void onInterConnAuthorRequest(int statusKey, long businessKey) {
            // Status and business keys travel in the message Bundle under the two keys below, for
            // the consumer of message 65.
            Handler handler = mConnHandler;
            if (handler == null) {
                Log.w(TAG, "onInterConnAuthorRequest: mConnHandler is null");
                return;
            }
            Message message = handler.obtainMessage(65);
            Bundle data = new Bundle();
            data.putInt("secAuthorzationFromPcRequestStatusKey", statusKey);
            data.putLong("secAuthorzationFromPcRequestBusinessKey", businessKey);
            message.setData(data);
            handler.sendMessage(message);
        }

        /**
         * The PC answered an authorization request; status 0 grants the business bits.
         */
        public void onInterConnAuthorFromPcResponse(int statusKey, long businessKey) {
            LogUtils.logInfo(TAG, "onInterConnAuthorFromPcResponse: " + statusKey);
            if (statusKey == 0) {
                HandoffManager.getInstance().setAuthorization(mContext, businessKey);
            }
        }
    }

    public interface StateListener {
        void postStatusMessage();
    }

    /**
     * Forwards Wi-Fi accepter events to the handler thread: an available IP as message 32, and a
     * Wi-Fi config notice as message 102 with the flag in arg1 and the MAC bytes as payload.
     */
    public final class PairCallback implements HandoffWifiAccepter.WifiAccepterListener {
        @Override
        public final void onIpAvailable(String ip) {
            Handler handler = mConnHandler;
            handler.sendMessage(handler.obtainMessage(32, ip));
        }

        @Override
        public final void onNotifyWifiCfg(int flag, byte[] macAddress) {
            sendConnMessage(102, flag, 0, macAddress);
        }
    }

    /**
     * Interface to be implemented by interested objects to listen for
     * connection event like build channel successfully etc.
     */
    public interface ConnListener {
        /**
         * notify command channel is diconnected.
         *
         * @param transChannel the command transport channel
         */
        void onCmdChannelDisconnected(HandoffChannel transChannel);

        /**
         * notify command channel is connected.
         *
         * @param transChannel the command transport channel
         */
        void onCmdChannelReady(HandoffChannel transChannel);

        void onPairAddrChanged(String deviceVersion);
    }

    /**
     * Interface to be implemented by interested objects to listen for
     * Data Plane event like connected, disconnected.
     */
    public interface DataPathListener {
        /**
         * Notify that DataPath has already connected successfully.
         */
        default void onDataPathReady() {
        }

        /**
         * Notify that DataPath failed to connect.
         */
        default void onDataPathFailed() {
        }

        /**
         * Notify that DataPath has stopped.
         */
        default void onDataPathStopped() {
        }

        /**
         * Notify that DataPath Starts to connect.
         */
        default void onDataPathConnectStarted() {
        }

        /**
         * Notify that DataPath is active after connecting.
         */
        default void onDataPathActive() {
        }
    }

    /**
     * Registered per business type through registerRemoteServerStateReceiver.
     */
    public interface RemoteStateReceiver {
        void onRemoteStateReset();

        void onRemoteStateEvent(int stateFlag, int ext);
    }
}
