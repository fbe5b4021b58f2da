package handoff5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.decision.DispatchTask;
import app.garnetor.DeviceInfo2;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.connect.HandoffCallback;
import app.handoff.clip.HandoffClipChannelManager;
import app.handoff.search.HandoffParcelFactory;
import app.handoff.search.HandoffSearchFileManager;
import app.handoff10.HandoffCallManager;
import app.handoff12.HandoffThread;
import app.handoff3.HandoffManager;
import app.handoff6.HandoffVideoRecordManager;
import app.handoff6.OneHopNfcShareManager;
import app.onehop.handoff.ChannelManager;
import app.onehop.handoff.HandoffChannelAdapter;
import app.projection.device.OneHopDeviceStatus;
import app.tlv.TlvItem;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.contentshare.hotspot.HotspotServer;
import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager.DeviceListener;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthManagerNew;
import com.huawei.pcassistant.service.HandoffConnManager;
import devicelimit.ConnectionManager;
import devicelimit.TypedChannelListener;
import dorvitro.CoAuthMessageRegistry;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.betaclub.BetaClubManager;
import handoff.betaclub.BetaClubRegistry;
import handoff.callbacks.CallbackDispatcher;
import handoff.share.FileShareManager;
import handoff.connect.ConnectController;
import handoff.connect.GarnetorConnect;
import handoff.connect.NearByFindConnect;
import handoff.dfs.ProtocolRegistry;
import handoff.dfs2.HandoffDistributedFileManager;
import handoff.garnetor2.GarnetorDeviceStateManager;
import handoff.incall.HandoffInCallServiceManager;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.MessageFactory;
import handoff.security.SecurityManagerAdapter;
import handoff.types.PrimaryTypeRegistry;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff3.VirtualDeviceSwitchManager;

import pcinfo.PcDeviceInfo;
import util.EmuiUtils;
import util.HandoffSecurity;
import protocol.MessageRegistry2;
import protocol.MessageRegistryAlt;
import protocol.MultiScreenCastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The logic of the connections to PCs. It owns the channel table (ConnectionManager), the
 * businesses started on each channel (hotspot, NFC share, clipboard, video record) and the pad
 * state manager, and runs everything on one handler. Channel callbacks, business callbacks and
 * the connection notification post their events to that handler; the results go to the
 * SinkConnectionMonitor of the device manager that created this logic.
 */
public final class PcLogic implements ConnectionManager.LogicContext {
    private static final String TAG = "handoff-PcLogic";

    /** A second-stage record (tag 514) of a session: arg1 session, arg2 extra, obj message. */
    public static final int MSG_SECOND_STAGE_RECORD = 16;

    /** A connection config message: arg1 channel, arg2 state, obj message. */
    public static final int MSG_CONNECTION_CONFIG = 17;

    /** A business ended: arg1 channel, arg2 business. */
    public static final int MSG_BUSINESS_FINISH = 18;

    /** Any other parcel of a session: arg1 session, obj message. */
    public static final int MSG_PARCEL = 19;

    /** A button of the connection notification: arg1 channel, arg2 8 record, 13 media, 0 disconnect. */
    public static final int MSG_NOTIFICATION_ACTION = 20;

    /** A business lost its link: arg1 channel, arg2 business. */
    public static final int MSG_BUSINESS_DISCONNECT = 21;

    /** A business is linked: arg1 channel, arg2 business. */
    public static final int MSG_BUSINESS_CONNECT = 22;

    /** The connection or Bluetooth state changed; channel states are checked again. */
    public static final int MSG_STATE_CHANGED = 24;

    /** A long-string message of a channel: arg1 channel, obj message. */
    public static final int MSG_OBTAIN_MESSAGE = 28;

    /** A hotspot post (tag 1794): arg1 session, obj message. */
    public static final int MSG_HOTSPOT_POST = 33;

    /** Result of a connect controller: arg1 auth result, arg2 request id. */
    public static final int MSG_AUTH_RESULT = 34;

    /** A reply to a parcel: arg1 channel, arg2 parcel id, obj reply. */
    public static final int MSG_PARCEL_REPLY = 38;

    /** Discovery notifications may be enabled again. */
    public static final int MSG_ENABLE_NOTIFY_DISCOVER = 42;

    /** Extreme power mode was left: obj channel id. */
    public static final int MSG_EXTREME_MODE = 43;

    /** Channel events posted by the ConnectionManager callbacks. */
    private static final int MSG_CHANNEL_STATUS = 50;

    private static final int MSG_CHANNEL_EVENT = 51;

    private static final int MSG_CHANNEL_SVC_ID = 52;

    private static final int MSG_DATA_CHANNEL_STATE = 53;

    private static final int BUSINESS_NFC_SHARE = 9;

    private static final int BUSINESS_SHARE_SCREEN = 10;

    private static final int NOTIFY_ACTION_DISCONNECT = 0;

    private static final int NOTIFY_ACTION_RECORD = 8;

    private static final int NOTIFY_ACTION_MEDIA_SWITCH = 13;

    /** A CallbackDispatcher kind without a branch of its own: its model messages go to a record manager. */
    private static final int KIND_VIDEO_RECORD = 0;

    /** The CallbackDispatcher kind of the co-auth manager's model messages. */
    private static final int KIND_CO_AUTH = 24;

    public static volatile PcLogic instance;

