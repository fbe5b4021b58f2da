/*
 * Drives the hmdfs distributed file service over a PC-pad link. It watches the command channel and
 * Wi-Fi state, generates the group salt and session key, and brings local and remote devices
 * online or offline through DFSPCAssistantHelper. Channel and Wi-Fi callbacks do little work
 * themselves; they post numbered messages to messageHandler, so state changes run one at a time on
 * its looper. A new command channel leads to message 4, which sends an action notification with
 * flags 8. A positive switch response (message 1) or an init action (message 3) runs
 * initHmdfsSystem, and a message notification (message 2) supplies the peer address for
 * deviceOnLine.
 */
package handoff.distributedfile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.distributed.file.DFSPCAssistantHelper;
import com.huawei.distributed.file.ServiceType;
import com.huawei.distributed.file.TriggerType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import handoff11.HicomApi;
import app.handoff8.HandoffDFSCreateGroupNotification;
import app.handoff8.HmdfsActionNotification;
import app.handoff8.HmdfsMessageNotification;
import app.handoff8.HmdfsRemoteSwitchStateResponse;
import app.projection.device.OneHopDeviceStatus;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import handoff.dfs.ProtocolRegistry;
import stream.ByteChannel;
import handoff7.SysStateManager;
import util.CommUtils;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

public final class DistributedFileManager {
    public String groupName;
    public DFSPCAssistantHelper helper;
    public String peerName;
    /**
     * salt holds the random bytes from initHmdfsSystem and is sent to the peer as the group key.
     * In PC-pad session mode sessionKey is that same array; otherwise it is a 32-byte HKDF key
     * derived from the salt. Both stay null until generated and are reset to null after a failed
     * derivation.
     */
    public byte[] salt;
    public byte[] sessionKey;
    /**
     * udid holds the command channel's local IP, written by ChannelSessionCallback; in PC-pad
     * session mode it replaces the connection manager's IP when localDeviceId is built.
     */
    public String udid;
    public boolean connected = false;
    /**
     * ipPort is the peer's message text with its first two characters removed; remoteDeviceId is
     * built from it on each message 2.
     */
    public String ipPort;
    public String localDeviceId;
    public final DistributedFileChannelManager channelManager = new DistributedFileChannelManager();
    public final CmdChannelReceiver cmdChannelListener = new CmdChannelReceiver() {

        @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver
        public final void onCmdChannelDisconnected(HandoffChannel handoffChannel) {
            boolean z;
            LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "onCmdChannelDisconnected ....");
            if (handoffChannel != null) {
                DistributedFileChannelManager manager = DistributedFileManager.this.channelManager;
                ByteChannel channel = handoffChannel.channel;
                // Only a channel backing the current modelChannel counts, and disconnects of
                // unrelated channels are ignored. The check takes the channel manager's lock,
                // because stop and sendData lock the same object, so modelChannel cannot be
                // swapped mid-check.
                synchronized (manager) {
                    ModelChannel modelChannel = manager.modelChannel;
                    z = modelChannel != null && modelChannel.hasChannel(channel);
                }
                if (z) {
                    // Detaching here, off the handler thread, stops sends at once; the offline and
                    // stop work follows later as message 6.
                    DistributedFileManager.this.channelManager.stop();
                    Handler handler = DistributedFileManager.this.messageHandler;
                    handler.sendMessage(handler.obtainMessage(6));
                }
            }
        }

        @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver
        public final void onBusinessChannelConnected() {
        }

