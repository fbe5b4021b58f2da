/*
 * Drives one attempt at a time to pair and connect a remote audio device over A2DP and the headset
 * profile, then reports a single outcome to an AudioConnectProcess. init must run first: it builds
 * the handler thread whose AudioConnectHandler takes adapter, bond, profile-state and proxy
 * events, timeouts and results in queue order. connectToAudio is re-entered as each precondition
 * is met (the adapter turns on, profile proxies arrive), and each step arms a timer that ends the
 * attempt with a negative code. Every outcome passes through sendConnectResult to
 * callBackConnectResult, which clears the target address, so later results and events for that
 * attempt are dropped.
 */
package bluetooth.selrario;

import app.handoff2.TextHelper;
import app.bluetooth.AudioConnectProcess;
import app.bluetooth.BluetoothUtil;
import app.handoff.dfx.BdReporter;
import app.math.Bounds;
import util.CommUtils;
import util.LogUtils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapterEx;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.bluetooth.BluetoothUuidEx;
import com.huawei.pcassistant.continuity.selrario.ui.DeviceConnectManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Pairs and connects a remote Bluetooth audio device over the A2DP and headset profiles.
 */
public final class BluetoothAudioConnectManager {
    public static final String TAG = TextHelper.appendSimpleName(BluetoothAudioConnectManager.class,
        TextHelper.startBuilder("handoff-"));

    /**
     * Extra state value accepted by handleBluetoothStateChange beside the adapter's STATE_ON and
     * STATE_OFF; it is only logged.
     */
    private static final int BLUETOOTH_STATE_DEVICE_NAME_CHANGE = 1001;

    /**
     * Connect modes decide how playback counts: reportConnected reports at once in the default
     * mode, and callBackConnectResult maps the play code per mode; the mode returns to default
     * after every delivered result.
     */
    private static final int CONNECT_MODE_DEFAULT = 20;

    private static final int CONNECT_MODE_CALL = 21;

    private static final int CONNECT_MODE_CALL_DIAL = 22;

    /**
     * Message ids dispatched by AudioConnectHandler; they must stay distinct. Being private,
     * callers of the public sendMessageToHandler in other classes must pass the raw numbers, so
     * renumbering changes that contract.
     */
    private static final int MSG_ON_BOND_STATE_CHANGED = 1;

    private static final int MSG_ON_A2DP_CONNECT_STATE_CHANGE = 2;

    private static final int MSG_ON_A2DP_PLAY_STATE_CHANGE = 4;

    private static final int MSG_ON_HEADSET_CONNECT_STATE_CHANGE = 3;

    /**
     * Armed when bonding starts; while it is pending, connectToAudio treats the device as still
     * pairing and starts no second bond.
     */
    private static final int MSG_PAIRING_TIMEOUT = 5;

    /**
     * Bounds the wait for a profile to report connected; armed after bonding or a profile connect,
     * and cancelled by reportConnected once isConnected holds.
     */
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = 6;

    /**
     * The only event AudioConnectHandler handles without a process, and the only one
     * sendMessageToHandler accepts without a target address.
     */
    private static final int MSG_ON_BLUETOOTH_STATE_CHANGE = 7;

    private static final int MSG_ENABLE_BLUETOOTH_TIMEOUT = 8;

    /**
     * Audio timers are armed for PLAY_TIMEOUT after a profile connects while music or a call is
     * already active; while one is pending, reportConnected in a non-default mode withholds
     * success.
     */
    private static final int MSG_ON_A2DP_AUDIO_TIMEOUT = 9;

    private static final int MSG_ON_HEADSET_AUDIO_TIMEOUT = 11;

    private static final int MSG_ON_HEADSET_AUDIO_STATE_CHANGE = 10;

    /**
     * Armed after initProfiles; on expiry the attempt goes on with whatever proxies arrived.
     */
    private static final int MSG_SERVICE_CONNECT_TIMEOUT = 12;

    private static final int MSG_SEND_CONNECT_RESULT = 13;

    private static final int MSG_ON_PROFILE_SERVICE_CONNECTED = 14;

    private static final int MSG_ON_PROFILE_SERVICE_DISCONNECTED = 15;

    /**
     * Caps the whole attempt; armed only when absent, so re-entering connectToAudio never extends
     * it.
     */
    private static final int MSG_ALL_CONNECT_TIMEOUT = 16;

    /**
     * Timeouts in milliseconds. Pairing and device connect each get 30000 but run one after
     * another, so ALL_TIMEOUT can end first: bonding done at 20000 arms the connect timer to fire
     * at 50000, while the overall timer fires at 35000.
     */
    private static final int PAIR_TIMEOUT = 30 * 1000;

    private static final int CONNECT_DEVICE_TIMEOUT = 30 * 1000;

    private static final int PLAY_TIMEOUT = 3 * 1000;

    /**
     * Compared against the device's advertised UUIDs; a device lacking it gets no A2DP connect and
     * no A2DP active-device call.
     */
    public static final ParcelUuid A2DP_UUID =
        ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");

    public static final ParcelUuid HEADSET_UUID =
        ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    private static final int CONNECT_SERVICE_TIMEOUT = 5 * 1000;

    private static final int ENABLE_TIMEOUT = 3 * 1000;

    private static final int ALL_TIMEOUT = 35 * 1000;

    // Output device bit of the Bluetooth A2DP route in the music stream device mask
    private static final int DEVICE_OUT_BLUETOOTH_A2DP = 0x80;

    /**
     * Set by getInstance only; it is public, so other code can also reach it directly.
     */
    public static BluetoothAudioConnectManager instance;

    /**
     * Profile proxies stay null until mServiceListener delivers them and are nulled again on
     * service disconnect. isConnected treats a null proxy as a profile that is not required.
     */
    public BluetoothA2dp a2dpProfile = null;

    public BluetoothHeadset headsetProfile = null;

    /**
     * Set by init; connectToAudio resolves the target device through it.
     */
    public BluetoothAdapter adapter;

    /**
     * Remote device of the running attempt; set by connectToAudio, cleared by
     * callBackConnectResult.
     */
    public BluetoothDevice device;

    /**
     * Created once by init; connectToAudio does nothing while it is null, and sendConnectResult
     * and sendMessageToHandler then only clear isConnecting.
     */
    public AudioConnectHandler handler;

    /**
     * Receiver of progress and results, set outside this class. While it is null the handler drops
     * every message except adapter state changes.
     */
    public AudioConnectProcess audioConnectProcess = null;

    /**
     * Set when either proxy connects and cleared when either disconnects; connectToDevice fails
     * with -5 while it is false.
     */
    public boolean isServiceConnected = false;