    /** True while a USB connection is being set up. */
    public static volatile boolean connecting = false;

    /** True after the USB connection dropped, until the next one. */
    public static volatile boolean disconnected = false;

    public final Context context;

    public final Handler handler;

    public final ConnectionManager connectionManager;

    public final SinkConnectionMonitor monitor;

    public final GarnetorDeviceStateManager garnetorStateManager;

    public final BusinessNotifier businessNotifier = new BusinessNotifier();

    public final ChannelNotifier castNotifier;

    public final Connectivity connectivity = new Connectivity();

    /** The device manager that created this logic; it reports the business stages. */
    public Object deviceManager;

    /** The device manager's session callback (the same object as monitor). */
    public Object sessionCallback;

    /** The controller of the current command connection, if one runs. */
    public ConnectController cmdChannel;

    public int radarId = -1;

    public int sessionId = -1;

    /** Clipboard managers, per channel. */
    public final Map<Integer, Object> channelRecords = new HashMap<>();

    /** Hotspot servers, per channel. */
    public final Map<Integer, Object> channelStates = new HashMap<>();

    /** NFC share managers, per channel. */
    public final Map<Integer, OneHopNfcShareManager> nfcShareManagers = new HashMap<>();

    /** Video record managers, per channel. */
    public final Map<Integer, Object> videoRecordManagers = new HashMap<>();

    /** The service id (3-byte frame) of the last packet the PC sent with no model channel, per channel. */
    public final Map<Integer, byte[]> channelSvcIds = new HashMap<>();

    /** The PC's capability bytes from its connection config, per channel. */
    public final Map<Integer, byte[]> channelCapabilities = new HashMap<>();

    /** The sessions of the device manager that created this logic (it hands them over). */
    public HandoffSessionRecord sessionRecords;

    /** Screen sharing / multi-screen of each channel's PC. */
    public final Map<Integer, HandoffShareScreenManagerNew> shareScreenManagers = new HashMap<>();

    /** The PC's device-profile entry and its device-screen buttons, per channel. */
    public final Map<Integer, HandoffIntelligentManager> intelligentManagers = new HashMap<>();

    /** Distributed unlock with each channel's PC. */
    public final Map<Integer, HandoffCoAuthManagerNew> coAuthManagers = new HashMap<>();

    /** The second-stage security of each Bluetooth or USB channel's PC, on the connect frame. */
    public final Map<Integer, SecurityManagerAdapter> securityAdapters = new HashMap<>();

    /** The PC's searches of this phone's files, per channel. */
    public final Map<Integer, HandoffSearchFileManager> searchFileManagers = new HashMap<>();

    /** Channels whose PC has the distributed file business enabled. */
    public final Set<Integer> dfsChannels = new HashSet<>();

    /** The command channel of each PC the in-call service and the call manager follow. */
    public final Map<Integer, HandoffChannel> inCallChannels = new HashMap<>();

    /** Sessions known to the device manager when the last pad connection started. */
    public Set<Integer> knownSessions;

    public FileShareManager fileShareManager;

    public int timeoutErrorCode = 0;

    public PcLogic(Looper looper, SinkConnectionMonitor monitor) {
        this.context = OneHopApplication.themeContext;
        this.monitor = monitor;
        this.deviceManager = monitor;
        this.sessionCallback = monitor;
        this.handler = new PcHandler(looper);
        this.connectionManager = new ConnectionManager(looper, new ConnectionListener());
        this.garnetorStateManager = new GarnetorDeviceStateManager(new StateCallback());
        this.castNotifier = () -> Log.i(TAG, "cast screen command received");
        NotificationHelper.getInstance().callback = new NotificationCallback(this);
        instance = this;
        Log.i(TAG, "PcLogic created");
    }

    public static PcLogic getInstance() {
        return instance;
    }

    public static void setConnecting(boolean isConnecting) {
        connecting = isConnecting;
    }

    public static void setDisconnected(boolean isDisconnected) {
        disconnected = isDisconnected;
    }

    @Override
    public FileShareManager getFileShareManager() {
        return fileShareManager;
    }

    /**
     * Passes a second-stage message of a channel to the same handling as its session parcels.
     */
    public static void handleSecondStageBusiness(PcLogic logic, int channelId, TlvItem message) {
        new ParcelReceiver(logic, channelId, 0).onModelMessage(message);
    }

    /**
     * Shows the connection notification of the channel again, with or without the intelligence
     * button.
     */
    public static void sendNotificationUpdate(PcLogic logic, int channelId, boolean intelligenceButtonShown) {
        logic.handler.post(() -> {
            NotificationHelper helper = NotificationHelper.getInstance();
            helper.showConnNotification(channelId, logic.connectivity.deviceName, intelligenceButtonShown);
        });
    }

