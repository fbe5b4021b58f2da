/*
 * Keeps one controller between the DMSDP device SDK and the phone's projection features. It gets
 * the adapter, listens for discovered devices and for device and service events, and moves the
 * camera, microphone, speaker and virtual modem audio between the phone and a connected device.
 * initMsdpService must run first: it starts a handler thread and asks for the adapter, and the
 * adapter callback posts a message whose handling registers the device listener and marks the
 * adapter ready. connectDevice then registers a camera broadcast receiver and a settings observer
 * and asks the SDK to connect; the connect event sets connectedDevice, and later service update
 * events deliver the service handles that the switch methods start and stop. Connection state
 * lives in public fields shared by the SDK listener, the broadcast receiver, the settings observer
 * and the handler thread, and cleanupDevice resets it on disconnect or binder death.
 */
package app.handoff9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.HiViewEx;
import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.devicecollaboration.service.CollaborationService;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.huawei.dmsdpsdk.DmsdpAdapter;
import app.projection.device.ProjectionCommonDevice;
import app.handoff.ConnectPcManager;
import app.onehop.AppLifeManager;
import privacy.PrivacyUtil;
import handoff.projection.ProjectionUtil;
import com.huawei.dmsdpsdk.DeviceAdapter;
import com.huawei.dmsdpsdk.DeviceEventListener;
import com.huawei.dmsdpsdk.DiscoverListenerBase;
import app.handoff2.TextHelper;
import util.LogUtils;
import util.PowerKitUtils;
import handoff3.VirtualDeviceSwitchManager;

public final class DmsdpController {
    /**
     * Fetched from the context in switchVirModemAudioToTv the first time it is needed, then kept.
     */
    public TelephonyManager telephonyManager;
    /**
     * Set by initMsdpService. Most readers check it for null first and fall back to the settings'
     * default values.
     */
    public Context context;
    public PowerKitUtils powerKitUtils;
    /**
     * Runs on handlerThread. onAdapterGet posts message 1 to it, so listener registration happens
     * off the caller's thread.
     */
    public MessageHandler handler;
    /**
     * Built on the connect event and cleared by cleanupDevice. getConnectedDeviceInfo hides it
     * while a disconnect is in progress.
     */
    public ProjectionCommonDevice connectInfo;
    /**
     * Non-null only between the connect event (101) and cleanupDevice. isDeviceConnected and
     * isOurRequestDevice both rely on it.
     */
    public DMSDPDevice connectedDevice;
    /**
     * Stored by onAdapterGet and cleared on binder death or by reInitDmsdpAdapter. While it is
     * null, most methods return early, many with -1.
     */
    public DmsdpAdapter dmsdpAdapter;
    /**
     * Receives adapter, device, service and binder-death callbacks, and is the only receiver of
     * service change events.
     */
    public DmsdpCallback collaborationCallback;
    /**
     * Receives discovery, device change and binder-death callbacks, but no service change events.
     */
    public DmsdpCallback extraCallback;
    /**
     * Recorded on each connectDevice call. reportAllManagerState passes a non-zero error code on
     * only when this is set.
     */
    public boolean connectFromGarnetor;
    /**
     * The five started flags follow the SDK's start (204) and stop (205, 206) events rather than
     * the start calls, so a flag turns true only once the SDK confirms the start.
     */
    public boolean micStarted = false;
    public boolean speakerStarted = false;
    public boolean cameraStarted = false;
    public boolean virMicStarted = false;
    public boolean virSpeakerStarted = false;
    /**
     * Each handle arrives through a service update event (201) and stays null until then.
     * cleanupDevice resets all of them, and the switch methods return -1 or skip a step when the
     * handle they need is missing.
     */
    public DMSDPDeviceService cameraService = null;
    public DMSDPDeviceService speakerService = null;
    public DMSDPDeviceService micService = null;
    public DMSDPDeviceService virMicService = null;
    public DMSDPDeviceService virSpeakerService = null;
    /**
     * Devices this controller asked to connect, keyed by hashed device id. isOurRequestDevice
     * accepts events for them even before the connect event sets connectedDevice.
     */
    public ConcurrentHashMap connectMap = new ConcurrentHashMap<>();
    /**
     * Every discovered device, keyed by hashed device id, so getDeviceById can turn an id back
     * into the SDK object. A later discovery with the same hash replaces the entry.
     */
    public ConcurrentHashMap deviceMap = new ConcurrentHashMap<>();
    /**
     * Set true by the handler once listener registration has run, and false again on binder death
     * or re-initialization.
     */
    public boolean adapterReady = false;
    /**
     * While true, initMsdpService asks for an adapter. It is cleared right after the request, so
     * repeated calls do nothing until binder death or reInitDmsdpAdapter sets it again.
     */
    public boolean needInitAdapter = true;
    /**
     * When set, a connect event is answered with an immediate disconnect, and a connect failure is
     * reported with error 0. connectDevice clears it.
     */
    public boolean needCancelConnect = false;
    /**
     * Ensures the camera broadcast receiver is registered at most once and unregistered only when
     * it is registered. Both changes happen under this object's monitor.
     */
    public boolean receiverRegistered = false;
    /**
     * Set when a non-convergence connect must wait for the speaker to start before the connected
     * state is reported. resumeWaitingConnect clears it when it sends that report.
     */
    public boolean waitingAudioStart = false;
    public CameraStatusReceiver cameraStateReceiver = null;
    /**
     * The last values taken from camera state broadcasts. A broadcast without the matching extra
     * keeps the earlier value.
     */
    public String cameraId = null;
    /** The camera id the virtual camera parameters were last made for. */
    public String lastCameraId = null;
    public int cameraState = -1;
    /**
     * updateHeadsetState sets or clears all three pending flags together. They are consumed when
     * the display starts, or when the speaker and virtual modem services arrive.
     */
    public boolean pendingCameraSwitch = false;
    public boolean pendingSpeakerSwitch = false;
    public boolean pendingModemSwitch = false;
    /**
     * Limits the camera-not-supported toast to once. disconnectDevice and the settings observer
     * reset it.
     */
    public boolean notSupportNotified = false;
    /**
     * Orientation inputs read by makeCameraMapParameter, which copies the current values into the
     * last* fields each time it builds parameters.
     */
    public boolean isLandScape = false;
    public boolean lastLandScape = false;
    public int orientation = -1;
    public int lastOrientation = -1;
    /**
     * Set after a disconnect request, so getConnectedDeviceInfo returns null until cleanupDevice,
     * a connect failure or connectDevice clears it.
     */
    public boolean disconnecting = false;
    public int phoneOrientation = 0;
    /**
     * When set, the camera broadcast receiver returns without switching the camera.
     */
    public boolean ignoreCameraState = false;
    /**
     * Passed to ConnectPcManager when a connect request is accepted.
     */
    public String defaultMacAddress = "00:00:00:00:00:00";
    /**
     * Quit on binder death but not cleared. initMsdpService replaces it when it is null or no
     * longer alive.
     */
    public HandlerThread handlerThread = null;
    /**
     * Recorded from ProjectionUtil.isConvergenceDevice when a connect request is accepted.
     */
    public boolean isConvergence = false;
    /** Set while an app asked for the TV's audio (CollaborationService's switchAudio_application). */
    public boolean appAudio = false;

    /**
     * The instance is built the first time the holder class is used, and JVM class initialization
     * makes that happen once. Construction creates cameraStateObserver with new Handler(), which
     * needs a Looper on the constructing thread; settings changes are then delivered on that
     * thread.
     */
    public static final class SingletonHolder {
        public static DmsdpController instance = new DmsdpController();
    }

    /**
     * Static, so it takes the controller as an argument; the discovery listener calls it. A null
     * device is logged and ignored.
     */
    public static void putDeviceToMap(DmsdpController deviceUtil, DMSDPDevice dmsdpDevice) {
        if (dmsdpDevice == null) {
            Log.w("handoff-DmsdpController", "putDeviceToMap dmsdpDevice is null");
            return;
        }
        String deviceId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
        deviceUtil.deviceMap.put(deviceId, dmsdpDevice);
    }

