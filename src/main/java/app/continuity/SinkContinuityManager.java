/*
 * Runs sink-side continuity for one business type. init builds a continuity object, a handler on
 * the handoff looper, the notification channels and the connection listeners, and deinit undoes
 * all of it. Connection-manager callbacks feed in: a connected command channel starts the
 * continuity and arms a timeout message, and a data-path completion hands the local IP to the file
 * receiver. The handler handles timeouts, close requests, transfer parameters and cancellations;
 * messages 1 and 3 both end in disconnect followed by deinit. init must run before the listeners
 * fire, because they read the handler, continuity and fileTransport that init sets.
 */
package app.continuity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.crash.HandlerConsumer;
import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.message.IntStringMessage2;
import app.handoff11.AppLogger;
import app.handoff12.HandoffThread;
import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;
import handoff4.ThreadPoolUtil;
import app.onehop2.ContinuityServer;
import app.onehop2.OneHopViewManager;
import app.projection.device.OneHopDeviceStatus;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.Continuity;
import com.huawei.pcassistant.adapter.continuity.WebContinuity;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CompletionCallback;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import handoff.filetransfer.FileTransferBase;
import handoff.filetransfer.ReceiveTransfer;
import handoff.notification.SinkContinuityNotificationManager;

import util.LogUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SinkContinuityManager {
    private static final String TAG = "Handoff-SinkContinuityManager";
    public static HashMap map = new HashMap();
    public static volatile SinkContinuityManager instance = null;
    public Continuity continuity;
    public ReceiveTransfer fileTransport;
    /**
     * Gate for onChannelBuilt. init sets it to true for reader, video and web,
     * updateBusinessContinue recomputes it, and deinit clears it.
     */
    public boolean businessContinue = false;
    public BusinessType businessType = BusinessType.DEFAULT;
    /**
     * Set when the auto-close timeout fires; init resets it to false.
     */
    public AtomicBoolean connectionFailed = new AtomicBoolean(false);
    public Context context;
    public ContinuityHandler handler;

    public CmdChannelReceiver cmdListener = new CmdChannelReceiver() {
        @Override
        public void onCmdChannelDisconnected(HandoffChannel handoffChannel) {
            LogUtils.logInfo(TAG, "onCmdChannelDisconnected");
            // Web sessions drop any pending auto-close message once the command channel is gone.
            if (businessType == BusinessType.WEB && handler != null) {
                handler.removeMessages(1);
            }
            // The channel goes to the continuity with code 11 only when a continuity exists.
            Optional.ofNullable(continuity).ifPresent(new
                    HandlerConsumer(handoffChannel, 11));
        }

        @Override
        public void onCmdChannelStateChanged(HandoffChannel handoffChannel, String str) {
            // The business starts only once the connection manager reports the CONNECTED stage;
            // other state changes are ignored.
            if (HandoffSinkConnManager.getInstance().connectionStage == HandoffSinkConnManager.ConnectionStage.CONNECTED) {
                onChannelBuilt(handoffChannel);
            }
        }

        @Override
        public void onBusinessChannelConnected() {
        }
    };

    public CompletionCallback dataPathListener = new CompletionCallback() {
        @Override
        public void onComplete() {
            // Acts only while the command connection is not CONNECTED and the current continuity
            // reports needsReconnect.
            if (HandoffSinkConnManager.getInstance().connectionStage != HandoffSinkConnManager.ConnectionStage.CONNECTED) {
                Continuity continuity = SinkContinuityManager.this.continuity;
                if (continuity != null && continuity.needsReconnect()) {
                    LogUtils.logInfo(TAG, "onDataPathConnected");
                    Optional<String> localIp = HandoffSinkConnManager.getInstance().getLocalIp();
                    if (localIp.isPresent()) {
                        String ip = localIp.get();
                        // Points the receiver at the local IP with channel type 1 before receiving
                        // starts; without a local IP no transfer starts and only an error is
                        // logged.
                        FileTransferBase fileTransferBase = fileTransport;
                        if (fileTransferBase != null) {
                            fileTransferBase.localIp = ip;
                            fileTransferBase.channelType = 1;
                        }
                        ReceiveTransfer receiveTransfer = fileTransport;
                        if (receiveTransfer != null) {
                            receiveTransfer.prepareAndReceiveFiles(String.valueOf(1));
                        }
                    } else {
                        Log.e(TAG, "wifi p2p connection error");
                    }
                }
            }
        }
    };

    public final void disconnect() {
        // Removes a pending auto-close message so it cannot fire after an explicit disconnect,
        // then closes every connection.
        if (this.handler != null && this.handler.hasMessages(1)) {
            this.handler.removeMessages(1);
        }
        HandoffSinkConnManager.getInstance().closeAllConnections();
    }

    public final void init(Context context, BusinessType businessType) {
        LogUtils.logInfo(TAG, "SinkContinuityManager init businessType" + businessType);
        // Each init makes a fresh handler. The continuity objects and the file receiver below take
        // this handler, so it must exist first.
        this.handler = new ContinuityHandler(HandoffThread.ensureLooper());
        this.context = context;
        this.businessType = businessType;
        LogUtils.logInfo(TAG, "setContinuitybusiness: " + businessType);
        // Clears the previous session before the business type picks the new continuity; any other
        // type leaves businessContinue false and no continuity.
        this.businessContinue = false;
        this.continuity = null;
        this.fileTransport = null;
        switch (this.businessType) {
            case READER:
                this.continuity = new com.huawei.pcassistant.adapter.continuity.ReaderContinuity(this.context, this.handler);
                this.businessContinue = true;
                // Reader and web sessions also get a file receiver; video sessions do not.
                registerFileTransportCallback();
                break;
            case VIDEO:
                this.continuity = new com.huawei.pcassistant.adapter.continuity.VideoContinuity(this.context, this.handler);
                this.businessContinue = true;
                break;
            case WEB:
                this.continuity = new WebContinuity(this.context, this.handler);
                this.businessContinue = true;
                registerFileTransportCallback();
                break;
            default:
                break;
        }
        SinkContinuityNotificationManager notifier = SinkContinuityNotificationManager.getInstance();
        Context notifierContext = this.context;
        LogUtils.logInfo("handoff-SinkContinuityNotificationManger", "init.");
        // Without a context, notification setup is skipped and only an error is logged.
        if (notifierContext == null) {
            Log.e("handoff-SinkContinuityNotificationManger", "init get context null error.");
        } else {
            notifier.context = notifierContext;
            Object systemService = notifierContext.getSystemService("notification");
            if (systemService instanceof NotificationManager) {
                notifier.notificationManager = (NotificationManager) systemService;
                LogUtils.logInfo("handoff-SinkContinuityNotificationManger",
                        "Enter registerNotificationClickReceiver.");
                if (notifier.context != null) {
                    if (notifier.cancelReceiver == null) {
                        notifier.cancelReceiver = new SinkContinuityNotificationManager.CancelReceiver();
                    }
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.huawei.pcassistant.ACTION_CONTINUITY_CANCEL_TRANSFER");
                    // Only senders holding the given permission can deliver the cancel-transfer
                    // broadcast.
                    notifier.context.registerReceiver(notifier.cancelReceiver, filter,
                            "com.huawei.pcassistant.permission.CONTINUITY_NOTIFICATION_CLICK", null);
                }
                String defaultName = notifier.context.getResources().getString(R.string.notification_type_default);
                String transferName = notifier.context.getResources()
                        .getString(R.string.notification_channel_file_transfer);
                // The default channel gets importance 2 (IMPORTANCE_LOW) and the transfer-result
                // channel gets 4 (IMPORTANCE_HIGH).
                notifier.defaultChannel = new NotificationChannel("handoff_channel_default", defaultName, 2);
                notifier.transferResultChannel = new NotificationChannel("handoff_channel_transfer_result",
                        transferName, 4);
                notifier.notificationManager.createNotificationChannel(notifier.defaultChannel);
                notifier.notificationManager.createNotificationChannel(notifier.transferResultChannel);
                // Removes notifications left over from an earlier session.
                notifier.notificationManager.cancelAll();
            } else {
                Log.e("handoff-SinkContinuityNotificationManger", "get NotificationManager error.");
            }
        }
        // Listeners are registered last, so callbacks arriving after this point see the new
        // handler and continuity.
        HandoffSinkConnManager.getInstance().registerCmdChannelStateReceiver(this.cmdListener);
        HandoffSinkConnManager.getInstance().registerDataPathStateReceiver(this.dataPathListener);
        this.connectionFailed.set(false);
    }

    public final void onChannelBuilt(HandoffChannel handoffChannel) {
        // Ignored unless init or updateBusinessContinue has enabled continuation.
        if (!this.businessContinue) {
            LogUtils.logInfo(TAG, "not business continue");
            return;
        }
        Continuity continuity = this.continuity;
        if (continuity != null) {
            continuity.startHandoffChannel(handoffChannel);
            LogUtils.logInfo(TAG, "Sink handleChannelBuild.");
            // When no reconnect is needed, auto-close message 1 is re-armed with the continuity's
            // timeout. Removing it first keeps at most one pending. If the timeout elapses before
            // anything removes it, the handler marks the failure, disconnects and deinitialises.
            if (this.handler != null && !this.continuity.needsReconnect()) {
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1, this.continuity.getTimeout());
            }
        }
    }

    public final void registerFileTransportCallback() {
        LogUtils.logInfo(TAG, "sink registeFileTransportCallback");
        // The receiver is built around the handler from init; without a handler no receiver is
        // made and fileTransport keeps its old value.
        if (this.handler == null) {
            Log.e(TAG, "sink registeFileTransportCallback get mHandler null error.");
            return;
        }
        this.fileTransport = new ReceiveTransfer(this.handler);
        if (this.continuity != null) {
            // The continuity's remote device becomes the send callback and its local device the
            // receive callback; an absent device leaves the matching callback null.
            FileTransferCallback sendCallback = this.continuity
                    .getRemoteDevice().orElse(null);
            FileTransferCallback receiveCallback = this
                    .continuity.getLocalDevice().orElse(null);
            this.fileTransport.sendCallback = sendCallback;
            this.fileTransport.receiveCallback = receiveCallback;
        }
    }

    public final void updateBusinessContinue(int businessType) {
        // Starts false and goes through three checks, each run only if the earlier ones left it
        // false. Example: a reader type with sink flags 3 gives 3 & 2 = 2, so continuation is on
        // without reaching the feature check.
        boolean businessContinue = false;
        if (businessType == BusinessType.VIDEO.getType()) {
            synchronized (ContinuityState.class) {

            }
            // Video requires bit 1 in the pad collaboration value.
            businessContinue = HandoffUtils.hasPadFeature(
                    HandoffUtils.getPadCollaborationValue(), 1);
        }
        if (!businessContinue && businessType == BusinessType.READER.getType()) {
            synchronized (ContinuityState.class) {

            }
            businessContinue = (AppLogger.getSinkFlags() & 2) == 2;
        }
        // Any type, video and reader included, can still be enabled here when the feature check
        // passes and sink status has bit 2 set.
        if (!businessContinue && AppLogger.isFeatureEnabled(1, 1073741824L, OneHopDeviceStatus.getRunningDeviceType())) {
            synchronized (ContinuityState.class) {

            }
            businessContinue = (AppLogger.getSinkStatus() & 2) == 2;
        }
        this.businessContinue = businessContinue;
        TextHelper.logDebugBuilderBoolean(
                TextHelper.buildStringIntString("businessType: ", businessType, "isBusinessContinue: "),
                this.businessContinue,
                TAG);
    }

    public final class ContinuityHandler extends Handler {
        public ContinuityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(TAG, "current msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(
                    TextHelper.startBuilder("HandoffContinuityManagerHandler msg.what:"),
                    message.what,
                    TAG);

            switch (message.what) {
                case 1:
                    // Timeout path: marks the failure, opens the retouch activity, then
                    // disconnects and tears down the manager.
                    Log.e(TAG, "handle MESSAGE_AUTO_CLOSE_CONNECTION");
                    connectionFailed.set(true);

                    LogUtils.logInfo(TAG, "notifyConnFail");
                    OneHopViewManager.getInstance().startRetouchActivity();

                    disconnect();
                    deinit(SinkContinuityManager.this);
                    break;
                case 2:
                case 5:
                    // Non-string payloads are ignored. A string is sent with code 1 over the
                    // continuity's channel, and nothing is sent when there is no continuity or
                    // channel yet.
                    if (message.obj instanceof String) {
                        String str = (String) message.obj;
                        Continuity current = continuity;
                        if (current != null) {
                            IntStringMessage2 transferPara = new IntStringMessage2();
                            transferPara.code = 1;
                            transferPara.text = str;
                            ContinuityServer server = current.handoffChannel;
                            if (server != null) {
                                server.sendSinkFileTransferPara(transferPara);
                            }
                        }
                    }
                    break;
                case 3:
                    // Explicit close: the same teardown as the timeout, but connectionFailed is
                    // not set.
                    LogUtils.logInfo(TAG, "handle MESSAGE_CLOSE_CONNECTION");
                    disconnect();
                    deinit(SinkContinuityManager.this);
                    break;
                case 4:
                    // Cancels the current transfer; does nothing when no continuity exists.
                    if (continuity != null) {
                        continuity.cancelFileTransfer();
                        break;
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown message what for HandoffContinuityManager");
                    break;
            }
        }
    }

    public static void deinit(SinkContinuityManager sinkManager) {
        // Static, so the handler can tear down its outer instance; a null manager throws
        // NullPointerException.
        Objects.requireNonNull(sinkManager);
        LogUtils.logInfo(TAG, "SinkContinuityManager deinit");
        HandoffSinkConnManager.getInstance().unregisterCmdChannelStateReceiver(sinkManager.cmdListener);

        HandoffSinkConnManager connManager = HandoffSinkConnManager.getInstance();
        CompletionCallback dataPathListener = sinkManager.dataPathListener;
        LogUtils.logInfo("handoff Sink BtConnMgr", "unregisterDataPathStateReceiver");
        // Removal holds the receiver set's own lock, the same monitor any other code synchronizing
        // on that set uses.
        synchronized (connManager.dataPathStateReceivers) {
            connManager.dataPathStateReceivers.remove(dataPathListener);
        }

        SinkContinuityNotificationManager notifier = SinkContinuityNotificationManager.getInstance();
        LogUtils.logInfo("handoff-SinkContinuityNotificationManger", "Enter unRegisterNotificationClickReceiver");
        SinkContinuityNotificationManager.CancelReceiver clickReceiver = notifier.cancelReceiver;
        // The click receiver is unregistered only when both it and the notifier context exist. The
        // field is then cleared, so a later init registers a new one.
        if (clickReceiver != null) {
            Context notifierContext = notifier.context;
            if (notifierContext != null) {
                notifierContext.unregisterReceiver(clickReceiver);
                notifier.cancelReceiver = null;
            }
        }

        if (sinkManager.handler != null) {
            // Keeps a pending timeout from firing on a manager that is already torn down.
            sinkManager.handler.removeMessages(1);
        }

        if (sinkManager.continuity != null) {
            // Reconnect-based sessions also clear the temporary receive directory before the
            // continuity is notified and released.
            if (sinkManager.continuity.needsReconnect()) {
                ReceiveTransfer.clearTemplateDir();
            }
            sinkManager.continuity.onNotified();
            sinkManager.continuity = null;
        }

        if (sinkManager.fileTransport != null) {
            sinkManager.fileTransport = null;
        }

        // Shuts down the shared pool held by ThreadPoolUtil.
        ThreadPoolUtil.InstanceHolder.INSTANCE.shutdown();

        // Returns the business fields to their values before any init.
        sinkManager.businessContinue = false;
        sinkManager.businessType = BusinessType.DEFAULT;
    }

    public static SinkContinuityManager getInstance() {
        LogUtils.logInfo(TAG, "getInstance() enter");
        // Double-checked locking. Because instance is volatile, a thread that sees it non-null
        // also sees a fully built manager, and the lock lets only one thread construct it.
        if (instance == null) {
            synchronized (SinkContinuityManager.class) {
                if (instance == null) {
                    SinkContinuityManager sinkContinuityManager = new SinkContinuityManager();
                    instance = sinkContinuityManager;
                    return sinkContinuityManager;
                }
            }
        }
        return instance;
    }
}