    /**
     * A security stage of a channel ended. 0 lets the business run; any other result is an
     * authentication failure.
     */
    public static void sendSecurityResult(PcLogic logic, int channelId, int result, byte[] identity, int business,
            SecurityManagerAdapter adapter) {
        Log.i(TAG, "sendSecurityResult channelId " + channelId + " result " + result + " business " + business);
        logic.handler.post(() -> {
            if (result == 0) {
                logic.monitor.onBusinessRun(channelId, business);
                // The PC's account auth is done: its session is fully up (7), the stage a second
                // touch and a cancel read.
                logic.sessionRecords.setProgress(logic.sessionRecords.findSessionIdByChannel(channelId), 7);
                if (identity != null) {
                    // The stage's session key encrypts the channel's commands (the Wi-Fi P2P data
                    // channel waits for that) and is the key the share screen's DMSDP device takes.
                    HandoffSecurity.setSessionKey(HandoffSecurity.toHex(identity, identity.length));
                    ModelChannel commands = logic.connectionManager.records.getModelChannel(channelId,
                            HicomApi.getAckFrame());
                    if (commands != null) {
                        commands.setPaused(true);
                    }
                    HandoffShareScreenManagerNew shareScreenManager = logic.shareScreenManagers.get(channelId);
                    if (shareScreenManager != null) {
                        shareScreenManager.mSessionKey = identity;
                    }
                }
            } else {
                logic.monitor.onDmAuthFailure(channelId, result);
            }
        });
    }

