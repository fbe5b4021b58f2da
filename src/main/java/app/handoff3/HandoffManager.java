/*
 * Keeps one shared coordinator, per process, that decides whether call audio and the camera are
 * served on the phone or on the pad, and starts or stops the matching device service tasks.
 * switchVoiceDevice is throttled by isAllowSwitching, changes the active audio device through
 * AudioManagerEx, and then posts a start (204) or stop (205) command to HandoffHandler. On its
 * looper, the handler starts or stops the tasks held in the audio, subAudio and camera fields and
 * sends button updates. CameraStatusReceiver records the camera id and state from broadcasts,
 * starts a camera task directly, and posts the package name so the handler can move voice when the
 * camera opens or closes. The started flags, task fields and deviceServices map are shared by all
 * of these paths and cleared by reset. init must run first, because the handler is created there.
 */
package app.handoff3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.media.AudioManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff4.ThreadPoolUtil;

import app.handoff2.TextHelper;
import app.handoff10.AudioDeviceMonitor;
import app.handoff10.HandoffCallManager;
import app.handoff11.AppLogger;
import app.handoff11.ShareScreenMessageHandler;
import app.handoff11.SourceShareScreenManager;
import app.handoff15.NotificationUtils;
import app.intent.FilterPredicate;
import app.bluetooth.BluetoothUtil;
import dispatch.DispatchCallback;
import com.huawei.dmsdpsdk.PadAdapter;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Coordinates switching of DMSDP audio and camera services between phone and pad.
 */
public final class HandoffManager {
    /**
     * Passed as the first argument of AppLogger.isFeatureEnabled in
     * isInCallUiEnabledAndDeviceEnable.
     */
    public static final int ZERO = 0;

    private static final String TAG = "g";

    /**
     * The JVM initializes this holder class on its first use, so the single HandoffManager is
     * created lazily and exactly once, without explicit locking.
     */
    public static final class InstanceHolder {
        public static final HandoffManager instance = new HandoffManager();
    }

    // =================================================================================================================
    // Handoff 成员变量
    // =================================================================================================================
    public Context context;
    /**
     * Stays null until init runs; postServiceCommand and updateSinkMediaButton check for null and
     * only log when it is missing.
     */
    public HandoffHandler handler;
    public ShareScreenMessageHandler shareScreenHandler;
    public SinkVoipCallManager voipCallManager;
    public AudioDevicePriorityMonitor audioStateMonitor;
    public AudioDeviceMonitor callState;
    /**
     * Iterated on the start command (204) to start audio, sub-audio and camera tasks by service
     * type, and emptied by reset. A ConcurrentHashMap lets the handler iterate it while other
     * threads change it, without a ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, DMSDPDeviceService> deviceServices = new ConcurrentHashMap<>();
    /**
     * Set just before a task starts and cleared when it stops, so a second 204 or a duplicate
     * service entry does not start the same kind of task twice; isRunning reads both flags.
     */
    public boolean deviceStarted = false;
    public boolean audioStarted = false;
    /**
     * While true, the first "PHONE" event does not route to the phone directly but consults
     * isCallActive; reset sets it back to true.
     */
    public boolean firstVoiceOnPad = true;
    public boolean voipActive = false;
    /**
     * Holds the task started by startCameraService for service type 4; it is stopped and nulled on
     * 205, and only nulled on reset.
     */
    public DeviceServiceTask audio = null;
    public DeviceServiceTask subAudio = null;
    public DeviceServiceTask tempAudioDevice = null;
    public DeviceServiceTask tempDmsdpDevice = null;

    //start/stop front camera
    public DeviceServiceTask frontCamera = null;
    //start/stop back camera
    public DeviceServiceTask backCamera = null;
    /**
     * Written by CameraStatusReceiver only when the broadcast carries the extra, so a value
     * survives broadcasts that omit it; "1" selects the front task and "0" the back task.
     */
    public String cameraId = null;
    /**
     * The value 1 is treated as camera open, both here and in onCameraStateChanged; the receiver
     * stores -1 when the extra cannot be read as an int.
     */
    public int cameraState = 0;
    public CameraStatusReceiver cameraReceiver = null;
    public PadAdapter padAdapter = null;
    public DMSDPDevice connectedDevice = null;

    /**
     * Starts at construction time, so while services are running, a switch within 1000 ms of
     * creation is refused.
     */
    public AtomicLong lastSwitchTime = new AtomicLong(SystemClock.elapsedRealtime());
    public HandoffListener listener = null;