    /**
     * True once initProfiles has asked for both proxies, before they arrive; it stops repeated
     * requests and is cleared on any service disconnect so the next attempt asks again.
     */
    public boolean isServiceRequested = false;

    /**
     * Target of the current attempt; null means no attempt, so sendMessageToHandler drops device
     * events and callBackConnectResult drops late results.
     */
    public String audioBtAddress = null;

    /**
     * Per-profile connection flags combined by isConnected; updated by profile state messages and
     * by connectToDevice when it finds a profile already connected.
     */
    public boolean isA2dpConnected = false;

    public boolean isHeadsetConnected = true;

    /**
     * True from connectToAudio until a result is handled; adapter STATE_ON and proxy arrival
     * re-enter connectToAudio only while it is set.
     */
    public boolean isConnecting = false;

    public Context context;

    /**
     * Public; set nowhere in this class except the reset to default after each delivered result.
     */
    public int connectMode = CONNECT_MODE_DEFAULT;

    /**
     * Lazy singleton; synchronized covers creation only. getInstance sets neither context,
     * adapter, handler nor the process (init and the dialog view do), and connectToAudio returns
     * early while the handler or process is null.
     */
    public static synchronized BluetoothAudioConnectManager getInstance() {
        if (instance == null) {
            instance = new BluetoothAudioConnectManager();
        }
        return instance;
    }

    /**
     * Takes the context and the default adapter; the connect thread and its handler are made on
     * the first call and kept.
     */
    public void init(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The thread and handler are made once; a second init only swaps context and adapter.
        // HandlerThread.getLooper waits until the thread has prepared its looper, so the handler
        // is usable on return, and all its messages run one by one on that thread.
        if (handler == null) {
            ConnectThread thread = new ConnectThread();
            thread.start();
            handler = new AudioConnectHandler(thread.getLooper());
        }
    }

    /**
     * connectResultCode 0 means connected; negatives mark the failing step: -1 bad address, -2
     * bond timeout, -3 device connect timeout, -4 enable timeout, -5 service not connected, -6
     * service or overall timeout, -7 adapter turned off. playResultCode 0 means audio reached the
     * device, -1 audio timeout, -2 not judged. Fields left unset keep 0.
     */
    public static final class ConnectResultInfo {
        public int connectResultCode;

        public String connectErrorMsg;

        public int playResultCode;

        public boolean isPhonePlaying;

        @Override
        public String toString() {
            return "ConnectResultInfo{"
                + "connectResultCode=" + connectResultCode
                + ", connectErrorMsg='" + connectErrorMsg
                + '\'' + ", playResultCode=" + playResultCode
                + ", isPhonePlaying=" + isPhonePlaying + '}';
        }
    }

    /**
     * Named thread whose looper runs AudioConnectHandler.
     */
    public static final class ConnectThread extends HandlerThread {
        public ConnectThread() {
            super("BluetoothAudioConnectThread");
        }
    }