    /**
     * Starts the businesses of a channel whose PC is connected: hotspot, NFC share, clipboard,
     * video record, screen sharing, the PC's device entry, co-auth, file share and calls, and the
     * session's model channel.
     */
    public void startBusinesses(int channelId) {
        Log.i(TAG, "startBusinesses channelId " + channelId);
        // The session's commands (second stage, hotspot, server status, AP info) come on the ack
        // frame, decoded by the command codec; replies go back on the same frame (MSG_PARCEL_REPLY).
        connectionManager.setModelChannel(channelId, HicomApi.getAckFrame(), MessageFactory.INSTANCE,
                new ParcelReceiver(this, channelId, 0));
        if (!channelStates.containsKey(channelId)) {
            channelStates.put(channelId, new HotspotServer(context, new HotspotChannelCallback(this, channelId)));
        }
        if (!nfcShareManagers.containsKey(channelId)) {
            nfcShareManagers.put(channelId, new OneHopNfcShareManager(context, new NfcShareCallback(this, channelId)));
        }
        // Each business answers on the frame its callback sends with.
        connectionManager.setModelChannel(channelId, HicomApi.getQueryFrame(), protocol.MessageFactory.INSTANCE,
                new HandoffCmdReceiver(nfcShareManagers.get(channelId)));
        if (!channelRecords.containsKey(channelId)) {
            channelRecords.put(channelId, new HandoffClipChannelManager(context, new HandoffSinkCallback(this, channelId)));
        }
        connectionManager.setModelChannel(channelId, HicomApi.getFindFrame(), MessageRegistry2.INSTANCE,
                new HandoffClipChannelListener((HandoffClipChannelManager) channelRecords.get(channelId)));
        // The PC's BR MAC (the session's peer id) and its feature bytes (from its connection config).
        String brMac = connectionManager.getSessionInfo(channelId);
        byte[] features = channelCapabilities.get(channelId);
        if (features != null) {
            PcDeviceInfo.capabilityBytes = features;
        }
        // The connection notification of this PC: its buttons (record only when both sides can
        // record) come back to this logic through the helper's receiver.
        NotificationHelper.getInstance().startConnNotification(channelId,
                handoff.protocol.ChipCapabilities.getCapabilities(context)[8] == 1
                        && app.brarilia.BrariLia.isFlag8Set(features));
        sendNotificationUpdate(this, channelId, false);
        if (!videoRecordManagers.containsKey(channelId)) {
            // The channel id keys the recording's authorization state (VideoRecordAuthUtils).
            HandoffVideoRecordManager videoRecordManager = new HandoffVideoRecordManager(context, channelId, brMac,
                    features);
            // Commands go out through the callback; pairing and auth requests through the sender.
            videoRecordManager.callback = new VideoRecordChannelCallback(this, channelId);
            videoRecordManager.sender = new HandoffCallback(this, channelId);
            videoRecordManagers.put(channelId, videoRecordManager);
        }
        // The PC's record replies (386 start response, 769 stopped, 1281 server info) come on the
        // reset frame; CallbackDispatcher's default kind hands them to the record manager.
        connectionManager.setModelChannel(channelId, HicomApi.getResetFrame(), MessageRegistryAlt.INSTANCE,
                new CallbackDispatcher(videoRecordManagers.get(channelId), KIND_VIDEO_RECORD));
        if (EmuiUtils.isTestUser()) {
            // Feedback of a test user: the sync goes to the PC on the send frame, the PC's log
            // request comes back on it.
            BetaClubManager betaClubManager = BetaClubManager.getInstance();
            betaClubManager.context = context;
            betaClubManager.modelChannel = new BetaClubCallback(this, channelId);
            connectionManager.setModelChannel(channelId, HicomApi.getSendFrame(), BetaClubRegistry.getInstance(),
                    new BetaClubReceiver(betaClubManager));
        } else {
            // Every PC link sends on the send frame (multi-screen close, garnetor commands); without
            // the feedback set up, the PC's log request on it is not acted on.
            connectionManager.setModelChannel(channelId, HicomApi.getSendFrame(), BetaClubRegistry.getInstance(),
                    msg -> Log.i(TAG, "send frame message ignored, not a test user"));
        }
        if (!shareScreenManagers.containsKey(channelId)) {
            // The notification of the share is the channel's connection notification.
            boolean isSyraTec = connectionManager.getSessionStatus(channelId).connected;
            HandoffShareScreenManagerNew shareScreenManager = new HandoffShareScreenManagerNew(context, channelId,
                    new ShareScreenChannelCallback(this, channelId, connectivity.deviceName), isSyraTec);
            // The PC the share runs with: its id (on a soft-bus session also the id its DMSDP
            // device is connected by) and the capability bytes it announced.
            shareScreenManager.mPcId = brMac;
            shareScreenManager.mSyraTecDeviceId = brMac;
            shareScreenManager.mPcCapability = features;
            shareScreenManagers.put(channelId, shareScreenManager);
        }
        connectionManager.setModelChannel(channelId, HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE,
                new ShareScreenCommandListener(channelId, shareScreenManagers.get(channelId)));
        if (!intelligentManagers.containsKey(channelId)) {
            intelligentManagers.put(channelId, new HandoffIntelligentManager(context, channelId, brMac, features,
                    new HandoffStateCallback(this, channelId), new ChannelDataHolder(this, features)));
        }
        if (!searchFileManagers.containsKey(channelId)) {
            searchFileManagers.put(channelId, new HandoffSearchFileManager(context, new SearchFileCallback(this, channelId)));
        }
        // Search requests come on the start frame, the frame SearchFileCallback answers with.
        connectionManager.setModelChannel(channelId, HicomApi.getStartFrame(), HandoffParcelFactory.INSTANCE,
                new SearchFileReceiver(searchFileManagers.get(channelId)));
        // Distributed files: the PC's commands come on the data frame, the frame MdfsChannelCallback sends with.
        HandoffDistributedFileManager dfsManager = HandoffDistributedFileManager.getInstance();
        if (dfsChannels.add(channelId)) {
            dfsManager.enableSupport(context, new MdfsChannelCallback(this, channelId), channelId);
            // The business learns its peer: the PC's address, as the connect flow reads it.
            dfsManager.postToHandler(new DispatchTask(dfsManager,
                    sessionRecords.getDeviceId(sessionRecords.findSessionIdByChannel(channelId)), null, null, 2));
        }
        connectionManager.setModelChannel(channelId, HicomApi.getDataFrame(), ProtocolRegistry.instance,
                new HandoffDfsCommandListener(channelId, dfsManager));
        if (!coAuthManagers.containsKey(channelId)) {
            coAuthManagers.put(channelId, new HandoffCoAuthManagerNew(context, brMac,
                    new CoAuthChannelCallback(this, channelId)));
        }
        // The PC's co-auth requests (257 unlock, 770 key exchange, 1025 cancel, 1666 public key)
        // come on the pause frame, the frame CoAuthChannelCallback answers with.
        connectionManager.setModelChannel(channelId, HicomApi.pauseFrame.clone(), CoAuthMessageRegistry.INSTANCE,
                new CallbackDispatcher(coAuthManagers.get(channelId), KIND_CO_AUTH));
        // Files the PC sends through the Wi-Fi P2P file port (FileTransferBridge) and the answers
        // of their authorization go through the file share manager.
        if (fileShareManager == null) {
            fileShareManager = new FileShareManager(context, new FileShareCallback(this, channelId));
        }
        // Calls during the collaboration: the in-call service and the call manager (the PC's
        // answer, end, mute and voice-device requests) follow this PC's command channel as they
        // follow HandoffConnMgr's. Each is set up first, as is the voice-device manager the call
        // server hands the PC's voice switch to: the main service, which also sets them up, need
        // not be running.
        HandoffChannelAdapter adapter = connectionManager.records.getDeviceAdapter(channelId);
        if (adapter != null && adapter.cmdTransChannel != null) {
            inCallChannels.put(channelId, adapter.cmdTransChannel);
            HandoffInCallServiceManager.getInstance().init(context);
            HandoffInCallServiceManager.getInstance().channelListener.onCmdChannelReady(adapter.cmdTransChannel);
            HandoffCallManager.getInstance().init(context);
            HandoffManager.InstanceHolder.instance.init(context, HandoffThread.ensureLooper());
            HandoffCallManager.getInstance().channelListener.onCmdChannelReady(adapter.cmdTransChannel);
        }
        if (!connectionManager.getSessionStatus(channelId).connected && !securityAdapters.containsKey(channelId)) {
            // A PC on a Bluetooth or USB link (a soft-bus session brings its own) runs the second
            // stage on the connect frame: its account auth, whose session key sendSecurityResult
            // takes; the channel's data channel waits for that key's encryption.
            SecurityManagerAdapter security = new SecurityManagerAdapter(null, handler.getLooper());
            security.callback = new HandoffDataSender(this, channelId, security);
            securityAdapters.put(channelId, security);
            connectionManager.setModelChannel(channelId, HicomApi.getConnectFrame(), PrimaryTypeRegistry.instance,
                    new HandoffSecondStageListener(this, security, brMac, channelId));
            security.prepareAccountServerData();
            connectionManager.prepareDataChannel(channelId, this);
        }
    }

