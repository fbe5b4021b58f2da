/*
 * Listens for system Bluetooth, Wi-Fi and Wi-Fi Direct broadcasts through one shared singleton and
 * turns them into small integer state codes for listeners and callbacks. The Bluetooth receiver
 * forwards audio-related events to BluetoothAudioConnectManager and reports adapter state and
 * local-name changes to BluetoothStateCallback entries. The Wi-Fi receiver maps Wi-Fi, network and
 * peer-to-peer events to codes and fans them out to WifiEventCallback and P2pStateCallback
 * entries, the single-slot listeners and the dialog listener. A receiver must be registered with a
 * Context before any events arrive. Callback lists are guarded by their own lock objects and
 * copied before dispatch.
 */
package handoff7;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Parcelable;
import android.os.UserHandle;
import android.util.Log;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import bluetooth.selrario.BluetoothAudioConnectManager;
import app.handoff15.DialogUtils;
import handoff10.HandoffWifiAccepter;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.LogUtils;

/**
 * Holds receiver registration flags, callback lists and the most recent Wi-Fi derived state;
 * callers that go through getInstance share the same receivers and lists.
 */
public final class SysStateManager {

    private static final String TAG = "HandoffSysRcv";
    /**
     * Sentinel meaning no state to report; a broadcast that resolves to it skips
     * notifyBtStateChange and the onWifiState and dialog dispatch.
     */
    private static final int INVALID_STATE = -1;
    public static SysStateManager instance;
    /**
     * Guards bluetoothCallbacks during add, remove and the snapshot taken in notifyBtStateChange.
     */
    public final Object lockListeners = new Object();

    /**
     * Single-slot listener rather than a list: assigning it replaces the previous listener, and
     * null turns those notifications off.
     */
    public WifiP2pListener wifiP2pListener = null;
    public DialogListener dialogListener = null;
    public ShareScreenListener shareScreenListener = null;
    public final Object lockWifiCallbacks = new Object();
    /**
     * Each list is wrapped as synchronized, but add and remove also hold a separate lock object so
     * the contains check and the change happen as one step.
     */
    public List<BluetoothStateCallback> bluetoothCallbacks = Collections
            .synchronizedList(new ArrayList(16));
    public List<WifiEventCallback> wifiCallbacks = Collections.synchronizedList(new ArrayList(16));
    public List<P2pStateCallback> p2pStateCallbacks = Collections.synchronizedList(new ArrayList(16));
    public final Object lockP2pCallbacks = new Object();
    /**
     * Latest network info from a p2p connection-changed broadcast; overwritten on each one and
     * null when the broadcast carried none.
     */
    public NetworkInfo p2pNetworkInfo = null;

    /**
     * Tracks whether wifiReceiver is currently registered, so repeated register or unregister
     * calls do nothing.
     */
    public AtomicBoolean wifiRegistered = new AtomicBoolean(false);
    /**
     * Code of the last processed Wi-Fi broadcast, reset to INVALID_STATE after code 5 or after any
     * broadcast that yields no code; the p2p connection branch reads it to decide whether a
     * disconnect is reported.
     */
    public volatile int lastWifiState = INVALID_STATE;

    /**
     * Creates the shared instance on first use; class-level synchronization makes concurrent first
     * calls get the same object.
     */
    public static synchronized SysStateManager getInstance() {
        if (instance == null) {
            instance = new SysStateManager();
        }
        return instance;
    }

    /**
     * Replaced by a new receiver whenever registerWifiReceiver actually registers;
     * unregisterWifiReceiver removes whichever instance is stored at that time.
     */
    public WifiStateReceiver wifiReceiver = new WifiStateReceiver();

    /**
     * Read and written only inside the synchronized register and unregister methods for Bluetooth.
     */
    public boolean bluetoothRegistered = false;

    public interface ShareScreenListener {
        /**
         * Gets true only when the p2p connection broadcast carries network info that reports
         * connected.
         */
        void onWifiP2pConnectionChange(boolean isP2pConnected);
    }

    public interface P2pStateCallback {

        /**
         * Gets the raw Wi-Fi Direct state extra, or WIFI_P2P_STATE_DISABLED when the extra is
         * absent.
         */
        void onP2pState(int sysState);
    }

    public interface BluetoothStateCallback {

