/*
 * Manages one peer device's command channel over Bluetooth BR, USB or a soft-bus session, plus the
 * Wi-Fi P2P or USB bulk-data physical channels layered on it. A connection starts either locally
 * through connectCmdChannel or from the peer through onNewDevCmdChannelConnected, which defers the
 * work until setLooper supplies a Handler. Both paths end in handleCmdChConnected, which wraps the
 * link in a HandoffChannel, starts a control server on a cached ModelChannel and begins transfer.
 * Lower-layer callbacks are reposted through postTask onto that Handler. handleCmdChannelClose
 * resets the shared state (cmdChannelState, encryptionOn, cmdTransChannel and both channel
 * caches), and release tears everything down.
 */
package app.onehop.handoff;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import bluetooth.BtChannelManager;
import app.tlv.TlvCodec;
import handoff.protocol.DisconnectCommand;
import common.SessionConfig;
import control.ControlServerCallback;
import handoff10.BluetoothChannel;
import handoff10.UsbChannel;
import app.handoff2.TextHelper;
import handoff11.HicomApi;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff.message2.NearbyDeviceManager;
import app.callback.ChannelConfig;
import app.callback.Payload;
import app.callback.ProtocolRegistry;
import p2p.WifiP2pPhyChannel;
import handoff5.PcLogic;
import protocol.MessageRegistry;
import app.handoff.session.SessionChannel;
import app.handoff.session.SessionChannelServerManager;
import stream.ControlChannel;
import handoff.usb.UsbChannelAdapter;
import handoff.usb.UsbConnectionManager;
import handoff.dfs2.DispatchTask;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannel;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannelWithAuxChannel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对外接口类
 */
public final class HandoffChannelAdapter {
    /**
     * Serves as the Bluetooth address on the BR paths, the USB peer address and the key for
     * soft-bus session callbacks.
     */
    public String devId;
    /**
     * Masked form of devId, used only in log text and toString.
     */
    public String remoteDevId;
    /**
     * Field initializers run before the constructor body, so this value is ready when the
     * constructor appends it to logTag, giving each adapter instance its own log prefix.
     */
    public String hexId = Integer.toHexString(this.hashCode());

    /**
     * onConnectResult reports the outcome of a connect attempt. onConnectStateChanged reports that
     * an established channel went down.
     */
    public interface ChannelCallback {
        void onConnectStateChanged(OnehopChannelType chType, OnehopConnectState newState, int disConReason);

        void onConnectResult(OnehopChannelType chType, OnehopConnectState connState, int errorCode);

        void onDataReceived(byte[] data);
    }

    /**
     * Guards the check-then-put on channelsByServiceId in getModelChannel and its clear in
     * handleCmdChannelClose, so each service id gets one RouterChannel.
     */
    public final Object stateLock = new Object();
    /**
     * Guards the second lookup and put on modelChannels, so two racing getModelChannel calls still
     * leave one ModelChannel per codec.
     */
    public final Object cacheLock = new Object();
    // key: command set, value: cached model channel
    public final ConcurrentHashMap<TlvCodec, ModelChannel> modelChannels =
        new ConcurrentHashMap<>();
    /**
     * handleCmdChannelDisconnected holds this list's monitor while it iterates and calls onClosed
     * on each entry.
     */
    public final List<CmdChannelListener> listeners = TextHelper.synchronizedArrayList();

    /**
     * Builds the same ControlChannel to HandoffChannel to RouterChannel to ModelChannel chain that
     * getModelChannel builds. This version creates its own HandoffChannel and stores the result in
     * neither cache, so each call yields an independent chain.
     */
    public static ModelChannel createModelChannel(ControlChannel controlChannel, byte[] serviceId) {
        MessageRegistry creatorLoader = MessageRegistry.INSTANCE;
        HandoffChannel handoffChannel = new HandoffChannel(controlChannel);

        RouterChannel deliveryChannel = new RouterChannel(serviceId, handoffChannel);
        return new ModelChannel(deliveryChannel, creatorLoader);
    }

    /**
     * handleCmdChannelDisconnected calls onClosed on every registered listener after the channel
     * has been closed.
     */
    public interface CmdChannelListener {
        /**
         * When in ready.
         */
        void onReady();

        /**
         * When the link is closed.
         */
        void onClosed();
    }

    /* 传输控制命令的蓝牙通道 */
    public bluetooth.BluetoothChannel btChannel = null;
    /**
     * Handed to ControlServerCallback when the control server starts.
     */
    public Context context = null;
    /**
     * Created only by setLooper. While it is null, postTaskDelayed runs tasks inline on the
     * calling thread.
     */
    public Handler handler = null;
    /**
     * Set to null by release, so teardown that follows release reports nothing outward.
     * notifyConnectResult returns false while it is null.
     */
    public ChannelCallback externalCmdCallback = null;
    /**
     * Receives every physical-channel state that stateCallback forwards. prepareBulkDataPhyChannel
     * refuses with -19 while it is null.
     */
    public StateCallback phyChConnectionCallback = null;
    /**
     * Only the first non-null looper passed to setLooper is kept. release clears it.
     */
    public Looper looper = null;
    // Delay initialization channel type information
    public WifiP2pRoleConfig pendingModelChannelInfo = null;
    /**
     * Moves DISCONNECTED to CONNECTING in connectCmdChannel or on a deferred incoming link, to
     * CONNECTED in handleCmdChConnected, to DISCONNECTING on teardown, and back to DISCONNECTED in
     * handleCmdChannelClose.
     */
    public OnehopConnectState cmdChannelState =
        OnehopConnectState.CONNECT_STATE_DISCONNECTED;
    /**
     * Set by connectCmdChannel and handleNewDevCmdChConnected. handleCmdChannelClose does not
     * reset it, so release and getConnectionState still branch on the last type used.
     */
    public OnehopChannelType cmdChannelType = OnehopChannelType.CHANNEL_TYPE_INVALID;

    // 控制消息服务端,使用ModelChannel的形式处理command消息
    public ControlServerCallback devChannelCtrlServer = null;
    /**
     * Base prefix. The constructor appends hexId to it.
     */
    public String logTag = "handoff-ChDevAdpter_";
    // 模型层通道, key为协议号
    public final Map<Integer, RouterChannel> channelsByServiceId = Collections
        .synchronizedMap(new HashMap<>());
    /**
     * Built once per connection in handleCmdChConnected and dropped in handleCmdChannelClose.
     * getModelChannel returns null while it is null.
     */
    public HandoffChannel cmdTransChannel = null; // 应用层传输cmd消息的通道
    /**
     * At most one channel is held. configWifiP2pChannel destroys the previous one before storing a
     * new one.
     */
    public WifiP2pPhyChannel wifiP2pChannel = null;
    /**
     * Set to true by connectCmdChannel and to false for incoming links, then overwritten with
     * isNotifyResult in handleCmdChConnected. It selects the USB teardown branches.
     */
    public boolean isCmdChInitiator = true; // 控制命令连接中本端是否是发起端
    /**
     * Set by listenerCallback.onReady. Cleared by handleCmdChannelClose and by the BR path of
     * disconnectCmdChannel.
     */
    public boolean encryptionOn = false;
    /**
     * Decides whether an incoming link is handled at once or parked in pendingChannel until
     * setLooper runs.
     */
    public boolean looperSet = false;

    /**
     * Null until first assigned. disconnectCmdChannel accepts a type that matches either this
     * field or cmdChannelType.
     */
    public OnehopChannelType pendingCmdChType;
    /**
     * Incoming link parked because no looper existed yet. setLooper or disconnectCmdChannel
     * consumes it.
     */
    public ControlChannel pendingChannel;
    /**
     * Copied into the Bluetooth channel before it connects or is adopted.
     */
    public int devType = -1;

    // desc 当前会话连接相关信息
    public SessionConfig sessionInfo = null;

    /**
     * No Handler exists after construction. Until setLooper runs, posted tasks execute inline and
     * incoming links are deferred.
     */
    public HandoffChannelAdapter(String devId, ChannelCallback channelCallback, Context context) {
        this.logTag += hexId;
        this.devId = devId;
        this.remoteDevId = CommUtils.maskBtAddress(this.devId);
        this.externalCmdCallback = channelCallback;
        this.context = context;
        LogUtils.logInfo(logTag, TextHelper.startBuilder("-new: devId ").append(this.remoteDevId)
            .append(" cb ").append(channelCallback).toString());
    }