    /**
     * Releases the managers created for a channel in startBusinesses: a running screen share is
     * stopped, the PC's profile entry is marked disconnected, the distributed files are closed,
     * the co-auth service is released, the channel's file share manager is dropped, the in-call
     * service and the call manager stop following the channel and the second stage's security is
     * cleared.
     */
    public void releaseManagers(int channelId) {
        HandoffShareScreenManagerNew shareScreenManager = shareScreenManagers.remove(channelId);
        if (shareScreenManager != null) {
            shareScreenManager.handleStopRequest();
        }
        HandoffIntelligentManager intelligentManager = intelligentManagers.remove(channelId);
        if (intelligentManager != null) {
            intelligentManager.putServiceCharacteristic("0");
            // The PC is no longer connected for the device's screens and remote clients (its
            // listeners), as it became so at the device manager's init.
            com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager devices =
                    com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager.getInstance();
            devices.ready = false;
            // A copy: a device screen told on its own thread closes and leaves the list.
            List<DeviceListener> listeners;
            synchronized (devices.listeners) {
                listeners = new ArrayList<>(devices.listeners);
            }
            for (DeviceListener listener : listeners) {
                listener.onDeviceDeleted();
            }
        }
        searchFileManagers.remove(channelId);
        if (dfsChannels.remove(channelId)) {
            HandoffDistributedFileManager.getInstance().deInitDfsBusiness(channelId);
        }
        HandoffCoAuthManagerNew coAuthManager = coAuthManagers.remove(channelId);
        if (coAuthManager != null) {
            coAuthManager.release();
        }
        if (fileShareManager != null && ((FileShareCallback) fileShareManager.listener).channelId == channelId) {
            fileShareManager = null;
        }
        HandoffChannel inCallChannel = inCallChannels.remove(channelId);
        if (inCallChannel != null) {
            HandoffInCallServiceManager.getInstance().channelListener.onCmdChannelDisconnected(inCallChannel);
            HandoffCallManager.getInstance().channelListener.onCmdChannelDisconnected(inCallChannel);
        }
        SecurityManagerAdapter security = securityAdapters.remove(channelId);
        if (security != null) {
            security.clearSecurity();
        }
    }

    /**
     * Drops the businesses of a channel.
     */
    public void stopBusinesses(int channelId) {
        channelStates.remove(channelId);
        nfcShareManagers.remove(channelId);
        channelRecords.remove(channelId);
        videoRecordManagers.remove(channelId);
        channelSvcIds.remove(channelId);
        channelCapabilities.remove(channelId);
        releaseManagers(channelId);
    }

    /**
     * Closes a channel. A forced close also drops its businesses at once.
     */
    public void disconnectChannel(int channelId, boolean force) {
        Log.i(TAG, "disconnectChannel channelId " + channelId + " force " + force);
        if (channelId == -1) {
            return;
        }
        connectionManager.disconnectChannel(channelId);
        if (force) {
            stopBusinesses(channelId);
            NotificationHelper.getInstance().clearConnNotification(channelId);
        }
    }

    /**
     * A channel id for a connection the PC opened to this phone.
     */
    public int getReverseBtConnectionChannel(String deviceId) {
        int channelId = connectionManager.records.allocateChannel(deviceId);
        Log.i(TAG, "getReverseBtConnectionChannel channelId " + channelId);
        // The channel is the device's incoming adapter, which the PC's link is parked on: given
        // this logic's looper it takes the link, and the link's state and unhandled packets come
        // back to this channel.
        HandoffChannelAdapter adapter = ChannelManager.getInstance().getDeviceAdapter(1, deviceId,
                connectionManager.looper, new TypedChannelListener(connectionManager, channelId), true);
        if (adapter != null) {
            connectionManager.records.setDeviceAdapter(channelId, adapter);
        } else {
            Log.e("Handoff-ConnectionManager", "null adapter, unable to continue");
        }
        return channelId;
    }

    /**
     * The PC that opened the connection sent its connection config. The connect flow is chosen by
     * the trigger of this phone's own session with that PC: the pad-state trigger (5) needs no
     * device auth, any other one has the device manager authenticate the PC. The flow starts with
     * the PC's network id and online state once the device manager is connected (a connect that
     * times out or fails is an auth failure); its result comes back as MSG_AUTH_RESULT, with the
     * channel as request id.
     */
    public void startConnect(int channelId, ConnectionConfigMessage config) {
        if (sessionRecords == null) {
            Log.e(TAG, "startConnect: no sessions");
            return;
        }
        String brMac = sessionRecords.getDeviceId(sessionRecords.findSessionIdByChannel(channelId));
        // The PC's name: the title of its connection notification and control panel.
        connectivity.deviceName = app.brarilia.BrariLia.lastHash = config.deviceName;
        int triggerType = sessionRecords.getTriggerType(sessionRecords.findSessionId(brMac, 0));
        DeviceListenerManager listenerManager = DeviceListenerManager.InstanceHolder.mInstance;
        FenneTraPairInfo pairInfo = new FenneTraPairInfo(config);
        pairInfo.networkId = listenerManager.getNodeIdFromCache(listenerManager.getDeviceIdByMac(brMac)).orElse(null);
        Log.i(TAG, "startConnect channelId " + channelId + " triggerType " + triggerType + " " + pairInfo);
        ConnectController controller = triggerType == 5 ? new GarnetorConnect(context, pairInfo, brMac)
                : new NearByFindConnect(context, pairInfo, brMac);
        controller.callback = new HandoffCallback(this, channelId);
        cmdChannel = controller;
        int onlineState = listenerManager.isDeviceOnlineByMac(brMac);
        HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
        if (authManager.isDeviceManagerConnected()) {
            controller.startConnect(pairInfo.networkId, onlineState);
            return;
        }
        authManager.initResultCallback = new handoff.HandoffCallback(controller, pairInfo.networkId, onlineState, 0);
        controller.handler.sendMessageDelayed(controller.handler.obtainMessage(2, pairInfo.networkId), 5000L);
        authManager.connectDeviceManager(context);
    }

