/*
 * Drives the phone-side screens for audio handoff over Bluetooth or Wi-Fi. It uses one shared
 * instance, and init must run before any work can be queued: it registers an activity-lifecycle
 * tracker and an unlock listener and starts a worker HandlerThread. Callers post integer message
 * codes, and SelraRioMessageHandler runs the matching UI step on that thread. The message handler,
 * the listeners and the activity callbacks all read and write the same public fields: notifyInfo,
 * castType, the tracked activity references and isNotificationShowing. deInit removes the
 * listeners, quits the thread and nulls the handlers, so any later send is silently dropped.
 */
package com.huawei.pcassistant.continuity.selrario.ui;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionLoadingActivity;

import app.projection.ProjectionActivityLauncher;

import app.handoff15.NotificationUtils;

import util.LogUtils;

import handoff.selrario.WifiSelraRioViewManager;

import app.notify.HandoffDeviceInfo;
import app.onehop.AppLifeManager;
import app.crash.CrashHandler;
import bluetooth.selrario.SelraRioDialogViewManager;
import bluetooth.selrario.BluetoothAudioConnectManager;
import handoff.selrario.WifiSelraRioManager;
import handoff7.ScreenStatusManager;
import util.HandoffRadioUtil;

/**
 * 控制音频接续通用前端展示页面
 *
 */
public final class SelraRioViewManager {
    private static final String TAG = "handoff-SelraRio-CommonViewManager";

    private static final String HANDLE_CB_TAG = "handoff-SelraRio-SelraRioHandleCb";

    /**
     * TYPE_BT and TYPE_WIFI choose the sub view manager in applyCastType. handleConnectTimeout
     * treats every value other than TYPE_BT as the Wi-Fi case.
     */
    private static final int TYPE_BT = 1;

    private static final int TYPE_WIFI = 2;

    // 连接超时后结果显示时长
    private static final long RESULT_SHOW_TIME = 3000L;

    /**
     * Message codes dispatched by SelraRioMessageHandler. MSG_START_CONNECT falls through into the
     * same branch as MSG_SHOW_CONNECT_DIALOG.
     */
    private static final int MSG_START_CONNECT = 1;

    /**
     * Handling this code also queues MSG_DESTROY_CONNECT_ACTIVITY for RESULT_SHOW_TIME later.
     */
    private static final int MSG_CONNECT_TIMEOUT = 2;

    /**
     * Handling this code also queues MSG_DESTROY_LOADING_ACTIVITY for 32 seconds later.
     */
    private static final int MSG_SHOW_LOADING_NOTIFY = 3;

    private static final int MSG_SHOW_CONTENT_NOTIFY = 4;

    /**
     * Posted by handleUnLockScreen so the notification is cancelled on the worker thread.
     */
    private static final int MSG_CANCEL_NOTIFY = 5;

    private static final int MSG_START_LOADING_ACTIVITY = 6;

    private static final int MSG_SHOW_CONNECT_DIALOG = 7;

    private static final int MSG_DESTROY_LOADING_ACTIVITY = 8;

    /**
     * onActivityDestroyed removes any pending message with this code once the connect activity is
     * gone.
     */
    private static final int MSG_DESTROY_CONNECT_ACTIVITY = 9;

    /**
     * Posted by the connect activity's onConnect callback.
     */
    private static final int MSG_TO_START_AUDIO_CAST = 10;

    private static final int MSG_START_AUDIO_CAST_FAIL = 11;

    /**
     * The context given to init is used to start activities and post notifications. Because it may
     * not be an Activity, each launch sets FLAG_ACTIVITY_NEW_TASK. deInit sets it back to null.
     */
    public Context context;

    /**
     * Shared device and status data for the connect dialog and the notifications.
     * showConnectResult overwrites its show id and result code. Every method that reads it returns
     * early when it is null.
     */
    public HandoffDeviceInfo notifyInfo;

    /**
     * Bound to handlerThread's looper. It is null before init and after deInit, which is why every
     * sender checks it first.
     */
    public Handler handler;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that calls
     * init.
     */
    public Handler uiHandler;

    public HandlerThread handlerThread;

    /**
     * Set true before the rest of setup runs. A second init call then only switches the cast type.
     */
    public boolean isInitialized = false;

    /**
     * powerManager and keyguardManager are set only when the system service has the expected type;
     * otherwise they stay null.
     */
    public PowerManager powerManager;

    public KeyguardManager keyguardManager;

