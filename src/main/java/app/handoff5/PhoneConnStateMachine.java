/*
 * Runs the phone side of a connection to a nearby PC or tablet as a message-driven state machine,
 * with a single shared instance. Screen and Bluetooth callbacks, notifyDeviceStatus and detection
 * intents turn events into handler messages; each state's processMessage reacts by updating
 * currentDevice or connectDevice, launching the ConnectAlertDialog activity with a dialog id,
 * starting the close-range listener service, or moving to another state. Every state's enter
 * cancels the pending message 31 and returns early when currentDevice is null. Connection attempts
 * are timed by delayed message 6 in ConnectingState, and the detect view in FindNearbyState by
 * delayed message 31.
 */
package app.handoff5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.collaboration.notify.dialog.ConnectAlertDialog;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff11.AppLogger;
import app.handoff.ConnectPcManager;
import app.handoff.EmcomConnectManager;
import app.device.HandoffUtils;
import app.onehop.DeviceDataUtils;
import handoff.connect.NearByFindPinConnManager;
import notification.NotificationController;
import notification.ContextHolder;
import app.handoff15.NotificationUtils;
import app.brarilia.BrariLia;
import statemachine.CurrentState;
import statemachine.State;
import statemachine.StateMachine;
import handoff7.ScreenStatusManager;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

import java.util.Arrays;
import java.util.Optional;

/**
 * Handler-based machine whose states are inner classes sharing the outer fields, so a state change
 * never copies device data; it only changes which processMessage sees the next message.
 */
public final class PhoneConnStateMachine extends StateMachine {
    private static final String TAG = "handoff-PConnStateMachine-phone";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * machine whose constructor has not finished.
     */
    public static volatile PhoneConnStateMachine instance;