    /**
     * Answers the PC's connection config with the result of its connect flow (0 accepted) and this
     * phone's name, features and capabilities. An accepted PC's businesses start; a refused one is
     * an authentication failure.
     */
    public void onConnectResult(int channelId, int result) {
        ConnectionConfigMessage response = new ConnectionConfigMessage();
        response.sinkType = result;
        response.version = OneHopDeviceStatus.getFeatureValue();
        response.deviceName = EmuiUtils.getDeviceName(context);
        response.payload = handoff.protocol.ChipCapabilities.getCapabilities(context);
        new HandoffCallback(this, channelId).notifyResult(response);
        if (result == 0) {
            startBusinesses(channelId);
            // The PC is accepted and its businesses run (5); its account auth follows on a
            // Bluetooth or USB link.
            sessionRecords.setProgress(sessionRecords.findSessionIdByChannel(channelId), 5);
            // The pairing screen shows the PC connected.
            HandoffConnManager.getInstance().notifyBtConnected(connectionManager.getSessionInfo(channelId), true);
        } else {
            monitor.onDmAuthFailure(channelId, result);
        }
    }

    public void cleanupChannel(int channelId, String physicalAddress, HandoffSessionRecord records) {
        Log.i(TAG, "cleanupChannel channelId " + channelId);
        stopBusinesses(channelId);
        NotificationHelper.getInstance().clearConnNotification(channelId);
        // The pairing screen shows the PC disconnected.
        HandoffConnManager.getInstance().notifyBtConnected(physicalAddress, false);
    }

    public void handleBtChannelDisconnection(int channelId, Set<Integer> activeBusiness) {
        if (activeBusiness == null) {
            return;
        }
        for (Integer business : activeBusiness) {
            monitor.onBusinessComplete(channelId, business);
        }
    }

    public void reportConnectState(String deviceId, int progress, int triggerType, int state, int reason,
            boolean isSupportSyraTec) {
        Log.i(TAG, "reportConnectState progress " + progress + " triggerType " + triggerType + " state " + state
                + " reason " + reason + " syraTec " + isSupportSyraTec);
        if (state != 0) {
            timeoutErrorCode = reason;
        }
    }

    /**
     * Drops the businesses of channels that no session uses any more.
     */
    public void checkChannelStates(Map<Integer, Integer> activeChannels) {
        Iterator<Integer> iterator = channelSvcIds.keySet().iterator();
        while (iterator.hasNext()) {
            Integer channelId = iterator.next();
            if (activeChannels == null || !activeChannels.containsValue(channelId)) {
                channelStates.remove(channelId);
                nfcShareManagers.remove(channelId);
                channelRecords.remove(channelId);
                videoRecordManagers.remove(channelId);
                releaseManagers(channelId);
                iterator.remove();
            }
        }
    }

    public void handlePairResponse(String remoteDeviceId, byte[] capability, boolean finished, int connectType,
            boolean authFailed) {
        Log.i(TAG, "handlePairResponse finished " + finished + " connectType " + connectType + " authFailed "
                + authFailed);
        if (authFailed) {
            timeoutErrorCode = 0;
        }
    }

    public void reportEvent(String remoteDeviceId) {
        Log.i(TAG, "reportEvent");
    }

    public void notifyAuthResult(int channelId, int reason) {
        Log.i(TAG, "notifyAuthResult channelId " + channelId + " reason " + reason);
        if (reason != 0) {
            disconnectChannel(channelId, true);
        }
    }

    public void updateSessions(Set<Integer> sessionIds) {
        knownSessions = sessionIds;
    }

    /**
     * Starts the NFC share of the channel's manager for a second touch.
     */
    public void triggerNfcShare(int channelId, String physicalAddress, byte[] capability, int type, int business) {
        OneHopNfcShareManager manager = nfcShareManagers.get(channelId);
        if (manager == null) {
            Log.e(TAG, "triggerNfcShare: no nfc share manager for channel " + channelId);
            return;
        }
        if (type == BUSINESS_NFC_SHARE) {
            // A second touch first asks the app in front for what it shows (message 14); with no
            // registered app in front the PC gets the download status.
            manager.mHandler.sendEmptyMessage(14);
        } else {
            // The request asks the PC for the business type's files; they come back as a download (2).
            manager.sendNfcShareStatus(2, 1, null, type);
        }
        monitor.onBusinessRun(channelId, business);
    }

    /**
     * Sends the phone's Wi-Fi connection info to the PC of the session.
     */
    public void sendWifiConnectionInfo(int sessionId) {
        Log.i(TAG, "sendWifiConnectionInfo sessionId " + sessionId);
        Object server = channelStates.get(sessionId);
        if (server == null) {
            Log.e(TAG, "sendWifiConnectionInfo: no hotspot server");
        }
    }

    public void clearTimeoutErrorCode() {
        timeoutErrorCode = 0;
    }

    /*
     * Buttons of the PC device screen (IntelligentLifeActivity), through HandoffIntelligentManager.
     */

    public void onClickNfcShareEvent(int channelId, int businessType, byte[] capability) {
        Log.i(TAG, "onClickNfcShareEvent channelId " + channelId + " business " + businessType);
        triggerNfcShare(channelId, null, capability, businessType, BUSINESS_NFC_SHARE);
    }

