/*
 * Runs one connection session with a nearby device as a singleton, message-driven state machine,
 * and shows a dialog or notification for each step. handleDeviceAction is the entry point for
 * device intents: PC devices go straight to the USB assist-app connection path, and every other
 * action is posted to the machine's handler. The six inner states then move the session between
 * idle, detected, connecting, PIN entry, failed and user-cancelled. They share deviceInfo, the
 * global AppLogger.isConnecting flag and the registered listeners. The instance registers its
 * screen and Bluetooth listeners and starts in DefaultState when it is constructed, so getInstance
 * is the only way in.
 */
package app.handoff.connect;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;

import app.handoff.message.ServiceStartRequest;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connectnotify.dialog.OnehopAlertDialog;
import com.huawei.pcassistant.adapter.model.PcPadInitAssociateMode;
import com.huawei.pcassistant.adapter.model.StartReason;
import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import app.handoff11.AppLogger;

import app.handoff12.CastFeatures;

import handoff.pin.PinConnManager;

import app.handoff2.TextHelper;

import app.onehop.AppLifeManager;
import app.onehop.DeviceDataUtils;

import app.device.HandoffUtils;

import handoff4.PadCommonUtils;

import handoff7.ScreenStatusManager;
import handoff7.SysStateManager;

import handoff.notification2.NotificationController;


import util.HandoffRadioUtil;
import handoff8.SessionTimer;
import android.os.SystemClock;

import statemachine.IState;
import statemachine.State;
import statemachine.StateMachine;

import util.CommUtils;
import util.LogUtils;

public final class ConnectNotifyStateMachine extends StateMachine {
    static final String TAG = "handoff-ConnectNotifyStateMachine";

    private static final String UNSUPPORTED_COLLABORATION_ACTION =
        "com.huawei.pcassistant.ACTION_UNSUPPORTED_COLLABORATION";

    /**
     * Each code is the msg.what of a handler message and also its index into eventNames, which
     * logState uses for logging; codes 15 and 16 have names there but no constant.
     */
    static final int EVENT_DEVICE_DISMISS = 0;
    static final int EVENT_DEVICE_DETECT = 1;
    static final int EVENT_DEVICE_CONNECTING = 2;
    static final int EVENT_DEVICE_CONFIRM = 3;
    static final int EVENT_DEVICE_CONNECTED = 4;
    static final int EVENT_DEVICE_CONNECT_FAILED = 5;
    static final int EVENT_CONNECT_TIMEOUT = 6;
    static final int EVENT_SCREEN_UNLOCK = 7;
    static final int EVENT_SCREEN_OFF = 8;
    static final int EVENT_BLUETOOTH_ON = 9;
    static final int EVENT_BLUETOOTH_OFF = 10;
    static final int EVENT_CANCEL = 11;
    static final int EVENT_CONNECT = 12;
    static final int EVENT_KNOWN = 13;
    static final int EVENT_ETS_TEST = 14;
    static final int EVENT_SHOW_PIN = 17;
    static final int EVENT_CONNECT_PIN_INPUT_TIMEOUT = 18;
    static final int EVENT_CONNECT_PIN_VERIFY_FAILED = 19;
    static final int EVENT_CONNECT_USER_CANCEL = 20;
    static final int EVENT_CONNECT_USER_CANCEL_PIN = 21;
    static final int EVENT_CONNECT_RESUME_CONNECT = 22;
    static final int EVENT_SINGLE_CONNECT_FAIL = 23;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    public static volatile ConnectNotifyStateMachine sInstance = null;

    public DisconnectedState disconnectedState = new DisconnectedState();

    public FindState findState = new FindState();

    public UserCancelState userCancelState = new UserCancelState();

    public DefaultState defaultState = new DefaultState();

    public ConnectingState connectingState = new ConnectingState();

    public PinInputState pinInputState = new PinInputState();

    /**
     * Device of the current session. A detect event sets it, DefaultState.enter clears it, and
     * each state's enter does nothing past logging while it is null.
     */
    public RemoteConnectDevice deviceInfo = null;

    /**
     * Holds only the last device handled by the USB path in handleDeviceAction; the states never
     * read it.
     */
    public RemoteConnectDevice usbDeviceInfo = null;

    /**
     * Synchronized list, but iterating it still needs a lock on the list itself, as the
     * EVENT_CANCEL branch of ConnectingState does.
     */
    public final List<ConnectListener> connectListeners = TextHelper.synchronizedArrayList();