        /**
         * state is either the adapter state extra (default 0) or the local-name code; name holds
         * the adapter name or the new local name.
         */
        void onBluetoothStateChanged(int state, String name);
    }

    public interface WifiEventCallback {

        /**
         * Gets the mapped codes: 0 enabled, 1 disabled, 2 network connected, 3 network
         * disconnected, then 4, 6 and 5 for p2p connect-state values 2, 1 and anything else, and 5
         * also for a reported p2p disconnect.
         */
        void onWifiState(int state);

        /**
         * Default does nothing, so implementers override it only when they need the created
         * interface name.
         */
        default void onInterfaceCreated(String ifName) {

        }
    }

    /**
     * Has no methods; WifiStateReceiver casts the assigned object to DialogUtils.DialogRef to
     * deliver codes, so an object of any other type throws ClassCastException at dispatch.
     */
    public interface DialogListener {

    }

    public interface WifiP2pListener {

        /**
         * Called with 2, 3 or INVALID_STATE for network changes, 4 to 6 for the p2p connect-state
         * action, and 5 when a p2p disconnect is reported.
         */
        void onStateChanged(int state);

        /**
         * Called only when a p2p connection broadcast reports connected and also includes
         * WifiP2pInfo.
         */
        void onP2pInfoChanged(WifiP2pInfo info);
    }