    public void onClickPullMultiScreen(int channelId) {
        Log.i(TAG, "onClickPullMultiScreen channelId " + channelId);
        monitor.onBusinessRun(channelId, BUSINESS_SHARE_SCREEN);
        HandoffShareScreenManagerNew shareScreenManager = shareScreenManagers.get(channelId);
        if (shareScreenManager != null) {
            shareScreenManager.sendPullUpMultiScreenCmd();
        } else {
            Log.e(TAG, "onClickPullMultiScreen: no share screen manager for channel " + channelId);
        }
    }

    public void onClickStopPullMultiScreen(int channelId) {
        Log.i(TAG, "onClickStopPullMultiScreen channelId " + channelId);
        // Action 2 closes the PC's multi screen, as the garnetor state manager's close command.
        MultiScreenCastMessage command = new MultiScreenCastMessage();
        command.action = 2;
        connectionManager.sendModelMessage(channelId, HicomApi.getSendFrame(), command);
        monitor.onBusinessComplete(channelId, BUSINESS_SHARE_SCREEN);
    }

    public void onClickStartVideoRecording(int channelId) {
        handleNotificationAction(channelId, NOTIFY_ACTION_RECORD, null);
    }

    public void onClickDeleteDevice(int channelId) {
        Log.i(TAG, "onClickDeleteDevice channelId " + channelId);
        disconnectChannel(channelId, true);
    }