    /**
     * Set by the lifecycle tracker when the activity is created and cleared when it is destroyed.
     * While it is non-null, startOrUpdateConnectDialog updates this instance instead of launching
     * a new one.
     */
    public ConnectDevicesActivity connectActivity;

    public UnlockScreenListener unlockListener;

    public ActivityLifecycleTracker lifecycleTracker;

    public ProjectionLoadingActivity loadingActivity;

    /**
     * listener for projection loading
     */
    public VeldaLin.ProjectionLoadingHolder projectionListener;

    public int castType;

    /**
     * True from showLockScreenNotification until the notification is cancelled. handleUnLockScreen
     * acts only while it is true.
     */
    public boolean isNotificationShowing = false;

    /**
     * Created eagerly when the holder class loads. applyCastType passes this shared instance to
     * the sub managers.
     */
    public static final class InstanceHolder {
        public static SelraRioViewManager instance = new SelraRioViewManager();
    }

    /**
     * 注销监听并释放资源
     */
    public final void deInit() {
        LogUtils.logInfo(TAG, "Enter deInit.");
        // Cleared first so that a later init runs the full setup again.
        isInitialized = false;
        if (unlockListener != null) {
            ScreenStatusManager.getInstance().removeListener(unlockListener);
            unlockListener = null;
        }
        if (lifecycleTracker != null) {
            OneHopApplication.instance.unregisterActivityLifecycleCallbacks(lifecycleTracker);
            lifecycleTracker = null;
        }
        if (handlerThread != null && handlerThread.isAlive()) {
            // quitSafely still delivers messages already due, but drops delayed ones such as a
            // pending destroy or timeout.
            handlerThread.quitSafely();
        }
        // Only the Wi-Fi path holds a click receiver and a manager that need their own teardown.
        if (castType == TYPE_WIFI) {
            WifiSelraRioViewManager.ViewManagerHolder.instance.unregisterClickReceiver();
            WifiSelraRioManager.SelraRioManagerHolder.instance.deInit();
        }
        // Once these are null, sendMessage, removeMessage and sendMessageDelayed become no-ops.
        handler = null;
        uiHandler = null;
        context = null;
        connectActivity = null;
    }

    /**
     * Only one setup runs at a time. A repeat call with the same type does nothing, and a call
     * with another type switches views but keeps the thread, handlers and listeners made by the
     * first call. Returns whether the view manager is set up for the type.
     */
    public final boolean init(Context context, int selraRioType) {
        LogUtils.logInfo(TAG, "Init. SelraRioType: " + selraRioType);
        if (context == null) {
            Log.e(TAG, "Init fail:Context is null.");
            return false;
        }
        // Refuses while a Wi-Fi cast or a Bluetooth connection is already running, so the flow in
        // progress keeps its views.
        if (WifiSelraRioManager.SelraRioManagerHolder.instance.isAudioCasting
                || BluetoothAudioConnectManager.getInstance().isConnecting) {
            Log.w(TAG, "Audio cast is processing.");
            return false;
        }
        if (isInitialized) {
            Log.w(TAG, "Has init, update.");
            // Example: init(ctx, 2) followed by init(ctx, 1) unregisters the Wi-Fi click receiver,
            // sets castType to 1 and initializes the Bluetooth dialog manager. A repeated
            // init(ctx, 1) then just returns true.
            if (castType == selraRioType) {
                return true;
            }
            if (castType == TYPE_WIFI) {
                WifiSelraRioViewManager.ViewManagerHolder.instance.unregisterClickReceiver();
            }
            castType = selraRioType;
            applyCastType(selraRioType);
            return true;
        }
        // On this path the thread, handlers and listeners are created exactly once per init/deInit
        // cycle.
        isInitialized = true;

        this.context = context;
        this.castType = selraRioType;

        Object powerService = context.getSystemService(Context.POWER_SERVICE);
        if (powerService instanceof PowerManager) {
            this.powerManager = (PowerManager) powerService;
        }
        Object lock = context.getSystemService(Context.KEYGUARD_SERVICE);
        if (lock instanceof KeyguardManager) {
            keyguardManager = (KeyguardManager) lock;
        }

        lifecycleTracker = new ActivityLifecycleTracker();
        unlockListener = new UnlockScreenListener();
        OneHopApplication.instance.registerActivityLifecycleCallbacks(lifecycleTracker);

        // 监听屏幕解锁
        ScreenStatusManager.getInstance().addListener(unlockListener);

        handlerThread = new HandlerThread("Handoff-SelraRio-CommonViewManager");
        // An exception thrown on the worker thread goes to the crash handler instead of the
        // thread's default handling.
        handlerThread.setUncaughtExceptionHandler(CrashHandler.selraRioHandler);
        handlerThread.start();
        // Every message callback, including the activity launches and notification calls, runs on
        // this worker thread rather than the main thread.
        handler = new Handler(handlerThread.getLooper(), new SelraRioMessageHandler());
        uiHandler = new Handler();
        // Runs last because the sub managers receive this instance and may send messages through
        // the handler straight away.
        applyCastType(selraRioType);
        return true;
    }