    /**
     * Written on the handler thread in onVoiceNotifyMsg; volatile makes each write visible to
     * other threads without locking.
     */
    public volatile boolean cameraStateChangeToPad = false;

    // =================================================================================================================
    // Handoff 成员变量
    // =================================================================================================================

    /**
     * Listener notified when the media channel should be started
     */
    public interface HandoffListener {
    }

    /**
     * Keeps the application context and runs the handler on the given looper, once per process:
     * SourceShareScreenManager.init (the main service) on its share thread, or a PC's link
     * (PcLogic.startBusinesses), whichever comes first.
     */
    public synchronized void init(Context appContext, Looper looper) {
        // Later calls return here, so the first context and looper passed in stay in use for the
        // life of the process.
        if (context != null) {
            return;
        }
        // Keeps the application context rather than the caller's context, so no shorter-lived
        // component is held by this singleton.
        context = appContext.getApplicationContext();
        handler = new HandoffHandler(looper);
    }

    /**
     * throttle controller
     *
     * @return true if dmsdp is not running or call interval >= 1000ms
     */
    public synchronized boolean isAllowSwitching() {
        // When nothing is running, every call passes and the timestamp is left unchanged.
        if (!isRunning()) {
            LogUtils.logInfo(TAG, "dmsdp not start yet.");
            return true;
        }

        long now = SystemClock.elapsedRealtime();
        long last = lastSwitchTime.get();
        // Example: if last is 5000 and now is 5600, the 600 ms gap refuses the switch and keeps
        // 5000. If now is 6100, the switch is allowed and last becomes 6100. Being synchronized
        // makes this check-and-set atomic.
        if (now - last < 1000L) {
            Log.w(TAG, "media switch too fast...");
            return false;
        }
        lastSwitchTime.set(now);
        return true;
    }

    /**
     * check whether dmsdp is running
     * @return true if the device or audio service has been started
     */
    public boolean isRunning() {
        return deviceStarted || audioStarted;
    }

    /**
     * check whether need to start AppInCallUi
     *
     * @param device device service object
     * @return is need start inCallUi
     */
    public boolean isInCallUiEnabledAndDeviceEnable(DMSDPDeviceService device) {
        if (device == null) {
            return false;
        }
        Context appContext = OneHopApplication.themeContext;
        // The type of the remote paired device selects which feature set the flag below is checked
        // against.
        int currentDeviceModel = app.handoff15.HandoffManager.getInstance().getRemotePairedDevicesType(appContext);
        boolean supportFlag = AppLogger.isFeatureEnabled(ZERO, 134217728L, currentDeviceModel);
        SinkLogHelper.logStringAndFlag("isSupportInCallUiControl:", supportFlag, TAG);
        int type  = device.d;
        boolean isTargetType = type == 512
                || type == 256;
        // Example: with the feature flag off and a service type of 256, the result is true; with
        // the flag on, it is false for any type.
        return !supportFlag && isTargetType;
    }

    /**
     * check whether the call state monitor reports an active state
     *
     * @return true if the monitor exists and is active
     */
    public boolean isCallActive() {
        AudioDeviceMonitor monitor = callState;
        // Reads the monitor reference once into a local, so a concurrent change to callState
        // cannot cause a null dereference between the check and the call.
        return monitor != null && monitor.hasWiredHeadset();
    }

    /**
     * Whether a wired or Bluetooth headset is connected (reported to the PC with a handed-off call).
     */
    public boolean isHeadsetConnected() {
        Context tempContext = context;
        if (tempContext == null) {
            return false;
        }
        // True if either a wired or a Bluetooth audio device is reported; it is false before init,
        // while context is still null.
        return BluetoothUtil.isWiredHeadsetConnected(tempContext) || BluetoothUtil.isBluetoothAudioConnected(tempContext);
    }

    public void setCameraRotation(int rotation) {
        Context tempContext = context;
        if (tempContext == null) {
            Log.e(TAG, "putCameraInfoSettings get null.");
            return;
        }
        // Callers write 1 when a camera task was started on the pad and 0 otherwise; putInt's
        // boolean result is only logged.
        SinkLogHelper.logStringAndFlag("Settings CAMERA_ROTATION_ADAPTION result:", Settings.Global.putInt(
            tempContext.getContentResolver(), "devicetype_for_osd_camera", rotation), TAG);
    }

