/*
 * Manages the phone side of casting apps to a PC as separate windows. It watches system state and
 * turns changes into notifications sent through shareScreenCmdManager: display add, change and
 * removal, the app-lock list, single-hand mode, cover broadcasts, the proximity sensor and the
 * fold display mode. Two handlers route message ids to handler objects through callback maps: one
 * takes assistant messages and the other takes framework messages relayed by fwkMessenger. The
 * constructor registers the display listener and app-lock observer with a few callbacks;
 * handleShareScreenInit later adds the messenger, sensor, cover receiver, fold listener and the
 * remaining callbacks before marking the cast active. Subclasses supply window lists, the
 * main-window test, closing and window notifications, and they share mainDisplayId,
 * isInMultiDisplayCast and the screen sizes with the listeners here.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import util.LogUtils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.widget.Toast;

import protocol.ConnectionConfigPacket;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.content.ContentResolverEx;
import com.huawei.android.content.ContextEx;
import com.huawei.android.content.pm.UserInfoEx;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.media.AudioDeviceInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.os.UserManagerEx;
import com.huawei.android.provider.SettingsEx;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.device.HandoffUtils;
import handoff.dfx.DfxReportUtil;
import handoff.dfx.DfxReporter;
import app.handoff10.LockScreenLayerManager;
import app.handoff10.SecurityLayerManager;
import app.handoff.message2.BundleTaskIdFilter;
import app.handoff.message2.LayerMessageHandler;
import app.handoff.message2.ManagerMessageHandler;
import model.MultiScreenAppCloseEntry;
import multicast.PcAdapterHolder;
import model.MultiScreenAppEntry;
import handoff.multistream.MagicWinState;
import handoff.multistream.MultiStreamDisplayInfo;
import handoff.multistream.MultiStreamWindowUtils;
import app.multiwindow.MultiWindowInfo;
import app.handoff8.MultiDisplayHintNotification;
import app.handoff8.MultiDisplayLightSensorNotification;
import app.handoff8.MultiDisplayLockScreenNotification2;
import app.handoff8.MultiDisplayModifyWindowRequest;
import app.handoff8.MultiDisplayRemoteConfigXmlNotification;
import app.handoff8.MultiDisplayTaskBitmapNotification;
import app.handoff8.MultiDisplayWindowUpdateNotification;
import handoff.util2.HandoffUtil;
import handoff7.PowerKitManager;
import app.handoff2.TextHelper;
import handoff.callbacks.CallbackDispatcher;
import util.CommUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Subclasses must pass a non-null context whose content resolver is non-null. Otherwise the
 * constructor returns at once and leaves context, both handlers, the thread pool and all
 * registrations null or unset, and most methods then only log and return.
 */
public abstract class HandoffMultiCastBaseManager {
    private static final String TAG = "HANDoff-HandoffMultiCastBaseManager";

    /**
     * Bundle keys for the local and virtual layer and display rectangles, each in a portrait
     * (PORT) and a landscape (LAND) form. resetFwkMultiCastParams sends all eight with an empty
     * Rect, and the string values themselves are the keys the receiver sees.
     */
    private static final String LOC_LAYER_RECT_PORT = "local_layer_rect_port";

    private static final String LOC_DISPLAY_RECT_PORT = "local_diaplay_rect_port";

    private static final String VIRT_LAYER_RECT_PORT = "virtual_layer_rect_port";

    private static final String VIRT_DISPLAY_RECT_PORT = "virtual_diaplay_rect_port";

    private static final String LOC_LAYER_RECT_LAND = "local_layer_rect_land";

    private static final String LOC_DISPLAY_RECT_LAND = "local_diaplay_rect_land";

    private static final String VIRT_LAYER_RECT_LAND = "virtual_layer_rect_land";

    private static final String VIRT_DISPLAY_RECT_LAND = "virtual_diaplay_rect_land";

    /**
     * Handler for assistant-side messages. The constructor maps ids 22 to 24, which serve the
     * single-hand-mode wait in handleShareScreenInit. setFwkSupportMultiCast adds id 25, which
     * onDisplayAdded and the fold listener post with the fold display mode as argument.
     */
    public ShareScreenThread.ShareScreenHandler handoffAssistantHandler;

    /**
     * Receives the framework messages that fwkMessenger re-posts. It starts with ids 9, 10 and 11,
     * and setFwkSupportMultiCast later adds thirteen more ids.
     */
    public ShareScreenThread.ShareScreenHandler fwkHandler;

    /**
     * Single-thread executor with an unbounded queue, so proximity notifications leave the sensor
     * callback and are sent one at a time, in order. releaseResources shuts it down and sets it to
     * null; after that, setProximityState drops changes.
     */
    public ThreadPoolExecutor threadPool;

    // Multi display cast supported mode, -1 if not supported
    public int multiCastMode;

    /**
     * Null only when the constructor returned early, which is why many methods check it before
     * use.
     */
    public Context context;

    public boolean isSourceRole;

    public boolean isSinkRole;

    public boolean castReady = false;
    public PcAdapterHolder pcAdapterHolder = new PcAdapterHolder();

    public HandoffShareScreenCmdManager shareScreenCmdManager;

    public HandoffShareScreenManagerNew.HandoffCallback shareScreenListener;

    public HandoffShareScreenManagerNew shareScreenManager;

    public int topTaskId;

    public int topTaskState;

    public String lastPackageName;

    public String floatPackageName;

    /**
     * Set by handleShareScreenInit. The value 1 writes the PC pause setting as true, and any other
     * value writes it as false.
     */
    public int shareScreenInitState;

    /**
     * Id of the cast display that onDisplayAdded adopted, or -1 when none is adopted. While it is
     * -1, only the first matching display added is taken. onDisplayRemoved resets it to -1 when
     * that display goes away during a cast.
     */
    public int mainDisplayId = -1;

    public int pcScreenWidth = 0;

    public int pcScreenHeight = 0;

    /**
     * Set true near the end of handleShareScreenInit and false when the adopted cast display is
     * removed. While it is false, display add and change events are ignored, dealMainWndAppName
     * sends no start command and retrieveRemoteConfigXml sends no retry notification.
     */
    public boolean isInMultiDisplayCast = false;

    // Record whether multi screen interaction is supported
    public boolean isMultiDisplayCastSupport = false;

    // Record whether sink side multi-screen interaction is supported
    public boolean isMultiDisplayCastSinkSupport = false;

    /**
     * Guards fwkMessenger against being registered more than once across repeated
     * handleShareScreenInit calls.
     */
    public boolean hasMessengerRegistered = false;

    // Package name of the main window app, as the framework last reported it
    public String lastAppLabel;

    // Whether the cast-sink listener is registered with the system, and the sink feature value
    // sent with it (7 with the flag, 3 without)
    public boolean sinkFeatureRegistered = false;

    public boolean sinkFeatureFlag = false;

    // Like sinkFeatureFlag, told to the PC in the width/height response (1 set, 0 not).
    public boolean rotationFlag = false;

    public boolean secondarySinkFlag = false;