    /**
     * The handler every event of this logic runs on.
     */
    public final class PcHandler extends Handler {
        public PcHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SECOND_STAGE_RECORD:
                case MSG_PARCEL:
                case MSG_HOTSPOT_POST:
                    if (msg.obj instanceof TlvItem) {
                        TlvItem item = (TlvItem) msg.obj;
                        new ParcelDispatchTask(PcLogic.this, item.getTag(), item, msg.arg1, 0).run();
                    }
                    break;
                case MSG_CONNECTION_CONFIG:
                    if (msg.obj instanceof ConnectionConfigMessage) {
                        // The PC's connection config carries its capability bytes (field 11), as
                        // the phone's own device info carries its capabilities in payload.
                        byte[] capability = ((ConnectionConfigMessage) msg.obj).payload;
                        channelCapabilities.put(msg.arg1, capability);
                        if (sessionRecords != null) {
                            sessionRecords.setPayload(sessionRecords.findSessionIdByChannel(msg.arg1), capability);
                        }
                        startConnect(msg.arg1, (ConnectionConfigMessage) msg.obj);
                    }
                    Log.i(TAG, "message " + msg.what + " on channel " + msg.arg1);
                    break;
                case MSG_OBTAIN_MESSAGE:
                    Log.i(TAG, "message " + msg.what + " on channel " + msg.arg1);
                    break;
                case MSG_BUSINESS_FINISH:
                    monitor.onBusinessComplete(msg.arg1, msg.arg2);
                    break;
                case MSG_BUSINESS_DISCONNECT:
                    Log.i(TAG, "business " + msg.arg2 + " disconnected on channel " + msg.arg1);
                    monitor.onBusinessComplete(msg.arg1, msg.arg2);
                    break;
                case MSG_BUSINESS_CONNECT:
                    monitor.onBusinessRun(msg.arg1, msg.arg2);
                    break;
                case MSG_NOTIFICATION_ACTION:
                    handleNotificationAction(msg.arg1, msg.arg2, msg.obj);
                    break;
                case MSG_STATE_CHANGED:
                    checkChannelStates(null);
                    break;
                case MSG_AUTH_RESULT:
                    Log.i(TAG, "auth result " + msg.arg1 + " request " + msg.arg2);
                    onConnectResult(msg.arg2, msg.arg1);
                    break;
                case MSG_PARCEL_REPLY:
                    if (msg.obj instanceof TlvItem) {
                        connectionManager.sendModelMessage(msg.arg1, HicomApi.getAckFrame(), (TlvItem) msg.obj);
                    }
                    break;
                case MSG_ENABLE_NOTIFY_DISCOVER:
                    Log.i(TAG, "enable notify discover");
                    break;
                case MSG_EXTREME_MODE: {
                    // The power manager's broadcast names no channel: the connected one is shown again.
                    NotificationHelper.ConnectionState state = NotificationHelper.getInstance().connState;
                    if (state != null) {
                        sendNotificationUpdate(PcLogic.this, state.channelId, false);
                    }
                    break;
                }
                case MSG_CHANNEL_STATUS:
                    handleChannelStatus(msg.arg1, msg.arg2, msg.obj instanceof Integer ? (Integer) msg.obj : 0);
                    break;
                case MSG_CHANNEL_EVENT:
                    handleChannelStatus(msg.arg1, msg.arg2, 0);
                    break;
                case MSG_CHANNEL_SVC_ID:
                    if (msg.obj instanceof byte[]) {
                        channelSvcIds.put(msg.arg1, (byte[]) msg.obj);
                    }
                    startBusinesses(msg.arg1);
                    break;
                case MSG_DATA_CHANNEL_STATE: {
                    Log.i(TAG, "data channel " + msg.arg1 + " state " + msg.arg2);
                    // The share screen's data path: up (0) with the phone's and the PC's addresses.
                    HandoffShareScreenManagerNew shareScreenManager = shareScreenManagers.get(msg.arg1);
                    if (shareScreenManager != null && msg.obj instanceof String[]) {
                        shareScreenManager.mIsDataPathConnected = msg.arg2 == 0;
                        shareScreenManager.phoneIp = ((String[]) msg.obj)[0];
                        shareScreenManager.mMsdpDeviceIp = ((String[]) msg.obj)[1];
                    }
                    break;
                }
                default:
                    Log.w(TAG, "unknown message " + msg.what);
                    break;
            }
        }
    }

    /**
     * Status 0 means the channel is up; -1 and -3 that it failed or dropped.
     */
    public void handleChannelStatus(int channelId, int status, int reason) {
        Log.i(TAG, "channel " + channelId + " status " + status + " reason " + reason);
        if (status == -1 || status == -3) {
            monitor.onBtChannelDisconnection(channelId, null, reason);
        }
    }

    public void handleNotificationAction(int channelId, int action, Object extra) {
        switch (action) {
            case NOTIFY_ACTION_DISCONNECT:
                disconnectChannel(channelId, true);
                break;
            case NOTIFY_ACTION_RECORD: {
                Object manager = videoRecordManagers.get(channelId);
                if (manager instanceof HandoffVideoRecordManager) {
                    ((HandoffVideoRecordManager) manager).startBtVideoRecord();
                } else {
                    Log.e(TAG, "no video record manager for channel " + channelId);
                }
                break;
            }
            case NOTIFY_ACTION_MEDIA_SWITCH: {
                VirtualDeviceSwitchManager switchManager = VirtualDeviceSwitchManager.getInstance();
                // 204 moves the media to the sink (the PC), 205 back to the source (this phone).
                if (switchManager.getMediaOnSource()) {
                    switchManager.sendDeviceStateBroadcast(204);
                    switchManager.setMediaOnSource(false);
                } else {
                    switchManager.sendDeviceStateBroadcast(205);
                    switchManager.setMediaOnSource(true);
                }
                break;
            }
            default:
                Log.w(TAG, "unknown notification action " + action);
                break;
        }
    }

    /**
     * The ConnectionManager's reports, moved onto the handler.
     */
    public final class ConnectionListener implements ConnectionManager.ConnectionCallback {
        public void notifyStatus(int channelId, int status, int reason) {
            handler.sendMessage(handler.obtainMessage(MSG_CHANNEL_STATUS, channelId, status, reason));
        }

        public void notifyEvent(int channelId, int event) {
            handler.sendMessage(handler.obtainMessage(MSG_CHANNEL_EVENT, channelId, event));
        }

        public void notifySvcId(int channelId, byte[] svcIds) {
            handler.sendMessage(handler.obtainMessage(MSG_CHANNEL_SVC_ID, channelId, 0, svcIds));
        }

        public void notifyDataChannelState(int channelId, int code, String localIp, String remoteIp) {
            handler.sendMessage(handler.obtainMessage(MSG_DATA_CHANNEL_STATE, channelId, code,
                    new String[] {localIp, remoteIp}));
        }
    }

    /**
     * Receives the buttons of the connection notification for this logic.
     */
    public static final class NotificationCallback implements NotificationHelper.Callback {
        public final PcLogic owner;

        public NotificationCallback(PcLogic owner) {
            this.owner = owner;
        }
    }

    /**
     * The media switch button of a notification.
     */
    public static final class MediaSwitchInfo {
        public int msgResId;

        public boolean buttonShown;
    }

    /**
     * What a connection request intent says about the PC.
     */
    public static final class ChannelInfo {
        public String moduleId;

        public String subModelId;

        public String brMac;

        public int detectType = -1;

        public int connectType = -1;

        public byte[] randomKey;

        public byte[] snHash;
    }

    /**
     * Reports the stage a session's business reached to the device manager.
     */
    public interface StageCallback {
        void reportStage(int sessionId, int stage);
    }

    /**
     * An event of a channel's business (thermal warning, cast command).
     */
    public interface ChannelNotifier {
        void sendChannelEvent();
    }

    /**
     * Tells the running businesses about a second touch of the phone on the PC.
     */
    public final class BusinessNotifier {
        public void notifySecondTouch(int type, String physicalAddress) {
            Log.i(TAG, "notifySecondTouch type " + type);
            for (Map.Entry<Integer, OneHopNfcShareManager> entry : nfcShareManagers.entrySet()) {
                monitor.onBusinessRun(entry.getKey(), BUSINESS_NFC_SHARE);
            }
        }
    }

    /**
     * Share screen status of the connected PC.
     */
    public final class Connectivity {
        public String deviceName;

        public int status;

        public void updateStatus(String name, int newStatus, int reason) {
            Log.i(TAG, "updateStatus status " + newStatus + " reason " + reason);
            deviceName = name;
            status = newStatus;
        }
    }

    /**
     * The pad state manager's reports: commands go to the PC over the channel.
     */
    public final class StateCallback implements GarnetorDeviceStateManager.StateListener {
        public void sendCommand(int channelId, TlvItem command) {
            connectionManager.sendModelMessage(channelId, HicomApi.getSendFrame(), command);
        }

        public void onStateChanged(DeviceInfo2 deviceInfo) {
            Log.i(TAG, "garnetor device state changed");
        }
    }
}