    /**
     * Registered with the Bluetooth channel, the USB adapter and the session server manager. Both
     * events are reposted so their handling runs on the adapter's Handler thread.
     */
    public ConnectCallback connectCallback = new ConnectCallback() {

        @Override
        public void onChannelConnectState(OnehopChannelType chType,
            String remoteDeviceId, ControlChannel chl, OnehopConnectState pipeConnectState,
            int errorCode) {
            String logStr = "onConnectResult: connState " + pipeConnectState + " ch " + chl;
            LogUtils.logInfo(logTag, logStr);
            postTask(new ConnectResultTask(HandoffChannelAdapter.this, chType, remoteDeviceId, chl, pipeConnectState,
                errorCode), logStr);
        }

        @Override
        public void onChannelError(OnehopChannelType chType, int reason) {
            String logStr = TextHelper.concatStringInt("onDisconnected: reason ", reason);
            LogUtils.logInfo(logTag, logStr);
            postTask(new DisconnectTask(HandoffChannelAdapter.this, reason, chType, 4), logStr);
        }
    };

    // 注册一个delegate给业务方使用
    public StateCallback stateCallback = new StateCallback() {

        // Forwards each physical-channel state change to phyChConnectionCallback unchanged. The
        // bundle must be non-null.
        @Override
        public void onStateChanged(OnehopChannelType channelType, OnehopConnectState connState,
            Bundle bundle) {
            // Bundle.getInt returns 0 when the key is absent. The connected-state bundle built in
            // prepareBulkDataPhyChannel carries only localIp, so it logs reason 0.
            int disConnReason = bundle.getInt("disConnReason");
            TextHelper.logDebugBuilderInt(new StringBuilder()
                    .append("phyCh.onConnectStateChanged: chType ").append(channelType)
                    .append(" connState ").append(connState).append(" reason "),
                disConnReason, logTag);
            if (phyChConnectionCallback != null) {
                phyChConnectionCallback.onStateChanged(channelType, connState, bundle);
            } else {
                Log.w(logTag, "phyCh.onConnectStateChanged: mPhyChConnectionCb is null "
                    + channelType);
            }
        }
    };

    public ControlServerCallback.ServerHost serverHost =
        new ControlServerCallback.ServerHost() {
            // Reposting keeps the peer's disconnect off the control server's calling thread and
            // orders it with other adapter tasks.
            @Override
            public void onDisconnectCommand(DisconnectCommand command) {
                // The peer's disconnect command is handled on the adapter's thread.
                postTask(new DispatchTask(HandoffChannelAdapter.this, command, 1), "CtrlServerCb");
            }
        };

    /**
     * Callback of the command transmission channel.
     */
    public HandoffChannel.Listener listenerCallback = new HandoffChannel.Listener() {
        @Override
        public void onReady() {
            LogUtils.logInfo(logTag, "onReady");
            // The command channel is encrypted now: task code 17 tells the listeners and
            // configures a Wi-Fi P2P request that waited for the encryption.
            encryptionOn = true;
            postTask(new DeviceAdapterTask(HandoffChannelAdapter.this, 17), "onReady");
        }

        @Override
        public void onClosed() {
            LogUtils.logInfo(logTag, "onClosed");
        }

        @Override
        public boolean isIdle() {
            // The listener never reports itself idle to HandoffChannel.
            return false;
        }

        @Override
        public boolean onCmdPacketNotHandled(byte[] serviceId) {
            // The service id of a packet no model channel took goes to the external callback.
            postTask(new DispatchTask(HandoffChannelAdapter.this, serviceId, 2), "onCmdPacketNotHandled");
            // Returning true reports the packet as handled once the dispatch has been posted.
            return true;
        }
    };

    /**
     * Replaces any earlier callback. Passing null stops the forwarding done by stateCallback.
     */
    public final void setPhyChConnectionCallback(StateCallback connectionCallback) {
        phyChConnectionCallback = connectionCallback;
        LogUtils.checkModuleLoggable(logTag);
    }

    /**
     * Only the first non-null looper is accepted. Once the Handler exists, any parked incoming
     * link is replayed. If the link is still CONNECTING, it is adopted at once. If
     * handleCmdChannelDisconnected already moved it to DISCONNECTED while it was parked, task code
     * 0 is posted after 50 ms instead.
     */
    public final void setLooper(Looper looper) {
        if (this.looper != null) {
            Log.w(logTag, "setLooper: mLooper is already set, ignore input "
                + "looper " + looper);
            return;
        }

        if (looper == null) {
            Log.e(logTag, "setLooper: looper is null");
            return;
        }
        LogUtils.checkModuleLoggable(logTag);
        this.looper = looper;
        this.handler = new Handler(this.looper);
        this.looperSet = true;

        if (pendingChannel != null) {
            if (this.cmdChannelState == OnehopConnectState.CONNECT_STATE_CONNECTING) {
                // Runs directly on the setLooper caller's thread rather than through postTask.
                this.handleNewDevCmdChConnected(pendingCmdChType, pendingChannel);
            } else if (this.cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
                this.postTaskDelayed(
                    new DeviceAdapterTask(this, 0),
                    50,
                    "pending channel disconnected");
            } else {
                Log.w(logTag, "illegal pending channel state: " + this.cmdChannelState);
            }
            // Clearing both fields stops disconnectCmdChannel from matching the parked type
            // afterward.
            pendingChannel = null;
            pendingCmdChType = OnehopChannelType.CHANNEL_TYPE_INVALID;
        }
    }

    /**
     * Adopts a link the peer opened. It registers connectCallback with that transport's manager
     * and then calls handleCmdChConnected with isNotifyResult false, so no connect result goes to
     * the external callback. The BR and looper checks below return early without calling
     * handleCmdChConnected, which leaves cmdChannelState unchanged.
     */
    public final void handleNewDevCmdChConnected(OnehopChannelType chType, ControlChannel dataChannel) {
        isCmdChInitiator = false;
        this.cmdChannelType = chType;
        // For USB, this adapter becomes the USB adapter's current caller, and its stateCallback
        // becomes the bulk physical-channel callback.
        if (chType == OnehopChannelType.CHANNEL_TYPE_USB) {
            UsbChannelAdapter.getInstance().setCurrentCaller(this);
            UsbChannelAdapter.getInstance().setNonInitiatorChannelCallback(connectCallback);
            UsbChannelAdapter usbAdapter = UsbChannelAdapter.getInstance();
            StateCallback bulkCallback = stateCallback;
            if (usbAdapter.phyConnectionCallback != null) {
                LogUtils.logInfo("Handoff-UsbChAdpter",
                    TextHelper.startBuilder("setBulkPhyChConnectionCallback: prev ")
                        .append(usbAdapter.phyConnectionCallback).append(" new ").append(bulkCallback)
                        .toString());
            } else {
                LogUtils.checkModuleLoggable("Handoff-UsbChAdpter");
            }
            usbAdapter.phyConnectionCallback = bulkCallback;
        } else if (chType == OnehopChannelType.CHANNEL_TYPE_BR) {
            BtChannelManager manager = BtChannelManager.getInstance();
            String btAddr = devId;
            bluetooth.BluetoothChannel channel;
            // Holding the manager's monitor makes the lookup and insert into manager.channels one
            // step, as connectCmdChannel and handleCmdChannelClose also do.
            synchronized (manager) {
                channel = null;
                if (!BluetoothAdapter.checkBluetoothAddress(btAddr)) {
                    Log.w("Handoff-BtChMgr", "getBluetoothChannel: invalid btAddr "
                        + CommUtils.maskBtAddress(btAddr));
                } else {
                    // Incoming links use the upper-case address plus "_IncomingLink", and outgoing
                    // links use the bare upper-case address. handleCmdChannelClose chooses between
                    // the two keys using connectRequested.
                    String key = btAddr.toUpperCase(Locale.ENGLISH) + "_IncomingLink";
                    bluetooth.BluetoothChannel cachedChannel = manager.channels.get(key);
                    LogUtils.checkModuleLoggable("Handoff-BtChMgr");
                    if (cachedChannel == null) {
                        // A new bluetooth.BluetoothChannel is only built around a BluetoothChannel. A cached
                        // channel for the key is reused whatever the type of dataChannel.
                        if (dataChannel instanceof BluetoothChannel) {
                            channel = new bluetooth.BluetoothChannel(btAddr, dataChannel);
                            manager.channels.put(key, channel);
                            LogUtils.checkModuleLoggable("Handoff-BtChMgr");
                        } else {
                            Log.w("Handoff-BtChMgr", "getBluetoothChannel: invalid dataChannel type");
                        }
                    } else {
                        channel = cachedChannel;
                    }
                }
            }
            // Assigned even when null, so a failed lookup also clears any earlier Bluetooth
            // channel.
            btChannel = channel;
            if (channel == null) {
                Log.w(logTag, "handleNewDevCmdChConnected: getBluetoothChannel failed: " +
                    "mBtCommonChannel is null: ");
                return;
            }
            // devType and the callback are set before the looper check, so a cached channel is
            // re-pointed at this adapter even if the method returns early.
            channel.devType = this.devType;
            channel.setChannelCallback(connectCallback);

            if (looper == null) {
                Log.w(logTag, "handleNewDevCmdChConnected: mLooper is null");
                return;
            }
            btChannel.setLooper(looper);
            // No soft-bus session: the link's peer is the PC's Bluetooth address.
            sessionInfo = new SessionConfig(false, devId);
        } else if (chType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
            // Keyed by devId. handleCmdChannelClose removes the callback again by passing null.
            SessionChannelServerManager.InstanceHolder.INSTANCE.setChannelCallback(connectCallback, devId);
            // 创建会话
            if (dataChannel instanceof SessionChannel) {
                // An absent peer id becomes "". getConnectionState and the soft-bus close paths
                // then find no session.
                sessionInfo = new SessionConfig(true,
                    ((SessionChannel) dataChannel).getPeerDeviceId().orElse(""));
            }
        } else {
            // An unsupported type still falls through to handleCmdChConnected, where the
            // dataChannel type check decides the outcome.
            Log.w(logTag, "handleNewDevCmdChConnected: unsupport cmdChType" + chType);
        }
        handleCmdChConnected(chType, dataChannel, false);
    }