    /**
     * Static listener that forwards screen events to whichever instance getInstance returns: user
     * present becomes message 7 and screen off becomes message 8, while screen on is only logged.
     */
    public static ScreenStatusManager.ScreenStateListener sScreenStateListener =
            new ScreenStatusManager.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    LogUtils.logInfo(TAG, "screenOn");
                }

                @Override
                public void onUserPresent() {
                    LogUtils.checkModuleLoggable(TAG);
                    getInstance().smHandler.sendEmptyMessage(7);
                }

                @Override
                public void onScreenOff() {
                    LogUtils.checkModuleLoggable(TAG);
                    getInstance().smHandler.sendEmptyMessage(8);
                }
            };

    /**
     * Static Bluetooth callback: STATE_OFF becomes message 10 and STATE_ON becomes message 9, and
     * every other state value is ignored.
     */
    public static SysStateManager.BluetoothStateCallback mBluetoothStateListener =
            new SysStateManager.BluetoothStateCallback() {
                @Override
                public void onBluetoothStateChanged(int state, String deviceId) {
                    TextHelper.logDebugStringInt("onBluetoothStateChange: state ", state, TAG);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            LogUtils.logInfo(TAG, "bluetooth is turned off");
                            getInstance().smHandler.sendEmptyMessage(10);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtils.logInfo(TAG, "bluetooth is turned on");
                            getInstance().smHandler.sendEmptyMessage(9);
                            break;
                        default:
                            break;
                    }
                }
            };
    /**
     * False from the moment startDialogActivity launches a dialog until dismissDialog has sent the
     * dismiss request, so dismissDialog only sends one request per shown dialog.
     */
    public boolean dialogDismissed = true;

    /**
     * One-shot flag: set by FindNearbyState on message 12 and cleared by ConnectingState.enter
     * after it asks ConflictControlManager to run its task check.
     */
    public boolean mNeedCheckTask = false;

    public DisconnectedState disconnectedState = new DisconnectedState();
    public FindNearbyState findNearbyState = new FindNearbyState();
    public UserCancelState userCancelState = new UserCancelState();
    public DefaultState defaultState = new DefaultState();
    public ConnectingState connectingState = new ConnectingState();
    public ConnectedState connectedState = new ConnectedState();

    public PinInputState pinInputState = new PinInputState();
    public OneHopState oneHopState = new OneHopState();
    /**
     * Device of the most recent detection; dialogs, connect reasons and service intents are built
     * from it, and every state's enter depends on it being non-null.
     */
    public RemoteDeviceInfo currentDevice = null;
    /**
     * Device reported as connected; isDeviceConnected and isSameDeviceIntent compare incoming
     * detections against its address.
     */
    public RemoteDeviceInfo connectDevice = null;
    /**
     * Optional hook that ConnectingState runs on message 11 before it cancels the connection;
     * nothing runs when it is null.
     */
    public Callback callback = null;
    public int pendingStatus = -1;

    /**
     * Builds the machine and starts it in defaultState, and with no device yet that state's enter
     * returns right after logging.
     */
    public PhoneConnStateMachine() {
        super(TAG);
        LogUtils.logInfo(TAG, "register Bt And Screen StatusReceiver");
        // The listeners are static and shared by any instance, so they are removed before being
        // added again; otherwise building a second machine would register them twice and double
        // every forwarded message.
        ScreenStatusManager.getInstance().removeListener(sScreenStateListener);
        SysStateManager.getInstance().removeBluetoothCallback(mBluetoothStateListener);
        ScreenStatusManager.getInstance().addListener(sScreenStateListener);
        SysStateManager.getInstance().addBluetoothCallback(mBluetoothStateListener);

        addState(disconnectedState);
        addState(findNearbyState);
        addState(userCancelState);
        addState(defaultState);
        addState(connectingState);
        addState(connectedState);
        addState(pinInputState);
        // oneHopState is added with connectedState as its parent, so OneHopState inherits
        // ConnectedState's behaviour apart from the methods it overrides.
        addState(oneHopState, connectedState);

        smHandler.initialState = defaultState;
        start();
    }

    /**
     * 返回连接状态机单例实例
     *
     * @return 连接状态机单例实例
     */
    public static PhoneConnStateMachine getInstance() {
        // The first unsynchronized check keeps the common path lock-free, and the second check
        // inside the lock stops two threads that both saw null from building two machines.
        if (null == instance) {
            synchronized (PhoneConnStateMachine.class) {
                if (null == instance) {
                    LogUtils.logInfo(TAG, "instance is null");
                    instance = new PhoneConnStateMachine();
                }
            }
        }
        return instance;
    }

    /**
     * Parses the detection intent into currentDevice and picks one of three outcomes: detect type
     * 5 also becomes connectDevice and the state is left as it is; when dealAnotherDetect is true
     * the machine moves to FindNearbyState; otherwise lastError takes the detect type and dialog
     * or notification 8 is shown without a state change. An intent that fails to parse changes
     * nothing.
     */
    public static void handleDeviceIntent(PhoneConnStateMachine stateMachine, Message msg, boolean dealAnotherDetect) {
        Object obj = msg.obj;
        if (obj instanceof Intent) {
            RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent((Intent) obj).orElse(null);
            if (deviceInfo != null) {
                stateMachine.currentDevice = deviceInfo;
                int detectType = deviceInfo.detectType;
                if (detectType == 5) {
                    stateMachine.connectDevice = deviceInfo;
                    stateMachine.logStateMessage("detect type is garnetor , only init , no need transfer state");
                } else if (dealAnotherDetect) {
                    stateMachine.handleAnotherDetect();
                } else {
                    BrariLia.lastError = detectType;
                    stateMachine.showNotificationOrDialog(8);
                }
            }
        } else {
            stateMachine.logStateMessage("msg.obj is not Intent class");
        }
    }

    /**
     * Dismisses by launching the dialog activity again with id 0, and dialogDismissed is set only
     * afterwards because startDialogActivity resets it to false; in the other order the flag would
     * stay false and the next call would send a second dismiss.
     */
    public static void dismissDialog(PhoneConnStateMachine stateMachine,
        RemoteDeviceInfo deviceInfo) {
        if (!stateMachine.dialogDismissed) {
            LogUtils.logInfo(TAG, "processDismissMessage");
            stateMachine.showConnectDialog(0, deviceInfo);
            stateMachine.dialogDismissed = true;
        }
    }

    /**
     * True only when the intent parses, a device is connected, and the intent's address equals
     * connectDevice's address; a repeat tap of the already connected device therefore leads to
     * OneHopState in the callers.
     */
    public static boolean isSameDeviceIntent(PhoneConnStateMachine stateMachine, Object obj) {
        if (obj instanceof Intent) {
            Intent intent = (Intent) obj;
            RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent(intent).orElse(null);
            return deviceInfo != null && stateMachine.isDeviceConnected() && deviceInfo
                .deviceAddress.equals(stateMachine.connectDevice.deviceAddress);
        } else {
            stateMachine.logStateMessage("obj is not Intent class");
            return false;
        }
    }

    /**
     * Compares the intent's device address with currentDevice rather than connectDevice, so it
     * matches the device being detected or connected to, whether or not a link is up.
     */
    public static boolean isCurrentDeviceIntent(PhoneConnStateMachine stateMachine, Object obj) {
        if (stateMachine.currentDevice == null) {
            LogUtils.logInfo(TAG, "mDeviceInfo is null");
            return false;
        } else if (obj instanceof Intent) {
            Intent intent = (Intent) obj;
            RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent(intent).orElse(null);
            return deviceInfo != null && deviceInfo.deviceAddress.equals(stateMachine.currentDevice.deviceAddress);
        } else {
            stateMachine.logStateMessage("msg.obj is not Intent class");
            return false;
        }
    }

    /**
     * Guard used at the top of every state's enter; it logs the entry and returns false when there
     * is no current device, so the enter skips its dialogs and notifications.
     */
    public static boolean hasDeviceInfo(PhoneConnStateMachine stateMachine, String tag) {
        stateMachine.logStateMessage(tag + " enter");
        if (stateMachine.currentDevice == null) {
            Log.e(TAG, tag + " mDeviceInfo is null");
            return false;
        }
        return true;
    }

    /**
     * Decides whether a new detection restarts the detect view. Types 1, 3, 4 and 7 always do, and
     * unknown types never do. Type 2 does unless the current device is also type 2 with an equal
     * random key, so two reports carrying the same key show the view once, while a different key
     * or a current device of another type shows it again.
     */
    public static boolean shouldShowDetectView(PhoneConnStateMachine stateMachine, RemoteDeviceInfo deviceInfo) {
        if (deviceInfo == null || stateMachine.currentDevice == null) {
            LogUtils.logInfo(TAG, "deviceInfo or mDeviceInfo is null, no need show detect view");
            return false;
        }
        switch (deviceInfo.detectType) {
            case 2:
                if (stateMachine.currentDevice.detectType == 2) {
                    return !Arrays.equals(deviceInfo.getRandomKey(), stateMachine.currentDevice.getRandomKey());
                }
                return true;
            case 1:
            case 3:
            case 4:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Asks the close-range listener service to cancel the connection; startCloseRangeService
     * attaches the current device's details and does nothing when there is no current device.
     */
    public static void cancelConnectPc(PhoneConnStateMachine stateMachine) {
        LogUtils.logInfo(TAG, "notifyCancelConnectPc");
        Intent intent = new Intent("com.huawei.iconnect.ACTION_CANCEL_CONNECT");
        stateMachine.startCloseRangeService(intent);
    }

    /**
     * 连接状态机消息通知接口
     *
     * @param status int
     * @param errorType String
     */
    public static void notifyDeviceStatus(int status, String errorType) {
        // Maps external status codes to messages: 2 to 11, 4 and 7 to 4, 5 to 5, 6 to 15, 8 to 19
        // and 9 to 27. Status 5 carries errorType in the message bundle for ConnectingState and
        // PinInputState to store as the connect reason.
        LogUtils.logInfo(TAG, "notifyDeviceStatus, status:" + status + ", errorCode:" + errorType);
        switch (status) {
            case 2:
                getInstance().smHandler.sendEmptyMessage(11);
                break;
            case 4:
                getInstance().smHandler.sendEmptyMessage(4);
                break;
            case 5:
                Message connectNoCompatibleMsg = Message.obtain();
                connectNoCompatibleMsg.what = 5;
                Bundle bundle = new Bundle();
                bundle.putString("errorType", errorType);
                connectNoCompatibleMsg.setData(bundle);
                getInstance().smHandler.sendMessage(connectNoCompatibleMsg);
                break;
            case 6:
                getInstance().smHandler.sendEmptyMessage(15);
                break;
            // Message 4 goes first so that ConnectingState moves to ConnectedState, which then
            // handles message 18 by moving on to OneHopState; in the other order ConnectingState
            // would ignore 18.
            case 7:
                getInstance().smHandler.sendEmptyMessage(4);
                getInstance().smHandler.sendEmptyMessage(18);
                break;
            case 8:
                getInstance().smHandler.sendEmptyMessage(19);
                break;
            case 9:
                getInstance().smHandler.sendEmptyMessage(27);
                break;
            default:
                LogUtils.logInfo(TAG, "invalid status");
                break;
        }
    }

    /**
     * Entered from FindNearbyState when message 11 arrives while no device is connected; it closes
     * the dialog but keeps currentDevice so later detections can be compared against it.
     */
    public final class UserCancelState extends State {
        @Override
        public final String getName() {
            return "UserCancelState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            dismissDialog(PhoneConnStateMachine.this, currentDevice);
            // Cleared after the dismiss, and only when a current device exists, because the early
            // return above skips both.
            AppLogger.isDialogAlive = false;
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj instanceof Intent) {
                        RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent((Intent) obj).orElse(null);
                        if (deviceInfo == null) {
                            LogUtils.logInfo(TAG, "deviceInfo is null");
                            return false;
                        }
                        // Checked before the detect type so that tapping the already connected
                        // device goes straight to OneHopState without touching currentDevice.
                        if (isSameDeviceIntent(PhoneConnStateMachine.this, msg.obj)) {
                            transitionTo(oneHopState);
                            return true;
                        } else if (deviceInfo.detectType == 5) {
                            currentDevice = deviceInfo;
                            connectDevice = deviceInfo;
                        }
                        // When a new detection qualifies, for example a type 1 report, it becomes
                        // currentDevice and the machine moves to FindNearbyState.
                        if (shouldShowDetectView(PhoneConnStateMachine.this, deviceInfo)) {
                            currentDevice = deviceInfo;
                            handleAnotherDetect();
                        }
                    } else {
                        logStateMessage("msg.obj is not Intent class");
                    }
                    return true;
                case 8:
                case 10:
                    transitionTo(defaultState);
                    return true;
                case 4:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(connectedState);
                    return true;
                // User present is consumed here so that unlocking does not reopen a dialog after
                // the user cancelled.
                case 7:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Initial and resting state; on entry it clears the notification and dialog and forgets
     * currentDevice, so the next detection starts afresh.
     */
    public final class DefaultState extends State {

        @Override
        public final String getName() {
            return "DefaultState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            NotificationController.getInstance(getContext().get()).cancelNotification();

            AppLogger.isDialogAlive = false;
            dismissDialog(PhoneConnStateMachine.this, currentDevice);
            // Cleared last because dismissDialog above still needs the device to build the dismiss
            // intent.
            currentDevice = null;
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            switch (msg.what) {
                case 1:
                    // A repeat detection of the connected device shows the one-hop guide; any
                    // other detection goes through handleDeviceIntent, which may move to
                    // FindNearbyState.
                    if (isSameDeviceIntent(PhoneConnStateMachine.this, msg.obj)) {
                        transitionTo(oneHopState);
                    } else {
                        handleDeviceIntent(PhoneConnStateMachine.this, msg, true);
                    }
                    return true;
                case 4:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(connectedState);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Waits for the result of a connection attempt, shown as dialog 2, with message 6 as a timeout
     * that ends in routeAfterAuthFailure.
     */
    public final class ConnectingState extends State {

        @Override
        public final String getName() {
            return "ConnectingState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            // Any earlier timeout is removed first so that only one message 6 is pending, due 65
            // seconds after entry.
            removeMessages(6);
            sendMessageDelayed(6, 65000L);
            processConnecting(currentDevice);
            if (mNeedCheckTask) {
                mNeedCheckTask = false;
                // Runs once per connection started from FindNearbyState message 12; the result is
                // only logged.
                ConflictControlManager.SingletonHolder.INSTANCE.requestTaskRun(
                        result -> logStateMessage("running task check result:" + result), null);
            }
        }

        @Override
        public final void exit() {
            // Leaving the state for any reason cancels the timeout, so a late message 6 cannot
            // reach the next state.
            removeMessages(6);
        }

        @Override
        public final boolean processMessage(final Message msg) {
            logStateMessage("process:" + msg.what);
            // Read for every message; Message.getData creates an empty bundle when none was set,
            // so errorType is null except for messages built like notifyDeviceStatus status 5.
            final String errorType = msg.getData().getString("errorType");
            boolean consumed = true;
            switch (msg.what) {
                case 0:
                    // Cancels only a type 4 connection whose intent matches the current device;
                    // other message-0 intents are consumed and change nothing.
                    if (currentDevice != null
                            && isCurrentDeviceIntent(PhoneConnStateMachine.this, msg.obj)
                            && currentDevice.detectType == 4) {
                        cancelConnectPc(PhoneConnStateMachine.this);
                        transitionTo(defaultState);
                    }
                    break;
                case 8:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    break;
                case 15:
                    // Restarts the 65 second timeout before showing dialog 6, so the wait counts
                    // again from this message.
                    removeMessages(6);
                    sendMessageDelayed(6, 65000L);
                    LogUtils.logInfo(TAG, "processConnectingForPcBtOffMessage");
                    showConnectDialog(6, currentDevice);
                    break;
                case 29:
                    LogUtils.logInfo(TAG, "notifyStartConnectPc");
                    startCloseRangeService(new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE"));
                    break;
                case 4:
                    // The device being connected becomes connectDevice here, which later
                    // repeat-tap checks and isDeviceConnected rely on.
                    connectDevice = currentDevice;
                    dismissDialog(PhoneConnStateMachine.this, connectDevice);
                    transitionTo(connectedState);
                    break;
                case 5:
                    // errorType may be null here, and then the connect reason becomes null.
                    setConnectReason(errorType);
                    routeAfterAuthFailure();
                    break;
                case 6:
                    routeAfterAuthFailure();
                    break;
                case 10:
                    transitionTo(disconnectedState);
                    break;
                case 11:
                    // The callback runs before the cancel request so that it sees the device and
                    // state as they were during the attempt.
                    Optional.ofNullable(callback).ifPresent(Callback::execute);
                    cancelConnectPc(PhoneConnStateMachine.this);
                    transitionTo(findNearbyState);
                    break;
                case 20:
                    transitionTo(pinInputState);
                    break;
                case 25:
                    // Cancels the timeout without setting a new one, so the machine stays in this
                    // state until another message arrives.
                    removeMessages(6);
                    setConnectReason("WAIT_PC_CONFIRM");
                    processConnecting(currentDevice);
                    break;
                case 26:
                    setConnectReason("PEER_USER_CANCEL");
                    routeAfterAuthFailure();
                    break;
                case 27:
                    setConnectReason("WAIT_CONFIRM_TIMEOUT");
                    routeAfterAuthFailure();
                    break;
                case 28:
                    removeMessages(6);
                    // Replaces the timeout with a shorter one: message 6 now fires 40 seconds from
                    // this message instead of 65 from entry.
                    sendMessageDelayed(6, 40000L);
                    setConnectReason("CONNECTING");
                    processConnecting(currentDevice);
                    break;
                case 32:
                    // Each of the single-PC failure events cancels the timeout first and then
                    // stores its reason, which DisconnectedState passes to dialog 3.
                    removeMessages(6);
                    setConnectReason("EVENT_SINGLE_PC_BUSY");
                    routeAfterAuthFailure();
                    break;
                case 33:
                    removeMessages(6);
                    setConnectReason("EVENT_SINGLE_PC_DIFF_ACCOUNT");
                    routeAfterAuthFailure();
                    break;
                case 34:
                    removeMessages(6);
                    setConnectReason("EVENT_SINGLE_PC_SCREEN_LOCK");
                    routeAfterAuthFailure();
                    break;
                case 35:
                    removeMessages(6);
                    setConnectReason("EVENT_SINGLE_PC_WIFI_DISABLED");
                    routeAfterAuthFailure();
                    break;
                default:
                    // Unhandled messages return false so the base machine can deal with them.
                    consumed = false;

            }
            return consumed;
        }
    }

    /**
     * Not final because OneHopState extends it. Its processMessage returns true for every message,
     * so none is passed on from here.
     */
    public class ConnectedState extends State {
        @Override
        public String getName() {
            return "ConnectedState";
        }

        @Override
        public void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            AppLogger.isDialogAlive = false;
        }

        @Override
        public boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj instanceof Intent) {
                        RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent((Intent) obj).orElse(null);
                        if (deviceInfo == null) {
                            logStateMessage("deviceInfo is null");
                        } else if ((connectDevice != null) && (deviceInfo.detectType != 4)) {
                            String connectAddress = connectDevice.deviceAddress;
                            String newAddress = deviceInfo.deviceAddress;
                            if (!TextUtils.isEmpty(newAddress) && !newAddress.equals(connectAddress)) {
                                currentDevice = deviceInfo;
                                handleAnotherDetect();
                            } else {
                                currentDevice = deviceInfo;
                                LogUtils.logInfo(TAG, "notifyStartConnectPc");
                                Intent intent = new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE");
                                startCloseRangeService(intent);
                            }
                        } else {
                            logStateMessage("mConnectDeviceInfo is null or USB type");
                            currentDevice = deviceInfo;
                            handleAnotherDetect();
                        }
                    } else {
                        logStateMessage("msg.obj is not Intent class");
                    }
                    break;
                // Connection success and user present need no action while connected, but are
                // consumed so the default branch does not move the machine to DefaultState.
                case 4:
                case 7:
                    break;
                case 18:
                    transitionTo(oneHopState);
                    break;
                case 0:
                case 8:
                case 9:
                case 10:
                // These events only close any open dialog and keep the connection state.
                case 13:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    AppLogger.isDialogAlive = false;
                    break;
                default:
                    // Every other message, including a Bluetooth-independent failure code, closes
                    // the dialog and returns to DefaultState.
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(defaultState);
                    break;
            }
            return true;
        }
    }

    /**
     * Shows the PIN dialog 7 with reason AUTH_PIN_INPUT and waits for the PIN outcome messages.
     */
    public final class PinInputState extends State {
        @Override
        public final String getName() {
            return "PinInputState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            setConnectReason("AUTH_PIN_INPUT");
            LogUtils.logInfo(TAG, "processPinInputMessage");
            showConnectDialog(7, currentDevice);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            String errorType = msg.getData().getString("errorType");
            switch (msg.what) {
                case 2:
                case 3:
                    // 连接状态，连接中
                    transitionTo(connectingState);
                    break;
                case 5:
                    // The bundled errorType becomes the reason shown by DisconnectedState's dialog
                    // 3.
                    setConnectReason(errorType);
                    transitionTo(disconnectedState);
                    break;
                case 11:
                    // Tells NearByFindPinConnManager's handler with message 1 before moving back
                    // to the detect view.
                    NearByFindPinConnManager.SingletonHolder.INSTANCE.handler.sendEmptyMessage(1);
                    transitionTo(findNearbyState);
                    break;
                case 13:
                case 23:
                    transitionTo(defaultState);
                    break;
                case 21:
                    setConnectReason("AUTH_PIN_TIME_OUT");
                    transitionTo(disconnectedState);
                    break;
                case 22:
                    setConnectReason("AUTH_PIN_OVER_LIMIT");
                    transitionTo(disconnectedState);
                    break;
                case 24:
                    // A retry keeps the state and shows dialog 7 again with the new reason,
                    // without passing through enter.
                    setConnectReason("AUTH_PIN_INPUT_AGAIN");
                    LogUtils.logInfo(TAG, "processPinInputMessage");
                    showConnectDialog(7, currentDevice);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Shows the guide dialog 5 for the connected device; any message returns the machine to
     * ConnectedState.
     */
    public final class OneHopState extends ConnectedState {
        @Override
        public final String getName() {
            return "OneHopState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            logStateMessage("same device nfc again , show user guide");
            LogUtils.logInfo(TAG, "processOneHopMessage");
            // Uses connectDevice rather than currentDevice because the guide describes the
            // existing connection.
            showConnectDialog(5, connectDevice);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            if (msg.what == 11) {
                dismissDialog(PhoneConnStateMachine.this, currentDevice);
                transitionTo(connectedState);
                return true;
            }
            // For every message other than 11 the machine returns to ConnectedState and reports
            // the message as unhandled.
            transitionTo(connectedState);
            return false;
        }
    }

    /**
     * Failure state: it clears the P2P connection request and shows dialog 3 with whatever connect
     * reason was stored on currentDevice.
     */
    public final class DisconnectedState extends State {
        @Override
        public final String getName() {
            return "DisconnectedState";
        }

        @Override
        public final void enter() {
            logStateMessage("enter");
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
            LogUtils.logInfo(TAG, "processConnectFailedMessage");
            showConnectDialog(3, currentDevice);
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj instanceof Intent) {
                        RemoteDeviceInfo deviceInfo = RemoteDeviceInfo.fromIntent((Intent) obj).orElse(null);
                        // shouldShowDetectView returns false for an unparsed intent, so a null
                        // deviceInfo never replaces currentDevice here.
                        if (shouldShowDetectView(PhoneConnStateMachine.this, deviceInfo)) {
                            currentDevice = deviceInfo;
                            handleAnotherDetect();
                        }
                    } else {
                        logStateMessage("msg.obj is not Intent class");
                    }
                    break;
                case 8:
                // Screen off, status 2 and message 13 all close the failure dialog and return to
                // DefaultState.
                case 11:
                case 13:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(defaultState);
                    break;
                case 4:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(connectedState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Shows the detect view for currentDevice, as a dialog when unlocked or as a notification when
     * locked, and waits for the user's choice or a timeout.
     */
    public final class FindNearbyState extends State {

        @Override
        public final String getName() {
            return "FindNearbyState";
        }

        @Override
        public final void enter() {
            removeMessages(31);
            if (!hasDeviceInfo(PhoneConnStateMachine.this, getName())) {
                return;
            }
            AppLogger.isDialogAlive = true;
            showNotificationOrDialog(1);
            // detect timeout, only for detect type 1
            if (BrariLia.lastError == 1) {
                getInstance().smHandler.sendEmptyMessageDelayed(31, 25000L);
            }
        }

        @Override
        public final boolean processMessage(Message msg) {
            logStateMessage("process:" + msg.what);
            switch (msg.what) {
                case 0:
                    if (isCurrentDeviceIntent(PhoneConnStateMachine.this, msg.obj)) {
                        // When the cancelled detection was for a different device and the earlier
                        // connection is still up, the machine returns to ConnectedState; otherwise
                        // it goes to DefaultState. The break inside leaves the switch, so both
                        // transitions never happen together.
                        if (currentDevice != null && connectDevice != null
                                && !currentDevice.deviceAddress.equals(connectDevice.deviceAddress)
                                && isDeviceConnected()) {
                            dismissDialog(PhoneConnStateMachine.this, currentDevice);
                            transitionTo(connectedState);
                            break;
                        }
                        transitionTo(defaultState);
                    }
                    break;
                case 1:
                    if (isSameDeviceIntent(PhoneConnStateMachine.this, msg.obj)) {
                        transitionTo(oneHopState);
                    } else {
                        // The old notification and device are cleared first; handleDeviceIntent
                        // with false then stores the new device and shows view 8 while staying in
                        // this state, and an unparsed intent leaves currentDevice null.
                        NotificationController.getInstance(getContext().get()).cancelNotification();
                        currentDevice = null;
                        handleDeviceIntent(PhoneConnStateMachine.this, msg, false);
                    }
                    break;
                case 7:
                    // Unlocking turns the lock-screen notification into the detect dialog 1.
                    NotificationController.getInstance(getContext().get()).cancelNotification();
                    showConnectDialog(1, currentDevice);
                    break;
                case 8:
                case 10:
                case 31:
                    transitionTo(defaultState);
                    break;
                case 4:
                    dismissDialog(PhoneConnStateMachine.this, currentDevice);
                    transitionTo(connectedState);
                    break;
                case 11:
                    // A cancel while another device is still connected returns to ConnectedState
                    // instead of UserCancelState.
                    if (isDeviceConnected()) {
                        dismissDialog(PhoneConnStateMachine.this, currentDevice);
                        transitionTo(connectedState);
                    } else {
                        transitionTo(userCancelState);
                    }
                    break;
                case 12:
                    // Set before the transition because ConnectingState.enter reads and clears the
                    // flag.
                    mNeedCheckTask = true;
                    transitionTo(connectingState);
                    break;
                case 30:
                    setConnectReason("HUAWEI_SHARE_WORKING");
                    transitionTo(disconnectedState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Sets the connected device's address, creating or reusing the shared RemoteDeviceInfo when no
     * device is connected yet.
     */
    public final void resetDeviceId(String deviceAddress) {
        LogUtils.logInfo(TAG, "resetDeviceID : " + CommUtils.maskBtAddress(deviceAddress));

        // With no connected device, the shared RemoteDeviceInfo.instance is created lazily under
        // the class lock, and the address is then written into that shared object.
        if (connectDevice == null) {
            RemoteDeviceInfo device;
            synchronized (RemoteDeviceInfo.class) {
                if (RemoteDeviceInfo.instance == null) {
                    LogUtils.logInfo("handoff-PhoneRemoteDevice-phone", "instance is null");
                    RemoteDeviceInfo.instance = new RemoteDeviceInfo();
                }
                device = RemoteDeviceInfo.instance;
            }
            connectDevice = device;
        }
        // When connectDevice already exists its address is overwritten in place, and if
        // ConnectingState made it the same object as currentDevice, currentDevice's address
        // changes too.
        connectDevice.deviceAddress = deviceAddress;
    }

    /**
     * Stores the reason on currentDevice's label, which startDialogActivity later sends as
     * CONNECT_REASON; with no current device the reason is dropped.
     */
    public final void setConnectReason(String reason) {
        if (currentDevice != null) {
            currentDevice.label = reason;
        }
    }

    /**
     * Without a context nothing is shown. Without a device only ids 0 (dismiss) and 5 (guide) are
     * launched, and with device fields left empty; other ids need a device and are dropped.
     */
    public final void showConnectDialog(int id, RemoteDeviceInfo deviceInfo) {
        Context context = getContext().orElse(null);
        if (context == null) {
            LogUtils.logInfo(TAG, "context is null");
            return;
        }
        if (deviceInfo == null) {
            LogUtils.logInfo(TAG, "deviceInfo is null");
            if (id == 0 || id == 5) {
                startDialogActivity(context, id, null);
            }
            return;
        }

        String moduleId = deviceInfo.moduleId;
        String subModelId = deviceInfo.subModelId;
        // For a PC module the device type is recorded in NotificationUtils before the dialog
        // opens.
        if (DeviceDataUtils.isPc(moduleId)) {
            NotificationUtils.getInstance(context).mDeviceType = DeviceDataUtils.getDeviceType(moduleId, subModelId);
        }

        startDialogActivity(context, id, deviceInfo);
    }

    /**
     * Clears dialogDismissed before launching so that a later dismissDialog sends the close
     * request.
     */
    public final void startDialogActivity(Context context, int id, RemoteDeviceInfo deviceInfo) {
        dialogDismissed = false;

        Intent intent = new Intent();
        intent.putExtra("DIALOG_SHOW_ID", id);
        intent.putExtra("TYPE_NAME", deviceInfo == null ? null : deviceInfo.typeName);
        // DEVICE_TYPE is PAD only when moduleId equals the given literal; any other moduleId, null
        // included, gives PC, and a missing device gives null.
        intent.putExtra("DEVICE_TYPE", deviceInfo == null ? null : deviceInfo.moduleId != null && deviceInfo.moduleId.equals("000051") ? "PAD" : "PC");
        intent.putExtra("DETECT_TYPE", deviceInfo == null ? -1 : deviceInfo.detectType);
        intent.putExtra("CONNECT_REASON", deviceInfo == null ? null : deviceInfo.label);
        intent.putExtra("DEVICE_MODULE_ID", deviceInfo == null ? null : deviceInfo.moduleId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", deviceInfo == null ? null : deviceInfo.subModelId);

        // Every launch needs FLAG_ACTIVITY_NEW_TASK because the context need not be an activity;
        // id 8 also clears the task so the new detect view replaces any dialog already in it.
        intent.addFlags(id == 8 ? (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
            : Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, ConnectAlertDialog.class);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startDialogActivity: Activity not found exception !");
        }
    }

    /**
     * Prefixes the message with the current state's name; nothing is logged before the machine has
     * a current state.
     */
    public final void logStateMessage(String msg) {
        if (getCurrentState().isPresent()) {
            LogUtils.logInfo(TAG, ((CurrentState) getCurrentState().get()).getName() + ":" + msg);
        }
    }

    /**
     * A failed or timed-out attempt ends in DefaultState when the keyguard is locked, so no
     * failure dialog appears over the lock screen; otherwise DisconnectedState shows dialog 3.
     */
    public final void routeAfterAuthFailure() {
        if (isKeyguardLocked()) {
            transitionTo(defaultState);
        } else {
            transitionTo(disconnectedState);
        }
    }

    /**
     * Requires a non-null currentDevice, as it reads the detect type; it records that type in
     * BrariLia.lastError, which FindNearbyState.enter checks to decide whether to start the 25
     * second timer.
     */
    public final void handleAnotherDetect() {
        logStateMessage("deal another detect . The detect type is :" + currentDevice.detectType);
        BrariLia.lastError = currentDevice.detectType;
        transitionTo(findNearbyState);
    }

    /**
     * Wraps the application's static theme context, which can be null, so every caller must handle
     * an empty result.
     */
    public final Optional<Context> getContext() {
        return Optional.ofNullable(OneHopApplication.themeContext);
    }

    /**
     * Reports unlocked when there is no context, so callers fall back to showing a dialog.
     */
    public final boolean isKeyguardLocked() {
        Context context = getContext().orElse(null);
        if (context == null) {
            logStateMessage("context is null");
            return false;
        }
        return HandoffUtils.isKeyguardLocked(context);
    }

    // A locked screen gets a notification, otherwise the dialog is shown directly
    public final void showNotificationOrDialog(int id) {
        boolean isLocked = isKeyguardLocked();
        logStateMessage("isKeyguardLocked:" + isLocked);
        if (isLocked) {
            // isKeyguardLocked returned true, so a context was present when it checked and get()
            // has a value here.
            NotificationController controller = NotificationController.getInstance(getContext().get());
            RemoteDeviceInfo device = this.currentDevice;
            LogUtils.logInfo("handoff-NotificationController-phone", "startNotification");
            if (device != null && controller.notificationManager != null) {
                // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT; creating a channel that
                // already exists leaves it in place, so repeated calls are harmless.
                NotificationChannel channel = new NotificationChannel("NotificationFactory", "NotificationController",
                        3);
                controller.notificationManager.createNotificationChannel(channel);
                ContextHolder notificationMessage = controller.contextHolder;
                LogUtils.logInfo("handoff-NotificationMessage-phone", "createNotification");
                Optional<Notification> optional;
                if (notificationMessage.context == null) {
                    LogUtils.logInfo("handoff-NotificationMessage-phone", "mContext is null");
                    optional = Optional.empty();
                } else {
                    LogUtils.logInfo("handoff-NotificationMessage-phone", "createCustomNotificationInfo");
                    ContextHolder.NotificationInfo info = new ContextHolder.NotificationInfo();
                    info.type = R.drawable.ic_iconnect_logo;
                    String typeName = device.typeName;
                    info.title = notificationMessage.context.getResources().getString(R.string.title_text_detect, typeName);
                    info.content = notificationMessage.context.getResources().getString(R.string.notification_content_text);
                    ContextHolder.NotificationInfo customInfo = Optional.of(info).orElse(null);
                    if (customInfo == null) {
                        Log.e("handoff-NotificationMessage-phone", "customNotificationInfo is null");
                        optional = Optional.empty();
                    } else {
                        // The builder first gets the logging tag as channel id, but setChannelId
                        // below replaces it with NotificationFactory, the channel created above.
                        Notification.Builder builder = new Notification.Builder(notificationMessage.context,
                                "handoff-NotificationMessage-phone");
                        builder.setSmallIcon(customInfo.type).setContentTitle(customInfo.title)
                                .setContentText(customInfo.content).setAutoCancel(true)
                                .setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setWhen(System.currentTimeMillis());
                        Intent intent = new Intent("com.huawei.iconnect.action.NOTIFICATION_CLICK");
                        // A tap sends a broadcast carrying the device address; request code 0 with
                        // FLAG_UPDATE_CURRENT means a later notification updates the extras of the
                        // same pending intent instead of creating a new one.
                        intent.putExtra("deviceid", device.deviceAddress);
                        intent.setPackage(notificationMessage.context.getPackageName());
                        builder.setContentIntent(PendingIntent.getBroadcast(notificationMessage.context, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        builder.setChannelId("NotificationFactory");
                        optional = Optional.ofNullable(builder.build());
                    }
                }
                Notification notification = optional.orElse(null);
                if (notification != null) {
                    // Posted under a fixed tag and NotificationController.pid, so a new detection
                    // replaces the previous notification instead of adding one.
                    controller.notificationManager.notify("handoff-NotificationController-phone",
                            NotificationController.pid, notification);
                    LogUtils.logInfo("handoff-NotificationController-phone", "notify sucess");
                }
            } else {
                Log.e("handoff-NotificationController-phone", "remoteDevice or mNotificationManager is null");
            }
        } else {
            showConnectDialog(id, this.currentDevice);
        }
    }

    /**
     * Connected only when connectDevice exists and EmcomConnectManager reports state 2 for its
     * address; any other state value counts as not connected.
     */
    public final boolean isDeviceConnected() {
        return connectDevice != null
                && EmcomConnectManager.getInstance().getConnectState(connectDevice.deviceAddress) == 2;
    }

    /**
     * Fills the given action intent with the current device's details and starts the listener
     * service; with no current device or no context it only logs.
     */
    public final void startCloseRangeService(Intent intent) {
        if (currentDevice == null) {
            Log.e(TAG, " mDeviceInfo is null");
            return;
        }
        Context context = getContext().orElse(null);
        if (context == null) {
            Log.e(TAG, "mContext is null");
            return;
        }
        // The encrypted address is sent as both DEVICE_ID and BT_MAC, so the plain address is not
        // put in the intent.
        String deviceAddress = HandoffUtils.encrypt(currentDevice.deviceAddress);
        ComponentName component = ComponentName.createRelative("com.huawei.pcassistant",
                ".service.CloseRangeListenerService");
        intent.setComponent(component);
        intent.putExtra("DETECT_TYPE", currentDevice.detectType);
        intent.putExtra("TYPE_NAME", currentDevice.typeName);
        intent.putExtra("DEVICE_NAME", currentDevice.deviceName);
        intent.putExtra("DEVICE_ID", deviceAddress);
        intent.putExtra("BT_MAC", deviceAddress);
        intent.putExtra("DEVICE_MODULE_ID", currentDevice.moduleId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", currentDevice.subModelId);
        // A missing snHash is sent as an empty array instead of null, and a present one is cloned
        // before it goes into the intent.
        intent.putExtra("DEVICE_SN_HASH", currentDevice.snHash != null ? currentDevice.snHash.clone() : new byte[0]);
        intent.putExtra("RANDOM_KEY", currentDevice.getRandomKey());
        intent.putExtra("PC_CLIENT_VERSION", currentDevice.clientVersion);
        intent.putExtra("PC_DEVICE_SUPPORT_NFC", currentDevice.snHashMode);
        intent.putExtra("PC_BUSINESS_TYPE", currentDevice.businessType);
        try {
            context.startService(intent);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "notifyAppCancelConnectPc ERROR.");
        }
    }

    /**
     * Shows the connecting dialog 2 for the given device; it is called on entry to ConnectingState
     * and again when messages 25 or 28 change the connect reason.
     */
    public final void processConnecting(RemoteDeviceInfo deviceInfo) {
        LogUtils.logInfo(TAG, "processConnectingMessage");
        showConnectDialog(2, deviceInfo);
    }

    /**
     * Action that ConnectingState runs once when message 11 cancels a connection attempt.
     */
    public interface Callback {
        void execute();
    }
}