    /**
     * Maps numeric error codes to reason names; codes 3 and 4 have no entry, so a lookup for them
     * returns null.
     */
    public HashMap<Integer, String> errorReason = new HashMap<Integer, String>(3) {
        {
            put(2, "LOCAL_ACCOUNT_NOT_LOGIN");
            put(1, "WAIT_ONLINE_TIMEOUT");
            put(5, "REMOTE_NOT_SUPPORT_COLLABORATION");
            put(6, "REMOTE_DEVICE_BUSY");
            put(7, "REMOTE_BLUETOOTH_NO_OPEN");
            put(8, "REMOTE_WIFI_NO_OPEN");
        }
    };

    /**
     * Listener instances keyed by 1 and 2, created once together with the machine.
     */
    public HashMap<Integer, app.handoff.connect.ConnectListener> stateHandlers = new HashMap<Integer, app.handoff.connect.ConnectListener>(2) {
        {
            put(1, new ConnectTaskListener());
            put(2, new ConnectListenerAdapter());
        }
    };

    /**
     * Process-exit listener that FindState.enter adds to AppLifeManager and DefaultState.enter
     * removes again.
     */
    public ProcessExitListener processExitListener = new ProcessExitListener();

    public ScreenStateListener screenStateListener = new ScreenStateListener();

    public BluetoothStateListener bluetoothStateListener = new BluetoothStateListener();

    public ConnectNotifyStateMachine() {
        super("handoff-ConnectNotifyStateMachine");

        // Screen and Bluetooth callbacks are attached before the states are added and started, so
        // their events reach this machine from the start.
        ScreenStatusManager.getInstance().removeListener(screenStateListener);
        SysStateManager.getInstance().removeBluetoothCallback(bluetoothStateListener);
        ScreenStatusManager.getInstance().addListener(screenStateListener);
        SysStateManager.getInstance().addBluetoothCallback(bluetoothStateListener);

        addState(disconnectedState);
        addState(findState);
        addState(userCancelState);
        addState(defaultState);
        addState(connectingState);
        addState(pinInputState);

        // The initial state must be set before start(). With deviceInfo still null,
        // DefaultState.enter only logs at startup.
        smHandler.initialState = defaultState;
        start();
    }

    /**
     * Lazily creates the singleton under a class lock with a second null check, so concurrent
     * first callers build only one machine.
     */
    public static ConnectNotifyStateMachine getInstance() {
        if (sInstance == null) {
            synchronized (ConnectNotifyStateMachine.class) {
                if (sInstance == null) {
                    LogUtils.logInfo(TAG, "instance is null");
                    sInstance = new ConnectNotifyStateMachine();
                }
            }
        }
        return sInstance;
    }

    /**
     * 提示dialog
     */
    public final void showAlertDialog(int dialogShowId, RemoteConnectDevice deviceInfo) {
        // Starts OnehopAlertDialog and passes the device's type and detection fields and its
        // connect reason. The call sites pass dialogShowId 0 to dismiss, 1 for detect, 2 for
        // connecting, 3 for failure and 4 for PIN entry. It returns silently when the device or
        // the themed context is null.
        if (deviceInfo == null) {
            LogUtils.logInfo(TAG, "deviceInfo is null");
            return;
        }
        Context context = OneHopApplication.themeContext;
        if (context == null) {
            LogUtils.logInfo(TAG, "context is null");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("DIALOG_SHOW_ID", dialogShowId);
        intent.putExtra("TYPE_NAME", deviceInfo.typeName);
        intent.putExtra("DEVICE_TYPE", deviceInfo.getDeviceType());
        intent.putExtra("DETECT_TYPE", deviceInfo.detectType);
        intent.putExtra("EXTRA_CONNECT_REASON", deviceInfo.connectReason);
        // The context is an application-level themed context, not an Activity, so starting an
        // activity from it needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OnehopAlertDialog.class);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startActivityApi ActivityNotFoundException");
        }
    }

    /**
     * Returns true only when the keyguard is locked, and false when the themed context is not yet
     * available; callers use the locked case to choose between notification and dialog flows.
     */
    public static boolean canShowDialog(ConnectNotifyStateMachine connectNotifyStateMachine) {
        ContextThemeWrapper contextThemeWrapper = OneHopApplication.themeContext;
        if (contextThemeWrapper == null) {
            connectNotifyStateMachine.logState("context is null");
            return false;
        }
        return HandoffUtils.isKeyguardLocked(contextThemeWrapper);
    }

    /**
     * True only when msg.obj is an Intent that yields a device whose deviceAddress equals the
     * current session's; a null obj, no session or a non-Intent obj all give false.
     */
    public final boolean matchesCurrentDevice(Object msgObj) {
        if (msgObj == null) {
            LogUtils.logInfo(TAG, "obj is null");
            return false;
        }
        if (deviceInfo == null) {
            LogUtils.logInfo(TAG, "mDeviceInfo is null");
            return false;
        }
        if (msgObj instanceof Intent) {
            Optional<RemoteConnectDevice> optionalRemoteConnectDevice =
                RemoteConnectDevice.buildFromIntent((Intent) msgObj);
            RemoteConnectDevice remoteConnectDevice = optionalRemoteConnectDevice.orElse(null);
            return remoteConnectDevice != null &&
                remoteConnectDevice.deviceAddress.equals(deviceInfo.deviceAddress);
        }

        logState("msg.obj is not Intent class");
        return false;
    }