    /**
     * Entry point for a peer-opened link. It returns -2 for types other than BR, USB and soft bus,
     * and 0 otherwise. The real handling is either parked until setLooper or posted to the
     * Handler.
     */
    public final int onNewDevCmdChannelConnected(OnehopChannelType cmdChType,
        ControlChannel dataChannel) {
        LogUtils.logInfo(logTag, "onNewDevCmdChannelConnected: cmdChType "
            + cmdChType);
        int errorCode = checkCmdChannelType(cmdChType);
        if (errorCode != 0) {
            Log.w(logTag, "onNewDevCmdChannelConnected: unsupport cmdChType"
                + cmdChType);
            return errorCode;
        }

        // Parked links are marked CONNECTING as non-initiator. handleCmdChannelDisconnected and
        // setLooper both test for exactly that combination.
        if (!looperSet) {
            pendingCmdChType = cmdChType;
            pendingChannel = dataChannel;
            isCmdChInitiator = false;
            this.cmdChannelState = OnehopConnectState.CONNECT_STATE_CONNECTING;
            switch (cmdChType) {
                case CHANNEL_TYPE_BR:
                    break;
                case CHANNEL_TYPE_USB:
                    break;
                case CHANNEL_TYPE_SOFT_BUS:
                    // The soft-bus callback is registered immediately, so a session that drops
                    // while parked still reaches connectCallback.
                    SessionChannelServerManager.InstanceHolder.INSTANCE
                        .setChannelCallback(connectCallback, devId);
                    break;
                default: {
                    Log.w(logTag, "unknown cmdChType: " + cmdChType);
                    break;
                }
            }
            return 0;
        }

        // looperSet is true only after setLooper has created the Handler, so this post is queued
        // rather than run inline.
        postTask(() -> handleNewDevCmdChConnected(cmdChType, dataChannel),
            "onNewDevCmdChannelConnected");
        return 0;
    }

    // disconnect bulk data phy channel
    public final int disconnectBulkDataPhyChannel(OnehopChannelType bulkPhyChannelType) {
        // Returns -2 for unsupported types. For both Wi-Fi P2P types it returns 0, whether or not
        // a channel existed.
        int errorCode = checkBulkPhyChannelType(bulkPhyChannelType);
        if (errorCode != 0) {
            Log.w(logTag,
                "disconnectBulkDataPhyChannel: unsupport bulkPhyChannelType "
                    + bulkPhyChannelType);
            return errorCode;
        }

        switch (bulkPhyChannelType) {
            case CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG:
            case CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL:
                if (wifiP2pChannel != null) {
                    wifiP2pChannel.onDestroy();
                } else {
                    Log.w(logTag,
                        "disconnectBulkDataPhyChannel: " +
                            "state: mWifiP2pChannel is null " + bulkPhyChannelType);
                }
                break;
            // USB passes checkBulkPhyChannelType but has no teardown here, so it returns -2.
            case CHANNEL_TYPE_USB:
            default:
                return -2;
        }

        return 0;
    }

