/*
 * Runs the tap-to-project flow for one NFC tag at a time. startSysProjection stores the tag, and
 * processProjection decides whether to show a toast, bring an existing screen forward, or start
 * work. initAndScanDevice then runs either a full device search (first projection) or a scan aimed
 * at the TV id stored for the tag in RelationDao. Work is queued on ProjectionHandler on the main
 * looper, which dispatches each Message.what code through msgHandleMap, while scanCallback turns
 * controller events into state changes and further messages. When Profile is not connected, mEvent
 * records the pending Profile action, profileListener replays it on connect, and
 * profileTimeoutTask is posted to bound the wait. releaseResource must come last because it nulls
 * handler, context and INSTANCE.
 */
package com.huawei.pcassistant.continuity.veldalin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.veldalin.ContinuityDisconnectManager;
import app.veldalin.VeldaLinManager2;
import app.veldalin.DeviceList;
import app.veldalin.ProfileManager;
import app.veldalin.TimeoutTask;
import app.veldalin.SubscribeCallback;
import app.veldalin.WirelessListener;
import app.connection.ConnectionListener;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.airsharing.client.AidlHwPlayerManager;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionConnectingActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionLoadingActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;
import com.huawei.profile.profile.DeviceProfile;

import projection.ui.ProjectionAnimationController;
import projection.ui.ProjectionDialogHolder;
import projection.ui.TvDeviceListManager;

import app.projection.DialogWindowUtils;
import app.projection.NfcData;
import app.projection.ProjectionActivityLauncher;

import handoff5.HandoffSessionHolder;

import handoff8.MessageHandler;

import util.CommUtils;
import util.HandoffRadioUtil;
import util.LogUtils;