    /**
     * 重置HandoffManager现场
     */
    public void reset() {
        // The two temporary tasks are stopped before being dropped; the audio, sub-audio and
        // camera tasks below are only set to null, without a stop call.
        if (tempDmsdpDevice != null) {
            tempDmsdpDevice.stopDeviceService();
            tempDmsdpDevice = null;
        }
        if (tempAudioDevice != null) {
            tempAudioDevice.stopDeviceService();
            tempAudioDevice = null;
        }
        this.audioStateMonitor = null;
        deviceStarted = false;
        audioStarted = false;
        firstVoiceOnPad = true;
        frontCamera = null;
        backCamera = null;
        subAudio = null;
        audio = null;
        tempDmsdpDevice = null;
        tempAudioDevice = null;
        deviceServices.clear();
        BusinessParallelManager manager = BusinessParallelManager.InstanceHolder.INSTANCE;
        ArrayList<SuspendTaskObject.TaskNode> nodeList = new ArrayList<>(
                Arrays.asList(SuspendTaskObject.TaskNode.START_DMSDP_DEVICE_SERVICE,
                        SuspendTaskObject.TaskNode.START_VIRMODEM_DEVICE_SERVICE));
        // Clears the recorded states of the DMSDP and virtual modem start nodes; the handler marks
        // the DMSDP node true on 204 and false on 205.
        manager.clearTaskNodeStates(nodeList);
    }

    /**
     * 切换语音播放设备
     *
     * @param event 语音切换事件
     */
    public void switchVoiceDevice(String event) {
        // The throttle runs first, so a call that passes it records a new switch time even if it
        // then returns here because context is null.
        if (!isAllowSwitching() || this.context == null) {
            Log.e(TAG, "switchVoiceDevice is invalid or get context null error.");
            return;
        }
        LogUtils.logInfo(TAG, "voiceNotify.getVoiceDeviceType() :" + event);
        boolean isPlayVoiceOnPad = "PAD".equals(event);
        // Example: right after reset, with event "PHONE" and a wired headset reported by the call
        // monitor, isPlayVoiceOnPad becomes true, a channel start is requested, and command 205 is
        // posted.
        if (firstVoiceOnPad && "PHONE".equals(event)) {
            firstVoiceOnPad = false;
            isPlayVoiceOnPad = isCallActive();
            if (isPlayVoiceOnPad) {
                // The listener must be a DispatchCallback whose target is a
                // SourceShareScreenManager; any other type makes these casts throw
                // ClassCastException.
                if (listener != null) {
                    ((SourceShareScreenManager) ((DispatchCallback) listener).target).requestStartChannel();
                }
            }
        }
        // Any event other than "PAD", or than a first "PHONE" resolved above, takes the else
        // branch, which activates audio device group 24 and posts 204.
        if (isPlayVoiceOnPad) {
            NotificationUtils.getInstance(context).setMediaSwitchToSource(true);
            onAudioMediaStateChanged(1);
            postServiceCommand(205);
        } else {
            NotificationUtils.getInstance(context).setMediaSwitchToSource(false);
            onAudioMediaStateChanged(0);
            postServiceCommand(204);
        }
        NotificationUtils.getInstance(context).showConnectedNotification();
    }

    public void postServiceCommand(int command) {
        Handler tempHandler = handler;
        if (tempHandler == null) {
            Log.e(TAG, "switchMsdpDeviceService get mHandler null error.");
            return;
        }
        // Sent as message 2 with the command boxed as an Integer; handleMessage ignores message 2
        // when obj is not an Integer.
        tempHandler.sendMessage(tempHandler.obtainMessage(2, Integer.valueOf(command)));
    }

    /**
     * 更新语音状态UI
     *
     * @param newState 音频服务的新状态
     * @param audioMode 音频模式
     */
    public void updateBothMediaButtons(int newState, int audioMode) {
        if (context == null) {
            Log.e(TAG, "updateBothMediaBtn get mContext null error.");
            return;
        }
        updateSinkMediaButton(newState, audioMode);
        // Message 1 is queued first, then the notification flag is set to true only when newState
        // is 1.
        NotificationUtils.getInstance(context).setMediaSwitchToSource(
                newState == 1);
        NotificationUtils.getInstance(context).showConnectedNotification();
    }

    public void updateSinkMediaButton(int newState, int audioMode) {
        Handler tempHandler = handler;
        if (tempHandler == null) {
            Log.e(TAG, "updateSinkMediaBtn get mHandler null error.");
            return;
        }
        // arg1 carries newState and arg2 carries audioMode; case 1 of handleMessage passes both to
        // sendSwitchVoice on the handler's looper.
        tempHandler.sendMessage(tempHandler.obtainMessage(1, newState, audioMode));
    }