    /**
     * Drops both callbacks first, so the disconnects that follow report nothing outward. It then
     * destroys Wi-Fi P2P, disconnects the command channel with reason -10 and purges the Handler
     * queue.
     */
    public final void release() {
        LogUtils.logInfo(logTag, "release");
        phyChConnectionCallback = null;
        externalCmdCallback = null;

        if (wifiP2pChannel != null) {
            wifiP2pChannel.onDestroy();
            wifiP2pChannel = null;
        }

        // BR and soft bus are tested with getConnectionState, the live transport state. USB is
        // tested with cmdChannelState.
        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_BR &&
            getConnectionState() != OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            disconnectCmdChannel(OnehopChannelType.CHANNEL_TYPE_BR, -10);
        }

        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_USB &&
            cmdChannelState != OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            disconnectCmdChannel(OnehopChannelType.CHANNEL_TYPE_USB, -10);
        }

        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS &&
            getConnectionState() != OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            disconnectCmdChannel(OnehopChannelType.CHANNEL_TYPE_SOFT_BUS, -10);
        }

        looperSet = false;
        if (handler != null) {
            // Removes every queued and delayed task, including the enableNearbyNotify re-enable
            // and tasks posted during the teardown above.
            handler.removeCallbacksAndMessages(null);
        }
        // The handler field is left set, so later postTask calls still target the old Handler.
        looper = null;
    }

    /**
     * Returns -2 for unsupported types and -19 when no physical-channel callback exists or the
     * info has the wrong type. Otherwise it returns 0, or the configWifiP2pChannel result for the
     * Wi-Fi types.
     */
    public final int prepareBulkDataPhyChannel(OnehopChannelType bulkPhyChannelType,
        Object channelInfo) {
        int errorCode = checkBulkPhyChannelType(bulkPhyChannelType);
        if (errorCode != 0) {
            Log.w(logTag,
                "prepareBulkDataPhyChannel: unsupport bulkPhyChannelType " + bulkPhyChannelType);
            return errorCode;
        }

        if (phyChConnectionCallback == null) {
            Log.w(logTag,
                "prepareBulkDataPhyChannel: mPhyChConnectionCb is null, type "
                    + bulkPhyChannelType);
            return -19;
        }

        LogUtils.checkModuleLoggable(logTag);

        // Wi-Fi P2P with a model channel needs the encrypted command channel. If that is not
        // ready, the request is stored and 0 is returned.
        if (bulkPhyChannelType == OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL) {
            if (!(channelInfo instanceof WifiP2pRoleConfig)) {
                Log.w(logTag, "connectBulkDataPhyChannel: invalid parameter type. " +
                    "chType " + bulkPhyChannelType);
                return -19;
            }

            if (!isChannelEncryptionOn()) {
                Log.w(logTag, "prepareBulkDataPhyChannel: channelState not ready, " +
                    "pending - cmdChannelState " + cmdChannelState + " encSt "
                    + encryptionOn);
                // Only the most recent parked request is kept. A second early call replaces the
                // first.
                pendingModelChannelInfo = (WifiP2pRoleConfig) channelInfo;
                return 0;
            }
            // Cleared so that a later onReady does not apply a request this call has already
            // handled.
            pendingModelChannelInfo = null;
            return configWifiP2pChannel(bulkPhyChannelType, channelInfo);
        } else if (bulkPhyChannelType ==
            OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG) {
            // The static-config path has no encryption requirement and is configured at once.
            return configWifiP2pChannel(bulkPhyChannelType, channelInfo);
        } else if (bulkPhyChannelType == OnehopChannelType.CHANNEL_TYPE_USB) {
            // step 2 Note that there is no Connect() here.
            UsbChannelAdapter usbAdapter = UsbChannelAdapter.getInstance();
            // USB is not connected here. The adapter's stateCallback is installed, and the current
            // USB physical state is replayed so the caller learns it immediately.
            StateCallback bulkCallback = stateCallback;
            LogUtils.checkModuleLoggable("Handoff-UsbChAdpter");
            usbAdapter.phyConnectionCallback = bulkCallback;
            OnehopConnectState phyChannelState = usbAdapter.phyChannelState;
            // Only DISCONNECTED and CONNECTED are replayed. Any other state is logged and the
            // method still returns 0.
            if (phyChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
                Bundle bundle = new Bundle();
                bundle.putInt("disConnReason", 0);
                usbAdapter.notifyPhyChannelStateChange(usbAdapter.phyChannelState, bundle);
            } else if (phyChannelState == OnehopConnectState.CONNECT_STATE_CONNECTED) {
                Bundle bundle = new Bundle();
                // Reads usbConnectionManager under the USB adapter's monitor, the same lock
                // connectCmdChannel holds when it opens the connection manager.
                synchronized (usbAdapter) {
                    UsbConnectionManager connectionManager = usbAdapter.usbConnectionManager;
                    if (connectionManager != null) {
                        bundle.putString("localIp", connectionManager.usbServerIp);
                    }
                }
                usbAdapter.notifyPhyChannelStateChange(usbAdapter.phyChannelState, bundle);
            } else {
                Log.w("Handoff-UsbChAdpter",
                    TextHelper.startBuilder("notifyCurrentPhyChannelStateChange: not processed state ")
                        .append(usbAdapter.phyChannelState).toString());
            }
        } else {
            // Not reached for accepted types, since every type checkBulkPhyChannelType accepts has
            // a branch above.
            Log.w(logTag, "prepareBulkDataPhyChannel: unexpected channelType "
                + bulkPhyChannelType);
            return -2;
        }
        return 0;
    }

    /**
     * Runs in two phases. It first fills a ChannelConfig for the requested Wi-Fi P2P type, then
     * creates and starts the matching channel object. It returns -19 for a wrong info type, -2 for
     * an unsupported type, and -1 when encryption is off, no model channel exists or creation
     * fails.
     */
    public final int configWifiP2pChannel(OnehopChannelType bulkPhyChannelType, Object channelInfo) {
        // An existing channel triggers this warning. Once the configuration checks pass, it is
        // destroyed before the new one is created below.
        if (wifiP2pChannel != null) {
            Log.w(logTag, "configWifiP2pChannel: " +
                "mWifiP2pChannel is not null " + bulkPhyChannelType);
        }

        // Stays at -10 if no branch below sets it.
        int errorCode = -10;
        ChannelConfig connectInfo = new ChannelConfig();
        if (bulkPhyChannelType == OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL) {
            if (!(channelInfo instanceof WifiP2pRoleConfig)) {
                Log.w(logTag, "configWifiP2pChannel: " +
                    "WIFIP2P_WITH_MODEL_CHANNEL: invalid parameter type. " +
                    "chType " + bulkPhyChannelType);
                return -19;
            }

            WifiP2pRoleConfig channelInfoInput = (WifiP2pRoleConfig) channelInfo;
            if (bulkPhyChannelType != OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL) {
                Log.e(logTag, "prepareModelChannelWifiP2pInfo: incorrect chtype "
                    + bulkPhyChannelType);
            } else if (!isChannelEncryptionOn()) {
                Log.w(logTag,
                    TextHelper.startBuilder("prepareModelChannelWifiP2pInfo: invalid cmdChannelState ")
                        .append(this.cmdChannelState).append(" encSt ").append(encryptionOn)
                        .toString());
                errorCode = -1;
            } else {
                connectInfo.type = bulkPhyChannelType;
                connectInfo.looper = looper;
                // This is the same service id the control server uses in handleCmdChConnected. The
                // codec differs, so getModelChannel keeps a separate ModelChannel per codec, and
                // both share one RouterChannel through channelsByServiceId.
                byte[] serviceId = HicomApi.getAckFrame();
                ModelChannel modelChannel = getModelChannel(serviceId, ProtocolRegistry.INSTANCE);
                if (modelChannel != null) {
                    // Copies the role, channel flags, retry count, peer info and network type from
                    // the request. The payload also carries the model channel used for peer
                    // signalling.
                    connectInfo.roleConfig = channelInfoInput.roleConfigType;
                    connectInfo.channel = channelInfoInput.channelFlags;
                    connectInfo.state = channelInfoInput.retryCount;
                    Payload peerInfo = new Payload();
                    connectInfo.payload = peerInfo;
                    peerInfo.provider = channelInfoInput.peerInfo;
                    peerInfo.channel = modelChannel;
                    peerInfo.code = channelInfoInput.netType;
                    errorCode = 0;
                } else {
                    Log.w(logTag,
                        "prepareModelChannelWifiP2pInfo: get wifip2p modelChannel fail " +
                            bulkPhyChannelType);
                    errorCode = -1;
                }
            }
        } else if (bulkPhyChannelType ==
            OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG) {
            // The static info object is type-checked, but none of its fields are copied into
            // connectInfo.
            if (!(channelInfo instanceof PhysicalChannelInfo.ChannelInfo)) {
                Log.w(logTag, "configWifiP2pChannel: " +
                    "WIFIP2P_WITH_STATIC_CONFIG: invalid parameter " + channelInfo);
                return -19;
            }

            if (bulkPhyChannelType ==
                OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG) {
                // The static config has no role and no payload. Only the type and the adapter's
                // looper are set.
                connectInfo.type = bulkPhyChannelType;
                connectInfo.looper = looper;
                connectInfo.roleConfig = null;
                connectInfo.channel = 0;
                connectInfo.payload = null;
                errorCode = 0;
            } else {
                Log.e(logTag, "prepareStaticConfigWifiP2pInfo: incorrect " +
                    "chtype " + bulkPhyChannelType);
            }
        } else {
            Log.w(logTag, "configWifiP2pChannel: unsupport channelType "
                + bulkPhyChannelType);
            return -2;
        }

        // Returning here leaves any existing Wi-Fi P2P channel in place, since it is destroyed
        // only after configuration succeeds.
        if (errorCode != 0) {
            return errorCode;
        }

        // The old channel is destroyed before the new one is created, so its teardown is queued
        // ahead of the new channel's init, which registers on the same model channel.
        if (this.wifiP2pChannel != null) {
            this.wifiP2pChannel.onDestroy();
            this.wifiP2pChannel = null;
        }

        // create the wifi p2p channel matching the configured channel type
        int createResult = -2;
        StateCallback callback = stateCallback;
        Optional<WifiP2pPhyChannel> channelVector;
        if (callback == null) {
            channelVector = Optional.empty();
        } else if (connectInfo.type == OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG) {
            // Runs on the adapter's own looper. If setLooper has not been called,
            // p2pChannel.looper is null, nothing starts, and the method returns -1.
            WifiP2pChannel p2pChannel = new WifiP2pChannel(connectInfo, callback);
            LogUtils.logInfo("onehop-WifiP2pChannel", "init");
            if (p2pChannel.looper != null && p2pChannel.stateCallback != null
                && connectInfo != null) {
                LogUtils.logInfo("onehop-WifiP2pChannel", "WifiP2pChannelWithAuxChannel init");
                p2pChannel.handler = p2pChannel.new ChannelHandler(p2pChannel.looper);
                // Queues start-up message 5 on the channel's handler.
                p2pChannel.sendMessage(5, 0, 0, null);
                createResult = 0;
            }
            if (createResult == 0) {
                channelVector = Optional.ofNullable(p2pChannel);
            } else {
                channelVector = Optional.empty();
            }
        } else if (connectInfo.type == OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL) {
            // Requires a payload carrying a model channel. The channel then runs on its own
            // "WifiP2pThread" HandlerThread, not on the adapter's looper.
            WifiP2pChannelWithAuxChannel auxChannel = new WifiP2pChannelWithAuxChannel(connectInfo,
                callback);
            if (auxChannel.stateCallback != null && auxChannel.peerInfo != null) {
                Payload peerInfo = auxChannel.peerInfo;
                if (peerInfo != null && peerInfo.channel != null) {
                    LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel",
                        "WifiP2pChannelWithAuxChannel init");
                    auxChannel.handlerThread = new HandlerThread("WifiP2pThread");
                    auxChannel.handlerThread.start();
                    auxChannel.looper = auxChannel.handlerThread.getLooper();
                    auxChannel.handler = auxChannel.new WorkerHandler(auxChannel.looper);
                    // Message 11 is queued before the optional message 9, so the channel's handler
                    // processes it first.
                    auxChannel.sendMessage(11, 0, 0, null);
                    WifiP2pRoleConfigType roleType = auxChannel.roleConfig;
                    // Only the GC and GC-preferred roles send message 9. Other roles wait.
                    if (roleType == WifiP2pRoleConfigType.P2P_ROLE_GC_PREFER
                        || roleType == WifiP2pRoleConfigType.P2P_ROLE_GC) {
                        LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel",
                            TextHelper.startBuilder("mRoleType is ").append(auxChannel.roleConfig)
                                .toString());
                        // Message 9 is the channel's connect: a GC announces its local channels,
                        // Bluetooth name and Wi-Fi info to the peer and sends status 1.
                        auxChannel.sendMessage(9, 0, 0, null);
                    }
                    createResult = 0;
                } else {
                    LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel",
                        "WifiP2pChannelWithAuxChannel mModelChannel is null");
                }
            } else {
                LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel",
                    "WifiP2pChannelWithAuxChannel mCallback is null");
            }
            if (createResult == 0) {
                channelVector = Optional.ofNullable(auxChannel);
            } else {
                channelVector = Optional.empty();
            }
        } else {
            Log.e("Onehop-WifiP2pChannelFactory",
                TextHelper.startBuilder("unsupport channel type:").append(connectInfo.type).toString());
            channelVector = Optional.empty();
        }

        // The old channel was already destroyed above, so a failed creation leaves wifiP2pChannel
        // null.
        if (!channelVector.isPresent()) {
            Log.w(logTag,
                "configWifiP2pChannel: createWifiP2pChannel fail " + bulkPhyChannelType);
            return -1;
        }
        // errorCode is 0 whenever this line is reached.
        this.wifiP2pChannel = channelVector.get();
        return errorCode;
    }

    /**
     * True only when cmdChannelState is CONNECTED and onReady has set encryptionOn. Either one
     * alone is not enough.
     */
    public final boolean isChannelEncryptionOn() {
        boolean encryptionOn = isCmdChannelConnected() && this.encryptionOn;
        if (!encryptionOn) {
            TextHelper.logDebugBuilderBoolean(
                new StringBuilder().append("isChannelEncryptionOn: cmdChSt ")
                    .append(cmdChannelState).append(" encSt "), this.encryptionOn, logTag);
        }
        return encryptionOn;
    }

    public final OnehopConnectState getConnectionState() {
        // For soft bus the answer comes from whether the session manager holds a session for the
        // peer id. Other types read the Bluetooth channel, so a USB adapter with no btChannel
        // reports DISCONNECTED.
        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
            SessionChannelServerManager manager = SessionChannelServerManager.InstanceHolder.INSTANCE;
            // getSessionInfo never returns null. A missing session yields the "" placeholder,
            // which falls into the disconnected branch below.
            String peerDeviceId = getSessionInfo().peerDeviceId;
            OnehopConnectState sessionState;
            if (peerDeviceId != null && !peerDeviceId.isEmpty()) {
                if (manager.sessions.get(peerDeviceId) != null) {
                    LogUtils.logInfo("handoff-SessionChannelServerManager",
                        TextHelper.startBuilder("getConnectionState, session of peer deviceId connected, deviceId:")
                            .append(CommUtils.getMaskUdid(peerDeviceId)).toString());
                    sessionState = OnehopConnectState.CONNECT_STATE_CONNECTED;
                } else {
                    LogUtils.logInfo("handoff-SessionChannelServerManager",
                        TextHelper.startBuilder("getConnectionState, session of peer deviceId disconnected, deviceId:")
                            .append(CommUtils.getMaskUdid(peerDeviceId)).toString());
                    sessionState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
                }
            } else {
                LogUtils.logInfo("handoff-SessionChannelServerManager",
                    "getConnectionState, session of peer deviceId disconnected");
                sessionState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
            }
            return sessionState;
        }
        if (btChannel == null) {
            LogUtils.checkModuleLoggable(logTag);
            return OnehopConnectState.CONNECT_STATE_DISCONNECTED;
        }

        bluetooth.BluetoothChannel channel = btChannel;
        OnehopConnectState connectionState;
        // Reads connectState under the channel's monitor, the same lock connectCmdChannel holds
        // while starting a connect.
        synchronized (channel) {
            LogUtils.checkModuleLoggable(channel.logTag);
            connectionState = channel.connectState;
        }
        return connectionState;
    }

    /**
     * Only CONNECTED counts. CONNECTING and DISCONNECTING both yield false.
     */
    public final boolean isCmdChannelConnected() {
        boolean cmdChannelOn =
            (cmdChannelState == OnehopConnectState.CONNECT_STATE_CONNECTED);

        if (!cmdChannelOn) {
            LogUtils.logInfo(logTag, "isCmdChannelConnected " + cmdChannelState);
        }
        return cmdChannelOn;
    }

    /**
     * Turns the service id bytes into hex text and parses it in base 16. For example, hex text
     * "010a" gives 266. It returns 0 for null input, null hex text, or text that does not fit a
     * positive int, such as "80000000", which makes parseInt throw. Failed ids therefore all share
     * key 0.
     */
    public final int serviceIdBytesToInteger(byte[] serviceIdBytes) {
        if (serviceIdBytes == null) {
            Log.e(logTag, "serviceIdBytesToInteger: serviceIdBytes is null");
            return 0;
        }
        String bytesHexStr = HexUtils.bytesToHexCompact(serviceIdBytes, serviceIdBytes.length);
        if (bytesHexStr == null) {
            Log.e(logTag, "serviceIdBytesToInteger: bytesHexStr is null " + HexUtils
                .bytesToHexAll(serviceIdBytes));
            return 0;
        }

        try {
            return Integer.parseInt(bytesHexStr, 16);
        } catch (NumberFormatException e) {
            Log.e(logTag, SinkLogHelper.concatStrings("serviceIdBytesToInteger: bytesHexStr parseInt fail," +
                "byteHexStr:", bytesHexStr));
            return 0;
        }
    }

    // since only one DispatchChannel instance is required, thread synchronization is performed.
    public final ModelChannel getModelChannel(byte[] serviceId, TlvCodec creatorLoader) {
        // Returns null when the service id or codec is null, when the command channel is not
        // CONNECTED, or when no cmdTransChannel exists. Otherwise it returns the one ModelChannel
        // cached for the codec, creating it and its per-service-id RouterChannel on first use.
        if (serviceId == null) {
            Log.w(logTag, "getModelChannel: serviceId is null");
            return null;
        }
        int serviceIdInt = serviceIdBytesToInteger(serviceId);
        // The codec is the cache key. A later call with the same codec but another service id gets
        // the ModelChannel bound to the first id.
        if (creatorLoader == null) {
            Log.w(logTag, "getModelChannel: creatorLoader is null: "
                + Integer.toHexString(serviceIdInt));
            return null;
        }

        if (!isCmdChannelConnected()) {
            Log.w(logTag, "getModelChannel: not connected "
                + cmdChannelState + " " + Integer.toHexString(serviceIdInt));
            return null;
        }

        if (cmdTransChannel == null) {
            Log.w(logTag, "getModelChannel: mCmdTransChannel is null");
            return null;
        }

        // Only one ModelChannel is kept per creatorLoader
        ModelChannel modelChannel = modelChannels.get(creatorLoader);
        // The lock-free read of the ConcurrentHashMap serves the common case where the channel
        // already exists.
        if (modelChannel == null) {
            // Create ModelChannel
            HandoffChannel handoffChannel = cmdTransChannel;
            // Yields the same value as serviceIdInt above.
            int serviceIdx = serviceIdBytesToInteger(serviceId);
            RouterChannel deliveryChannel;
            synchronized (stateLock) {
                deliveryChannel = channelsByServiceId.get(serviceIdx);
                if (deliveryChannel == null) {
                    deliveryChannel = new RouterChannel(serviceId, handoffChannel);
                    channelsByServiceId.put(serviceIdx, deliveryChannel);
                }
            }

            // Built outside cacheLock. If another thread wins the race, this spare channel is
            // discarded below.
            ModelChannel newChannel = new ModelChannel(deliveryChannel, creatorLoader);
            synchronized (cacheLock) {
                modelChannel = modelChannels.get(creatorLoader);
                if (modelChannel == null) {
                    // Save the ModelChannel
                    modelChannels.put(creatorLoader, newChannel);
                    LogUtils.logInfo(logTag, "getModelChannel: serviceId " +
                        HexUtils.bytesToHexAll(serviceId) + " cmdsSet " + creatorLoader + " " +
                        "modelCh " + newChannel);
                    return newChannel;
                }
                Log.w(logTag, "getModelChannel: serviceId " +
                    HexUtils.bytesToHexAll(serviceId) + " cmdsSet " + creatorLoader + " " +
                    "modelCh " + newChannel + " " +
                    "oleCh " + modelChannel);
                // The losing channel is detached so that it stays attached to no RouterChannel.
                // The RouterChannel stays in channelsByServiceId.
                newChannel.detach();
                return modelChannel;
            }
        }

        return modelChannel;
    }

    /**
     * Never returns null. The ("" peer, no session) placeholder is returned but not stored, so
     * sessionInfo stays null.
     */
    public final SessionConfig getSessionInfo() {
        SessionConfig info = sessionInfo;
        if (info == null) {
            Log.e(logTag, "mSessionInfo null");
            info = new SessionConfig(false, "");
        }
        return info;
    }

    /**
     * Finishes any connection. It wraps the link in a HandoffChannel, marks the state CONNECTED,
     * restarts the control server, pre-creates model channels for cached boot entries, starts
     * transfer for the link's concrete type, and reports success when isNotifyResult is true.
     */
    public final void handleCmdChConnected(OnehopChannelType chType, ControlChannel dataChannel,
        boolean isNotifyResult) {
        // step 1 Retrieve DispatchChannel
        LogUtils.checkModuleLoggable(logTag);
        if (dataChannel == null) {
            Log.w(logTag, "handleCmdChConnected: dataChannel is null");
            return;
        }

        // An existing cmdTransChannel is reused. handleCmdChannelClose sets it to null, so each
        // new connection normally builds a fresh one.
        if (cmdTransChannel == null) {
            LogUtils.checkModuleLoggable(logTag);
            HandoffChannel handoffChannel = new HandoffChannel(dataChannel);
            cmdTransChannel = handoffChannel;
            handoffChannel.listener = listenerCallback;
            LogUtils.checkModuleLoggable(handoffChannel.logTag);
        }

        // Must come before the getModelChannel calls below, which return null unless the state is
        // CONNECTED.
        cmdChannelState = OnehopConnectState.CONNECT_STATE_CONNECTED;
        this.isCmdChInitiator = isNotifyResult;

        // step 6 Initialize the server to process control messages
        LogUtils.checkModuleLoggable(logTag);
        // Any earlier control server is stopped first, so one server at a time runs on the command
        // channel.
        if (devChannelCtrlServer != null) {
            Log.w(logTag, "startChannelCtrlServer: mDevChannelCtrlServer is " +
                "not null " + devChannelCtrlServer);
            devChannelCtrlServer.stop();
            devChannelCtrlServer = null;
        }

        // Set command processing according to commands
        byte[] serviceId = HicomApi.getAckFrame();
        // This codec and the ack-frame service id form the control server's ModelChannel.
        handoff.protocol.MessageFactory creatorLoader = handoff.protocol.MessageFactory.INSTANCE;

        ModelChannel modelChannel = getModelChannel(serviceId, creatorLoader);
        devChannelCtrlServer = new ControlServerCallback(context, modelChannel, serverHost);
        devChannelCtrlServer.start();

        // step 7 after connection, take the cache data
        Objects.requireNonNull(CmdChannelManager.getInstance());
        // Iterates a snapshot copy of bootEntries. Each entry's payload is used as a service id
        // and its handler as the codec, so those model channels exist before transfer begins.
        List<CmdChannelManager.CmdChannelEntry> entryList =
            Collections.synchronizedList(new ArrayList<>(CmdChannelManager.bootEntries));

        int bootPacketCount = entryList.size();
        LogUtils.checkModuleLoggable(logTag);
        for (int idx = 0; idx < bootPacketCount; idx++) {
            CmdChannelManager.CmdChannelEntry mcp = entryList.get(idx);
            if (mcp == null) {
                SinkLogHelper.logErrorWithCode("onCmdPacketNotHandled: mcp is null for idx ", idx,
                    logTag);
            } else {
                // The returned channel is discarded. The call is made only for its effect of
                // filling the caches.
                getModelChannel(mcp.payload, mcp.handler);
            }
        }

        // step 8 start receive command
        if (dataChannel instanceof BluetoothChannel) {
            ((BluetoothChannel) dataChannel).startTransfer();
        } else if (dataChannel instanceof UsbChannel) {
            ((UsbChannel) dataChannel).startTransfer();
        } else if (dataChannel instanceof SessionChannel) {
            // For a session channel, writes queued before the link was ready are flushed in FIFO
            // order to the state listener under the session lock. Then the channel is marked
            // connected. With no listener, the queue is dropped.
            SessionChannel sessionChannel = (SessionChannel) dataChannel;
            if (sessionChannel.stateListener != null) {
                synchronized (sessionChannel.lock) {
                    // 上层绑定了回调，则传输缓存数据
                    LogUtils.logInfo("Handoff-SessionChannel", "startTransfer, read cache data, "
                        + "size:" + sessionChannel.writeQueue.size());
                    while (sessionChannel.writeQueue.size() > 0) {
                        byte[] timeoutResponse = (byte[]) sessionChannel.writeQueue.poll();
                        if (timeoutResponse != null) {
                            sessionChannel.stateListener.write(timeoutResponse, 0,
                                timeoutResponse.length);
                        }
                    }
                }
                sessionChannel.connected = true;
            } else {
                Log.w("Handoff-SessionChannel", "startTransfer: mReadCb is " +
                    "null, clear cached data!!");
                sessionChannel.writeQueue.clear();
            }
        } else {
            // For any other link type, handleCmdChannelConnectFail closes everything and reports a
            // DISCONNECTED result with -1.
            Log.w(logTag, "handleCmdChConnected: unexpected dataChannel type " +
                dataChannel);
            handleCmdChannelConnectFail(chType, -1);
            return;
        }

        // step 9 Notice of connection completed
        if (isNotifyResult && !notifyConnectResult(chType,
            OnehopConnectState.CONNECT_STATE_CONNECTED, 0)) {
            // A missing external callback makes notifyConnectResult return false, and the fresh
            // channel is then torn down with reason -10.
            Log.w(logTag, "handleCmdChConnected: notifyConnectResult fail");
            handleCmdChannelDisconnected(chType, -10);
        }
    }

    /**
     * Reports the DISCONNECTED state change only when an external callback is set. The log uses
     * cmdChannelType, while the callback receives the chType argument.
     */
    public final void notifyExternalCmdChannelDisconnected(OnehopChannelType chType,
        int disConnReason) {
        if (externalCmdCallback != null) {
            LogUtils.logInfo(logTag, "Notify ExternalCmdChannelDisconnected "
                + cmdChannelState + " chType " + this.cmdChannelType + " reason " + disConnReason);
            externalCmdCallback.onConnectStateChanged(chType, OnehopConnectState
                .CONNECT_STATE_DISCONNECTED, disConnReason);
        }
    }

    /**
     * For USB, the initiator channel, its callback and USB P2P are closed first. After the -1004
     * throttling below, the channel state is reset and a DISCONNECTED result carrying errorCode is
     * reported.
     */
    public final void handleCmdChannelConnectFail(OnehopChannelType chType, int errorCode) {
        Log.w(logTag, "handleCmdChannelConnectFail: " + chType + " " + errorCode);
        if (chType == OnehopChannelType.CHANNEL_TYPE_USB) {
            UsbChannelAdapter.getInstance().closeInitiatorChannel();
            UsbChannelAdapter.getInstance().setInitiatorChannelCallback(null);
            UsbChannelAdapter.getInstance().closeUsbP2p(this);
        }
        NearbyDeviceManager nearbyManager = NearbyDeviceManager.getInstance();
        // Only the first -1004 while notifications are enabled has an effect. It disables them,
        // re-enables them after 10000 ms, and queues PcLogic message 42 after 120000 ms.
        if (errorCode == -1004 && nearbyManager.enabled) {
            nearbyManager.enabled = false;
            // After 10 s a further -1004 is handled again.
            postTaskDelayed(() -> nearbyManager.enabled = true, 10000L, "enableNearbyNotify");
            // PcLogic.getInstance may return null. In that case only the local re-enable is
            // scheduled.
            PcLogic pcLogic = PcLogic.getInstance();
            if (pcLogic != null) {
                Log.i("handoff-PcLogic", "SendEnableNotifyDiscoverMsg");
                Handler pcHandler = pcLogic.handler;
                pcHandler.sendMessageDelayed(pcHandler.obtainMessage(42), 120000L);
            }
        }
        // Closing comes before notifying, so the external callback sees DISCONNECTED state already
        // in place.
        handleCmdChannelClose(chType);
        notifyConnectResult(chType, OnehopConnectState.CONNECT_STATE_DISCONNECTED, errorCode);
    }

    /**
     * Resets all per-connection state in a fixed order. It stops the control server, detaches and
     * drops every cached model channel, clears the router map, drops cmdTransChannel, releases the
     * transport, and only then sets DISCONNECTED.
     */
    public final void handleCmdChannelClose(OnehopChannelType chType) {
        LogUtils.logInfo(logTag, "handleCmdChannelClose");
        encryptionOn = false;

        if (devChannelCtrlServer != null) {
            devChannelCtrlServer.stop();
            devChannelCtrlServer = null;
        }

        // Each cached ModelChannel is detached before removal. Iterator removal on a
        // ConcurrentHashMap view is supported.
        Iterator<ModelChannel> it = modelChannels.values().iterator();
        while (it.hasNext()) {
            ModelChannel modelChannel = it.next();
            if (modelChannel != null) {
                modelChannel.detach();
            }
            it.remove();
        }

        // The clear under cacheLock also drops any entry a concurrent getModelChannel inserted
        // after the loop above.
        synchronized (cacheLock) {
            modelChannels.clear();
        }

        synchronized (stateLock) {
            channelsByServiceId.clear();
        }

        // Once this is null, getModelChannel returns null until the next connection.
        cmdTransChannel = null;
        if (chType == OnehopChannelType.CHANNEL_TYPE_BR) {
            if (btChannel != null) {
                btChannel.disconnect();
                btChannel.setChannelCallback(null);
                BtChannelManager manager = BtChannelManager.getInstance();
                bluetooth.BluetoothChannel channel = btChannel;
                synchronized (manager) {
                    if (channel == null) {
                        Log.w("Handoff-BtChMgr", "releaseBluetoothChannel: btChannel is null");
                    } else {
                        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
                        channel.disconnect();
                        String btAddr = channel.macAddress;
                        if (btAddr == null) {
                            Log.w("Handoff-BtChMgr", "releaseBluetoothChannel: btAddr is null");
                        } else {
                            String key = btAddr.toUpperCase(Locale.ENGLISH);
                            // Incoming Bluetooth channels have connectRequested false and sit
                            // under the "_IncomingLink" key. Outgoing ones sit under the bare
                            // upper-case address, matching the keys used when they were stored.
                            String mapKey = !channel.connectRequested ? key + "_IncomingLink" : key;
                            manager.channels.remove(mapKey);
                        }
                    }
                }
                btChannel = null;
            }
        } else if (chType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
            SessionChannelServerManager manager = SessionChannelServerManager.InstanceHolder.INSTANCE;
            // Closes the session for the stored peer id, or for "" when no session info exists,
            // and unregisters this adapter's callback.
            manager.closeSessionByPeerDeviceId(getSessionInfo().peerDeviceId);
            manager.setChannelCallback(null, devId);
            sessionInfo = null;
        } else {
            LogUtils.logInfo(logTag, "other chType:" + chType);
        }

        cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
    }

    /**
     * Returns false, and calls nothing, when no external callback is set. Callers treat false as a
     * reason to tear the channel down.
     */
    public final boolean notifyConnectResult(OnehopChannelType chType, OnehopConnectState connState,
        int errorCode) {
        if (externalCmdCallback != null) {
            TextHelper.logDebugBuilderInt(
                new StringBuilder().append("Notify ExternalCmdChannelConnResult ")
                    .append(connState).append(" chType ").append(chType).append(" result "),
                errorCode, logTag);
            externalCmdCallback.onConnectResult(chType, connState, errorCode);
        } else {
            Log.w(logTag, "notifyConnectResult: mExternalCmdChannelCb is null"
                + ", mIsCmdChInitiator " + isCmdChInitiator);
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return logTag + "{remoteDevId=" + remoteDevId + ",devType=" + devType +
            ",isInitiator=" + isCmdChInitiator +
            ",}";
    }

    /**
     * Cleans up per-type USB callbacks first. It then returns at once if already DISCONNECTED, or
     * just marks a parked incoming link DISCONNECTED. Otherwise it closes the channel, tells
     * listeners, and informs the external callback.
     */
    public final void handleCmdChannelDisconnected(OnehopChannelType cmdChannelType,
        int disConnReason) {
        if (cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            Log.w(logTag,
                TextHelper.buildStringIntString("handleCmdChannelDisconnected: " +
                        "ignore ", disConnReason, " connSt ")
                    .append(cmdChannelState).toString());
        }
        LogUtils.logInfo(logTag,
            "handleCmdChannelDisconnected: chType " + cmdChannelType + " reason "
                + disConnReason + " connSt "
                + cmdChannelState);
        // The local copy shadows the field and keeps the state from before this method changes it.
        // The notification choice below depends on that earlier state.
        OnehopConnectState cmdChannelState = this.cmdChannelState;

        // A USB initiator only drops its callback. A non-initiator also closes USB P2P for this
        // adapter.
        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_USB) {
            if (isCmdChInitiator) {
                UsbChannelAdapter.getInstance().setInitiatorChannelCallback(null);
            } else {
                UsbChannelAdapter.getInstance().setNonInitiatorChannelCallback(null);
                UsbChannelAdapter.getInstance().closeUsbP2p(this);
            }
        }

        if (cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            return;
        } else if (cmdChannelState == OnehopConnectState.CONNECT_STATE_CONNECTING
            && !isCmdChInitiator && pendingCmdChType == cmdChannelType) {
            // setLooper later sees this DISCONNECTED state on the parked link and posts task code
            // 0 instead of adopting it.
            this.cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
            return;
        }

        // Marked DISCONNECTING so that a nested disconnectCmdChannel call returns early.
        // handleCmdChannelClose sets it to DISCONNECTED.
        this.cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTING;
        handleCmdChannelClose(cmdChannelType);

        // Notify listener events
        synchronized (listeners) {
            // Listeners hear onClosed while the list's own monitor is held.
            int lSize = listeners.size();
            for (int idx = 0; idx < lSize; idx++) {
                CmdChannelListener listener = listeners.get(idx);
                if (listener != null) {
                    listener.onClosed();
                }
            }
        }

        // Notify events
        if (externalCmdCallback != null) {
            TextHelper.logDebugBuilderInt(
                new StringBuilder().append("ExternalCmdChannelConnState= ")
                    .append(this.cmdChannelState).append(", chType= ")
                    .append(cmdChannelType).append(", reason= "),
                disConnReason, logTag);
            // A link that was up, or already going down, reports a state change. A link that was
            // still CONNECTING reports a failed connect result. For example, a BR connect that
            // fails while CONNECTING gives onConnectResult(BR, DISCONNECTED, reason).
            if (cmdChannelState == OnehopConnectState.CONNECT_STATE_CONNECTED ||
                cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTING) {
                externalCmdCallback.onConnectStateChanged(cmdChannelType,
                    OnehopConnectState.CONNECT_STATE_DISCONNECTED, disConnReason);
            } else {
                externalCmdCallback.onConnectResult(cmdChannelType,
                    OnehopConnectState.CONNECT_STATE_DISCONNECTED, disConnReason);
            }
        } else {
            Log.w(logTag, "handleCmdChannelDisconnected: mExternalCmdChannelCb is null");
        }
    }

    /**
     * Accepts BR, USB and soft bus with 0. Every other type gives -2. A null chType throws
     * NullPointerException from the enum switch.
     */
    public final int checkCmdChannelType(OnehopChannelType chType) {
        int rst = 0;
        switch (chType) {
            case CHANNEL_TYPE_BR:
            case CHANNEL_TYPE_USB:
            case CHANNEL_TYPE_SOFT_BUS:
                rst = 0;
                break;
            default: {
                rst = -2;
                break;
            }
        }
        return rst;
    }

    /**
     * Accepts USB and both Wi-Fi P2P types with 0. Every other type gives -2. Null throws like
     * checkCmdChannelType.
     */
    public final int checkBulkPhyChannelType(OnehopChannelType bulkPhyChannelType) {
        int rst = 0;
        switch (bulkPhyChannelType) {
            case CHANNEL_TYPE_USB:
            case CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL:
            case CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG:
                rst = 0;
                break;
            default: {
                rst = -2;
                break;
            }
        }
        return rst;
    }

    /**
     * connectCmdChannel.
     *
     * @param cmdChType CmdChannelType
     * @return errorCode
     */
    public final int connectCmdChannel(OnehopChannelType cmdChType) {
        // Starts a locally initiated connect. A channel that is not DISCONNECTED is not
        // reconnected, and its current state is reported instead. USB opens through the USB
        // adapter, and every other accepted type, soft bus included, takes the Bluetooth path
        // below. The final result arrives later through connectCallback.
        LogUtils.logInfo(logTag, "connectCmdChannel: type "
            + cmdChType + " waitBt " + true);
        int errorCode = checkCmdChannelType(cmdChType);
        if (errorCode != 0) {
            Log.w(logTag, "connectCmdChannel: unsupport cmdChType" +
                cmdChType);
            return errorCode;
        }
        if (cmdChannelState != OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            Log.w(logTag, "connectCmdChannel: special CmdChannelState " +
                cmdChannelState);
            // Reports getConnectionState() as the result. If no callback is set, the channel is
            // torn down and -10 returned.
            boolean res = notifyConnectResult(cmdChType, getConnectionState(), 0);
            if (!res) {
                Log.w(logTag, "connectCmdChannel: notifyConnectResult fail");
                handleCmdChannelDisconnected(cmdChType, -10);
                return -10;
            }
            return 0;
        }

        cmdChannelType = cmdChType;
        isCmdChInitiator = true;

        // USB marks CONNECTING, closes any earlier USB P2P, registers this adapter as caller and
        // initiator, and opens the connection manager. It returns 0 even when no manager exists.
        if (cmdChannelType == OnehopChannelType.CHANNEL_TYPE_USB) {
            this.cmdChannelState = OnehopConnectState.CONNECT_STATE_CONNECTING;
            UsbChannelAdapter.getInstance().closeUsbP2p(null);
            UsbChannelAdapter.getInstance().setCurrentCaller(this);
            UsbChannelAdapter.getInstance().setInitiatorChannelCallback(connectCallback);
            UsbChannelAdapter.getInstance().setPeerAddress(devId);
            UsbChannelAdapter usbAdapter = UsbChannelAdapter.getInstance();
            synchronized (usbAdapter) {
                LogUtils.logInfo("Handoff-UsbChAdpter", "connectUsbP2p "
                    + CommUtils.maskBtAddress(usbAdapter.peerAddress) + " PhyChSt "
                    + usbAdapter.phyChannelState);
                UsbConnectionManager connectionManager = usbAdapter.usbConnectionManager;
                if (connectionManager != null) {
                    connectionManager.open();
                } else {
                    Log.w("Handoff-UsbChAdpter", "connectUsbP2p mUsbConnectionManager is null");
                }
            }
            return 0;
        } else {
            // An existing btChannel is reused. Otherwise one is fetched or created under the bare
            // upper-case address key and bound to this adapter's callback and looper.
            if (this.btChannel == null) {
                BtChannelManager manager = BtChannelManager.getInstance();
                String btAddr = devId;
                ConnectCallback callback = connectCallback;
                bluetooth.BluetoothChannel channel = null;
                synchronized (manager) {
                    if (!BluetoothAdapter.checkBluetoothAddress(btAddr)) {
                        Log.w("Handoff-BtChMgr", "getBluetoothChannel: invalid btAddr "
                            + CommUtils.maskBtAddress(btAddr));
                    } else {
                        // The outgoing key has no "_IncomingLink" suffix, so an outgoing link and
                        // an incoming link to the same address are cached separately.
                        String key = btAddr.toUpperCase(Locale.ENGLISH);
                        channel = manager.channels.get(key);
                        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
                        if (channel == null) {
                            channel = new bluetooth.BluetoothChannel(btAddr, callback);
                            manager.channels.put(key, channel);
                        }
                        channel.setChannelCallback(callback);
                    }
                }
                this.btChannel = channel;
                if (this.btChannel == null) {
                    Log.w(logTag, "connectCmdChannel: getBluetoothChannel failed: " +
                        "mBtCommonChannel is null: ");
                    return -10;
                }
                if (looper == null) {
                    Log.w(logTag, "connectCmdChannel: mLooper is null");
                    return -10;
                }
                btChannel.setLooper(looper);
            }

            // Set only after the channel and looper checks. The early -10 returns above leave the
            // state DISCONNECTED.
            this.cmdChannelState = OnehopConnectState.CONNECT_STATE_CONNECTING;
            bluetooth.BluetoothChannel channel = btChannel;
            channel.devType = this.devType;
            errorCode = -10;
            // The connect setup runs under the channel's monitor, the same one getConnectionState
            // reads under.
            synchronized (channel) {
                channel.retryEnabled = true;
                Handler channelHandler = channel.handler;
                if (channelHandler == null) {
                    Log.e(channel.logTag, "connectChannel: hdlr is null");
                } else {
                    // Removing before posting leaves exactly one 30000 ms timeout pending, even on
                    // a repeated connect.
                    channelHandler.removeCallbacks(channel.connectTimeoutTask);
                    channel.handler.postDelayed(channel.connectTimeoutTask, 30000L);
                    channel.connectStartTime = System.currentTimeMillis();
                    channel.remainRetryTimes = -1;
                    // errorCode stays -10 when the channel has no handler, and the failure path
                    // below then runs.
                    errorCode = channel.connect(true);
                }
            }
        }
        // A nonzero result goes through handleCmdChannelDisconnected. With the state CONNECTING,
        // it reports onConnectResult(type, DISCONNECTED, errorCode) to the external callback.
        if (errorCode != 0) {
            Log.w(logTag, "connectCmdChannel: fail " + errorCode);
            handleCmdChannelDisconnected(cmdChType, errorCode);
        }
        return errorCode;
    }

    /**
     * disconnectCmdChannelNoReason.
     *
     * @param cmdChType CmdChannelType
     * @return errorCode
     */
    public final int disconnectCmdChannelNoReason(OnehopChannelType cmdChType) {
        // Disconnects with reason 0.
        return disconnectCmdChannel(cmdChType, 0);
    }

    /**
     * disconnectCmdChannel.
     *
     * @param cmdChType CmdChannelType
     * @param reason    disconnect reason
     * @return errorCode
     */
    public final int disconnectCmdChannel(OnehopChannelType cmdChType, int reason) {
        // Returns -2 for unsupported types and -19 when the type matches neither the active nor
        // the parked channel. It returns 0 when already DISCONNECTING, or after reporting
        // DISCONNECTED when nothing is up. Otherwise it sends a DisconnectCommand carrying reason
        // to the peer and closes the transport, whose completion arrives through connectCallback.
        LogUtils.logInfo(logTag, "disconnectCmdChannel: type " + cmdChType
                + " reason " + reason + " "
                + "connSt " + cmdChannelState + " init "
            + isCmdChInitiator);
        int errorCode = checkCmdChannelType(cmdChType);
        if (errorCode != 0) {
            Log.w(logTag, "disconnectCmdChannel: unsupport cmdChType" + cmdChType);
            return errorCode;
        }

        // For example, with BR active and a soft-bus link parked, BR and SOFT_BUS pass and USB
        // returns -19.
        if (cmdChType != cmdChannelType && cmdChType != pendingCmdChType) {
            Log.w(logTag, "mCmdChannelType don't match");
            return -19;
        }

        LogUtils.logInfo(logTag, "handlePendingChannelDisconn: cmdChannelType: " +
            cmdChType + " mPendingInCmdChType: " + pendingCmdChType);
        // A matching parked link is always discarded first. A parked soft-bus link is closed
        // through its session, not through close().
        if (pendingCmdChType == cmdChType) {
            if (pendingCmdChType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
                if (pendingChannel instanceof SessionChannel) {
                    SessionChannelServerManager.InstanceHolder.INSTANCE.closeSessionByPeerDeviceId(
                        ((SessionChannel) pendingChannel).getPeerDeviceId().orElse(""));
                    pendingChannel = null;
                }
            }
            if (pendingChannel != null) {
                pendingChannel.close();
                pendingChannel = null;
            }
            pendingCmdChType = OnehopChannelType.CHANNEL_TYPE_INVALID;
        }

        // DISCONNECTING means a teardown is already under way, so a second request is ignored with
        // 0.
        if (cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTING) {
            return 0;
        }
        if (cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            notifyExternalCmdChannelDisconnected(cmdChType, 0);
            return 0;
        }
        LogUtils.checkModuleLoggable(logTag);
        // The peer learns the reason through the control server's model channel before the local
        // transport closes.
        if (devChannelCtrlServer != null) {
            // Notify the peer device to disconnect
            DisconnectCommand disconnectCommand = new DisconnectCommand();
            disconnectCommand.disconnReason = reason;
            disconnectCommand.disconnDetail = "";
            ModelChannel serverChannel = devChannelCtrlServer.modelChannel;
            if (serverChannel != null) {
                serverChannel.send(disconnectCommand);
            }
        }

        // USB marks DISCONNECTING and returns. An initiator still CONNECTING also closes USB P2P
        // and reports result -3, while a non-initiator closes the responder channel and USB P2P.
        if (cmdChType == OnehopChannelType.CHANNEL_TYPE_USB) {
            if (isCmdChInitiator) {
                UsbChannelAdapter.getInstance().closeInitiatorChannel();
                if (cmdChannelState == OnehopConnectState.CONNECT_STATE_CONNECTING) {
                    UsbChannelAdapter.getInstance().closeUsbP2p(this);
                    notifyConnectResult(cmdChType, OnehopConnectState.CONNECT_STATE_DISCONNECTED,
                        -3);
                }
            } else {
                UsbChannelAdapter usbAdapter = UsbChannelAdapter.getInstance();
                LogUtils.logInfo("Handoff-UsbChAdpter", "closeResponderChannel: PhyChSt "
                    + usbAdapter.phyChannelState + " " + usbAdapter.nonInitiatorChannel);
                ControlChannel responderChannel = usbAdapter.nonInitiatorChannel;
                if (responderChannel != null) {
                    responderChannel.close();
                }
                UsbChannelAdapter.getInstance().closeUsbP2p(this);
            }
            cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTING;
            return 0;
        } else if (cmdChType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
            // close session
            SessionChannelServerManager.InstanceHolder.INSTANCE.closeSessionByPeerDeviceId(
                getSessionInfo().peerDeviceId);
            // Soft bus closes only the session and clears sessionInfo. cmdChannelState is left for
            // the session callback to update.
            sessionInfo = null;
            return 0;
        }

        // For BR the state becomes DISCONNECTING and encryption is marked off before the Bluetooth
        // disconnect, which reports back through connectCallback.
        cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTING;
        encryptionOn = false;

        // With no Bluetooth channel there is nothing to wait for, so the state goes straight to
        // DISCONNECTED and -1 is both reported and returned.
        if (btChannel == null) {
            Log.w(logTag, "disconnectCmdChannel: mBtCommonChannel is null: ");
            cmdChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
            notifyExternalCmdChannelDisconnected(cmdChType, -1);
            return -1;
        }
        return btChannel.disconnect();
    }

    /**
     * A delay of 0 makes postTaskDelayed post the task without delay.
     */
    public final void postTask(Runnable task, String apiName) {
        postTaskDelayed(task, 0, apiName);
    }

    /**
     * Without a Handler the task runs at once on the calling thread and the delay is ignored. For
     * example, before setLooper a connectCallback event is handled inline, and the 10000 ms
     * enableNearbyNotify re-enable runs immediately.
     */
    public final void postTaskDelayed(Runnable task, long delayMillis, String apiName) {
        Handler protected_handler = this.handler;
        if (protected_handler == null) {
            Log.w(logTag, "postTaskDelayed: hdlr is null "
                    + task + " delay " + delayMillis + apiName);
            task.run();
        } else if (delayMillis == 0) {
            protected_handler.post(task);
        } else {
            protected_handler.postDelayed(task, delayMillis);
        }
    }
}