    /**
     * Shares this object's monitor with the registration block in connectDevice, so registering
     * and unregistering cannot interleave. Does nothing without a context, a receiver and a prior
     * registration.
     */
    public final synchronized void unregisterCameraStateChangeReceiver() {
        if (context != null && cameraStateReceiver != null && receiverRegistered) {
            context.unregisterReceiver(cameraStateReceiver);
            receiverRegistered = false;
            LogUtils.logInfo("handoff-DmsdpController", "unregisterCameraStateChangeReceiver success");
        }
    }

    /**
     * Sets the three pending switch flags from whether any device returned by AudioManager has one
     * of the listed types: a match clears all three, no match sets all three. A null context, or a
     * service that isn't an AudioManager, counts as no match, so the flags become true. For
     * example, with only a type 3 device present, the loop stops at it and all three flags are
     * cleared.
     */
    public final void updateHeadsetState() {
        Context context = this.context;
        boolean isExistHeadSet;
        if (context == null) {
            Log.e("Handoff-ProjectionUtil", "isExistHeadSetDevice, context is null");
            isExistHeadSet = false;
        } else {
            Object systemService = context.getSystemService("audio");
            if (systemService instanceof AudioManager) {
                isExistHeadSet = false;
                AudioDeviceInfo[] devices = ((AudioManager) systemService).getDevices(3);
                for (AudioDeviceInfo info : devices) {
                    boolean isHeadSet;
                    if (info == null) {
                        Log.e("Handoff-ProjectionUtil", "isHeadSetDevice: deviceInfo is null");
                        isHeadSet = false;
                    } else {
                        // Wired, USB and Bluetooth A2DP outputs count as headsets
                        int type = info.getType();
                        isHeadSet = type == 11 || type == 22 || type == 8 || type == 3 || type == 4;
                    }
                    if (isHeadSet) {
                        LogUtils.logInfo("Handoff-ProjectionUtil", "isHeadSetDevice, deviceType is " + info.getType());
                        isExistHeadSet = true;
                        break;
                    }
                }
                LogUtils.logInfo("Handoff-ProjectionUtil", "isExistHeadSetDevice: " + isExistHeadSet);
            } else {
                Log.e("Handoff-ProjectionUtil", "isExistHeadSetDevice CastError: not AudioManager");
                isExistHeadSet = false;
            }
        }
        if (isExistHeadSet) {
            this.pendingCameraSwitch = false;
            this.pendingSpeakerSwitch = false;
            this.pendingModemSwitch = false;
        } else {
            this.pendingCameraSwitch = true;
            this.pendingSpeakerSwitch = true;
            this.pendingModemSwitch = true;
        }
    }