    public void onAudioMediaStateChanged(int state) {
        // Does nothing until a device or audio service has started, so the routing changes below
        // never run before the first 204.
        if (!isRunning()) {
            return;
        }
        LogUtils.logInfo(TAG, "onDeviceMediaStateChanged AudioManagerEx");
        Collection audioDevice = AudioManagerEx.getCurrentAudioDevices();
        if (state == 0) {
            Optional infoEx = audioDevice.stream()
                    .filter(FilterPredicate.AUDIO_DEVICE_24_GROUP).findAny();
            // The device is activated whether or not a matching device was found, but the buttons
            // are updated only when both the device exists and the call returns 0.
            int result = AudioManagerEx.setDeviceActive(24);
            if (infoEx.isPresent() && result == 0) {
                updateBothMediaButtons(0, result);
            }
        } else if (state == 1) {
            // The returned 0 is also passed on as the audioMode argument.
            int result = AudioManagerEx.setDeviceActive(-1);
            if (result == 0) {
                updateBothMediaButtons(1, result);
            }
        } else {
            LogUtils.logInfo(TAG, "not START/STOP");
        }
    }

    public void onCameraStateChanged(int state) {
        if (state == 204) {
            // On start, each service of type 1 is matched against the last broadcast. Example:
            // with cameraId "0", cameraState 1 and a service whose c field is "Camera_0", the back
            // camera task starts with rotation 1, and continue skips the failure log.
            for (DMSDPDeviceService device : deviceServices.values()) {
                LogUtils.logInfo(TAG, "start service=" + device.toString());
                int type = device.d;
                if (type == 1) {
                    String cameraIdMSDP = device.c;
                    if (cameraState == 1
                            && "1".equals(cameraId)
                            && "Camera_1".equals(cameraIdMSDP)) {
                        if (frontCamera != null) {
                            frontCamera.startDeviceService();
                            setCameraRotation(1);
                            continue;
                        }
                    }
                    if (cameraState == 1
                            && "0".equals(cameraId)
                            && "Camera_0".equals(cameraIdMSDP)) {
                        if (backCamera != null) {
                            backCamera.startDeviceService();
                            setCameraRotation(1);
                            continue;
                        }
                    }
                    LogUtils.logInfo(TAG, "Camera status is false");
                }
            }
        } else if (state == 205) {
            // On stop, both camera tasks are stopped when present, regardless of cameraId or
            // cameraState.
            LogUtils.logInfo(TAG, "stop camera service");
            if (frontCamera != null) {
                frontCamera.stopDeviceService();
            }
            if (backCamera != null) {
                backCamera.stopDeviceService();
            }
        } else {
            LogUtils.logInfo(TAG, "camera no START/STOP");
        }
    }

    public void startCameraService(DMSDPDeviceService device) {
        // Starts a task only for service type 4 and only once per started period; the flag is set
        // before the start, so later entries of the same type in the map are skipped.
        if (device != null
                && device.d == 4
                && !deviceStarted) {
            deviceStarted = true;
            audio = new DeviceServiceTask(padAdapter, connectedDevice, device, 0);
            audio.startDeviceService();
            if (listener != null) {
                ((SourceShareScreenManager) ((DispatchCallback) listener).target).requestStartChannel();
            }
        }
    }

    public void startAudioService(DMSDPDeviceService device) {
        // Same pattern for service type 2, tracked by audioStarted and held in subAudio.
        if (device != null
                && device.d == 2
                && !audioStarted) {
            audioStarted = true;
            subAudio = new DeviceServiceTask(padAdapter, connectedDevice, device, 0);
            subAudio.startDeviceService();
        }
    }

    /**
     * 内部类 HandoffHandler
     */
    public final class HandoffHandler extends Handler {
        public HandoffHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checks the outer field, not this instance, so messages are dropped if the outer
            // handler field is null.
            if (msg == null || handler == null) {
                Log.w(TAG, "msg or mHandler is null");
                return;
            }
            Object obj;
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HandoffMediaHandler msg.what: "), msg.what, TAG);
            switch (msg.what) {
                case 1:
                    HandoffCallManager.getInstance().sendSwitchVoice(msg.arg1, msg.arg2);
                    break;
                case 2:
                    obj = msg.obj;
                    if (!(obj instanceof Integer)) {
                        break;
                    }
                    onSwitchMsdpDeviceServiceMsg((Integer) obj);
                    break;
                case 3:
                    obj = msg.obj;
                    if (!(obj instanceof String)) {
                        break;
                    }
                    onVoiceNotifyMsg((String) obj);
                    break;
                default:
                    break;
            }
        }