        @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver
        public final void onCmdChannelStateChanged(HandoffChannel handoffChannel, String str) {
            LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "to build hmdfs cmd channel.");
            // The old channel is detached before its replacement is built, so the receiver is
            // never left attached to a stale channel.
            DistributedFileManager.this.channelManager.stop();
            ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel, ProtocolRegistry.instance, HicomApi.getDataFrame());
            DistributedFileChannelManager manager = DistributedFileManager.this.channelManager;
            synchronized (manager) {
                manager.modelChannel = modelChannel;
            }
            // register the channel manager as the receiver of the new channel
            DistributedFileChannelManager starter = DistributedFileManager.this.channelManager;
            synchronized (starter) {
                LogUtils.logInfo("handoff-hmdfs-DistributedFileChannelManager", "start...");
                ModelChannel current = starter.modelChannel;
                if (current != null) {
                    current.setReceiver(starter);
                }
            }
            DistributedFileManager distributedFileManager = DistributedFileManager.this;
            // peerName is stored before message 4 is posted. Later handler steps pass it to
            // startHmdfsService and derive remoteDeviceId from it.
            distributedFileManager.peerName = str;
            Handler handler = distributedFileManager.messageHandler;
            handler.sendMessage(handler.obtainMessage(4));
        }
    };
    public String remoteDeviceId;
    public MessageHandler messageHandler;
    // Set by PcPadConnManager.initDistributedFileManager: the app's package name, and true once
    // init ran to the end (releaseResources tears down only then).
    public String packageName;
    public boolean initialized = false;
    public final SysStateManager.WifiEventCallback sessionListener = new SysStateManager.WifiEventCallback() {

        @Override // handoff7.SysStateManager.WifiEventCallback
        public final void onInterfaceCreated(String str) {
        }

        @Override // handoff7.SysStateManager.WifiEventCallback
        public final void onWifiState(int state) {
            Objects.requireNonNull(DistributedFileManager.this);
            // Wi-Fi states 5 and 1 count as offline only while USB is not connected; any other
            // state, or an active USB link, is ignored.
            boolean offline = (state == 5 || state == 1) && !HandoffSinkConnManager.getInstance().usbConnected;
            if (offline) {
                Handler handler = DistributedFileManager.this.messageHandler;
                handler.sendMessage(handler.obtainMessage(5));
            }
        }
    };

    /**
     * Takes the group offline on both sides for service type i: first the remote device by
     * remoteDeviceId, then the local device by localDeviceId. An invalid i is logged and nothing
     * else happens. i2 indexes TriggerType with no range check, so it must be a valid index; the
     * callers here pass 0 or 2. The combined result is only logged.
     */
    public final void deviceOffLine(int i, int i2) {
        if (!isValidServiceType(i)) {
            Log.e("handoff-hmdfs-DistributedFileManager", TextHelper.concatStringInt("service type is error, serviceType: ", i));
            return;
        }
        TextHelper.logDebugStringInt("deviceOffLine: serviceType: ", i, "handoff-hmdfs-DistributedFileManager");
        DFSPCAssistantHelper distributedFilePCAssistantHelper = this.helper;
        String remoteGroupName = getGroupName();
        String remoteId = this.remoteDeviceId;
        ServiceType remoteServiceType = ServiceType.values()[i];
        TriggerType remoteTrigger = TriggerType.values()[i2];
        boolean remoteDeviceOffline = distributedFilePCAssistantHelper.remoteDeviceOffline(remoteGroupName, remoteId, remoteServiceType);
        DFSPCAssistantHelper localHelper = this.helper;
        String localGroupName = getGroupName();
        String localId = this.localDeviceId;
        ServiceType localServiceType = ServiceType.values()[i];
        TriggerType localTrigger = TriggerType.values()[i2];
        boolean localDeviceOffline = localHelper.localDeviceOffline(localGroupName, localId, localServiceType);
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "hmdfs deviceOffLine isOffLine: " + (remoteDeviceOffline && localDeviceOffline) + " serviceType: " + i + " isOffLineRemote: " + remoteDeviceOffline + " isOffLineLocal: " + localDeviceOffline);
    }

    /**
     * Brings the local device online, then the remote one, using the current sessionKey and device
     * ids; these may still be null if initHmdfsSystem or message 2 has not run. For service type 1
     * the SDK is told the link is connected whatever the helper calls returned.
     */
    public final void deviceOnLine(int serviceType) {
        if (!isValidServiceType(serviceType)) {
            Log.e("handoff-hmdfs-DistributedFileManager", TextHelper.concatStringInt("service type is error, serviceType: ", serviceType));
            return;
        }
        TextHelper.logDebugStringInt("deviceOnLine: serviceType: ", serviceType, "handoff-hmdfs-DistributedFileManager");
        boolean localDeviceOnline = this.helper.localDeviceOnline(getGroupName(), this.localDeviceId, this.sessionKey, this.groupName, ServiceType.values()[serviceType]);
        boolean remoteDeviceOnline = this.helper.remoteDeviceOnline(getGroupName(), this.remoteDeviceId, this.sessionKey, ServiceType.values()[serviceType]);
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "hmdfs deviceOnLine isOnline: " + (localDeviceOnline && remoteDeviceOnline) + " serviceType: " + serviceType + " Local:" + localDeviceOnline + " Remote:" + remoteDeviceOnline);
        if (serviceType == 1) {
            PcPadConnManager instance = PcPadConnManager.getInstance();
            Objects.requireNonNull(instance);
            instance.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_DISTRIBUTED_FILE_CONNECT, null);
        }
    }

    public final void initHmdfsSystem() {
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "initHmdfsSystem.");
        // Clears any earlier service type 1 session, with trigger 0, before the group is created
        // again.
        deviceOffLine(1, 0);
        // An existing key is reused, so salt and sessionKey keep their values across repeated init
        // requests.
        if (this.sessionKey != null) {
            LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "already generate.");
        } else {
            boolean pcPadSession = HandoffSinkConnManager.getInstance().pcPadSessionMode;
            // For example, PC-pad session mode gives 32 random bytes used directly as the key,
            // while other modes give 6 bytes that only salt the HKDF derivation below.
            int saltLength = pcPadSession ? 32 : 6;
            LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "generate Hkdf and salt.");
            SecureRandom secureRandom = new SecureRandom();
            byte[] randomBytes = new byte[saltLength];
            secureRandom.nextBytes(randomBytes);
            byte[] clone = randomBytes.clone();
            this.salt = clone;
            if (pcPadSession) {
                this.sessionKey = clone;
            } else {
                try {
                    // HKDF over the hex-decoded HandoffSecurity.sessionKey, using the 6-byte salt
                    // and the UTF-8 label as info, with 32 bytes of output.
                    this.sessionKey = CollaborationUtils.deriveHkdfKey(HexUtils.hexToBytes(HandoffSecurity.sessionKey), this.salt, "distributed_file_manager".getBytes(StandardCharsets.UTF_8), 32);
                } catch (NoSuchAlgorithmException | InvalidKeyException unused) {
                    Log.e("handoff-hmdfs-DistributedFileManager", "get session key exception");
                    // Clearing both makes the next init try generation again, and it skips the
                    // create-group message on this pass.
                    this.sessionKey = null;
                    this.salt = null;
                }
            }
        }
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "sendCreateGroupMessage.");
        HandoffDFSCreateGroupNotification handoffDFSCreateGroupNotification = new HandoffDFSCreateGroupNotification();
        handoffDFSCreateGroupNotification.groupName = getGroupName();
        byte[] salt = this.salt;
        if (salt == null) {
            Log.e("handoff-hmdfs-DistributedFileManager", "mSalt is null.");
        } else {
            // A clone is sent, so changes to the notification leave the stored salt untouched.
            handoffDFSCreateGroupNotification.groupKey = salt.clone();
            handoffDFSCreateGroupNotification.groupFlags = 1;
            this.channelManager.sendData(handoffDFSCreateGroupNotification);
        }
        // The service is started even when the create-group message was skipped for a null salt.
        this.helper.startHmdfsService(ServiceType.values()[1], getGroupName(), this.peerName);
    }

    public final String getGroupName() {
        // Running device type 8 selects the INK group name; every other type shares the PAD name.
        if (OneHopDeviceStatus.getRunningDeviceType() == 8) {
            return "OneHop_MDFS_PC_INK";
        }
        return "OneHop_MDFS_PC_PAD";
    }

    public final boolean isValidServiceType(int serviceType) {
        // With N ServiceType constants the valid range is 0 to N-1. Every ServiceType.values()
        // index taken from outside input in this class is checked here first.
        return serviceType >= 0 && serviceType < ServiceType.values().length;
    }

    /**
     * Holder idiom: the JVM creates the singleton lazily and once, on first access to
     * Holder.instance, with no explicit locking.
     */
    public static final class Holder {
        public static final DistributedFileManager instance = new DistributedFileManager();
    }

    /**
     * Runs each step on the looper given at construction, so handlers never overlap. Message
     * codes: 1 switch response, 2 peer address, 3 action, 4 send the flags-8 notification, 5
     * offline only, 6 offline plus stop and disconnect notice.
     */
    public final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e("handoff-hmdfs-DistributedFileManager", "msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg.what: "), message.what, "handoff-hmdfs-DistributedFileManager");
            int i = message.what;
            if (i == 1) {
                Object obj = message.obj;
                if (obj instanceof HmdfsRemoteSwitchStateResponse) {
                    HmdfsRemoteSwitchStateResponse hmdfsRemoteSwitchStateResponse = (HmdfsRemoteSwitchStateResponse) obj;
                    DistributedFileManager distributedFileManager = DistributedFileManager.this;
                    Objects.requireNonNull(distributedFileManager);
                    if (hmdfsRemoteSwitchStateResponse == null) {
                        Log.e("handoff-hmdfs-DistributedFileManager", "response is null.");
                        return;
                    }
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Pc Hmdfs switchStatus: "), hmdfsRemoteSwitchStateResponse.switchState, "handoff-hmdfs-DistributedFileManager");
                    // Only resultCode 1 together with switchState 1 starts init; any other
                    // combination is logged and ignored.
                    if (hmdfsRemoteSwitchStateResponse.resultCode == 1 && hmdfsRemoteSwitchStateResponse.switchState == 1) {
                        distributedFileManager.initHmdfsSystem();
                    }
                }
            } else if (i == 2) {
                Object obj = message.obj;
                if (obj instanceof HmdfsMessageNotification) {
                    HmdfsMessageNotification hmdfsMessageNotification = (HmdfsMessageNotification) obj;
                    DistributedFileManager distributedFileManager = DistributedFileManager.this;
                    Objects.requireNonNull(distributedFileManager);
                    if (hmdfsMessageNotification == null) {
                        Log.e("handoff-hmdfs-DistributedFileManager", "notify is null.");
                        return;
                    }
                    distributedFileManager.ipPort = hmdfsMessageNotification.messageText;
                    if (TextUtils.isEmpty(distributedFileManager.ipPort)) {
                        Log.e("handoff-hmdfs-DistributedFileManager", "mIpPort is null.");
                        return;
                    } else if (distributedFileManager.ipPort.length() < 2) {
                        Log.e("handoff-hmdfs-DistributedFileManager", "HmdfsMessageNotification too short");
                        return;
                    } else {
                        int serviceType;
                        try {
                            // The first character is the service type. For example, text "2|peer"
                            // gives service type 2 and ipPort "peer". Text "1" is rejected as too
                            // short, and "a|x" fails parsing and is dropped.
                            serviceType = Integer.parseInt(distributedFileManager.ipPort.substring(0, 1));
                        } catch (NumberFormatException unused) {
                            Log.e("handoff-hmdfs-DistributedFileManager", "NumberFormatException.");
                            return;
                        }
                        if (!distributedFileManager.isValidServiceType(serviceType)) {
                            Log.e("handoff-hmdfs-DistributedFileManager", TextHelper.concatStringInt("service type is error, serviceType: ", serviceType));
                            return;
                        }
                        // Drops the digit and the one character after it. Two-character text
                        // leaves ipPort empty, so remoteDeviceId below is not rebuilt.
                        distributedFileManager.ipPort = distributedFileManager.ipPort.substring(2);
                        Objects.requireNonNull(distributedFileManager.helper);
                        distributedFileManager.helper.startHmdfsService(ServiceType.values()[serviceType], distributedFileManager.getGroupName(), distributedFileManager.peerName);
                        // The connection manager's local IP is the default; in PC-pad session mode
                        // the channel IP stored in udid is used instead.
                        String ip = HandoffSinkConnManager.getInstance().getLocalIp().orElse("");
                        if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
                            ip = distributedFileManager.udid;
                        }
                        String udid = CommUtils.getHarmonyUdidOptional().orElse("");
                        // If either part is empty, localDeviceId keeps its earlier value (possibly
                        // null), and deviceOnLine still runs with it.
                        if (TextUtils.isEmpty(udid) || TextUtils.isEmpty(ip)) {
                            Log.e("handoff-hmdfs-DistributedFileManager", "getLocalDeviceId: udid or ip is empty.");
                        } else {
                            distributedFileManager.localDeviceId = CommUtils.getDeviceOnlineId(udid, ip);
                        }
                        // The remote id is the peer name without colons, then ":" and ipPort, all
                        // built through SinkLogHelper.newBuilderWith.
                        String peerMac = CollaborationUtils.stripMacColons(distributedFileManager.peerName);
                        if (TextUtils.isEmpty(peerMac) || TextUtils.isEmpty(distributedFileManager.ipPort)) {
                            Log.e("handoff-hmdfs-DistributedFileManager", "getRemoteDeviceId: mac address or ip is empty.");
                        } else {
                            StringBuilder remoteIdBuilder = SinkLogHelper.newBuilderWith(peerMac, ":");
                            remoteIdBuilder.append(distributedFileManager.ipPort);
                            distributedFileManager.remoteDeviceId = remoteIdBuilder.toString();
                        }
                        // Runs even when one of the ids could not be rebuilt above.
                        distributedFileManager.deviceOnLine(serviceType);
                    }
                }
            } else if (i == 3) {
                Object obj = message.obj;
                if (obj instanceof HmdfsActionNotification) {
                    HmdfsActionNotification hmdfsActionNotification = (HmdfsActionNotification) obj;
                    DistributedFileManager distributedFileManager = DistributedFileManager.this;
                    Objects.requireNonNull(distributedFileManager);
                    if (hmdfsActionNotification == null) {
                        Log.e("handoff-hmdfs-DistributedFileManager", "action is null.");
                        return;
                    }
                    // actionFlags selects the operation and actionType is the service type.
                    // actionName is handed to helper.stopHmdfsService.
                    String actionName = hmdfsActionNotification.actionName;
                    int serviceType = hmdfsActionNotification.actionType;
                    int actionFlags = hmdfsActionNotification.actionFlags;
                    StringBuilder sb = TextHelper.buildFiveParts("actionType: ", actionFlags, ", serviceType: ", serviceType, ", groupName: ");
                    sb.append(actionName);
                    LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", sb.toString());
                    // An invalid service type stops the action here; none of the flag branches
                    // run.
                    if (!distributedFileManager.isValidServiceType(serviceType)) {
                        SinkLogHelper.logErrorWithCode("service type is error, serviceType: ", serviceType, "handoff-hmdfs-DistributedFileManager");
                    } else if (actionFlags == 0 || actionFlags == 1) {
                        distributedFileManager.initHmdfsSystem();
                    } else if (actionFlags == 2) {
                        distributedFileManager.deviceOnLine(serviceType);
                    } else if (actionFlags == 3) {
                        distributedFileManager.deviceOffLine(serviceType, 0);
                    } else if (actionFlags == 4) {
                        distributedFileManager.deviceOffLine(serviceType, 0);
                        distributedFileManager.helper.stopHmdfsService(ServiceType.values()[serviceType], actionName);
                    } else if (actionFlags == 6) {
                        distributedFileManager.deviceOffLine(serviceType, 2);
                    } else if (actionFlags != 7) {
                        TextHelper.logWarnStringInt("unknown action type: ", actionFlags, "handoff-hmdfs-DistributedFileManager");
                    } else {
                        distributedFileManager.helper.stopHmdfsService(ServiceType.values()[serviceType], actionName);
                    }
                }
            } else if (i == 4) {
                DistributedFileManager distributedFileManager = DistributedFileManager.this;
                Objects.requireNonNull(distributedFileManager);
                LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "sendGetHmdfsSwitchMsg.");
                HmdfsActionNotification hmdfsActionNotification = new HmdfsActionNotification();
                // Service type 1, a fixed placeholder name and flags 8 go out over the channel
                // just built; a missing channel means the notification is only logged.
                hmdfsActionNotification.actionType = 1;
                hmdfsActionNotification.actionName = "uninitGroupName";
                hmdfsActionNotification.actionFlags = 8;
                distributedFileManager.channelManager.sendData(hmdfsActionNotification);
            } else if (i == 5) {
                // Used for Wi-Fi loss and session close. It only takes devices offline with
                // trigger 2, and leaves the service running.
                DistributedFileManager.this.deviceOffLine(1, 2);
            } else if (i != 6) {
                TextHelper.logWarnBuilderInt(TextHelper.startBuilder("unknown msg id: "), message.what, "handoff-hmdfs-DistributedFileManager");
            } else {
                // Channel lost: goes offline with trigger 2, then stops the service for the group,
                // then sends the disconnect notice.
                DistributedFileManager.this.deviceOffLine(1, 2);
                DistributedFileManager.this.helper.stopHmdfsService(ServiceType.values()[1], DistributedFileManager.this.getGroupName());
                PcPadConnManager instance = PcPadConnManager.getInstance();
                Objects.requireNonNull(instance);
                instance.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_DISTRIBUTED_FILE_DISCONNECT, null);
            }
        }
    }
}