    public final void setConnectReason(String connectReason) {
        if (deviceInfo != null) {
            deviceInfo.connectReason = connectReason;
        }
    }

    /**
     * Decides whether a detect event arriving in a failed or cancelled state should restart the
     * session in FindState. A null device on either side gives false.
     */
    public static boolean needsDetectView(ConnectNotifyStateMachine stateMachine,
                                          RemoteConnectDevice remoteDeviceInfo) {
        if (remoteDeviceInfo == null || stateMachine.deviceInfo == null) {
            LogUtils.logInfo(TAG, "deviceInfo or mDeviceInfo is null, no need show detect view");
            return false;
        }
        int detectType = remoteDeviceInfo.detectType;
        // Type 2 counts as new only if the current device is not type 2 or the random keys differ;
        // for example, two type-2 detections with equal keys return false, so a repeated broadcast
        // does not reopen the detect view.
        if (detectType == 2) {
            return stateMachine.deviceInfo.detectType != 2
                || !Arrays.equals(remoteDeviceInfo.getRandomKey(),
                stateMachine.deviceInfo.getRandomKey());
        }

        // Types 1, 3 and 4 always restart the session; any other type never does.
        return detectType == 1
            || detectType == 3
            || detectType == 4;
    }

    /**
     * Used at the top of each state's enter: logs entry, then returns false when there is no
     * session device so that enter can stop early.
     */
    public static boolean checkDeviceInfo(ConnectNotifyStateMachine connectNotifyStateMachine,
        String stateName) {
        connectNotifyStateMachine.logState("enter");
        if (connectNotifyStateMachine.deviceInfo == null) {
            Log.e(TAG, SinkLogHelper.concatStrings(stateName, " mDeviceInfo is null"));
            return false;
        }
        return true;
    }

    /**
     * Shows dialog id 0, which the OnehopAlertDialog uses to close the current dialog for this
     * device.
     */
    public static void processDismissMessage(ConnectNotifyStateMachine machine,
        RemoteConnectDevice deviceInfo) {
        LogUtils.logInfo(TAG, "processDismissMessage");
        machine.showAlertDialog(0, deviceInfo);
    }

    public static void processDetectMessage(ConnectNotifyStateMachine machine,
        RemoteConnectDevice deviceInfo) {
        LogUtils.logInfo(TAG, "processDetectMessage");
        // No detect dialog while kids mode is running or PC cast mode is on; the session still
        // stays in its current state.
        if (PadCommonUtils.isKidsModeRunning(OneHopApplication.themeContext)
            || PadCommonUtils.isPcCastMode()) {
            return;
        }
        machine.showAlertDialog(1, deviceInfo);
    }

    /**
     * Fills the given action intent with the device's identity fields and sends it to the listener
     * service set as its component, for example to cancel a connection.
     */
    public final void notifyPadConnection(Intent intent, RemoteConnectDevice deviceInfo) {
        if (deviceInfo == null) {
            Log.e(TAG, " mDeviceInfo is null");
            return;
        }
        Context context = OneHopApplication.themeContext;
        if (context == null) {
            Log.e(TAG, "mContext is null");
            return;
        }

        String deviceTypeName = deviceInfo.typeName;
        String deviceName = deviceInfo.deviceName;
        String deviceModuleId = deviceInfo.moduleId;
        String subModelId = deviceInfo.subModelId;
        // The address is passed only in encrypted form, and the same value goes under both
        // DEVICE_ID and BT_MAC.
        String deviceAddress = HandoffUtils.encrypt(deviceInfo.deviceAddress);
        String clientVersion = deviceInfo.clientVersion;
        int finalDetectType = deviceInfo.detectType;
        byte[] randKey = deviceInfo.getRandomKey();
        byte[] snHash = deviceInfo.snHash;
        // Cloned so the receiver cannot change the session's array; an empty array stands in for
        // null so the extra is always present.
        if (snHash != null) {
            snHash = snHash.clone();
        } else {
            snHash = new byte[0];
        }
        byte pcBusinessType = deviceInfo.pcBusinessType;
        ComponentName componentName =
            ComponentName.createRelative("com.huawei.pcassistant", ".service.CloseRangeListenerService");
        intent.setComponent(componentName);
        intent.putExtra("DETECT_TYPE", finalDetectType);
        intent.putExtra("TYPE_NAME", deviceTypeName);
        intent.putExtra("DEVICE_NAME", deviceName);
        intent.putExtra("DEVICE_ID", deviceAddress);
        intent.putExtra("BT_MAC", deviceAddress);
        intent.putExtra("DEVICE_MODULE_ID", deviceModuleId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", subModelId);
        intent.putExtra("DEVICE_SN_HASH", snHash);
        intent.putExtra("RANDOM_KEY", randKey);
        intent.putExtra("PC_CLIENT_VERSION", clientVersion);
        intent.putExtra("PC_DEVICE_SUPPORT_NFC", deviceInfo.snHashRequired);
        intent.putExtra("PC_BUSINESS_TYPE", pcBusinessType);
        //设置单设备标识
        intent.putExtra("IS_SINGLE_DEVICE", deviceInfo.isSingleDevice);

        // startService can throw SecurityException, or IllegalStateException when the app may not
        // start services from the background; either one is only logged and the notification is
        // dropped.
        try {
            context.startService(intent);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "notifyPadConnectOrDisconnect error");
        }
    }