        private void onSwitchMsdpDeviceServiceMsg(Integer msg) {
            int iMsg = msg;
            if (iMsg == 204) {
                // Without an adapter and a connected device, nothing is started, but the sink
                // button is still updated to state 0 below.
                if (padAdapter == null || connectedDevice == null) {
                    Log.e(TAG, "startMsdpDeviceService get mPadAdapter or mConnectedDevice");
                } else {
                    // Camera tasks are handled first, then the DMSDP start node is marked done,
                    // then each service in the map is offered to both start methods.
                    onCameraStateChanged(204);
                    BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(
                            SuspendTaskObject.TaskNode.START_DMSDP_DEVICE_SERVICE, true);
                    for (DMSDPDeviceService device : deviceServices.values()) {
                        startAudioService(device);
                        startCameraService(device);
                    }
                }
                updateSinkMediaButton(0, 0);
            } else if (iMsg == 205) {
                onCameraStateChanged(205);
                BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(
                        SuspendTaskObject.TaskNode.START_DMSDP_DEVICE_SERVICE, false);
                // Each task is stopped here only while its started flag is set; the flag is then
                // cleared so a later start can run again.
                if (subAudio != null && audioStarted) {
                    subAudio.stopDeviceService();
                    subAudio = null;
                    audioStarted = false;
                }
                if (audio != null && deviceStarted) {
                    audio.stopDeviceService();
                    audio = null;
                    deviceStarted = false;
                }
                updateSinkMediaButton(1, 0);
            } else {
                LogUtils.logInfo(TAG, "no START/STOP");
            }
        }

        private void onVoiceNotifyMsg(String msg) {
            // The message is the package name taken from the camera broadcast and may be null.
            // When the listed camera package arrives and media is not switched to the source, the
            // flag is set and a "PAD" event is raised.
            if ("com.huawei.camera".equals(msg)) {
                if (!NotificationUtils.getInstance(context).isMediaSwitchToSource()) {
                    cameraStateChangeToPad = true;
                    LogUtils.logInfo(TAG, "switch voice to phone when phone open camera");
                    switchVoiceDevice("PAD");
                } else {
                    cameraStateChangeToPad = false;
                }
            } else if (cameraStateChangeToPad && NotificationUtils.getInstance(context).isMediaSwitchToSource()) {
                LogUtils.logInfo(TAG, "switch voice to pad when phone close camera");
                switchVoiceDevice("PHONE");
                cameraStateChangeToPad = false;
            } else {
                cameraStateChangeToPad = false;
            }
        }
    }

    /**
     * Camera开关时的广播
     */
    public final class CameraStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
                String packageName = null;
                // hasExtra unparcels the extras, so a BadParcelableException raised there ends
                // handling before anything is posted.
                try {
                    if (intent.hasExtra("cameraId")) {
                        cameraId = intent.getStringExtra("cameraId");
                    }

                    if (intent.hasExtra("cameraState")) {
                        cameraState = intent.getIntExtra("cameraState", -1);
                    }

                    // A null id, either from a missing or a null extra when no earlier value
                    // exists, stops processing before any message or rotation change.
                    if (cameraId == null) {
                        Log.e(TAG, "cameraId is invalid");
                        return;
                    }

                    packageName = intent.hasExtra("packagename")
                            ? intent.getStringExtra("packagename") : null;
                } catch (BadParcelableException e) {
                    Log.e(TAG, "cameraStateChange BadParcelableException in hasExtra");
                    return;
                }
                final String finalPackageName = packageName;
                // Posting goes through a thread pool, so message 3 can be handled on the looper
                // before or after the direct camera start below.
                ThreadPoolUtil.InstanceHolder.INSTANCE.executeSingle(
                        () -> handler.sendMessage(handler.obtainMessage(3, finalPackageName)));

                // Rotation is reset to 0 when the camera is not open or media is on the source;
                // otherwise the front ("1") or back ("0") task starts with rotation 1, and nothing
                // changes if that task is null.
                if (cameraState != 1) {
                    LogUtils.logInfo(TAG, "camera status is invalid");
                    setCameraRotation(0);
                } else if (NotificationUtils.getInstance(HandoffManager.this.context).isMediaSwitchToSource()) {
                    Log.e(TAG, "MSDP Media Service state in phone");
                    setCameraRotation(0);
                } else if ("1".equals(cameraId)) {
                    if (frontCamera != null) {
                        frontCamera.startDeviceService();
                        setCameraRotation(1);
                    }
                } else if ("0".equals(cameraId)) {
                    if (backCamera != null) {
                        backCamera.startDeviceService();
                        setCameraRotation(1);
                    }
                } else {
                    Log.e(TAG, "cameraId is error ");
                }
            }
        }
    }
}
