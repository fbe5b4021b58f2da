/*
 * Runs a phone-to-PC screen-share session: it binds a device adapter, connects a device descriptor
 * built from the PC's address, port and keys, switches camera, media and modem services between
 * phone and PC during calls, and tears all of it down again. Work is spread over four message
 * handlers. The constructor fills their action tables, and the shared static sHandler also carries
 * the start, stop and restart timing through messages 11 and 12. handleShareScreenStart registers
 * observers and receivers and then requests the adapter. The adapter callback registers the device
 * listener and calls connectDevice, which may first wait for the hotspot to turn off.
 * handleShareScreenStop releases services, disconnects the device and unregisters everything.
 * mPcAdapter, mConnectedDevice and the two service maps are shared by all these paths, resetState
 * clears them, and every call into the adapter proxy is made while holding PcAdapter.LOCK.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import app.handoff2.TextHelper;

import util.LogUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothUtil;

import util.CommUtils;

import handoff.dfx.DfxReportUtil;
import handoff.dfx.DfxReporter;
import bigdata.TraceReporter;

import handoff.callbacks.CallbackDispatcher;
import handoff.cast.CastReceiver;

import callback.CollaborationService;
import app.handoff.service.ServiceCallback;




import handoff.protocol.ChipCapabilities;

import collab.CollaborationStateManager;
import collab.CollaborationStatusManager;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.inputmethod.InputMethodManagerEx;
import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.collaboration.newarchitecture.ime.ImeStatusSyncMgrNew;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.collaboration.util.AudioRecordReceiverUtil;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.HiTraceEventPoster;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff5.PcLogic;

import com.huawei.dmsdpsdk.DeviceEventListener;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;

import drag.DragStateListener;
import drag.DragStateManager;

import model.DeviceSwitchEntry;
import model.MultiScreenAppCloseEntry;

import app.handoff.dmsdp.DmsdpErrorHandler;


import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import handoff3.VirtualDeviceSwitchManager;
import app.handoff12.HandoffConnMgr;
import app.brarilia.BrariLia;
import handoff4.PadCommonUtils;

import app.handoff.message2.LayerMessageHandler;
import app.handoff.message2.HandoffShareScreenHandler;
import app.handoff.message2.ShareScreenCallbacks;

import multicast.PcAdapterHolder;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.dmsdpsdk.AdapterBindCallback;
import com.huawei.dmsdpsdk.PcAdapter;

import app.handoff12.CastFeatures;
import app.device.HandoffUtils;
import projection.ProjectionManager;

import protocol.ThreeIntPlainMessage;
import protocol.CollaborationFlagMessage;
import protocol.MultiScreenCastMessage;

import registry.ServiceRegistry;

import app.handoff.dfx.BdReporter;
import report.CollaborationData;
import report.ConnectTracer;
import report.ReportDataManager;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.WifiP2pChannelEntry;


import screen.NavigationStateManager;
import handoff7.ScreenStatusManager;
import handoff7.SysStateManager;

import security.LayerContextManager;
import app.handoff10.LockScreenLayerManager;
import app.handoff10.SecurityLayerManager;

import handoff.auth2.DeviceListenerManager;

import app.handoff16.TransferServer;
import app.handoff16.TransferSessionServer;

import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

public final class HandoffShareScreenManagerNew {
    private static final String TAG = "HANDoff-HandoffShareScreenManagerNew";

    /**
     * Static, so it is shared by every instance. Each run of the constructor replaces its callback
     * table, which means the manager constructed last handles the messages posted to it.
     */
    public static ShareScreenThread.ShareScreenHandler sHandler = new ShareScreenThread.ShareScreenHandler("Handoff-ShareScreenHandler", null);
    /**
     * Session key put into the device descriptor by continueConnectDevice, but only when not in
     * SyraTec mode.
     */
    public byte[] mSessionKey;
    /**
     * PC address. notifyCastChannelOpened fills it, and continueConnectDevice reads it when it
     * builds the descriptor.
     */
    public String mMsdpDeviceIp;
    /**
     * Capability bytes reported by the PC. The index checks here (bytes 19, 20 and 37) first test
     * the length, so a null or short array counts as the flag being absent.
     */
    public byte[] mPcCapability;
    /**
     * When non-null and multi-display cast is supported, it receives the adapter and device in
     * onAdapterGet and is taken down field by field in handleShareScreenStop.
     */
    public volatile HandoffMultiCastBaseManager mMultiCastManager;
    public Handler mSessionHandler;
    public ControlPanelManager capsuleManager;
    public String mSyraTecDeviceId;
    public DialogViewManager.DismissCallback mDismissCallback;
    public long mStartTime;
    public DeviceEventListener mDeviceEventListener;
    public ShareScreenCallbacks mDataListener;
    public CallStateReceiver mCallStateReceiver;
    /**
     * handleShareScreenStart refuses to begin while this is false, unless the session is SyraTec.
     */
    public boolean mIsDataPathConnected;
    /**
     * A value of 1 makes handleShareScreenStart keep media audio on the phone even when no headset
     * is connected.
     */
    public int mAudioRoute;
    /**
     * Radar table row id. It is copied from PcLogic's radarId both at start and at device
     * disconnect.
     */
    public int mMsdpOperateId;
    public ImeStatusSyncMgrNew mImeStatusSyncMgr = null;
    public String mMsdpDevicePcName = null;
    public int mMsdpPcServerPort = 0;
    public PcAdapter mPcAdapter = null;
    public DMSDPDevice mConnectedDevice = null;
    public CameraStatusReceiver mCameraStatusReceiver = null;
    /**
     * Camera id from the last camera-state broadcast. Only "0" and "1" let the front camera
     * service be switched on.
     */
    public String mId = null;
    /**
     * Last camera state read from the broadcast (-1 when the extra is present but unreadable). It
     * is also mirrored into CollaborationUtils.cameraStatus.
     */
    public int mCameraStatus = 0;
    /**
     * Camera service that CameraStatusReceiver switches and updates. handleShareScreenStop
     * switches it off and clears it.
     */
    public DMSDPDeviceService mFrontCameraService = null;
    public boolean mIsAudioInPhone = false;
    public boolean mHasCameraService = false;
    /**
     * Starts at 1. onVideoCallStateChanged uses it to drop repeated states, and
     * onDeviceMediaModemStateChanged switches the modem only while it is 0.
     */
    public int mCurrentCallState = 1;
    public int mSwitchCount = 0;
    /**
     * These registration flags keep each receiver or observer from being registered or
     * unregistered twice. Android throws on unregistering a receiver that is not registered.
     */
    public boolean cameraReceiverRegistered = false;
    public boolean callReceiverRegistered = false;
    /**
     * While true, the next call-state report is forwarded even if it equals mCurrentCallState.
     * handleShareScreenStop sets it back to true for the next session.
     */
    public boolean mIsFirstCallState = true;
    public boolean navigationBarObserverRegistered = false;
    public String mPcId = null;
    public boolean mIsPendingStop = false;
    public TransferSessionServer mTransferSessionServer = null;
    public ResponseReceiver mResponseReceiver = null;
    /**
     * Decides whether a key-mouse stop ends the collaboration. onModeStopped sets it, and
     * handleKeyMouseDisconnect skips the stop while it is true.
     */
    public boolean mIsInCollaboration = false;
    /**
     * Holds an AudioOutputMode value (PHONE 0, PC 1). handleShareScreenStart chooses it, and
     * isPcMediaMode compares against it.
     */
    public int mAudioOutputMode = AudioOutputMode.PC.getMode();
    public boolean mIsPhoneVideoCall = false;
    /**
     * Set from the orientation broadcast. While true, updateCameraService forces portrait
     * orientation for the phone camera.
     */
    public boolean mInMultiDisplay = false;
    /**
     * Package that last used the camera. Orientation broadcasts from any other package are
     * ignored.
     */
    public String mCameraPackageName = "";
    public boolean mIsStopped = false;
    /**
     * Counts attempts in continueConnectDevice, which gives up at 2. Only resetState sets it back
     * to 0.
     */
    public int mConnectRetryCount = 0;
    /**
     * Tracks mWifiApReceiver, which connectDevice registers while it waits for the hotspot to turn
     * off.
     */
    public boolean mIsWifiApReceiverRegistered = false;
    /** Cast mode, DMSDP server port and name of the last share screen signal from the PC. */
    public int castMode;
    public int castCount;
    /** Raised with every audio output mode change chosen on the control panel. */
    public boolean needRefresh;
    public String castName;
    public SysStateManager.WifiEventCallback wifiStateCallback;
    /** Address of the phone on the link to the PC; the cast session reports it when it opens. */
    public String phoneIp;
    /** Receiver of the PC cast channel (the channel's value): session open and close. */
    public final ShareReceiver castEventListener = new ShareReceiver(this);
    /**
     * Guards the check and increment of mConnectRetryCount, so two concurrent callers cannot both
     * take the last attempt.
     */
    public final Object mConnectLock = new Object();
    public final ShareScreenStateListener mScreenStateCallback = new ShareScreenStateListener();
    public final NavigationStateManager.NavigationStateListener mNavigationStateListener = new NavigationStateManager.NavigationStateListener() {};
    public final PcAdapterStateListener pcAdapterStateListener = new PcAdapterStateListener();
    public final NavigationBarObserver mNavigationBarObserver = new NavigationBarObserver(new Handler());
    public final ProjectionManager.ProjectionListener mProjectionListener = new ProjectionManager.ProjectionListener() {};
    public final PcAdapter.AdapterCallback mPcAdapterCallback = new PcAdapter.AdapterCallback() {
        // Runs when the adapter is bound. It cancels the bind timeout, registers the device
        // listener once, starts connecting, and hands the adapter and device to the multi-display
        // and security layers.
        @Override
        public final void onAdapterGet(PcAdapter adapter) {
            HandoffShareScreenManagerNew manager = HandoffShareScreenManagerNew.this;
            manager.mPcAdapter = adapter;
            // Removes the 10-second message 17 that handleShareScreenStart posted before binding,
            // so that message can only fire if binding takes longer than that.
            CollaborationUtils.removeMessageFromHandler(manager.mDmsdpHandler, 17);
            LogUtils.logInfo(TAG, "init DMSDPService done onAdapterGet");
            // The listener is created only while none exists. releaseMsdp clears it, so a later
            // adapter registers a new one.
            if (manager.mDeviceEventListener == null && manager.mPcAdapter != null) {
                manager.mDeviceEventListener = new ShareScreenCallbacks(manager);
                DeviceEventListener deviceEventListener = manager.mDeviceEventListener;
                // Java monitors are reentrant. When handleShareScreenStart calls this callback
                // synchronously while it already holds PcAdapter.LOCK, taking the lock again here
                // does not block.
                synchronized (PcAdapter.LOCK) {
                    DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
                    if (dmsdpAdapter == null) {
                        LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                    } else {
                        dmsdpAdapter.registerDeviceListener(2, deviceEventListener);
                    }
                }
            }
            // If the adapter is null, continueConnectDevice reports error code 6 and returns
            // without building a descriptor.
            manager.connectDevice();
            // mConnectedDevice is set only after continueConnectDevice passes its checks. On the
            // hotspot path, or after a failed check, the holder and security layer receive a null
            // device.
            if (manager.mMultiCastManager != null && manager.mMultiCastManager.isMultiDisplayCastSupport) {
                HandoffMultiCastBaseManager multiCastManager = manager.mMultiCastManager;
                PcAdapter pcAdapter = manager.mPcAdapter;
                DMSDPDevice device = manager.mConnectedDevice;
                LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "setMsdpAdpterDevice: ...");
                PcAdapterHolder holder = multiCastManager.pcAdapterHolder;
                if (holder != null) {
                    synchronized (PcAdapterHolder.LOCK) {
                        holder.pcAdapter = pcAdapter;
                    }
                    holder.device = device;
                }
                SecurityLayerManager securityLayerManager = SecurityLayerManager.SecurityLayerHolder.INSTANCE;
                LogUtils.logInfo("HandOffSecurityLayerManager", "setMsdpAdapterDevice ...");
                synchronized (SecurityLayerManager.lock) {
                    securityLayerManager.transport = pcAdapter;
                }
                securityLayerManager.device = device;
            }
        }

        // Cleans up after the adapter service dies. Stop message 2 is posted after the adapter is
        // released, and dealCollaborationStop runs with force set, so the status update happens
        // even while the status is 1.
        @Override
        public final void onBinderDied() {
            Log.e(TAG, "onBinderDied.....");
            HandoffShareScreenManagerNew.this.releaseMsdp();
            CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 2);
            if (BrariLia.isSupportPc(HandoffShareScreenManagerNew.this.mPcCapability)) {
                // Message 16 goes to the other handler only when the PC capability passes
                // BrariLia.isSupportPc.
                CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.this.mOtherHandler, 16);
            } else {
                Log.w(TAG, "onBinderDied, current version don't support dfs!");
            }
            PcDeviceManager.getInstance().setMultiScreenExists(false);
            // The same setting is written to 1 in processDeviceDisconnect.
            Settings.Secure.putInt(HandoffShareScreenManagerNew.this.context.getContentResolver(),
                    "coauth_multidisplay_mode_pc", 1);
            HandoffShareScreenManagerNew.this.dealCollaborationStop(true);
            CollaborationStateManager.getInstance().keepConnected = false;
        }
    };
    public final DragStateListener mDragStateListener = new DragStateListener() {};
    public final PhoneKeyMouseConnManager.KeyMouseModeListener mKeyMouseListener = new PhoneKeyMouseConnManager.KeyMouseModeListener() {
        // Maps the stop code to mIsInCollaboration before calling handleKeyMouseDisconnect. Code 6
        // keeps the collaboration (true). Codes 2, 3, 4, 5 and 8 clear it, and any other code is
        // logged as invalid and also clears it. For example, code 7 logs the error, sets false and
        // then runs dealCollaborationStop(false).
        @Override
        public final void onModeStopped(int errorCode) {
            TextHelper.logInfoStringInt("onKeyMouseStop errorCode: ", errorCode, TAG);
            HandoffShareScreenManagerNew manager = HandoffShareScreenManagerNew.this;
            // Codes 2 to 5 and 8 skip both inner branches and reach the shared false path at the
            // end.
            if (errorCode != 2 && errorCode != 3 && errorCode != 4 && errorCode != 5) {
                if (errorCode == 6) {
                    manager.mIsInCollaboration = true;
                    manager.handleKeyMouseDisconnect();
                    return;
                }
                if (errorCode != 8) {
                    String message = TextHelper.concatStringInt("handleKeyMouseStop invalid errorCode: ", errorCode);
                    Log.e(TAG, message);
                    manager.mIsInCollaboration = false;
                    manager.handleKeyMouseDisconnect();
                    return;
                }
            }
            manager.mIsInCollaboration = false;
            manager.handleKeyMouseDisconnect();
        }

        @Override
        public final void onStart() {
            LogUtils.logInfo(TAG, "onKeyMouseStart,ready to enter Key-Mouse Model, status: 1");
        }
    };
    /**
     * Waits for the hotspot to turn off so a deferred connect can continue. Any state other than
     * 11 (WIFI_AP_STATE_DISABLED) is ignored and leaves the receiver registered.
     */
    public final BroadcastReceiver mWifiApReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "intent is null ");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "action is null");
                return;
            }
            if (!"android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                Log.w(TAG, "not WIFI_AP_STATE_CHANGED_ACTION");
                return;
            }
            // A missing extra gives -1, which is not 11, so nothing happens.
            int wifiApState = CollaborationUtils.readIntExtra(intent, "wifi_state", -1);
            TextHelper.logInfoStringInt("BroadcastReceiver WIFI_AP_STATE_CHANGED_ACTION, wifiApState = ", wifiApState, TAG);
            if (wifiApState == 11) {
                LogUtils.logInfo(TAG, "hotspot disabled");
                HandoffShareScreenManagerNew manager = HandoffShareScreenManagerNew.this;
                LogUtils.logInfo(TAG, "handleWifiApDisabled");
                // Unregistering first keeps a repeated disabled broadcast from running the
                // connection a second time.
                manager.unregisterWifiApReceiver();
                // Cancels the 500 ms message 30 posted by connectDevice, so its action does not
                // run after this path.
                CollaborationUtils.removeMessageFromHandler(HandoffShareScreenManagerNew.sHandler, 30);
                manager.continueConnectDevice();
            }
        }
    };
    /**
     * The three per-purpose handlers are built only in the constructor and stay null if it returns
     * early.
     */
    public ShareScreenThread.ShareScreenHandler mPcHandler;
    public ShareScreenThread.ShareScreenHandler mDmsdpHandler;
    public ShareScreenThread.ShareScreenHandler mOtherHandler;
    public int mNotifyId;
    public Context context;
    public LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Device services keyed by string, with their on/off states in the sibling map. Both are
     * cleared by resetState, clearDeviceServices and handleShareScreenStop.
     */
    public ConcurrentHashMap<String, DMSDPDeviceService> mDmsdpDeviceServiceMap;
    public ConcurrentHashMap<String, Boolean> mDmsdpDeviceServiceStateMap;
    public ServiceCallback mServiceCallback;
    /**
     * Selects the SyraTec variant, which uses a fixed device id and session key, a transfer
     * session server and extra descriptor properties, and does not need the data path at start.
     */
    public boolean mIsSyraTecDmsdp;
    public HandoffShareScreenCmdManager shareScreenCmdManager;

    /**
     * Builds the message tables for the four handlers, then registers the screen, key-mouse and
     * audio-record listeners. With no context or content resolver it returns before any of this,
     * leaving context, the three per-purpose handlers and both maps null.
     */
    public HandoffShareScreenManagerNew(Context context, int notifyId, ServiceCallback serviceCallback, boolean isSyraTecDmsdp) {
        LogUtils.logInfo(TAG, "HandoffShareScreenManager init...");
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        if (context.getContentResolver() == null) {
            Log.e(TAG, "contentResolver is null");
            return;
        }
        // message actions of the share screen handler
        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> shareScreenActions = new HashMap<>();
        // Each nested call adds entries to shareScreenActions for this manager, and its result
        // feeds the next call. The outermost result becomes the key for the lock-screen layer
        // handler (mode 2), placed next to key 257 (mode 1).
        Integer layerKey = TextHelper.putHandlerEntry(this, 26, shareScreenActions,
                TextHelper.putHandlerEntry(this, 25, shareScreenActions,
                TextHelper.putHandlerEntry(this, 24, shareScreenActions,
                TextHelper.putHandlerEntry(this, 23, shareScreenActions,
                TextHelper.putHandlerEntry(this, 22, shareScreenActions,
                TextHelper.putHandlerEntry(this, 21, shareScreenActions,
                TextHelper.putHandlerEntry(this, 20, shareScreenActions,
                TextHelper.putHandlerEntry(this, 10, shareScreenActions,
                TextHelper.putHandlerEntry(this, 0, shareScreenActions, 2, 13), 12), 11), 21), 6), 10),
                14), 19), 256);
        LockScreenLayerManager lockScreenLayerManager = LockScreenLayerManager.LockScreenLayerHolder.INSTANCE;
        shareScreenActions.put(layerKey, new LayerMessageHandler(lockScreenLayerManager, 2));
        shareScreenActions.put(257, new LayerMessageHandler(lockScreenLayerManager, 1));
        shareScreenActions.put(30, new HandoffShareScreenHandler(this, 1));
        // Replaces the whole static table. Messages already queued on sHandler are dispatched
        // through this manager's actions from now on.
        sHandler.callbacks = shareScreenActions;
        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> pcActions = new HashMap<>();
        // Same chaining for the PC handler. The outermost result becomes the key for
        // HandoffShareScreenHandler mode 11.
        pcActions.put(TextHelper.putHandlerEntry(this, 9, pcActions,
                TextHelper.putHandlerEntry(this, 8, pcActions,
                TextHelper.putHandlerEntry(this, 7, pcActions,
                TextHelper.putHandlerEntry(this, 6, pcActions,
                TextHelper.putHandlerEntry(this, 5, pcActions,
                TextHelper.putHandlerEntry(this, 4, pcActions,
                TextHelper.putHandlerEntry(this, 3, pcActions,
                TextHelper.putHandlerEntry(this, 2, pcActions, 258, 1282), 4098), 3842), 3074),
                3585), 6658), 6914), 7298), new HandoffShareScreenHandler(this, 11));
        mPcHandler = new ShareScreenThread.ShareScreenHandler("Handoff-PcHandler", pcActions);
        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> dmsdpActions = new HashMap<>();
        // Same chaining for the DMSDP handler. Its final key maps to HandoffShareScreenHandler
        // mode 18.
        dmsdpActions.put(TextHelper.putHandlerEntry(this, 17, dmsdpActions,
                TextHelper.putHandlerEntry(this, 16, dmsdpActions,
                TextHelper.putHandlerEntry(this, 15, dmsdpActions,
                TextHelper.putHandlerEntry(this, 14, dmsdpActions,
                TextHelper.putHandlerEntry(this, 13, dmsdpActions,
                TextHelper.putHandlerEntry(this, 12, dmsdpActions, 3, 4), 7), 9), 17), 18), 5),
                new HandoffShareScreenHandler(this, 18));
        mDmsdpHandler = new ShareScreenThread.ShareScreenHandler("Handoff-DmsdpHandler", dmsdpActions);
        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> otherActions = new HashMap<>();
        // The other handler gets the chained entries plus one key whose action does nothing.
        otherActions.put(TextHelper.putHandlerEntry(this, 19, otherActions, 15, 16), message -> { });
        mOtherHandler = new ShareScreenThread.ShareScreenHandler("Handoff-OtherHandler", otherActions);
        mNotifyId = notifyId;
        this.context = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Initial capacity 2. ConcurrentHashMap lets the device callbacks and the handlers read
        // these maps at the same time.
        mDmsdpDeviceServiceMap = new ConcurrentHashMap<>(2);
        mDmsdpDeviceServiceStateMap = new ConcurrentHashMap<>(2);
        ScreenStatusManager.getInstance().addListener(mScreenStateCallback);
        PhoneKeyMouseConnManager keyMouseConnManager = PhoneKeyMouseConnManager.getInstance();
        // The listener list is shared with PhoneKeyMouseConnManager, so the add happens under that
        // list's own monitor.
        synchronized (keyMouseConnManager.keyMouseListeners) {
            keyMouseConnManager.keyMouseListeners.add(mKeyMouseListener);
        }
        AudioRecordReceiverUtil recordReceiverUtil;
        // Creates the AudioRecordReceiverUtil singleton lazily under its class lock. Setting its
        // listener then uses a separate lock.
        synchronized (AudioRecordReceiverUtil.class) {
            if (AudioRecordReceiverUtil.sReportUtil == null) {
                AudioRecordReceiverUtil.sReportUtil = new AudioRecordReceiverUtil();
            }
            recordReceiverUtil = AudioRecordReceiverUtil.sReportUtil;
        }
        synchronized (AudioRecordReceiverUtil.lock) {
            recordReceiverUtil.listener = pcAdapterStateListener;
        }
        LayerContextManager.getInstance().init(this.context);
        this.mServiceCallback = serviceCallback;
        mIsSyraTecDmsdp = isSyraTecDmsdp;
        // The command manager reports through the same service callback, wrapped with dispatcher
        // id 18.
        shareScreenCmdManager = new HandoffShareScreenCmdManager(new CallbackDispatcher(serviceCallback, 18), isSyraTecDmsdp);
    }

    /**
     * Broadcasts a media-switch notification request to this app's own package. Only receivers
     * holding the notification permission get it, and it is skipped when the manager has no
     * context.
     */
    public static void startVideoSwitchService(HandoffShareScreenManagerNew manager, int resId) {
        if (manager.context == null) {
            Log.e(TAG, "startVideoSwitchService: context is null");
        } else {
            Intent intent = new Intent("ACTION_MEDIA_SWITCH");
            intent.setPackage("com.huawei.pcassistant");
            intent.putExtra("key_notify_id", manager.mNotifyId);
            intent.putExtra("key_msg_res_id", resId);
            intent.putExtra("key_button_shown", true);
            manager.context.sendBroadcast(intent, "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS");
        }
    }

    /**
     * Moves the modem service between the devices and reports the outcome. State 204 gives modem 0
     * and direction 1, with both switch reports false. Any other state (205 in practice) gives
     * modem 1, direction 2 and both reports true.
     */
    public final void switchModemDevice(DMSDPDeviceService service, int state) {
        TextHelper.logInfoStringInt("Switch modem device. state : ", state, TAG);
        if (service == null) {
            Log.e(TAG, "device service is null.");
            return;
        }
        DeviceSwitchEntry deviceSwitchEntry = new DeviceSwitchEntry();
        deviceSwitchEntry.mConnectMode = mIsSyraTecDmsdp ? 1 : 0;
        deviceSwitchEntry.mTraceId = HiTraceEventPoster.getInstance().traceId;
        deviceSwitchEntry.mDeviceType = 256;
        boolean z = true;
        deviceSwitchEntry.mSwitchDirection = state == 204 ? 1 : 2;
        // Without an adapter or a resolvable id, the failure is reported with mVdsErrorType 1 and
        // nothing is switched.
        if (mPcAdapter == null) {
            Log.e(TAG, "mPcAdapter is null. Switch modem failed.");
            deviceSwitchEntry.mVdsErrorType = 1;
            HiTraceEventPoster.getInstance();
            DfxReporter.getInstance().reportDeviceSwitch(950009210, deviceSwitchEntry);
            return;
        }
        String deviceId = service.a;
        if (mIsSyraTecDmsdp) {
            SinkLogHelper.appendAndLogEncoded(deviceId, TextHelper.startBuilder("Support soft bus, deviceId :"), TAG);
            // In SyraTec mode the id is a node id and is mapped to a UDID. An empty Optional
            // becomes null and takes the failure path below.
            deviceId = DeviceListenerManager.InstanceHolder.mInstance.getUdidByNodeId(deviceId).orElse(null);
        }
        if (deviceId == null) {
            Log.e(TAG, "deviceId is null. Switch modem failed.");
            deviceSwitchEntry.mVdsErrorType = 1;
            HiTraceEventPoster.getInstance();
            DfxReporter.getInstance().reportDeviceSwitch(950009210, deviceSwitchEntry);
            return;
        }
        int modem = state == 204 ? 0 : 1;
        long currentTimeMillis = System.currentTimeMillis();
        int switchModem;
        // A missing proxy is recorded as result -2, so the trace event still carries a result.
        synchronized (PcAdapter.LOCK) {
            DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
            if (dmsdpAdapter == null) {
                LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                switchModem = -2;
            } else {
                switchModem = dmsdpAdapter.switchModem(deviceId, modem);
            }
        }
        LogUtils.logInfo(TAG, "Modem switch result : " + switchModem);
        // Measures only the proxy call. The value is cast to int milliseconds.
        deviceSwitchEntry.mVirtualDeviceElapsedTime = (int) (System.currentTimeMillis() - currentTimeMillis);
        reportDeviceSwitchData(256, state != 204);
        reportDeviceSwitchData(512, state == 204 ? false : z);
        deviceSwitchEntry.mVirtualDeviceSwitchResults = switchModem;
        HiTraceEventPoster.getInstance().postEvent(deviceSwitchEntry);
    }

    /**
     * The flag check prevents the exception Android throws when a receiver that is not registered
     * is unregistered.
     */
    public final void unregisterWifiApReceiver() {
        if (!mIsWifiApReceiverRegistered) {
            Log.w(TAG, "WifiApReceiver not registered");
            return;
        }
        context.unregisterReceiver(mWifiApReceiver);
        mIsWifiApReceiverRegistered = false;
    }

    /**
     * Sends the virtual camera configuration for the service. It needs the adapter and
     * CollaborationUtils.isCameraOn. Otherwise only an error is logged.
     */
    public final void updateCameraService(DMSDPDeviceService service) {
        if (service == null) {
            Log.e(TAG, "updateCameraService dmsdpDeviceService is null");
            return;
        }
        if (mPcAdapter != null && CollaborationUtils.isCameraOn()) {
            HashMap<String, Object> map = new HashMap<>(10);
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("makeCameraMapParameter pkg: ").append(mCameraPackageName)
                    .append(",mIsCameraInMultiDisplayCast:"), mInMultiDisplay, TAG);
            List<String> portraitPackages;
            // Builds the portrait package list once, under the CollaborationUtils class lock, from
            // six fixed package names. Later calls reuse it.
            synchronized (CollaborationUtils.class) {
                portraitPackages = CollaborationUtils.sPortraitCameraPackages;
                if (portraitPackages == null) {
                    CollaborationUtils.sPortraitCameraPackages = new ArrayList<>();
                    CollaborationUtils.sPortraitCameraPackages.add("com.tencent.mm");
                    CollaborationUtils.sPortraitCameraPackages.add("com.tencent.mobileqq");
                    CollaborationUtils.sPortraitCameraPackages.add("com.tencent.wework");
                    CollaborationUtils.sPortraitCameraPackages.add("com.huawei.hwvoipservice");
                    CollaborationUtils.sPortraitCameraPackages.add("com.huawei.ims");
                    CollaborationUtils.sPortraitCameraPackages.add("com.alibaba.android.rimet");
                    portraitPackages = CollaborationUtils.sPortraitCameraPackages;
                }
            }
            // The phone camera is portrait for a listed package or during multi-display cast, and
            // auto-rotating otherwise. For example, an unlisted package outside multi-display gets
            // AUTOROTATION.
            if (!portraitPackages.contains(mCameraPackageName) && !mInMultiDisplay) {
                LogUtils.logInfo(TAG, "AUTOROTATION...");
                map.put("VIRCAM_PHONE_SCREEN_ORI", DMSDPConfig.DeviceOri.AUTOROTATION);
            } else {
                LogUtils.logInfo(TAG, "PORTRAIT...");
                map.put("VIRCAM_PHONE_SCREEN_ORI", DMSDPConfig.DeviceOri.PORTRAIT);
            }
            // The remaining keys are fixed: landscape device orientation, maximum screen-fill
            // framing, automatic orientation and the switch-camera type.
            map.put("VIRCAM_DEVICE_SCREEN_ORI", DMSDPConfig.DeviceOri.LANDSCAPE);
            map.put("VIRCAM_PROCESS_STRATGY", DMSDPConfig.FrameProcessStratgy.MAX_SCREEN_FILL);
            map.put("VIRCAM_AUTO_ORIENTATION", Boolean.TRUE);
            map.put("VIRCAM_TYPE", DMSDPConfig.VirCameraType.SWITCH_CAMERA);
            LogUtils.logInfo(TAG, "updateCameraService");
            synchronized (PcAdapter.LOCK) {
                DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
                if (dmsdpAdapter == null) {
                    LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                } else {
                    dmsdpAdapter.updateDeviceService(2, service, 207, map);
                }
            }
            return;
        }
        Log.e(TAG, "updateCameraService mPcAdapter is null");
    }

    /**
     * Returns true, after dismissing the dialog and showing a toast, when a dual-display fold
     * device is in a display mode the PC cannot handle. Callers then abort. Other devices always
     * get false.
     */
    public final boolean checkDisplayModeCapability() {
        if (!CommUtils.isDualDisplayFoldDevice()) {
            return false;
        }
        int displayMode = HwFoldScreenManagerEx.getDisplayMode();
        int channelType = HandoffConnMgr.getInstance().mConnectType;
        byte[] capability = mPcCapability;
        String string;
        // With PC capability byte 37 set, only channel 2 in display mode 7 or 1 is refused. For
        // example, channel 4 in mode 7 passes here but would be refused without that byte.
        if (capability != null && capability.length > 37 && capability[37] == 1) {
            if (channelType == 2 && (displayMode == 7 || displayMode == 1)) {
                string = context.getResources().getString(com.huawei.pcassistant.R.string.not_support_grl_folding_2);
            } else {
                string = "";
            }
        } else if (channelType == 4 && displayMode == 7) {
            string = context.getResources().getString(com.huawei.pcassistant.R.string.not_support_grl_folding);
        } else if (channelType == 1 && (displayMode == 7 || displayMode == 1)) {
            string = context.getResources().getString(com.huawei.pcassistant.R.string.not_support_grl_folding);
        } else if (channelType == 2 && (displayMode == 7 || displayMode == 1)) {
            string = context.getResources().getString(com.huawei.pcassistant.R.string.not_support_grl_folding_3);
        } else {
            string = "";
        }
        // An empty string means no refusal. For example, channel 1 in mode 1 without byte 37 shows
        // not_support_grl_folding and returns true.
        if (!string.isEmpty()) {
            Log.w(TAG, "checkDisplayModeCapability: PCManager not support currDisplayMode " + displayMode
                    + ", channelType " + channelType);
            DialogViewManager.DismissCallback dismissCallback = mDismissCallback;
            if (dismissCallback != null) {
                dismissCallback.onDismissed();
            }
            Toast.makeText(context, string, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Connecting first needs the hotspot off when PC flag 40 is set. In that case it registers
     * mWifiApReceiver, posts message 30 after 500 ms, stops tethering and returns, and the
     * disabled broadcast later calls continueConnectDevice.
     */
    public final void connectDevice() {
        LogUtils.logInfo(TAG, "connectDevice...start");
        if (BrariLia.isFlag40Set(mPcCapability) && PadCommonUtils.isHotspotOn(context)) {
            Log.w(TAG, "single pc 3VAP conflict before dmsdp connect");
            // Registration is checked and flagged under this object's monitor, so repeated calls
            // register the receiver only once.
            synchronized (this) {
                if (mIsWifiApReceiverRegistered) {
                    Log.w(TAG, "already registered WifiApReceiver");
                } else {
                    IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
                    context.registerReceiver(mWifiApReceiver, filter);
                    mIsWifiApReceiverRegistered = true;
                }
            }
            // Posted before tethering is stopped, so the timer runs even if the disabled broadcast
            // never arrives.
            CollaborationUtils.sendMessageDelayedToHandler(sHandler, 30, 500L);
            HotspotUtils.stopTethering(context);
            return;
        }
        continueConnectDevice();
        LogUtils.logInfo(TAG, "connectDevice...end");
    }

    /**
     * Builds the device descriptor and asks the proxy to connect. At most two calls per session
     * get past the counter: for example, counts 0 and 1 proceed and a third call returns at 2.
     * Only resetState lowers the count.
     */
    public final void continueConnectDevice() {
        LogUtils.logInfo(TAG, "continueConnectDevice");
        synchronized (mConnectLock) {
            int retryCount = mConnectRetryCount;
            if (retryCount >= 2) {
                LogUtils.logInfo(TAG, "continueConnectDevice, already retry");
                return;
            }
            // Incremented before the checks below, so attempts that fail on a missing adapter,
            // port or id also use up an attempt.
            mConnectRetryCount = retryCount + 1;
        }
        if (mPcAdapter == null) {
            Log.e(TAG, "mPcAdapter is null");
            DmsdpErrorHandler.reportError("DMSDP_CONNECT_FAILED", 6);
            return;
        }
        // A port of 0 means no usable PC server. Besides reporting the failure, it posts message 2
        // to stop the share screen.
        if (mMsdpPcServerPort == 0) {
            Log.e(TAG, "mMsdpPcServerPort is invalid and cancelPairPc !");
            DmsdpErrorHandler.reportError("DMSDP_CONNECT_FAILED", 2);
            CollaborationUtils.sendSimpleMessage(sHandler, 2);
            return;
        }
        // Which identifier is used depends on SyraTec mode and on the capability checks in
        // getDeviceId. An empty result also stops the share screen.
        String deviceId = getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "connectDevice deviceId is null !");
            DmsdpErrorHandler.reportError("DMSDP_CONNECT_FAILED", 1);
            CollaborationUtils.sendSimpleMessage(sHandler, 2);
            return;
        }
        DMSDPDevice device = new DMSDPDevice(deviceId, 7);
        device.f = mMsdpDevicePcName;
        device.g = mMsdpDeviceIp;
        device.h = mMsdpPcServerPort;
        byte[] sessionKey;
        // SyraTec connections use a fixed 64-byte key of repeated bytes instead of mSessionKey.
        if (mIsSyraTecDmsdp) {
            LogUtils.logInfo(TAG, "getSessionKey: syratec");
            sessionKey = new byte[64];
            Arrays.fill(sessionKey, (byte) 49);
        } else {
            sessionKey = mSessionKey;
        }
        device.k = sessionKey;
        if (mIsSyraTecDmsdp) {
            LogUtils.logInfo(TAG, "add session properties to dmsdp");
            device.a(1060, 1000);
            device.a(1070, 2000);
        }
        // Recorded before the connect call, so it stays set even if the call fails.
        // handleShareScreenStop later disconnects it, and isSameDevice compares against it.
        mConnectedDevice = device;
        int result;
        synchronized (PcAdapter.LOCK) {
            DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
            if (dmsdpAdapter == null) {
                LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                result = -2;
            } else {
                result = dmsdpAdapter.connectDevice(2, 2, device);
            }
        }
        // A nonzero result is only reported. No retry is scheduled here.
        if (result != 0) {
            Log.e(TAG, "connectDevice exception, result code: " + result);
            DmsdpErrorHandler.reportError("DMSDP_CONNECT_FAILED", result);
        }
    }

    /**
     * Updates the collaboration status for mPcId after a stop, and clears the multi-screen flag
     * and the live notification.
     */
    public final void dealCollaborationStop(boolean isForce) {
        LogUtils.logInfo(TAG, "dealCollaborationStop");
        PcDeviceManager.getInstance().setMultiScreenExists(false);
        NotificationHelper.getInstance().clearLiveNotification();
        // If the collaboration service is not registered, the PC counts as disconnected.
        Optional<CollaborationService> optional = ServiceRegistry.getService(1);
        boolean isConnected = optional.isPresent() ? optional.get().isConnected(mPcId) : false;
        String statusKey = CollaborationUtils.getStatusKey(CollaborationUtils.stripMacColons(mPcId));
        // When connected, status becomes 6 unless it is already 1 and the stop is not forced. For
        // example, status 1 with isForce false changes nothing, while onBinderDied forces it.
        if (isConnected) {
            if (CollaborationStatusManager.getInstance().getStatus(statusKey) != 1 || isForce) {
                CollaborationStatusManager.getInstance().updateStatus(mPcId, 6, 0);
                CollaborationStateManager.getInstance().setCollaborating(false);
            }
        } else if (!CollaborationStateManager.getInstance().keepConnected) {
            CollaborationStatusManager.getInstance().updateStatus(mPcId, 0, 0);
        }
    }

    /**
     * Unregisters the input-method and phone-operate listeners through reflection on static
     * methods, so invoke receives null. Each failure is logged without stopping the other, and the
     * manager is dropped either way.
     */
    public final void deinitRemoteInputService() {
        if (mImeStatusSyncMgr != null) {
            LogUtils.logInfo(TAG, "deinitRemoteInputService");
            LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew", "ImeStatusSyncMgrNew onDestroy");
            try {
                InputMethodManagerEx.class.getDeclaredMethod("unregisterInputMethodListener").invoke(null);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                String message = TextHelper.startBuilder("unregisterInputMethodListener exception:").append(e.toString()).toString();
                Log.e("HANDoff-ImeStatusSyncMgrNew", message);
            }
            try {
                WindowManagerEx.class.getDeclaredMethod("unregisterPhoneOperateListenerForHwMultiDisplay").invoke(null);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                Log.e("HANDoff-ImeStatusSyncMgrNew", "unregisterPhoneOperateListenerForHwMultiDisplay exception");
            }
            mImeStatusSyncMgr = null;
        }
    }

    /**
     * Chooses the identifier the descriptor is built with. SyraTec uses mSyraTecDeviceId.
     * Otherwise the UDID is used only when the local capability is valid, the PC has bytes 19 and
     * 20 set and the local capability byte 20 is set. Everything else falls back to the Bluetooth
     * MAC.
     */
    public final String getDeviceId() {
        String deviceId;
        if (mIsSyraTecDmsdp) {
            LogUtils.logInfo(TAG, "getDeviceId: syratec");
            deviceId = mSyraTecDeviceId;
        } else {
            if (ChipCapabilities.isCapabilityValid(context)) {
                byte[] capability = mPcCapability;
                // The length tests keep indexes in range. For example, a 20-byte PC capability
                // passes the byte 19 test but fails the byte 20 test, so the MAC is used.
                if (capability != null && capability.length - 1 >= 19 && capability[19] == 1
                        && ChipCapabilities.getCapabilities(context)[20] == 1) {
                    byte[] pcCapability = mPcCapability;
                    if (pcCapability != null && pcCapability.length - 1 >= 20 && pcCapability[20] == 1) {
                        LogUtils.logInfo(TAG, "connectDevice... use udid");
                        return CommUtils.getUdid();
                    }
                }
            }
            LogUtils.logInfo(TAG, "connectDevice... use mac");
            deviceId = CommUtils.getLocalBtMac(context);
        }
        return deviceId;
    }

    /**
     * Whether the phone screen is in portrait now; fold mode changes are not cast then.
     */
    /**
     * Told by the PC cast channel when its session opens (with the local and PC addresses) or
     * closes; a closed cast stops the share screen (message 2).
     */
    public static final class ShareReceiver implements CastReceiver {
        /**
         * Manager whose addresses this receiver fills and whose share screen it stops.
         */
        public final HandoffShareScreenManagerNew owner;

        public ShareReceiver(HandoffShareScreenManagerNew owner) {
            this.owner = owner;
        }

        @Override
        public void notifyCastChannelOpened(String localIp, String peerIp) {
            LogUtils.logInfo(TAG, "notifyCastChannelOpened");
            // continueConnectDevice reads mMsdpDeviceIp, so a descriptor built before this runs
            // carries the earlier address.
            owner.phoneIp = localIp;
            owner.mMsdpDeviceIp = peerIp;
        }

        @Override
        public void notifyCastChannelClosed() {
            LogUtils.logInfo(TAG, "notifyCastChannelClosed: stop share screen");
            // Posts stop message 2 on the shared static handler, not through the owner.
            CollaborationUtils.sendSimpleMessage(sHandler, 2);
        }
    }

    /**
     * False when there is no context, even if the screen is portrait.
     */
    public final boolean isPort() {
        return context != null && context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Called for every key-mouse stop. It runs dealCollaborationStop without force unless code 6
     * has kept the collaboration.
     */
    public final void handleKeyMouseDisconnect() {
        if (mIsInCollaboration) {
            LogUtils.logInfo(TAG, "handleKeyMouseDisconnect: in collaboration now, no need to operate");
            return;
        }
        dealCollaborationStop(false);
    }

    /**
     * Removes any queued restart (message 11) so the stop is not followed by a deferred start.
     */
    public final void handleStopRequest() {
        mIsInCollaboration = false;
        CollaborationUtils.removeMessageFromHandler(sHandler, 11);
        handleShareScreenStop();
    }

    /**
     * Builds the side-screen flag packet and passes it to the service callback. Flag 0 also wakes
     * the screen and marks the PC as collaborating with status 1. Flag 1 is only sent. Any other
     * value is logged and still sent unchanged.
     */
    public final void sendSideScreenFlag(int type, int flag) {
        LogUtils.checkModuleLoggable(TAG);
        CollaborationFlagMessage message = new CollaborationFlagMessage();
        message.type = type;
        if (flag == 0) {
            PadCommonUtils.wakeUpScreen(OneHopApplication.themeContext);
            message.flag = 0;
            CollaborationStateManager.getInstance().setCollaborating(true);
            CollaborationStatusManager.getInstance().updateStatus(mPcId, 1, 0);
        } else if (flag == 1) {
            message.flag = 1;
        } else {
            Log.e(TAG, "flag is error.");
            message.flag = flag;
        }
        ServiceCallback serviceCallback = this.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onPacket(message);
        }
    }

    /**
     * Finishes a stop. Removing message 12 ends the "disconnecting" window that
     * handleShareScreenStart checks for. After the reset, a start deferred as message 11 runs
     * immediately instead of waiting out its delay.
     */
    public final void handleShareScreenStopDone() {
        CollaborationUtils.removeMessageFromHandler(sHandler, 12);
        NotificationHelper.getInstance().clearLiveNotification();
        resetState();
        if (CollaborationUtils.hasPendingMessage(sHandler, 11)) {
            CollaborationUtils.removeMessageFromHandler(sHandler, 11);
            LogUtils.checkModuleLoggable(TAG);
            handleShareScreenStart();
        }
    }

    /**
     * Starts a session. It checks the data path and any stop still in progress, registers the
     * navigation, camera and call observers, decides where media audio goes, fills the radar table
     * and requests the adapter. The adapter callback then drives the connection.
     */
    public final void handleShareScreenStart() {
        LogUtils.logInfo(TAG, "handleShareScreenStart...");
        // Start time and trace id are recorded before the checks, so a refused start still leaves
        // them set.
        ReportDataManager.getCollaborationData().startTime = System.currentTimeMillis();
        CollaborationBussinessType type = CollaborationBussinessType.MSDP_START;
        HiTraceId id = HiTrace.begin(type.getName(), 0);
        CollaborationData collaborationData = ReportDataManager.getCollaborationData();
        collaborationData.traceId = id;
        if (collaborationData.traceSession != null) {
            TraceReporter.getInstance().reportBegin(Long.toHexString(collaborationData.traceId.getChainId()), type);
        }
        ConnectTracer.trace("phone-pc", "MSDP+HiSight", "begin");
        // Without the data path, non-SyraTec sessions report an internal failure and start
        // nothing.
        if (!mIsDataPathConnected && !mIsSyraTecDmsdp) {
            Log.w(TAG, "handleShareScreenStart but DataPath Disconnect !!!");
            DmsdpErrorHandler.reportError("SHARE_SCREEN_INTERNAL_FAILED", 0);
            return;
        }
        // While a stop is pending (message 12), the start is deferred as message 11 after 8
        // seconds. If a restart is already queued, only the log changes. handleShareScreenStopDone
        // runs the deferred start early.
        if (CollaborationUtils.hasPendingMessage(sHandler, 12)) {
            if (!CollaborationUtils.hasPendingMessage(sHandler, 11)) {
                CollaborationUtils.sendMessageDelayedToHandler(sHandler, 11, 8000L);
            } else {
                LogUtils.logInfo(TAG, "handleShareScreenStart but it is disconnecting, not need to delay");
            }
            LogUtils.logInfo(TAG, "handleShareScreenStart but it is disconnecting");
            return;
        }
        // Installs the navigation listener on every start. Observer registration below is skipped
        // if already registered.
        NavigationStateManager.getInstance().listener = mNavigationStateListener;
        if (context == null) {
            Log.e(TAG, "registeredNavigationBarObserver: mContext is null");
        } else if (navigationBarObserverRegistered) {
            String message = TextHelper.startBuilder("already register: ").append(navigationBarObserverRegistered).toString();
            Log.e(TAG, message);
        } else {
            try {
                // The system property selects what is watched: the minimized-navigation-bar global
                // setting, or the navbar system setting plus the secure gesture setting. The flag
                // is set as soon as the first URI is registered.
                if (SystemPropertiesEx.getBoolean("ro.config.hw_front_fp_navi", false)) {
                    Uri uriFor = Settings.Global.getUriFor("navigationbar_is_min");
                    if (uriFor == null) {
                        Log.e(TAG, "navigationbar state uri is null");
                    } else {
                        context.getContentResolver().registerContentObserver(uriFor, true, mNavigationBarObserver);
                        navigationBarObserverRegistered = true;
                    }
                } else {
                    Uri uriFor = Settings.System.getUriFor("enable_navbar");
                    if (uriFor == null) {
                        Log.e(TAG, "registeredNavigationBarObserver: enable navbar uri is null");
                    } else {
                        context.getContentResolver().registerContentObserver(uriFor, true, mNavigationBarObserver);
                        navigationBarObserverRegistered = true;
                        Uri gestureUri = Settings.Secure.getUriFor("secure_gesture_navigation");
                        if (gestureUri == null) {
                            Log.e(TAG, "registeredNavigationBarObserver: secure gesture navigation uri is null");
                        } else {
                            context.getContentResolver().registerContentObserver(gestureUri, true, mNavigationBarObserver);
                        }
                    }
                }
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "registeredNavigationBarObserver: get uri exception");
            }
        }
        // Message 6 is posted before the earlier session's state is reset below.
        CollaborationUtils.sendSimpleMessage(sHandler, 6);
        // The last share's state goes first: its reset undoes the switch manager, which stays set
        // up for this share.
        resetState();
        VirtualDeviceSwitchManager.getInstance().init(context, mServiceCallback, mPcCapability);
        // The initial call status is fetched only when camera-mic switching and media switching
        // are both supported. Otherwise it stays at the value left by the last stop.
        if (CastFeatures.isCameraMicSwitchEnabled() && isSupportMediaSwitch()) {
            mCurrentCallState = VirtualDeviceSwitchManager.getInstance().getCallStatus();
        }
        if (BluetoothUtil.isWiredHeadsetConnected(context) || BluetoothUtil.isBluetoothAudioConnected(context)) {
            VirtualDeviceSwitchManager.getInstance().setHeadsetState(true);
        }
        // Media stays on the PC only with no wired or Bluetooth audio, mAudioRoute not 1, and
        // media switching supported. Every other case, for example a Bluetooth headset, puts media
        // on the phone and offers the switch-to-PC action.
        if (!BluetoothUtil.isWiredHeadsetConnected(context) && !BluetoothUtil.isBluetoothAudioConnected(context) && mAudioRoute != 1
                && isSupportMediaSwitch()) {
            this.mIsAudioInPhone = false;
            mAudioOutputMode = AudioOutputMode.PC.getMode();
            LogUtils.logInfo(TAG, "Not with head phone when collaboration!");
        } else {
            this.mIsAudioInPhone = true;
            mAudioOutputMode = AudioOutputMode.PHONE.getMode();
            VirtualDeviceSwitchManager.getInstance().setMediaOnSource(true);
            ServiceCallback serviceCallback = this.mServiceCallback;
            if (serviceCallback != null) {
                serviceCallback.onFlags(com.huawei.pcassistant.R.string.info_msg_action_switch_meida_pc, isSupportMediaSwitch(), false);
            }
            ControlPanelManager controlPanelManager = capsuleManager;
            if (controlPanelManager != null) {
                controlPanelManager.refreshPanel();
            }
            LogUtils.logInfo(TAG, "With head phone when collaboration!");
        }
        // Switch counting restarts with each session.
        mSwitchCount = 0;
        ProjectionManager.getInstance().projectionListener = mProjectionListener;
        LogUtils.logInfo(TAG, "initMsdpService...");
        // The maps are created only in the constructor after its context checks, so this branch
        // skips the receivers and the adapter when construction returned early.
        if (mDmsdpDeviceServiceMap == null) {
            LogUtils.logInfo(TAG, "mDmsdpDeviceServiceMap is null.");
        } else if (mDmsdpDeviceServiceStateMap == null) {
            LogUtils.logInfo(TAG, "mDmsdpDeviceServiceStateMap is null.");
        } else {
            LogUtils.checkModuleLoggable(TAG);
            IntentFilter filter = new IntentFilter();
            filter.addAction("huawei.media.CAMERA_STATE_CHANGED_ACTION");
            filter.addAction("hw_multicast.CAMERA_ORIENTATION_CHANGED_ACTION");
            // One receiver instance is reused across sessions. It is registered with a
            // signature-or-system permission so only such senders reach it.
            if (mCameraStatusReceiver == null) {
                mCameraStatusReceiver = new CameraStatusReceiver();
            }
            if (!this.cameraReceiverRegistered) {
                context.registerReceiver(mCameraStatusReceiver, filter, "huawei.android.permission.HW_SIGNATURE_OR_SYSTEM", null);
                this.cameraReceiverRegistered = true;
            }
            LogUtils.logInfo(TAG, "registerCallStateBroadcastReceiver");
            // A new CallStateReceiver is made for each registration, and handleShareScreenStop
            // unregisters that same instance.
            if (mLocalBroadcastManager != null && !callReceiverRegistered) {
                IntentFilter callFilter = new IntentFilter();
                callFilter.addAction("ACTION_CALL_STATE_UPDATED");
                callFilter.addAction("ACTION_DEVICE_SERVICE_CHANGE");
                CallStateReceiver callStateReceiver = mCallStateReceiver = new CallStateReceiver();
                mLocalBroadcastManager.registerReceiver(callStateReceiver, callFilter);
                callReceiverRegistered = true;
            }
            // Stores the radar id for this stage. SyraTec sessions report start stage 140 and
            // others 141.
            int operateId = mMsdpOperateId = PcLogic.getInstance().radarId;
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.setField(operateId, "bizStage", 9);
            radarTableManager.setField(mMsdpOperateId, "chPort", mMsdpPcServerPort);
            radarTableManager.setField(mMsdpOperateId, "toCallPkg", "com.huawei.dmsdp");
            if (mIsSyraTecDmsdp) {
                radarTableManager.reportStartStage(mMsdpOperateId, 140);
            } else {
                radarTableManager.reportStartStage(mMsdpOperateId, 141);
            }
            // Bind timeout. If onAdapterGet has not removed it within 10 seconds, the DMSDP
            // handler runs its action for message 17.
            CollaborationUtils.sendMessageDelayedToHandler(mDmsdpHandler, 17, 10000L);
            Context applicationContext = context.getApplicationContext();
            PcAdapter.AdapterCallback adapterCallback = this.mPcAdapterCallback;
            // With an existing adapter instance, onAdapterGet runs right here on this thread while
            // the lock is held. Otherwise binding starts and the callback arrives later. A null
            // callback throws IllegalArgumentException.
            synchronized (PcAdapter.LOCK) {
                LogUtils.logInfo("PcAdapter", "PcAdapter createInstance");
                if (adapterCallback == null) {
                    LogUtils.logError("PcAdapter", "createInstance callback null");
                    throw new IllegalArgumentException("createInstance callback null");
                }
                PcAdapter.sCallback = adapterCallback;
                if (PcAdapter.sInstance != null) {
                    adapterCallback.onAdapterGet(PcAdapter.sInstance);
                } else {
                    DmsdpAdapterProxy.createInstance(applicationContext, new AdapterBindCallback(adapterCallback));
                }
            }
        }
        HiTrace.end(id);
    }

    /**
     * Tears down a session in this order: call receiver, stop timeout, multi-display cast state,
     * device services and connection, then receivers, observers and listeners. Call events are
     * unregistered first so they cannot start switches during teardown.
     */
    public final void handleShareScreenStop() {
        LogUtils.logInfo(TAG, "handleShareScreenStop...start");
        LogUtils.logInfo(TAG, "unregisterCallStateBroadcastReceiver");
        LocalBroadcastManager localBroadcastManager = mLocalBroadcastManager;
        if (localBroadcastManager != null) {
            CallStateReceiver callStateReceiver = this.mCallStateReceiver;
            if (callStateReceiver != null && callReceiverRegistered) {
                localBroadcastManager.unregisterReceiver(callStateReceiver);
                callReceiverRegistered = false;
            }
        }
        // Message 12 marks a stop in progress for up to 8 seconds, until handleShareScreenStopDone
        // removes it. An existing one is not re-posted, so its deadline is not pushed back.
        if (!CollaborationUtils.hasPendingMessage(sHandler, 12)) {
            CollaborationUtils.sendMessageDelayedToHandler(sHandler, 12, 8000L);
        }
        if (mMultiCastManager != null) {
            if (mMultiCastManager.isMultiDisplayCastSupport) {
                HandoffMultiCastBaseManager multiCastManager = mMultiCastManager;
                // Windows are closed only while a multi-display cast is active, and the flag is
                // cleared first.
                if (multiCastManager.isInMultiDisplayCast) {
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "handleShareScreenStop: ...");
                    multiCastManager.isInMultiDisplayCast = false;
                    multiCastManager.closeMultiDisplayWindows(SubWindowEntry.CloseMode.CLOSE_SHARE_SCREEN);
                }
                LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "handleShareScreenDeinit: ...");
                // For each package timestamp recorded in DfxReportUtil, reports an app-closed
                // entry whose time is now minus that timestamp, with status 2. The task-to-package
                // map and current package are then cleared.
                if (multiCastManager.sinkFeatureRegistered) {
                    HandoffUtils.unregisterSinkListener(multiCastManager.sinkListener);
                    multiCastManager.sinkFeatureRegistered = false;
                    if (!DfxReportUtil.timestamps.isEmpty()) {
                        for (Map.Entry<String, Long> entry : DfxReportUtil.timestamps.entrySet()) {
                            String key = entry.getKey();
                            long duration = System.currentTimeMillis() - entry.getValue().longValue();
                            MultiScreenAppCloseEntry closeEntry = new MultiScreenAppCloseEntry();
                            closeEntry.mPackageName = key;
                            closeEntry.mTime = duration;
                            closeEntry.mStatus = 2;
                            DfxReporter.getInstance().reportMultiDisplayAppClosed(closeEntry);
                        }
                    }
                    Map<Integer, String> windowPackageMap = multiCastManager.taskPackageMap;
                    if (windowPackageMap != null) {
                        windowPackageMap.clear();
                    }
                    multiCastManager.currentPackageName = "";
                }
                if (multiCastManager.sensorRegistered) {
                    SensorManager sensorManager = multiCastManager.sensorManager;
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(multiCastManager.proximityListener, multiCastManager.proximitySensor);
                        multiCastManager.sensorRegistered = false;
                    }
                }
                if (multiCastManager.coverReceiverRegistered) {
                    Context receiverContext = multiCastManager.context;
                    if (receiverContext != null) {
                        receiverContext.unregisterReceiver(multiCastManager.coverStateReceiver);
                        multiCastManager.coverReceiverRegistered = false;
                    }
                }
                // The holder gives up the adapter under its own lock and the device outside it,
                // matching how onAdapterGet set them.
                PcAdapterHolder holder = multiCastManager.pcAdapterHolder;
                if (holder != null) {
                    synchronized (PcAdapterHolder.LOCK) {
                        if (holder.pcAdapter != null) {
                            holder.pcAdapter = null;
                        }
                    }
                    if (holder.device != null) {
                        holder.device = null;
                    }
                }
                HwFoldScreenManagerEx.FoldDisplayModeListener foldDisplayModeListener = multiCastManager.foldDisplayModeListener;
                if (foldDisplayModeListener != null) {
                    HwFoldScreenManagerEx.unregisterFoldDisplayMode(foldDisplayModeListener);
                    multiCastManager.foldDisplayModeListener = null;
                }
                Context multiCastContext = multiCastManager.context;
                if (multiCastContext == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "unregisterSingleHandModeObserver: mContext is null");
                } else if (multiCastManager.singleHandObserverRegistered) {
                    multiCastContext.getContentResolver().unregisterContentObserver(multiCastManager.singleHandModeObserver);
                    multiCastManager.singleHandObserverRegistered = false;
                }
                // Resets the cast initialization state, framework parameters, main display id and
                // readiness so the next session starts clean.
                multiCastManager.shareScreenInitState = 0;
                multiCastManager.resetFwkMultiCastParams();
                multiCastManager.mainDisplayId = 0;
                multiCastManager.castReady = false;
            }
            // Runs for any non-null multi-cast manager, even without multi-display support. It
            // ends by setting the cast sink feature to 0.
            HandoffMultiCastBaseManager castManager = mMultiCastManager;
            LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "deInitCastSinkFeature: ...");
            if (castManager.sinkFeatureRegistered) {
                HandoffUtils.unregisterSinkListener(castManager.sinkListener);
                castManager.sinkFeatureRegistered = false;
            }
            HandoffUtils.setCastSinkFeature(0);
        }
        LogUtils.checkModuleLoggable(TAG);
        // Without an adapter there is nothing to disconnect. The state is reset and message 13 is
        // posted directly.
        if (mPcAdapter == null) {
            Log.e(TAG, "mPcAdapter is null");
            resetState();
            CollaborationUtils.sendSimpleMessage(sHandler, 13);
        } else {
            ConcurrentHashMap<String, DMSDPDeviceService> serviceMap = this.mDmsdpDeviceServiceMap;
            if (serviceMap != null) {
                // Every recorded service is stopped, and mHasCameraService is set when a service
                // passes the same test as type 1. The maps are cleared only after the disconnect
                // below.
                for (Map.Entry<String, DMSDPDeviceService> entry : serviceMap.entrySet()) {
                    DMSDPDeviceService value = entry.getValue();
                    if (value != null && value.d == 1) {
                        mHasCameraService = true;
                    }
                    mPcAdapter.stopDeviceService(value);
                    LogUtils.checkModuleLoggable(TAG);
                }
            } else {
                Log.w(TAG, "disconnectDev mDmsdpDeviceServiceMap is null!");
            }
            DMSDPDevice connectedDevice = mConnectedDevice;
            if (connectedDevice != null) {
                synchronized (PcAdapter.LOCK) {
                    DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
                    if (dmsdpAdapter == null) {
                        LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                    } else {
                        dmsdpAdapter.disconnectDevice(2, 2, connectedDevice);
                    }
                }
            }
            // The front camera is switched off through switchFrontCameraService, so that switch is
            // also reported, and then forgotten.
            DMSDPDeviceService frontCameraService = this.mFrontCameraService;
            if (frontCameraService != null) {
                switchFrontCameraService(frontCameraService, false);
                this.mFrontCameraService = null;
            }
            stopTransferServer();
            // mPcAdapter is kept here. It is cleared later by resetState, from
            // handleShareScreenStopDone or the no-adapter branch.
            if (mDmsdpDeviceServiceStateMap != null) {
                LogUtils.logInfo(TAG, "disconnectDev clear mDmsdpDeviceServiceStateMap");
                mDmsdpDeviceServiceStateMap.clear();
            }
            if (this.mDmsdpDeviceServiceMap != null) {
                LogUtils.logInfo(TAG, "disconnectDev clear mDmsdpDeviceServiceMap");
                this.mDmsdpDeviceServiceMap.clear();
            }
            // Tells the client to show the switch-to-phone media message with switching disabled.
            ServiceCallback serviceCallback = this.mServiceCallback;
            if (serviceCallback != null) {
                serviceCallback.onFlags(com.huawei.pcassistant.R.string.info_msg_action_switch_meida_phone, false, false);
            }
        }
        // Resets call tracking so the next session forwards its first call-state report.
        mIsAudioInPhone = false;
        mSwitchCount = 0;
        mIsFirstCallState = true;
        mCurrentCallState = 1;
        LogUtils.checkModuleLoggable(TAG);
        // The response receiver is unregistered from the local broadcast manager, but the field
        // keeps its reference.
        if (mResponseReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mResponseReceiver);
        }
        LogUtils.checkModuleLoggable(TAG);
        CameraStatusReceiver cameraStatusReceiver = this.mCameraStatusReceiver;
        if (cameraStatusReceiver != null && this.cameraReceiverRegistered) {
            context.unregisterReceiver(cameraStatusReceiver);
            this.cameraReceiverRegistered = false;
        }
        // Observer removal uses the same flag that handleShareScreenStart set.
        Context appContext = context;
        if (appContext == null) {
            Log.e(TAG, "unregisterNavigationBarObserver: mContext is null");
        } else if (navigationBarObserverRegistered) {
            appContext.getContentResolver().unregisterContentObserver(mNavigationBarObserver);
            navigationBarObserverRegistered = false;
        }
        // Detaches the projection listener set at start and resets the drag state.
        ProjectionManager.getInstance().projectionListener = null;
        DragStateManager.reset();
        LogUtils.logInfo(TAG, "handleShareScreenStop...end");
    }

    /**
     * Compares the id case-insensitively against mConnectedDevice. A null id, or no connected
     * device, gives false.
     */
    public final boolean isSameDevice(String deviceId) {
        if (deviceId != null) {
            DMSDPDevice connectedDevice = mConnectedDevice;
            if (connectedDevice != null) {
                if (!deviceId.equalsIgnoreCase(connectedDevice.a)) {
                    Log.e(TAG, "isSameDevice mConnectedDevice and dmsdpDevice is not same !");
                    return false;
                }
                return true;
            }
        }
        Log.e(TAG, "isSameDevice mConnectedDevice or deviceId is null !");
        return false;
    }

    /**
     * Tells the client which media switch message to show for the audio output just chosen.
     */
    public static void showInfoMessage(HandoffShareScreenManagerNew manager, int resId) {
        ServiceCallback serviceCallback = manager.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onFlags(resId, manager.isSupportMediaSwitch(), false);
        }
    }

    /**
     * True only while media output is on the PC.
     */
    public final boolean isPcMediaMode() {
        return mAudioOutputMode == AudioOutputMode.PC.getMode();
    }

    /**
     * Both the local chip and the PC (capability flag 18) must support media switching.
     */
    public final boolean isSupportMediaSwitch() {
        return ChipCapabilities.isSupportMediaSwitch(context) && BrariLia.isFlag18Set(mPcCapability);
    }

    /**
     * Tells the capsule panel and the system whether the multi-screen window is open. It does
     * nothing without a capsule manager.
     */
    public final void notifyCapsuleMultiScreenStatus(boolean isOpen) {
        if (capsuleManager == null) {
            Log.e(TAG, "notifyCapsuleMultiScreenStatus: capsuleManager is null");
            return;
        }
        // As the capsule itself: only a phone with capability entry 32 has the panel's switch.
        if ("PHONE".equals(CommUtils.getDeviceType()) && ChipCapabilities.getCapabilities(context)[32] == 1) {
            capsuleManager.multiScreenWindowOpen = isOpen;
            Intent intent = new Intent("com.android.server.action.COLLABORATION_MULTI_SCREEN_SWITCH");
            intent.putExtra("collaboration_multi_screen_state", isOpen);
            // Only receivers holding the multi-screen-switch permission get the state broadcast.
            context.sendBroadcast(intent, "com.huawei.pcassistant.permission.MULTI_SCREEN_SWITCH");
        }
    }

    /**
     * Sends Wi-Fi channel information to the connected device as UTF-8 JSON of message type 27.
     * infoSide 1 sends the PC-side values cached by HandoffBdReport, including its DBAC, DBDC and
     * CSA abilities. Any other value sends the phone side, with the STA channel read locally.
     */
    public final void notifyWifiChannelChanged(int infoSide) {
        if (mPcAdapter == null) {
            Log.e(TAG, "notifyWifiChannelChanged mPcAdapter is null");
            return;
        }
        WifiP2pChannelEntry channelInfo = HandoffBdReport.getInstance();
        byte[] bytes;
        // For example, the phone side gives
        // {"MsgType":1,"InfoSide":0,"P2PChannel":p2p,"STAChannel":sta}, where the P2P channel
        // still comes from the cached report.
        if (infoSide == 1) {
            LogUtils.logInfo(TAG, "send pc wifi p2p channel to msdp: " + channelInfo);
            JSONObject object = new JSONObject();
            try {
                object.put("MsgType", 1);
                object.put("InfoSide", 1);
                object.put("P2PChannel", channelInfo.p2pChannel);
                object.put("STAChannel", channelInfo.staChannel);
                object.put("isSupDBAC", channelInfo.dbacAbility);
                object.put("isSupDBDC", channelInfo.dbdcAbility);
                object.put("isSupCSA", channelInfo.csaAbility);
                bytes = object.toString().getBytes(Charset.forName("UTF-8"));
            } catch (JSONException e) {
                Log.e("HANDoff-MessageUtils", "create json fail.");
                // If building the JSON fails, an empty byte array is still sent.
                bytes = new byte[0];
            }
        } else {
            Context appContext = context;
            if (appContext == null) {
                Log.e(TAG, "notifyWifiChannelChanged mContext is null");
                return;
            }
            int p2pChannel = channelInfo.p2pChannel;
            int staChannel = CommUtils.getWifiChannel(appContext);
            LogUtils.logInfo(TAG, "send phone wifi p2p channel to msdp: p2pChannel=" + p2pChannel + ", staChannel=" + staChannel);
            JSONObject object = new JSONObject();
            try {
                object.put("MsgType", 1);
                object.put("InfoSide", 0);
                object.put("P2PChannel", p2pChannel);
                object.put("STAChannel", staChannel);
                bytes = object.toString().getBytes(Charset.forName("UTF-8"));
            } catch (JSONException e) {
                Log.e("HANDoff-MessageUtils", "create json fail.");
                bytes = new byte[0];
            }
        }
        CollaborationUtils.sendDataToDevice(mPcAdapter, mConnectedDevice, bytes, 27);
    }

    /**
     * Reacts to a media service moving between phone and PC. Only 204 and 205 are handled: 205
     * puts media on the source side. The client message and the panel are updated, each service is
     * dispatched by type, and the modem is switched during a call.
     */
    public final void onDeviceMediaModemStateChanged(int state) {
        TextHelper.logInfoStringInt("onDeviceMediaModemStateChanged. state : ", state, TAG);
        if (mDmsdpDeviceServiceMap == null) {
            Log.e(TAG, "mDmsdpDeviceServiceMap is null");
            return;
        }
        if (state != 204 && state != 205) {
            app.handoff2.TextHelper.logDebugStringInt("not related event type : ", state, TAG);
            return;
        }
        // Records the new side first, so CameraStatusReceiver sees it before any queued camera
        // message runs.
        VirtualDeviceSwitchManager.getInstance().setMediaOnSource(state == 205);
        ServiceCallback serviceCallback = this.mServiceCallback;
        if (serviceCallback != null) {
            // 205 offers switching media to the PC, the same message handleShareScreenStart shows
            // when media starts on the phone.
            if (state == 205) {
                serviceCallback.onFlags(com.huawei.pcassistant.R.string.info_msg_action_switch_meida_pc, isSupportMediaSwitch(), false);
            } else {
                serviceCallback.onFlags(com.huawei.pcassistant.R.string.info_msg_action_switch_meida_phone, isSupportMediaSwitch(), false);
            }
        }
        ControlPanelManager controlPanelManager = capsuleManager;
        if (controlPanelManager != null) {
            controlPanelManager.refreshPanel();
        }
        DMSDPDeviceService modemService = null;
        for (DMSDPDeviceService service : mDmsdpDeviceServiceMap.values()) {
            if (service == null) {
                Log.e(TAG, "onDeviceMediaModemStateChanged: service is null!");
                continue;
            }
            int serviceType = service.d;
            TextHelper.logDebugFiveParts("serviceType : ", serviceType, ", state : ", state, TAG);
            // Type 8 is skipped. Type 1 posts message 9 carrying mFrontCameraService rather than
            // the iterated service. Types 4 and 2 post message 7 with the service itself.
            if (serviceType == 8) {
                LogUtils.logInfo(TAG, "DISPLAY device continue\uff01\uff01\uff01");
                continue;
            }
            if (serviceType == 1) {
                CollaborationUtils.sendMessageToHandler(mDmsdpHandler, 9, state, 0, mFrontCameraService);
                continue;
            }
            if (serviceType != 4 && serviceType != 2) {
                if (serviceType != 512 && serviceType != 256) {
                    TextHelper.logInfoStringInt("Not used device type : ", serviceType, TAG);
                    continue;
                }
                // Types 512 and 256 are remembered for the modem switch. With several, the last
                // one iterated wins.
                modemService = service;
                continue;
            }
            CollaborationUtils.sendMessageToHandler(mDmsdpHandler, 7, state, 0, service);
        }
        // The modem moves only during an active call (state 0). For example, state 204 with call
        // state 1 only logs, even if a modem service was found.
        if (mPcAdapter != null && mCurrentCallState == 0) {
            LogUtils.logInfo(TAG, "state call up .switch.");
            switchModemDevice(modemService, state);
        } else {
            Log.e(TAG, "mPcAdapter is null. Or not in calling state.");
        }
    }

    /**
     * Tracks call state changes and forwards each new state to sHandler as message 14. A phone
     * video call is flagged for device type 1, status 0 and no headset, and cleared by status 1.
     */
    public final void onVideoCallStateChanged(int callStatus, int callType, int deviceType) {
        TextHelper.logDebugBuilderInt(TextHelper.buildFiveParts("onVideoCallStateChanged , callStatus : ", callStatus, ", callType : ", callType, ", deviceType : ")
                .append(deviceType).append(", mCurrentCallSate : "), this.mCurrentCallState, TAG);
        if (deviceType == 1 && callStatus == 0 && !BluetoothUtil.isWiredHeadsetConnected(context) && !BluetoothUtil.isBluetoothAudioConnected(context)) {
            mIsPhoneVideoCall = true;
        }
        if (callStatus == 1) {
            mIsPhoneVideoCall = false;
        }
        // Repeats are dropped after the first report. For example, starting from state 1, a first
        // report of 1 is still forwarded and a second report of 1 is not.
        if (callStatus == this.mCurrentCallState && !mIsFirstCallState) {
            Log.w(TAG, "Repetitive state. Don't send it.");
            return;
        }
        this.mCurrentCallState = callStatus;
        if (mIsFirstCallState) {
            mIsFirstCallState = false;
        }
        // sHandler is created statically and is never reassigned in the shown code, so the else
        // branch is a guard only.
        ShareScreenThread.ShareScreenHandler handler = HandoffShareScreenManagerNew.sHandler;
        if (handler != null) {
            ThreeIntPlainMessage message = new ThreeIntPlainMessage();
            message.alpha = callStatus;
            message.beta = callType;
            message.gamma = deviceType;
            // The three values travel as alpha, beta and gamma of a ThreeIntPlainMessage, both int
            // arguments 0.
            CollaborationUtils.sendMessageToHandler(handler, 14, 0, 0, message);
        } else {
            Log.e(TAG, "onVideoCallStateChanged but mHandler is null !");
        }
    }

    /**
     * Handles the device being lost. It closes out the radar row, tells the client, unregisters
     * the data listener, and posts messages 4 and 16 (16 only when the PC supports it).
     */
    public final void processDeviceDisconnect(DMSDPDevice device, int state) {
        LogUtils.logInfo(TAG, "processDeviceDisconnect, onDeviceChange: state=" + state);
        int operateId = this.mMsdpOperateId = PcLogic.getInstance().radarId;
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.setField(operateId, "bizState", 1);
        // State 103 ends the stage without an error code. State 102 also records |state| plus the
        // subsystem offset, for example 102 + offset. Any other state only logs, but the row is
        // still removed.
        if (state == 103) {
            radarTableManager.reportEndStage(this.mMsdpOperateId, 149, 2);
        } else if (state == 102) {
            int msdpOperateId = this.mMsdpOperateId;
            int errorCodeOffset = HwErrorCodeParseUtil.getErrorCodeOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                    4);
            radarTableManager.setField(msdpOperateId, "errorCode", Math.abs(state) + errorCodeOffset);
            radarTableManager.reportEndStage(this.mMsdpOperateId, 149, 2);
        } else {
            TextHelper.logInfoStringInt("else state", state, TAG);
        }
        radarTableManager.removeTable(this.mMsdpOperateId);
        ServiceCallback serviceCallback = this.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onStatus(GarneTorEvent.DISCONNECT_EVENT.getEventType());
        }
        if (device == null) {
            Log.e(TAG, "unregisterMsdpDataListener: device is null!");
        } else if (mPcAdapter == null) {
            Log.e(TAG, "unregisterMsdpDataListener but mPcAdapter == null !!!");
        } else if (mDataListener == null) {
            Log.e(TAG, "unregisterMsdpDataListener but mDataListener == null !!!");
        } else {
            LogUtils.logInfo(TAG, "start unRegister data listener");
            int result;
            synchronized (PcAdapter.LOCK) {
                DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
                if (dmsdpAdapter == null) {
                    LogUtils.logError("PcAdapter", "mDMSDPAdapter is null");
                    result = -2;
                } else {
                    // The data listener is cleared only when unregistration returns 0. On failure
                    // it is kept.
                    result = dmsdpAdapter.unregisterDataListener(2, device, 8);
                }
            }
            if (result != 0) {
                app.handoff2.TextHelper.logDebugStringInt("unregisterMsdpDataListener failed, result = ", result, TAG);
            } else {
                mDataListener = null;
            }
        }
        CollaborationStateManager.getInstance().keepConnected = false;
        CollaborationUtils.sendSimpleMessage(mDmsdpHandler, 4);
        if (BrariLia.isSupportPc(mPcCapability)) {
            CollaborationUtils.sendSimpleMessage(mOtherHandler, 16);
        } else {
            Log.w(TAG, "processDeviceDisconnect, current version don't support dfs!");
        }
        // Sets the multi-display mode setting to 1 as onBinderDied does, then reports the current
        // status data.
        Settings.Secure.putInt(context.getContentResolver(), "coauth_multidisplay_mode_pc", 1);
        CollaborationStatusManager statusManager = CollaborationStatusManager.getInstance();
        EventReporter.getInstance().reportStatus(statusManager.statusData);
    }

    /**
     * Asks the PC to pull up the multi-screen window with action 1. It is skipped when
     * checkDisplayModeCapability has already refused the current fold mode.
     */
    public final void sendPullUpMultiScreenCmd() {
        if (checkDisplayModeCapability()) {
            return;
        }
        HiTrace.clearId();
        HiTraceId id = HiTrace.begin(CollaborationBussinessType.MIRROR_START.getName(), 0);
        LogUtils.logInfo(TAG, "send pull up hw multi screen cmd.");
        PadCommonUtils.wakeUpScreen(OneHopApplication.themeContext);
        MultiScreenCastMessage message = new MultiScreenCastMessage();
        message.action = 1;
        ServiceCallback serviceCallback = this.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onPacket(message);
        }
        HiTrace.end(id);
    }

    /**
     * Drops the adapter session after a timeout or binder death. The device listener is
     * unregistered while mPcAdapter is still set, and resetState, which nulls it, runs last.
     */
    public final void releaseMsdp() {
        Log.e(TAG, "release MSDP MESSAGE_MSDP_TIME_OUT OR MSDP ON_BINDER_DIED");
        ServiceCallback serviceCallback = this.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onFlags(com.huawei.pcassistant.R.string.info_msg_action_switch_meida_phone, false, false);
        }
        DeviceEventListener deviceEventListener = this.mDeviceEventListener;
        if (deviceEventListener != null) {
            PcAdapter pcAdapter = mPcAdapter;
            if (pcAdapter != null) {
                pcAdapter.unregisterDeviceListener(deviceEventListener);
            }
            this.mDeviceEventListener = null;
        }
        // The input-method listeners and the capsule window state are taken down before the
        // adapter itself is released.
        deinitRemoteInputService();
        notifyCapsuleMultiScreenStatus(false);
        PcAdapter.release();
        resetState();
    }

    /**
     * Queues a big-data report of one device's source-side state as message 49. The report handler
     * is created on demand if it is missing.
     */
    public final void reportDeviceSwitchData(int deviceType, boolean isOn) {
        LogUtils.checkModuleLoggable(TAG);
        DeviceSwitchEntry deviceSwitchEntry = new DeviceSwitchEntry();
        deviceSwitchEntry.mDeviceType = deviceType;
        deviceSwitchEntry.mIsEnabledInSource = isOn;
        deviceSwitchEntry.mConnectMode = mIsSyraTecDmsdp ? 1 : 0;
        BdReporter.getInstance();
        Log.e("Handoff-BDReporter", "reportDeviceSwitch enter");
        if (BdReporter.reportHandler == null) {
            Log.e("Handoff-BDReporter", "reportDeviceSwitchData sReportHandler is null");
            BdReporter.initReportHandler();
        }
        BdReporter.reportHandler.obtainMessage(49, deviceSwitchEntry).sendToTarget();
    }

    /**
     * Returns to the no-connection state: transfer server stopped, data listener and device
     * dropped, retry count zeroed, maps cleared, adapter forgotten and the switch manager
     * deinitialized. Adapter-dependent methods then bail out until a new adapter arrives.
     */
    public final void resetState() {
        stopTransferServer();
        mDataListener = null;
        mConnectedDevice = null;
        mConnectRetryCount = 0;
        ConcurrentHashMap<String, Boolean> stateMap = this.mDmsdpDeviceServiceStateMap;
        if (stateMap != null) {
            stateMap.clear();
        }
        ConcurrentHashMap<String, DMSDPDeviceService> serviceMap = this.mDmsdpDeviceServiceMap;
        if (serviceMap != null) {
            serviceMap.clear();
        }
        mPcAdapter = null;
        VirtualDeviceSwitchManager.getInstance().deinit();
    }

    /**
     * Forgets the device services (and their states) of an earlier connection.
     */
    public final void clearDeviceServices() {
        ConcurrentHashMap<String, Boolean> stateMap = this.mDmsdpDeviceServiceStateMap;
        if (stateMap != null) {
            stateMap.clear();
        }
        ConcurrentHashMap<String, DMSDPDeviceService> serviceMap = this.mDmsdpDeviceServiceMap;
        if (serviceMap != null) {
            serviceMap.clear();
        }
    }

    /**
     * SyraTec sessions that own a session server stop and drop it. Every other case, including
     * SyraTec without one, stops the shared TransferServer instance.
     */
    public final void stopTransferServer() {
        if (mIsSyraTecDmsdp) {
            TransferSessionServer transferSessionServer = mTransferSessionServer;
            if (transferSessionServer != null) {
                transferSessionServer.stop();
                mTransferSessionServer = null;
                return;
            }
        }
        TransferServer.InstanceHolder.INSTANCE.stop();
    }

    /**
     * Starts or stops the front camera service on the PC and reports the result. Turning it on
     * first sends the camera configuration through updateCameraService.
     */
    public final void switchFrontCameraService(DMSDPDeviceService service, boolean isDeviceServiceOn) {
        SinkLogHelper.logStringAndFlag("switchCameraService: isDeviceServiceOn : ", isDeviceServiceOn, TAG);
        if (service == null) {
            Log.e(TAG, "switchFrontCameraService dmsdpDeviceService is null");
            return;
        }
        if (mPcAdapter == null) {
            Log.e(TAG, "switchFrontCameraServiceOn mPcAdapter is null");
            return;
        }
        DeviceSwitchEntry deviceSwitchEntry = new DeviceSwitchEntry();
        deviceSwitchEntry.mConnectMode = mIsSyraTecDmsdp ? 1 : 0;
        deviceSwitchEntry.mTraceId = HiTraceEventPoster.getInstance().traceId;
        deviceSwitchEntry.mDeviceType = 1;
        deviceSwitchEntry.mSwitchDirection = isDeviceServiceOn ? 1 : 2;
        long currentTimeMillis = System.currentTimeMillis();
        int result;
        if (isDeviceServiceOn) {
            updateCameraService(service);
            LogUtils.logInfo(TAG, "switchCameraService startDeviceService");
            result = mPcAdapter.startDeviceService(service);
        } else {
            LogUtils.logInfo(TAG, "switchCameraService stopDeviceService");
            result = mPcAdapter.stopDeviceService(service);
        }
        deviceSwitchEntry.mVirtualDeviceElapsedTime = (int) (System.currentTimeMillis() - currentTimeMillis);
        // Only a successful result records the new state in mDmsdpDeviceServiceStateMap. The
        // reported source-side flag is the negation, so turning the PC camera on reports the
        // source side as off.
        if (result == 0) {
            reportDeviceSwitchData(1, !isDeviceServiceOn);
            ConcurrentHashMap<String, Boolean> stateMap = this.mDmsdpDeviceServiceStateMap;
            if (stateMap != null) {
                stateMap.put(service.c, isDeviceServiceOn);
            }
        } else {
            LogUtils.logInfo(TAG, "camera switch result is failed!");
        }
        LogUtils.logInfo(TAG, "isDeviceServiceOn " + isDeviceServiceOn + ",result:" + result);
        deviceSwitchEntry.mVirtualDeviceSwitchResults = result;
        HiTraceEventPoster.getInstance().postEvent(deviceSwitchEntry);
    }

    /**
     * Follows the camera state and orientation broadcasts registered by handleShareScreenStart.
     * Each field is updated only when its extra is present, so older values carry over.
     */
    public final class CameraStatusReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "CameraStatusChangedReceiver intent is null");
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "CameraStatusChangedReceiver action is null");
                return;
            }
            if ("huawei.media.CAMERA_STATE_CHANGED_ACTION".equals(action)) {
                LogUtils.logInfo(TAG, "cameraStateChange...");
                if (CollaborationUtils.hasIntentExtra(intent, "cameraId")) {
                    HandoffShareScreenManagerNew.this.mId = CollaborationUtils.readStringExtra(intent, "cameraId");
                }
                if (CollaborationUtils.hasIntentExtra(intent, "cameraState")) {
                    HandoffShareScreenManagerNew.this.mCameraStatus = CollaborationUtils.readIntExtra(intent,
                            "cameraState", -1);
                    CollaborationUtils.cameraStatus = HandoffShareScreenManagerNew.this.mCameraStatus;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("mCameraStatus : "), HandoffShareScreenManagerNew.this.mCameraStatus,
                            TAG);
                }
                if (CollaborationUtils.hasIntentExtra(intent, "packagename")) {
                    HandoffShareScreenManagerNew.this.mCameraPackageName = CollaborationUtils.readStringExtra(intent,
                            "packagename");
                }
                // The PC camera is switched on only when the id is known, media is not on the
                // phone, the state is 1 and the id is "0" or "1". For example, camera "2" is
                // logged as an error.
                if (HandoffShareScreenManagerNew.this.mId == null) {
                    Log.e(TAG, "cameraId is invalid");
                } else if (VirtualDeviceSwitchManager.getInstance().getMediaOnSource()) {
                    Log.e(TAG, "MSDP Media Service state in phone");
                } else {
                    HandoffShareScreenManagerNew manager = HandoffShareScreenManagerNew.this;
                    if (manager.mCameraStatus != 1) {
                        LogUtils.checkModuleLoggable(TAG);
                    } else if (!"1".equals(manager.mId) && !"0".equals(HandoffShareScreenManagerNew.this.mId)) {
                        Log.e(TAG, "cameraId is error ");
                    } else {
                        HandoffShareScreenManagerNew.this.switchFrontCameraService(HandoffShareScreenManagerNew.this.mFrontCameraService, true);
                    }
                }
            }
            if ("hw_multicast.CAMERA_ORIENTATION_CHANGED_ACTION".equals(action)) {
                LogUtils.logInfo(TAG, "cameraOrientationChange...");
                if (CollaborationUtils.hasIntentExtra(intent, "packagename")) {
                    String packageName = CollaborationUtils.readStringExtra(intent, "packagename");
                    // Orientation broadcasts naming a different package are ignored. One with no
                    // package name is treated as the current user.
                    if (!TextUtils.isEmpty(packageName) && !packageName.equals(HandoffShareScreenManagerNew.this.mCameraPackageName)) {
                        LogUtils.logInfo(TAG, TextHelper.startBuilder("pkgName is not the camera used pkgName.mCameraUsedPkgName:")
                                .append(HandoffShareScreenManagerNew.this.mCameraPackageName).append("new cameraUsedPkgName:")
                                .append(packageName).toString());
                        return;
                    }
                }
                if (CollaborationUtils.hasIntentExtra(intent, "multiDisplayCast")) {
                    HandoffShareScreenManagerNew.this.mInMultiDisplay = CollaborationUtils.readBooleanExtra(intent,
                            "multiDisplayCast", false);
                }
                // Re-sends the camera configuration so orientation follows the new multi-display
                // flag.
                HandoffShareScreenManagerNew.this.updateCameraService(HandoffShareScreenManagerNew.this.mFrontCameraService);
            }
        }
    }

    /**
     * Forwards each response with an action to sHandler as message 19. The result goes in arg1, -1
     * when missing, and the intent is the payload.
     */
    public static final class ResponseReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtils.checkModuleLoggable(TAG);
            if (intent.getAction() == null) {
                Log.e(TAG, "onReceive : action is null!");
            } else {
                int responseResult = CollaborationUtils.readIntExtra(intent, "responseResult", -1);
                CollaborationUtils.sendMessageToHandler(HandoffShareScreenManagerNew.sHandler, 19, responseResult, 0, intent);
            }
        }
    }

    /**
     * Values stored in mAudioOutputMode. PHONE is 0 and PC is 1.
     */
    public enum AudioOutputMode {
        PHONE(0),
        PC(1);

        private int mOutputMode;

        AudioOutputMode(int mOutputMode) {
            this.mOutputMode = mOutputMode;
        }

        public int getMode() {
            return mOutputMode;
        }
    }

    /**
     * Handles the two local broadcasts registered at start. A device-service change sets the call
     * state before onDeviceMediaModemStateChanged reads it.
     */
    public final class CallStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: intent is null!");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "onReceive: action is null!");
                return;
            }
            if (!action.equals("ACTION_CALL_STATE_UPDATED")) {
                if (action.equals("ACTION_DEVICE_SERVICE_CHANGE")) {
                    // Missing extras default to device state 205 and call status 1. With these
                    // defaults, media is recorded on the phone side and the modem is not switched.
                    int deviceState = CollaborationUtils.readIntExtra(intent, "key_device_state", 205);
                    HandoffShareScreenManagerNew.this.mCurrentCallState = CollaborationUtils.readIntExtra(intent,
                            "key_call_status", 1);
                    HandoffShareScreenManagerNew.this.onDeviceMediaModemStateChanged(deviceState);
                }
            } else {
                // Call updates default to status 1, type 0 and device type 1 when the extras are
                // missing.
                int callStatus = CollaborationUtils.readIntExtra(intent, "key_call_status", 1);
                int callType = CollaborationUtils.readIntExtra(intent, "key_call_type", 0);
                int deviceType = CollaborationUtils.readIntExtra(intent, "key_device_type", 1);
                HandoffShareScreenManagerNew.this.onVideoCallStateChanged(callStatus, callType, deviceType);
            }
        }
    }

    public interface HandoffCallback {}
}