import app.handoff.dfx.BdReporter;
import app.handoff15.AnimationUtils2;
import app.crash.CrashHandler;
import handoff.projection.ProjectionUtil;
import app.db.RelationDao;
import handoff7.PowerKitManager;
import report.ProjectionSearchInfo;
import continuity.DisconnectService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class VeldaLin {
    /**
     * Singleton built lazily by getInstance and cleared by releaseResource; volatile so the
     * unlocked first null check in getInstance sees a fully constructed object.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile VeldaLin INSTANCE;

    public static final String TAG = "VeldaLin:" + VeldaLin.class.getSimpleName();

    /**
     * Monitor used only by getInstance for the locked second check.
     */
    public static final Object LOCK = new Object();

    /**
     * Maps Message.what codes to MessageHandler actions; filled once by the static block and read
     * by ProjectionHandler.handleMessage, which logs and drops codes that have no entry.
     */
    public static HashMap<Integer, BiConsumer<VeldaLin, Message>> msgHandleMap = new HashMap<>();

    /**
     * Set to the current epoch time each time processProjection is entered, before any of its
     * early returns.
     */
    public long processStartTime;

    /**
     * Stored by addPairRelation, together with deviceName and tvIndication, while Profile is still
     * connecting.
     */
    public String nfcSn = "";

    /**
     * Read by profileListener: case 2 adds this indication with deviceName, and case 3 deletes it.
     */
    public String tvIndication = "";

    /**
     * Name paired with tvIndication when profileListener replays a deferred add (mEvent 2).
     */
    public String deviceName = "";

    /**
     * Application context, or null if the constructor received null; releaseResource clears it
     * after unregistering the receivers.
     */
    public Context context;

    /**
     * dismissProjectionDialog casts this to ProjectionDialogHolder, so anything assigned here must
     * be that class.
     */
    public ProjectionUiHolder dialogHolder = null;

    /**
     * stopLoadingAnimation casts this to ProjectionAnimationController and asks it for the
     * remaining animation duration.
     */
    public ProjectionLoadingHolder loadingHolder = null;

    /**
     * Created lazily in processProjection and given scanCallback as listener; scanCallback,
     * initAndScanDevice and isConnectingOrConnected use it without a null check, so they rely on
     * processProjection having run first.
     */
    public VeldaLinController controller = null;

    /**
     * Main-looper handler that serializes all projection steps; releaseResource sets it to null,
     * which is why every send helper checks it first.
     */
    public ProjectionHandler handler;

    /**
     * Runs on the "profile_connect" thread and carries the 5000 ms profileTimeoutTask; its looper
     * is quit in releaseResource.
     */
    public Handler btBindThreadHandler;

    /**
     * Registered with a broadcast permission, so only senders holding that permission reach it.
     */
    public ProfileDataChangeReceiver profileReceiver;

    /**
     * The tag being handled; startSysProjection replaces it and releaseProjectionResource clears
     * it, after which processProjection returns early until a new tag arrives.
     */
    public NfcData presentNfcMsg = null;

    /** The last projection request, kept while the disconnect service handles it. */
    public NfcData pendingRequest = null;

    /**
     * Screen capture taken at the start of each scan; the previous one is recycled before it is
     * replaced, and again on release.
     */
    public Bitmap bitmap = null;

    /**
     * Mirrors the last value passed to switchVeldaLin; processProjection only checks for an
     * in-progress projection when this is true.
     */
    public boolean isProjectionOpen = false;

    /**
     * True when the tag has no usable paired TV. It picks a full device search over a targeted
     * scan, both in initAndScanDevice and in the radio receivers that resume the flow.
     */
    public boolean isFirstProjection = true;

    /**
     * TV id a targeted scan looks for; onDeviceUpdated compares it with each reported device using
     * ProjectionDeviceData.isSameDevice, and an empty value matches nothing.
     */
    public String tvId = "";

    /**
     * Copied into a matched device's extraInfo so connectDevice bundles it; reset to empty at each
     * scan start and on release.
     */
    public String secToken = "";

    /**
     * Device whose name is shown on the connecting screen and whose result is reported by onError;
     * it may be null, and then the name shown is empty.
     */
    public ProjectionDeviceData connectDevice = null;

    /** The TV id a targeted scan looks for, and whether connecting to it has begun. */
    public String targetDeviceId = "";
    public boolean targetConnecting = false;

    /** When the current scan started and when the last device list arrived (epoch ms). */
    public long searchStartTime = 0L;
    public long lastScanTime = 0L;

    /* 标识是否已经开始了投屏连接 */
    public boolean isConnectingForScan = false;

    /**
     * List the controller fills during a scan; its getDevices output feeds TvDeviceListManager,
     * and it is cleared at each scan start, on cancelScan and on release.
     */
    public DeviceList deviceAdapter;

    /**
     * True only when the new tag and the previous tag are both present with equal nfcSn; it
     * decides whether an open searching or connecting screen is brought forward rather than
     * replaced.
     */
    public boolean isSameNFC = false;

    /**
     * Set in processProjection; onDeviceUpdated subtracts it from the time the first device
     * arrives to report event 28.
     */
    public long scanStartTime = 0;

    /**
     * Reset to 0 at the start of each scan in initAndScanDevice.
     */
    public long lastScheduleTime = 0;
    /**
     * Makes sure the first-device time is reported only once per scan; initAndScanDevice sets it
     * back to true.
     */
    public boolean isFirstFound = true;

    /**
     * Once set, profileListener.onConnect drops the pending action and addPairRelation stops
     * instead of waiting again; processProjection clears it before starting a new wait.
     */
    public boolean profileConnectTimeout = false;

    /**
     * Pending Profile action to run on connect: 1 init and scan, 2 add device, 3 delete device, 4
     * sync bind relations; 0 means none, and the connect and disconnect callbacks reset it to 0.
     */
    public int mEvent = 0;

    // Runs when Profile does not connect in time
    public TimeoutTask profileTimeoutTask = new TimeoutTask(this, 0);

    /**
     * Projection state machine; notifyConnectResult acts only in CONNECTING_STATE, and
     * onProfileConnected uses it to enter that state only once.
     */
    public ProjectionState state = ProjectionState.IDLE_STATE;

    /**
     * Resumes a projection that was waiting for the user to open WLAN. It acts only on
     * WIFI_STATE_ENABLED while DialogWindowUtils.wlanOpenRequested is set and Bluetooth is on. The flag
     * is cleared first so the resume happens once. A Wi-Fi disable also clears the flag.
     */
    public BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "Intent is null when receive wifi connect changed broadcast.");
                return;
            }
            if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            // A missing extra reads as WIFI_STATE_UNKNOWN, which is neither enabled nor disabled,
            // so the broadcast is ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (wifiState != WifiManager.WIFI_STATE_DISABLED) {
                if (wifiState == WifiManager.WIFI_STATE_ENABLED && DialogWindowUtils.wlanOpenRequested
                        && HandoffRadioUtil.isBluetoothEnabled()) {
                    LogUtils.logInfo(TAG, "On WLAN open button pressed");
                    DialogWindowUtils.wlanOpenRequested = false;
                    // A first projection restarts the full search; otherwise the scan targets the
                    // tag's own TV indication or, without valid tag data, the TV id stored for the
                    // tag's serial, which can be empty if no relation exists.
                    if (isFirstProjection) {
                        restartDeviceSearch();
                    } else {
                        String indication;
                        if (hasValidNfcData()) {
                            indication = presentNfcMsg == null ? "" : presentNfcMsg.tvIndication;
                        } else {
                            indication = getTvIdBySn(getNfcSn());
                        }

                        startScanWithTarget(indication);
                    }
                }
            } else {
                DialogWindowUtils.wlanOpenRequested = false;
            }
        }
    };

    /**
     * Mirror of the Wi-Fi receiver for Bluetooth turning on while Wi-Fi is already on. Unlike the
     * Wi-Fi receiver, Bluetooth turning off leaves DialogWindowUtils.wlanOpenRequested untouched.
     */
    public BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "BluetoothStateReceiver intent is null");
                return;
            }
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // get the status of bt
            int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            // A missing state extra reads as 0, which is not STATE_ON, so only a real switch-on
            // resumes the flow.
            if (status == BluetoothAdapter.STATE_ON && DialogWindowUtils.wlanOpenRequested
                    && HandoffRadioUtil.isWifiEnabled(context)) {
                LogUtils.logInfo(TAG, "BluetoothStateReceiver onReceive enable");
                DialogWindowUtils.wlanOpenRequested = false;
                // Same choice as in the Wi-Fi receiver: full search for a first projection,
                // otherwise a scan aimed at the tag's indication or its stored TV id.
                if (isFirstProjection) {
                    restartDeviceSearch();
                } else {
                    String indication;
                    if (hasValidNfcData()) {
                        indication = presentNfcMsg == null ? "" : presentNfcMsg.tvIndication;
                    } else {
                        indication = getTvIdBySn(getNfcSn());
                    }

                    startScanWithTarget(indication);
                }
            }
        }
    };

    /**
     * Listener installed as controller.listener in processProjection; each callback either changes
     * state directly or posts a handler message so that the step runs on the main looper.
     */
    public WirelessListener scanCallback = new WirelessListener() {
        @Override
        public void onConnecting() {
            LogUtils.logInfo(TAG, "Enter onDeviceScanFinish");
            // Applies only to a first projection while the controller is neither connecting nor
            // connected: the state returns to IDLE, message 2 (checkProjectionFailure) is posted
            // and event 24 is reported.
            if (isFirstProjection && !controller.isDisplayConnecting() && !controller.isConnected()) {
                LogUtils.logInfo(TAG, "onDeviceScanFinish, mProjectionState to IDLE_STATE.");
                state = ProjectionState.IDLE_STATE;
                sendConnectMessage(2);
                reportEvent(24);
            }
        }

        @Override
        public void onDisconnected() {
            LogUtils.logInfo(TAG, "Enter onPrivacyStateAgreed.");
            // Runs the whole tag flow again with the tag that is still stored.
            processProjection();
        }

        @Override
        public void onError(int resultCode) {
            Log.e(TAG, "Enter handle connect failed.");
            // Reports a failure with the controller's result code; notifyConnectResult drops it
            // unless the state is CONNECTING_STATE.
            notifyConnectResult(VeldaLin.this, connectDevice, false, resultCode);
        }

        @Override
        public void onDeviceFound(ProjectionDeviceData resultData) {
            LogUtils.logInfo(TAG, "Enter onDeviceRemoved : " + resultData);
            // A first projection just refreshes the visible list. A targeted scan that sees the
            // stored TV id removes any queued message 3 (startConnect), including the one
            // connectDevice may delay by 500 ms.
            if (isFirstProjection) {
                if (deviceAdapter == null) {
                    Log.e(TAG, "onDeviceRemoved:mAdapter is null");
                    return;
                }
                updateDeviceList(deviceAdapter.getDevices());
            } else {
                if (getTvIdBySn(getNfcSn()).equals(resultData.deviceAddress)) {
                    if (handler != null) {
                        handler.removeMessages(3);
                    }
                }
            }
        }

        @Override
        public void onProfileConnected() {
            LogUtils.logInfo(TAG, "Enter handle hiSight, mProjectionState to CONNECTING_STATE.");
            // Makes repeated calls harmless: only the first one moves to CONNECTING_STATE and
            // opens the connecting screen.
            if (state == ProjectionState.CONNECTING_STATE) {
                // already handle the state.
                return;
            }
            state = ProjectionState.CONNECTING_STATE;
            String name = "";
            if (connectDevice != null) {
                name = connectDevice.devName;
            }
            startConnectingActivity(name);
        }

        @Override
        public void onDeviceUpdated(ProjectionDeviceData resultData) {
            LogUtils.logInfo(TAG, "Enter onDeviceAdded : " + resultData);
            if (isFirstProjection) {
                if (deviceAdapter == null) {
                    Log.e(TAG, "onDeviceAdded:mAdapter is null");
                    return;
                }
                // Reports the time to the first device once per scan; for example, scanStartTime
                // 1000 and a first device at 1800 report 800 ms, while a result of zero or less is
                // skipped.
                if (isFirstFound) {
                    isFirstFound = false;
                    long scheduleTime = System.currentTimeMillis() - scanStartTime;
                    if (scheduleTime > 0) {
                        reportProjectionTime(28, scheduleTime);
                    }
                }
                updateDeviceList(deviceAdapter.getDevices());
            } else {
                // A targeted scan connects only when both ids are non-empty, isSameDevice matches
                // them, no scan connection is marked as started, and nothing is already connecting
                // or connected.
                boolean match = false;
                String indication = resultData.deviceAddress;
                if (!TextUtils.isEmpty(indication) && !TextUtils.isEmpty(tvId)) {
                    if (ProjectionDeviceData.isSameDevice(tvId, indication)) {
                        match = true;
                    }
                }

                if (match && !isConnectingForScan) {
                    LogUtils.logInfo(TAG, "Target device is found.");
                    if (!isConnectingOrConnected()) {
                        LogUtils.logInfo(TAG, "Start to connect device.");
                        resultData.extraInfo = secToken;
                        connectDevice(resultData);
                    }
                }
            }
        }

        @Override
        public void onStop() {
            LogUtils.logInfo(TAG, "Enter cancel hiSight projection.");
            // Status 1 makes dismissProjectionDialog also finish the hosting activity before the
            // projection state is reset.
            dismissProjectionDialog(1);
            cancelProjection();
        }

        @Override
        public void onConnectionStatus(ConnectionStatusEvent connectEvent) {
            LogUtils.logInfo(TAG, "Enter handle hiSight connected.");
            // Defaults to 10 when no event arrives. A result is sent only if the state is not
            // already CONNECTED_STATE, and notifyConnectResult then also requires
            // CONNECTING_STATE.
            int connStatus = 10;
            if (null != connectEvent) {
                connStatus = connectEvent.d;
            }

            if (state == ProjectionState.CONNECTED_STATE) {
                return;
            }
            notifyConnectResult(VeldaLin.this, connectDevice, true, connStatus);
        }

        @Override
        public void onClose() {
            LogUtils.logInfo(TAG, "Enter onDeviceDisconnected, mProjectionState to IDLE_STATE");
            // Tears down in order: state to IDLE, stop the search, deInit, detach the sink, drop
            // the pending connect timeout (9), stop the loading animation with status 7, and close
            // the dialog.
            state = ProjectionState.IDLE_STATE;
            controller.stopSearch(true, true);
            controller.deInit();
            switchVeldaLin(false);
            handler.removeMessages(9);
            stopLoadingAnimation(7);
            dismissProjectionDialog(1);
        }

        @Override
        public void onReady() {
            LogUtils.logInfo(TAG, "Enter handle hiSight auth, mProjectionState to AUTH_STATE.");
            // Once the state is AUTH_STATE, notifyConnectResult ignores results until the state
            // becomes CONNECTING_STATE again.
            state = ProjectionState.AUTH_STATE;
            dismissProjectionDialog(1);
        }

        @Override
        public void onDeviceChanged(ProjectionDeviceData resultData, boolean isSuccessful) {
            LogUtils.logInfo(TAG, "Enter onDeviceConnReturn : " + resultData + " isSuccess : " + isSuccessful);
            // Passes a fixed code of 10, the same default onConnectionStatus uses when it gets no
            // event.
            notifyConnectResult(VeldaLin.this, resultData, isSuccessful, 10);
        }

        @Override
        public void onStart() {
            // Message 16 maps to showConfirmDialog, so the confirmation UI is shown on the main
            // looper.
            sendConnectMessage(16);
        }
    };

    /**
     * Replays the action recorded in mEvent once the Profile connection this class requested comes
     * up.
     */
    public ConnectionListener profileListener = new ConnectionListener() {
        @Override
        public void onConnect() {
            LogUtils.logInfo(TAG, "Profile is connected, event：" + mEvent);
            // Marks Profile as connected. If the timeout has already fired, the pending action is
            // not run.
            ProfileManager.getInstance().connected = true;
            ProfileManager.getInstance().initialized = false;
            if (profileConnectTimeout) {
                LogUtils.logInfo(TAG, "Profile connect out time in onConnect callback.");
                return;
            }
            switch (mEvent) {
                case 1:
                    initAndScanDevice();
                    break;
                case 2:
                    ProfileManager.getInstance().addDevice(tvIndication, deviceName);
                    break;
                case 3:
                    ProfileManager.getInstance().deleteDevice(tvIndication);
                    break;
                case 4:
                    syncBindRelation();
                    break;
                default:
                    break;
            }
            // Cleared after dispatch so that a later reconnect does not repeat the same action.
            mEvent = 0;
        }

        @Override
        public void onDisconnect() {
            LogUtils.checkModuleLoggable(TAG);
            // Drops the connected flag and any pending action, so a new init is needed before
            // Profile is used again.
            ProfileManager.getInstance().connected = false;
            ProfileManager.getInstance().initialized = false;
            mEvent = 0;
        }
    };

    static {
        // The codes posted in this class rely on these entries: 1 on restart, 2 after a scan ends,
        // 3 to connect, 5 on cancel, 6 to scan with a target, 7 on cancelScan, 10 for connect
        // results, 13 for the delayed stop, 15 for a toast off the main thread and 16 for
        // confirmation.
        msgHandleMap.put(1, MessageHandler.stopController);
        msgHandleMap.put(7, MessageHandler.disconnectController);
        msgHandleMap.put(2, MessageHandler.checkProjectionFailure);
        msgHandleMap.put(3, MessageHandler.startConnect);
        msgHandleMap.put(4, MessageHandler.resetProjectionState);
        msgHandleMap.put(5, MessageHandler.cancelProjection);
        msgHandleMap.put(6, MessageHandler.delayStopScan);
        msgHandleMap.put(8, MessageHandler.handleDelayedStop);
        msgHandleMap.put(9, MessageHandler.connectTimeout);
        msgHandleMap.put(10, MessageHandler.handleDeviceReturn);
        msgHandleMap.put(11, MessageHandler.failConnect);
        msgHandleMap.put(12, MessageHandler.enableWifiMode);
        msgHandleMap.put(13, MessageHandler.startPinCodeActivity);
        msgHandleMap.put(14, MessageHandler.handleProjectionEvent);
        msgHandleMap.put(15, MessageHandler.handleSetupProjection);
        msgHandleMap.put(16, MessageHandler.showConfirmDialog);
        msgHandleMap.put(17, MessageHandler.resetAfterFailure);
        msgHandleMap.put(18, MessageHandler.processAnimation);
    }

    /**
     * Runs only through getInstance. It builds the main-looper handler and starts the
     * profile_connect thread, then registers the three receivers on the application context, so
     * each instance must be released through releaseResource to unregister them.
     */
    public VeldaLin(Context context) {
        if (null == context) {
            Log.e(TAG, "Constructor: context is null");
        } else {
            this.context = context.getApplicationContext();
        }
        // Uses the application's main looper rather than the caller's thread, so every handler
        // message runs on the UI thread.
        handler = new ProjectionHandler(this, OneHopApplication.instance.getMainLooper());
        HandlerThread bindThread = new HandlerThread("profile_connect");
        bindThread.setUncaughtExceptionHandler(CrashHandler.wirelessHandler);
        bindThread.start();
        btBindThreadHandler = new Handler(bindThread.getLooper());
        deviceAdapter = new DeviceList();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.context.registerReceiver(wifiBroadcastReceiver, filter);

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(bluetoothBroadcastReceiver, bluetoothFilter);

        IntentFilter profileFilter = new IntentFilter();
        profileFilter.addAction("com.huawei.profile.service.withoutAccount.ProfileDataChange");
        profileReceiver = new ProfileDataChangeReceiver();
        this.context.registerReceiver(profileReceiver, profileFilter, "com.huawei.profile.DATA_CHANGE", null);
    }

    /**
     * The context matters only on the first call, which builds the instance; later calls return
     * the existing instance and ignore the argument.
     */
    public static VeldaLin getInstance(Context context) {
        if (null == INSTANCE) {
            synchronized (LOCK) {
                if (null == INSTANCE) {
                    INSTANCE = new VeldaLin(context);
                }
                return INSTANCE;
            }
        }
        return INSTANCE;
    }

    /**
     * Acts only in CONNECTING_STATE; a null device is logged but still bundled. It removes the
     * pending delayed stop (8) and the connect timeout (9) so they cannot fire after the result,
     * then posts message 10 with deviceData, isSuccess and failReason.
     */
    public static void notifyConnectResult(VeldaLin projection, ProjectionDeviceData connectedDevice,
        boolean isSuccessful, int errorCode) {
        if (null == connectedDevice) {
            Log.w(TAG, "Data is null.");
        }

        if (projection.state != ProjectionState.CONNECTING_STATE) {
            Log.w(TAG, "Current state is not CONNECTING_STATE : " + projection.state.toString());
            return;
        }

        /*
         * Remove delayed connect message when connect finish
         */
        if (projection.handler != null) {
            projection.handler.removeMessages(8);
            projection.handler.removeMessages(9);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("deviceData", connectedDevice);
        bundle.putBoolean("isSuccess", isSuccessful);
        bundle.putInt("failReason", errorCode);
        projection.sendConnectMessageWithData(10, bundle);
    }

    /**
     * Releases per-projection data first while deviceAdapter still exists, then unregisters the
     * receivers, closes the sink through the controller before nulling it, stops the player client
     * and executor, unbinds the disconnect service, and only then drops the references and
     * INSTANCE.
     */
    public static void releaseResource() {
        LogUtils.logInfo(TAG, "Release wireless projection resource.");
        if (null == INSTANCE) {
            return;
        }
        INSTANCE.releaseProjectionResource();
        INSTANCE.context.unregisterReceiver(INSTANCE.wifiBroadcastReceiver);
        INSTANCE.context.unregisterReceiver(INSTANCE.bluetoothBroadcastReceiver);
        INSTANCE.context.unregisterReceiver(INSTANCE.profileReceiver);

        INSTANCE.switchVeldaLin(false);
        // Clearing this field leaves controller.listener holding the same listener.
        INSTANCE.scanCallback = null;
        if (INSTANCE.controller != null) {
            INSTANCE.controller.stopSearch(true, true);
            INSTANCE.controller.deInit();
            VeldaLinController controller = INSTANCE.controller;
            LogUtils.logInfo(VeldaLinController.TAG, "stopDisplayService");
            VeldaLinManager2 manager = controller.sinkManager;
            if (manager != null) {
                LogUtils.logInfo(VeldaLinManager2.TAG, "onVeldaLinStop.");
                PlayerClient client = manager.playerClient;
                if (client != null) {
                    // Unregisters from the player service, unbinds it and drops its listener.
                    client.deInit();
                    manager.playerClient = null;
                }
                VeldaLinManager2.instance = null;
                manager.initialized = false;
            }
            // Waits up to 500 ms for queued controller tasks; if the wait is interrupted,
            // shutdownNow cancels what remains.
            controller.executor.shutdown();
            try {
                controller.executor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(VeldaLinController.TAG, "thread pool interrupt exception");
                controller.executor.shutdownNow();
            }
            controller.executor = null;
            VeldaLinController.instance = null;
        }
        // isBound is cleared first. A failure to unregister the callback still lets the unbind
        // run, and disconnectService is nulled only when unbindService succeeds.
        ContinuityDisconnectManager disconnectManager = ContinuityDisconnectManager.Holder.INSTANCE;
        disconnectManager.isBound = false;
        if (disconnectManager.context == null) {
            Log.e(ContinuityDisconnectManager.TAG, "unbindDisconnectService: mContext is null");
        } else {
            DisconnectService disconnectService = disconnectManager.disconnectService;
            if (disconnectService == null) {
                Log.e(ContinuityDisconnectManager.TAG,
                    "unbindDisconnectService: mDisconnectContinuityService is null");
            } else {
                try {
                    disconnectService.unregisterDisconnectDeviceCallback(
                        "com.huawei.pcassistant.continuity.veldalin");
                    LogUtils.logInfo(ContinuityDisconnectManager.TAG,
                        "unbindDisconnectService: unregisterDisconnectDeviceCallback success");
                } catch (RemoteException | SecurityException e) {
                    Log.e(ContinuityDisconnectManager.TAG,
                        "unbindDisconnectService: Abnormal in unregisterDisconnectDeviceCallback");
                }
                try {
                    disconnectManager.context.unbindService(disconnectManager.serviceConnection);
                    disconnectManager.disconnectService = null;
                    LogUtils.logInfo(ContinuityDisconnectManager.TAG, "unbindDisconnectService: success");
                } catch (IllegalArgumentException e) {
                    Log.e(ContinuityDisconnectManager.TAG, "unbindDisconnectService: Abnormal in unbindService");
                }
            }
        }
        disconnectManager.callback = null;
        INSTANCE.controller = null;
        // quitSafely still delivers messages that are already due but drops future ones, so a
        // profileTimeoutTask waiting out its 5000 ms never runs.
        INSTANCE.btBindThreadHandler.getLooper().quitSafely();
        INSTANCE.handler = null;
        INSTANCE.context = null;
        INSTANCE.deviceAdapter = null;
        INSTANCE.dialogHolder = null;
        INSTANCE.loadingHolder = null;
        // Cleared last, so the next getInstance builds a new instance with fresh receivers and
        // threads.
        INSTANCE = null;
    }

    public final void startConnectingActivity(String name) {
        // Passes the device name in the launcher intent; an empty name is passed when no device is
        // known.
        LogUtils.checkModuleLoggable(ProjectionActivityLauncher.LOG_TAG);
        ProjectionActivityLauncher.startBaseActivity(context,
            ProjectionActivityLauncher.buildActivityIntent("startConnectingActivity", name));
    }

    public final void showScanDialog() {
        LogUtils.logInfo(TAG, "Start in scanDialog.");
        LogUtils.checkModuleLoggable(ProjectionActivityLauncher.LOG_TAG);
        // Clears the shared TV list before the searching screen opens, so devices from an earlier
        // scan are not shown.
        TvDeviceListManager.getInstance().updateTvDevices(null);
        ProjectionActivityLauncher.startBaseActivity(context,
            ProjectionActivityLauncher.buildActivityIntent("startSearchingActivity", null));
    }

    /**
     * Posts message 13 (startPinCodeActivity) after 350 ms, carrying the status string under
     * dmsdpStatus and the device under dmsdpDevice.
     */
    public final void stopInConnectDialogDelay(String ibridgePackInfo, DMSDPDevice dmsdpDevice) {
        if (handler == null) {
            Log.e(TAG, "Handler is null when stopInConnectDialogDelay.");
            return;
        }

        // delay 350ms send stop message
        Bundle bundle = new Bundle();
        bundle.putString("dmsdpStatus", ibridgePackInfo);
        bundle.putParcelable("dmsdpDevice", dmsdpDevice);
        sendConnectMessageDelayed(13, bundle, 350L);
    }

    public final void updateDeviceList(List<ProjectionDeviceData> deviceList) {
        LogUtils.checkModuleLoggable(ProjectionActivityLauncher.LOG_TAG);
        TvDeviceListManager.getInstance().updateTvDevices(deviceList);
    }

    /**
     * Compares the new tag with the stored one to set isSameNFC, then stores it; a null tag stores
     * null, and processProjection then returns early. The flow runs at once only if the manager is
     * already initialized; otherwise this method only starts binding with a SubscribeCallback.
     */
    public final void startSysProjection(final NfcData nfcData) {
        LogUtils.logInfo(TAG, "startSysProjection");
        boolean isSame = false;
        if (null != nfcData) {
            if (null != presentNfcMsg && nfcData.nfcSn.equals(presentNfcMsg.nfcSn)) {
                LogUtils.logInfo(TAG, "same nfc");
                isSame = true;
            } else {
                LogUtils.logInfo(TAG, "not same nfc");
            }
        }
        this.isSameNFC = isSame;
        this.presentNfcMsg = nfcData;

        if (VeldaLinManager2.getInstance().initialized) {
            processProjection();
        } else {
            LogUtils.logInfo(TAG, "enter bindToAirSharingService");
            final VeldaLinManager2 projectionManager = VeldaLinManager2.getInstance();
            projectionManager.setServiceListener(new SubscribeCallback(this));
            projectionManager.init(context);
        }
    }

    /**
     * Clears the singleton's dialogHolder before dismissing the dialog. The hosting activity is
     * finished only for status 1 and only if it was alive before the dismiss.
     */
    public final void dismissProjectionDialog(int status) {
        if (dialogHolder != null) {
            ProjectionDialogHolder holder = (ProjectionDialogHolder) dialogHolder;
            String holderTag = ProjectionDialogHolder.TAG;
            LogUtils.checkModuleLoggable(holderTag);
            boolean isActivityAlive = holder.activity != null && !holder.activity.isFinishing();
            if (holder.dialog != null && holder.dialog.isShowing()) {
                LogUtils.checkModuleLoggable(holderTag);
                if (holder.activity != null) {
                    getInstance(holder.activity).dialogHolder = null;
                }
                holder.dialog.dismiss();
            }
            if (status != 1) {
                Log.w(holderTag, "unknown state");
            } else if (isActivityAlive) {
                holder.activity.finish();
            }
        }
    }

    /**
     * Returns 0 when no loading holder is set; otherwise it returns the duration the animation
     * controller reports for the given status.
     */
    public final long stopLoadingAnimation(int status) {
        LogUtils.logInfo(TAG, "Stop loading animation.");
        long duration = 0;
        if (loadingHolder != null) {
            duration = ((ProjectionAnimationController) loadingHolder).handleScanningState(status);
        }
        return duration;
    }

    /**
     * Without a Profile connection, records action 4 and returns; profileListener calls back here
     * once connected.
     */
    public final void syncBindRelation() {
        LogUtils.logInfo(TAG, "enter syncBindRelation.");
        if (!ProfileManager.getInstance().connected) {
            mEvent = 4;
            ProfileManager.getInstance().init(context, profileListener);
            return;
        }
        Map<String, List<String>> localBindRelation = RelationDao.getInstance(context).getAll();
        ProfileManager profileManager = ProfileManager.getInstance();
        String profileTag = ProfileManager.tag;
        Log.i(profileTag, "Synchronize bind relations between Profile and local db.");
        if (localBindRelation.isEmpty()) {
            Log.e(profileTag, "Bind relations is null or empty when synchronize bind relations.");
        } else if (profileManager.connected) {
            if (profileManager.context == null) {
                Log.e(profileTag, "Context is null when synchronize binding relation.");
            } else {
                ArrayList<String> serviceTypes = new ArrayList<>();
                serviceTypes.add("DP_BOUND_SRC_ONEHOP_WIRELESS_PROJECTION");
                ArrayList deviceProfiles = new ArrayList<>();
                deviceProfiles.addAll(profileManager.profileClient.getDeviceProfiles("09C", serviceTypes));
                deviceProfiles.addAll(profileManager.profileClient.getDeviceProfiles("02E", serviceTypes));
                if (deviceProfiles.isEmpty()) {
                    Log.e(profileTag, "Device profiles list is empty when synchronize bind relations.");
                } else {
                    // Keeps a local relation only if some Profile device's c() equals the first id
                    // in its list. For example, local {sn1:[A]} against profiles reporting only B
                    // deletes sn1. An empty profile list deletes nothing.
                    for (Map.Entry<String, List<String>> entry : localBindRelation.entrySet()) {
                        boolean isFound = false;
                        for (Object deviceProfile : deviceProfiles) {
                            if (((DeviceProfile) deviceProfile).c().equals(entry.getValue().get(0))) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            Log.i(ProfileManager.tag, "Delete pair relation in local db.");
                            RelationDao.getInstance(profileManager.context).delete(entry.getKey());
                        }
                    }
                }
            }
        }
        // Reached on every path once connected, so the connection opened for the sync is closed
        // again.
        ProfileManager.getInstance().disconnect();
    }

    /**
     * Every argument must be non-empty before anything is written. The database update and the
     * Profile update follow, and oldUdid carries a TV id that no remaining row references, so it
     * can also be removed from Profile.
     */
    public final void addPairRelation(String nfcSn, String indication, String name) {
        if (context == null) {
            Log.e(TAG, "Context is null.");
            return;
        }
        if (TextUtils.isEmpty(nfcSn)) {
            Log.e(TAG, "nfcSn is invalid");
            return;
        }
        if (TextUtils.isEmpty(indication)) {
            Log.e(TAG, "tvIndication is invalid");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "name is invalid");
            return;
        }
        RelationDao sqliteUtils = RelationDao.getInstance(context);
        String oldUdid = "";
        if (sqliteUtils.isValidInput(nfcSn) && sqliteUtils.isValidInput(indication) && !TextUtils.isEmpty(name)) {
            String existingUdid = sqliteUtils.getDeviceId(nfcSn);
            // If the serial is already bound, its row is replaced; the previous TV id becomes
            // oldUdid only when no other row still points to it.
            if (!TextUtils.isEmpty(existingUdid)) {
                Log.w("VeldaLin:RelationDao", "db include the device, need to update the info.");
                sqliteUtils.delete(nfcSn);
                sqliteUtils.insert(nfcSn, indication, name);
                if (!sqliteUtils.hasDeviceId(existingUdid)) {
                    oldUdid = existingUdid;
                }
            } else {
                // For a new serial, the value findOldestNfcsn returns before the insert is treated
                // as a TV id to drop from Profile when no row references it after the insert; the
                // new row count is reported as event 27.
                try (Cursor cursor = sqliteUtils.database.query("relation", null, null, null, null, null, null)) {
                    if (cursor != null) {
                        String removedUdid = sqliteUtils.findOldestNfcsn(cursor);
                        sqliteUtils.insert(nfcSn, indication, name);
                        int relationCount = 0;
                        try (Cursor countCursor = sqliteUtils.database.query("relation", null, null, null, null,
                                null, null)) {
                            if (countCursor != null) {
                                relationCount = countCursor.getCount();
                            }
                        } catch (SQLException e) {
                            Log.w("VeldaLin:RelationDao", "getRelationCount exception");
                        }
                        ProjectionSearchInfo info = new ProjectionSearchInfo();
                        info.relationCount = relationCount;
                        BdReporter.getInstance().reportOneHopWithData(27, info);
                        if (!sqliteUtils.hasDeviceId(removedUdid)) {
                            oldUdid = removedUdid;
                        }
                    }
                } catch (SQLException e) {
                    Log.w("VeldaLin:RelationDao", "insertWithLimit exception");
                }
            }
        } else {
            Log.w("VeldaLin:RelationDao", "insertWithLimit: invalid input");
        }
        // With Profile connected, the add and any delete run now; a false result from either is
        // only logged.
        if (ProfileManager.getInstance().connected) {
            if (!ProfileManager.getInstance().addDevice(indication, name)) {
                Log.e(TAG, "Add pair relation in Profile error.");
            }
            if (!TextUtils.isEmpty(oldUdid) && !ProfileManager.getInstance().deleteDevice(oldUdid)) {
                Log.e(TAG, "Delete pair relation in Profile error when add relation.");
            }
        } else {
            if (profileConnectTimeout) {
                Log.w(TAG, "Profile connect out time when add pair relation.");
                return;
            }
            LogUtils.logInfo(TAG, "Init Profile and Profile onConnect event: ADD_PAIR_RELATION.");
            // Stores the values profileListener case 2 needs and arms the 5000 ms timeout before
            // starting the connection.
            mEvent = 2;
            this.nfcSn = nfcSn;
            this.deviceName = name;
            this.tvIndication = indication;

            btBindThreadHandler.postDelayed(profileTimeoutTask, 5000L);
            ProfileManager.getInstance().init(context, profileListener);
        }
    }

    /**
     * Cancelling also clears the stored tag through releaseProjectionResource, so a later
     * processProjection needs a new tag.
     */
    public final void cancelProjection() {
        LogUtils.logInfo(TAG, "Cancel projection, mProjectionState to IDLE_STATE");
        if (controller != null) {
            controller.deInit();
        }
        state = ProjectionState.IDLE_STATE;
        switchVeldaLin(false);
        sendConnectMessage(5);
        releaseProjectionResource();
    }

    public final void cancelScan() {
        LogUtils.logInfo(TAG, "Cancel scan, mProjectionState to IDLE_STATE");
        state = ProjectionState.IDLE_STATE;
        switchVeldaLin(false);
        // The list and state are reset even if the controller is missing; the controller's devices
        // are cleared and message 7 (disconnectController) is posted only when it exists.
        deviceAdapter.clear();

        if (controller == null) {
            Log.e(TAG, "mController is null!");
            return;
        }
        controller.deInit();
        controller.pendingDevice = null;
        controller.connectedDevice = null;
        sendConnectMessage(7);
    }

    /**
     * Every path posts message 3 (startConnect) with deviceData and secToken. It is posted at once
     * for a specific nfcModel value while the handoff session is not ready, for any capability
     * with bit 0x2000 set (for example 0x2001), or for a first projection.
     */
    public final void connectDevice(ProjectionDeviceData device) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("deviceData", device);
        bundle.putString("secToken", device.extraInfo);

        /* 为华山适配的不是正常投屏，需要判断华山是否支持ONEHOP_DMSDP */
        if (null != presentNfcMsg) {
            HandoffSessionHolder sessionHolder = HandoffSessionHolder.Instance.instance;
            String nfcModel = presentNfcMsg.nfcModel;
            if ("54313030".equalsIgnoreCase(nfcModel) && !sessionHolder.ready) {
                LogUtils.logInfo(TAG, "HuaShan and not support dmsdp.");
                sendConnectMessageWithData(3, bundle);
                return;
            }
        }

        /* 如果设备支持融合聚能，直接连接 */
        int capa = device.capability;
        boolean isDevSupportCon = (capa & 0x2000) != 0;
        if (isDevSupportCon) {
            LogUtils.logInfo(TAG, "Support convergent.");
            sendConnectMessageWithData(3, bundle);
            return;
        }

        // Only a non-first projection to a device that is not connectable, while ProjectionUtil
        // reports the PC explorer app, delays the connect by 500 ms; a matching onDeviceFound can
        // remove it first.
        if (!isFirstProjection && !device.isConnectable() && ProjectionUtil.isHwPcExplorerExit(context)) {
            LogUtils.logInfo(TAG, "Not dmsdp device and HwPCExplorer exists"
                    + " , sendConnectMessageDelay");
            sendConnectMessageDelayed(3, bundle, 500L);
        } else {
            sendConnectMessageWithData(3, bundle);
        }
    }

    /**
     * Returns an empty string when no tag is stored, so callers can pass it straight to
     * getTvIdBySn.
     */
    public final String getNfcSn() {
        return presentNfcMsg != null ? presentNfcMsg.nfcSn : "";
    }

    /**
     * Resets every per-scan field so the previous attempt cannot affect this one. It uses
     * controller directly, so processProjection must have created it.
     */
    public final void initAndScanDevice() {
        LogUtils.logInfo(TAG, "Init and scan device.");
        // 初始化参数，防止上次投屏的数据影响本次投屏
        LogUtils.logInfo(TAG, "InitPara, mProjectionState to IDLE_STATE");
        state = ProjectionState.IDLE_STATE;
        controller.pendingDevice = null;
        deviceAdapter.clear();
        switchVeldaLin(true);
        connectDevice = null;
        String indication = "";
        secToken = "";
        // Recomputed from the current tag; this may delete a stale local relation as a side
        // effect.
        isFirstProjection = isFirstProjection(presentNfcMsg);
        lastScheduleTime = 0;
        isFirstFound = true;

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = AnimationUtils2.captureScreen(context);
        // Both Wi-Fi and Bluetooth must be on. Otherwise the open-WLAN dialog is shown, and the
        // radio receivers resume the flow once DialogWindowUtils.wlanOpenRequested is set.
        if (HandoffRadioUtil.isWifiEnabled(context) && HandoffRadioUtil.isBluetoothEnabled()) {
            LogUtils.logInfo(TAG, "WIFI is opened");
            if (isFirstProjection) {
                LogUtils.logInfo(TAG, "First projection.");
                LogUtils.logInfo(TAG, "Scan device, mProjectionState to SEARCHING_STATE.");
                state = ProjectionState.SEARCHING_STATE;

                showScanDialog(); // 显示搜索页面
            } else {
                LogUtils.logInfo(TAG, "NOT first projection.");
                if (hasValidNfcData()) {
                    if (presentNfcMsg != null) {
                        indication = presentNfcMsg.tvIndication;
                    }
                } else {
                    indication = getTvIdBySn(getNfcSn());
                }
                startScanWithTarget(indication);
            }
            return;
        }
        LogUtils.logInfo(TAG, "WIFI is not opened, tip user to open it");
        LogUtils.checkModuleLoggable(ProjectionActivityLauncher.LOG_TAG);
        // With either radio off, only the open-WLAN dialog is launched and the state stays IDLE.
        ProjectionActivityLauncher.startBaseActivity(context,
            ProjectionActivityLauncher.buildActivityIntent("startCommonActivity", "showProjectionOpenWlanDialog"));
    }

    /**
     * Checks the controller's own view first, then this class's state; SEARCHING_STATE and
     * AUTH_STATE do not count as connecting.
     */
    public final boolean isConnectingOrConnected() {
        LogUtils.logInfo(TAG, "Is Connecting Or Connected, mProjectionState is " + state);
        if (controller.isDisplayConnecting() || controller.isConnected()) {
            return true;
        }

        if (state == ProjectionState.CONNECTING_STATE || state == ProjectionState.CONNECTED_STATE) {
            return true;
        }
        return false;
    }

    /**
     * Decides in order: a tag with valid info and a TV indication is not first. A missing context,
     * serial or stored TV id is first. A missing or disconnected Profile means the local relation
     * is trusted, and Profile lacking both service types deletes the relation and counts as first.
     */
    public final boolean isFirstProjection(NfcData nfcData) {
        boolean tvHasIndication = false;
        if (nfcData != null) {
            tvHasIndication = nfcData.isInfoValide() && !TextUtils.isEmpty(nfcData.tvIndication);
        }
        if (tvHasIndication) {
            return false;
        }
        if (context == null) {
            Log.e(TAG, " Context is null.");
            return true;
        }
        String nfcSn = nfcData == null ? "" : nfcData.nfcSn;
        if (TextUtils.isEmpty(nfcSn)) {
            Log.e(TAG, "NfcSn is invalid.");
            return true;
        }
        String tvId = RelationDao.getInstance(context).getDeviceId(nfcSn);
        if (TextUtils.isEmpty(tvId)) {
            Log.e(TAG, "TvId is invalid.");
            return true;
        }

        if (!VeldaLinManager2.isAppInstalled(context, "com.huawei.profile")) {
            Log.w(TAG, "Profile is not installed.");
            return false;
        }
        if (!ProfileManager.getInstance().connected) {
            Log.e(TAG, "Profile is not connected when judge whether first projection.");
            return false;
        }

        if (!ProfileManager.getInstance().hasServiceType(tvId, "09C")
            && !ProfileManager.getInstance().hasServiceType(tvId, "02E")) {
            LogUtils.logInfo(TAG, "Profile does not contain the bind relation, delete relation in local db.");
            // 删除投屏应用中已断开配对的TV
            RelationDao.getInstance(context).delete(nfcSn);
            return true;
        }
        return false;
    }

    /**
     * True only when a tag is stored, isInfoValide holds and it carries a non-empty TV indication.
     */
    public final boolean hasValidNfcData() {
        boolean validInfo = presentNfcMsg != null;
        if (validInfo) {
            validInfo = presentNfcMsg.isInfoValide();
        }
        if (validInfo) {
            validInfo = !TextUtils.isEmpty(presentNfcMsg.tvIndication);
        }
        return validInfo;
    }

    /**
     * Needs a stored tag with a non-empty serial. It then creates the controller if needed and
     * checks privacy consent and the system projection switch. Next comes a chain of checks that
     * may only show a toast or bring a screen forward, and finally the scan starts, directly or
     * after Profile connects.
     */
    public final void processProjection() {
        LogUtils.logInfo(TAG, "processProjection");

        processStartTime = System.currentTimeMillis();

        if (null == presentNfcMsg) {
            Log.e(TAG, "Process projection error : nfcData is null.");
            return;
        }

        if (TextUtils.isEmpty(presentNfcMsg.nfcSn)) {
            Log.e(TAG, "Invalid Nfc Uid.");
            return;
        }

        scanStartTime = System.currentTimeMillis();
        reportEvent(21);
        LogUtils.logInfo(TAG, "Disconnect WifiManagerDc.");
        // A false result is only logged; the flow continues either way.
        if (!WifiManagerEx.controlHidataOptimize("com.huawei.pcassistant", 6060, true)) {
            Log.e(TAG, "Disconnect WifiManagerDc failed.");
        }

        if (controller == null) {
            controller = VeldaLinController.getInstance(context, deviceAdapter, handler);
            if (controller != null) {
                controller.listener = scanCallback;
            }
        }

        final SharedPreferences sharedPreferences =
            OneHopApplication.themeContext.getSharedPreferences("PrivacyState", Context.MODE_PRIVATE);
        boolean isPrivacyAgreed = sharedPreferences.getBoolean("PrivacyStateAgreed", false);
        // Without recorded consent and with both radios on, the normal path is skipped for a
        // device-search restart; with a radio off, the flow carries on and later asks to open
        // WLAN.
        if (!isPrivacyAgreed
            && (HandoffRadioUtil.isBluetoothEnabled() && HandoffRadioUtil.isWifiEnabled(context))) {
            LogUtils.logInfo(TAG, "PrivacyState is not agreed.");
            restartDeviceSearch();
            return;
        }
        final NfcData nfcData = presentNfcMsg;
        // OneHop处理投屏相关逻辑
        int switchState = Settings.Global.getInt(context.getContentResolver(), "wireless_projection_state", 0);
        LogUtils.logInfo(TAG, "Get wireless switch state : " + switchState);
        boolean isHandleDialog = false;
        if (switchState == 1) {
            LogUtils.logInfo(TAG, "SWITCH_STATE_ON");
            // Counts as paired only when a stored relation exists and the tag itself carries no
            // valid info.
            boolean isPairedNfc = !isFirstProjection(nfcData);
            if (nfcData != null && nfcData.isInfoValide()) {
                isPairedNfc = false;
            }
            LogUtils.logInfo(TAG, "processSystemProjectionDialog isPairedNFC:" + isPairedNfc);
            boolean systemHandled;
            // An ongoing connection always yields a toast. An unpaired tag yields a toast only
            // while the system projection app is in the foreground; otherwise the flow goes on.
            if (!isConnectingOrConnected()) {
                if (isPairedNfc) {
                    LogUtils.logInfo(TAG, "processSystemProjectionDialog: will search with paired nfc tag");
                    systemHandled = false;
                } else {
                    LogUtils.logInfo(TAG, "processSystemProjectionDialog: non-paired");
                    String packName = PowerKitManager.getInstance().getForegroundPackage();
                    LogUtils.logInfo(TAG, "getFrontAppPackName:" + packName);
                    if ("com.huawei.android.airsharing".equals(packName)) {
                        LogUtils.logInfo(TAG, "system projection searching page is in foreground, show a toast");
                        showProjectionInProgressToast(context);
                        systemHandled = true;
                    } else {
                        LogUtils.logInfo(TAG,
                            "system projection searching page is in background, will search with non-paired nfc tag");
                        systemHandled = false;
                    }
                }
            } else {
                LogUtils.logInfo(TAG, "projection is in connecting or connected, show a toast");
                showProjectionInProgressToast(context);
                systemHandled = true;
            }
            if (systemHandled) {
                LogUtils.logInfo(TAG, "processSystemProjectionDialog: handled");
                isHandleDialog = true;
            } else if (!isProjectionOpen) {
                LogUtils.checkModuleLoggable(TAG);
            } else {
                LogUtils.logInfo(TAG, "Wireless projection has started");
                LogUtils.logInfo(TAG, "enter processInProjectionDialog");
                boolean inProjectionHandled;
                if (controller == null) {
                    Log.e(TAG, "processInProjectionDialog: mController is null");
                    inProjectionHandled = false;
                } else if (isConnectingOrConnected()) {
                    LogUtils.logInfo(TAG, "processInProjectionDialog: is in projection state");
                    if (isSameNFC) {
                        LogUtils.logInfo(TAG, "processInProjectionDialog: same nfc, show a toast");
                        showProjectionInProgressToast(context);
                    } else {
                        LogUtils.logInfo(TAG, "processInProjectionDialog: not same nfc, show a toast");
                        showProjectionInProgressToast(context);
                    }
                    inProjectionHandled = true;
                } else {
                    inProjectionHandled = false;
                }
                if (inProjectionHandled) {
                    LogUtils.logInfo(TAG, "processInProjectionDialog: handled");
                    isHandleDialog = true;
                }
            }
        }
        // Checks three screens in turn: an open search for the same tag is brought forward; a
        // connecting attempt is resumed for the same tag or shown as a toast for another one; and
        // for a paired tag, a running search or connect animation yields a toast.
        if (!isHandleDialog) {
            LogUtils.logInfo(TAG, "Process searching activity.");
            boolean searchingHandled = false;
            if (getNfcSn() == null) {
                Log.e(TAG, "Process searching activity error : getNfcSn() is null.");
            } else if (!isFirstProjection(presentNfcMsg)) {
                LogUtils.logInfo(TAG, "Process searching activity : is not first projection, go next process.");
            } else if (state == ProjectionState.SEARCHING_STATE) {
                LogUtils.logInfo(TAG, "Process searching activity : is in searching state.");
                if (isSameNFC) {
                    LogUtils.logInfo(TAG, "Process searching activity : same nfc.");
                    bringSearchingActivityToFront();
                    searchingHandled = true;
                } else {
                    LogUtils.logInfo(TAG, "Process searching activity : not same nfc, will search with the new nfc.");
                }
            }
            if (searchingHandled) {
                LogUtils.logInfo(TAG, "processSearchingActivity: handled");
                isHandleDialog = true;
            } else {
                // OneHop上状态处于连接中
                LogUtils.checkModuleLoggable(TAG);
                boolean connectingHandled = false;
                if (getNfcSn() == null) {
                    Log.e(TAG, "processConnectingActivity: getNfcSn() is null");
                } else if (!isFirstProjection(presentNfcMsg)) {
                    LogUtils.logInfo(TAG, "processConnectingActivity: is not first projection");
                } else if (state == ProjectionState.CONNECTING_STATE) {
                    LogUtils.logInfo(TAG, "processConnectingActivity: is in connecting state");
                    if (isSameNFC) {
                        if (!ProjectionConnectingActivity.resumed) {
                            LogUtils.logInfo(TAG, "ProjectionConnectingActivity is in background, bring it to foreground");
                            startConnectingActivity(controller.connectedDevice.devName);
                        }
                    } else {
                        LogUtils.logInfo(TAG, "processConnectingActivity: not same nfc, show a toast");
                        showProjectionInProgressToast(context);
                    }
                    connectingHandled = true;
                }
                if (connectingHandled) {
                    LogUtils.logInfo(TAG, "processConnectingActivity: handled");
                    isHandleDialog = true;
                } else {
                    LogUtils.checkModuleLoggable(TAG);
                    boolean animationHandled = false;
                    if (getNfcSn() == null) {
                        Log.e(TAG, "processAnimationDialog: getNfcSn() is null");
                    } else if (!isFirstProjection(presentNfcMsg)) {
                        LogUtils.logInfo(TAG, "processAnimationDialog: non-first projection");
                        if (state == ProjectionState.SEARCHING_STATE || state == ProjectionState.CONNECTING_STATE) {
                            LogUtils.logInfo(TAG, "processAnimationDialog: connect animation is playing, show a toast");
                            showProjectionInProgressToast(context);
                            animationHandled = true;
                        } else {
                            Log.w(TAG, "unhandled condition");
                        }
                    }
                    if (animationHandled) {
                        LogUtils.logInfo(TAG, "processAnimationDialog: handled");
                        isHandleDialog = true;
                    }
                }
            }
        }
        if (isHandleDialog) {
            LogUtils.logInfo(TAG, "processDialogShow handled, return");
            return;
        }
        // Last guard before starting: an active connection only gets a toast.
        if (isConnectingOrConnected()) {
            showProjectionInProgressToast(context);
            LogUtils.logInfo(TAG, "Device has been connected, show toast");
            return;
        }
        if (ProfileManager.getInstance().connected) {
            initAndScanDevice();
        } else {
            LogUtils.logInfo(TAG, "Profile is invalid in process projection.");
            // Defers the scan: action 1 runs in profileListener once connected, unless the 5000 ms
            // timeout fires first.
            mEvent = 1;
            profileConnectTimeout = false;
            btBindThreadHandler.postDelayed(profileTimeoutTask, 5000L);
            ProfileManager.getInstance().init(context, profileListener);
        }
    }

    /**
     * Returns an empty string for an empty serial without touching the database; otherwise it
     * returns whatever RelationDao stores for that serial.
     */
    public final String getTvIdBySn(String nfcSn) {
        if (TextUtils.isEmpty(nfcSn)) {
            Log.e(TAG, "nfcSn is empty");
            return "";
        }
        return RelationDao.getInstance(context).getDeviceId(nfcSn);
    }

    /**
     * Drops per-projection data and any Profile connection but keeps controller, handler and
     * receivers, so a later tag can start again.
     */
    public final void releaseProjectionResource() {
        LogUtils.logInfo(TAG, "releaseResource");
        if (ProfileManager.getInstance().connected) {
            ProfileManager.getInstance().disconnect();
        }
        deviceAdapter.clear();
        if (controller != null) {
            controller.pendingDevice = null;
        }
        presentNfcMsg = null;
        connectDevice = null;
        secToken = "";
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Accepts only events 28, 29, 64, 30 and 65, each filling its own timing field; any other id
     * is logged and nothing is reported.
     */
    public final void reportProjectionTime(int eventId, long scheduleTime) {
        ProjectionSearchInfo info = new ProjectionSearchInfo();
        if (eventId == 28) {
            info.firstDeviceScheduleTime = scheduleTime;
        } else if (eventId == 29) {
            info.targetDeviceScheduleTime = scheduleTime;
        } else if (eventId == 64) {
            info.blePairTime = scheduleTime;
        } else if (eventId == 30) {
            info.authToConnectTime = scheduleTime;
        } else if (eventId == 65) {
            info.connectToProjectionTime = scheduleTime;
        } else {
            Log.e(TAG, "invalid eventType " + eventId);
            return;
        }
        BdReporter.getInstance().reportOneHopWithData(eventId, info);
    }

    /**
     * Does nothing when the searching screen is visible. A hidden but existing screen gets the
     * current device list, and a missing one is launched fresh.
     */
    public final void bringSearchingActivityToFront() {
        if (!ProjectionSearchingActivity.searchVisible) {
            if (!ProjectionSearchingActivity.searchActive) {
                LogUtils.logInfo(TAG, "ProjectionSearchingActivity is not created, new one to foreground");
                showScanDialog();
            } else {
                LogUtils.logInfo(TAG, "ProjectionSearchingActivity is in background, bring it to foreground");
                updateDeviceList(deviceAdapter.getDevices());
            }
        }
    }

    public final void restartDeviceSearch() {
        LogUtils.logInfo(TAG, "Restart device search when UI resume.");
        // The sink is attached before message 1 is posted, so that the handler step finds the
        // controller registered.
        switchVeldaLin(true);
        sendConnectMessage(1);
    }

    /**
     * Passes the target to the player client as its UDID when both are present, moves to
     * SEARCHING_STATE and posts message 6 with the target. The tag's secToken is added only when
     * the tag data is valid.
     */
    public final void startScanWithTarget(String target) {
        LogUtils.logInfo(TAG,
            "Scan with target indication : " + CommUtils.getMaskUdid(target) + ", mProjectionState to SEARCHING_STATE.");
        VeldaLinManager2 projectionManager = VeldaLinManager2.getInstance();
        if (TextUtils.isEmpty(target)) {
            Log.e(VeldaLinManager2.TAG, "Udid is empty.");
        } else {
            PlayerClient client = projectionManager.playerClient;
            if (client != null) {
                client.setParameter("UDID", target);
            }
        }
        state = ProjectionState.SEARCHING_STATE;

        Bundle bundle = new Bundle();
        bundle.putString("tvIndication", target);
        if (hasValidNfcData()) {
            bundle.putString("secToken", presentNfcMsg.secToken);
        }

        // Starts the loading screen only when it is neither active nor animating, so repeated
        // scans do not stack screens.
        if (!ProjectionLoadingActivity.active && !ProjectionLoadingActivity.animating) {
            LogUtils.logInfo(TAG, "Start loading animation.");
            ProjectionActivityLauncher.startLoadingActivity(context);
        }

        sendConnectMessageWithData(6, bundle);
    }

    /**
     * Each send helper logs and drops the message when the handler is null, which is the case
     * after releaseResource.
     */
    public final void sendConnectMessage(int msgId) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(msgId));
        } else {
            Log.e(TAG, "sendConnectMessage: null mConnHandler - msgId " + msgId);
        }
    }

    public final void sendConnectMessageWithData(int msgId, Bundle data) {
        if (handler == null) {
            Log.e(TAG, "sendConnectMessage: obtainMessage get null: msgId " + msgId);
            return;
        }
        Message msg = handler.obtainMessage(msgId);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public final void sendConnectMessageDelayed(int msgId, Bundle data, long waitTime) {
        if (handler == null) {
            Log.e(TAG, "sendConnectMessage: obtainMessage get null: msgId " + msgId);
            return;
        }
        Message msg = handler.obtainMessage(msgId);
        msg.setData(data);
        handler.sendMessageDelayed(msg, waitTime);
    }

    /**
     * Sends the user's answer as a DialogInfo with a set to 3 and b set to 1 for agreement or 2
     * otherwise. It is skipped when the player service is unbound or not initialized, and the
     * pending message 17 is removed either way.
     */
    public final void setConfirmResult(boolean result) {
        LogUtils.logInfo(TAG, "enter setConfirmResult");
        final VeldaLinManager2 projectionManager = VeldaLinManager2.getInstance();
        LogUtils.logInfo(VeldaLinManager2.TAG, "setConfirmResult isAgree=" + result);
        PlayerClient client = projectionManager.playerClient;
        if (client != null) {
            DialogInfo info = new DialogInfo();
            info.a = 3;
            info.b = result ? 1 : 2;
            AidlHwPlayerManager playerManager = client.playerManager;
            if (playerManager != null && client.serviceInitialized) {
                PlayerClient.logger.debug("PlayerClient", "chooseDialogResult in");
                try {
                    playerManager.showDialog(info);
                } catch (RemoteException e) {
                    PlayerClient.logger.error("PlayerClient", "chooseDialogResult catch RemoteException");
                }
            } else {
                PlayerClient.logger.warn("chooseDialogResult aidlHwPlayerManager is null or without service init");
            }
        }
        if (null != handler) {
            handler.removeMessages(17);
        }
    }

    /**
     * The flag is updated even without a controller. Opening registers the controller as the
     * sink's projection interface; closing marks it disconnected and detaches it.
     */
    public final void switchVeldaLin(boolean isOpen) {
        isProjectionOpen = isOpen;
        if (controller == null) {
            Log.e(TAG, "mController is null");
            return;
        }
        LogUtils.logInfo(VeldaLinController.TAG, "switchVeldaLin, isOpen:" + isOpen);
        if (isOpen) {
            controller.sinkManager.projectionInterface = controller;
        } else {
            controller.connected = false;
            controller.sinkManager.projectionInterface = null;
        }
    }

    /**
     * Toasts must be shown on the main thread; from any other thread it posts message 15 to the
     * main-looper handler, and the context argument is not used on that path.
     */
    public final void showProjectionInProgressToast(Context context) {
        LogUtils.logInfo(TAG, "enter showProjectionInProgressToast");
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.reprojecting_toast), Toast.LENGTH_LONG).show();
            } else {
                Log.w(TAG, "showProjectionInProgressToast context is null");
            }
        } else {
            if (handler == null) {
                Log.w(TAG, "Handler is null when showProjectionInProgressToast");
                return;
            }
            Message msg = Message.obtain();
            msg.what = 15;
            handler.sendMessage(msg);
        }
    }

    /**
     * Shows the default projection failure page.
     */
    public final void showDefaultProjectionFailed() {
        ProjectionActivityLauncher.startCommonActivity(context, "type_default_projection_failed");
    }

    public final void reportEvent(int eventId) {
        BdReporter.getInstance().reportOneHop(eventId);
    }

    /**
     * Marker type for the dialog host; dismissProjectionDialog expects a ProjectionDialogHolder
     * behind it.
     */
    public interface ProjectionUiHolder {  }

    /**
     * Returns how long the animation needs for the given status; stopLoadingAnimation passes that
     * duration back to its caller.
     */
    public interface ProjectionLoadingHolder {
        long handleScanningState(int state);
    }

    /**
     * IDLE after cancel or close, SEARCHING during scans, CONNECTING from onProfileConnected, AUTH
     * from onReady; CONNECTED_STATE blocks further connection results.
     */
    public enum ProjectionState {
        IDLE_STATE,
        SEARCHING_STATE,
        CONNECTING_STATE,
        CONNECTED_STATE,
        AUTH_STATE
    }

    /**
     * Holds the owner only weakly, so queued messages do not keep the instance alive; a message
     * arriving after collection is logged and dropped.
     */
    public static final class ProjectionHandler extends Handler {
        public WeakReference<VeldaLin> projectionRef;

        public ProjectionHandler(VeldaLin projection, Looper looper) {
            super(looper);
            this.projectionRef = new WeakReference<VeldaLin>(projection);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                Log.e(TAG, "In VeldaLinHandler, Message is null.");
                return;
            }
            VeldaLin projection = projectionRef.get();
            if (null == projection) {
                Log.e(TAG, "veldaLin is null.");
                return;
            }

            if (msgHandleMap.containsKey(msg.what)) {
                LogUtils.logInfo(TAG, "Handle Message, msg.what : " + msg.what);
                msgHandleMap.get(msg.what).accept(projection, msg);
            } else {
                Log.w(TAG, "handleMessage unknown " + msg.what);
            }
        }
    }

    /**
     * Reacts to Profile data changes: a missing opType defaults to 1 and is ignored, and any other
     * value starts a new thread running TimeoutTask in mode 1.
     */
    public final class ProfileDataChangeReceiver extends BroadcastReceiver {
        public static final int DEFAULT_OP = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "Profile: Receive Profile data change broadcast.");
            if (intent == null) {
                Log.e(TAG, "intent is null.");
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.e(TAG, "Profile: Bundle is null when receive Profile data change broadcast.");
                return;
            }

            long op = bundle.getLong("opType", 1L);
            if (op == 1L) {
                return;
            }

            LogUtils.checkModuleLoggable(VeldaLin.TAG);
            // Each qualifying broadcast starts its own thread, with the default crash handler
            // attached before start.
            Thread btBindThread = new Thread(
                new TimeoutTask(VeldaLin.this, 1),
                "DataChangeReceiverThread");
            btBindThread.setUncaughtExceptionHandler(CrashHandler.defaultHandler);
            btBindThread.start();
        }
    }
}