    /**
     * Listener whose only action is to log the extras bundle it receives.
     */
    public com.huawei.android.app.IHwActivityNotifierEx sinkListener = new com.huawei.android.app.IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("cast sink state changed: ").append(extras).toString());
        }
    };

    public SensorManager sensorManager;

    public Sensor proximitySensor;

    /**
     * Set after the first registration attempt even when the sensor service lookup failed, so
     * registration is tried only once.
     */
    public boolean sensorRegistered = false;

    /**
     * Guards the cover broadcast receiver against being registered twice by handleShareScreenInit.
     */
    public boolean coverReceiverRegistered = false;

    /**
     * Phone size filled by initPhoneScreen. On foldables it follows foldDisplayMode; otherwise it
     * is the initial size of the default display.
     */
    public int phoneScreenWidth = 0;

    public int phoneScreenHeight = 0;

    // Screen resolution as width and height
    public int[] screenResolution = new int[2];

    public int[] displaySizeBuffer = new int[2];

    /**
     * Reset to 1 by onDisplayAdded on foldable devices when the cast display is adopted.
     */
    public int windowMode = 1;

    public int lastDisplayId = -1;

    public DisplayManager displayManager;

    /**
     * True only for single-display foldables. initFoldableDevice sets it before parsing the size
     * property, so it stays true even when that property is missing or malformed and the sizes
     * remain -1.
     */
    public boolean isFoldable = false;

    /**
     * Fold mode that initPhoneScreen switches on (1, 2 or 3, 7) and that dealMainWndAppName
     * compares with 1. Its starting value 0 falls into the unknown-mode branch of initPhoneScreen
     * and leaves the sizes unchanged.
     */
    public int foldDisplayMode = 0;

    /**
     * Set only by the gstate parse branch of initFoldableDevice, from field 0, with the full
     * height as its height.
     */
    public int foldSubScreenWidth = -1;

    public int foldSubScreenHeight = -1;

    /**
     * True when field 1 of the fold property is non-zero and the nine-field branch did not apply.
     * dealMainWndAppName then substitutes the launcher package in start commands whenever
     * foldDisplayMode is not 1.
     */
    public boolean isFoldGstate = false;

    /**
     * True after the camera package reached the main window while audio was routed to the PC. When
     * another package follows and audio is no longer from the PC, state 204 is reported and this
     * is cleared.
     */
    public boolean cameraFloatingActive = false;

    /**
     * This and lastAppLockState hold the last flags that dealMainWndAppName sent with a start
     * command.
     */
    public int lastResizableState = 0;

    public int lastAppLockState = 0;

    // Package names by task id
    public Map<Integer, String> taskPackageMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds the blurred task bitmap bytes under a fixed key. handleTaskBitmap sends them with
     * bitmapTaskId whenever this bundle is non-null.
     */
    public Bundle taskBitmapBundle = null;

    public String currentPackageName;

    public HashMap<Integer, MultiStreamDisplayInfo> windowMap = new HashMap<>();

    public int bitmapTaskId = 0;

    // Full screen width of the fold screen
    public int foldFullScreenWidth = -1;

    // Full screen height of the fold screen
    public int foldFullScreenHeight = -1;

    // Width of the unfolded screen when the fold screen is in gstate
    public int foldGstateScreenWidth = -1;

    // Height of the unfolded screen when the fold screen is in gstate
    public int foldGstateScreenHeight = -1;

    /**
     * Only incremented in retrieveRemoteConfigXml, which retries only while this is below 1.
     */
    public int remoteConfigRetryCount = 0;

    /**
     * Gate checked by proximityListener. While it is false, readings are ignored and
     * lastProximityState keeps its old value, so no notification is sent.
     */
    public boolean isProximityEnabled = false;

    /**
     * Guards the single-hand-mode observer, which is registered lazily in handleShareScreenInit
     * rather than in the constructor.
     */
    public boolean singleHandObserverRegistered = false;

    /**
     * Guards the app-lock observer. The constructor sets it and releaseResources clears it when
     * unregistering.
     */
    public boolean appLockObserverRegistered = false;

    /**
     * Guards the display listener. It is set only when a DisplayManager was found, and cleared by
     * releaseResources.
     */
    public boolean displayListenerRegistered = false;

    // proximity sensor value, 0 is not cover, 1 is cover
    public int lastProximityState = 0;

    /**
     * Created in the constructor and not used elsewhere in this class.
     */
    public MagicWinState taskWindowHelper;

    public int foldMainScreenWidth = -1;

    public int foldMainScreenHeight = -1;

    /**
     * foldSubWidth and foldSubHeight are set only by the last parse branch, when field 6 is
     * non-zero. initPhoneScreen then uses them for screenResolution in modes 2 and 3, while
     * phoneScreenWidth and phoneScreenHeight keep the main size.
     */
    public int foldSubWidth = -1;

    public int foldSubHeight = -1;

    /**
     * Created and registered once, on foldables, in handleShareScreenInit. It posts each new mode
     * to handoffAssistantHandler as message 25 with the mode as argument.
     */
    public HwFoldScreenManagerEx.FoldDisplayModeListener foldDisplayModeListener = null;

    /**
     * FloatingWindow
     */
    public static final class FloatingWindow {
        public int taskId;

        public String packageName;

        /**
         * Stays 0 when the window is built with the two-argument constructor.
         */
        public int displayId;

        public FloatingWindow(int taskId, String packageName) {
            this.taskId = taskId;
            this.packageName = packageName;
            this.displayId = 0;
        }

        public FloatingWindow(int taskId, String packageName, int displayId) {
            this.taskId = taskId;
            this.packageName = packageName;
            this.displayId = displayId;
        }
    }

    /**
     * Turns proximity readings into a 0/1 state: a first value below 5 counts as covered (1) and
     * anything else as not covered (0), so 0.0 gives 1 and 5.0 gives 0. Events with no sensor,
     * another sensor type or no values are dropped, and setProximityState suppresses repeats of
     * the same state.
     */
    public final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public final void onSensorChanged(SensorEvent event) {
            if (event == null) {
                Log.e(TAG, "onSensorChanged: event is null!");
                return;
            }
            if (event.sensor == null) {
                Log.e(TAG, "onSensorChanged: event.sensor is null!");
                return;
            }
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }
            if (event.values == null || event.values.length <= 0) {
                return;
            }
            float distance = event.values[0];
            LogUtils.checkModuleLoggable(TAG);
            if (isProximityEnabled) {
                setProximityState((distance < 5) ? 1 : 0);
            }
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Registered with the framework in handleShareScreenInit. Each incoming message is re-posted
     * to fwkHandler as a new message with the same what, arg1, arg2 and obj, so the handling runs
     * on that handler's thread through its callback map.
     */
    @SuppressLint("HandlerLeak")
    public final Messenger fwkMessenger = new Messenger(new Handler() {
        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(TAG, "handleMessage: fwk message is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage: receive fwk message, message id = "), message.what,
                    TAG);
            CollaborationUtils.sendMessageToHandler(fwkHandler, message.what, message.arg1, message.arg2, message.obj);
        }
    });

    /**
     * Tracks the cast display during a cast. An add adopts the first matching display as
     * mainDisplayId and posts the current top app as message 5. A change passes the new size to
     * updateDisplaySize. Removal of the adopted display ends the cast and closes its windows.
     */
    public DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public final void onDisplayAdded(int displayId) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("onDisplayAdded: mainDisplayId = ").append(mainDisplayId)
                    .append(", currentDisplayId = ").append(displayId).toString());
            if (displayManager == null) {
                Log.e(TAG, "handleDisplayAdd: displayManager is null!");
                return;
            }
            Display display = displayManager.getDisplay(displayId);
            // Skips displays that appear outside a cast or whose name is not the expected cast
            // display name.
            if (!isInMultiDisplayCast || display == null || !"HiSightPCDisplay".equals(display.getName())) {
                Log.w(TAG, "handleDisplayAdd: the display is not created by cast+");
                return;
            }
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            LogUtils.logInfo(TAG, "handleDisplayAdd: the size of display" + displayId + " is " + displaySize);
            // Only the first cast display is adopted; later ones are logged with their size and
            // then ignored.
            if (mainDisplayId != -1) {
                return;
            }
            // On foldables the current fold mode is posted as message 25, so the mode handling
            // runs again now that the cast display exists.
            if (isFoldable) {
                windowMode = 1;
                int currentDisplayMode = HwFoldScreenManagerEx.getDisplayMode();
                TextHelper.logDebugBuilderInt(TextHelper.buildStringIntString(
                        "handleDisplayAdd: display mode changed while display add, cur mode = ", currentDisplayMode,
                        ", last mode = "), foldDisplayMode, TAG);
                CollaborationUtils.sendMessageWithArgs(handoffAssistantHandler, 25, currentDisplayMode);
            }
            // Message 5 carries the bundle built from the task list, which may be empty;
            // mainDisplayId is assigned only after the message is posted.
            Bundle topActivity = buildTopActivityBundleForDisplayAdd();
            CollaborationUtils.sendMessageToHandler(fwkHandler, 5, 0, 0, topActivity);
            mainDisplayId = displayId;
        }

        @Override
        public final void onDisplayChanged(int displayId) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("onDisplayChanged: mainDisplayId = ").append(mainDisplayId)
                    .append(", currentDisplayId = ").append(displayId).toString());
            if (displayManager == null) {
                Log.e(TAG, "handleDisplayChanged: displayManager is null!");
                return;
            }
            Display display = displayManager.getDisplay(displayId);
            if (!isInMultiDisplayCast || display == null || !"HiSightPCDisplay".equals(display.getName())) {
                return;
            }
            // Reads the size through MultiStreamWindowUtils, whereas onDisplayAdded uses
            // Display.getRealSize. Any display with the expected name triggers this, not only
            // mainDisplayId.
            Point displaySize = MultiStreamWindowUtils.getDisplaySizeByDisplayEx(displayId);
            LogUtils.logInfo(TAG, "handleDisplayChanged: the size of display" + displayId + " is " + displaySize);
            updateDisplaySize(displayId, displaySize);
        }

        @Override
        public final void onDisplayRemoved(int displayId) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("onDisplayRemoved: mainDisplayId = ").append(mainDisplayId)
                    .append(", currentDisplayId = ").append(displayId).toString());
            // Only removal of the adopted display matters. The flags are cleared before
            // closeMultiDisplayWindows runs, so a repeated removal event for the same id returns
            // early.
            if (mainDisplayId != displayId) {
                return;
            }
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("handleDisplayRemove: mIsInMultiDisplayCast = "),
                    isInMultiDisplayCast, TAG);
            if (!isInMultiDisplayCast) {
                return;
            }
            isInMultiDisplayCast = false;
            mainDisplayId = -1;
            closeMultiDisplayWindows(SubWindowEntry.CloseMode.MAIN_WINDOW_DISPLAY_EXCEPTION);
        }
    };

    /**
     * When the single-hand setting changes while message 23 is still pending, the delayed 23 is
     * replaced by an immediate 24. With no 23 pending, the change is ignored.
     * handleShareScreenInit posts 23 with a 100 ms delay when it finds single-hand mode on.
     */
    public ContentObserver singleHandModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (CollaborationUtils.hasPendingMessage(handoffAssistantHandler, 23)) {
                CollaborationUtils.removeMessageFromHandler(handoffAssistantHandler, 23);
                CollaborationUtils.sendSimpleMessage(handoffAssistantHandler, 24);
            }
        }
    };

    /**
     * Reads the cover-open extra from the cover state broadcast, with true as the fallback value,
     * and forwards it as a cover notification to the PC.
     */
    public final BroadcastReceiver coverStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive, the intent is null!");
                return;
            }
            String action = intent.getAction();
            if ("com.huawei.android.cover.STATE".equals(action)) {
                boolean isCoverOpen = CollaborationUtils.readBooleanExtra(intent, "coverOpen", true);
                LogUtils.checkModuleLoggable(TAG);
                sendCoverModeNotify(isCoverOpen);
            }
        }
    };

    /**
     * On any change to the app-lock list setting, goes through every profile of the current user
     * and splits that profile's semicolon-separated list. It calls removeLockAppWindow for each
     * floating window whose package is listed: with the list "a;b" and floating windows for b and
     * c, only b's window is removed. A package listed under several profiles triggers the call
     * once per profile.
     */
    public ContentObserver appLockObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (context == null) {
                Log.e(TAG, "onChange: context is null");
                return;
            }
            Object userManagerService = context.getSystemService(Context.USER_SERVICE);
            if (!(userManagerService instanceof UserManager)) {
                Log.e(TAG, "onChange: userManager is not UserManager");
                return;
            }
            UserManager um = (UserManager) userManagerService;
            List profiles = UserManagerEx.getProfiles(um, ContextEx.getUserId(context));
            if (profiles == null) {
                Log.e(TAG, "onChange: profiles is null");
                return;
            }
            // Floating windows are collected once, before the profile loop, so every profile is
            // matched against the same snapshot.
            List<Bundle> allTask = HandoffUtils.getTaskList();
            ArrayList<FloatingWindow> floatingWindows = new ArrayList<>();
            collectFloatingWindows(allTask, floatingWindows);
            int size = profiles.size();
            for (int i = 0; i < size; i++) {
                UserInfoEx userInfo = (UserInfoEx) profiles.get(i);
                if (userInfo == null) {
                    continue;
                }
                int myUserId = userInfo.getUserInfoId();
                String appLock = SettingsEx.Secure.getStringForUser(context.getContentResolver(),
                        "app_lock_list", myUserId);
                if (TextUtils.isEmpty(appLock)) {
                    continue;
                }
                String[] pkgs = appLock.split(";");
                if (pkgs == null) {
                    Log.e(TAG, "removeLockAppWindowNotify : floatingWindow is null or pkgs is null");
                    continue;
                }
                for (String pkg : pkgs) {
                    for (FloatingWindow window : floatingWindows) {
                        if (pkg != null && window != null && pkg.equals(window.packageName)) {
                            LogUtils.logInfo(TAG, "removeLockAppWindowNotify: An app lock has been added to " + pkg);
                            removeLockAppWindow(window);
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds both handlers with their first callbacks, creates the pool and reads the multi-cast
     * capability, which resets the framework parameters when casting is supported. It registers
     * the display listener and the app-lock observer for user handle -1, reads the fold sizes and
     * hands the command manager to the two layer singletons. The listener is stored last.
     */
    public HandoffMultiCastBaseManager(Context context, boolean isSourceRole, boolean isSinkRole,
                                       HandoffShareScreenCmdManager shareScreenCmdManager,
                                       HandoffShareScreenManagerNew.HandoffCallback listener) {
        LogUtils.logInfo(TAG, "init: ...");
        if (context == null) {
            Log.e(TAG, "init: context is null");
            return;
        }

        if (context.getContentResolver() == null) {
            Log.e(TAG, "init: contentResolver is null");
            return;
        }

        this.context = context;
        this.isSourceRole = isSourceRole;
        this.isSinkRole = isSinkRole;

        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> assistantCallbacks = new HashMap<>();
        assistantCallbacks.put(22, new ManagerMessageHandler(this, 0));
        assistantCallbacks.put(23, new ManagerMessageHandler(this, 1));
        assistantCallbacks.put(24, new ManagerMessageHandler(this, 2));
        handoffAssistantHandler = new ShareScreenThread.ShareScreenHandler("Handoff-AssistantHandler",
                assistantCallbacks);

        HashMap<Integer, ShareScreenThread.ShareScreenMessageCallback> fwkCallbacks = new HashMap<>();
        fwkCallbacks.put(11, new ManagerMessageHandler(this, 3));
        // Ids 9 and 10 go to the lock screen and security layer singletons rather than to this
        // manager.
        fwkCallbacks.put(9, new LayerMessageHandler(LockScreenLayerManager.LockScreenLayerHolder.INSTANCE, 0));
        fwkCallbacks.put(10, new LayerMessageHandler(SecurityLayerManager.SecurityLayerHolder.INSTANCE, 3));
        fwkHandler = new ShareScreenThread.ShareScreenHandler("Handoff-FwkHandler", fwkCallbacks);

        if (threadPool == null) {
            threadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        }

        // Runs before the display listener is registered. On supported devices it turns framework
        // PC multi-cast mode off and clears the PC size and rects.
        initMultiDisplayCastCapability();

        Object displayManagerService = context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManagerService instanceof DisplayManager) {
            this.displayManager = (DisplayManager) displayManagerService;
        }

        // The guard flags keep each registration single, and releaseResources clears them when it
        // unregisters.
        if (!displayListenerRegistered && this.displayManager != null) {
            this.displayManager.registerDisplayListener(displayListener, null);
            displayListenerRegistered = true;
        }

        if (!appLockObserverRegistered) {
            ContentResolverEx.registerContentObserver(context.getContentResolver(),
                    Settings.Secure.getUriFor("app_lock_list"), false, appLockObserver, -1);
            appLockObserverRegistered = true;
        }

        taskWindowHelper = new MagicWinState();
        initFoldableDevice();

        this.shareScreenCmdManager = shareScreenCmdManager;
        // The layer singletons keep this command manager for their own sends, so a later manager
        // instance replaces the reference for both.
        LockScreenLayerManager.LockScreenLayerHolder.INSTANCE.shareScreenService = shareScreenCmdManager;
        SecurityLayerManager.SecurityLayerHolder.INSTANCE.shareScreenService = shareScreenCmdManager;

        this.shareScreenListener = listener;
    }

    /**
     * Only property values 1 and 2 enable multi-display casting; the default -1 and any other
     * value disable it. The raw value stays in multiCastMode, which isBelowSupportedMultiCastMode
     * compares with the subclass's current state.
     */
    private void initMultiDisplayCastCapability() {
        multiCastMode = SystemPropertiesEx.getInt("hw_mc.multiscreen.windowcast.value", -1);
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("initMultiDisplayCastCapability: supportMultiCastMode = "),
                multiCastMode, TAG);
        if (multiCastMode != 1 && multiCastMode != 2) {
            isMultiDisplayCastSupport = false;
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        isMultiDisplayCastSupport = true;
        resetFwkMultiCastParams();
    }

    // Reads the fold screen sizes from the ro.config.hw_fold_disp property
    private void initFoldableDevice() {
        // Non-foldables and dual-display foldables keep isFoldable false and every fold size at
        // -1.
        if (!HwFoldScreenManagerEx.isFoldable() || CommUtils.isDualDisplayFoldDevice()) {
            return;
        }
        isFoldable = true;
        String hwFoldDispStr = SystemPropertiesEx.get("ro.config.hw_fold_disp", "");
        if (hwFoldDispStr == null || hwFoldDispStr.isEmpty()) {
            Log.e(TAG, "initFoldableDevice: not hw fold display");
            return;
        }
        try {
            String[] hwFoldDispStrList = hwFoldDispStr.split(",");
            // At least six comma-separated fields are needed. With fewer, the sizes stay -1 while
            // isFoldable remains true.
            if (hwFoldDispStrList == null || hwFoldDispStrList.length <= 5) {
                Log.e(TAG, "initFoldableDevice: display size not correct, hwFoldDispStr = " + hwFoldDispStr);
                return;
            }
            // There are three layouts. With nine or more fields and field 8 divided by 100 equal
            // to 3 (for example 350), the gstate width is the sum of fields 1, 2 and 4: fields 1 =
            // 100, 2 = 1000 and 4 = 2000 give 3100. In that layout field 0 is the height of every
            // screen.
            if (hwFoldDispStrList.length >= 9
                    && (Integer.parseInt(hwFoldDispStrList[8]) / 100) == 3) {
                foldFullScreenWidth = Integer.parseInt(hwFoldDispStrList[4]);
                foldFullScreenHeight = Integer.parseInt(hwFoldDispStrList[0]);
                foldMainScreenWidth = Integer.parseInt(hwFoldDispStrList[2]);
                foldMainScreenHeight = Integer.parseInt(hwFoldDispStrList[0]);
                foldGstateScreenWidth = Integer.parseInt(hwFoldDispStrList[1]) + Integer.parseInt(hwFoldDispStrList[2])
                        + Integer.parseInt(hwFoldDispStrList[4]);
                foldGstateScreenHeight = Integer.parseInt(hwFoldDispStrList[0]);
            } else if (Integer.parseInt(hwFoldDispStrList[1]) != 0) {
                foldFullScreenWidth = Integer.parseInt(hwFoldDispStrList[4]);
                foldFullScreenHeight = Integer.parseInt(hwFoldDispStrList[5]);
                foldMainScreenWidth = Integer.parseInt(hwFoldDispStrList[2]);
                foldMainScreenHeight = Integer.parseInt(hwFoldDispStrList[3]);
                foldSubScreenWidth = Integer.parseInt(hwFoldDispStrList[0]);
                foldSubScreenHeight = foldFullScreenHeight;
                isFoldGstate = true;
            } else {
                foldFullScreenWidth = Integer.parseInt(hwFoldDispStrList[4]);
                foldFullScreenHeight = Integer.parseInt(hwFoldDispStrList[5]);
                foldMainScreenWidth = Integer.parseInt(hwFoldDispStrList[2]);
                foldMainScreenHeight = Integer.parseInt(hwFoldDispStrList[0]);
                // Fields 6 and 7 are optional. The sub height comes from field 6 and the width
                // from field 7, and a zero field 6 keeps both at -1.
                if (hwFoldDispStrList.length > 7 && Integer.parseInt(hwFoldDispStrList[6]) != 0) {
                    foldSubWidth = Integer.parseInt(hwFoldDispStrList[7]);
                    foldSubHeight = Integer.parseInt(hwFoldDispStrList[6]);
                }
            }
            LogUtils.logInfo(TAG, "initFoldableDevice: mFoldGstateScreenWidth = " + foldGstateScreenWidth
                    + ", foldMainScreenWidth = " + foldMainScreenWidth + ", foldFullScreenWidth = " + foldFullScreenWidth);
        } catch (NumberFormatException e) {
            Log.e(TAG, SinkLogHelper.concatStrings("initFoldableDevice: hwFoldDisplays parse exception, hwFoldDispStr",
                    hwFoldDispStr));
        }
    }

    /**
     * A null or empty task list gives an empty bundle, which onDisplayAdded still posts as message
     * 5.
     */
    private Bundle buildTopActivityBundleForDisplayAdd() {
        LogUtils.logInfo(TAG, "buildTopActivityBundleForDisplayAdd: handleTaskStackChangeForDisplayAdd in");
        List<Bundle> allTask = HandoffUtils.getTaskList();
        if (allTask == null || allTask.size() == 0) {
            Log.w(TAG, "buildTopActivityBundleForDisplayAdd: allTask is null or empty!");
            return new Bundle();
        }
        return getBundleParams(allTask);
    }

    // Searches the tasks from top to bottom for the visible main window app on the default display
    private Bundle getBundleParams(List<Bundle> allTask) {
        Bundle params = new Bundle();
        if (allTask.size() == 0) {
            Log.w(TAG, "getBundleParams: allTask is null or empty!");
            return params;
        }
        String packageName = "";
        int circulationSupport = 0;
        // Walks from the last task toward the first. A null entry stops the search, and tasks
        // whose display_id is non-zero are skipped.
        for (int index = allTask.size() - 1; index >= 0; index--) {
            Bundle task = allTask.get(index);
            if (task == null) {
                Log.w(TAG, "getBundleParams: bundle is null, break");
                break;
            }
            if (task.getInt("display_id") != 0) {
                LogUtils.logInfo(TAG, "getBundleParams: displayId != 0, find next task");
                continue;
            }
            int multiWindowMode = task.getInt("pcmuticastwindow_multi_window_mode");
            // Modes 100 and 101 record the launcher package with every flag 0 but keep searching.
            // A visible mode 0 or 1 task found after them overwrites these values; if none
            // follows, the launcher values are returned.
            if (multiWindowMode == 100 || multiWindowMode == 101) {
                params.putInt("pcmuticastwindow_cir_support", 0);
                params.putInt("pcmuticastwindow_resizeable", 0);
                params.putInt("pcmuticastwindow_applock", 0);
                params.putString("pcmuticastwindow_pkgname", "com.huawei.android.launcher");
                LogUtils.checkModuleLoggable(TAG);
                packageName = "com.huawei.android.launcher";
                continue;
            }
            // The first visible task in mode 0 or 1 ends the search. Circulation is supported only
            // when the task is resizable and not app-locked: a resizable, locked task gives
            // cir_support 0, resizeable 1, applock 1.
            if ((multiWindowMode == 1 || multiWindowMode == 0) && task.getBoolean("pcmuticastwindow_visible")) {
                packageName = task.getString("pcmuticastwindow_pkgname");
                // A visible task without a package name returns whatever was stored so far, which
                // may be launcher values from a mode 100 or 101 task.
                if (packageName == null) {
                    Log.e(TAG, "getBundleParams: pkg name is empty, return");
                    return params;
                }
                boolean resizeable = task.getBoolean("pcmuticastwindow_resizeable");
                boolean appLocked = task.getBoolean("pcmuticastwindow_applock");
                circulationSupport = (resizeable && !appLocked) ? 1 : 0;
                params.putInt("pcmuticastwindow_cir_support", circulationSupport);
                params.putInt("pcmuticastwindow_resizeable", resizeable ? 1 : 0);
                params.putInt("pcmuticastwindow_applock", appLocked ? 1 : 0);
                params.putString("pcmuticastwindow_pkgname", packageName);
                break;
            }
        }
        LogUtils.logInfo(TAG, "getBundleParams: pkg name = " + packageName + ", circulationSupport = " + circulationSupport);
        return params;
    }

    /**
     * Sends the cover state as sensor type 1, with isToggleMask 1 when the cover is closed and 0
     * when it is open, using the same notification class as the proximity state.
     */
    private void sendCoverModeNotify(boolean isCoverOpen) {
        MultiDisplayLightSensorNotification notification = new MultiDisplayLightSensorNotification();
        notification.type = 1;
        notification.isToggleMask = isCoverOpen ? 0 : 1;
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager != null) {
            cmdManager.sendTransCommand(notification);
            LogUtils.checkModuleLoggable(TAG);
        } else {
            Log.e(TAG, "sendCoverModeNotify: handoffShareScreenCmdManager is null.");
        }
    }

    /**
     * Proximity state (1 covered) to the PC, as the cover mode is sent, under sensor type 2.
     */
    private void sendProximityNotify(int state) {
        MultiDisplayLightSensorNotification notification = new MultiDisplayLightSensorNotification();
        notification.type = 2;
        notification.isToggleMask = state;
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager != null) {
            cmdManager.sendTransCommand(notification);
        } else {
            Log.e(TAG, "sendProximityNotify: handoffShareScreenCmdManager is null.");
        }
    }

    /**
     * Loads the security layer's flag for the id as given, then focuses the task. Id 0 means the
     * top visible main window, and when none is found nothing is focused.
     */
    public final void focusPcWindow(int taskId) {
        LogUtils.checkModuleLoggable(TAG);
        SecurityLayerManager.SecurityLayerHolder.INSTANCE.loadTaskFlag(taskId);

        // focus to window
        int realTaskId = taskId;
        if (taskId == 0) {
            realTaskId = getTopTaskIdInMainWindow();
        }
        TextHelper.logDebugStringInt("handlePcWindowFocus: realTaskId = ", realTaskId, TAG);
        if (realTaskId != 0) {
            LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
            // Invoked by method name through HandoffUtils, with a single int parameter type.
            HandoffUtils.invokeActivityManagerMethod("setFocusedTaskForMultiDisplay",
                    Collections.singletonList(realTaskId), int.class);
        }
    }

    /**
     * Scans the subclass's window list from the end and returns the first window that isMainWindow
     * accepts and that is visible. A null list or no match gives 0, which focusPcWindow treats as
     * nothing to focus.
     */
    private int getTopTaskIdInMainWindow() {
        List<MultiWindowInfo> windows = getWindowsFromTasks(HandoffUtils.getTaskList());
        if (windows != null) {
            for (int i = windows.size() - 1; i >= 0; i--) {
                MultiWindowInfo window = windows.get(i);
                if (window == null) {
                    Log.w(TAG, "getTopTaskIdInMainWindow: window is null!");
                    continue;
                }
                if (isMainWindow(window) && window.isVisible) {
                    LogUtils.logInfo(TAG, "getTopTaskIdInMainWindow: window = " + window);
                    return window.taskId;
                }
            }
        } else {
            Log.e(TAG, "getTopTaskIdInMainWindow: windows is null!");
        }

        return 0;
    }

    /**
     * Sends the stored blur bytes for bitmapTaskId. A null bundle sends nothing; a bundle without
     * the key sends a notification whose bitmap field is left unset.
     */
    public final void handleTaskBitmap() {
        if (taskBitmapBundle != null) {
            try {
                byte[] bitmapBytes = taskBitmapBundle.getByteArray("pcmuticastwindow_task_bitmap_blur");
                sendTaskBitmapNotify(bitmapTaskId, bitmapBytes);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "handleTaskBitmapNotify: Exception");
            }
        }
    }

    /**
     * Starts the cast. It writes the pause setting, then defers and returns if single-hand mode is
     * set. Otherwise it registers the messenger, proximity sensor, cover receiver and fold
     * listener once each, marks the cast active and installs the framework callbacks before
     * switching the framework to PC multi-cast mode.
     */
    public final void handleShareScreenInit(int initState) {
        if (context == null) {
            Log.e(TAG, "handleShareScreenInit: mContext is null");
            return;
        }
        LogUtils.logInfo(TAG, "handleShareScreenInit: start share screen init");
        shareScreenInitState = initState;
        if (shareScreenInitState == 1) {
            SettingsEx.Systemex.putString(context.getContentResolver(), "hw.multidisplay.mode.pc.pause",
                    Boolean.toString(true));
        } else {
            SettingsEx.Systemex.putString(context.getContentResolver(), "hw.multidisplay.mode.pc.pause",
                    Boolean.toString(false));
        }
        if (!singleHandObserverRegistered) {
            try {
                Uri uri = Settings.Global.getUriFor("single_hand_mode");
                if (uri == null) {
                    Log.e(TAG, "registerSingleHandModeObserver: single hand mode uri is null");
                } else {
                    context.getContentResolver().registerContentObserver(uri, true, singleHandModeObserver);
                    singleHandObserverRegistered = true;
                }
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "registerSingleHandModeObserver: get uri exception");
            }
        }
        // While the single-hand setting is non-empty, message 22 is posted now and any pending 23
        // is replaced by a new one 100 ms ahead, so a burst of calls leaves a single delayed 23.
        // Nothing after this point runs on such a call.
        if (!TextUtils.isEmpty(Settings.Global.getString(context.getContentResolver(), "single_hand_mode"))) {
            LogUtils.logInfo(TAG, "handleShareScreenInit: in single hand mode, need wait for next message");
            CollaborationUtils.sendSimpleMessage(handoffAssistantHandler, 22);
            if (CollaborationUtils.hasPendingMessage(handoffAssistantHandler, 23)) {
                CollaborationUtils.removeMessageFromHandler(handoffAssistantHandler, 23);
            }
            CollaborationUtils.sendMessageDelayedToHandler(handoffAssistantHandler, 23, 100L);
            return;
        }
        if (!hasMessengerRegistered) {
            HandoffUtils.registerMultiDisplayMessenger(fwkMessenger);
            hasMessengerRegistered = true;
        }
        // The sensor service is looked up only once; sensorRegistered becomes true even when the
        // lookup fails.
        if (!sensorRegistered) {
            Object sensorManagerService = context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManagerService instanceof SensorManager) {
                SensorManager sensorMgr = (SensorManager) sensorManagerService;
                sensorManager = sensorMgr;
                proximitySensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            sensorRegistered = true;
        }

        if (!coverReceiverRegistered) {
            IntentFilter coverFilter = new IntentFilter();
            coverFilter.addAction("com.huawei.android.cover.STATE");
            context.registerReceiver(coverStateReceiver, coverFilter);
            coverReceiverRegistered = true;
        }

        // The cast is marked active before the framework callbacks are installed, so the display
        // listener accepts cast display events from this point on.
        isInMultiDisplayCast = true;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("handleShareScreenInit: mIsInMultiDisplayCast : "),
                isInMultiDisplayCast, TAG);

        if (isFoldable && foldDisplayModeListener == null) {
            foldDisplayModeListener = new HwFoldScreenManagerEx.FoldDisplayModeListener() {
                @Override
                public void onScreenDisplayModeChange(int displayMode) {
                    CollaborationUtils.sendMessageWithArgs(handoffAssistantHandler, 25, displayMode);
                }
            };
            HwFoldScreenManagerEx.registerFoldDisplayMode(foldDisplayModeListener);
        }
        // Callbacks are installed before the framework is switched to multi-cast mode, so they are
        // already in the map when messages follow the switch.
        setFwkSupportMultiCast();
        HandoffUtils.setPCMultiCastMode(true);
    }

    /**
     * Adds the full-cast callbacks to both handlers' existing maps. Running it again replaces the
     * entries for the same ids with new handler objects. The ids differ from the indices passed,
     * for example id 17 gets index 5 and id 4 gets index 7.
     */
    private void setFwkSupportMultiCast() {
        LogUtils.logInfo(TAG, "setFwkSupportMultiCast: ...");
        if (handoffAssistantHandler != null) {
            final Map<Integer, ShareScreenThread.ShareScreenMessageCallback> callbacks =
                    handoffAssistantHandler.callbacks;
            if (callbacks != null) {
                callbacks.put(25, new ManagerMessageHandler(this, 4));
            }
        }

        if (fwkHandler != null) {
            final Map<Integer, ShareScreenThread.ShareScreenMessageCallback> callbacks = fwkHandler.callbacks;
            if (callbacks != null) {
                callbacks.put(1, new ManagerMessageHandler(this, 9));
                callbacks.put(2, new ManagerMessageHandler(this, 10));
                callbacks.put(3, new ManagerMessageHandler(this, 11));
                callbacks.put(5, new ManagerMessageHandler(this, 12));
                callbacks.put(12, new ManagerMessageHandler(this, 13));
                callbacks.put(14, new ManagerMessageHandler(this, 14));
                callbacks.put(7, new ManagerMessageHandler(this, 15));
                callbacks.put(15, new ManagerMessageHandler(this, 16));
                callbacks.put(16, new ManagerMessageHandler(this, 17));
                callbacks.put(17, new ManagerMessageHandler(this, 5));
                callbacks.put(18, new ManagerMessageHandler(this, 6));
                callbacks.put(4, new ManagerMessageHandler(this, 7));
                callbacks.put(6, new ManagerMessageHandler(this, 8));
            }
        }
    }

    /**
     * Reaches InputManager.getInstance and injectInputEvent through reflection, passing 0 as the
     * mode argument. Each reflection failure is logged and the key event is dropped without any
     * retry.
     */
    public final void injectKeyEvent(KeyEvent keyEvent) {
        LogUtils.logInfo(TAG, "invokeInjectKeyEvent: event = " + keyEvent);
        try {
            Method inputManagerGetInstance = InputManager.class.getMethod("getInstance");
            Object obj = inputManagerGetInstance.invoke(InputManager.class);
            if (obj instanceof InputManager) {
                InputManager inputManager = (InputManager) obj;
                Method injectInputEvent = InputManager.class.getMethod("injectInputEvent", InputEvent.class,
                        int.class);
                injectInputEvent.invoke(inputManager, keyEvent, 0);
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "invokeInjectKeyEvent: NoSuchMethodException");
        } catch (SecurityException e) {
            Log.e(TAG, "invokeInjectKeyEvent: SecurityException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "invokeInjectKeyEvent: IllegalAccessException");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invokeInjectKeyEvent: IllegalArgumentException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "invokeInjectKeyEvent: InvocationTargetException");
        }
    }

    /**
     * True only when some current audio device has type 24 and reports itself as the default media
     * device (value 1). A null list or no match gives false.
     */
    public final boolean isAudioCapabilityFromPc() {
        List audioDeviceList = AudioManagerEx.getCurrentAudioDevices();
        LogUtils.logInfo(TAG, "isAudioCapabilityFromPc: get connected AudioDeviceList is :" + audioDeviceList);
        if (audioDeviceList == null) {
            Log.w(TAG, "isAudioCapabilityFromPc: currentAudioDevices is null");
            return false;
        }

        // The unchecked cast assumes every element is an AudioDeviceInfoEx; null elements are
        // skipped inside the loop.
        List<AudioDeviceInfoEx> devices = (List<AudioDeviceInfoEx>) audioDeviceList;
        for (AudioDeviceInfoEx audioDevice : devices) {
            if (audioDevice == null) {
                Log.w(TAG, "isAudioCapabilityFromPc: audioDevice is null!");
                continue;
            }
            if (audioDevice.getDeviceType() == 24 && audioDevice.isDefaultDeviceForMedia() == 1) {
                LogUtils.logInfo(TAG, "isAudioCapabilityFromPc: Now Audio capability is from pc");
                return true;
            }
        }
        return false;
    }

    /**
     * True while the subclass's current state is below multiCastMode. For example, state 1 with
     * mode 2 gives true, and with the unsupported mode -1 any state of -1 or more gives false.
     */
    public final boolean isBelowSupportedMultiCastMode() {
        return getMultiDisplayState() < multiCastMode;
    }

    /**
     * Returns PNG bytes of the app icon, reduced by compressBitmap, or null when the context,
     * package manager, package or a usable drawable is missing. Only bitmap and adaptive icons are
     * handled, so other drawable types give null. The method shares this manager's lock with
     * getApplicationName.
     */
    public final synchronized byte[] parseIconFromApp(String packageName) {
        if (context == null) {
            Log.e(TAG, "parseIconFromApp: context is null");
            return null;
        }
        ApplicationInfo appInfo = null;
        Bitmap bitmap = null;
        byte[] iconData = null;
        PackageManager packageManager;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            if (packageManager == null) {
                Log.e(TAG, "parseIconFromApp: packageManager is null");
                return null;
            }
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "parseIconFromApp: applicationInfo is null");
            return null;
        }
        Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
        if (iconDrawable == null) {
            Log.e(TAG, "parseIconFromApp: drawable is null");
            return null;
        }
        if (iconDrawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
        } else if (iconDrawable instanceof AdaptiveIconDrawable) {
            // Adaptive icons have no backing bitmap, so they are drawn into a new ARGB bitmap at
            // their intrinsic size.
            bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
        } else {
            Log.e(TAG, "parseIconFromApp: can not match bitmap");
        }
        if (bitmap == null) {
            Log.e(TAG, "parseIconFromApp: bitmap is null");
            return null;
        }
        iconData = compressBitmap(bitmap);
        return iconData;
    }

    /**
     * Returns true only for the camera package: it toasts when the multi-display state is
     * non-zero, records whether audio now comes from the PC (reporting 205 if so) and closes
     * windows in high-load mode. Any other package returns false after clearing the flag; if the
     * flag was set and audio is no longer from the PC, 204 is reported first.
     */
    public final boolean handleCameraFloatingState(String packageName) {
        if (!"com.huawei.camera".equals(packageName)) {
            if (cameraFloatingActive && !isAudioCapabilityFromPc()) {
                if (shareScreenListener != null) {
                    ((ShareScreenCallback) shareScreenListener).manager.onDeviceMediaModemStateChanged(204);
                }
            }
            cameraFloatingActive = false;
            return false;
        }
        if (context != null && getMultiDisplayState() != 0) {
            Toast.makeText(context, context.getResources()
                    .getString(com.huawei.pcassistant.R.string.close_pc_float_window), Toast.LENGTH_LONG).show();
        }
        if (isAudioCapabilityFromPc()) {
            cameraFloatingActive = true;
            if (shareScreenListener != null) {
                ((ShareScreenCallback) shareScreenListener).manager.onDeviceMediaModemStateChanged(205);
            }
        } else {
            cameraFloatingActive = false;
        }
        closeWindows(SubWindowEntry.CloseMode.CLOSE_BY_HIGH_LOAD);
        return true;
    }

    /**
     * Passes the config XML to the activity manager. A result of 1, or a result that is not an
     * integer, counts as failure. On failure, while remoteConfigRetryCount is below 1, a config
     * notification is sent on the trans channel when the cast is active. The counter rises on that
     * first failure even if nothing could be sent, so later failures send nothing.
     */
    public final void retrieveRemoteConfigXml(String configXml) {
        if (TextUtils.isEmpty(configXml)) {
            Log.e(TAG, "remoteConfigXml: error");
        }
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        Optional optional = HandoffUtils.invokeActivityManagerMethod("retrievePCMultiWinConfig",
                Arrays.asList(new Object[]{configXml}), String.class);
        int parseResult;
        if (optional.isPresent() && optional.get() instanceof Integer) {
            parseResult = (Integer) optional.get();
        } else {
            Log.e("Handoff-MultiDisplayInvoker", "tryRetrievePcMultiWinConfig: invalid optional");
            parseResult = 1;
        }
        TextHelper.logDebugStringInt("remoteConfigXml: parseResult: ", parseResult, TAG);
        if (parseResult == 1 && remoteConfigRetryCount < 1) {
            LogUtils.logInfo(TAG, "remoteConfigXml: retry once.");
            HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
            if (cmdManager != null && isInMultiDisplayCast) {
                MultiDisplayRemoteConfigXmlNotification notification = new MultiDisplayRemoteConfigXmlNotification();
                // Locks the command manager, as the other senders in this class do, so their
                // channel writes do not interleave.
                synchronized (cmdManager) {
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                    HandoffShareScreenCmdManager.CommandChannel channel = cmdManager.transChannel;
                    if (channel == null) {
                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                    } else {
                        ((CallbackDispatcher) channel).dispatchParcel(notification);
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                    }
                }
                LogUtils.logInfo(TAG, "sendRemoteRetryConfigXmlNotify: notification=" + notification);
            }
            remoteConfigRetryCount++;
        }
    }

    /**
     * Reports the app's time on the display as now minus its stored start timestamp, when that
     * timestamp is above 0: a start of 1000 ms with now at 61000 ms reports 60000. It then drops
     * the timestamp and the task mapping. Unknown task ids do nothing.
     */
    public final void reportAppUsage(int taskId, int status) {
        if (taskPackageMap != null && taskPackageMap.containsKey(taskId)) {
            String appPackage = taskPackageMap.get(taskId);
            if (DfxReportUtil.getTimestamp(appPackage) > 0L) {
                long startTime = DfxReportUtil.getTimestamp(appPackage);
                long totalTime = System.currentTimeMillis() - startTime;
                MultiScreenAppCloseEntry multiScreenAppCloseEntry = new MultiScreenAppCloseEntry();
                multiScreenAppCloseEntry.mPackageName = appPackage;
                multiScreenAppCloseEntry.mTime = totalTime;
                multiScreenAppCloseEntry.mStatus = status;
                DfxReporter.getInstance().reportMultiDisplayAppClosed(multiScreenAppCloseEntry);
            }

            if (DfxReportUtil.timestamps.containsKey(appPackage)) {
                DfxReportUtil.timestamps.remove(appPackage);
            }
            taskPackageMap.remove(Integer.valueOf(taskId));
        }
    }

    /**
     * Switches framework PC multi-cast mode off, sets the PC size to 0 by 0 through reflection and
     * sends all eight rects as empty under parameter type 1.
     */
    public final void resetFwkMultiCastParams() {
        LogUtils.logInfo(TAG, "resetFwkMultiCastParams: ...");
        // The boxed zero is passed as both reflective int arguments of setPcSize.
        Integer zero = 0;
        HandoffUtils.setPCMultiCastMode(false);
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        List<Object> pcSizeArgs = Arrays.asList(new Object[]{zero, zero});
        Class[] pcSizeTypes = new Class[]{int.class, int.class};
        HandoffUtils.invokeActivityManagerMethod("setPcSize", pcSizeArgs, pcSizeTypes);
        Bundle parameters = new Bundle();
        Rect resetValue = new Rect(0, 0, 0, 0);
        parameters.putParcelable(LOC_LAYER_RECT_PORT, resetValue);
        parameters.putParcelable(LOC_DISPLAY_RECT_PORT, resetValue);
        parameters.putParcelable(VIRT_LAYER_RECT_PORT, resetValue);
        parameters.putParcelable(VIRT_DISPLAY_RECT_PORT, resetValue);
        parameters.putParcelable(LOC_LAYER_RECT_LAND, resetValue);
        parameters.putParcelable(LOC_DISPLAY_RECT_LAND, resetValue);
        parameters.putParcelable(VIRT_LAYER_RECT_LAND, resetValue);
        parameters.putParcelable(VIRT_DISPLAY_RECT_LAND, resetValue);
        HandoffUtils.setMultiDisplayParamsWithType(1, parameters);
    }

    /**
     * Broadcasts the orientation to receivers in the package named by setPackage that hold the
     * given permission. An empty package name or a missing context sends nothing.
     */
    public final void sendCameraOriBroadcast(String packageName, int orientation, boolean isMultiDisplayCast) {
        LogUtils.logInfo(TAG, "sendCameraOriBroadcast: ...");
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "sendCameraOriBroadcast: packageName is invalid");
            return;
        }
        if (context == null) {
            Log.e(TAG, "sendCameraOriBroadcast: mContext is null ");
            return;
        }
        Intent intent = new Intent();
        intent.setAction("hw_multicast.CAMERA_ORIENTATION_CHANGED_ACTION");
        intent.setPackage("com.huawei.pcassistant");
        intent.putExtra("packagename", packageName);
        intent.putExtra("orientation", orientation);
        intent.putExtra("multiDisplayCast", isMultiDisplayCast);
        context.sendBroadcast(intent, "huawei.android.permission.HW_SIGNATURE_OR_SYSTEM");
    }

    /**
     * The hint type goes into the notification's taskId field and the parameter into hintLevel. It
     * is sent as a parcel on the trans channel under the manager lock; a missing manager or
     * channel is only logged.
     */
    public final void sendHintNotify(int hintType, int hintParam) {
        MultiDisplayHintNotification notification = new MultiDisplayHintNotification();
        notification.taskId = hintType;
        notification.hintLevel = hintParam;
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager != null) {
            synchronized (cmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                HandoffShareScreenCmdManager.CommandChannel channel = cmdManager.transChannel;
                if (channel == null) {
                    Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                } else {
                    ((CallbackDispatcher) channel).dispatchParcel(notification);
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                }
            }
            LogUtils.logInfo(TAG, "sendHintNotify: notification = " + notification);
        } else {
            Log.e(TAG, "sendHintNotify: handoffShareScreenCmdManager is null.");
        }
    }

    /**
     * update proximity sensor status
     * @param state 0 is not cover, 1 is cover
     */
    public final void setProximityState(int state) {
        // Repeated states are dropped, so only changes reach the PC.
        if (lastProximityState == state) {
            return;
        }
        ThreadPoolExecutor pool = threadPool;
        if (pool == null) {
            Log.e(TAG, "mThreadPool is null");
            return;
        }
        // The send runs on the single pool thread. lastProximityState updates only after queuing,
        // so when the pool is gone the state is not recorded and the next differing reading tries
        // again.
        pool.execute(() -> sendProximityNotify(state));
        lastProximityState = state;
    }

    /**
     * check before app circulation
     *
     * @return 0 if success, others for failure
     */
    public final int checkBeforeAppCirculation() {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        int errorCode = 0;
        Optional optional = HandoffUtils.invokeActivityManagerMethod("getCurTopFullScreenTaskState", null);
        int taskState;
        if (optional.isPresent() && optional.get() instanceof Integer) {
            taskState = (Integer) optional.get();
        } else {
            Log.e("Handoff-MultiDisplayInvoker", "tryGetCurTopFullScreenTaskState: invalid optional");
            taskState = -1;
        }
        LogUtils.checkModuleLoggable(TAG);
        // Maps the framework's top full-screen task state: 0 gives 0, 2 gives -126, 3 gives -125,
        // and any other value, including the -1 used when the call failed, gives -1.
        switch (taskState) {
            case 0:
                errorCode = 0;
                break;
            case 2:
                errorCode = -126;
                break;
            case 3:
                errorCode = -125;
                break;
            default:
                Log.e(TAG, "checkBeforeAppCirculation: invalid state");
                errorCode = -1;
                break;
        }
        LogUtils.checkModuleLoggable(TAG);
        return errorCode;
    }

    /**
     * Copies the bytes so later changes to the caller's array do not reach the notification, and
     * sends it as content type 106 under the manager lock. Null bytes leave the blur field unset.
     */
    public final void sendTaskBitmapNotify(int taskId, byte[] bitmap) {
        MultiDisplayTaskBitmapNotification notification = new MultiDisplayTaskBitmapNotification();
        if (bitmap != null) {
            notification.backgroundBlurBytes = bitmap.clone();
        }
        notification.taskId = taskId;
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager != null) {
            synchronized (cmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                cmdManager.sendContent((short) 106, notification);
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
            }
            LogUtils.logInfo(TAG, "sendTaskBitmapNotify: notification = " + notification);
        } else {
            Log.e(TAG, "sendTaskBitmapNotify: handoffShareScreenCmdManager is null.");
        }
    }

    // Scales the bitmap down in steps of 10% until the PNG data is at most 20480 bytes
    public final byte[] compressBitmap(Bitmap source) {
        // Rates run 1.0, 0.9, 0.8 and so on, and the loop also ends once rate is no longer above
        // 0, so the result may still exceed 20480 bytes. If 1.0 gives 50000 bytes and 0.6 gives
        // 19000, five encodes run and the 0.6 result is returned.
        float rate = 1.0f;
        byte[] allImage = null;
        do {
            Matrix matrix = new Matrix();
            matrix.setScale(rate, rate);
            try {
                Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A null scaled bitmap yields an empty array, which ends the loop because its
                // length is within the limit.
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                }
                allImage = baos.toByteArray();
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, "compressBitmap: compress bitmap error!");
                return allImage;
            }
            rate -= 0.1f;
        }
        while (allImage.length > 20480 && rate > 0f);

        return allImage;
    }

    /**
     * Copies the blur bytes, then sends them as content 107 when the manager's castEnabled is set,
     * and otherwise as a parcel on the trans channel. With no channel it returns inside the lock,
     * without the final log.
     */
    public final void sendWallpaperNotify(byte[] blurBackground) {
        MultiDisplayLockScreenNotification2 notification = new MultiDisplayLockScreenNotification2();
        if (blurBackground != null) {
            notification.backGroundBlur = blurBackground.clone();
        }
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager != null) {
            synchronized (cmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                if (cmdManager.castEnabled) {
                    cmdManager.sendContent((short) 107, notification);
                } else {
                    HandoffShareScreenCmdManager.CommandChannel channel = cmdManager.transChannel;
                    if (channel == null) {
                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                        return;
                    }
                    ((CallbackDispatcher) channel).dispatchParcel(notification);
                }
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
            }
            LogUtils.logInfo(TAG, "sendWallpaperNotify: notification = " + notification);
        } else {
            Log.e(TAG, "sendWallpaperNotify: handoffShareScreenCmdManager is null.");
        }
    }

    /**
     * Handles a new main-window app. It updates the camera state and passes a type-7 window
     * notification to sendWindowNotify. Only with a command manager and an active cast does it
     * send the same notification as a start command. It then records the package as the PowerKit
     * foreground and the current package, saves the flags and broadcasts camera orientation 0.
     */
    public final void dealMainWndAppName(int circulationSupport, int resizableSupport, int appLockFlag,
                                         String windowPkgName) {
        LogUtils.logInfo(TAG, "dealMainWndAppName: packageName = " + windowPkgName + ", circulationSupport = "
                + circulationSupport + ", resizableSupport = " + resizableSupport + ", appLockState = " + appLockFlag);
        if (windowPkgName == null || windowPkgName.isEmpty()) {
            Log.e(TAG, "dealMainWndAppName: packageName is empty, return");
            return;
        }
        handleCameraFloatingState(windowPkgName);
        MultiDisplayWindowUpdateNotification notification = new MultiDisplayWindowUpdateNotification();
        notification.windowType = 7;
        notification.taskId = 0;
        notification.packageName = windowPkgName;
        notification.circulationSupport = circulationSupport;
        notification.resizable = resizableSupport;
        notification.appLock = appLockFlag;
        sendWindowNotify(notification);
        HandoffShareScreenCmdManager cmdManager = shareScreenCmdManager;
        if (cmdManager == null) {
            Log.e(TAG, "dealMainWndAppName: error mHandoffShareScreenCmdManager is null");
            return;
        }
        if (!isInMultiDisplayCast) {
            Log.e(TAG, "dealMainWndAppName: error is not in multiDisplayCast");
            return;
        }
        // On gstate folds outside mode 1, the start command carries the launcher package and no
        // circulation. The notification is changed after sendWindowNotify used it, so only the
        // start command sees the substitution.
        if (isFoldGstate && foldDisplayMode != 1) {
            notification.circulationSupport = 0;
            notification.packageName = "com.huawei.android.launcher";
        }
        cmdManager.sendStartCommand(notification);
        PowerKitManager powerKitManager = PowerKitManager.getInstance();
        synchronized (powerKitManager) {
            powerKitManager.foregroundPackage = windowPkgName;
        }
        currentPackageName = windowPkgName;
        lastResizableState = resizableSupport;
        lastAppLockState = appLockFlag;
        LogUtils.checkModuleLoggable(TAG);
        sendCameraOriBroadcast(windowPkgName, 0, false);
    }

    /**
     * Unregisters the app-lock observer and the display listener, and clears pending messages and
     * callbacks on both handlers. It then stops the pool, waiting up to 500 ms, and sets
     * threadPool to null, after which proximity changes are dropped.
     */
    public final void releaseResources() {
        Context ctx = context;
        if (ctx == null) {
            Log.e(TAG, "unregisterAppLockedObserver: mContext is null");
        } else if (appLockObserverRegistered) {
            ctx.getContentResolver().unregisterContentObserver(appLockObserver);
            appLockObserverRegistered = false;
        }
        if (displayListenerRegistered) {
            DisplayManager manager = displayManager;
            if (manager != null) {
                manager.unregisterDisplayListener(displayListener);
                displayListenerRegistered = false;
            }
        }
        Handler assistantHandler = handoffAssistantHandler;
        if (assistantHandler != null) {
            assistantHandler.removeCallbacksAndMessages(null);
        }
        Handler frameworkHandler = fwkHandler;
        if (frameworkHandler != null) {
            frameworkHandler.removeCallbacksAndMessages(null);
        }
        ThreadPoolExecutor pool = threadPool;
        if (pool != null) {
            try {
                pool.shutdownNow();
                threadPool.awaitTermination(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "thread pool interrupt exception");
            }
            threadPool = null;
        }
    }

    /**
     * Circulation is 1 only in ext mode without the camera flag while the current state is below
     * the supported mode. State 1 with mode 2 gives 1, state 2 gives 0, and every other case gives
     * 0.
     */
    public final void setCirculationSupport(MultiDisplayWindowUpdateNotification notification, boolean extMode,
                                            boolean cameraFlag) {
        if (extMode && !cameraFlag) {
            if (isBelowSupportedMultiCastMode()) {
                notification.circulationSupport = 1;
            } else {
                notification.circulationSupport = 0;
            }
            return;
        }
        notification.circulationSupport = 0;
    }

    /**
     * Keeps the window's orientation when HandoffUtil classes it as one of its two states.
     * Otherwise it derives one from the bounds, wider than tall giving 0 and anything else 1, and
     * writes it back to windowInfo too: bounds 0 to 1920 by 0 to 1080 give 0, and a square gives
     * 1.
     */
    public final void setWindowUpdateNotificationOrientation(MultiDisplayWindowUpdateNotification notification,
                                                             MultiWindowInfo windowInfo) {
        if (windowInfo == null) {
            Log.e(TAG, "setWindowUpdateNotificationOrientation: window is null!");
            return;
        }

        if (HandoffUtil.isStateSecond(windowInfo.orientation)) {
            notification.orientation = 1;
        } else if (HandoffUtil.isStateFirst(windowInfo.orientation)) {
            notification.orientation = 0;
        } else {
            int orientation = windowInfo.right - windowInfo.left > windowInfo.bottom - windowInfo.top ? 0 : 1;
            windowInfo.orientation = orientation;
            notification.orientation = orientation;
        }
    }

    /**
     * Returns the label only when it is a String. Other CharSequence labels, such as styled text,
     * give an empty name, as do a missing context, package manager or package. The method shares
     * this manager's lock with parseIconFromApp.
     */
    public final synchronized String getApplicationName(String packageName) {
        LogUtils.logInfo(TAG, "getApplicationName: ...");
        ApplicationInfo appInfo;
        if (context == null) {
            Log.e(TAG, "getApplicationName: context is null");
            return "";
        }
        String applicationName = "";
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            if (packageManager == null) {
                Log.e(TAG, "getApplicationName: packageManager is null");
                return "";
            }
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            Object label = packageManager.getApplicationLabel(appInfo);
            if (label instanceof String) {
                applicationName = (String) (packageManager.getApplicationLabel(appInfo));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getApplicationName: applicationInfo is null");
            return "";
        }
        return applicationName;
    }

    /**
     * Shows a short toast. A null or empty message, or a missing context, shows nothing.
     */
    public final void showToast(String msg) {
        if (msg == null || msg.isEmpty()) {
            Log.e(TAG, "makeToast: msg is null");
            return;
        }
        if (context == null) {
            Log.e(TAG, "showToast: context is null");
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when both the phone-side capability read from the property and the sink-side flag
     * are set.
     */
    public final boolean isBothSourceAndSinkMultiDisplaySupport() {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("getIsBothSourceAndSinkMultiDisplaySupport: isMultiDisplayCastSupport: ")
                .append(isMultiDisplayCastSupport).append(", isMultiDisplayCastSinkSupport: "),
                isMultiDisplayCastSinkSupport, TAG);
        return isMultiDisplayCastSupport && isMultiDisplayCastSinkSupport;
    }

    /**
     * Stores taskId as the window number. The package is filled only when the top activity has a
     * non-empty package name, and is otherwise left unset.
     */
    public final MultiScreenAppEntry buildTopActivityInfo(int taskId) {
        MultiScreenAppEntry entry = new MultiScreenAppEntry();
        entry.mWindowNum = taskId;
        ActivityInfo topActivityInfo = (ActivityInfo) ActivityManagerEx.getTopActivity().getParcelable("activityInfo");
        if (topActivityInfo != null && !TextUtils.isEmpty(topActivityInfo.packageName)) {
            entry.mPackageName = topActivityInfo.packageName;
        }
        return entry;
    }

    /**
     * On foldables it picks the sizes by foldDisplayMode: mode 1 uses the full screen; modes 2 and
     * 3 use the main screen, with screenResolution switched to the sub size when one was parsed;
     * mode 7 uses the gstate size. Any other mode leaves the previous values. On other devices,
     * screenResolution comes from WindowManagerEx and the phone size from the window manager's
     * initial default-display size through reflection.
     */
    public final void initPhoneScreen() {
        if (isFoldable) {
            switch (foldDisplayMode) {
                case 1:
                    phoneScreenWidth = foldFullScreenWidth;
                    phoneScreenHeight = foldFullScreenHeight;
                    screenResolution[0] = phoneScreenWidth;
                    screenResolution[1] = phoneScreenHeight;
                    break;
                case 2:
                case 3:
                    screenResolution[0] = foldMainScreenWidth;
                    screenResolution[1] = foldMainScreenHeight;
                    phoneScreenWidth = foldMainScreenWidth;
                    phoneScreenHeight = foldMainScreenHeight;
                    if (foldSubWidth != -1 && foldSubHeight != -1) {
                        screenResolution[0] = foldSubWidth;
                        screenResolution[1] = foldSubHeight;
                    }
                    break;
                case 7:
                    phoneScreenWidth = foldGstateScreenWidth;
                    phoneScreenHeight = foldGstateScreenHeight;
                    screenResolution[0] = phoneScreenWidth;
                    screenResolution[1] = phoneScreenHeight;
                    break;
                default:
                    Log.e(TAG, "initFoldablePhoneScreen: fold phone unknown display mode, error !");
                    break;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("initFoldablePhoneScreen: current folding display mode = ")
                    .append(foldDisplayMode).append(", PhoneScreenWidth = ").append(phoneScreenWidth)
                    .append(", PhoneScreenHeight = ").append(phoneScreenHeight)
                    .append(", ScreenResolutionWidth = ").append(screenResolution[0])
                    .append(", ScreenResolutionHeight = "), screenResolution[1], TAG);
        } else {
            Point defaultDisplaySize = new Point();
            // On RemoteException the point stays at 0,0, so screenResolution becomes 0 by 0.
            try {
                WindowManagerEx.getDisplaySize(1, 0, defaultDisplaySize);
                LogUtils.logInfo(TAG, "getPhoneScreen: getDisplaySize defaultDisplaySize=" + defaultDisplaySize);
            } catch (RemoteException e) {
                Log.e(TAG, "getPhoneScreen: getDisplaySize exception");
            }
            screenResolution[0] = defaultDisplaySize.x;
            screenResolution[1] = defaultDisplaySize.y;
            Object wm = CollaborationUtils.invokeStaticMethod("android.view.WindowManagerGlobal",
                    "getWindowManagerService");
            Point supportedPoint = new Point();
            CollaborationUtils.invokeMethod(wm, "getInitialDisplaySize", new Class[]{int.class, Point.class},
                    new Object[]{Display.DEFAULT_DISPLAY, supportedPoint});
            phoneScreenWidth = supportedPoint.x;
            phoneScreenHeight = supportedPoint.y;
            LogUtils.logInfo(TAG, "getPhoneScreen: getInitialDisplaySize, point=" + supportedPoint);
        }
    }

    /**
     * Returns the first window in the subclass's list that BundleTaskIdFilter accepts for taskId,
     * or an empty Optional when the list is null or has no match.
     */
    public final Optional<MultiWindowInfo> getTaskWindowWithTaskId(int taskId) {
        LogUtils.checkModuleLoggable(TAG);
        List<Bundle> allTask = HandoffUtils.getTaskList();
        List<MultiWindowInfo> windowList = getWindowsFromTasks(allTask);
        if (windowList == null) {
            Log.e(TAG, "getTaskWindowWithTaskId: windowList is null!");
            return Optional.empty();
        }

        List<MultiWindowInfo> taskIdWindows = windowList.stream()
                .filter((java.util.function.Predicate<MultiWindowInfo>) new BundleTaskIdFilter(taskId, 0))
                .collect(Collectors.toList());
        if (taskIdWindows == null || taskIdWindows.isEmpty()) {
            Log.e(TAG, "getTaskWindowWithTaskId: return empty, taskId = " + taskId);
            return Optional.empty();
        }

        MultiWindowInfo windowInfo = taskIdWindows.get(0);
        LogUtils.checkModuleLoggable(TAG);
        return Optional.of(windowInfo);
    }

    /**
     * This and getMinScreenDimension give orientation-independent sizes from screenResolution.
     * Both return 0 until initPhoneScreen fills the array.
     */
    public final int getMaxScreenDimension() {
        return Math.max(screenResolution[0], screenResolution[1]);
    }

    public final int getMinScreenDimension() {
        return Math.min(screenResolution[0], screenResolution[1]);
    }

    public abstract void sendAppNotify(MultiDisplayModifyWindowRequest request);

    public abstract void sendCirculationNotify(MultiDisplayModifyWindowRequest request);

    public abstract void handleCloseWindowRequest(MultiDisplayModifyWindowRequest request);

    public abstract void handleDisplayMode(int displayMode);

    public abstract void handleWindowMessage(MultiWindowInfo window, int taskId, int windowMode, Message message);

    public abstract void handleSinkCommand(ConnectionConfigPacket command);

    /**
     * Decides which windows count when focusPcWindow is given task id 0.
     */
    public abstract boolean isMainWindow(MultiWindowInfo windowInfo);

    /**
     * Called from appLockObserver for each floating window whose package is in an app-lock list,
     * possibly several times for the same window when several profiles list it.
     */
    public abstract void removeLockAppWindow(FloatingWindow floatingWindow);

    /**
     * Called from onDisplayChanged during a cast for any display with the expected cast name, not
     * only for mainDisplayId.
     */
    public abstract void updateDisplaySize(int displayId, Point size);

    /**
     * Called after isInMultiDisplayCast and mainDisplayId have already been cleared.
     */
    public abstract void closeMultiDisplayWindows(SubWindowEntry.CloseMode closeMode);

    /**
     * May return null; the callers here log that and treat it as no windows. They scan the result
     * from the end for the top window.
     */
    public abstract List<MultiWindowInfo> getWindowsFromTasks(List<Bundle> allTask);

    /**
     * dealMainWndAppName calls this before its command-manager and cast checks, so it runs even
     * when no cast is active.
     */
    public abstract void sendWindowNotify(MultiDisplayWindowUpdateNotification notification);

    /**
     * Receives the task list from HandoffUtils as is, and fills floatingList with the windows that
     * appLockObserver then matches against the app-lock lists.
     */
    public abstract void collectFloatingWindows(List<Bundle> allTask, List<FloatingWindow> floatingList);

    /**
     * Compared with multiCastMode in isBelowSupportedMultiCastMode; a non-zero value makes
     * handleCameraFloatingState show its toast.
     */
    public abstract int getMultiDisplayState();

    public abstract void handlePackageChanged(String packageName);

    public abstract void handleActivityReport(Message msg);

    // Framework multi-display messages: 1 start activity (handleActivityReport), 2 task create,
    // 4 task remove, 6 task orientation (handleTaskOrientationReport), 14 display orientation,
    // 15 task bitmap; assistant message 25 the fold display mode.
    public abstract void handleFwkTaskCreate(Message msg);

    public abstract void handleFwkTaskRemove(Message msg);

    public abstract void handleTaskOrientationReport(Message msg);

    public abstract void handleFwkDisplayOrientationUpdate(Message msg);

    public abstract void handleFwkSendTaskBitmap(Message msg);

    public abstract void handleFwkFoldDisplayModeChange(Message msg);

    /**
     * Called by handleCameraFloatingState with the high-load close mode whenever the camera
     * reaches the main window.
     */
    public abstract void closeWindows(SubWindowEntry.CloseMode closeMode);

    public abstract void sendNotifyToDisplay(int what, MultiDisplayModifyWindowRequest notification);

    public abstract void handleMainWindowNotify(int taskId, String windowName, int displayWidth, int displayHeight,
                                                int appConfig);

    public abstract void sendPackageNotify(int displayId, String windowName);

    public abstract void resetState();

    public abstract int sendRequestForResult(MultiDisplayModifyWindowRequest request);

    public abstract void sendCoverNotify(MultiDisplayModifyWindowRequest notification);

    public abstract void sendDisplayNotify(MultiDisplayModifyWindowRequest notification);
}