    public final void applyCastType(int castType) {
        switch (castType) {
            case TYPE_BT:
                SelraRioDialogViewManager.Holder.mInstance.init(InstanceHolder.instance);
                break;
            case TYPE_WIFI:
                WifiSelraRioViewManager.ViewManagerHolder.instance.init(InstanceHolder.instance);
                break;
            default:
                Log.e(TAG, "Error castType: " + castType);
                break;
        }
    }

    public final void removeMessage(int msg) {
        if (handler != null && handler.hasMessages(msg)) {
            handler.removeMessages(msg);
        }
    }

    public final void sendMessage(int msg) {
        LogUtils.logInfo(TAG, "Send message: " + msg);
        if (handler != null) {
            handler.sendEmptyMessage(msg);
        }
    }

    /**
     * A pending message with the same code is replaced, so the timer restarts. Example: sending
     * the destroy code at 0 ms and again at 1000 ms, each with 3000 ms delay, fires once at 4000
     * ms.
     */
    public final void sendMessageDelayed(int msg, long delayTime) {
        LogUtils.logInfo(TAG, "Send message: " + msg + " delayMillis: " + delayTime);
        if (handler == null) {
            Log.e(TAG, "Handler is null.");
            return;
        }
        if (handler.hasMessages(msg)) {
            handler.removeMessages(msg);
        }
        handler.sendEmptyMessageDelayed(msg, delayTime);
    }

    /**
     * Runs on whichever thread ScreenStatusManager reports unlock events from. Clearing the flag
     * first means a second unlock event does nothing.
     */
    private void handleUnLockScreen() {
        LogUtils.logInfo(TAG, "UnLockScreen. mIsShowNotification: " + isNotificationShowing
                + " selraRioType: " + castType);
        if (!isNotificationShowing) {
            // 不是锁屏状态，Activity显示过程中不做过多处理
            return;
        }
        isNotificationShowing = false;
        handler.sendEmptyMessage(MSG_CANCEL_NOTIFY);
        // On Wi-Fi, cancelling the notification is the only unlock action.
        if (castType == TYPE_BT) {
            SelraRioDialogViewManager.Holder.mInstance.handleUnLockScreen();
        }
    }

    /**
     * The connect screen closes through its own dismissDialog rather than a direct finish.
     */
    public final void finishConnectActivity() {
        LogUtils.logInfo(TAG, "Enter finish connect activity.");
        if (connectActivity != null && !connectActivity.isFinishing()) {
            connectActivity.dismissDialog();
        }
    }

    public final void finishLoadingActivity() {
        LogUtils.logInfo(TAG, "Enter finish loading activity.");
        if (loadingActivity != null && !loadingActivity.isFinishing()) {
            loadingActivity.finish();
        }
    }

    /**
     * After the sub manager records the timeout, the dialog is shown or refreshed and then closed
     * RESULT_SHOW_TIME (3000 ms) later.
     */
    public final void handleConnectTimeout() {
        LogUtils.checkModuleLoggable(TAG);
        if (castType == TYPE_BT) {
            SelraRioDialogViewManager.Holder.mInstance.handleConnectTimeout(3);
        } else {
            WifiSelraRioViewManager.ViewManagerHolder.instance.handleConnectTimeout(3);
        }
        startOrUpdateConnectDialog();
        sendMessageDelayed(MSG_DESTROY_CONNECT_ACTIVITY, RESULT_SHOW_TIME);
    }

    /**
     * Starts DialogActivity with the target in the jumpActivity extra. If context is null it does
     * nothing, and a missing activity is only logged.
     */
    public final void showDialog(String activityPackget) {
        LogUtils.logInfo(TAG, "ShowDialog value: " + activityPackget);
        if (context != null) {
            try {
                context.startActivity(new Intent(context, DialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("jumpActivity", activityPackget));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "showDialog: DialogActivity not found exception");
            }
        }
    }

