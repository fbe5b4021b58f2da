/*
 * Coordinates the phone side of sharing its screen with a connected pad through one shared
 * instance. System activity notifiers, settings observers, fold-mode and screen-state listeners,
 * the command-channel callbacks and the DMSDP device listener turn their events into numbered
 * messages for MessageHandler. That handler runs on the dedicated ShareHandlerThread and passes
 * most of the work to ShareScreenTask or ShareStateTask on the shared thread pool. init must run
 * first, because it sets the context and handler that nearly every path reads. initSinkMsdpService
 * then connects the pad adapter and registers the per-connection listeners, device events fill
 * padAdapter, connectedDevice and deviceServices, and resetConnectState clears that connection
 * state again.
 */
package app.handoff11;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import handoff.HandoffSourceConnectAdapter;
import handoff.GarnetorDeviceStateMachine;
import app.handoff10.HandoffCallManager;
import app.handoff10.AudioDeviceMonitor;
import capsule.CapsuleStateManager;
import capsule.KeepAliveState;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.crash.CoAuthManager;
import handoff4.PadCommonUtils;
import handoff4.ChannelConfig;
import handoff4.ThreadPoolUtil;
import app.handoff12.HandoffConnMgr;
import handoff2.HandoffCreatorRegistry;
import dispatch.DispatchCallback;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;
import com.huawei.dmsdpsdk.DeviceEventListener;
import app.metrics.DragCmdServer;
import dragdrop.transfer.DragFileManager;
import app.handoff3.AudioDevicePriorityMonitor;
import app.handoff3.HandoffManager;
import handoff.ServiceStartTask;
import app.handoff3.SinkVoipCallManager;
import linkstate.LinkStateManager;
import message.AppSwitchOrderMessage;
import message.ErrorReportMessage;
import app.handoff15.NotificationUtils;
import app.handoff15.FrontPackageUtils;
import handoff11.HicomApi;
import com.huawei.dmsdpsdk.PadAdapter;
import handoff8.ReconnectionManager;
import app.handoff.dfx.HandoffBdReport;
import handoff7.ScreenStatusManager;
import handoff.base.HandoffBase;
import state.RetryState;
import task.AppSwitchTask;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import protocol.SummaryMessage;
import app.handoff16.TransferServer;
import util.CommUtils;
import util.LogUtils;
import util.HandoffSecurity;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.HwMultiWindowEx;
import com.huawei.android.app.IHwActivityNotifierEx;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.pgmng.plug.PowerKit;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sharescreen.RefreshActivity;
import com.huawei.pcassistant.collaboration.ime.ImeStatusSyncMgr;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * <pre>主设备窗口共享中转类</pre>
 */
public final class SourceShareScreenManager {

    private static final String TAG = "HANDoff-SourceShareScreenMgr";

    private static final String SHARE_THREAD_NAME = "HandoffSourceShareThread";

    /**
     * Ten seconds, used for two delays: how long initSinkMsdpService waits before retrying
     * (message 18) while the adapter is still starting, and the service-start timeout (message 13)
     * that leads to releaseMsdp unless onReady removes it first.
     */
    private static final long WAIT_TIME_FOR_SEC = 10000L;

    /**
     * Volatile so the unlocked null check in getInstance sees an instance that is fully
     * constructed by the thread that created it under the class lock.
     */
    public static volatile SourceShareScreenManager instance;

    // 不支持扩展屏全屏的应用
    public static final String[] forbiddenFullscreenPackages = {"com.huawei.camera", "com.huawei.meetime",
            "com.huawei.calendar", "com.huawei.pcassistant"};

    /**
     * Created and registered for fold display mode changes in init. Its callbacks refresh the
     * share state on the handler thread.
     */
    public DisplayModeListener displayModeListener;

    /**
     * The application context, set once by init. It is null until then, and init returns early
     * while it is non-null, so it also serves as the flag that init has already run. Most methods
     * dereference it without a check.
     */
    public Context context;

    /**
     * The message server on the pad command channel. onCmdChannelReady replaces it, after stopping
     * any previous one. A disconnect on the channel it handles stops and clears it.
     * sendModelToServer writes through it and drops models while it is null.
     */
    public ShareScreenMessageHandler mSourceShareScreenServer;

    /**
     * Stopped and set to null by closeBulkServer. That method does nothing while the field is
     * already null.
     */
    public ShareScreenMessageHandler bulkServer;

    /**
     * Null until init creates it on the share thread's Looper. Every send helper reads it into a
     * local and only logs the message code when it is null, so events that arrive before init are
     * dropped.
     */
    public MessageHandler handler;

    /**
     * The elapsedRealtime value taken just before the display service starts. The durations that
     * reportErrorToRadar records for events 405 and 406 are measured from this point.
     */
    public long reportTime;

    /**
     * Created in each onReady and registered with the DMSDP adapter. resetConnectState clears it.
     */
    public DeviceServiceListener deviceListener;

    /**
     * Created in each onReady and registered for data types 8 and 11 of the pad device.
     * resetConnectState clears it.
     */
    public MsdpDataListener dataListener;

    /**
     * Copied into field f of the device that initSinkMsdpService connects. Null is passed through
     * as it is.
     */
    public String sourceAddress = null;

    /**
     * Set to the connected Bluetooth address each time a device connects (event 101).
     */
    public String remoteAddress = null;

    /**
     * Must be non-zero when onReady runs. With zero, the connect attempt is reported as failure 2
     * and the share is stopped.
     */
    public int serverPort = 0;

    /**
     * updateSourceDeviceScreen fills this pair in portrait terms, swapping the real metrics in
     * landscape. A fold-mode default can override it.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;

    /**
     * Set by onReady and cleared by resetConnectState. startDisplayService and requestStartChannel
     * do nothing while it is null, and event 201 copies it into HandoffManager.
     */
    public PadAdapter padAdapter = null;

    /**
     * Set when initSinkMsdpService connects a device, and again when event 101 reports one. Event
     * 201 accepts only services whose device id matches its id, ignoring case.
     */
    public DMSDPDevice connectedDevice = null;

    /**
     * Set on the first thermal event (405). While it is true, later 405 events are only logged, so
     * the radar report and the pair disconnect run once.
     */
    public boolean thermalWarned = false;

    /**
     * Services of the connected device that came up, keyed by service.c. A later event for the
     * same key replaces the entry. The whole map is copied into HandoffManager on each event 201,
     * and resetConnectState clears it.
     */
    public ConcurrentHashMap<String, DMSDPDeviceService> deviceServices = new ConcurrentHashMap<>();

    // 导航类型
    public int navigationMode = -1;

    // 屏幕状态
    public int screenPowerState = -1;

    public int pendingState = 0;

    public ImeStatusSyncMgr mIMEMgr = null;

    public PowerKit mPowerKit = null;

    public int mCacheDispalyX = -1;

    public int mCacheDispalyY = -1;

    /**
     * Becomes true on the first projection-success event (203) of the display service and gates
     * the one-time setup there. Radar error reports for events 405 and 406 are made only once it
     * is true. resetConnectState clears it.
     */
    public boolean isMsdpProjectionSuccess = false;

    /**
     * Event 203 sends the connection-success report only while this is false.
     */
    public AtomicBoolean connectionReported = new AtomicBoolean(false);

    /**
     * Per-mode default sizes for foldable screens, one width/height pair for each of display modes
     * 1, 2, 3 and 7. A pair replaces the measured size only when both values are positive, so the
     * initial -1 leaves the measured size in place.
     */
    public int foldDefaultWitth1 = -1;

    public int foldDefaultHeight1 = -1;

    public int foldDefaultWitth2 = -1;

    public int foldDefaultHeight2 = -1;

    public int foldDefaultWitth3 = -1;

    public int foldDefaultHeight3 = -1;

    public int foldDefaultWitth7 = -1;

    public int foldDefaultHeight7 = -1;

    /**
     * Keeps the ten activity notifiers from being registered more than once across repeated
     * onReady calls.
     */
    public boolean mRegistered = false;

    /**
     * A new receiver is created and registered on every onReady.
     */
    public ReminderReceiver mReminderReceiver = null;

    /**
     * Created and registered for battery broadcasts only while null, on the first projection
     * success.
     */
    public BatteryInfoMonitor mBatteryInfoReceiver = null;

    /**
     * Mirrors the security reminder view that ReminderReceiver reports. While it is true,
     * isExtendSupport returns false.
     */
    public boolean mIsShowSecurity = false;

    /**
     * Limits requestStartChannel to one report per connection. resetConnectState clears it.
     */
    public boolean channelRequested = false;

    /**
     * Only when this is true can isDualDisplayFoldState return true. When it is true,
     * updateSourceDeviceScreen skips the foldable size override.
     */
    public boolean isDualDisplayAvailable = false;

    public AtomicBoolean ready = new AtomicBoolean(true);

    /**
     * Tasks run, under the set's own lock, on the first projection success. Iterating a
     * synchronized set needs that lock held. The runnables are not removed after they run.
     */
    public final Set<Runnable> mPendingRunnables = Collections.synchronizedSet(new HashSet<>());

    /**
     * Exists only in pairing mode, created when a device connects. stopDragCmdServer stops it, and
     * stops TransferServer instead when it is null.
     */
    public DragCmdServer mDragCmdServer = null;

    /**
     * AT 当前设备是否已经和平板建立连接
     */
    public AtomicBoolean deviceConnected = new AtomicBoolean(false);

    /**
     * AT dmsdp是否正在启动
     */
    public AtomicBoolean dmsdpStarting = new AtomicBoolean(false);