    /**
     * Returns -1 when the adapter or device is missing, -2 when the adapter holds no device
     * adapter, and otherwise the SDK's connect result. A result of 0 means the request was
     * accepted, not that the device is connected; the connect event (101) reports that later.
     */
    public final int connectDevice(DMSDPDevice dmsdpDevice, boolean isConnectFromGarnetor) {
        if (dmsdpAdapter == null || dmsdpDevice == null) {
            Log.w("handoff-DmsdpController", "connectDevice: mDmsdpAdapter or dmsdpDevice is null: "
                    + dmsdpAdapter + dmsdpDevice);
            return -1;
        }
        // Reset before the request, so a cancel or disconnect left from an earlier attempt does
        // not affect this one.
        this.connectFromGarnetor = isConnectFromGarnetor;
        needCancelConnect = false;
        disconnecting = false;
        // Uses the same monitor as unregisterCameraStateChangeReceiver. The receiver object is
        // reused across connections and registered only if it isn't already, and senders must hold
        // the named permission.
        synchronized (this) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("huawei.media.CAMERA_STATE_CHANGED_ACTION");
            filter.addAction("hw_multicast.CAMERA_ORIENTATION_CHANGED_ACTION");
            if (cameraStateReceiver == null) {
                cameraStateReceiver = new CameraStatusReceiver();
            }
            if (context != null && !receiverRegistered) {
                context.registerReceiver(cameraStateReceiver, filter,
                        "huawei.android.permission.HW_SIGNATURE_OR_SYSTEM", null);
                this.receiverRegistered = true;
                LogUtils.logInfo("handoff-DmsdpController", "registerCameraStateChangeReceiver success");
            }
        }
        if (context != null) {
            // Watches the camera state setting and, because of the true flag, its descendant URIs.
            // disconnectDevice and the disconnect and connect-failure events unregister it.
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("video_camera_state"), true, cameraStateObserver);
        }
        DmsdpAdapter adapter = this.dmsdpAdapter;
        int deviceType = adapter.getDeviceType(dmsdpDevice);
        dmsdpDevice.a(5033, Boolean.TRUE);
        int ret;
        // Every device adapter call in this class takes DmsdpAdapter.lock, the lock
        // initMsdpService also holds while setting up the adapter.
        synchronized (DmsdpAdapter.lock) {
            DeviceAdapter deviceAdapter = adapter.deviceAdapter;
            if (deviceAdapter == null) {
                ret = -2;
            } else {
                ret = deviceAdapter.connectDevice(4, deviceType, dmsdpDevice);
            }
        }
        // Only an accepted request records the convergence flag, sets the projection manager's
        // state to 1 and notifies ConnectPcManager.
        if (ret == 0) {
            isConvergence = ProjectionUtil.isConvergenceDevice(dmsdpDevice);
            ProjectionManager projectionManager = ProjectionManager.getInstance(this.context);
            LogUtils.logInfo("handoff-ProjectionManager", "setDmsdpDeviceStatus: 1");
            projectionManager.connectState = 1;
            ConnectPcManager.getInstance().receiveOtherDeviceConnect(defaultMacAddress);
        }
        LogUtils.logInfo("handoff-DmsdpController", "connectDevice: ret is " + ret);
        return ret;
    }

    /**
     * Uses the same return codes as connectDevice. The receiver and observer are removed whatever
     * the SDK returns, and disconnecting stays set until cleanupDevice runs on the disconnect
     * event.
     */
    public final int disconnectDevice(DMSDPDevice dmsdpDevice) {
        if (dmsdpAdapter == null || dmsdpDevice == null) {
            Log.w("handoff-DmsdpController", "disconnectDevice: mDmsdpAdapter or dmsdpDevice is null: " + dmsdpAdapter + dmsdpDevice);
            return -1;
        }
        DmsdpAdapter adapter = this.dmsdpAdapter;
        int ret = -2;
        int deviceType = adapter.getDeviceType(dmsdpDevice);
        synchronized (DmsdpAdapter.lock) {
            DeviceAdapter deviceAdapter = adapter.deviceAdapter;
            if (deviceAdapter != null) {
                ret = deviceAdapter.disconnectDevice(4, deviceType, dmsdpDevice);
            }
        }
        disconnecting = true;
        LogUtils.logInfo("handoff-DmsdpController", "disconnectDevice: ret is " + ret);
        unregisterCameraStateChangeReceiver();
        if (context != null) {
            context.getContentResolver().unregisterContentObserver(cameraStateObserver);
        }
        // Cleared so the not-supported toast can show again on the next connection.
        notSupportNotified = false;
        return ret;
    }

    /**
     * Returns null while a disconnect is pending, even though connectInfo is still set.
     */
    public final ProjectionCommonDevice getConnectedDeviceInfo() {
        if (disconnecting) {
            return null;
        }
        return connectInfo;
    }

    /**
     * Hashes the id the same way putDeviceToMap does. An unknown id gives null.
     */
    public final DMSDPDevice getDeviceById(String deviceId) {
        String deviceHashId = ProjectionUtil.getDeviceHashId(deviceId);
        return (DMSDPDevice) this.deviceMap.getOrDefault(deviceHashId, null);
    }

    /**
     * Devices the discovery finds or loses go to both callbacks, as device changes do.
     */
    public DiscoverListenerBase discoverListener = new DiscoverListenerBase() {
        @Override
        public void onDeviceFound(DMSDPDevice dmsdpDevice) {
            // Kept under its hashed id, so that a connect request finds it (getDeviceById).
            putDeviceToMap(DmsdpController.this, dmsdpDevice);
            if (extraCallback != null) {
                extraCallback.onDeviceFound(dmsdpDevice);
            }
            if (collaborationCallback != null) {
                collaborationCallback.onDeviceFound(dmsdpDevice);
            }
        }

        @Override
        public void onDeviceLost(DMSDPDevice dmsdpDevice) {
            if (extraCallback != null) {
                extraCallback.onDeviceLost(dmsdpDevice);
            }
            if (collaborationCallback != null) {
                collaborationCallback.onDeviceLost(dmsdpDevice);
            }
        }
    };

    /**
     * Reacts to video_camera_state together with selected_audio, which default to 2 and -1 when
     * there is no context. State -1 with audio 1 marks the toast as shown and shows it only in
     * cast mode 1002. State 2 with audio 1 stops the microphone, state 2 with any other audio
     * clears the toast guard, and state 1 with audio 1 moves the camera to the TV. State -1 with
     * audio 1 after the toast was shown falls through to the log branch.
     */
    public ContentObserver cameraStateObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean isSelfChange) {
            int cameraStatus = 2;
            int currentAudioType = -1;
            if (context != null) {
                cameraStatus = Settings.Global.getInt(context.getContentResolver(), "video_camera_state", 2);
                currentAudioType = Settings.Global.getInt(context.getContentResolver(), "selected_audio", -1);
            }
            LogUtils.logInfo("handoff-DmsdpController", "Camera status onChange: " + cameraStatus
                    + " currentAudioType " + currentAudioType);
            if (cameraStatus == -1 && currentAudioType == 1 && !notSupportNotified) {
                if (ActivityManagerEx.isCastMode(1002)) {
                    String notSupportVisionCamera = context.getResources()
                            .getString(R.string.not_support_vision_camera);
                    Toast.makeText(context, notSupportVisionCamera, Toast.LENGTH_SHORT).show();
                }
                notSupportNotified = true;
            } else if (cameraStatus == 2) {
                if (currentAudioType == 1) {
                    if (micService != null) {
                        LogUtils.logInfo("handoff-DmsdpController", "Stop the microphone when the camera is turned off.");
                        dmsdpAdapter.stopDeviceService(micService, 0);
                    }
                } else {
                    notSupportNotified = false;
                }
            } else if (cameraStatus == 1 && currentAudioType == 1) {
                LogUtils.logInfo("handoff-DmsdpController", "mCameraStateObserver switchCameraToTv");
                switchCameraToTv();
            } else {
                LogUtils.logInfo("handoff-DmsdpController", "Camera statu is: "
                        + cameraStatus + ", not need to notify");
            }
            super.onChange(isSelfChange);
        }
    };

    /**
     * Receives the adapter and the binder-death notice from the adapter glue set up in
     * initMsdpService.
     */
    public DmsdpAdapter.AdapterCallback adapterCallback = new DmsdpAdapter.AdapterCallback() {
        // The parameter shadows the field, so the field is assigned through DmsdpController.this.
        // Listener registration goes to the handler thread as message 1. Without a handler the
        // adapter is kept, but the listener is never registered and adapterReady stays false.
        @Override
        public final void onAdapterGet(DmsdpAdapter dmsdpAdapter) {
            if (dmsdpAdapter == null) {
                Log.w("handoff-DmsdpController", "createAdapter: dmsdpAdapter is null");
                return;
            }
            Log.w("handoff-DmsdpController", "createAdapter: onAdapterGet success.");
            DmsdpController.this.dmsdpAdapter = dmsdpAdapter;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1));
            } else {
                Log.w("handoff-DmsdpController", "mHandler is null.");
            }
        }

        // Callbacks are told first. State is then reset so the next initMsdpService call requests
        // a new adapter. Pending handler work is dropped, the power kit is stopped, the adapter is
        // released and its listener removed, and a connected device is cleaned up as if it had
        // disconnected.
        @Override
        public final void onBinderDied() {
            Log.w("handoff-DmsdpController", "mDmsdpAdapterCallback: onBinderDied.");
            notifyCbBinderDied();
            adapterReady = false;
            needInitAdapter = true;
            releaseHandlerThread();
            powerKitUtils.requestStop();
            if (dmsdpAdapter != null) {
                dmsdpAdapter.release();
                dmsdpAdapter.unregisterDeviceListener(deviceListener);
                DmsdpController.this.dmsdpAdapter = null;
            }
            if (connectedDevice != null) {
                Log.w("handoff-DmsdpController", "Dmsdp BinderDied, Clear the connect");
                cleanupDevice(connectedDevice);
                unregisterCameraStateChangeReceiver();
            }
        }

        // Removes every pending message, including an unprocessed registration message, then quits
        // the looper once queued work is done. The thread field stays set, and initMsdpService
        // replaces the thread once it is no longer alive.
        private void releaseHandlerThread() {
            LogUtils.logInfo("handoff-DmsdpController", "releaseHandlerThread");
            handler.removeCallbacksAndMessages(null);
            if (handlerThread != null) {
                LogUtils.logInfo("handoff-DmsdpController", "handle thread quit return: " + handlerThread.quitSafely());
            } else {
                LogUtils.logInfo("handoff-DmsdpController", "mHandleThread is null");
            }
        }

        private void notifyCbBinderDied() {
            LogUtils.logInfo("handoff-DmsdpController", "notifyCbBinderDied");
            if (collaborationCallback != null) {
                collaborationCallback.onBinderDied();
            }
            if (extraCallback != null) {
                extraCallback.onBinderDied();
            }
        }
    };

    /**
     * Resets all per-connection state: connection fields, started flags, service handles, audio
     * projection mode -1 and the connect map entry. It then reports state 0 with error 0 and drops
     * the device's state callback. A null device leaves everything untouched. The disconnect event
     * and binder death both use it.
     */
    public final void cleanupDevice(DMSDPDevice dmsdpDevice) {
        LogUtils.logInfo("handoff-DmsdpController", "Discovery connection for DFX disconnect device");
        if (dmsdpDevice == null) {
            Log.w("handoff-DmsdpController", "handleDeviceDisConnect: dmsdpDevice is null");
            return;
        }
        disconnecting = false;
        connectInfo = null;
        connectedDevice = null;
        micStarted = false;
        speakerStarted = false;
        cameraStarted = false;
        virSpeakerStarted = false;
        virMicStarted = false;
        this.micService = null;
        speakerService = null;
        cameraService = null;
        virSpeakerService = null;
        virMicService = null;
        CollaborationUtils.setAudioProjectionMode(-1);
        removeDeviceFromConnectMap(dmsdpDevice.a);
        String deviceHashId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
        reportAllManagerState(0, 0, dmsdpDevice);
        ProjectionUtil.unregisterDeviceStateCb(deviceHashId);
    }

    /**
     * Entry point for the SDK's device and service events. Both kinds are filtered through
     * isOurRequestDevice, and the controller state is updated before any callback hears of the
     * event.
     */
    public DeviceEventListener deviceListener = new DeviceEventListener() {
        @Override
        public final void onDeviceServiceChange(DMSDPDeviceService dmsdpDeviceService, int status, Map<String, Object> eventDetailInfo) {
            if (dmsdpDeviceService == null) {
                Log.w("handoff-DmsdpController", "onDeviceServiceChange: deviceService is null, eventId is " + status);
                return;
            }
            Log.w("handoff-DmsdpController", "onDeviceServiceChange id is " + dmsdpDeviceService.a);
            // A service event is matched by its device id (field a), so only the connected device
            // or a device in connectMap passes.
            if (!isOurRequestDevice(dmsdpDeviceService.a)) {
                LogUtils.logInfo("handoff-DmsdpController", "onDeviceServiceChange. not our request device");
                return;
            }
            // State is updated before the callback is notified, so the callback already sees the
            // new flags and handles.
            handleDeviceServiceChange(status, dmsdpDeviceService);
            notifyCbDeviceServiceChange(dmsdpDeviceService, status);
        }

        @Override
        public final void onDeviceChange(DMSDPDevice dMSDPDevice, int eventId, Map<String, Object> map) {
            if (dMSDPDevice == null) {
                Log.w("handoff-DmsdpController", "deviceChange: dmsdpDevice is null, eventId is " + eventId);
                return;
            }
            // Only devices whose b field is 3 are handled; all others are dropped before the
            // ownership check.
            if (dMSDPDevice.b != 3) {
                Log.w("handoff-DmsdpController", "device type is not tv");
                return;
            }
            Log.w("handoff-DmsdpController", "onDeviceChange: " + dMSDPDevice.a);
            if (isOurRequestDevice(dMSDPDevice.a)) {
                // Unlike service events, device changes go to both callbacks.
                handleDeviceChange(eventId, dMSDPDevice, map);
                notifyCbDeviceChange(dMSDPDevice, eventId, map);
            } else {
                LogUtils.logInfo("handoff-DmsdpController", "onDeviceChange. not our request device");
            }
        }
    };

    /**
     * Called for stop events, with isCameraStarted false for event 205 and true for 206. While the
     * adapter is null nothing changes, not even the flags. Stopping the camera also stops a
     * running microphone, a stopped display disconnects the device, and the virtual microphone and
     * speaker stop each other.
     */
    public final void handleMediaServiceStop(DMSDPDeviceService service, boolean isCameraStarted) {
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "handleMediaServiceStop: mDmsdpAdapter is null");
            return;
        }
        LogUtils.logInfo("handoff-DmsdpController", "handleMediaServiceStop isVirtualCameraOn is " + isCameraStarted);
        int serviceType = service.d;
        switch (serviceType) {
            case 1:
                cameraStarted = isCameraStarted;
                // The microphone follows the camera: it is stopped only when the camera has
                // stopped and the microphone is running.
                if (micService != null && !isCameraStarted && micStarted) {
                    dmsdpAdapter.stopDeviceService(micService, 0);
                }
                break;
            case 2:
                micStarted = false;
                break;
            case 4:
                speakerStarted = false;
                break;
            case 8:
                disconnectDevice(connectedDevice);
                break;
            // Each half clears its own flag before stopping the other, so the echo event does not
            // bounce back. For example, a virtual mic stop (256) clears virMicStarted and stops
            // the running virtual speaker. The later 512 event clears virSpeakerStarted, finds
            // virMicStarted already false, and stops nothing more.
            case 256:
                virMicStarted = false;
                if (virSpeakerService != null && virSpeakerStarted) {
                    dmsdpAdapter.stopDeviceService(virSpeakerService, 0);
                }
                break;
            case 512:
                virSpeakerStarted = false;
                if (virMicService != null && virMicStarted) {
                    dmsdpAdapter.stopDeviceService(virMicService, 0);
                }
                break;
            default:
                Log.w("handoff-DmsdpController", "deviceServiceStop: unknown serviceType " + serviceType);
                break;
        }
    }

    /**
     * Returns 0 when there is nothing to stop. Otherwise every stop that was attempted must
     * succeed. Stops of the virtual services count only when those services exist, because
     * virSpeakerRet and virMicRet default to 0.
     */
    public final int switchAudioToPhone() {
        int virSpeakerRet = 0;
        int virMicRet = 0;
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "switchAudioToPhone: mDmsdpAdapter is null");
            return -1;
        }
        // Needs a connected device and a speaker handle, otherwise nothing is stopped. The virtual
        // stops run even when the speaker stop fails. For example, speaker stop 0, no virtual
        // speaker and virtual mic stop -3 give -1.
        if (isDeviceConnected() && speakerService != null) {
            int ret = dmsdpAdapter.stopDeviceService(speakerService, 0);
            if (virSpeakerService != null) {
                virSpeakerRet = dmsdpAdapter.stopDeviceService(virSpeakerService, 0);
            }
            if (virMicService != null) {
                virMicRet = dmsdpAdapter.stopDeviceService(virMicService, 0);
            }
            if (ret == 0 && virSpeakerRet == 0 && virMicRet == 0) {
                LogUtils.logInfo("handoff-DmsdpController", "switchAudioToPhone: success");
                return 0;
            }
            LogUtils.logInfo("handoff-DmsdpController", "switchAudioToPhone: failed, speakerRet = " + ret);
            return -1;
        } else {
            LogUtils.logInfo("handoff-DmsdpController", "switchAudioToPhone: no action required");
            return 0;
        }
    }

    /**
     * Starts the speaker service on the connected device. Returns -1 when the adapter, context,
     * connection or speaker handle is missing, or when the start fails. A return of 0 means the
     * start was accepted; speakerStarted changes only when the start event arrives.
     */
    public final int switchAudioToTv() {
        LogUtils.logInfo("handoff-DmsdpController", "switchAudioToTv");
        if (dmsdpAdapter == null || context == null) {
            Log.w("handoff-DmsdpController", "switchAudioToTv: mDmsdpAdapter or mContext is null");
            return -1;
        }
        if (!isDeviceConnected()) {
            LogUtils.logInfo("handoff-DmsdpController", "switchAudioToTv: device not connected");
            return -1;
        }
        LogUtils.logInfo("handoff-DmsdpController", "switchSpeakerToTV");
        if (dmsdpAdapter == null || context == null) {
            Log.w("handoff-DmsdpController", "switchSpeakerToTV: mDmsdpAdapter or mContext is null");
            return -1;
        }
        if (!isDeviceConnected() || speakerService == null) {
            Log.w("handoff-DmsdpController", "switchSpeakerToTV: device not connected or speakerService is null");
            return -1;
        }
        int ret = dmsdpAdapter.startDeviceService(speakerService, 0);
        if (ret == 0) {
            LogUtils.logInfo("handoff-DmsdpController", "switchSpeakerToTV: switch to virtual speaker success.");
            return 0;
        } else {
            Log.w("handoff-DmsdpController", "switchSpeakerToTV: switch to virtual speaker failed, ret = " + ret);
            // A failed start still releases a connect report held back for audio, so the
            // connection is reported as state 2 rather than left unreported.
            resumeWaitingConnect();
            return -1;
        }
    }

    /**
     * Starts the virtual modem speaker and then the virtual modem microphone, but only while the
     * call state is 2 and both handles exist; otherwise it returns -1. If the microphone fails,
     * the speaker is stopped again so neither runs alone. Update events for 256 and 512 call it in
     * turn: after the first, only one handle exists and it returns -1, which leaves
     * pendingModemSwitch set so the second update tries again.
     */
    public final int switchVirModemAudioToTv() {
        LogUtils.logInfo("handoff-DmsdpController", "switchVirModemAudioToTv");
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "switchVirModemAudioToTv: mDmsdpAdapter is null");
            return -1;
        }
        if (!isDeviceConnected()) {
            LogUtils.logInfo("handoff-DmsdpController", "switchVirModemAudioToTv: Not connected or not calling state or service is null");
            return -1;
        }
        LogUtils.logInfo("handoff-DmsdpController", "isTelePhonyCallingState");
        // The TelephonyManager is obtained on first use and kept.
        if (context != null && telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(TelephonyManager.class);
        }
        boolean isCallState = false;
        if (telephonyManager != null) {
            isCallState = telephonyManager.getCallState() == 2;
            LogUtils.logInfo("handoff-DmsdpController", "isCallingState is " + isCallState);
        }
        if (isCallState && virMicService != null && virSpeakerService != null) {
            int ret = dmsdpAdapter.startDeviceService(virSpeakerService, 0);
            if (ret == 0) {
                if (dmsdpAdapter.startDeviceService(virMicService, 0) == 0) {
                    LogUtils.logInfo("handoff-DmsdpController", "vir modem mic start success");
                    return 0;
                }
                LogUtils.logInfo("handoff-DmsdpController", "vir modem mic start fail");
                dmsdpAdapter.stopDeviceService(virSpeakerService, 0);
                return -1;
            }
            LogUtils.logInfo("handoff-DmsdpController", "switch to virtual vir modem speaker failed, ret = " + ret);
            return -1;
        }
        LogUtils.logInfo("handoff-DmsdpController", "switchVirModemAudioToTv: Not connected or not calling state or service is null");
        return -1;
    }

    /**
     * Stops the microphone and camera services on the connected device. Each result starts at -1,
     * so the method returns 0 only when both handles exist and both stops return 0. For example,
     * with no micService it returns -1 even if the camera stop succeeded.
     */
    public final int switchCameraToPhone() {
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "switchCameraToPhone: mDmsdpAdapter is null");
            return -1;
        }
        if (connectedDevice == null) {
            Log.w("handoff-DmsdpController", "switchCameraToPhone: not connected");
            return -1;
        }
        int micRet = -1;
        int cameraRet = -1;
        if (micService != null) {
            micRet = dmsdpAdapter.stopDeviceService(micService, 0);
        }
        if (cameraService != null) {
            cameraRet = dmsdpAdapter.stopDeviceService(cameraService, 1);
        }
        LogUtils.logInfo("handoff-DmsdpController", "switch back to phone camera result = " + cameraRet + " micRet = " + micRet);
        return (micRet == 0 && cameraRet == 0) ? 0 : -1;
    }

    /**
     * Connected means the connect event has set connectedDevice; an accepted connectDevice request
     * alone does not count.
     */
    public final boolean isDeviceConnected() {
        return this.connectedDevice != null ? true : false;
    }

    /**
     * Registered in connectDevice and unregistered on disconnect or binder death. Runs camera
     * switches in response to camera state broadcasts.
     */
    public final class CameraStatusReceiver extends BroadcastReceiver {

        /**
         * Only the camera state action is acted on. The id and state extras update the fields only
         * when present. It stops when no camera id is known, when media is on the source, when the
         * state is not 1, or when ignoreCameraState is set. Otherwise audio type 1 moves the
         * camera to the TV, and any other value moves it back to the phone.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w("handoff-DmsdpController", "CameraStatusChangedReceiver intent is null");
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.w("handoff-DmsdpController", "CameraStatusChangedReceiver action is empty");
                return;
            }
            if ("huawei.media.CAMERA_STATE_CHANGED_ACTION".equals(action)) {
                LogUtils.logInfo("handoff-DmsdpController", "CameraStatusChangedReceiver: cameraStateChange");
                if (intent.hasExtra("cameraId")) {
                    cameraId = CollaborationUtils.readStringExtra(intent, "cameraId");
                }
                if (intent.hasExtra("cameraState")) {
                    cameraState = CollaborationUtils.readIntExtra(intent, "cameraState",
                            -1);
                }
                if (cameraId == null) {
                    Log.w("handoff-DmsdpController", "cameraId is invalid");
                    return;
                }
                if (VirtualDeviceSwitchManager.getInstance().getMediaOnSource()) {
                    Log.w("handoff-DmsdpController", "MSDP Media Service state in phone");
                    return;
                }
                if (cameraState != 1) {
                    LogUtils.logInfo("handoff-DmsdpController", "camera status is invalid");
                    return;
                }
                int currentAudioType = -1;
                Context controllerContext = DmsdpController.this.context;
                if (controllerContext != null) {
                    currentAudioType = Settings.Global.getInt(controllerContext.getContentResolver(),
                            "selected_audio", -1);
                }
                if (ignoreCameraState) {
                    return;
                }
                if (currentAudioType == 1) {
                    LogUtils.logInfo("handoff-DmsdpController", "CameraStatusChangedReceiver: " +
                            "currentAudioType is tv");
                    switchCameraToTv();
                } else {
                    LogUtils.logInfo("handoff-DmsdpController", "CameraStatusChangedReceiver: " +
                            "currentAudioType is phone");
                    switchCameraToPhone();
                }
            }
        }
    }

    /**
     * Needs the adapter and the camera handle. Reads video_camera_state (default 2) and
     * support_video_camera_device (default 0); bit value 2 of the latter counts as TV video
     * support, so 3 sets it and 1 does not. State -1, or state 1 without that bit, shows the
     * not-supported toast once and returns -1. Any state other than 1 returns -1. Without a
     * context the state defaults to 2, so the toast branch, which needs the context, is not
     * reached.
     */
    public final int switchCameraToTv() {
        if (dmsdpAdapter == null || cameraService == null) {
            Log.w("handoff-DmsdpController", "switchCameraToTv: mDmsdpAdapter or mDeviceCameraService is null");
            return -1;
        }
        int status = 2;
        int support = 0;
        if (context != null) {
            status = Settings.Global.getInt(context.getContentResolver(), "video_camera_state", 2);
            support = Settings.Global.getInt(context.getContentResolver(), "support_video_camera_device", 0);
        }
        boolean isTVSupportVideo = (support & 2) != 0;
        LogUtils.logInfo("handoff-DmsdpController", "isTVSupportVideo: " + isTVSupportVideo + ", status: "
                + status + ", mIshasRefuNotify: " + notSupportNotified);
        if (status == -1 || (status == 1 && !isTVSupportVideo)) {
            if (!notSupportNotified) {
                String notSupport = context.getResources()
                        .getString(R.string.not_support_vision_camera);
                Toast.makeText(context, notSupport, Toast.LENGTH_SHORT).show();
                notSupportNotified = true;
            }
            return -1;
        } else if (status != 1) {
            return -1;
        } else {
            LogUtils.logInfo("handoff-DmsdpController", "start switchCameraToTv");
            // The method returns this camera start result whatever happens to the microphone
            // afterwards.
            int switchResult = dmsdpAdapter.startDeviceService(cameraService, 1);
            LogUtils.logInfo("handoff-DmsdpController", "switch to virtual camera result = " + switchResult);
            if (switchResult == 0) {
                // Camera parameters are pushed only after the camera start succeeds. Building them
                // also records the last orientation and camera id.
                dmsdpAdapter.updateDeviceService(cameraService, makeCameraMapParameter());
                LogUtils.logInfo("handoff-DmsdpController", "switchMicToTV");
                if (dmsdpAdapter == null || context == null) {
                    Log.w("handoff-DmsdpController", "switchMicToTV: mDmsdpAdapter or mContext is null");
                    return switchResult;
                }
                if (!isDeviceConnected() || micService == null) {
                    Log.w("handoff-DmsdpController",
                            "switchMicToTV: device not connected or micService is null");
                    return switchResult;
                }
                int micRet = dmsdpAdapter.startDeviceService(micService, 0);
                if (micRet == 0) {
                    LogUtils.logInfo("handoff-DmsdpController", "switchMicToTV: switch to virtual mic success.");
                    return switchResult;
                }
                Log.w("handoff-DmsdpController", "switchMicToTV: switch to virtual mic failed, ret = " + micRet);
                // When the microphone fails, the speaker is stopped, except on convergence
                // devices, and any held connect report is released.
                if (speakerService != null && !ProjectionUtil.isConvergenceDevice(connectedDevice)) {
                    dmsdpAdapter.stopDeviceService(speakerService, 0);
                }
                resumeWaitingConnect();
                return switchResult;
            } else {
                return switchResult;
            }
        }
    }

    /**
     * Sends the held-back connected report (state 2) at most once, because the flag is cleared
     * before reporting. With no device connected nothing happens, and the flag stays set.
     */
    public final void resumeWaitingConnect() {
        if (waitingAudioStart) {
            if (connectedDevice != null) {
                waitingAudioStart = false;
                reportAllManagerState(0, 2, connectedDevice);
            }
        }
    }

    /**
     * Builds the five virtual camera parameters, with the map sized to match. In landscape, a
     * phoneOrientation from 181 to 359 gives LANDSCAPE and any other value gives LANDSCAPE_90; for
     * example 270 gives LANDSCAPE, while 90 or 180 give LANDSCAPE_90. Portrait gives PORTRAIT. The
     * current landscape flag, orientation and camera id are first copied into the last* fields.
     */
    public final Map<String, Object> makeCameraMapParameter() {
        LogUtils.logInfo("handoff-DmsdpController", "makeCameraMapParameter isLandScape = " + isLandScape);
        lastLandScape = isLandScape;
        lastOrientation = orientation;
        lastCameraId = cameraId;
        Map<String, Object> mapParameters = new HashMap<>(5);
        Object oriParam;
        if (isLandScape) {
            boolean isFlip = phoneOrientation > 180
                    && phoneOrientation <= 359;
            LogUtils.checkModuleLoggable("handoff-DmsdpController");
            oriParam = isFlip ? DMSDPConfig.DeviceOri.LANDSCAPE : DMSDPConfig.DeviceOri.LANDSCAPE_90;
        } else {
            oriParam = DMSDPConfig.DeviceOri.PORTRAIT;
        }
        mapParameters.put("VIRCAM_PHONE_SCREEN_ORI", oriParam);
        mapParameters.put("VIRCAM_PROCESS_STRATGY", DMSDPConfig.FrameProcessStratgy.MAX_SCREEN_FILL);
        mapParameters.put("VIRCAM_DO_MIRROR", false);
        mapParameters.put("VIRCAM_AUTO_ORIENTATION", true);
        mapParameters.put("VIRCAM_TYPE", DMSDPConfig.VirCameraType.SWITCH_CAMERA);
        return mapParameters;
    }

    /**
     * Uses the same hash as the other maps. The device must be non-null, because its id is read
     * before any check.
     */
    public final void putDeviceToConnectMap(DMSDPDevice dmsdpDevice) {
        String deviceId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
        if (connectMap != null) {
            connectMap.put(deviceId, dmsdpDevice);
            PrivacyUtil.mask(deviceId);
            connectMap.size();
            LogUtils.checkModuleLoggable("handoff-DmsdpController");
        }
    }

    /**
     * Returns true only when this call requested an adapter, and false for a null context or when
     * the adapter was already requested. The handler thread is created first because an existing
     * adapter instance is handed to onAdapterGet synchronously, and that method posts to the
     * handler. The power kit helper gets its own thread the same way, replacing one that is
     * missing or dead.
     */
    public final boolean initMsdpService(Context context) {
        LogUtils.logInfo("handoff-DmsdpController", "mIsNeedInitMsdpService " + needInitAdapter);
        if (context == null) {
            Log.w("handoff-DmsdpController", "initMsdpService context is null");
            return false;
        }
        this.context = context;
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("handoff-DmsdpController");
            handlerThread.start();
            handler = new MessageHandler(handlerThread.getLooper());
        }
        this.powerKitUtils = PowerKitUtils.InstanceHolder.INSTANCE;
        powerKitUtils.context = context;
        Log.i("handoff-ProjectPowerKitUtils", "init in");
        if (powerKitUtils.handlerThread == null || !powerKitUtils.handlerThread.isAlive()) {
            powerKitUtils.handlerThread = new HandlerThread("ProjectPowerKitHandler");
            powerKitUtils.handlerThread.start();
            powerKitUtils.handler = powerKitUtils.new PowerKitHandler(
                    powerKitUtils.handlerThread.getLooper());
        }
        if (needInitAdapter) {
            DmsdpAdapter.AdapterCallback callback = adapterCallback;
            // Under DmsdpAdapter.lock the static callback is set first. Then the existing instance
            // is handed over at once, or DeviceAdapter.createInstance is asked for one with
            // DmsdpAdapter.serviceCallback. A null callback throws IllegalArgumentException.
            synchronized (DmsdpAdapter.lock) {
                LogUtils.logInfo("a", "VideoCallAdapter createInstance");
                if (callback == null) {
                    LogUtils.logError("a", "createInstance callback null");
                    throw new IllegalArgumentException("createInstance callback null");
                }
                DmsdpAdapter.callback = callback;
                if (DmsdpAdapter.instance != null) {
                    callback.onAdapterGet(DmsdpAdapter.instance);
                } else {
                    DeviceAdapter.createInstance(context, DmsdpAdapter.serviceCallback);
                }
            }
            // Cleared right after the request, before any adapter has arrived.
            needInitAdapter = false;
            return true;
        }
        return false;
    }

    /**
     * True only for error codes -104 or -105; a null map or a missing key gives false. On connect
     * failure this selects error 7002 instead of 7004.
     */
    public final boolean isConvergenceError(Map<String, Object> eventDetailInfo) {
        boolean isConvergenceError = false;
        if (eventDetailInfo != null && eventDetailInfo.containsKey("errorCode")) {
            int errorCode = (int) eventDetailInfo.getOrDefault("errorCode", -1);
            if (errorCode == -104
                    || errorCode == -105) {
                isConvergenceError = true;
            }
        }
        return isConvergenceError;
    }

    /**
     * Accepts an id whose hash matches the connected device or is a key of connectMap. Devices
     * that are only in deviceMap, having merely been discovered, are not accepted.
     */
    public final boolean isOurRequestDevice(String id) {
        String hashId = ProjectionUtil.getDeviceHashId(id);
        Log.w("handoff-DmsdpController", "isOurRequestDevice hashId: " + hashId);
        boolean isTv = connectedDevice != null
                && ProjectionUtil.getDeviceHashId(connectedDevice.a).equals(hashId);
        if (isTv) {
            LogUtils.logInfo("handoff-DmsdpController", "isOurRequestDevice: is ConnectedDevice");
            return isTv;
        }
        return connectMap.containsKey(hashId);
    }

    /**
     * Acts only when an adapter exists. It releases the adapter, resets readiness, and makes
     * initMsdpService request a new adapter with the given context.
     */
    public final void reInitDmsdpAdapter(Context context) {
        if (dmsdpAdapter == null) {
            LogUtils.logInfo("handoff-DmsdpController", "reInitDmsdpAdapter: mDmsdpAdapter null");
            return;
        }
        LogUtils.logInfo("handoff-DmsdpController", "reInitDmsdpAdapter in");
        dmsdpAdapter.release();
        dmsdpAdapter = null;
        adapterReady = false;
        needInitAdapter = true;
        initMsdpService(context);
    }

    /**
     * Hashes the raw id first. A null id or a missing entry is ignored.
     */
    public final void removeDeviceFromConnectMap(String id) {
        if (id == null) {
            Log.w("handoff-DmsdpController", "removeDeviceFromConnectMap dmsdpDevice is null");
            return;
        }
        String deviceId = ProjectionUtil.getDeviceHashId(id);
        if (connectMap != null && connectMap.containsKey(deviceId)) {
            connectMap.remove(deviceId);
            PrivacyUtil.mask(deviceId);
            connectMap.size();
            LogUtils.checkModuleLoggable("handoff-DmsdpController");
        }
    }

    /**
     * Handles start events (204) by setting the started flag for the service type. A speaker start
     * releases a held connect report. A display start (8) runs a pending camera switch once,
     * clearing the flag whatever the result, and then updates the button state.
     */
    private void handleMediaServiceStart(int status, DMSDPDeviceService dmsdpDeviceService) {
        int ret = 0;
        int serviceType = dmsdpDeviceService.d;
        switch (serviceType) {
            case 1:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start camera service success");
                cameraStarted = true;
                break;
            case 2:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start mic service success");
                micStarted = true;
                break;
            case 4:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start speaker service success");
                speakerStarted = true;
                resumeWaitingConnect();
                break;
            case 8:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start display service success");
                if (pendingCameraSwitch) {
                    ret = switchCameraToTv();
                    pendingCameraSwitch = false;
                    LogUtils.logInfo("handoff-DmsdpController", "switch to virtual camera result = " + ret);
                }
                ProjectionUtil.updateVeldaLinButtonState(this.context, true);
                break;
            case 256:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start vir mic service success");
                virMicStarted = true;
                break;
            case 512:
                LogUtils.logInfo("handoff-DmsdpController", "deviceServiceStart: start vir speaker service success");
                virSpeakerStarted = true;
                break;
            default:
                Log.w("handoff-DmsdpController", "deviceServiceStart: unknown serviceType " + serviceType);
                break;
        }
    }

    /**
     * The error code is forced to 0 unless connectFromGarnetor is set, so only those connections see
     * a non-zero code.
     */
    public final void reportAllManagerState(int errorCode, int state, DMSDPDevice device) {
        LogUtils.logInfo("handoff-DmsdpController", "reportAllManagerState: state " + state
                + " errorCode = " + errorCode
                + "  mIsConnectFromGarnetor = " + this.connectFromGarnetor);
        if (!this.connectFromGarnetor) {
            errorCode = 0;
        }
        ProjectionUtil.notifyAllConnectDmsdpDeviceState(errorCode, state, connectFromGarnetor, device, -1);
    }

    /**
     * Returns -1 when the adapter or listener is missing, -2 without a device adapter, and
     * otherwise the SDK's result. Found and lost devices then arrive through discoverListener.
     */
    public final int startDiscover() {
        DmsdpAdapter adapter = dmsdpAdapter;
        if (adapter == null) {
            LogUtils.logInfo("handoff-DmsdpController", "startDiscover: mDmsdpAdapter null");
            return -1;
        }
        DiscoverListenerBase listener = discoverListener;
        if (listener == null) {
            LogUtils.logInfo("handoff-DmsdpController", "startDiscover: mDiscoverListener null");
            return -1;
        }
        int ret;
        synchronized (DmsdpAdapter.lock) {
            DeviceAdapter deviceAdapter = adapter.deviceAdapter;
            if (deviceAdapter == null) {
                ret = -2;
            } else {
                ret = deviceAdapter.startDiscover(listener);
            }
        }
        LogUtils.logInfo("handoff-DmsdpController", "Discovery connection for DFX startDiscovery result " + ret);
        return ret;
    }

    /**
     * Event 204 starts, 205 stops with the camera off, 206 stops with the camera on, and 201
     * delivers an updated handle. Other event ids are ignored.
     */
    private void handleDeviceServiceChange(int status, DMSDPDeviceService dmsdpDeviceService) {
        LogUtils.logInfo("handoff-DmsdpController", "deviceServiceChange: serviceId = "
                + dmsdpDeviceService.c + ", eventId = " + status);
        switch (status) {
            case 204:
                handleMediaServiceStart(status, dmsdpDeviceService);
                break;
            case 205:
                handleMediaServiceStop(dmsdpDeviceService, false);
                break;
            case 206:
                handleMediaServiceStop(dmsdpDeviceService, true);
                break;
            case 201:
                handleMediaServiceUpdate(dmsdpDeviceService);
                break;
            default:
                break;
        }
    }

    /**
     * Update events deliver service handles, which are stored by type for later switch calls; with
     * a null adapter nothing is stored. A camera update switches to the TV only on convergence
     * devices with state 1 and audio 1. Speaker and virtual modem updates clear their pending flag
     * only when the switch returns 0, so a later update can retry. A display handle is started
     * right away and not kept.
     */
    private void handleMediaServiceUpdate(DMSDPDeviceService dmsdpDeviceService) {
        LogUtils.logInfo("handoff-DmsdpController", "handleDeviceServiceChange EVENT_DEVICE_SERVICE_UPDATE");
        int serviceType = dmsdpDeviceService.d;
        LogUtils.logInfo("handoff-DmsdpController", "deviceServiceUpdate: serviceType is " + serviceType);
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "handleMediaServiceUpdate:DmsdpAdapter is null");
            return;
        }
        switch (serviceType) {
            case 1:
                LogUtils.logInfo("handoff-DmsdpController", "handleMediaServiceUpdate: camera service update");
                cameraService = dmsdpDeviceService;
                if (!ProjectionUtil.isConvergenceDevice(connectedDevice)) {
                    return;
                }
                int autoSwitchEnabledValue = 2;
                int currentAudioType = -1;
                if (context != null) {
                    autoSwitchEnabledValue = Settings.Global.getInt(context.getContentResolver(),
                            "video_camera_state", 2);
                    currentAudioType = Settings.Global.getInt(context.getContentResolver(),
                            "selected_audio", -1);
                }
                LogUtils.logInfo("handoff-DmsdpController", "handleMediaServiceUpdate: camera state: "
                        + autoSwitchEnabledValue + " current audio type: " + currentAudioType);
                if (autoSwitchEnabledValue == 1
                        && currentAudioType == 1) {
                    switchCameraToTv();
                    break;
                }
                break;
            case 2:
                micService = dmsdpDeviceService;
                break;
            case 4:
                speakerService = dmsdpDeviceService;
                if (pendingSpeakerSwitch && switchAudioToTv() == 0) {
                    pendingSpeakerSwitch = false;
                    break;
                }
                break;
            case 8:
                int ret = dmsdpAdapter.startDeviceService(dmsdpDeviceService, 0);
                LogUtils.logInfo("handoff-DmsdpController", "start DEVICE_SERVICE_TYPE_DISPLAY result is " + ret);
                break;
            case 256:
                virMicService = dmsdpDeviceService;
                if (pendingModemSwitch && switchVirModemAudioToTv() == 0) {
                    pendingModemSwitch = false;
                    break;
                }
                break;
            case 512:
                virSpeakerService = dmsdpDeviceService;
                if (pendingModemSwitch && switchVirModemAudioToTv() == 0) {
                    pendingModemSwitch = false;
                    break;
                }
                break;
            default:
                Log.w("handoff-DmsdpController", "deviceServiceUpdate: unknown serviceType " + serviceType);
                break;
        }
    }

    /**
     * Only the collaboration callback receives service changes.
     */
    private void notifyCbDeviceServiceChange(DMSDPDeviceService service, int status) {
        LogUtils.logInfo("handoff-DmsdpController", "notifyCbDeviceServiceChange");
        if (collaborationCallback != null) {
            collaborationCallback.onDeviceServiceChanged(service, status);
        }
    }

    /**
     * The connect event starts CollaborationService and the disconnect event stops it; nothing
     * happens without a context.
     */
    public final void setCollaborationServiceAlive(boolean started) {
        if (context == null) {
            LogUtils.logInfo("handoff-DmsdpController", "setCollaborationServiceAlive: context error");
            return;
        }
        Intent intent = new Intent(this.context, CollaborationService.class);
        if (started) {
            this.context.startService(intent);
        } else {
            this.context.stopService(intent);
        }
    }

    /**
     * Handles the connect (101), disconnect (102) and connect-failure (103) events; other ids are
     * ignored.
     */
    private void handleDeviceChange(int eventId, DMSDPDevice dmsdpDevice, Map<String, Object> eventDetailInfo) {
        LogUtils.logInfo("handoff-DmsdpController", "handleDeviceChange deviceId: "
                + handoff4.PadCommonUtils.maskMiddle(dmsdpDevice.a) + "deviceName: " + handoff4.PadCommonUtils.maskName(dmsdpDevice.c));
        switch (eventId) {
            case 101:
                LogUtils.logInfo("handoff-DmsdpController", "handleDeviceConnect");
                // With a null adapter this branch only logs, but the steps after the if chain
                // still start the collaboration service, the power kit and the app life state.
                if (dmsdpAdapter == null) {
                    Log.w("handoff-DmsdpController", "handleDeviceConnect: mDmsdpAdapter " +
                            "or dmsdpDevice is null");
                } else if (needCancelConnect) {
                    LogUtils.logInfo("handoff-DmsdpController", "handleDmsdpDeviceConnect: needCancelDmsdpConn");
                    disconnectDevice(dmsdpDevice);
                    needCancelConnect = false;
                } else {
                    LogUtils.logInfo("handoff-DmsdpController", "setConnectedDevice.");
                    String connectedId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
                    // The object stored by putDeviceToConnectMap is preferred over the event's
                    // object, while connectInfo is filled from the event's device.
                    if (connectMap.containsKey(connectedId)) {
                        connectedDevice = (DMSDPDevice) connectMap.get(connectedId);
                    } else {
                        connectedDevice = dmsdpDevice;
                    }
                    connectInfo = new ProjectionCommonDevice();
                    connectInfo.deviceType = 3;
                    connectInfo.deviceId = dmsdpDevice.a;
                    connectInfo.deviceName = dmsdpDevice.c;
                    connectInfo.connectedTime = System.currentTimeMillis();
                    // Convergence devices report connected (state 2) right after requesting
                    // services. Other devices report at once unless a speaker switch is pending;
                    // then waitingAudioStart holds the report until the speaker starts or its
                    // start fails.
                    if (ProjectionUtil.isConvergenceDevice(connectedDevice)) {
                        LogUtils.logInfo("handoff-DmsdpController", "convergence device request Service");
                        dmsdpAdapter.requestDeviceService(dmsdpDevice, 771);
                        reportAllManagerState(0, 2, dmsdpDevice);
                        ProjectionUtil.reportUsePrivateCinema("success");
                    } else {
                        dmsdpAdapter.requestDeviceService(dmsdpDevice, 783);
                        if (pendingSpeakerSwitch) {
                            waitingAudioStart = true;
                            LogUtils.logInfo("handoff-DmsdpController", "handleDmsdpDeviceConnect: waiting audio start.");
                        } else {
                            reportAllManagerState(0, 2, dmsdpDevice);
                            ProjectionUtil.reportUsePrivateCinema("success");
                        }
                    }
                }
                setCollaborationServiceAlive(true);
                PowerKitUtils powerKit = powerKitUtils;
                Log.i("handoff-ProjectPowerKitUtils", "start Power Kit");
                Handler powerKitHandler = powerKit.handler;
                if (powerKitHandler != null) {
                    // Message 1 starts the power kit. The disconnect event and binder death undo
                    // it with requestStop.
                    powerKitHandler.sendMessage(powerKitHandler.obtainMessage(1));
                } else {
                    Log.i("handoff-ProjectPowerKitUtils", "mPowerKitHandler is null");
                }
                AppLifeManager.getInstance().updateContextState(context, true);
                break;
            // Clears connection state and undoes what the connect event started: the collaboration
            // service, the camera settings observer, the power kit and the app life state.
            case 102:
                LogUtils.logInfo("handoff-DmsdpController", "handleDeviceDisConnect");
                setCollaborationServiceAlive(false);
                cleanupDevice(dmsdpDevice);
                if (context != null) {
                    context.getContentResolver().unregisterContentObserver(cameraStateObserver);
                }
                powerKitUtils.requestStop();
                AppLifeManager.getInstance().updateContextState(context, false);
                break;
            case 103:
                // When the connected device is a convergence device, failure events are ignored
                // entirely, including cleanup and reporting.
                if (ProjectionUtil.isConvergenceDevice(connectedDevice)) {
                    LogUtils.logInfo("handoff-DmsdpController", "not handle dmsdp device connect failed msg because the device is convergence");
                    return;
                }
                LogUtils.logInfo("handoff-DmsdpController", "handleDeviceConnectFailed");
                Context reportContext = this.context;
                LogUtils.logInfo("Handoff-ProjectionUtil", "reportConnectFail begin");
                if (reportContext == null) {
                    Log.e("Handoff-ProjectionUtil", "reportConnectFail, context is null");
                } else if (eventDetailInfo == null) {
                    Log.e("Handoff-ProjectionUtil", "reportConnectFail, eventDetailInfo is null");
                } else {
                    int errorCode;
                    int syratecCode;
                    // Values are parsed through String.valueOf, so numbers of any boxed type or
                    // numeric strings are accepted. The syratec code is read only for error -103.
                    // If that second parse fails, errorCode keeps its parsed value. For example,
                    // errorCode "-103" with syratecError "x" gives -103 and -1.
                    if (eventDetailInfo.get("errorCode") != null) {
                        errorCode = -1;
                        try {
                            errorCode = Integer.parseInt(String.valueOf(eventDetailInfo.get("errorCode")));
                            if (errorCode == -103 && eventDetailInfo.get("syratecError") != null) {
                                syratecCode = Integer.parseInt(String.valueOf(eventDetailInfo.get("syratecError")));
                            } else {
                                syratecCode = -1;
                            }
                        } catch (NumberFormatException e) {
                            Log.e("Handoff-ProjectionUtil", "reportConnectFail: Number format exception !");
                            syratecCode = -1;
                        }
                    } else {
                        syratecCode = -1;
                        errorCode = -1;
                    }
                    LogUtils.checkModuleLoggable("Handoff-ProjectionUtil");
                    try {
                        // Sends the failure, the parsed codes and the device type to HiViewEx as
                        // one JSON event.
                        HiViewEx.report(HiViewEx.byJson(990750083,
                                String.format(Locale.ROOT,
                                "{RESULT:%s,ERRORCODE:%d,SOFTBUSCODE:%d,DEVICE_TYPE:%s}", "fail",
                                Integer.valueOf(errorCode), Integer.valueOf(syratecCode), "tv_dv"))
                                .putAppInfo(reportContext));
                    } catch (NumberFormatException e) {
                        Log.e("Handoff-ProjectionUtil", "NumberFormatException.");
                    }
                }
                CollaborationUtils.setAudioProjectionMode(-1);
                if (!pendingSpeakerSwitch) {
                    ProjectionUtil.reportUsePrivateCinema("fail");
                }
                disconnecting = false;
                if (context != null) {
                    context.getContentResolver().unregisterContentObserver(cameraStateObserver);
                }
                removeDeviceFromConnectMap(dmsdpDevice.a);
                // This value is passed as the error argument, with state 0: 7004 by default, 7002
                // for a convergence error, and 0 when a cancel was requested.
                // reportAllManagerState then zeroes it unless connectFromGarnetor is set, so a
                // non-Garnetor failure with -104 still reports error 0.
                int state = 7004;
                if (isConvergenceError(eventDetailInfo)) {
                    state = 7002;
                }
                if (!needCancelConnect) {
                    String deviceId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
                    reportAllManagerState(state, 0, dmsdpDevice);
                    ProjectionUtil.unregisterDeviceStateCb(deviceId);
                } else {
                    LogUtils.logInfo("handoff-DmsdpController", "handleDmsdpConnectFailed: need cancel.");
                    needCancelConnect = false;
                    state = 0;
                    String deviceId = ProjectionUtil.getDeviceHashId(dmsdpDevice.a);
                    reportAllManagerState(state, 0, dmsdpDevice);
                    ProjectionUtil.unregisterDeviceStateCb(deviceId);
                }
                break;
            default:
                break;
        }
    }

    private void notifyCbDeviceChange(DMSDPDevice dmsdpDevice, int status, Map<String, Object> eventDetailInfo) {
        LogUtils.logInfo("handoff-DmsdpController", "notifyCbDeviceChange");
        if (extraCallback != null) {
            extraCallback.onDeviceChanged(dmsdpDevice, status, eventDetailInfo);
        }
        if (collaborationCallback != null) {
            collaborationCallback.onDeviceChanged(dmsdpDevice, status, eventDetailInfo);
        }
    }

    /**
     * Handles message 1 on handlerThread by registering deviceListener under DmsdpAdapter.lock.
     * Only a result of -1 suppresses the callback's onAdapterGet, so -2 from a missing device
     * adapter still reaches it. adapterReady becomes true whatever the registration returns.
     */
    public final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logInfo("handoff-DmsdpController", "handleMessage " + msg.what);
            if (msg.what == 1) {
                DmsdpAdapter adapter = DmsdpController.this.dmsdpAdapter;
                DeviceEventListener listener = deviceListener;
                int ret;
                synchronized (DmsdpAdapter.lock) {
                    DeviceAdapter deviceAdapter = adapter.deviceAdapter;
                    if (deviceAdapter == null) {
                        LogUtils.logError("a", "mDMSDPAdapter is null");
                        ret = -2;
                    } else {
                        ret = deviceAdapter.registerDeviceListener(4, listener);
                    }
                }
                if (ret != -1) {
                    DmsdpAdapter dmsdpAdapter = DmsdpController.this.dmsdpAdapter;
                    LogUtils.logInfo("handoff-DmsdpController", "notifyCbAdapterGet "
                            + (collaborationCallback == null));
                    if (collaborationCallback != null) {
                        collaborationCallback.onAdapterGet(dmsdpAdapter);
                    }
                }
                adapterReady = true;
            } else {
                LogUtils.logInfo("handoff-DmsdpController", "unknow msg type...");
            }
        }
    }

    /**
     * Replaces the previous callback; null removes it, and the null checks elsewhere then skip it.
     */
    public final void setCollaborationCallback(DmsdpCallback callback) {
        LogUtils.logInfo("handoff-DmsdpController", "setCollaborationCallback "
                + (callback == null));
        collaborationCallback = callback;
    }
}