    public final void startOrUpdateConnectDialog() {
        if (notifyInfo == null) {
            Log.e(TAG, "CurrentNotifyInfo is null when startOrUpdateConnectDialog.");
            return;
        }
        LogUtils.logInfo(TAG, "Enter startOrUpdateConnectDialog. ShowId: " + notifyInfo.getShowId());
        // The new activity is not stored here. The lifecycle tracker captures it in
        // onActivityCreated, so the next call takes the update branch.
        if (connectActivity == null) {
            LogUtils.logInfo(TAG, "ConnectActivity is null, new one.");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, ConnectDevicesActivity.class);
            intent.putExtra("notifyInfo", notifyInfo);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "startOrUpdateConnectDialog: ConnectDevicesActivity "
                        + "not found exception");
            }
        } else {
            LogUtils.logInfo(TAG, "Current dialog is showing, update this view.");
            connectActivity.updateView(notifyInfo);
        }
    }

    /**
     * Writes the result into the shared notifyInfo and then goes through the same show-or-update
     * path.
     */
    public final void showConnectResult(int showId, int resultCode) {
        LogUtils.logInfo(TAG, "ShowConnectResultView, showId: " + showId
                + "; resultCode: " + resultCode);
        if (notifyInfo == null) {
            Log.e(TAG, "CurrentNotifyInfo is null.");
            return;
        }
        notifyInfo.setmShowId(showId);
        notifyInfo.setmResultCode(resultCode);
        startOrUpdateConnectDialog();
    }

    public final void showLockScreenNotification(boolean isLoading, int resultCode) {
        if (notifyInfo == null) {
            Log.e(TAG, "CurrentNotifyInfo is null.");
            return;
        }
        // Set before posting so that an unlock event will cancel this notification.
        isNotificationShowing = true;
        String deviceName = notifyInfo.getDevicesName();
        NotificationUtils.getInstance(context).showLockScreenStatusNotification(
                deviceName, isLoading, resultCode);
    }

    public final void cancelLockScreenNotification() {
        LogUtils.logInfo(TAG, "Enter cancelLockScreenNotification.");
        isNotificationShowing = false;
        NotificationUtils.getInstance(context).cancelLockScreenNotification();
    }

    /**
     * Only the user-present event is handled; screen on and off events are ignored.
     */
    public final class UnlockScreenListener implements ScreenStatusManager.ScreenStateListener {
        @Override
        public final void onUserPresent() {
            handleUnLockScreen();
        }

        @Override
        public final void onScreenOn() {
            // 暂不处理
        }

        @Override
        public final void onScreenOff() {
            // 暂不处理
        }
    }

    /**
     * Keeps the activity references in step with the real activity instances and attaches the
     * button callbacks.
     */
    public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtils.logInfo(TAG, "Activity :" + activity + " created.");
            if (activity instanceof ConnectDevicesActivity) {
                connectActivity = (ConnectDevicesActivity) activity;
                // The callback captures the manager's fields, so it acts on whatever castType is
                // current when the button is pressed.
                connectActivity.actionCallback = new ConnectDevicesActivity.ActionCallback() {
                    @Override
                    public void onResult(int showId) {
                        LogUtils.logInfo(TAG, "CancelConnect, showId : "
                                + showId + " castType: " + castType);
                        if (castType == TYPE_BT) {
                            // On Bluetooth, only show id 1 clears the stored MAC address. On
                            // Wi-Fi, every show id cancels the session.
                            if (showId == 1) {
                                BluetoothAudioConnectManager.getInstance().setBluetoothMacAddress(null);
                            }
                        } else {
                            WifiSelraRioManager.SelraRioManagerHolder.instance.cancelSelraRio();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onConnect() {
                        // The connect button starts the audio cast on the manager's thread.
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_TO_START_AUDIO_CAST);
                        }
                    }
                };
            } else if (activity instanceof ProjectionLoadingActivity) {
                loadingActivity = (ProjectionLoadingActivity) activity;
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            // The identity check keeps the destruction of an older instance from clearing the
            // reference to a newer one.
            if (activity instanceof ConnectDevicesActivity && activity == connectActivity) {
                LogUtils.logInfo(TAG, "onActivityDestroyed.");
                if (handler != null) {
                    handler.removeMessages(MSG_DESTROY_CONNECT_ACTIVITY);
                }
                // 避免视窗被销毁后引用没有清空
                connectActivity = null;
            }
            if (activity instanceof ProjectionLoadingActivity && activity == loadingActivity) {
                loadingActivity = null;
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            if (activity instanceof ConnectDevicesActivity
                    || activity instanceof ProjectionLoadingActivity) {
                LogUtils.logInfo(TAG, "Activity :" + activity + " paused.");
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            if (activity instanceof ConnectDevicesActivity
                    || activity instanceof ProjectionLoadingActivity) {
                LogUtils.logInfo(TAG, "Activity :" + activity + " resumed.");
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (activity instanceof ConnectDevicesActivity
                    || activity instanceof ProjectionLoadingActivity) {
                LogUtils.logInfo(TAG, "Activity :" + activity + " onActivitySaveInstanceState.");
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            if (activity instanceof ConnectDevicesActivity
                    || activity instanceof ProjectionLoadingActivity) {
                LogUtils.logInfo(TAG, "Activity :" + activity + " started.");
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            // Any connect activity that stops becomes the tracked one. Its callback is detached so
            // its buttons no longer reach the managers, and it is dismissed, so leaving that
            // screen closes the dialog.
            if (activity instanceof ConnectDevicesActivity) {
                connectActivity = (ConnectDevicesActivity) activity;
                connectActivity.actionCallback = null;
                finishConnectActivity();
            }
        }
    }

    /**
     * Every path returns false, so Handler.handleMessage still runs after this callback.
     */
    public final class SelraRioMessageHandler implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg == null) {
                Log.e(HANDLE_CB_TAG, "msg is null !");
                return false;
            }
            LogUtils.logInfo(HANDLE_CB_TAG, "msg.what : " + msg.what);
            switch (msg.what) {
                case MSG_START_CONNECT:
                    // 显示连接Dialog
                case MSG_SHOW_CONNECT_DIALOG:
                    // 显示或更新连接状态
                    startOrUpdateConnectDialog();
                    break;
                case MSG_CONNECT_TIMEOUT:
                    // 处理连接超时
                    handleConnectTimeout();
                    break;
                case MSG_SHOW_LOADING_NOTIFY:
                    // 显示准备投影通知
                    if (notifyInfo == null) {
                        Log.e(TAG, "CurrentNotifyInfo is null when showLoadingNotification.");
                    } else {
                        showLockScreenNotification(true, 0);
                        // 超时后销毁loading页面
                        sendMessageDelayed(MSG_DESTROY_LOADING_ACTIVITY, 32L * 1000L);
                    }
                    break;
                case MSG_SHOW_CONTENT_NOTIFY:
                    // 显示解锁连接通知
                    showLockScreenNotification(false, 0);
                    break;
                case MSG_CANCEL_NOTIFY:
                    // 取消投影或连接通知
                    cancelLockScreenNotification();
                    break;
                case MSG_START_LOADING_ACTIVITY:
                    // 启动投影loading页面
                    Context loadingContext = context;
                    if (loadingContext != null) {
                        ProjectionActivityLauncher.startLoadingActivity(loadingContext);
                    }
                    break;
                case MSG_DESTROY_LOADING_ACTIVITY:
                    // finish loading activity
                    finishLoadingActivity();
                    break;
                case MSG_DESTROY_CONNECT_ACTIVITY:
                    // finish connect activity
                    finishConnectActivity();
                    break;
                case MSG_TO_START_AUDIO_CAST:
                    // Bluetooth connects to whatever MAC address BluetoothAudioConnectManager has
                    // stored at this moment.
                    if (castType == TYPE_BT) {
                        BluetoothAudioConnectManager.getInstance().connectToAudio(
                                BluetoothAudioConnectManager.getInstance().getBluetoothMacAddress());
                        return false;
                    }
                    // When Wi-Fi is off, this step only turns Wi-Fi on. Starting the cast takes
                    // another MSG_TO_START_AUDIO_CAST.
                    if (!HandoffRadioUtil.isWifiEnabled(context)) {
                        HandoffRadioUtil.enableWifi(context);
                        return false;
                    }
                    if (WifiSelraRioManager.SelraRioManagerHolder.instance.startSelraRio()) {
                        // The app state is updated only when startSelraRio reports success.
                        AppLifeManager.getInstance().addBusiness(5);
                    }
                    return false;
                case MSG_START_AUDIO_CAST_FAIL:
                    // Failure handling for Wi-Fi is delegated to WifiSelraRioManager; this class
                    // changes no state of its own here.
                    WifiSelraRioManager.SelraRioManagerHolder.instance.handleSelraRioFail();
                    break;
                default:
                    Log.e(HANDLE_CB_TAG, "unknow msg :" + msg.what);
                    return false;
            }
            return false;
        }
    }

}