    /**
     * Entry point for device intents. If the intent's device type is "PC" the action is handled
     * right here on the USB assist path; otherwise the action code and the intent are posted to
     * the state machine.
     */
    public final void handleDeviceAction(Intent intent, int action) {
        boolean isPcDevice = false;
        Optional<RemoteConnectDevice> optionalRemoteConnectDevice = RemoteConnectDevice.buildFromIntent(intent);
        RemoteConnectDevice remoteConnectDevice = optionalRemoteConnectDevice.orElse(null);
        if (remoteConnectDevice != null) {
            String externalDeviceType = remoteConnectDevice.getDeviceType();
            LogUtils.logInfo(TAG, "externalDeviceType :" + externalDeviceType);
            isPcDevice = "PC".equals(externalDeviceType);
        }
        if (isPcDevice) {
            usbDeviceInfo = remoteConnectDevice;
            if (usbDeviceInfo == null) {
                Log.w(TAG, "device is null");
                return;
            }
            // On detect the flags are reset and set in a fixed order: resources are released, the
            // request is built, connectingFlag is set before startAssistApp, and waitingUsbConfirm
            // is set after it.
            if (action == EVENT_DEVICE_DETECT) {
                AppLogger.isConnecting = true;
                PcPadConnManager.getInstance().usbConnectRemoteDeviceName = usbDeviceInfo.typeName;
                PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                // 根据设备类别确定启动参数
                int deviceCategory =
                    DeviceDataUtils.getDeviceType(usbDeviceInfo.moduleId, usbDeviceInfo.subModelId);
                // Picks subDeviceType from the category: 6 gives 2560, 7 gives 3072 and any other
                // value gives 256.
                int deviceFlags = deviceCategory == 6 ? 2560 : deviceCategory == 7 ? 3072 : 256;
                PcPadConnManager.getInstance().releaseResources();
                ServiceStartRequest request = new ServiceStartRequest();
                request.ctrlCode = 0;
                request.startReason = StartReason.INIT.getId();
                request.subDeviceType = deviceFlags;
                PcPadConnManager.getInstance().connectingFlag.set(true);
                PcPadInitAssociateMode mode = PcPadInitAssociateMode.USB;
                pcPadConnManager.startAssistApp(request, mode.getMode());
                HandoffSinkConnManager sinkConnManager = HandoffSinkConnManager.getInstance();
                int associateMode = mode.getMode();
                sinkConnManager.associateMode.set(associateMode);
                pcPadConnManager.waitingUsbConfirm.set(true);
            } else if (action == EVENT_DEVICE_DISMISS) {
                // Usb断开时，通知Dialog取消即可
                AppLogger.isConnecting = false;
                // On USB dismiss only the assist app is told to close its dialog; no other state
                // is touched here.
                LogUtils.logInfo(TAG, "pcpad usb connect business end");
                PcPadConnManager.getInstance()
                    .sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DIALOG_DISMISS, null);
            } else {
                LogUtils.logInfo(TAG, "invalid action");
            }
        } else {
            // isConnecting is raised early only when the machine is idle, failed or cancelled,
            // because those are the states from which a detect can start a new session; states
            // already in a session keep the flag as it is.
            if (action == EVENT_DEVICE_DETECT) {
                IState currentState = getCurrentState().orElse(null);
                if (currentState == defaultState || currentState == disconnectedState
                    || currentState == userCancelState) {
                    AppLogger.isConnecting = true;
                    LogUtils.logInfo(TAG, "setIsConnecting true");
                }
            }

            // The message carries the raw intent; each state rebuilds the device from it when it
            // handles the event.
            if (smHandler != null) {
                smHandler.sendMessage(smHandler.obtainMessage(action, intent));
            }
        }
    }

    /**
     * Prefixes the current state's name; nothing is logged before a state is active.
     */
    public final void logState(String message) {
        if (getCurrentState().isPresent()) {
            LogUtils.logInfo(TAG, getCurrentState().get().getName() + ":" + message);
        }
    }

    /**
     * Active while a connection attempt is running. A 75-second timeout covers the attempt, and
     * the connecting dialog stays up until it ends in success, failure, cancel or a PIN request.
     */
    public final class ConnectingState extends State {

        @Override
        public final String getName() {
            return "ConnectingState";
        }

        @Override
        public final void enter() {
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }
            // 启动连接超时，该计时器将持续75秒
            removeMessages(EVENT_CONNECT_TIMEOUT);
            // Any pending timeout is removed before a new one is posted, so re-entering this state
            // starts a fresh window instead of firing early.
            sendMessageDelayed(EVENT_CONNECT_TIMEOUT, 75000L);
            // 显示连接框
            LogUtils.logInfo(TAG, "processConnectingMessage");
            showAlertDialog(2, deviceInfo);
        }

        @Override
        public final void exit() {
            // Clearing the timeout on exit keeps a stale timeout from reaching whichever state
            // comes next.
            removeMessages(EVENT_CONNECT_TIMEOUT);
        }

        @Override
        public final boolean processMessage(Message msg) {
            // eventNames is indexed by msg.what, so posting a code outside its 24 entries would
            // throw here.
            logState("process:" + eventNames[msg.what]);
            switch (msg.what) {
                case EVENT_DEVICE_DISMISS:
                    if (deviceInfo == null) {
                        return true;
                    }
                    // A dismiss ends the attempt only for the session's own device and only for
                    // detect type 4; other dismisses are consumed without effect.
                    if (matchesCurrentDevice(msg.obj) && deviceInfo.detectType == 4) {
                        LogUtils.logInfo(TAG, "notifyDisconnectRemoteDevice");
                        notifyPadConnection(new Intent("com.huawei.iconnect.ACTION_CANCEL_CONNECT"), deviceInfo);
                        transitionTo(defaultState);
                    }
                    break;
                case EVENT_SHOW_PIN:
                    transitionTo(pinInputState);
                    break;
                case EVENT_CONNECT_TIMEOUT:
                case EVENT_DEVICE_CONNECT_FAILED:
                    // When the keyguard is locked the session just returns to idle. Otherwise the
                    // reason is set to single-device or default failure and DisconnectedState
                    // shows the failure dialog.
                    if (canShowDialog(ConnectNotifyStateMachine.this)) {
                        transitionTo(defaultState);
                    } else {
                        setConnectReason(deviceInfo != null && deviceInfo.isSingleDevice
                            ? "CONNECT_REASON_CONNECT_FAILED"
                            : "CONNECT_REASON_FAILED_DEFAULT");
                        transitionTo(disconnectedState);
                    }
                    break;
                case EVENT_DEVICE_CONNECTED:
                    transitionTo(defaultState);
                    break;
                case EVENT_CANCEL:
                    // Listeners are notified under the list's lock before the cancel intent is
                    // sent, then the state moves to UserCancelState, which closes the dialog.
                    synchronized (connectListeners) {
                        for (ConnectListener listener : connectListeners) {
                            Optional.ofNullable(listener).ifPresent(ConnectListener::onConnectChanged);
                        }
                    }

                    LogUtils.logInfo(TAG, "notifyDisconnectRemoteDevice");
                    notifyPadConnection(new Intent("com.huawei.iconnect.ACTION_CANCEL_CONNECT"), deviceInfo);

                    transitionTo(userCancelState);
                    break;
                case EVENT_CONNECT_USER_CANCEL:
                    setConnectReason("CONNECT_REASON_USER_CANCEL");
                    transitionTo(disconnectedState);
                    break;
                // Bluetooth coming back only updates the reason shown to the user; the attempt and
                // its timeout continue.
                case EVENT_BLUETOOTH_ON:
                    setConnectReason("CONNECT_REASON_CONNECTING");
                    break;
                case EVENT_SINGLE_CONNECT_FAIL:
                    if (canShowDialog(ConnectNotifyStateMachine.this)) {
                        transitionTo(defaultState);
                    } else {
                        transitionTo(disconnectedState);
                    }
                    break;
                // Screen off closes the dialog but keeps the attempt and its timeout running.
                case EVENT_SCREEN_OFF:
                    processDismissMessage(ConnectNotifyStateMachine.this, deviceInfo);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Active while the user enters a PIN for the session device. enter opens the PIN dialog and
     * input activity and arms the PIN manager's delayed message; every exit path removes the input
     * activity.
     */
    public final class PinInputState extends State {

        @Override
        public final String getName() {
            return "PinInputState";
        }

        @Override
        public final void enter() {
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }

            showAlertDialog(4, deviceInfo);
            // The PIN manager's device name is replaced only when the session has a type name, so
            // a null keeps the previous name.
            PinConnManager connManager = PinConnManager.InstanceHolder.INSTANCE;
            String deviceTypeName = deviceInfo.typeName;
            if (deviceTypeName != null) {
                connManager.deviceName = deviceTypeName;
            }
            // Message 2 is removed and posted again with a 45-second delay, so each entry restarts
            // that delay; nothing is scheduled when the manager has no handler.
            Handler pinHandler = (Handler) connManager.handler;
            if (pinHandler != null) {
                pinHandler.removeMessages(2);
                ((Handler) connManager.handler).sendEmptyMessageDelayed(2, 45000L);
            }
            // Launches the PIN input screen in AUTH_PIN_INPUT mode with the device name now stored
            // in the manager.
            PinCodeInputActivity.launch((Context) connManager.context, "AUTH_PIN_INPUT",
                connManager.deviceName);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logState("process:" + eventNames[msg.what]);
            switch (msg.what) {
                case EVENT_DEVICE_CONNECT_FAILED:
                case EVENT_CONNECT_PIN_INPUT_TIMEOUT:
                case EVENT_CONNECT_PIN_VERIFY_FAILED:
                    // Each failure removes the input screen, moves to DisconnectedState and sets a
                    // reason that matches its event: connect failed, PIN input timeout or PIN
                    // verify failed.
                    PinConnManager.InstanceHolder.INSTANCE.removePinInputActivity();
                    transitionTo(disconnectedState);
                    if (msg.what == EVENT_DEVICE_CONNECT_FAILED) {
                        setConnectReason("CONNECT_REASON_CONNECT_FAILED");
                    } else if (msg.what == EVENT_CONNECT_PIN_INPUT_TIMEOUT) {
                        setConnectReason("CONNECT_REASON_PIN_INPUT_TIMEOUT");
                    } else if (msg.what == EVENT_CONNECT_PIN_VERIFY_FAILED) {
                        setConnectReason("CONNECT_REASON_PIN_VERIFY_FAIL");
                    }
                    break;
                case EVENT_DEVICE_CONNECTED:
                case EVENT_CONNECT_USER_CANCEL_PIN:
                    transitionTo(defaultState);
                    break;
                // Connecting and confirm events both return to ConnectingState; confirm also sets
                // the wait-confirm reason first.
                case EVENT_DEVICE_CONNECTING:
                    PinConnManager.InstanceHolder.INSTANCE.removePinInputActivity();
                    transitionTo(connectingState);
                    break;
                case EVENT_DEVICE_CONFIRM:
                    PinConnManager.InstanceHolder.INSTANCE.removePinInputActivity();
                    setConnectReason("CONNECT_REASON_WAIT_CONFIRM");
                    transitionTo(connectingState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Active once a device is detected and before the user starts a connection. It shows the
     * detect dialog, or a notification while the keyguard is locked, and runs the connect request
     * on EVENT_CONNECT.
     */
    public final class FindState extends State {

        @Override
        public final String getName() {
            return "FindState";
        }

        @Override
        public final void enter() {
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }

            // Despite the method's name, this value is true when the keyguard is locked.
            boolean isKeyguardLocked = canShowDialog(ConnectNotifyStateMachine.this);
            AppLogger.isConnecting = true;
            // Collaboration needs both pad feature bit 1 and cast support; without them the
            // session cannot go on.
            boolean isSupportPhonePadCollaboration =
                HandoffUtils.hasPadFeature(HandoffUtils.getPadCollaborationValue(), 1)
                    && CastFeatures.isSupportCollaboration();
            logState("isKeyguardLocked:" + isKeyguardLocked
                + ","
                + "isSupportPhonePadCollaboration:"
                + isSupportPhonePadCollaboration);
            // Locked and supported: post a notification and wait for unlock. Locked and
            // unsupported: return to idle. Unlocked and unsupported: broadcast the unsupported
            // action and return to idle. Unlocked and supported: show the detect dialog.
            if (isKeyguardLocked) {
                if (isSupportPhonePadCollaboration) {
                    NotificationController.getInstance()
                        .startNotification(deviceInfo, OneHopApplication.themeContext);
                } else {
                    transitionTo(defaultState);
                }
            } else if (!isSupportPhonePadCollaboration) {
                CommUtils.notifyUnsupported(UNSUPPORTED_COLLABORATION_ACTION);
                transitionTo(defaultState);
            } else {
                processDetectMessage(ConnectNotifyStateMachine.this, deviceInfo);
            }
            // The process-exit listener is added on every entry, whichever branch ran above.
            AppLifeManager.getInstance()
                .addProcessExitReceiver(processExitListener);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logState("process:" + eventNames[msg.what]);
            switch (msg.what) {
                case EVENT_DEVICE_DETECT: {
                    // A new detect replaces the session device only when OnehopAlertDialog is not
                    // the top activity, so a dialog the user is looking at is not swapped for
                    // another device.
                    ActivityInfo activityInfo = (ActivityInfo) ActivityManagerEx.getTopActivity()
                        .getParcelable("activityInfo");
                    boolean isAlertDialogOnTop = activityInfo != null
                        && "com.huawei.pcassistant.adapter.connectnotify.dialog.OnehopAlertDialog"
                        .equals(activityInfo.name);
                    if (!isAlertDialogOnTop) {
                        RemoteConnectDevice detectedDevice =
                            RemoteConnectDevice.buildFromIntent((Intent) msg.obj).orElse(null);
                        if (detectedDevice != null) {
                            deviceInfo = detectedDevice;
                            processDetectMessage(ConnectNotifyStateMachine.this, deviceInfo);
                        }
                    }
                    break;
                }
                // Unlocking shows the detect dialog only if a notification was posted while
                // locked; the notification is cancelled first so the two are not both shown.
                case EVENT_SCREEN_UNLOCK:
                    if (NotificationController.getInstance().hasNotification()) {
                        NotificationController.getInstance().cancelNotification();
                        processDetectMessage(ConnectNotifyStateMachine.this, deviceInfo);
                    }
                    break;
                case EVENT_SCREEN_OFF:
                case EVENT_BLUETOOTH_OFF:
                    transitionTo(defaultState);
                    break;
                case EVENT_CANCEL:
                    transitionTo(userCancelState);
                    break;
                case EVENT_CONNECT:
                case EVENT_ETS_TEST: {
                    // 连接打点并显示连接中弹框
                    RadarTableManager radarReporter = RadarTableManager.InstanceHolder.INSTANCE;
                    int recordId = radarReporter.createTable(FormId.PHONE_PAD_TABLE_ID);
                    com.huawei.pcassistant.adapter.dft.RadarTableManager dftReporter =
                        com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE;
                    dftReporter.initLocalInfo(recordId, "00E");
                    radarReporter.setField(recordId, "peerDevType", "011");
                    dftReporter.reportStageWithCode(recordId, 1, 1);
                    SessionTimer.InstanceHolder.INSTANCE.startMillis = SystemClock.elapsedRealtime();
                    setConnectReason("CONNECT_REASON_CONNECTING");
                    RemoteConnectDevice connectingDevice = deviceInfo;
                    LogUtils.logInfo(TAG, "processConnectingMessage");
                    showAlertDialog(2, connectingDevice);
                    ContextThemeWrapper context = OneHopApplication.themeContext;
                    if (PadCommonUtils.isWifiDisabled(context)) {
                        HandoffRadioUtil.enableWifi(context);
                    }
                    ConflictControlManager.SingletonHolder.INSTANCE.requestTaskRun(
                        new HandoffCallback(ConnectNotifyStateMachine.this, recordId), null);
                    // Returns without a transition, so the machine stays in FindState while the
                    // task runs; from here ConnectingState is reached only through
                    // EVENT_CONNECT_RESUME_CONNECT.
                    return true;
                }
                case EVENT_CONNECT_RESUME_CONNECT:
                    transitionTo(connectingState);
                    break;
                // Only a dismiss for the session's own device with detect type 2 or 4 ends the
                // session; other types keep the detect view up.
                case EVENT_DEVICE_DISMISS:
                    if (matchesCurrentDevice(msg.obj) && deviceInfo != null) {
                        int detectType = deviceInfo.detectType;
                        if (detectType == 2 || detectType == 4) {
                            transitionTo(defaultState);
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Entered after a failed attempt; enter shows the failure dialog (id 3) with the connect
     * reason set by the state that failed.
     */
    public final class DisconnectedState extends State {

        @Override
        public final String getName() {
            return "DisconnectedState";
        }

        @Override
        public final void enter() {
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }
            LogUtils.logInfo(TAG, "processConnectFailedMessage");
            showAlertDialog(3, deviceInfo);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logState("process:" + eventNames[msg.what]);
            switch (msg.what) {
                // A new detection restarts the session only when needsDetectView accepts it; a
                // rejected one leaves the failure dialog up.
                case EVENT_DEVICE_DETECT:
                    RemoteConnectDevice remoteConnectDevice =
                        RemoteConnectDevice.buildFromIntent((Intent) msg.obj).orElse(null);
                    if (needsDetectView(ConnectNotifyStateMachine.this, remoteConnectDevice)) {
                        deviceInfo = remoteConnectDevice;
                        transitionTo(findState);
                    }
                    break;
                // Screen off, cancel and acknowledge all end the failure view by returning to
                // idle.
                case EVENT_SCREEN_OFF:
                case EVENT_CANCEL:
                case EVENT_KNOWN:
                    transitionTo(defaultState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Entered after the user cancels; it clears the connecting flag, closes the dialog and waits
     * for a new detection or for the screen or Bluetooth to turn off.
     */
    public final class UserCancelState extends State {

        @Override
        public final String getName() {
            return "UserCancelState";
        }

        @Override
        public final void enter() {
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }
            AppLogger.isConnecting = false;
            processDismissMessage(ConnectNotifyStateMachine.this, deviceInfo);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logState("process:" + eventNames[msg.what]);
            switch (msg.what) {
                // Same gate as in DisconnectedState: only a detection that needsDetectView accepts
                // replaces the device and restarts in FindState.
                case EVENT_DEVICE_DETECT:
                    RemoteConnectDevice remoteConnectDevice =
                        RemoteConnectDevice.buildFromIntent((Intent) msg.obj).orElse(null);
                    if (needsDetectView(ConnectNotifyStateMachine.this, remoteConnectDevice)) {
                        deviceInfo = remoteConnectDevice;
                        transitionTo(findState);
                    }
                    break;
                case EVENT_SCREEN_OFF:
                case EVENT_BLUETOOTH_OFF:
                    transitionTo(defaultState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Idle state: the first state at start and the one every session returns to. enter tears down
     * the session's notification, dialogs, PIN screen and exit listener.
     */
    public final class DefaultState extends State {

        @Override
        public final String getName() {
            return "DefaultState";
        }

        @Override
        public final void enter() {
            // Without a session device there is nothing to tear down, so this also keeps the
            // startup entry from showing a dismiss dialog.
            if (!checkDeviceInfo(ConnectNotifyStateMachine.this, getName())) {
                return;
            }
            AppLifeManager.getInstance()
                .removeProcessExitReceiver(processExitListener);

            AppLogger.isConnecting = false;
            // Cleanup runs while deviceInfo is still set, because the dismiss dialog reads it; it
            // is cleared only as the last step.
            NotificationController.getInstance().cancelNotification();
            processDismissMessage(ConnectNotifyStateMachine.this, deviceInfo);

            PinConnManager.InstanceHolder.INSTANCE.removePinInputActivity();

            deviceInfo = null;
        }

        @Override
        public final boolean processMessage(Message msg) {
            logState("process:" + eventNames[msg.what]);
            // Unlike the failed and cancelled states, idle accepts any detected device without the
            // needsDetectView check.
            if (msg.what == EVENT_DEVICE_DETECT) {
                Object msgObj = msg.obj;
                if (msgObj instanceof Intent) {
                    RemoteConnectDevice remoteConnectDevice =
                        RemoteConnectDevice.buildFromIntent((Intent) msgObj).orElse(null);
                    if (remoteConnectDevice != null) {
                        deviceInfo = remoteConnectDevice;
                        transitionTo(findState);
                    }
                } else {
                    logState("msg.obj is not Intent class");
                }
                // A detect event is marked handled even when its obj is not an Intent, so it goes
                // no further; every other event returns false.
                return true;
            }
            return false;
        }
    }

    /**
     * Names indexed by event code for logState; the order must match the constants above,
     * including the two names at 15 and 16 that have no constant.
     */
    public static final String[] eventNames = {
        "EVENT_DEVICE_DISMISS",
        "EVENT_DEVICE_DETECT",
        "EVENT_DEVICE_CONNECTING",
        "EVENT_DEVICE_CONFIRM",
        "EVENT_DEVICE_CONNECTED",
        "EVENT_DEVICE_CONNECT_FAILED",
        "EVENT_CONNECT_TIMEOUT",
        "EVENT_SCREEN_UNLOCK",
        "EVENT_SCREEN_OFF",
        "EVENT_BLUETOOTH_ON",
        "EVENT_BLUETOOTH_OFF",
        "EVENT_CANCEL",
        "EVENT_CONNECT",
        "EVENT_KNOWN",
        "EVENT_ETS_TEST",
        "EVENT_AGREED_PC_PAD_PRIVACY",
        "EVENT_REFUSED_PC_PAD_PRIVACY",
        "EVENT_SHOW_PIN",
        "EVENT_CONNECT_PIN_INPUT_TIMEOUT",
        "EVENT_CONNECT_PIN_VERIFY_FAILED",
        "EVENT_CONNECT_USER_CANCEL",
        "EVENT_CONNECT_USER_CANCEL_PIN",
        "EVENT_CONNECT_RESUME_CONNECT",
        "EVENT_SINGLE_CONNECT_FAIL"
    };

    /**
     * Callback run for each entry in connectListeners when the user cancels an attempt in
     * ConnectingState.
     */
    public interface ConnectListener {
        void onConnectChanged();
    }
}