    /**
     * Audio-related actions reach BluetoothAudioConnectManager only when the event's device is its
     * current device; adapter state and local-name changes also reach the BluetoothStateCallback
     * list.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Read before the intent checks so adapter state changes can report it; with no
            // adapter the name stays null.
            BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String name = null;
            if (localBluetoothAdapter != null) {
                name = localBluetoothAdapter.getName();
            }
            if (intent == null) {
                Log.w(TAG, "mBluetoothReceiver: intent is null");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "mBluetoothReceiver: action is null ");
                return;
            }

            int state = INVALID_STATE;
            // Code passed as the state for local-name changes.
            int localNameAction = 0x3E9;

            // Read once for all actions; it is null for actions that carry no device extra, such
            // as adapter state changes.
            BluetoothDevice mBtDevice = (BluetoothDevice) CollaborationUtils
                    .readParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE);

            BluetoothAudioConnectManager audioManager;
            int extraState;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only this case and the local-name case set state, so only they reach
                    // notifyBtStateChange; an adapter state change goes to the audio manager as
                    // message 7 and also to the Bluetooth callbacks.
                    state = CollaborationUtils.readIntExtra(intent, BluetoothAdapter.EXTRA_STATE, 0);
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    audioManager.sendMessageToHandler(7, state);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    // Each device-scoped action uses its own message code and default value;
                    // events for any other device are dropped.
                    extraState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 10);
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    if (audioManager.isCurrentDevice(mBtDevice)) {
                        audioManager.sendMessageToHandler(1, extraState);
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    if (audioManager.isCurrentDevice(mBtDevice)) {
                        audioManager.sendMessageToHandler(2, extraState);
                    }
                    break;
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 10);
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    if (audioManager.isCurrentDevice(mBtDevice)) {
                        audioManager.sendMessageToHandler(10, extraState);
                    }
                    break;
                case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    if (audioManager.isCurrentDevice(mBtDevice)) {
                        audioManager.sendMessageToHandler(4, extraState);
                    }
                    break;
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    audioManager = BluetoothAudioConnectManager.getInstance();
                    extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    LogUtils.checkModuleLoggable(BluetoothAudioConnectManager.TAG);
                    if (audioManager.isCurrentDevice(mBtDevice)) {
                        audioManager.sendMessageToHandler(3, extraState);
                    }
                    break;
                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    state = localNameAction;
                    // Replaces the adapter name read above with the new name carried by the
                    // broadcast.
                    name = CollaborationUtils.
                            readStringExtra(intent, BluetoothAdapter.EXTRA_LOCAL_NAME);
                    break;
                default:
                    AppLogger.info(TAG, "receive bluetooth other action");
                    break;
            }

            if (state != INVALID_STATE) {

                notifyBtStateChange(state, name);
            }
        }
    };

    /**
     * Turns each Wi-Fi or Wi-Fi Direct action into at most one state code, stores it in
     * lastWifiState, then sends a valid code to each non-null WifiEventCallback and to the dialog
     * listener.
     */
    public final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "intent is null");
                return;
            }
            int state = INVALID_STATE;
            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "action is null ");
                return;
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to 0, which is WIFI_STATE_DISABLING; like the enabling
                // and unknown states, it yields no code.
                state = CollaborationUtils.readIntExtra(intent, WifiManager.EXTRA_WIFI_STATE, 0);
                AppLogger.debug(TAG, "receive WIFI_STATE_CHANGED_ACTION. wifiState is " + state);
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    AppLogger.info(TAG, "wifi is disabled.");
                    state = 1;
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    AppLogger.info(TAG, "wifi is enabled.");
                    state = 0;
                } else {
                    state = INVALID_STATE;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelable =
                        CollaborationUtils
                                .readParcelableExtra(intent, WifiManager.EXTRA_NETWORK_INFO);
                AppLogger.debug(TAG, "receive action: " + action);
                if (parcelable == null || !(parcelable instanceof NetworkInfo)) {
                    state = INVALID_STATE;
                } else {
                    NetworkInfo networkInfo = (NetworkInfo) parcelable;
                    NetworkInfo.State networkState = networkInfo.getState();
                    // The SSID taken from extra info is used only in log lines.
                    String ssid = "";
                    if (networkState != null && networkInfo.getExtraInfo() != null) {
                        ssid = networkInfo.getExtraInfo();
                        if (ssid == null) {
                            ssid = "";
                        }
                    }
                    if (networkState != null) {
                        switch (networkState) {
                            case DISCONNECTED:
                                AppLogger.info(TAG, "disconnect to network. ssid=" + ssid);
                                state = 3;
                                break;
                            case CONNECTED:
                                AppLogger.info(TAG, "connect to network. ssid=" + ssid);
                                state = 2;
                                break;
                            default:
                                state = INVALID_STATE;
                        }
                        // Notified even when the state maps to INVALID_STATE, for example while
                        // the network is connecting.
                        if (wifiP2pListener != null) {
                            wifiP2pListener.onStateChanged(state);
                        }
                    } else {
                        AppLogger.warn(TAG, "networkState is null !");
                        state = INVALID_STATE;
                    }
                }
            } else if ("android.net.wifi.p2p.CONNECT_STATE_CHANGE".equals(action)) {
                int p2pState = CollaborationUtils
                        .readIntExtra(intent, "extraState", 0);
                AppLogger.debug(TAG, "receive HwWifiP2pManagerEx.WIFI_P2P_CONNECT_STATE_CHANGED_ACTION. p2pState=" + p2pState);
                // Example: extraState 2 becomes 4, 1 becomes 6, and any other value, including a
                // missing extra read as 0, becomes 5.
                if (p2pState == 2) {
                    state = 4;
                } else if (p2pState == 1) {
                    state = 6;
                } else {
                    state = 5;
                }
                if (wifiP2pListener != null) {
                    wifiP2pListener.onStateChanged(state);
                }
            } else if ("android.net.wifi.p2p.INTERFACE_CREATED".equals(action)) {
                String ifName =
                        CollaborationUtils.readStringExtra(intent, "p2pInterfaceName");
                // Only the interface-created hook runs here; state stays INVALID_STATE, so no
                // onWifiState call follows.
                if (ifName != null) {
                    AppLogger.debug(TAG, "receive HwWifiP2pManagerEx.MACICLINK_INTERFACE_CREATED_ACTION ifName is " + ifName);
                    List<WifiEventCallback> callbacks = getWifiCallbacks();
                    for (WifiEventCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onInterfaceCreated(ifName);
                        }
                    }
                } else {
                    AppLogger.error(TAG, "receive HwWifiP2pManagerEx.MACICLINK_INTERFACE_CREATED_ACTION ifName is null");
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Kept on the manager and read by the steps below; a null value still tells
                // shareScreenListener false but skips the disconnect and info steps.
                p2pNetworkInfo = (NetworkInfo) CollaborationUtils
                        .readParcelableExtra(intent, WifiP2pManager.EXTRA_NETWORK_INFO);
                TextHelper.logDebugBuilderBoolean(
                        TextHelper.startBuilder("receive android.net.wifi.p2p.CONNECTION_STATE_CHANGE isP2pConnected:"),
                        p2pNetworkInfo != null && p2pNetworkInfo.isConnected(), TAG);
                // share screen
                if (shareScreenListener != null) {
                    boolean isP2pConnected = p2pNetworkInfo != null && p2pNetworkInfo.isConnected();
                    shareScreenListener.onWifiP2pConnectionChange(isP2pConnected);
                }
                // A disconnect is reported only if an earlier broadcast left a valid
                // lastWifiState. Example: after CONNECTED stored 2, a disconnect sends 5 to
                // wifiP2pListener and, unless connectWaiting was set, emits 5 to the callbacks.
                // That resets lastWifiState, so a repeated disconnect only logs.
                if (p2pNetworkInfo != null && !p2pNetworkInfo.isConnected()) {
                    if (lastWifiState == INVALID_STATE) {
                        LogUtils.logInfo(TAG, "handleWifiP2pConnectionStateChanged, state: DEFAULT_STATE");
                    } else {
                        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder(" Gc is removing :"),
                                HandoffWifiAccepter.connectWaiting, TAG);
                        if (wifiP2pListener != null) {
                            wifiP2pListener.onStateChanged(5);
                        }
                        // A pending connect absorbs the disconnect: the flag is cleared and the
                        // code is not sent to WifiEventCallback entries or the dialog listener.
                        if (HandoffWifiAccepter.connectWaiting) {
                            HandoffWifiAccepter.connectWaiting = false;
                        } else {
                            state = 5;
                        }
                    }
                }
                if (p2pNetworkInfo != null && p2pNetworkInfo.isConnected()) {
                    WifiP2pInfo wifiP2pInfo = (WifiP2pInfo) CollaborationUtils
                            .readParcelableExtra(intent,
                                    WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    if (wifiP2pListener != null && wifiP2pInfo != null) {
                        wifiP2pListener.onP2pInfoChanged(wifiP2pInfo);
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                AppLogger.info(TAG, "receive WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION");
                // Callbacks get the raw p2p state; state stays INVALID_STATE, so the shared
                // dispatch below is skipped.
                List<P2pStateCallback> callbacks = getP2pStateCallbacks();
                int p2pState = CollaborationUtils
                        .readIntExtra(intent, WifiP2pManager.EXTRA_WIFI_STATE,
                                WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                for (P2pStateCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onP2pState(p2pState);
                    }
                }
            } else {
                AppLogger.info(TAG, "receive un-processed action: " + action);
            }
            // Runs for every action, unprocessed ones included, so any broadcast without a code
            // clears the stored state; code 5 is stored as INVALID_STATE so one disconnect is
            // reported only once.
            lastWifiState = state == 5 ? INVALID_STATE : state;
            if (state != INVALID_STATE) {
                // Iterates a copy, so callbacks may add or remove themselves without a
                // ConcurrentModificationException.
                List<WifiEventCallback> callbacks = getWifiCallbacks();
                for (WifiEventCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onWifiState(state);
                    }
                }
            }
            if (state != INVALID_STATE && dialogListener != null) {
                ((DialogUtils.DialogRef) dialogListener)
                        .dialogSysManger(state);
            }
        }
    }

    /**
     * Copies the list under the same lock that add and remove use, which gives dispatch a stable
     * snapshot.
     */
    private List<WifiEventCallback> getWifiCallbacks() {
        LogUtils.checkModuleLoggable(TAG);
        synchronized (lockWifiCallbacks) {
            return Collections.synchronizedList(new ArrayList(wifiCallbacks));
        }
    }

    /**
     * Snapshot of p2pStateCallbacks taken under lockP2pCallbacks, for the same reason as
     * getWifiCallbacks.
     */
    private List<P2pStateCallback> getP2pStateCallbacks() {
        LogUtils.checkModuleLoggable(TAG);
        synchronized (lockP2pCallbacks) {
            return Collections.synchronizedList(new ArrayList(p2pStateCallbacks));
        }
    }

    /**
     * Copies the callback list under lockListeners, then applies a DispatchConsumer built from the
     * state and name to each entry outside the lock, so a slow callback does not hold up add or
     * remove.
     */
    private void notifyBtStateChange(int state, String devName) {
        LogUtils.logInfo(TAG, "notifyBtStateChange state is " + state + " devName " + devName);
        List<BluetoothStateCallback> bluetoothCallbacksCopy;
        synchronized (lockListeners) {
            bluetoothCallbacksCopy = Collections
                    .synchronizedList(new ArrayList(bluetoothCallbacks));
        }
        bluetoothCallbacksCopy.forEach(new DispatchConsumer(state, devName));
    }

    /**
     * Synchronized on the instance so the flag check and the registration happen together; a
     * second call while registered does nothing.
     */
    public final synchronized void registerBluetoothReceiver(Context context) {
        if (context == null) {
            Log.e(TAG, "registerBluetoothBroadcastReceiver context is null");
            return;
        }
        if (!bluetoothRegistered) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            // The priority belongs to the filter, so it applies to every action added to it,
            // including those added after this line.
            intentFilter.setPriority(1000);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bluetoothReceiver, intentFilter);
            bluetoothRegistered = true;
        }
    }

    public final void addBluetoothCallback(BluetoothStateCallback callback) {
        synchronized (lockListeners) {
            if (!bluetoothCallbacks.contains(callback)) {
                bluetoothCallbacks.add(callback);
            }
        }
    }

    /**
     * Tries registerReceiverAsUser through reflection with UserHandle.ALL so broadcasts for all
     * users arrive. If the method or field cannot be found or invoked, it falls back to a normal
     * registration with no permission and no handler.
     */
    public final void registerWifiReceiver(Context context) {
        if (context == null) {
            Log.e(TAG, "registerWifiBroadcastReceiver context is null");
            return;
        }
        if (!wifiRegistered.get()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction("android.net.wifi.p2p.CONNECT_STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.p2p.INTERFACE_CREATED");
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            wifiReceiver = new WifiStateReceiver();
            try {
                AppLogger.info(TAG, "register receiver with user interface start...");
                Method method = context.getClass().getMethod("registerReceiverAsUser", BroadcastReceiver.class, UserHandle.class, IntentFilter.class,
                        String.class, Handler.class);
                Object userHandle = UserHandle.class.getField("ALL").get(null);
                method.invoke(context, wifiReceiver, userHandle, intentFilter, null, null);
                AppLogger.debug(TAG, "register receiver with user interface ok.");
            } catch (InvocationTargetException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
                AppLogger.info(TAG, "register receiver start...");
                context.registerReceiver(wifiReceiver, intentFilter, null, null);
                AppLogger.debug(TAG, "register receiver ok.");
            }
            wifiRegistered.set(true);
        }
    }

    /**
     * An IllegalArgumentException for a receiver that is no longer registered is logged, and the
     * flag is cleared either way so a later register call registers again.
     */
    public final synchronized void unregisterBluetoothReceiver(Context context) {
        if (bluetoothRegistered) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.debug(TAG, "unregisterBluetoothBroadcastReceiver IllegalArgumentException");
            }
            bluetoothRegistered = false;
        }
    }

    public final void unregisterWifiReceiver(Context context) {
        if (context == null) {
            Log.e(TAG, "unregisterWifiBrocastReceiver context is null");
            return;
        }
        if (wifiRegistered.get()) {
            try {
                context.unregisterReceiver(wifiReceiver);
                AppLogger.debug(TAG, "unregister wifi broadcast receiver with user interface.");
            } catch (IllegalArgumentException e) {
                AppLogger.debug(TAG, "unregisterWifiBrocastReceiver IllegalArgumentException");
            }
            wifiRegistered.set(false);
        }
    }

    /**
     * Matching uses equals, the same test addBluetoothCallback uses to reject duplicates.
     */
    public final void removeBluetoothCallback(BluetoothStateCallback callback) {
        synchronized (lockListeners) {
            if (bluetoothCallbacks.contains(callback)) {
                bluetoothCallbacks.remove(callback);
            }
        }
    }

    /**
     * A callback equal to one already present is ignored, so one added twice is notified once.
     */
    public final void addWifiCallback(WifiEventCallback callback) {
        LogUtils.checkModuleLoggable(TAG);
        synchronized (lockWifiCallbacks) {
            if (!wifiCallbacks.contains(callback)) {
                wifiCallbacks.add(callback);
            }
        }
    }

    /**
     * Removes the single entry equal to the callback; an absent callback is a no-op.
     */
    public final void removeWifiCallback(WifiEventCallback callback) {
        LogUtils.checkModuleLoggable(TAG);
        synchronized (lockWifiCallbacks) {
            if (wifiCallbacks.contains(callback)) {
                wifiCallbacks.remove(callback);
            }
        }
    }
}