    /**
     * Sole dispatcher, so events, timers and results reach the shared fields one at a time in
     * queue order.
     */
    public final class AudioConnectHandler extends Handler {
        public AudioConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.w(TAG, "BluetoothAudioConnectManagerHandler: msg is null");
                return;
            }
            // Adapter state passes even with no process, so STATE_ON can request proxies before
            // any attempt exists.
            if (audioConnectProcess == null && msg.what != MSG_ON_BLUETOOTH_STATE_CHANGE) {
                LogUtils.logInfo(TAG,
                    "BluetoothAudioConnectManagerHandler mIaudioConnectProcess is null !");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                    "BluetoothAudioConnectManagerHandler msg.what:"), msg.what, TAG);
            switch (msg.what) {
                case MSG_ON_BLUETOOTH_STATE_CHANGE:
                    handleBluetoothStateChange(msg.arg1);
                    break;
                case MSG_ON_BOND_STATE_CHANGED:
                    handleBondStateChange(msg.arg1);
                    break;
                case MSG_ON_A2DP_CONNECT_STATE_CHANGE:
                    handleA2dpConnectStateChange(msg.arg1);
                    break;
                case MSG_ON_A2DP_PLAY_STATE_CHANGE:
                    handleA2dpPlayStateChange(msg.arg1);
                    break;
                case MSG_ON_HEADSET_CONNECT_STATE_CHANGE:
                    handleHeadSetConnectStateChange(msg.arg1);
                    break;
                case MSG_ON_HEADSET_AUDIO_STATE_CHANGE:
                    handleHeadsetAudioStateChange(msg.arg1);
                    break;
                case MSG_SERVICE_CONNECT_TIMEOUT:
                    handleServiceConnectTimeOut();
                    break;
                case MSG_PAIRING_TIMEOUT:
                    handlePairTimeOut();
                    break;
                case MSG_CONNECT_DEVICE_TIMEOUT:
                    handleConnectDeviceTimeOut();
                    break;
                case MSG_ON_A2DP_AUDIO_TIMEOUT:
                    handleA2dpAudioTimeOut();
                    break;
                case MSG_ON_HEADSET_AUDIO_TIMEOUT:
                    handleHeadsetAudioTimeOut();
                    break;
                case MSG_ENABLE_BLUETOOTH_TIMEOUT:
                    handleEnableBluetoothTimeOut();
                    break;
                case MSG_SEND_CONNECT_RESULT:
                    // Only ConnectResultInfo payloads reach callBackConnectResult; any other
                    // object is logged and dropped.
                    if (msg.obj instanceof ConnectResultInfo) {
                        callBackConnectResult((ConnectResultInfo) msg.obj);
                    } else {
                        LogUtils.checkModuleLoggable(TAG);
                    }
                    break;
                case MSG_ON_PROFILE_SERVICE_CONNECTED:
                    onProfileServiceConnected(msg.arg1, msg.obj);
                    break;
                case MSG_ON_PROFILE_SERVICE_DISCONNECTED:
                    onProfileServiceDisconnected(msg.arg1);
                    break;
                case MSG_ALL_CONNECT_TIMEOUT:
                    handleAllConnectTimeout();
                    break;
                default:
                    LogUtils.checkModuleLoggable(TAG);
                    break;
            }
        }
    }

    /**
     * Only STATE_AUDIO_CONNECTED acts: it cancels the headset audio timer, then reportPlaySuccess
     * reports 0/0 if the attempt is still running and connected.
     */
    private void handleHeadsetAudioStateChange(final int audioState) {
        TextHelper.logDebugStringInt("handleHeadsetAudioStateChange audioState: ", audioState, TAG);
        switch (audioState) {
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                break;
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                handler.removeMessages(MSG_ON_HEADSET_AUDIO_TIMEOUT);
                reportPlaySuccess();
                break;
            default:
                LogUtils.checkModuleLoggable(TAG);
                break;
        }
    }

    private void handleBluetoothStateChange(int bluetoothState) {
        TextHelper.logDebugStringInt("handleBluetoothStateChange bluetoothState: ",
            bluetoothState, TAG);
        switch (bluetoothState) {
            // STATE_ON during an attempt means the enable step finished, so connectToAudio runs
            // again, now on its enabled branch, and cancels the enable timer. Without an attempt,
            // proxies are requested early if they have not been asked for yet.
            case BluetoothAdapter.STATE_ON:
                if (isConnecting) {
                    connectToAudio(audioBtAddress);
                } else if (!isServiceRequested) {
                    initProfiles();
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                // Adapter off mid-attempt ends it with -7 and play code -2.
                if (isConnecting) {
                    sendConnectResult(createResult(-7, "bt not enable !", -2));
                }
                break;
            case BLUETOOTH_STATE_DEVICE_NAME_CHANGE:
                LogUtils.logInfo(TAG, "dev name change it.");
                break;
            default:
                break;
        }
    }

    private void handleBondStateChange(int bondState) {
        TextHelper.logDebugStringInt("handleBondStateChange bondState: ", bondState, TAG);
        switch (bondState) {
            // Bond lost or refused: the attempt ends through onBondNone rather than a result
            // message, and clearing the address makes sendMessageToHandler drop further device
            // events. removeTimeoutMessages leaves the audio and service timers alone.
            case BluetoothDevice.BOND_NONE:
                Log.w(TAG, "BOND_NONE");
                audioConnectProcess.onBondNone();
                isConnecting = false;
                audioBtAddress = null;
                removeTimeoutMessages();
                break;
            case BluetoothDevice.BOND_BONDING:
                audioConnectProcess.onPairing();
                break;
            // Bonding done: the pairing timer is cancelled and the device-connect timer armed
            // unless already pending; a pending one means a connect is already timed, and this
            // bond event changes nothing. No profile connect is started here.
            case BluetoothDevice.BOND_BONDED:
                audioConnectProcess.onPairFinished();
                if (isConnecting) {
                    handler.removeMessages(MSG_PAIRING_TIMEOUT);
                    if (!handler.hasMessages(MSG_CONNECT_DEVICE_TIMEOUT)) {
                        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT,
                            CONNECT_DEVICE_TIMEOUT);
                    } else {
                        LogUtils.logInfo(TAG, "handleBondStateChange this pairing success is "
                            + "invalid");
                    }
                }
                break;
            default:
                TextHelper.logWarnStringInt("Unknown bondState: ", bondState, TAG);
                break;
        }
    }

    /**
     * True while music plays or a call rings or is off-hook.
     */
    public boolean isPlaying() {
        return isMusicPlaying() || isCallActive();
    }

    /**
     * isPhonePlaying is sampled when the result is built, on the calling thread, not when it is
     * delivered.
     */
    public ConnectResultInfo createResult(int connectResultCode, String connectErrorMsg,
        int playResultCode) {
        ConnectResultInfo info = new ConnectResultInfo();
        info.connectResultCode = connectResultCode;
        info.connectErrorMsg = connectErrorMsg;
        info.playResultCode = playResultCode;
        info.isPhonePlaying = isPlaying();
        return info;
    }

    /**
     * True when both flags hold, or one flag holds and the other profile has no proxy. Example:
     * headset flag true, A2DP flag false and a2dpProfile null gives true; the same with
     * a2dpProfile present gives false.
     */
    public boolean isConnected() {
        return (isHeadsetConnected && isA2dpConnected) || (isHeadsetConnected &&
            a2dpProfile == null) || (headsetProfile == null && isA2dpConnected);
    }

    /**
     * Needs the context from init; a null context would throw here.
     */
    public boolean isMusicPlaying() {
        Object service = context.getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            return ((AudioManager) service).isMusicActive();
        }
        Log.w(TAG, "systemService is not instance of AudioManager !");
        return false;
    }

    public boolean isCallActive() {
        Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (service instanceof TelephonyManager) {
            switch (((TelephonyManager) service).getCallState()) {
                // Ringing counts as active, so an incoming call arms the headset audio timer just
                // as an answered one does.
                case TelephonyManager.CALL_STATE_IDLE:
                    return false;
                case TelephonyManager.CALL_STATE_RINGING:
                    return true;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return true;
                default:
                    return false;
            }
        }
        Log.w(TAG, "systemService is not instance of TelephonyManager !");
        return false;
    }

    private void handleA2dpConnectStateChange(int a2dpConnectState) {
        TextHelper.logDebugStringInt("handleA2dpConnectStateChange a2dpConnectState: ",
            a2dpConnectState, TAG);
        switch (a2dpConnectState) {
            case BluetoothProfile.STATE_CONNECTING:
                audioConnectProcess.onConnectingDevice(BluetoothProfile.A2DP);
                break;
            // The audio timer is armed before reportConnected below runs, so in a non-default mode
            // with music playing, success waits for STATE_PLAYING or the 3000 ms timeout.
            // Re-arming replaces an earlier timer.
            case BluetoothProfile.STATE_CONNECTED:
                isA2dpConnected = true;
                if (isMusicPlaying()) {
                    handler.removeMessages(MSG_ON_A2DP_AUDIO_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MSG_ON_A2DP_AUDIO_TIMEOUT, PLAY_TIMEOUT);
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                isA2dpConnected = false;
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                break;
            default:
                TextHelper.logWarnStringInt("Unknown a2dpConnectState: ", a2dpConnectState, TAG);
                break;
        }
        // Runs after every A2DP state while the flag is set, not only on CONNECTED, so a repeated
        // report can post another result; callBackConnectResult drops it once the address is
        // cleared.
        if (isA2dpConnected) {
            reportConnected();
        }
    }

    private void handleA2dpPlayStateChange(int a2dpPlayState) {
        TextHelper.logDebugStringInt("handleA2dpPlayStateChange a2dpPlayState: ", a2dpPlayState,
            TAG);
        switch (a2dpPlayState) {
            // Playback started: cancel the A2DP audio timer and report play success.
            case BluetoothA2dp.STATE_PLAYING:
                handler.removeMessages(MSG_ON_A2DP_AUDIO_TIMEOUT);
                reportPlaySuccess();
                break;
            case BluetoothA2dp.STATE_NOT_PLAYING:
                break;
            default:
                TextHelper.logWarnStringInt("Unknown a2dpPlayState: ", a2dpPlayState, TAG);
                break;
        }
    }

    private void handleHeadSetConnectStateChange(int headSetConnectState) {
        TextHelper.logDebugStringInt("handleHeadSetConnectStateChange headSetConnectState: ",
            headSetConnectState, TAG);
        switch (headSetConnectState) {
            case BluetoothHeadset.STATE_CONNECTED:
                isHeadsetConnected = true;
                // Armed only during a call; with music alone, only an A2DP audio timer can hold
                // back reportConnected.
                if (isCallActive()) {
                    handler.removeMessages(MSG_ON_HEADSET_AUDIO_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MSG_ON_HEADSET_AUDIO_TIMEOUT,
                        PLAY_TIMEOUT);
                }
                break;
            case BluetoothHeadset.STATE_CONNECTING:
                audioConnectProcess.onConnectingDevice(BluetoothProfile.HEADSET);
                break;
            case BluetoothHeadset.STATE_DISCONNECTED:
                isHeadsetConnected = false;
                break;
            case BluetoothHeadset.STATE_DISCONNECTING:
                break;
            default:
                LogUtils.checkModuleLoggable(TAG);
                break;
        }
        // As with A2DP, every state seen while the flag holds calls reportConnected.
        if (isHeadsetConnected) {
            reportConnected();
        }
    }

    /**
     * Clears the four step timers; the audio timers and the service timer stay queued.
     */
    public void removeTimeoutMessages() {
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_PAIRING_TIMEOUT);
        handler.removeMessages(MSG_ENABLE_BLUETOOTH_TIMEOUT);
        handler.removeMessages(MSG_ALL_CONNECT_TIMEOUT);
    }

    /**
     * Re-entered from adapter STATE_ON, proxy arrival and the service timeout, it re-checks each
     * step from the top: address, adapter on, proxies requested, bonded. The first unmet step
     * starts its action and timer and returns to wait for the event that calls back in here.
     */
    public void connectToAudio(String btAddress) {
        LogUtils.logInfo(TAG, "connectToAudioStart...");
        if (audioConnectProcess == null) {
            LogUtils.logInfo(TAG, "connectToAudioStart mIaudioConnectProcess is null !");
            return;
        }
        if (handler == null) {
            LogUtils.logInfo(TAG, "connectToAudioStart mHandler is null !");
            return;
        }
        isConnecting = true;
        ConnectResultInfo result = null;
        // A null address is not stored; callBackConnectResult still delivers this -1 because it
        // lets code -1 through with no address.
        if (btAddress == null) {
            result = new ConnectResultInfo();
            result.connectResultCode = -1;
            result.connectErrorMsg = "btAddress is null !";
            Log.w(TAG, "connectToAudioStart btAddress is null !");
        } else {
            audioBtAddress = btAddress;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // becomes a -1 result.
                device = adapter.getRemoteDevice(btAddress);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isPaired e:" + e.getMessage());
                result = new ConnectResultInfo();
                result.connectResultCode = -1;
                result.connectErrorMsg = "btAddress is invalid !";
            }
            if (result == null && device == null) {
                result = new ConnectResultInfo();
                result.connectResultCode = -1;
                result.connectErrorMsg = "mAudioDevice by btAddress is null !";
            }
        }
        if (result != null) {
            sendConnectResult(result);
            return;
        }
        if (!handler.hasMessages(MSG_ALL_CONNECT_TIMEOUT)) {
            handler.sendEmptyMessageDelayed(MSG_ALL_CONNECT_TIMEOUT, ALL_TIMEOUT);
        }
        if (!BluetoothUtil.isBluetoothEnabled()) {
            LogUtils.logInfo(TAG, "connectToAudioStart bluetooth is not enable !");
            // With no adapter nothing is enabled and only the overall timer remains, ending the
            // attempt with -6 after 35000 ms.
            if (adapter != null) {
                handler.removeMessages(MSG_ENABLE_BLUETOOTH_TIMEOUT);
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BLUETOOTH_TIMEOUT, ENABLE_TIMEOUT);
                // The outcome arrives as MSG_ON_BLUETOOTH_STATE_CHANGE with STATE_ON, which
                // re-enters here, or the 3000 ms timer ends the attempt with -4.
                BluetoothUtil.enableAdapterNoAutoConnect();
            }
        } else {
            if (handler.hasMessages(MSG_ENABLE_BLUETOOTH_TIMEOUT)) {
                handler.removeMessages(MSG_ENABLE_BLUETOOTH_TIMEOUT);
            }
            if (!isServiceRequested) {
                LogUtils.logInfo(TAG, "connectToAudioStart profile service is not connect !");
                // Proxies come back through mServiceListener; onProfileServiceConnected re-enters
                // once both are in, and the 5000 ms timer re-enters with only one. If initProfiles
                // could not ask, the flag stays false and the timer still fires.
                initProfiles();
                handler.sendEmptyMessageDelayed(MSG_SERVICE_CONNECT_TIMEOUT,
                    CONNECT_SERVICE_TIMEOUT);
            } else if (BluetoothUtil.isDevicePaired(device)) {
                LogUtils.logInfo(TAG, CommUtils.maskBtAddress(audioBtAddress) + " is paired !");
                connectToDevice();
            } else if (handler.hasMessages(MSG_PAIRING_TIMEOUT)) {
                LogUtils.logInfo(TAG, CommUtils.maskBtAddress(audioBtAddress) + " is pairing !");
            } else {
                LogUtils.logInfo(TAG, CommUtils.maskBtAddress(audioBtAddress) + " is not paired !");
                // The timer is armed before the bond starts; bond progress comes back as
                // MSG_ON_BOND_STATE_CHANGED.
                audioConnectProcess.startBond();
                handler.sendEmptyMessageDelayed(MSG_PAIRING_TIMEOUT, PAIR_TIMEOUT);
                bondDevice(audioBtAddress);
            }
        }
    }

    /**
     * Starts bonding through the hidden BluetoothDevice.createBond(int), adding the address to the
     * adapter's pair white list first. Returns early when the adapter is missing, the address is
     * malformed or the device is already bonded. The boolean result and any reflection error are
     * only logged, so a failed start leaves the 30000 ms pairing timer to end the attempt with -2.
     */
    private static void bondDevice(String btAddress) {
        LogUtils.checkModuleLoggable(BluetoothUtil.TAG);
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log.e(BluetoothUtil.TAG, "adapter is null !");
            return;
        }
        BluetoothDevice remoteDevice;
        try {
            remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
        } catch (IllegalArgumentException e) {
            Log.e(BluetoothUtil.TAG, "bondDevice e:" + e.getMessage());
            return;
        }
        if (remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "device is null !");
            return;
        }
        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return;
        }
        if (TextUtils.isEmpty(btAddress)) {
            Log.w(BluetoothUtil.TAG, "Add pair whiteList, mac is null.");
        } else {
            LogUtils.logInfo(BluetoothUtil.TAG, "Add pair whiteList.");
            try {
                // A SecurityException is logged and bonding still goes ahead.
                BluetoothAdapterEx.addPairWhiteList(btAddress);
            } catch (SecurityException e) {
                Log.e(BluetoothUtil.TAG, "Add pair whiteList fail.");
            }
        }
        try {
            Method method = remoteDevice.getClass().getDeclaredMethod("createBond", int.class);
            if (method != null) {
                method.setAccessible(true);
                // transport 1: BR/EDR
                Object result = method.invoke(remoteDevice, 1);
                boolean isBondStarted = false;
                if (result instanceof Boolean) {
                    isBondStarted = (Boolean) result;
                } else {
                    LogUtils.logInfo(BluetoothUtil.TAG, "bondDevice object is not instanceof !");
                }
                LogUtils.logInfo(BluetoothUtil.TAG, "bondDevice result:" + isBondStarted);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "bondDevice e:" + e.getMessage());
        }
    }

    /**
     * Both proxies missing ends the attempt with -6; otherwise connectToAudio proceeds with what
     * arrived. Example: only A2DP came within 5000 ms, so only A2DP is connected, and isConnected
     * holds once it is, because headsetProfile is null.
     */
    private void handleServiceConnectTimeOut() {
        if (a2dpProfile == null && headsetProfile == null) {
            sendConnectResult(createResult(-6, "service connect timeout", -2));
        } else {
            connectToAudio(audioBtAddress);
        }
    }

    /**
     * Step timeouts end the attempt with a negative code and play code -2.
     */
    private void handleEnableBluetoothTimeOut() {
        sendConnectResult(createResult(-4, "bt enable timeout !", -2));
    }

    private void handleAllConnectTimeout() {
        sendConnectResult(createResult(-6, "all connect process timeout !", -2));
    }

    private void handlePairTimeOut() {
        sendConnectResult(createResult(-2, "bond timeout !", -2));
    }

    private void handleConnectDeviceTimeOut() {
        sendConnectResult(createResult(-3, "connect device timeout !", -2));
    }

    /**
     * Audio timeouts keep connectResultCode 0: the profile connected but audio did not reach it
     * within 3000 ms, shown as play code -1.
     */
    private void handleA2dpAudioTimeOut() {
        sendConnectResult(createResult(0, "a2dp play timeout", -1));
    }

    private void handleHeadsetAudioTimeOut() {
        sendConnectResult(createResult(0, "headset audio timeout", -1));
    }

    /**
     * Makes the device the profile's active device. With isNeedReset the active device is first
     * set to null, and that result is ignored. A missing proxy returns true, so it does not fail
     * the caller; an unknown profile type returns false.
     */
    public boolean connectProfile(int profileType, boolean isNeedReset) {
        boolean result = true;
        switch (profileType) {
            case BluetoothProfile.HEADSET:
                if (headsetProfile != null) {
                    if (isNeedReset) {
                        BluetoothUtil.setHeadsetActiveDevice(headsetProfile, null);
                    }
                    result = BluetoothUtil.setHeadsetActiveDevice(headsetProfile, device);
                }
                break;
            case BluetoothProfile.A2DP:
                if (a2dpProfile != null) {
                    if (isNeedReset) {
                        BluetoothUtil.setA2dpActiveDevice(a2dpProfile, null);
                    }
                    result = BluetoothUtil.setA2dpActiveDevice(a2dpProfile, device);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void connectToDevice() {
        // Proxies must be connected; this path reports -5 at once instead of waiting.
        if (!isServiceConnected) {
            ConnectResultInfo result = new ConnectResultInfo();
            result.connectResultCode = -5;
            result.connectErrorMsg = "Profile service is not connected !";
            sendConnectResult(result);
            LogUtils.logInfo(TAG, "service is not connected !");
            return;
        } else {
            if (handler != null) {
                if (!handler.hasMessages(MSG_ALL_CONNECT_TIMEOUT)) {
                    handler.sendEmptyMessageDelayed(MSG_ALL_CONNECT_TIMEOUT, ALL_TIMEOUT);
                }
                isConnecting = true;
                // For each profile with a proxy and a matching device UUID that is not yet
                // connected, a FORBIDDEN policy is lifted to ALLOWED, the flag is cleared and a
                // reflective connect is started; progress comes back as profile state messages.
                ParcelUuid[] uuid = device.getUuids();
                boolean hasA2dp = BluetoothUuidEx.isUuidPresent(uuid, A2DP_UUID);
                if (a2dpProfile != null && hasA2dp) {
                    if (a2dpProfile.getConnectionState(device) != BluetoothA2dp.STATE_CONNECTED) {
                        int connectPolicy = a2dpGetPriority(a2dpProfile, device);
                        if (connectPolicy == BluetoothProfile.CONNECTION_POLICY_FORBIDDEN) {
                            a2dpSetPriority(a2dpProfile, device,
                                BluetoothProfile.CONNECTION_POLICY_ALLOWED);
                        }
                        isA2dpConnected = false;
                        LogUtils.logInfo(TAG, "mA2dpProfile is not connected !");
                        a2dpConnect(a2dpProfile, device);
                        // The A2DP branch replaces the device-connect timer with a fresh 30000 ms
                        // one; the headset branch below arms it only if absent, so both share one
                        // timer.
                        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT,
                            CONNECT_DEVICE_TIMEOUT);
                        audioConnectProcess.startConnectDevice(BluetoothProfile.A2DP);
                    } else {
                        isA2dpConnected = true;
                        LogUtils.logInfo(TAG, "mA2dpProfile is connected !");
                    }
                } else {
                    LogUtils.logInfo(TAG, "this phone is not support a2dp !");
                }
                boolean hasHeadset = BluetoothUuidEx.isUuidPresent(uuid, HEADSET_UUID);
                if (headsetProfile != null && hasHeadset) {
                    if (headsetProfile.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                        if (getHeadsetPriority(headsetProfile, device) ==
                            BluetoothProfile.CONNECTION_POLICY_FORBIDDEN) {
                            headsetSetPriority(headsetProfile, device,
                                BluetoothProfile.CONNECTION_POLICY_ALLOWED);
                        }
                        isHeadsetConnected = false;
                        LogUtils.logInfo(TAG, "mHeadsetProfile is not connected !");
                        headsetConnect(headsetProfile, device);
                        audioConnectProcess.startConnectDevice(BluetoothProfile.HEADSET);
                        if (!handler.hasMessages(MSG_CONNECT_DEVICE_TIMEOUT)) {
                            handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT,
                                CONNECT_DEVICE_TIMEOUT);
                        }
                    } else {
                        isHeadsetConnected = true;
                        LogUtils.logInfo(TAG, "mHeadsetProfile is connected !");
                    }
                } else {
                    LogUtils.logInfo(TAG, "this phone or device is not support headset !");
                }
            } else {
                LogUtils.logInfo(TAG, "connectToDevice mHandler is null !");
            }
        }
        // isConnected can already hold when the needed profiles were connected before this call;
        // then no state message will follow, so success is reported here.
        if (isConnected()) {
            ConnectResultInfo result = new ConnectResultInfo();
            result.isPhonePlaying = isPlaying();
            // isAudioOutToBt runs first and has side effects: it sets the device active on its
            // profiles even when nothing plays. Play code 0 needs audio routed to Bluetooth and
            // something playing; anything else gives -2.
            if (isAudioOutToBt() && result.isPhonePlaying) {
                result.playResultCode = 0;
            } else {
                result.playResultCode = -2;
            }
            result.connectResultCode = 0;
            sendConnectResult(result);
        }
    }

    /**
     * Reads the hidden getPriority; returns 0 when an argument is null, reflection fails or the
     * value is not an Integer. The platform's CONNECTION_POLICY_FORBIDDEN is 0, so a failed read
     * looks forbidden and makes connectToDevice set ALLOWED.
     */
    private static int a2dpGetPriority(BluetoothA2dp a2dp, BluetoothDevice remoteDevice) {
        if (a2dp == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpGetPriority bluetoothA2dp or remoteDevice is null !");
            return 0;
        }
        int priority = 0;
        try {
            Method method = a2dp.getClass().getDeclaredMethod("getPriority", BluetoothDevice.class);
            if (method == null) {
                return 0;
            }
            method.setAccessible(true);
            Object result = method.invoke(a2dp, remoteDevice);
            if (result instanceof Integer) {
                priority = (Integer) result;
            } else {
                LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpGetPriority object is not instanceof int !");
            }
            LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpGetPriority result:" + priority);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpGetPriority e:" + e.getMessage());
        }
        return priority;
    }

    /**
     * Writes the hidden setPriority; the boolean outcome is only logged.
     */
    private static void a2dpSetPriority(BluetoothA2dp a2dp, BluetoothDevice remoteDevice, int priority) {
        if (a2dp == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpSetPriority bluetoothA2dp or remoteDevice is null !");
            return;
        }
        try {
            Method method = a2dp.getClass().getDeclaredMethod("setPriority", BluetoothDevice.class,
                int.class);
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(a2dp, remoteDevice, priority);
                boolean isSet = false;
                if (result instanceof Boolean) {
                    isSet = (Boolean) result;
                } else {
                    LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpGetPriority object is not instanceof !");
                }
                LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpGetPriority result:" + isSet);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpGetPriority e:" + e.getMessage());
        }
    }

    /**
     * Starts the hidden A2DP connect; the boolean is only logged, so a failure shows up as no
     * CONNECTED state, and the device-connect timer then ends the attempt with -3.
     */
    private static void a2dpConnect(BluetoothA2dp a2dp, BluetoothDevice remoteDevice) {
        if (a2dp == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpConnect bluetoothA2dp or remoteDevice is null !");
            return;
        }
        try {
            Method method = a2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(a2dp, remoteDevice);
                boolean isConnectStarted = false;
                if (result instanceof Boolean) {
                    isConnectStarted = (Boolean) result;
                } else {
                    LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpConnect object is not instanceof !");
                }
                LogUtils.logInfo(BluetoothUtil.TAG, "reflectA2dpConnect result:" + isConnectStarted);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectA2dpConnect e:" + e.getMessage());
        }
    }

    /**
     * Headset twin of a2dpGetPriority, with the same 0 fallback.
     */
    private static int getHeadsetPriority(BluetoothHeadset headset, BluetoothDevice remoteDevice) {
        if (headset == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetGetPriority bluetoothHeadset or remoteDevice is null !");
            return 0;
        }
        int priority = 0;
        try {
            Method method = headset.getClass().getDeclaredMethod("getPriority", BluetoothDevice.class);
            if (method == null) {
                return 0;
            }
            method.setAccessible(true);
            Object result = method.invoke(headset, remoteDevice);
            if (result instanceof Integer) {
                priority = (Integer) result;
            } else {
                LogUtils.logInfo(BluetoothUtil.TAG,
                    "reflectHeadsetGetPriority object is not instanceof int !");
            }
            LogUtils.logInfo(BluetoothUtil.TAG, "reflectHeadsetGetPriority result:" + priority);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetGetPriority e:" + e.getMessage());
        }
        return priority;
    }

    /**
     * Headset twin of a2dpSetPriority; the outcome is only logged.
     */
    private static void headsetSetPriority(BluetoothHeadset headset, BluetoothDevice remoteDevice,
        int priority) {
        if (headset == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetSetPriority headset or remoteDevice is null !");
            return;
        }
        try {
            Method method = headset.getClass().getDeclaredMethod("setPriority", BluetoothDevice.class,
                int.class);
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(headset, remoteDevice, priority);
                boolean isSet = false;
                if (result instanceof Boolean) {
                    isSet = (Boolean) result;
                } else {
                    LogUtils.logInfo(BluetoothUtil.TAG, "reflectHeadsetSetPriority object is not instanceof !");
                }
                LogUtils.logInfo(BluetoothUtil.TAG, "reflectHeadsetSetPriority result:" + isSet);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetSetPriority e:" + e.getMessage());
        }
    }

    /**
     * Headset twin of a2dpConnect; progress returns as headset state messages.
     */
    private static void headsetConnect(BluetoothHeadset headset, BluetoothDevice remoteDevice) {
        if (headset == null || remoteDevice == null) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetConnect bluetoothHeadset or remoteDevice is null !");
            return;
        }
        try {
            Method method = headset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(headset, remoteDevice);
                boolean isConnectStarted = false;
                if (result instanceof Boolean) {
                    isConnectStarted = (Boolean) result;
                } else {
                    LogUtils.logInfo(BluetoothUtil.TAG, "reflectHeadsetConnect object is not instanceof !");
                }
                LogUtils.logInfo(BluetoothUtil.TAG, "reflectHeadsetConnect result:" + isConnectStarted);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(BluetoothUtil.TAG, "reflectHeadsetConnect e:" + e.getMessage());
        }
    }

    /**
     * 获取audio 是否输出至a2dp，若不在，重置设备active
     *
     * @return 是否在a2dp正常，是的话为True，反之为false
     */
    public boolean isAudioOutToBt() {
        // Reads the music stream device mask through the hidden getDevicesForStream and tests the
        // A2DP bit. Example: mask 0x82 has bit 0x80 set, so audio counts as on Bluetooth and the
        // active devices are set without a reset; mask 0x2 does not, so each profile is reset
        // first. Any failure leaves the flag false and takes the reset path.
        boolean isAudioInA2dp = false;
        if (context == null) {
            LogUtils.logInfo(BluetoothUtil.TAG, "isAudioOutToBt context is null !");
        } else {
            Object obj = context.getSystemService(Context.AUDIO_SERVICE);
            if (obj instanceof AudioManager) {
                AudioManager audioManager = (AudioManager) obj;
                try {
                    Method method = audioManager.getClass().getDeclaredMethod("getDevicesForStream",
                        int.class);
                    if (method != null) {
                        method.setAccessible(true);
                        Object result = method.invoke(audioManager, AudioManager.STREAM_MUSIC);
                        int musicPath = 0;
                        if (result instanceof Integer) {
                            musicPath = (int) result;
                        } else {
                            LogUtils.logInfo(BluetoothUtil.TAG, "isAudioOutToBt object is not int !");
                        }
                        isAudioInA2dp = (musicPath & DEVICE_OUT_BLUETOOTH_A2DP) != 0;
                        if (!isAudioInA2dp) {
                            LogUtils.logInfo(BluetoothUtil.TAG, "isAudioOutToBt music path:" + musicPath);
                        }
                    }
                } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    Log.e(BluetoothUtil.TAG, "isAudioOutToBt e:" + e.getMessage());
                }
            } else {
                LogUtils.logInfo(BluetoothUtil.TAG, "isAudioOutToBt systemService is not instance of "
                    + "AudioManager!");
            }
        }
        boolean result = true;
        if (!isAudioInA2dp) {
            LogUtils.logInfo(TAG, "resetActiveDevice audio is not out to bt,need to reset "
                + "active!");
            boolean connectA2dpProfile = false;
            if (hasUuid(device, A2DP_UUID)) {
                connectA2dpProfile = connectProfile(BluetoothProfile.A2DP, true);
            }
            boolean connectHeadsetProfile = false;
            if (hasUuid(device, HEADSET_UUID)) {
                connectHeadsetProfile = connectProfile(BluetoothProfile.HEADSET, true);
            }
            // True only when both profiles were set active, so a device advertising just one of
            // the two UUIDs, or a null device, yields false in both branches.
            result = connectA2dpProfile && connectHeadsetProfile;
        } else {
            boolean connectA2dpProfile = false;
            if (hasUuid(device, A2DP_UUID)) {
                connectA2dpProfile = connectProfile(BluetoothProfile.A2DP, false);
            }
            boolean connectHeadsetProfile = false;
            if (hasUuid(device, HEADSET_UUID)) {
                connectHeadsetProfile = connectProfile(BluetoothProfile.HEADSET, false);
            }
            result = connectA2dpProfile && connectHeadsetProfile;
        }
        return result;
    }

    /**
     * Target of the running attempt; null once a result has been delivered.
     */
    public String getBluetoothMacAddress() {
        return audioBtAddress;
    }

    /**
     * Sets the device the next connectToAudio targets; null drops a pending target.
     */
    public void setBluetoothMacAddress(String btAddress) {
        audioBtAddress = btAddress;
    }

    /**
     * True when the device with this address is connected over A2DP or the headset profile.
     */
    public boolean isBtDeviceConnected(String btAddress) {
        // A local adapter shadows the field; checkBluetoothAddress rejects malformed addresses, so
        // getRemoteDevice cannot throw here.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(btAddress)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(btAddress);
        return (a2dpProfile != null && a2dpProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)
            || (headsetProfile != null
                && headsetProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * The connecting view is shown only for the device whose connect is running.
     */
    public boolean isShowConnectView(String btAddress) {
        return isConnecting && btAddress != null && btAddress.equals(audioBtAddress);
    }

    /**
     * Exact string comparison with the stored target, so the letter case of the address must
     * match.
     */
    public boolean isCurrentDevice(BluetoothDevice device) {
        return device != null && audioBtAddress != null && audioBtAddress.equals(
            device.getAddress());
    }

    /**
     * False for a null device or one with no cached UUIDs.
     */
    public boolean hasUuid(BluetoothDevice device, ParcelUuid uuid) {
        if (device != null) {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                return BluetoothUuidEx.isUuidPresent(uuids, uuid);
            }
        }
        return false;
    }

    /**
     * Always posts, even from the handler thread, so the result is handled after messages already
     * queued. Without a handler the result is lost and only isConnecting is cleared.
     */
    public void sendConnectResult(ConnectResultInfo resultInfo) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SEND_CONNECT_RESULT;
            msg.obj = resultInfo;
            handler.sendMessage(msg);
        } else {
            isConnecting = false;
            Log.e(TAG, "sendMessageConnectResultToHandler: mHandler is null ");
        }
    }

    /**
     * Reports success on connect. In the default mode, or with nothing playing, it reports play 0
     * at once; in other modes while playing it reports only if no audio timer is pending,
     * otherwise leaving the outcome to reportPlaySuccess or the audio timeout. Example: call mode,
     * call active, headset connects: the headset timer is armed first, so nothing is sent here.
     */
    public void reportConnected() {
        if (isConnected()) {
            handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
            ConnectResultInfo resultInfo = new ConnectResultInfo();
            resultInfo.connectResultCode = 0;
            resultInfo.isPhonePlaying = isPlaying();
            if (!isPlaying() || connectMode == CONNECT_MODE_DEFAULT) {
                resultInfo.playResultCode = 0;
                sendConnectResult(resultInfo);
            } else if (!handler.hasMessages(MSG_ON_A2DP_AUDIO_TIMEOUT) &&
                !handler.hasMessages(MSG_ON_HEADSET_AUDIO_TIMEOUT)) {
                resultInfo.playResultCode = 0;
                sendConnectResult(resultInfo);
            }
        }
    }

    /**
     * Reports 0/0 only while the attempt runs and isConnected holds; otherwise it logs and sends
     * nothing.
     */
    public void reportPlaySuccess() {
        boolean isConnected = isConnected();
        if (!isConnected || !isConnecting) {
            LogUtils.logInfo(TAG, "playSuccess mIsConnecting: " + isConnecting + "  "
                + "isConnected:" + isConnected);
        } else {
            ConnectResultInfo resultInfo = new ConnectResultInfo();
            resultInfo.connectResultCode = 0;
            resultInfo.playResultCode = 0;
            resultInfo.isPhonePlaying = isPlaying();
            sendConnectResult(resultInfo);
        }
    }

    /**
     * Entry point for events from outside; arg goes in arg1. Device events are dropped while no
     * target address is set, but adapter state always passes.
     */
    public void sendMessageToHandler(int msgId, int arg) {
        if (audioBtAddress == null && msgId != MSG_ON_BLUETOOTH_STATE_CHANGE) {
            LogUtils.logInfo(TAG, "sendMessageToHandler mAudioBtAddress is null !");
        } else if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = msgId;
            msg.arg1 = arg;
            handler.sendMessage(msg);
        } else {
            isConnecting = false;
            Log.e(TAG, "sendMessageToHandler: obtainMessage get null: msgId " + msgId);
        }
    }

    /**
     * Asks for both proxies, which arrive asynchronously through mServiceListener.
     * isServiceRequested is set at once, so later calls do not repeat the request while waiting.
     */
    public void initProfiles() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LogUtils.logInfo(TAG, "get adapter failed");
        } else if (mServiceListener == null) {
            Log.e(TAG, "mServiceListener is null !");
        } else {
            adapter.getProfileProxy(context, mServiceListener, BluetoothProfile.A2DP);
            adapter.getProfileProxy(context, mServiceListener, BluetoothProfile.HEADSET);
            isServiceRequested = true;
        }
    }

    private void callBackConnectResult(ConnectResultInfo resultInfo) {
        // Teardown runs first, whatever happens next: the attempt stops, the device is forgotten
        // and the step timers are cancelled.
        isConnecting = false;
        device = null;
        removeTimeoutMessages();
        // A null address means the attempt already ended (an earlier result, BOND_NONE or a
        // cleared target), so this late result is dropped; code -1 is let through because a null
        // address itself yields -1.
        if (audioBtAddress == null && (resultInfo == null || resultInfo.connectResultCode != -1)) {
            LogUtils.logInfo(TAG, "callBackConnectResult mAudioBtAddress is null !");
        } else if (audioConnectProcess == null) {
            LogUtils.logInfo(TAG, "callBackConnectResult mIaudioConnectProcess is null !");
            audioBtAddress = null;
        } else if (resultInfo == null) {
            Log.w(TAG, "callBackConnectResult resultInfo is null !");
            audioBtAddress = null;
        } else {
            // Each delivered result is reported as an event carrying its connect code.
            Bounds event = new Bounds();
            event.first = resultInfo.connectResultCode;
            // 44: sound touch cast report event
            event.second = 44;
            BdReporter.getInstance().reportSoundTouchCastEvent(event);
            LogUtils.logInfo(TAG, "callBackConnectResult result:" + resultInfo.toString());
            switch (resultInfo.connectResultCode) {
                case 0:
                    // For code 0, the default mode, call mode with nothing playing, and dial mode
                    // report play 0 regardless of audio; other modes pass the measured play code
                    // and message when playing, else -2. Example: call mode, call active and a
                    // headset timeout give onConnectResult(0, -1, true, "headset audio timeout").
                    if ((connectMode == CONNECT_MODE_DEFAULT) ||
                        (connectMode == CONNECT_MODE_CALL && !resultInfo.isPhonePlaying) ||
                        connectMode == CONNECT_MODE_CALL_DIAL) {
                        audioConnectProcess.onConnectResult(resultInfo.connectResultCode,
                            0, resultInfo.isPhonePlaying, null);
                    } else if (!resultInfo.isPhonePlaying) {
                        audioConnectProcess.onConnectResult(resultInfo.connectResultCode,
                            -2, resultInfo.isPhonePlaying, null);
                    } else {
                        audioConnectProcess.onConnectResult(resultInfo.connectResultCode,
                            resultInfo.playResultCode, resultInfo.isPhonePlaying, resultInfo.
                                connectErrorMsg);
                    }
                    break;
                case -7:
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    // Failures always report play code -2, with playback sampled now rather than
                    // when the result was built.
                    audioConnectProcess.onConnectResult(resultInfo.connectResultCode,
                        -2, isPlaying(), resultInfo.connectErrorMsg);
                    break;
                // Unknown codes report nothing but still reset below.
                default:
                    break;
            }
            // Clearing the address is what makes later events and results be dropped; the mode
            // goes back to default, and DeviceConnectManager is told the attempt is over.
            audioBtAddress = null;
            connectMode = CONNECT_MODE_DEFAULT;
            DeviceConnectManager.getInstance().onComplete();
        }
    }

    private void onProfileServiceConnected(int profileType, Object profile) {
        // Set on the first proxy of either profile, so connectToDevice may run with only one.
        isServiceConnected = true;
        switch (profileType) {
            case BluetoothProfile.HEADSET:
                if (profile instanceof BluetoothHeadset) {
                    headsetProfile = (BluetoothHeadset) profile;
                } else {
                    Log.w(TAG, "onServiceConnected proxy is not instance of BluetoothHeadset ");
                }
                break;
            case BluetoothProfile.A2DP:
                if (profile instanceof BluetoothA2dp) {
                    a2dpProfile = (BluetoothA2dp) profile;
                } else {
                    Log.w(TAG, "onServiceConnected proxy is not instance of BluetoothA2dp ");
                }
                break;
            default:
                LogUtils.checkModuleLoggable(TAG);
                break;
        }
        // Waits for both proxies before re-entering connectToAudio; the service timer covers a
        // missing one.
        if (isConnecting) {
            if (a2dpProfile != null && headsetProfile != null) {
                handler.removeMessages(MSG_SERVICE_CONNECT_TIMEOUT);
                connectToAudio(audioBtAddress);
            } else {
                LogUtils.checkModuleLoggable(TAG);
            }
        }
    }

    private void onProfileServiceDisconnected(int profile) {
        // Any single disconnect clears both flags, so the next attempt requests both proxies again
        // even if one is still held.
        isServiceConnected = false;
        isServiceRequested = false;
        handler.removeMessages(MSG_SERVICE_CONNECT_TIMEOUT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "get adapter failed");
        } else {
            TextHelper.logDebugStringInt("onServiceDisconnected profile ", profile, TAG);
            switch (profile) {
                case BluetoothProfile.A2DP:
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
                    a2dpProfile = null;
                    break;
                case BluetoothProfile.HEADSET:
                    adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
                    headsetProfile = null;
                    break;
                default:
                    LogUtils.checkModuleLoggable(TAG);
                    break;
            }
        }
    }

    /**
     * Posts proxy arrival and loss to the handler, so proxies and service flags change only on the
     * handler thread; without a handler the event is lost.
     */
    public BluetoothProfile.ServiceListener mServiceListener =
        new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                TextHelper.logDebugStringInt("onServiceConnected profile ", profile, TAG);
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ON_PROFILE_SERVICE_CONNECTED;
                    msg.arg1 = profile;
                    msg.obj = proxy;
                    handler.sendMessage(msg);
                } else {
                    Log.e(TAG, "onServiceConnected: mHandler is null ");
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ON_PROFILE_SERVICE_DISCONNECTED;
                    msg.arg1 = profile;
                    handler.sendMessage(msg);
                } else {
                    Log.e(TAG, "onServiceDisconnected: mHandler is null ");
                }
            }
        };
}