    /**
     * Set true when the pair address changes and false when the command channel disconnects. Event
     * 203 pops the connection capsule only while it is true.
     */
    public AtomicBoolean handoffConnected = new AtomicBoolean(false);

    /**
     * Registered under "displayStacksEmpty". It resets the share when the cast display has no
     * activities left.
     */
    public IHwActivityNotifierEx displayStacksEmptyNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            handleVirtualDisplayEmpty(SourceShareScreenManager.this);
        }
    };

    /**
     * Registered under "appSwitch". It fires whenever a package moves to the front on any display.
     */
    public IHwActivityNotifierEx appSwitchNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            LogUtils.logInfo(TAG, "app switch notify happen");
            if (extras == null) {
                return;
            }
            // The refresh goes out before extras are checked, so every app switch with a non-null
            // bundle re-evaluates extended mode.
            sendRefreshMessage(isExtendSupport());

            int displayId = extras.getInt("toDisplayId");
            String fromPKG = extras.getString("fromPackage", "");
            String toPKG = extras.getString("toPackage", "");
            SinkLogHelper.appendAndLog(new StringBuilder().append("appSwitch happened. displayId: ")
                    .append(displayId).append(" form: ").append(fromPKG).append(" to: "), toPKG, TAG);

            // A displayId other than -1 and 0 means the app moved to a non-default display. For
            // example, a switch to "com.huawei.camera" on display 2 matches
            // forbiddenFullscreenPackages and queues ShareScreenTask mode 1.
            if (displayId != -1 && displayId != 0 && isForbiddenFullscreen(toPKG)) {
                ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(SourceShareScreenManager.this, 1));
            }

            // Passes the target package on to AppSwitchTask. It runs whether or not the package is
            // forbidden.
            notifyAppSwitch(toPKG, displayId);

            // HandoffManager gets message 3 with the package name as obj. Its handler may still be
            // null, in which case the message is only logged.
            Handler tempHandler = HandoffManager.InstanceHolder.instance.handler;
            if (tempHandler == null) {
                Log.e("g", "handleAppSwitch get mHandler null error.");
            } else {
                tempHandler.sendMessage(tempHandler.obtainMessage(3, toPKG));
            }
        }
    };

    /**
     * Registered under "activityLifeState". Only the "onResume" state leads to a refresh. Other
     * states and a null bundle are ignored.
     */
    public IHwActivityNotifierEx activityLifeNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            if (extras == null) {
                return;
            }
            String state = extras.getString("state");
            if (!TextUtils.isEmpty(state) && "onResume".equals(state)) {
                LogUtils.logInfo(TAG, "activity life's resume state happen");
                sendRefreshMessage(isExtendSupport());
            }
        }
    };

    /**
     * ShareStateTask mode 1 carries the full-screen request. secure-state changes use the same
     * task with mode 0. executeSingle is used instead of execute.
     */
    public IHwActivityNotifierEx fullScreenNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            if (extras == null) {
                return;
            }
            boolean isRequestFullScreen = extras.getBoolean("isRequestFullScreen");
            int displayId = extras.getInt("displayId");
            LogUtils.logInfo(TAG,
                    "fullScreenStateNotifier,  " + isRequestFullScreen + " , displayId " + displayId);
            ThreadPoolUtil.InstanceHolder.INSTANCE.executeSingle(new ShareStateTask(SourceShareScreenManager.this, isRequestFullScreen, displayId, 1));
        }
    };

    /**
     * Registered under "holdScreenStateChange". It ignores the extras and always queues
     * ShareScreenTask mode 4.
     */
    public IHwActivityNotifierEx holdScreenNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            LogUtils.logInfo(TAG, "mHoldScreenStateChangeNotifier call");
            ThreadPoolUtil.InstanceHolder.INSTANCE.executeSingle(new ShareScreenTask(SourceShareScreenManager.this, 4));
        }
    };

    /**
     * A null bundle is ignored because handleSecureStateChange reads extras without a check.
     */
    public IHwActivityNotifierEx secureStateNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            if (extras == null) {
                return;
            }
            handleSecureStateChange(SourceShareScreenManager.this, extras);
        }
    };

    public IHwActivityNotifierEx magicAppNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            LogUtils.logInfo(TAG, "receive mMagicAppStateChangeNotifier msg");
            sendRefreshMessage(isExtendSupport());
        }
    };

    public IHwActivityNotifierEx toggleFreeformNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            LogUtils.logInfo(TAG, "receive mToggleFreeFormNotifier msg");
            sendRefreshMessage(isExtendSupport());
        }
    };

    public IHwActivityNotifierEx pipStateNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            LogUtils.logInfo(TAG, "receive mPipStateChangeNotifier msg");
            sendRefreshMessage(isExtendSupport());
        }
    };

    /**
     * Set for the process in onReady. Only a change of window mode causes a refresh. Size and zone
     * changes are only logged.
     */
    public HwMultiWindowEx.StateChangeListener mHwMultiWindowListener = new HwMultiWindowEx.StateChangeListener() {

        @Override
        public void onModeChanged(boolean isFreeform) {
            LogUtils.logInfo(TAG, "onModeChanged");
            sendRefreshMessage(isExtendSupport());
        }

        @Override
        public void onSizeChanged() {
            LogUtils.logInfo(TAG, "onSizeChanged");
        }

        @Override
        public void onZoneChanged() {
            LogUtils.logInfo(TAG, "onZoneChanged");
        }
    };

    /**
     * Registered under "switchToDefaultDisplay". It re-dispatches on subReason to the same
     * handlers as the separate notifiers. A missing subReason becomes "" and falls to the default
     * branch.
     */
    public IHwActivityNotifierEx switchDisplayNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            super.call(extras);
            if (extras == null) {
                LogUtils.logInfo(TAG, "mSwitchToDefaultDisplayNotify extras is null");
                return;
            }
            String subReason = extras.getString("subReason", "");
            LogUtils.logInfo(TAG, "notify reason is switchToDefaultDisplay, subreason is " + subReason);

            switch (subReason) {
                case "displayStacksEmpty":
                    handleVirtualDisplayEmpty(SourceShareScreenManager.this);
                    break;
                case "appSwitch":
                    int displayId = extras.getInt("toDisplayId");
                    String fromPKG = extras.getString("fromPackage", "");
                    String toPKG = extras.getString("toPackage", "");
                    SinkLogHelper.appendAndLog(new StringBuilder().append("appSwitch happened. displayId: ")
                            .append(displayId).append(" form: ").append(fromPKG).append(" to: "), toPKG, TAG);

                    // Unlike appSwitchNotifier, any move to a non-default display queues mode 1
                    // here, with no forbidden-package check and no notifyAppSwitch.
                    if (displayId != -1 && displayId != 0) {
                        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(
                                new ShareScreenTask(SourceShareScreenManager.this, 1));
                    }
                    break;
                case "secureStateChange":
                    handleSecureStateChange(SourceShareScreenManager.this, extras);
                    break;
                default:
                    LogUtils.logInfo(TAG, "mSwitchToDefaultDisplayNotify unknow type");
                    break;
            }
        }
    };

    /**
     * Registered with the application when the command channel is ready and unregistered when it
     * disconnects. On any configuration change it rebuilds the connected notification and
     * refreshes the keep-alive state, but only after init has set context.
     */
    public ComponentCallbacks configCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            LogUtils.logInfo(TAG, "refreshNotification");
            Context currentContext = context;
            if (currentContext != null) {
                NotificationUtils.getInstance(currentContext).showConnectedNotification();
                KeepAliveState.getInstance().refresh();
            }
        }

        @Override
        public void onLowMemory() {
            LogUtils.logInfo(TAG, "onLowMemory");
        }
    };

    /**
     * Tracks the command channel to the paired device. A disconnect may start a reconnect, and a
     * ready channel gets a fresh message server.
     */
    public final HandoffConnMgr.ConnListener screenStateCallback = new HandoffConnMgr.ConnListener() {
        @Override
        public void onCmdChannelDisconnected(HandoffChannel channel) {
            // Cleared first, so a projection success arriving from here on no longer shows the
            // connection capsule.
            handoffConnected.set(false);

            ReconnectionManager reconnectMgr = ReconnectionManager.InstanceHolder.INSTANCE;
            // Three cases: a reconnect already pending only logs; an allowed reconnect reopens the
            // session; otherwise the pair connection state is reset.
            if (reconnectMgr.reconnectPending) {
                LogUtils.logInfo("Handoff-ReconnectionManager", "is reconnecting.");
            } else if (reconnectMgr.shouldRequestReconnection()) {
                // Set before the session is reopened, so a second disconnect during the attempt
                // takes the first branch and does not start another one.
                reconnectMgr.reconnectPending = true;
                HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                // The session is opened again (direction 1, connect) with the last session request.
                ChannelConfig info = pairConnManager.sessionRequest;
                if (info != null) {
                    pairConnManager.createSessionConnect(info.address, info.label, 1);
                }
                LinkStateManager.getInstance().setState(2);
                reconnectMgr.projectionSuccess = false;
                if (reconnectMgr.reconnectHandler != null) {
                    LogUtils.logInfo("Handoff-ReconnectionManager", "sendWaitReopenSessionTimeoutMsg");
                    // Removing message 1 before sending it again keeps one reopen timeout pending,
                    // 15000 ms (15 s) after the latest disconnect.
                    reconnectMgr.reconnectHandler.removeMessages(1);
                    reconnectMgr.reconnectHandler.sendEmptyMessageDelayed(1, 15000L);
                }
            } else {
                HandoffPairConnManager.InstanceHolder.INSTANCE.resetConnectState();
            }

            OneHopApplication.instance.unregisterComponentCallbacks(configCallbacks);

            LogUtils.logInfo(TAG, "onCmdChannelDisconnected ....");
            HandoffBase server = mSourceShareScreenServer;
            // dispatch decides whether the current server owns the disconnected channel. Only then
            // is the share torn down: the capsule stops, message 2 queues the share stop, and the
            // server is stopped and cleared.
            if (server != null && channel != null && server.dispatch(channel.channel)) {
                LogUtils.logInfo(TAG, "onCmdChannelDisconnected stop share screen disconnectDev");
                CapsuleStateManager.getInstance().stop();
                sendDisconnectMessage();
                mSourceShareScreenServer.stop();
                mSourceShareScreenServer = null;
            }
        }

        @Override
        public void onCmdChannelReady(HandoffChannel channel) {
            // Registering here pairs with the unregister on disconnect, so configuration changes
            // refresh the notification only while a channel is up.
            OneHopApplication.instance.registerComponentCallbacks(configCallbacks);
            CommUtils.setSharingState(false);

            // Any earlier server is stopped before a new one is built, so at most one server holds
            // a channel.
            HandoffBase server = mSourceShareScreenServer;
            if (server != null) {
                server.stop();
                LogUtils.logInfo(TAG,
                        "onBuildBusinessChannel mSourceShareScreenServer is " + mSourceShareScreenServer);
                mSourceShareScreenServer = null;
            }
            // Connection type 1 is a PC, which needs no share-screen server. Type 2 is the pad
            // case that updateShareScreenState acts on.
            if (HandoffConnMgr.getInstance().mConnectType == 1) {
                LogUtils.logInfo(TAG, "remote device is PC, no need to start server.");
                return;
            }
            LogUtils.logInfo(TAG, "to build handoff shareScreen channel.");
            // The channel is wrapped into a model transport with the shared creator registry and
            // frame before the server is started on it.
            ModelChannel adaptor = HandoffConnMgr.buildChannelTransport(channel,
                    HandoffCreatorRegistry.INSTANCE, HicomApi.getRegisterFrame());
            (mSourceShareScreenServer = new ShareScreenMessageHandler(adaptor)).start();
            // HandoffManager holds the same server instance as its shareScreenHandler.
            HandoffManager.InstanceHolder.instance.shareScreenHandler = mSourceShareScreenServer;
        }

        // Marks the paired link as up. Event 203 reads the flag before it shows the capsule.
        @Override
        public void onPairAddrChanged(String address) {
            handoffConnected.set(true);
            LogUtils.logInfo(TAG, "onHandoffConnected");
        }
    };

    /**
     * Lets the source connect adapter ask whether a pad device is connected. The answer is
     * deviceConnected, which is set on event 101 and cleared on reset or binder death.
     */
    public HandoffSourceConnectAdapter.BusinessStateCallback mShareInstanse
            = new HandoffSourceConnectAdapter.BusinessStateCallback() {
        @Override
        public boolean isDeviceConnected() {
            return deviceConnected.get();
        }
    };

    /**
     * Forwards power-state changes as message 11: stateType is boxed into obj and eventType goes
     * to arg1. ShareScreenConsumer mode 2 then handles them on the share thread.
     */
    public PowerKit.Sink powerSink = new PowerKit.Sink() {
        @Override
        public void onStateChanged(int stateType, int eventType, int pid, String args, int uid) {
            TextHelper.logDebugFiveParts("stateType:", stateType, ", eventType:", eventType, TAG);
            sendMessageToHandler(SourceShareScreenManager.this, 11, stateType, eventType);
        }
    };

    /**
     * Its Handler is created while the singleton is constructed, so it binds to the Looper of the
     * thread that first calls getInstance. Creating a Handler on a thread without a Looper throws.
     * init registers it for both navigation settings.
     */
    public ContentObserver mNavigationObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // getNavigationState picks which of the two observed settings counts from a system
            // property, so a change to either one re-reads the value that applies.
            navigationMode = getNavigationState(context);
            updateShareScreenState();
        }
    };

    /**
     * Watches the single-hand-mode setting. Any value in it turns extended mode off in
     * isExtendSupport.
     */
    public ContentObserver mHandObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            TextHelper.logDebugStrings("onChange, handMode: ",
                    Settings.Global.getString(context.getContentResolver(), "single_hand_mode"), TAG);
            sendRefreshMessage(isExtendSupport());
        }
    };

    /**
     * Watches the screen reader setting. A value of 1 turns extended mode off in isExtendSupport.
     */
    public ContentObserver mAccessibilityObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            TextHelper.logDebugStringInt("onChange, accessibilityStatus: ",
                    Settings.Secure.getInt(context.getContentResolver(), "accessibility_screenreader_enabled", 0),
                    TAG);
            sendRefreshMessage(isExtendSupport());
        }
    };

    /**
     * Screen on and power-on set screenPowerState to 1 and screen off sets it to 0. User present
     * leaves it unchanged. Every event posts message 10, which only logs the state.
     */
    public final ScreenStatusManager.ScreenStateListener mListener = new ScreenStatusManager.ScreenStateListener() {
        @Override
        public void onScreenPowerChanged() {
            LogUtils.logInfo(TAG, "screenPowerOn...");
            screenPowerState = 1;
            sendMessageWhat(10);
        }

        @Override
        public void onScreenOff() {
            LogUtils.logInfo(TAG, "screenOff...");
            screenPowerState = 0;
            sendMessageWhat(10);
        }

        @Override
        public void onUserPresent() {
            LogUtils.logInfo(TAG, "unLockScreen...");
            sendMessageWhat(10);
        }

        @Override
        public void onScreenOn() {
            LogUtils.logInfo(TAG, "screenOn...");
            screenPowerState = 1;
            sendMessageWhat(10);
        }
    };

    /**
     * Runs when the cast display empties. It reports the front package as moved to display 0,
     * queues ShareScreenTask mode 3, resets the multi-display scaling ratio to 1.0, updates the
     * magic-window status and requests a refresh.
     */
    public static void handleVirtualDisplayEmpty(SourceShareScreenManager manager) {
        LogUtils.logInfo(TAG, "virtual display is empty");
        manager.notifyAppSwitch(FrontPackageUtils.getFrontPackageName(), 0);
        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(manager, 3));
        Settings.Global.putFloat(manager.context.getContentResolver(), "multidisplay_scalingratio", 1.0f);
        PadCommonUtils.updateAppMagicWinStatus(3, 0, 0, 0);
        manager.sendRefreshMessage(manager.isExtendSupport());
    }

    /**
     * The bundle must be non-null. Both callers check this before calling.
     */
    public static void handleSecureStateChange(SourceShareScreenManager manager, Bundle extras) {
        boolean isSecure = extras.getBoolean("isSecure");
        int displayId = extras.getInt("displayId");
        LogUtils.logInfo(TAG, "mSecureStateChangeNotifier,  " + isSecure + " , displayId " + displayId);
        ThreadPoolUtil.InstanceHolder.INSTANCE.executeSingle(new ShareStateTask(manager, isSecure, displayId, 0));
    }

    /**
     * obj and arg1 are set directly, so callers pass a boxed int or a service object as obj. With
     * no handler the message is dropped and only its code is logged.
     */
    public static void sendMessageToHandler(SourceShareScreenManager manager, int msgId, Object obj, int data) {
        Handler handler = manager.handler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = msgId;
            msg.obj = obj;
            msg.arg1 = data;
            manager.handler.sendMessage(msg);
        } else {
            Log.e(TAG, TextHelper.concatStringInt("sendMessageToHandler: obtainMessage get null: msgId ", msgId));
        }
    }

    /**
     * Double-checked creation: a volatile read without the lock, then a second check under the
     * class lock, so only one instance is ever assigned.
     */
    public static SourceShareScreenManager getInstance() {
        if (instance == null) {
            synchronized (SourceShareScreenManager.class) {
                if (instance == null) {
                    instance = new SourceShareScreenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Start-up, once per process (MainService.onCreate, on the main thread, so the observers'
     * handlers get its Looper): keeps the application context, starts the share thread and its
     * handler, and registers the listeners the manager reacts to (command channel to the pad,
     * data path, business state, screen state, fold display mode, settings observers).
     */
    public final synchronized void init(Context appContext) {
        // A null argument, or any call after the first that succeeded, returns without doing
        // anything. This keeps listeners from being registered twice.
        if (context != null || appContext == null) {
            return;
        }
        LogUtils.logInfo(TAG, "init");
        context = appContext.getApplicationContext();
        // The thread must be started before getLooper, which blocks until the thread has prepared
        // its Looper.
        ShareHandlerThread thread = new ShareHandlerThread();
        thread.start();
        ShareHandlerThread.instance = thread;
        // Every message send after this point runs on the share thread, so the consumers in
        // MessageHandler are serialized there.
        handler = new MessageHandler(thread.getLooper());
        // The pad's media manager (media switch, camera and voice moves) works on the same thread,
        // unless a PC's link already set it up (on HandoffThread).
        HandoffManager.InstanceHolder.instance.init(context, thread.getLooper());
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        // Both the command-channel listener and the data-path listener go to the same connection
        // manager. Their callbacks come back through screenStateCallback and
        // ShareScreenRemoteListener.
        connMgr.registerConnListener(screenStateCallback);
        connMgr.registerDataPathListener(new ShareScreenRemoteListener(this));
        HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.addBusinessStateCallback(mShareInstanse);
        ScreenStatusManager.getInstance().addListener(mListener);
        displayModeListener = new DisplayModeListener();
        HwFoldScreenManagerEx.registerFoldDisplayMode(displayModeListener);
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(Settings.Global.getUriFor("navigationbar_is_min"), false, mNavigationObs);
        resolver.registerContentObserver(Settings.Secure.getUriFor("secure_gesture_navigation"), false,
                mNavigationObs);
        resolver.registerContentObserver(Settings.Global.getUriFor("single_hand_mode"), false, mHandObs);
        resolver.registerContentObserver(Settings.Secure.getUriFor("accessibility_screenreader_enabled"), false,
                mAccessibilityObs);
        // Read once now, because the observers only update it on a later change.
        navigationMode = getNavigationState(context);
    }

    /**
     * Message 6: a service of the connected pad came up (event 201). The display service (type 8)
     * is started here, the others by their ServiceStartTask; its start time is the radar start.
     */
    public final void startDisplayService(Object obj) {
        // Events for service types other than 8 are started elsewhere, through ServiceStartTask,
        // so this returns quietly for them and for a non-service obj.
        if (!(obj instanceof DMSDPDeviceService) || ((DMSDPDeviceService) obj).d != 8) {
            return;
        }
        PadAdapter adapter = padAdapter;
        if (adapter == null || connectedDevice == null) {
            Log.e(TAG, "startDisplayService get mPadAdapter or mConnectedDevice null");
            return;
        }
        // Taken before the start call, so radar durations include the time the start took.
        reportTime = SystemClock.elapsedRealtime();
        int result = adapter.startDeviceService((DMSDPDeviceService) obj);
        LogUtils.logInfo(TAG, "startDisplayService result: " + result);
    }

    /**
     * Message 17 (the pad is paired): the DMSDP adapter is fetched ahead of the share start.
     * While it is starting, initSinkMsdpService waits (message 18); PadAdapterListener stores the
     * adapter, clears dmsdpStarting and runs a waiting init at once.
     */
    public final void startDmsdpInAdvance() {
        LogUtils.logInfo(TAG, "startDmsdpInAdvance");
        // Set before initialize, so an initSinkMsdpService that runs meanwhile takes the waiting
        // path instead of starting a second adapter.
        dmsdpStarting.set(true);
        PadAdapter.initialize(context.getApplicationContext(), new PadAdapterListener(this));
    }

    /**
     * Messages 10 (screen power), 15 (security reminder) and 16: the state is kept in the
     * fields; nothing else in the project acts on these messages.
     */
    public final void logStateMessage(Message msg) {
        LogUtils.logInfo(TAG, "state message " + msg.what + ", screenPowerState: " + screenPowerState
                + ", mIsShowSecurity: " + mIsShowSecurity);
    }

    /**
     * Synchronized and idempotent: a second call finds null and returns.
     */
    public final synchronized void closeBulkServer() {
        if (bulkServer == null) {
            return;
        }
        LogUtils.logInfo(TAG, "closeBulkServer");
        bulkServer.stop();
        bulkServer = null;
    }

    /**
     * In pairing mode the given id is ignored. The paired device id is used with two extra
     * properties instead. Otherwise the given id is used, and both kinds use device type 2.
     */
    public final DMSDPDevice createDmsdpDevice(String deviceId) {
        HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        DMSDPDevice device;
        if (handoffPairConnManager.isPairing) {
            LogUtils.logInfo(TAG, "createDmsdpDeviceInstance, support nearby, add properties.");
            device = new DMSDPDevice(handoffPairConnManager.pairedDeviceId, 2);
            device.a(1060, 1000);
            device.a(1070, 2000);
        } else {
            device = new DMSDPDevice(deviceId, 2);
        }
        return device;
    }

    /**
     * Only pad connections (type 2) are refreshed. It sends the extended-mode refresh (message 14)
     * and then message 3, which queues ShareScreenTask mode 3.
     */
    public final void updateShareScreenState() {
        // 仅平板需要刷新
        if (HandoffConnMgr.getInstance().mConnectType != 2) {
            return;
        }
        sendRefreshMessage(isExtendSupport());
        sendMessageWhat(3);
    }

    /**
     * Returns 0 for a null map, a missing key or a non-Integer value. For example, a Long 5 stored
     * under the key also gives 0.
     */
    public final int getIntFromMap(Map<String, Object> params, String key) {
        if (params == null) {
            Log.e(TAG, "map is null");
            return 0;
        }
        return params.get(key) instanceof Integer ? (Integer) params.get(key) : 0;
    }

    /**
     * A null context gives 0. Otherwise the system property decides which setting is read, and a
     * missing setting reads as 0.
     */
    public final int getNavigationState(Context context) {
        if (context == null) {
            Log.e(TAG, "default value 0,no need virtual navigation");
            return 0;
        }

        int navigationState;
        if (SystemPropertiesEx.getBoolean("ro.config.hw_front_fp_navi", false)) {
            navigationState = Settings.Global.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
        } else {
            navigationState = Settings.Secure.getInt(context.getContentResolver(), "secure_gesture_navigation", 0);
        }

        TextHelper.logDebugStringInt("navigationState:", navigationState, TAG);

        return navigationState;
    }

    /**
     * Applies ShareScreenConsumer mode 0 to the current handler, on the calling thread. It does
     * nothing when init has not created the handler yet.
     */
    public final void handleShareScreenStop() {
        LogUtils.logInfo(TAG, "handleShareScreenStop...");
        Optional.ofNullable(handler).ifPresent(new ShareScreenConsumer(this, 0));
    }

    /**
     * Synchronized, so a retry from message 18 and a direct call cannot run this at the same time.
     * Each run starts from a reset state and asks for a fresh adapter.
     */
    public final synchronized void initSinkMsdpService() {
        LogUtils.logInfo(TAG, "initSinkMsdpService...");

        // Removing message 18 before re-sending it keeps a single retry pending, 10 s later. The
        // existing comment on startDmsdpInAdvance describes how the adapter listener runs a
        // waiting init sooner.
        if (dmsdpStarting.get()) {
            // 等待 DMSDP 启动完成后再重试
            LogUtils.logInfo(TAG, "wait dmsdp started");
            handler.removeMessages(18);
            handler.sendEmptyMessageDelayed(18, WAIT_TIME_FOR_SEC);
            return;
        }
        // Clears the previous adapter, device, listeners and services before the new connection,
        // so stale values from an earlier pad cannot leak into it.
        resetConnectState();
        ReconnectionManager.InstanceHolder.INSTANCE.projectionSuccess = false;
        Settings.Global.putFloat(context.getContentResolver(), "multidisplay_scalingratio", 1.0f);
        // 检测服务启动是否超时
        handler.sendEmptyMessageDelayed(13, WAIT_TIME_FOR_SEC);
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("toCallPkg", "com.huawei.dmsdp");
        radarTableManager.advanceStage(6);
        PadAdapter.initialize(context.getApplicationContext(), new PadAdapter.Callback() {
            @Override
            public void onReady(PadAdapter adapter) {
                padAdapter = adapter;
                handler.removeMessages(13);
                LogUtils.logInfo(TAG, "init SinkMsdpService done");

                // The device listener is created even when the adapter is null, and is registered
                // only under the adapter lock with a non-null proxy.
                DeviceServiceListener listener = deviceListener = new DeviceServiceListener();
                if (padAdapter != null) {
                    synchronized (PadAdapter.LOCK) {
                        DmsdpAdapterProxy dmsdpAdapter = PadAdapter.dmsdpAdapter;
                        if (dmsdpAdapter == null) {
                            LogUtils.logError("PadAdapter", "mDMSDPAdapter is null");
                        } else {
                            dmsdpAdapter.registerDeviceListener(3, listener);
                        }
                    }
                }

                // Leaving this labelled block with break connect skips only the connect attempt.
                // The registrations after the block still run.
                connect:
                {
                    // A null adapter is reported as failure 0 and the whole init is started again
                    // by a direct call.
                    if (padAdapter == null) {
                        LogUtils.logInfo(TAG, "mPadAdapter is null");
                        HandoffBdReport.reportConnectionMsdpFail(0);
                        initSinkMsdpService();
                    } else if (serverPort == 0) {
                        LogUtils.logInfo(TAG, "mMsdpSinkServerPort is invalid !");
                        HandoffBdReport.reportConnectionMsdpFail(2);
                        handleShareScreenStop();
                    } else {
                        // The connect device is built from the phone's own Bluetooth address.
                        // Without one, the attempt is reported as failure 1 and the share stops.
                        String sourceDeviceMacddr = CommUtils.getBluetoothAddress().orElse(null);
                        if (sourceDeviceMacddr == null) {
                            LogUtils.logInfo(TAG, "sourceDeviceMacddr is null !");
                            HandoffBdReport.reportConnectionMsdpFail(1);
                            handleShareScreenStop();
                        } else {
                            DMSDPDevice connectDevice = createDmsdpDevice(sourceDeviceMacddr);
                            // The device carries the source address, the data-path address and the
                            // server port for the pad to connect back to.
                            connectDevice.f = sourceAddress;
                            connectDevice.g = HandoffConnMgr.getInstance().mDataPathAddr;
                            connectDevice.h = serverPort;
                            byte[] sessionKey;
                            try {
                                // The session key goes to the device as UTF-8 bytes. If encoding
                                // fails, failure 3 is reported and the connect is skipped.
                                sessionKey = HandoffSecurity.sessionKey.getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, TextHelper.startBuilder(
                                        "SecurityUtils.getSessionKey().getBytes raised UnsupportedEncodingException")
                                        .append(e.getMessage()).toString());
                                HandoffBdReport.getConnectionEntry().failReason = "GetSessionKeyFailed";
                                HandoffBdReport.reportConnectionMsdpFail(3);
                                break connect;
                            }
                            connectDevice.k = sessionKey;
                            LogUtils.logInfo(TAG, "connectDevice-DMSDPDevice:" + connectDevice);
                            synchronized (PadAdapter.LOCK) {
                                DmsdpAdapterProxy dmsdpAdapter = PadAdapter.dmsdpAdapter;
                                if (dmsdpAdapter == null) {
                                    LogUtils.logError("PadAdapter", "mDMSDPAdapter is null");
                                } else {
                                    dmsdpAdapter.connectDevice(3, 2, connectDevice);
                                }
                            }
                            // Stored so that event 201 can match incoming services by device id
                            // against this device.
                            connectedDevice = connectDevice;
                        }
                    }
                }

                HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                AudioDeviceMonitor castAudioManager = handoffManager.callState;
                // The cast audio device callback is registered only once, guarded by its
                // registered flag, and only when both the monitor and its AudioManager exist.
                if (castAudioManager == null) {
                    Log.e("g", "registerWindowsCastAudioManager mWindowsCastAudioManager null error.");
                } else {
                    AudioManager audioManager = castAudioManager.mAudioManager;
                    if (audioManager == null) {
                        Log.e("WindowsCastAudioManager", "registerWindowsCastAudioManager mAudioManager is null.");
                    } else if (!castAudioManager.registered) {
                        castAudioManager.registered = true;
                        audioManager.registerAudioDeviceCallback(castAudioManager, null);
                    }
                }

                if (handoffManager.context == null) {
                    Log.e("g", "registerCameraStateChangeReceiver get mContext null error.");
                } else {
                    LogUtils.logInfo("g", "registerCameraStateChangeReceiver");
                    // The camera-state receiver is registered only while none exists. The
                    // broadcast needs the signature permission, and the rotation starts at -1.
                    if (handoffManager.cameraReceiver != null) {
                        LogUtils.logInfo("g", "camera state change receiver already registered");
                    } else {
                        IntentFilter cameraFilter = new IntentFilter();
                        cameraFilter.addAction("huawei.media.CAMERA_STATE_CHANGED_ACTION");
                        HandoffManager.CameraStatusReceiver cameraReceiver =
                                handoffManager.cameraReceiver = handoffManager.new CameraStatusReceiver();
                        handoffManager.context.registerReceiver(cameraReceiver, cameraFilter,
                                "huawei.android.permission.HW_SIGNATURE_OR_SYSTEM", null);
                        handoffManager.setCameraRotation(-1);
                    }
                }

                // The ten activity notifiers stay registered once mRegistered is set, so later
                // connections reuse them.
                if (!mRegistered) {
                    ActivityManagerEx.registerHwActivityNotifier(displayStacksEmptyNotifier, "displayStacksEmpty");
                    ActivityManagerEx.registerHwActivityNotifier(appSwitchNotifier, "appSwitch");
                    ActivityManagerEx.registerHwActivityNotifier(activityLifeNotifier, "activityLifeState");
                    ActivityManagerEx.registerHwActivityNotifier(fullScreenNotifier, "fullScreenStateChange");
                    ActivityManagerEx.registerHwActivityNotifier(holdScreenNotifier, "holdScreenStateChange");
                    ActivityManagerEx.registerHwActivityNotifier(secureStateNotifier, "secureStateChange");
                    ActivityManagerEx.registerHwActivityNotifier(magicAppNotifier, "magicAppStateChange");
                    ActivityManagerEx.registerHwActivityNotifier(toggleFreeformNotifier, "toggleFreeform");
                    ActivityManagerEx.registerHwActivityNotifier(pipStateNotifier, "pipStateChange");
                    ActivityManagerEx.registerHwActivityNotifier(switchDisplayNotifier, "switchToDefaultDisplay");
                    mRegistered = true;
                }

                // The reminder state starts hidden for each connection until the receiver reports
                // a state.
                mIsShowSecurity = false;
                IntentFilter reminderFilter = new IntentFilter();
                reminderFilter.addAction("com.huawei.action.hwmultidisplay.REMINDER_VIEW_STATE_CHANGED");
                ReminderReceiver reminderReceiver = mReminderReceiver = new ReminderReceiver();
                context.registerReceiver(reminderReceiver, reminderFilter,
                        "com.huawei.permission.hwmultidisplay.RECEIVE_REMINDER_VIEW_STATE", null);

                HandoffManager.HandoffHandler handoffHandler = handoffManager.handler;
                if (handoffHandler == null) {
                    Log.e("g", "registerAudioPlaybackListener get mHandler null error.");
                } else {
                    // A new VoIP manager is built on every onReady. Its audio-mode callback is
                    // registered only when it has both an AudioManager and an executor.
                    SinkVoipCallManager voipCallManager = new SinkVoipCallManager(handoffManager, handoffHandler);
                    handoffManager.voipCallManager = voipCallManager;
                    LogUtils.logInfo("Handoff-VoipCallManager", "registerAudioPlaybackListener");
                    if (voipCallManager.audioManager != null && voipCallManager.executor != null) {
                        if (!voipCallManager.registered) {
                            voipCallManager.audioManager.registerAudioModeCallback(voipCallManager.executor,
                                    voipCallManager.modeListener);
                            voipCallManager.registered = true;
                            LogUtils.logInfo("Handoff-VoipCallManager", "registerAudioModeCallback success.");
                        } else {
                            LogUtils.logInfo("Handoff-VoipCallManager", "Already registered AudioModeCallback.");
                        }
                    } else {
                        Log.e("Handoff-VoipCallManager", "registerAudioModeCallback fail.");
                    }
                }

                // Installs the HandoffManager listener and the multi-window listener, switches
                // media to the source, shows the connected notification and sends the voice
                // switch.
                handoffManager.listener = new DispatchCallback(SourceShareScreenManager.this, 9);
                HwMultiWindowEx.setStateChangeListener(mHwMultiWindowListener);
                NotificationUtils.getInstance(handoffManager.context).setMediaSwitchToSource(true);
                NotificationUtils.getInstance(handoffManager.context).showConnectedNotification();
                HandoffCallManager.getInstance().sendSwitchVoice(1, 0);

                dataListener = new MsdpDataListener(SourceShareScreenManager.this);
                // Data listeners are registered against the pad's Bluetooth address, for data
                // types 8 and 11. If the address is missing, nothing is registered.
                String btDeviceId = HandoffConnMgr.getInstance().mConnectedBtAddress;
                if (btDeviceId == null) {
                    LogUtils.logInfo(TAG, "pad btAddress is null");
                } else {
                    DMSDPDevice registerDevice = createDmsdpDevice(btDeviceId);
                    LogUtils.logInfo(TAG, "registerDataListener-DMSDPDevice:" + registerDevice);
                    PadAdapter currentAdapter = padAdapter;
                    if (currentAdapter != null) {
                        currentAdapter.registerDataListener(registerDevice, 8, dataListener);
                        padAdapter.registerDataListener(registerDevice, 11, dataListener);
                    }
                }
            }

            // When the adapter's binder dies, the device counts as disconnected and the share
            // stops.
            @Override
            public void onBinderDied() {
                deviceConnected.set(false);
                handleShareScreenStop();
            }
        });
    }

    /**
     * Both conditions are needed: dual display must be available and the fold display mode must be
     * 3.
     */
    public final boolean isDualDisplayFoldState() {
        boolean isDualDisplayFoldState = isDualDisplayAvailable && HwFoldScreenManagerEx.getDisplayMode() == 3;
        SinkLogHelper.logStringAndFlag("isDualDisplayFoldState :", isDualDisplayFoldState, TAG);
        return isDualDisplayFoldState;
    }

    /**
     * Returns false when single-hand mode has any value, the screen reader is on, the device is
     * dual-display folded, pad cast max size is disabled, or the security reminder shows.
     * Otherwise it returns true unless the front package is forbidden. For example, with no hand
     * mode, reader 0, max size enabled and "com.android.settings" in front, it returns true.
     * MessageHandler turns true into ShareScreenTask mode 2 and false into mode 1.
     */
    public final boolean isExtendSupport() {
        String handMode = Settings.Global.getString(context.getContentResolver(), "single_hand_mode");
        ContentResolver contentResolver = context.getContentResolver();
        boolean enableExtend = false;
        int accessibilityStatus = Settings.Secure.getInt(contentResolver, "accessibility_screenreader_enabled", 0);

        if (!TextUtils.isEmpty(handMode) || accessibilityStatus == 1 || isDualDisplayFoldState()) {
            LogUtils.logInfo(TAG, "isExtendSupport, handMode: " + handMode
                    + ",accessibilityStatus: " + accessibilityStatus);
        } else {
            boolean isPadCastMaxSizeEnable = ActivityManagerEx.isPadCastMaxSizeEnable();
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("isExtendSupport, isPadCastMaxSizeEnable: ")
                    .append(isPadCastMaxSizeEnable).append(", mIsShowSecurity: "), mIsShowSecurity, TAG);
            if (isPadCastMaxSizeEnable && !mIsShowSecurity) {
                String topPkgName = FrontPackageUtils.getFrontPackageName();
                boolean isForbiddenFullscreen = isForbiddenFullscreen(topPkgName);
                if (isForbiddenFullscreen) {
                    TextHelper.logDebugStrings("isExtendSupport, isForbiddenFullscreen: ", topPkgName, TAG);
                }
                enableExtend = !isForbiddenFullscreen;
            }
        }

        return enableExtend;
    }

    /**
     * Empty or null names are never forbidden. The match against forbiddenFullscreenPackages is
     * exact and case-sensitive.
     */
    public final boolean isForbiddenFullscreen(String topPkgName) {
        if (TextUtils.isEmpty(topPkgName)) {
            return false;
        }

        for (String packageName : forbiddenFullscreenPackages) {
            if (packageName.equals(topPkgName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports event 1 with the pad's Bluetooth address to the state machine, at most once per
     * connection and only with an adapter present.
     */
    public final void requestStartChannel() {
        if (padAdapter == null || channelRequested) {
            return;
        }
        channelRequested = true;
        GarnetorDeviceStateMachine.getInstance(context).reportEvent(1, HandoffConnMgr.getInstance().mConnectedBtAddress);
    }

    /**
     * Landscape swaps the real metrics, so the stored width is always the portrait width. For
     * example, landscape metrics of 2400x1080 give screenWidth 1080 and screenHeight 2400. An
     * undefined orientation keeps the previous values.
     */
    public final void updateSourceDeviceScreen() {
        DisplayMetrics metric = new DisplayMetrics();

        Object service = context.getSystemService(Context.WINDOW_SERVICE);
        if (service instanceof WindowManager) {
            ((WindowManager) service).getDefaultDisplay().getRealMetrics(metric);

            int ori = context.getResources().getConfiguration().orientation;

            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = metric.heightPixels;
                screenHeight = metric.widthPixels;
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                screenWidth = metric.widthPixels;
                screenHeight = metric.heightPixels;
            } else {
                Log.e(TAG, "getSourceDeviceScreen ori is invalid !");
            }

            // On foldables without dual display, a positive default pair for display mode 1, 2, 3
            // or 7 replaces the measured size. Other modes keep the measured size.
            if (HwFoldScreenManagerEx.isFoldable() && !isDualDisplayAvailable) {
                int displayMode = HwFoldScreenManagerEx.getDisplayMode();
                TextHelper.logDebugStringInt("updateFoldableScreenSize :", displayMode, TAG);
                switch (displayMode) {
                    case 1:
                        if (foldDefaultWitth1 > 0 && foldDefaultHeight1 > 0) {
                            screenWidth = foldDefaultWitth1;
                            screenHeight = foldDefaultHeight1;
                        }
                        break;
                    case 2:
                        if (foldDefaultWitth2 > 0 && foldDefaultHeight2 > 0) {
                            screenWidth = foldDefaultWitth2;
                            screenHeight = foldDefaultHeight2;
                        }
                        break;
                    case 3:
                        if (foldDefaultWitth3 > 0 && foldDefaultHeight3 > 0) {
                            screenWidth = foldDefaultWitth3;
                            screenHeight = foldDefaultHeight3;
                        }
                        break;
                    case 7:
                        if (foldDefaultWitth7 > 0 && foldDefaultHeight7 > 0) {
                            screenWidth = foldDefaultWitth7;
                            screenHeight = foldDefaultHeight7;
                        }
                        break;
                    default:
                        // do nothing.
                }
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("getSourceDeviceScreen width:")
                    .append(screenWidth).append("height:"), screenHeight, TAG);
            return;
        }
        Log.e(TAG, "getSourceDeviceScreen wm is null !");
    }

    /**
     * The message 13 timeout path. It releases the adapter and then clears the whole connection
     * state.
     */
    public final void releaseMsdp() {
        Log.e(TAG, "release MSDP MESSAGE_MSDP_TIME_OUT");
        PadAdapter.release();
        resetConnectState();
        ReconnectionManager.InstanceHolder.INSTANCE.projectionSuccess = false;
    }

    /**
     * Stops the drag channel, clears listeners, device, adapter, flags and services, resets
     * HandoffManager and cancels every notification. A following initSinkMsdpService starts from
     * here.
     */
    public final void resetConnectState() {
        stopDragCmdServer();
        deviceListener = null;
        dataListener = null;
        connectedDevice = null;
        padAdapter = null;

        channelRequested = false;
        deviceConnected.set(false);
        dmsdpStarting.set(false);

        HandoffManager.InstanceHolder.instance.reset();
        deviceServices.clear();
        NotificationUtils.getInstance(context).cancelAll();
        isMsdpProjectionSuccess = false;
        LogUtils.logInfo(TAG, "resetConnectState end.");
    }

    /**
     * AppSwitchTask mode 3 runs on the pool, so the caller, often a binder callback, is not
     * blocked.
     */
    public final void notifyAppSwitch(String pkgName, int displayId) {
        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new AppSwitchTask(this, pkgName, displayId, 3));
    }

    public final void sendMessageWhat(int msg) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.obtainMessage(msg).sendToTarget();
        } else {
            Log.e(TAG, TextHelper.concatStringInt("mHandler is null ", msg));
        }
    }

    public final void sendMessageWithArg(int what, String obj, int arg1) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Message msg = currentHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        } else {
            Log.e(TAG, TextHelper.concatStringInt("sendMessageToHandler: obtainMessage get null: msgId ", what));
        }
    }

    /**
     * obj should be the Boolean from isExtendSupport. Boolean.TRUE leads to ShareScreenTask mode
     * 2, and anything else, null included, leads to mode 1.
     */
    public final void sendRefreshMessage(Object obj) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Message msg = currentHandler.obtainMessage();
            msg.what = 14;
            msg.obj = obj;
            handler.sendMessage(msg);
        } else {
            Log.e(TAG, "sendMessageToHandler: obtainMessage get null: msgId 14");
        }
    }

    /**
     * Null models and a missing server are logged and dropped, so callers need not check whether
     * the command channel is up.
     */
    public final void sendModelToServer(TlvItem model) {
        if (model == null) {
            Log.e(TAG, "model is null");
            return;
        }
        HandoffBase server = mSourceShareScreenServer;
        if (server == null) {
            Log.e(TAG, "mSourceShareScreenServer is null");
            return;
        }
        server.sendResponse(model);
    }

    /**
     * Only one drag transport is stopped: the pairing-mode server when it exists, otherwise the
     * socket-mode TransferServer.
     */
    public final void stopDragCmdServer() {
        if (mDragCmdServer != null) {
            LogUtils.logInfo(TAG, "stopDragCmdChannel start.");
            mDragCmdServer.stop();
            mDragCmdServer = null;
            LogUtils.logInfo(TAG, "stopDragCmdChannel end.");
        } else {
            TransferServer.InstanceHolder.INSTANCE.stopServer();
        }
    }

    /**
     * Records a DMSDP error in the radar table with the time since startTime, and closes the
     * stage as failed.
     */
    public final void reportErrorToRadar(int errorCode, long startTime) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("errorCode", errorCode);
        radarTableManager.putField("duration", SystemClock.elapsedRealtime() - startTime);
        radarTableManager.reportStageResult(7, 2);
    }

    /**
     * A context on the phone's own default display, so a view added there redraws the phone
     * screen rather than the cast display. Null when the display cannot be found.
     */
    public static Context getPrimaryContext(Context context) {
        if (context == null) {
            return null;
        }
        android.hardware.display.DisplayManager displayManager =
                context.getSystemService(android.hardware.display.DisplayManager.class);
        android.view.Display display = displayManager == null ? null
                : displayManager.getDisplay(android.view.Display.DEFAULT_DISPLAY);
        return display == null ? null : context.createDisplayContext(display);
    }

    /**
     * Message 2 runs handleShareScreenStop on the share thread, not on the caller's thread.
     */
    public final void sendDisconnectMessage() {
        sendMessageWithArg(2, null, 0);
    }

    /**
     * Registered on each onReady with the multi-display permission. It updates mIsShowSecurity and
     * re-evaluates extended mode.
     */
    public final class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            int state = intent.getIntExtra("state", 0);

            TextHelper.logDebugStringInt("SecurityReminderReceiver, onReceive(), state: ", state, TAG);
            // Only 1 means shown. A missing extra reads as 0, and any other value also counts as
            // not shown.
            mIsShowSecurity = state == 1; // 1代表显示，0代表退出
            sendMessageWhat(15);
            sendRefreshMessage(isExtendSupport());
        }
    }

    /**
     * <pre>处理各种消息类型的Handler</pre>
     */
    public final class MessageHandler extends Handler {
        /**
         * Maps message codes to their actions. Codes 1, 3, 4, 5 and 14 queue share-screen work, 6
         * and 7 start services or update the camera, and 10, 15 and 16 only log. Codes with no
         * entry, such as 8, 9 and 12, are logged as unknown.
         */
        public Map<Integer, Consumer<Message>> consumerMap = Collections.unmodifiableMap(
                new HashMap<Integer, Consumer<Message>>() {
                    {
                        put(1, new ShareScreenConsumer(SourceShareScreenManager.this, 1));
                        put(2, msg -> handleShareScreenStop());
                        put(3, msg -> ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(SourceShareScreenManager.this, 3)));
                        put(4, msg -> ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(SourceShareScreenManager.this, 4)));
                        put(5, msg -> ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(SourceShareScreenManager.this, 5)));
                        put(6, msg -> startDisplayService(msg.obj));
                        put(7, msg -> HandoffManager.InstanceHolder.instance.onCameraStateChanged(msg.arg1));
                        put(10, msg -> logStateMessage(msg));
                        put(14, msg -> ThreadPoolUtil.InstanceHolder.INSTANCE.execute(
                                new ShareScreenTask(SourceShareScreenManager.this, Boolean.TRUE.equals(msg.obj) ? 2 : 1)));
                        put(11, new ShareScreenConsumer(SourceShareScreenManager.this, 2));
                        put(13, msg -> releaseMsdp());
                        put(15, msg -> logStateMessage(msg));
                        put(16, msg -> logStateMessage(msg));
                        put(17, msg -> startDmsdpInAdvance());
                        put(18, msg -> initSinkMsdpService());
                    }
                });

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message runs its consumer on the share thread. Long work such as
            // ShareScreenTask is passed on to the pool, so the queue keeps moving.
            if (msg != null && handler != null) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HandoffSourceShareMgrHandler msg.what:"),
                        msg.what, TAG);
                Consumer<Message> consumer = consumerMap.get(msg.what);
                if (consumer != null) {
                    consumer.accept(msg);
                } else {
                    TextHelper.logWarnBuilderInt(TextHelper.startBuilder("Unknown Message "), msg.what, TAG);
                }
                return;
            }
            Log.w(TAG, "msg or mHandler is null");
        }
    }

    /**
     * init starts one thread and stores it in the static instance field.
     */
    public static final class ShareHandlerThread extends HandlerThread {
        public static ShareHandlerThread instance;

        public ShareHandlerThread() {
            super(SHARE_THREAD_NAME);
        }
    }

    public final class DisplayModeListener implements HwFoldScreenManagerEx.FoldDisplayModeListener {

        @Override
        public void onScreenDisplayModeChange(int displayMode) {
            TextHelper.logDebugStringInt("onScreenDisplayModeChange displayMode: ", displayMode, TAG);

            // Modes of zero or below are rejected before any refresh is sent.
            if (displayMode <= 0) {
                Log.e(TAG, "invalid input: displayMode is negative");
                return;
            }
            // 双屏折叠状态下，将应用移回默认屏
            if (isDualDisplayFoldState()) {
                LogUtils.logInfo(TAG, "dualDisplayFoldDevice move to default display when fold in virtual");
                // When folded on a dual-display device, the pad gets an order with switchType 1
                // and the padCast virtual display id, to move the app back.
                int virtualDisplayId = ActivityManagerEx.getVirtualDisplayId("padCast");
                AppSwitchOrderMessage orderMessage = new AppSwitchOrderMessage();
                orderMessage.switchType = 1;
                orderMessage.displayId = virtualDisplayId;
                sendModelToServer(orderMessage);
            }
            // Modes 3 and 4 force extended mode off, which means ShareScreenTask mode 1. Other
            // modes re-check isExtendSupport. Both are followed by message 3.
            if (displayMode != 3 && displayMode != 4) {
                sendRefreshMessage(isExtendSupport());
            } else {
                sendRefreshMessage(Boolean.FALSE);
            }
            sendMessageWhat(3);
        }
    }

    /**
     * Handles DMSDP service and device events on the adapter's callback thread, turning them into
     * share-thread messages, pool tasks and radar reports.
     */
    public final class DeviceServiceListener implements DeviceEventListener {
        @Override
        public void onServiceEvent(DMSDPDeviceService service, int eventCode, Map<String, Object> param) {
            if (service == null) {
                return;
            }

            LogUtils.logInfo(TAG, String.format(Locale.ENGLISH,
                    "receive dev type:%d action:%d", service.d, eventCode));

            // Event 201 means a service came up. Only a service from the connected device, matched
            // by id ignoring case, is stored, copied to HandoffManager and posted as message 6.
            if (eventCode == 201) {
                DMSDPDevice device = connectedDevice;
                if (device == null) {
                    LogUtils.logInfo(TAG, "device is null");
                } else if (!service.a.equalsIgnoreCase(device.a)) {
                    LogUtils.logInfo(TAG, "device id is not same");
                } else {
                    deviceServices.put(service.c, service);
                    HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                    handoffManager.padAdapter = padAdapter;
                    handoffManager.connectedDevice = connectedDevice;
                    handoffManager.deviceServices.putAll(deviceServices);
                    sendMessageToHandler(SourceShareScreenManager.this, 6, service, 0);
                }

                // Apart from the id check above, types 2 and 4 are scheduled as ServiceStartTask
                // modes 0 and 1, waiting on the DMSDP service start node. Types 256 and 512 get
                // modes 2 and 3 and wait on the virtual modem node. Other types are not scheduled.
                HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                int deviceType = service.d;
                if (deviceType == 2) {
                    BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new ServiceStartTask(handoffManager, service, 0),
                            new ArrayList<>(Collections.singletonList(
                                    SuspendTaskObject.TaskNode.START_DMSDP_DEVICE_SERVICE)));
                } else if (deviceType == 4) {
                    BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new ServiceStartTask(handoffManager, service, 1),
                            new ArrayList<>(Collections.singletonList(
                                    SuspendTaskObject.TaskNode.START_DMSDP_DEVICE_SERVICE)));
                } else if (deviceType == 256) {
                    BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new ServiceStartTask(handoffManager, service, 2),
                            new ArrayList<>(Collections.singletonList(
                                    SuspendTaskObject.TaskNode.START_VIRMODEM_DEVICE_SERVICE)));
                } else if (deviceType == 512) {
                    BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(new ServiceStartTask(handoffManager, service, 3),
                            new ArrayList<>(Collections.singletonList(
                                    SuspendTaskObject.TaskNode.START_VIRMODEM_DEVICE_SERVICE)));
                }
            }
            // Event 405, per its log a thermal warning, is handled once. After a projection
            // success it reports an error code with offset -151 to radar, then disconnects the
            // pair device.
            if (eventCode == 405) {
                if (thermalWarned) {
                    LogUtils.logInfo(TAG, "thermal warning processed!");
                } else {
                    thermalWarned = true;

                    LogUtils.logInfo(TAG, "process thermal warning...");

                    LogUtils.logInfo(TAG, "reportDisconnectToRadar...");

                    if (!isMsdpProjectionSuccess) {
                        LogUtils.logInfo(TAG, "isProjectionSuccess is true");
                    } else {
                        int errorCode = PadCommonUtils.getErrorCodeWithOffset(
                                HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 15, -151);
                        reportErrorToRadar(errorCode, reportTime);
                    }

                    HandoffPairConnManager.InstanceHolder.INSTANCE.disconnectPairDevice();
                }
            }
            // Event 406, logged as poor macroblocks, reports offset -152 to radar, but only after
            // a projection success. It does not disconnect.
            if (eventCode == 406) {
                LogUtils.logInfo(TAG, "reportMacroblockPoorToRadar...");
                if (!isMsdpProjectionSuccess) {
                    LogUtils.logInfo(TAG, "isProjectionSuccess is true");
                } else {
                    int errorCode = PadCommonUtils.getErrorCodeWithOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 15, -152);
                    reportErrorToRadar(errorCode, reportTime);
                }
            }

            if (service.d == 8) {
                // A display-service 204 event before projection success requests the channel, but
                // only when the retry priority is -1 or 1.
                if (eventCode == 204) {
                    if (!isMsdpProjectionSuccess) {
                        int retryState = RetryState.RetryStateHolder.INSTANCE.priority;
                        if (retryState == -1 || retryState == 1) {
                            requestStartChannel();
                        }
                    }
                } else if (eventCode == 203) {
                    LogUtils.logInfo(TAG, "onProjectionSuccess");
                    // The capsule shows only on the first success while the pair link is up. The
                    // notification is rebuilt under the keep-alive lock, and an update alarm is
                    // set 3600000 ms (one hour) ahead on the elapsed clock.
                    if (!isMsdpProjectionSuccess && handoffConnected.get()) {
                        CapsuleStateManager capsuleStateManager = CapsuleStateManager.getInstance();
                        LogUtils.logInfo("Handoff-PhonePadControlPanelManager", "sendBroadcastShowCapsule when connect");
                        capsuleStateManager.isConnected = true;
                        KeepAliveState keepAliveState = KeepAliveState.getInstance();
                        synchronized (keepAliveState) {
                            LogUtils.logInfo("Handoff-PhonePadCapsuleManager", "popLiveNotification");
                            NotificationManager notificationManager = keepAliveState.getNotificationManager();
                            if (notificationManager == null) {
                                Log.e("Handoff-PhonePadCapsuleManager", "notificaitonManager is null");
                            } else {
                                BusinessParallelManager.InstanceHolder.INSTANCE.clearTaskNodeStates(new ArrayList<>(Arrays.asList(
                                        SuspendTaskObject.TaskNode.START_FOREGROUND_CAPSULE)));
                                notificationManager.cancel(19088758);
                                notificationManager.createNotificationChannel(new NotificationChannel(
                                        "live_collaboration_notification_channel",
                                        "live_collaboration_notification", 2));
                                keepAliveState.showNotification(
                                        keepAliveState.buildNotification(keepAliveState.createBuilder(0, 1, true)));
                                keepAliveState.isShowing = true;
                                LogUtils.logInfo("Handoff-PhonePadCapsuleManager", "startTimeSchedule");
                                AlarmManager alarmManager;
                                if (keepAliveState.capsuleUpdateListener != null
                                        && (alarmManager = keepAliveState.alarmManager) != null) {
                                    alarmManager.setExact(2, SystemClock.elapsedRealtime() + 3600000L, null,
                                            keepAliveState.capsuleUpdateListener, null);
                                } else {
                                    Log.e("Handoff-PhonePadCapsuleManager",
                                            "capsuleUpdateListener or mAlarmManager is null");
                                }
                            }
                        }
                    }

                    // 无悬浮窗权限时通过 Activity 刷新手机画面
                    Context currentContext = context;
                    // Without overlay permission the phone screen is refreshed through
                    // RefreshActivity. Otherwise a zero-size overlay view is added to the default
                    // display and removed again. Any window error there is only logged.
                    if (currentContext != null && !Settings.canDrawOverlays(currentContext)) {
                        Intent intent = new Intent();
                        intent.setClass(context, RefreshActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PadCommonUtils.startActivitySafely(context, intent);
                    } else {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.type = 2038;
                        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                        layoutParams.flags = 40;
                        layoutParams.x = 0;
                        layoutParams.y = 0;
                        layoutParams.width = 0;
                        layoutParams.height = 0;

                        try {
                            Context primaryContext = getPrimaryContext(context);
                            if (primaryContext != null) {
                                ViewManager wm = (ViewManager) primaryContext.getSystemService(Context.WINDOW_SERVICE);
                                if (wm != null) {
                                    LogUtils.logInfo(TAG, "refreshPhoneView");
                                    View view = new View(primaryContext);
                                    wm.addView(view, layoutParams);
                                    view.postInvalidate();
                                    wm.removeView(view);
                                }
                            }
                        } catch (
                                WindowManager.BadTokenException
                                | IllegalArgumentException
                                | IllegalStateException
                                | SecurityException
                                | WindowManager.InvalidDisplayException ee) {
                            Log.e(TAG, "refreshPhoneView exception!");
                        }
                    }
                    // One-time setup on the first success: it starts co-auth pairing on its
                    // handler, registers the audio priority monitor, releases waiting virtual
                    // modem tasks, runs the pending runnables and registers the battery receiver.
                    if (isMsdpProjectionSuccess) {
                        LogUtils.logInfo(TAG, "isProjectionSuccess is true");
                    } else {
                        isMsdpProjectionSuccess = true;
                        CoAuthManager coAuthManager = CoAuthManager.SingletonHolder.INSTANCE;
                        Handler coAuthHandler = coAuthManager.handler;
                        if (coAuthHandler != null) {
                            coAuthHandler.post(() -> CoAuthManager.createCoAuthPairGroup(coAuthManager));
                        }
                        HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                        AudioDevicePriorityMonitor priorityMonitor = new AudioDevicePriorityMonitor();
                        handoffManager.audioStateMonitor = priorityMonitor;
                        DispatchCallback priorityCallback = new DispatchCallback(handoffManager, 5);
                        AudioManagerEx.registerAudioDevicesCallback(priorityMonitor.audioDevicesCallback);
                        LogUtils.logInfo("Handoff-AudioDevicePriorityMonitor", "AudioDevicePriorityMonitor success.");
                        LogUtils.logInfo("Handoff-AudioDevicePriorityMonitor", "registerAudioDeviceCallback");
                        priorityMonitor.callback = priorityCallback;
                        // Marking the virtual modem node done lets the queued type 256 and 512
                        // start tasks run, but only when HandoffManager has an adapter and a
                        // device.
                        if (handoffManager.padAdapter != null && handoffManager.connectedDevice != null) {
                            BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(
                                    SuspendTaskObject.TaskNode.START_VIRMODEM_DEVICE_SERVICE, true);
                        } else {
                            Log.e("g", "startVirModemDeviceService get mPadAdapter or mConnectedDevice");
                        }
                        synchronized (mPendingRunnables) {
                            mPendingRunnables.forEach(Runnable::run);
                        }

                        if (mBatteryInfoReceiver == null) {
                            BatteryInfoMonitor batteryInfoMonitor = new BatteryInfoMonitor(handler);
                            mBatteryInfoReceiver = batteryInfoMonitor;
                            Context receiverContext = context;
                            if (receiverContext == null) {
                                Log.e("Handoff-BatteryInfoReceiver", "registerBatteryReceiver context is null");
                            } else {
                                LogUtils.logInfo("Handoff-BatteryInfoReceiver", "registerBatteryReceiver.");
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("android.intent.action.BATTERY_CHANGED");
                                receiverContext.registerReceiver(
                                        batteryInfoMonitor.receiver = batteryInfoMonitor.new BatteryInfoReceiver(),
                                        filter);
                            }
                        }
                    }
                    // Records the business stage and its start time, then reports the connection
                    // as a success.
                    if (!connectionReported.get()) {
                        HandoffBdReport.getConnectionEntry().bizStage = 1;
                        HandoffBdReport.getConnectionEntry().bizStartTime = System.currentTimeMillis();
                        HandoffBdReport.reportConnectionSuccess();
                    }
                } else {
                    LogUtils.logInfo(TAG, "current state no need process");
                }
            }

            // For types 2 and 4, or types that HandoffManager accepts, event 204 updates the media
            // buttons to (0, 0) and 205 to (1, 0). Other events only log.
            HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
            int deviceType = service.d;
            if (deviceType == 4 || deviceType == 2 || handoffManager.isInCallUiEnabledAndDeviceEnable(service)) {
                if (eventCode == 204) {
                    handoffManager.updateBothMediaButtons(0, 0);
                } else if (eventCode == 205) {
                    handoffManager.updateBothMediaButtons(1, 0);
                } else {
                    LogUtils.logInfo("g", "DMSDPDeviceService Other States");
                }
            }
            // Every type 4 event goes to message 7, with the event code as arg1, for
            // HandoffManager.onCameraStateChanged.
            if (service.d == 4) {
                sendMessageToHandler(SourceShareScreenManager.this, 7, service, eventCode);
            }
        }

        @Override
        public void onDeviceChange(DMSDPDevice device, int eventCode, Map<String, Object> exMap) {
            // Event 101 is a device connect, 102 queues message 5, and 103 reports an error. Other
            // codes are only logged.
            switch (eventCode) {
                case 101:
                    if (device != null) {
                        LogUtils.logInfo(TAG, "a device is connected");

                        // 记录设备连接时间
                        HandoffBdReport.getConnectionEntry().deviceConnectTime = System.currentTimeMillis();
                        // The connected device and flag are set before message 4 and before the
                        // drag setup, so both can see the connected state.
                        connectedDevice = device;
                        deviceConnected.set(true);

                        remoteAddress = HandoffConnMgr.getInstance().mConnectedBtAddress;
                        sendMessageWithArg(4, null, 0);
                        // 连接前先将内存数据清空。
                        DragFileManager.sessionTransfer = null;
                        DragFileManager.deviceId = null;
                        DragFileManager.init();

                        HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                        // Pairing mode uses a DragCmdServer on the default channel and queues
                        // ShareScreenTask mode 7. It leaves the switch before the socket-mode
                        // setup.
                        if (handoffPairConnManager.isPairing) {
                            LogUtils.logInfo(TAG, "in syratec session mode");
                            mDragCmdServer = new DragCmdServer(handoffPairConnManager.pairedDeviceId,
                                    ChannelType.DEFAULT_CHANNEL);
                            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(
                                    new ShareScreenTask(SourceShareScreenManager.this, 7));
                            mDragCmdServer.start(new FileMsgChannelCallback());
                            break;
                        }
                        LogUtils.logInfo(TAG, "in socket mode");
                        TransferServer transferServer = TransferServer.InstanceHolder.INSTANCE;
                        CharSecretHolder dragSvrSocketInfo = (CharSecretHolder) transferServer
                                .queryDragServerInfo(HandoffConnMgr.getInstance().mDataPathAddr).orElse(null);
                        // Socket mode needs both the share server and drag server info for the
                        // data-path address. The pad is told the server address and port,
                        // TransferServer starts, and with a data-path IP ShareScreenTask mode 0 is
                        // queued.
                        if (mSourceShareScreenServer != null && dragSvrSocketInfo != null) {
                            ThreadPoolUtil threadPool = ThreadPoolUtil.InstanceHolder.INSTANCE;
                            // The pad connects its TransferClient to this server: tag 769 with the
                            // server address as title, its port as rank and socket mode (score 0).
                            final CharSecretHolder serverInfo = dragSvrSocketInfo;
                            threadPool.execute(() -> {
                                SummaryMessage model = new SummaryMessage();
                                model.title = serverInfo.getSecret();
                                model.rank = serverInfo.length;
                                model.score = 0;
                                sendModelToServer(model);
                            });
                            transferServer.startServer(dragSvrSocketInfo.serverSocket);
                            String dataPathIp = HandoffConnMgr.getInstance().mDataPathAddr;
                            LogUtils.logInfo(TAG, "buildBulkChannelRequest");
                            if (dataPathIp == null) {
                                Log.e(TAG, "buildBulkChannelRequest ServerIp is null");
                                break;
                            }
                            threadPool.execute(new ShareScreenTask(SourceShareScreenManager.this, 0));
                            break;
                        }
                        Log.e(TAG, "mHandoffShareScreenServer, dragSvrSocketInfo is null");
                    }
                    break;
                case 102:
                    sendMessageWithArg(5, null, 0);
                    break;
                case 103: {
                    // The detail key depends on errorCode: -112 reads connectError, -111 and -110
                    // read socketError, and -109 and -108 read syratecError. For example, -110
                    // with socketError 7 sends an error report with type 2 and code 7. An unknown
                    // errorCode sends code 0.
                    int errorCode = getIntFromMap(exMap, "errorCode");
                    TextHelper.logDebugStringInt("getDmsdpErrorCode, errorCode:", errorCode, TAG);
                    int code;
                    switch (errorCode) {
                        case -112:
                            code = getIntFromMap(exMap, "connectError");
                            break;
                        case -111:
                        case -110:
                            code = getIntFromMap(exMap, "socketError");
                            break;
                        case -109:
                        case -108:
                            code = getIntFromMap(exMap, "syratecError");
                            break;
                        default:
                            Log.w(TAG, "unKnown errorCode");
                            code = 0;
                            break;
                    }
                    ErrorReportMessage msgModel = new ErrorReportMessage();
                    msgModel.errorType = 2;
                    msgModel.errorCode = code;
                    sendModelToServer(msgModel);

                    HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_DMSDP_FAIL, code, 0);
                    break;
                }
                default:
                    Log.w(TAG, TextHelper.concatStringInt("unknown state : ", eventCode));
                    break;
            }
        }
    }
}
