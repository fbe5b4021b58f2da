/*
 * Connects a target device for projection by one of two routes, the DMSDP controller or a cast
 * player service reached through VeldaLinManager2, and tears those connections down again.
 * connectDevice queries a profile service to choose the route, and event callbacks from both
 * routes update shared fields: the pending connectingDevice and its timestamp, connectState, and
 * the readiness flags. Each service records an init timestamp, and a caller waits up to 3000 ms
 * after it by re-posting itself to the handler every 200 ms before giving up. Callers get the
 * single instance through getInstance, and status results go out through ProjectionUtil
 * notifications and PairCallback entries in callbackList.
 */
package app.handoff9;

import android.content.Context;
import android.emcom.IConnectCallback;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import app.connection.ConnectionListener;
import app.handoff2.TextHelper;
import app.onehop.AppLifeManager;
import app.projection.device.OneHopDeviceStatus;
import app.projection.device.ProjectionCommonDevice;
import app.veldalin.ServiceListener;
import app.veldalin.VeldaLinManager2;
import async.ClientAgent;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.AidlHwPlayerManager;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.ServiceCharacteristicProfile;

import com.huawei.dmsdpsdk.DmsdpAdapter;
import handoff.projection.ProjectionUtil;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per-process projection state for one instance; every field is public and is also written
 * from the listeners built in the constructor.
 */
public final class ProjectionManager {
    /**
     * Guards iteration of callbackList in notifyDeviceStatusUpdate; getInstance locks on the class
     * object instead, so the two locks are independent.
     */
    public static final Object INSTANCE_LOCK = new Object();

    /**
     * Read once when the class loads and false when the property is absent; connectDevice
     * considers the DMSDP route only when this is true.
     */
    public static final boolean PC_MODE_ENABLED = SystemPropertiesEx.getBoolean("ro.config.hw_emui_wfd_pc_mode", false);

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference before
     * the constructor has finished.
     */
    public volatile static ProjectionManager instance;

    /**
     * Set true by defaultListener or by event 2010 with a subscribe-success type, set false by
     * event 3200, and copied from veldaLinUtils.initialized on each initAirSharingService call.
     */
    public boolean airSharingConnected;

    /**
     * Stamped only when an air-sharing init actually starts; the air-sharing connect and
     * disconnect paths retry until 3000 ms after this time.
     */
    public long airSharingInitTime;

    /**
     * Holds PairCallback entries (raw type, initial capacity 5), read only under INSTANCE_LOCK.
     */
    public ArrayList callbackList;

    /**
     * Non-null while a connect attempt is pending; connectDevice refuses a new attempt while it is
     * set, unless expireConnectingDevice drops it first.
     */
    public ProjectionCommonDevice connectingDevice;

    /**
     * Stamped by setConnectingDevice for non-null devices only; expireConnectingDevice compares it
     * against a 60000 ms limit.
     */
    public long connectingTime;

    /**
     * Values written here: 0 after a DMSDP disconnect, failure or binder death; 2 on DMSDP event
     * 101; 3 after a successful DMSDP disconnect. onBinderDied acts only when it equals 1.
     */
    public int connectState;

    /**
     * Counts consecutive -5 results in tryConnectWithDmsdp; it is capped at 2 and reset to 0 on
     * success or final failure.
     */
    public int retryCount;

    public ServiceListener defaultListener;

    /**
     * Installed as the shared DmsdpController's extraCallback in the constructor, so the
     * controller's device events arrive in onDeviceChanged and onBinderDied below.
     */
    public DmsdpCallback dmsdpEventListener;

    public DmsdpController dmsdpController;

    /**
     * Start of the DMSDP readiness window used by tryConnectWithDmsdp and tryDisconnectWithDmsdp.
     */
    public long dmsdpInitTime;

    /**
     * Registered for each target device by registerDeviceStateCallback; its disconnectDevice
     * triggers a DMSDP disconnect.
     */
    public IConnectCallback deviceStateCallback;

    public Context context;

    /**
     * Created with no Looper argument, so it is bound to the constructing thread's looper, and
     * every delayed retry runs there.
     */
    public Handler handler;

    public ClientAgent profileService;

    public long profileInitTime;

    /**
     * True only between ServiceConnectCallback onConnect and onDisconnect; connectDevice waits on
     * it before querying profiles.
     */
    public boolean profileServiceConnected;

    /**
     * Starts true so that the first initProfileService connects; onDisconnect sets it back to true
     * so that the next call reconnects.
     */
    public boolean profileConnectPending;

    public ConnectionListener profileServiceCallback;

    /**
     * Stays null until initAirSharingService runs with a non-null context, and the air-sharing
     * methods check for that.
     */
    public VeldaLinManager2 veldaLinUtils;

    /**
     * The listeners are built first because the controller setup and initAirSharingService below
     * install them. With a null context, dmsdpController stays null and both init calls only log,
     * so later connects fail their null checks.
     */
    public ProjectionManager(Context context) {
        this.defaultListener = new ServiceListener() {
            @Override
            public void onSubscribed() {
                LogUtils.logInfo("handoff-ProjectionManager", "airSharing service subscribed.");
                airSharingConnected = true;
            }
        };
        this.dmsdpEventListener = new DmsdpCallback() {
            @Override
            public final void onAdapterGet(DmsdpAdapter dmsdpAdapter) {
            }
            @Override
            public final void onDeviceChanged(DMSDPDevice dMSDPDevice, int eventId, Map<String, Object> map) {
                if (dMSDPDevice == null) {
                    Log.w("handoff-ProjectionManager", "deviceChange: dmsdpDevice is null, eventId is " + eventId);
                    return;
                }
                switch (eventId) {
                    // Connection established: the pending attempt is finished, so it is cleared
                    // and connectState becomes 2.
                    case 101:
                        LogUtils.logInfo("handoff-ProjectionManager", "DmsdpDevice connect");
                        setConnectingDevice(null);
                        connectState = 2;
                        return;
                    case 102:
                        LogUtils.logInfo("handoff-ProjectionManager", "DmsdpDevice disConnect");
                        connectState = 0;
                        setConnectingDevice(null);
                        // -1 resets the audio projection mode; the connect paths set 0 for air
                        // sharing and 1 for DMSDP.
                        CollaborationUtils.setAudioProjectionMode(-1);
                        // The VeldaLin button is reset only for devices that ProjectionUtil does
                        // not report as convergence devices.
                        if (!ProjectionUtil.isConvergenceDevice(dMSDPDevice)) {
                            ProjectionUtil.updateVeldaLinButtonState(context, false);
                            return;
                        }
                        return;
                    case 103:
                        // A failed DMSDP connect falls back to air sharing with the still-pending
                        // device, starting air-sharing init first if needed. A null controller
                        // counts as "no convergence error", so the fallback is taken. Only a
                        // convergence error reported by the controller just clears the pending
                        // device.
                        connectState = 0;
                        if (dmsdpController == null || !dmsdpController.isConvergenceError(map)) {
                            if (connectingDevice != null) {
                                if (!airSharingConnected) {
                                    initAirSharingService();
                                }
                                tryConnectWithAirSharing(connectingDevice);
                            }
                            return;
                        }
                        setConnectingDevice(null);
                        return;
                    case 108:
                    // These ids are only logged at debug level; state is left unchanged.
                    case 109:
                    case 123:
                        TextHelper.logDebugStringInt("handlePinViewEvent id is", eventId, "handoff-ProjectionManager");
                        return;
                    default:
                        Log.w("handoff-ProjectionManager", "deviceChange: unknown eventId = " + eventId);
                        return;
                }
            }
            @Override
            public final void onBinderDied() {
                // Reports binder death only while an attempt is pending and connectState is 1,
                // sending error 7004 with process state 0 for a device rebuilt from
                // connectingDevice.
                if (connectingDevice != null && connectState == 1) {
                    LogUtils.logInfo("handoff-ProjectionManager", "dmsdp binder died, report idle");
                    connectState = 0;
                    reportAllManagerState(7004, 0, buildDmsdpDevice(connectingDevice));
                }
            }

            @Override
            public final void onDeviceFound(DMSDPDevice dMSDPDevice) {
            }

            @Override
            public final void onDeviceLost(DMSDPDevice dMSDPDevice) {
            }

            @Override
            public final void onDeviceServiceChanged(DMSDPDeviceService dMSDPDeviceService, int i) {
            }
        };
        this.deviceStateCallback = new IConnectCallback.Stub() {
            // Builds a minimal device that carries only the id and an empty name. A stale attempt
            // is expired first, which may also ask the controller to disconnect it, and then the
            // DMSDP disconnect runs. The null-controller log does not stop the call, because
            // tryDisconnectWithDmsdp checks again.
            public final void disconnectDevice(String deviceId, String connectRole) {
                SinkLogHelper.appendAndLogEncoded(deviceId, TextHelper.startBuilder("ConnectCallback: disconnectDevice, deviceId: "), "handoff-ProjectionManager");
                if (dmsdpController == null) {
                    LogUtils.logInfo("handoff-ProjectionManager", "ConnectCallback: mDmsdpController is null");
                }
                ProjectionCommonDevice projectionCommonDevice = new ProjectionCommonDevice();
                projectionCommonDevice.deviceId = deviceId;
                projectionCommonDevice.deviceName = "";
                expireConnectingDevice();
                tryDisconnectWithDmsdp(projectionCommonDevice);
            }
        };
        // Must be true before initProfileService runs at the end of the constructor, otherwise no
        // connect would be issued.
        this.profileConnectPending = true;
        callbackList = new ArrayList(5);
        this.profileServiceCallback = new ConnectionListener() {
            @Override
            public final void onConnect() {
                LogUtils.logInfo("handoff-ProjectionManager", "ServiceConnectCallback: onConnect");
                // Lets a waiting connectDevice retry proceed to its profile queries.
                profileServiceConnected = true;
            }
            @Override
            public final void onDisconnect() {
                LogUtils.logInfo("handoff-ProjectionManager", "ServiceConnectCallback: onDisconnect");
                profileServiceConnected = false;
                // Marks the profile service for reconnection on the next initProfileService call.
                profileConnectPending = true;
            }
        };
        LogUtils.logInfo("handoff-ProjectionManager", "constructor in.");
        this.context = context;
        handler = new Handler();
        if (context == null) {
            Log.w("handoff-ProjectionManager", "initDmsdpcontroller mContext is null");
        } else {
            // The controller is a process-wide singleton, so assigning extraCallback routes all of
            // its extra events to this manager's listener.
            dmsdpController = DmsdpController.SingletonHolder.instance;
            DmsdpController dmsdpController = this.dmsdpController;
            dmsdpController.extraCallback = dmsdpEventListener;
            dmsdpController.initMsdpService(context);
			// Stamped whatever initMsdpService returns, unlike the try methods, which stamp only
			// on a true result.
			dmsdpInitTime = System.currentTimeMillis();
        }
        initAirSharingService();
        initProfileService();
    }

    /**
     * Static, taking the manager explicitly. Each branch first logs the id; apart from 2010, every
     * known id clears or changes the pending attempt.
     */
    public static void handleAirSharingEvent(ProjectionManager manager, int eventId, String eventType, Event event) {
        LogUtils.logInfo("handoff-ProjectionManager", "handleAirSharingEvent: eventID: " + eventId);
        switch (eventId) {
            case 2010:
                // Only a subscribe-success type marks the service as connected; other event types
                // with id 2010 change nothing.
                if (eventType.equals("EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS")) {
                    manager.airSharingConnected = true;
                }
                return;
            case 3200:
                // The service is lost: later connects re-run initAirSharingService because this
                // flag is false.
                manager.airSharingConnected = false;
                manager.setConnectingDevice(null);
                CollaborationUtils.setAudioProjectionMode(-1);
                return;
            case 3502: {
                // Reads the pending device before clearing it so that error 0 can name its id;
                // nothing is notified when no attempt is pending.
                ProjectionCommonDevice pendingDevice = manager.connectingDevice;
                if (pendingDevice != null) {
                    ProjectionUtil.notifyAllConnectPcAssistantError(0, pendingDevice.deviceId);
                }
                manager.setConnectingDevice(null);
                CollaborationUtils.setAudioProjectionMode(-1);
                ProjectionUtil.updateVeldaLinButtonState(manager.context, false);
                LogUtils.logInfo("handoff-ProjectionManager", "handleAirSharingEvent: NOTICE_DIALOG_CANCEL, cancel connecting state");
                return;
            }
            case 3003:
            // Connected through air sharing. castConnected stays false when the player client or
            // its manager is missing, when the service is not initialized, or when the remote call
            // throws. In each of those cases the VeldaLin button is set to true, just as when no
            // media cast is active.
            case 3100: {
                manager.setConnectingDevice(null);
                manager.reportConnectionStatusEvent(eventId, event);
                VeldaLinManager2 projectionUtils = manager.veldaLinUtils;
                if (projectionUtils != null) {
                    boolean castConnected = false;
                    PlayerClient playerClient = projectionUtils.playerClient;
                    if (playerClient != null) {
                        EProjectionMode mode = EProjectionMode.MEDIA_RESOURCE;
                        AidlHwPlayerManager playerManager = playerClient.playerManager;
                        if (playerManager != null && playerClient.serviceInitialized) {
                            PlayerClient.logger.debug("PlayerClient", "isCastConnected in");
                            try {
                                castConnected = playerManager.isCastConnected(mode);
                            } catch (RemoteException e) {
                                PlayerClient.logger.error("PlayerClient", "isCastConnected catch RemoteException");
                            }
                        } else {
                            PlayerClient.logger.warn("isCastConnected aidlHwPlayerManager is null or without service init");
                        }
                    }
                    if (!castConnected) {
                        ProjectionUtil.updateVeldaLinButtonState(manager.context, true);
                    }
                }
                AppLifeManager.getInstance().updateContextState(manager.context, true);
                return;
            }
            case 3004:
            // Audio mode is reset and the status is forwarded, but the button and context state
            // are left unchanged.
            case 3101:
                manager.setConnectingDevice(null);
                CollaborationUtils.setAudioProjectionMode(-1);
                manager.reportConnectionStatusEvent(eventId, event);
                return;
            case 3005:
            // A disconnect on the cast side also drops a DMSDP link when the controller's
            // connected device is a convergence device. Context state is then set to false, the
            // counterpart of the true set in the connected case.
            case 3102:
                manager.setConnectingDevice(null);
                if (ProjectionUtil.isConvergenceDevice(manager.dmsdpController.connectedDevice)) {
                    LogUtils.logInfo("handoff-ProjectionManager", "disconnectDvkitOfConvergentDevice");
                    manager.tryDisconnectWithDmsdp(manager.dmsdpController.getConnectedDeviceInfo());
                }
                CollaborationUtils.setAudioProjectionMode(-1);
                manager.reportConnectionStatusEvent(eventId, event);
                AppLifeManager.getInstance().updateContextState(manager.context, false);
                return;
            default:
                TextHelper.logDebugStringInt("handleAirSharingEvent: other eventID: ", eventId, "handoff-ProjectionManager");
                return;
        }
    }

    /**
     * Example: connectingTime 10000 and now 75000 gives 65000 > 60000, so the controller is told
     * to disconnect and the attempt is cleared; a difference of exactly 60000 is kept.
     */
    public final void expireConnectingDevice() {
        long time = System.currentTimeMillis();
        if (connectingDevice != null && time - connectingTime > 60000L) {
            if (dmsdpController != null) {
                dmsdpController.disconnectDevice(buildDmsdpDevice(connectingDevice));
            }
            setConnectingDevice(null);
        }
    }

    /**
     * Returns -1 only for a missing id or controller, or when the profile service times out. It
     * returns 0 when a retry is scheduled, when an attempt is already pending, when the device is
     * already connected, and when a route attempt starts, whatever that attempt's outcome.
     */
    public final int connectDevice(String deviceId, String jsonString) {
        int returnConnecting = 0;
        LogUtils.logInfo("handoff-ProjectionManager", "connectDevice in");
        ProjectionCommonDevice projectionCommonDevice = ProjectionUtil.parseProjectionDevice(deviceId);
        String finalDeviceId = projectionCommonDevice.deviceId;
        // Registered with the hashed id before any check, and again on each 200 ms retry of this
        // method.
        registerDeviceStateCallback(finalDeviceId);

        if (finalDeviceId == null || dmsdpController == null) {
            Log.w("handoff-ProjectionManager", "connectDevice: deviceId or dmsdpcontroller is null, Controller:" + dmsdpController);
            return -1;
        }
        String deviceHashId = ProjectionUtil.getDeviceHashId(finalDeviceId);
        ProjectionCommonDevice connectedDevice = dmsdpController.getConnectedDeviceInfo();
        // A device counts as already connected when the controller's connected id equals either
        // the raw id or its hash.
        if (connectedDevice == null || !(connectedDevice.deviceId.equals(finalDeviceId) || connectedDevice.deviceId.equals(deviceHashId))) {
            // Expires a stale attempt first, so one older than 60 s does not block this new
            // connect.
            expireConnectingDevice();
            if (connectingDevice != null) {
                Log.w("handoff-ProjectionManager", "connectDevice: device is Connecting");
            } else {
                initProfileService();
                // Example: profileInitTime 1000 and now 2500 gives a difference of 1500, so this
                // method is re-posted after 200 ms; at 4100 the difference is 3100, which gives
                // error 7004 and a return of -1.
                if (!profileServiceConnected && !isServiceInitTimeEnough(profileInitTime)) {
                    LogUtils.logInfo("handoff-ProjectionManager", "connectDevice: mIsProfileService is not Connected wait retry...");
                    handler.postDelayed(() -> connectDevice(deviceId, jsonString), 200L);
                } else if (!profileServiceConnected) {
                    LogUtils.logInfo("handoff-ProjectionManager", "connectDevice: ProfileService connect timeout");
                    ProjectionUtil.notifyAllConnectPcAssistantError(7004, projectionCommonDevice.deviceId);
                    returnConnecting = -1;
                } else {
                    boolean isDmsdpDevice = false;
                    // Both conditions must hold; otherwise isDmsdpDevice stays false and the
                    // air-sharing route is used.
                    if (ProjectionUtil.isHwPcExplorerExit(context) && PC_MODE_ENABLED) {
                        LogUtils.logInfo("handoff-ProjectionManager", "isDmsdpDevice in");
                        // The same trust-domain list and Bundle serve both profile queries.
                        ArrayList list = new ArrayList();
                        list.add("default_trust_domain");
                        list.add("p2p_trust_domain");
						Bundle bundle = new Bundle();
                        ServiceCharacteristicProfile dmsdpService = this.profileService.getServiceProfile(finalDeviceId, "dvDmsdpService", list, bundle);
                        ServiceCharacteristicProfile machineProfile = this.profileService.getServiceProfile(finalDeviceId, "system", list, bundle);
                        int i = 0;
                        if (dmsdpService == null) {
                            Log.w("handoff-ProjectionManager", "isDmsdpDevice : serviceProfile is null");
                        } else if (machineProfile == null) {
                            Log.w("handoff-ProjectionManager", "isDmsdpDevice : systemProfile is null");
                        } else {
                            // All three values must be present, with the sink value an Integer and
                            // the status a Boolean; any other case leaves the flag at 0.
                            Object systemVersion = machineProfile.getCharacteristics().get("harmonyVersion");
                            Object supportSinkService = dmsdpService.getCharacteristics().get("supportSinkService");
                            Object supportSinkServiceStatus = dmsdpService.getCharacteristics().get("status");
                            if (systemVersion == null) {
                                Log.w("handoff-ProjectionManager", "isDmsdpDevice: get harmonyVersion is null");
                            } else if (supportSinkService == null) {
                                Log.w("handoff-ProjectionManager", "isDmsdpDevice: get supportSinkService is null");
                            } else if (!(supportSinkService instanceof Integer) || !(supportSinkServiceStatus instanceof Boolean)) {
                                LogUtils.logInfo("handoff-ProjectionManager", "isDmsdpDevice: supportSinkService not integer or status not boolean");
                            } else {
                                int numValue = (Integer) supportSinkService;
                                boolean boolValue = (Boolean) supportSinkServiceStatus;
                                LogUtils.logInfo("handoff-ProjectionManager", "isDmsdpDevice: supportSinkService value is " + numValue + " status is " + boolValue);
                                // Only the exact value 15 together with a true status selects
                                // DMSDP; for example, 15 with false goes to air sharing.
                                if (numValue == 15 && boolValue) {
                                    i = 1;
                                }
                            }
                        }
                        isDmsdpDevice = i != 0;
                    }
                    if (isDmsdpDevice) {
                        tryConnectWithDmsdp(projectionCommonDevice);
                    } else {
                        if (!airSharingConnected) {
                            initAirSharingService();
                        }

                        tryConnectWithAirSharing(projectionCommonDevice);
                        // The device-state callback registered at the start of this method is
                        // removed again for the air-sharing route.
                        ProjectionUtil.unregisterDeviceStateCb(deviceHashId);
                    }
                }
            }
        } else {
            Log.w("handoff-ProjectionManager", "connectDevice: device is Connected");
            // Reports process state 2 with error 0 for the parsed device instead of connecting
            // again.
            reportAllManagerState(0, 2, buildDmsdpDevice(projectionCommonDevice));
        }
        return returnConnecting;
    }

    /**
     * Each call returns a new DMSDPDevice built from the common device's id and name, with type 3
     * and two fixed property values.
     */
    public final DMSDPDevice buildDmsdpDevice(ProjectionCommonDevice projectionCommonDevice) {
        DMSDPDevice dMSDPDevice = new DMSDPDevice(projectionCommonDevice.deviceId, 3);
        dMSDPDevice.c = projectionCommonDevice.deviceName;
        dMSDPDevice.a(1013, 0);
        dMSDPDevice.a(1035, 1);
        return dMSDPDevice;
    }

    /**
     * The context is used only by the call that creates the instance; later arguments are ignored.
     */
    public static ProjectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProjectionManager.class) {
                if (instance == null) {
                    instance = new ProjectionManager(context);
                }
            }
        }
        return instance;
    }

    public final void reportConnectionStatusEvent(int eventId, Event event) {
        // Events of any other type, including null, are dropped without notifying anyone.
        if (event instanceof ConnectionStatusEvent) {
            ConnectionStatusEvent statusEvent = (ConnectionStatusEvent) event;
            ProjectionDevice projectionDevice = statusEvent.projectionDevice;
            ProjectionCommonDevice projectionCommonDevice = new ProjectionCommonDevice();
            projectionCommonDevice.deviceType = projectionDevice.deviceType;
            projectionCommonDevice.deviceModel = projectionDevice.deviceModel;
            projectionCommonDevice.deviceId = projectionDevice.deviceId;
            projectionCommonDevice.deviceName = projectionDevice.deviceName;
            projectionCommonDevice.extraInfo = projectionDevice.extraInfo;
            OneHopDeviceStatus oneHopDeviceStatus = new OneHopDeviceStatus();
            oneHopDeviceStatus.eventId = eventId;
            // The message is "ExceptionReason:" followed by the event's exception reason.
            oneHopDeviceStatus.eventMessage = TextHelper.startBuilder("ExceptionReason:").append(statusEvent.exceptionReason).toString();
            notifyDeviceStatusUpdate(projectionCommonDevice, oneHopDeviceStatus);
        }
    }

    /**
     * Each call reinstalls the listener and a new CallbackImpl on the shared VeldaLinManager2.
     * airSharingConnected reflects initialized as read before init runs.
     */
    public final void initAirSharingService() {
        if (context == null) {
            Log.w("handoff-ProjectionManager", "initAirSharingService mContext is null");
        } else {
            LogUtils.logInfo("handoff-ProjectionManager", "initAirSharingService in.");
            veldaLinUtils = VeldaLinManager2.getInstance();
            veldaLinUtils.serviceListener = defaultListener;
            veldaLinUtils.callback = new CallbackImpl(this);
            airSharingConnected = veldaLinUtils.initialized;
            boolean initStarted = veldaLinUtils.init(context);
            // The timestamp moves only when init had not completed before and init reports that it
            // started.
            if (!airSharingConnected && initStarted) {
                LogUtils.logInfo("handoff-ProjectionManager", "airSharingService init start.");
                airSharingInitTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Creates the ClientAgent at most once and connects it only while profileConnectPending is
     * set, so repeated calls are cheap.
     */
    public final void initProfileService() {
        if (context == null) {
            Log.w("handoff-ProjectionManager", "initProfileService mContext is null");
            return;
        }
        if (profileService == null) {
			profileService = new ClientAgent(context);
        }
        if (profileConnectPending) {
            LogUtils.logInfo("handoff-ProjectionManager", "Connecting ProfileService.");
            profileService.connect(profileServiceCallback);
            // The flag is cleared and the time is stamped right after connect, so the 3000 ms wait
            // in connectDevice starts here.
            profileConnectPending = false;
			profileInitTime = System.currentTimeMillis();
        }
    }

    /**
     * Strictly greater than 3000 ms: a start of 5000 is enough at 8001 but not at 8000, and a
     * start of 0 is always enough.
     */
    public final boolean isServiceInitTimeEnough(long startTime) {
        LogUtils.logInfo("handoff-ProjectionManager", "serviceInitTimeEnough: start time: " + startTime);
        long timeDiff = System.currentTimeMillis() - startTime;
        LogUtils.logInfo("handoff-ProjectionManager", "serviceInitTimeEnough: time diff: " + timeDiff);
        return timeDiff > 3000;
    }

    public final void notifyDeviceStatusUpdate(ProjectionCommonDevice projectionCommonDevice, OneHopDeviceStatus oneHopDeviceStatus) {
        // Each PairCallback receives the device and status as JSON strings, while INSTANCE_LOCK is
        // held.
        synchronized (INSTANCE_LOCK) {
            if (callbackList == null) {
                Log.w("handoff-ProjectionManager", "notifyDeviceStatusUpdate: mCallbackList is null");
                return;
            }
            Iterator it = callbackList.iterator();
            while (it.hasNext()) {
                ((PairCallback) it.next()).onPairResult(projectionCommonDevice.toJsonString(), oneHopDeviceStatus.toJsonString());
            }
        }
    }

    public final void registerDeviceStateCallback(String str) {
        // The callback is keyed by the hashed id, not the raw one; the registration result is only
        // logged.
        String deviceId = ProjectionUtil.getDeviceHashId(str);
        int registerConnectManagerCb = ProjectionUtil.registerDeviceConnectManagerCb(deviceId, deviceStateCallback);
        TextHelper.logDebugStringInt("registerDeviceStateManagerCb DMSDP_SERVICE_TYPE ", registerConnectManagerCb, "handoff-ProjectionManager");
    }

    public final void reportAllManagerState(int errorCode, int processState, DMSDPDevice dMSDPDevice) {
        // Without a controller nothing is reported; otherwise the state is forwarded with false
        // and -1 as fixed extra arguments.
        if (dmsdpController == null) {
            Log.w("handoff-ProjectionManager", "reportAllManagerState:mDmsdpController is null");
            return;
        }
        TextHelper.logDebugStringInt("reportAllManagerState: state ", processState, "handoff-ProjectionManager");
        ProjectionUtil.notifyAllConnectDmsdpDeviceState(errorCode, processState, false, dMSDPDevice, -1);
    }

    public final void setConnectingDevice(ProjectionCommonDevice projectionCommonDevice) {
        LogUtils.logInfo("handoff-ProjectionManager", "setConnectingDevice: ".concat(String.valueOf(projectionCommonDevice)));
        // Clearing keeps the old timestamp, because expiry checks for a non-null device before it
        // reads the time.
        if (projectionCommonDevice != null) {
            connectingTime = System.currentTimeMillis();
        }
        connectingDevice = projectionCommonDevice;
    }

    /**
     * There are three outcomes: connect now if the service is subscribed, fail with 7004 once 3000
     * ms have passed since init, or re-post after 200 ms.
     */
    public final void tryConnectWithAirSharing(ProjectionCommonDevice projectionCommonDevice) {
        int i;
        if (projectionCommonDevice == null) {
            Log.w("handoff-ProjectionManager", "tryConnectWithAirSharing: device is null");
        } else if (veldaLinUtils == null) {
            Log.w("handoff-ProjectionManager", "tryConnectWithAirSharing: mVeldaLinUtils is null");
            ProjectionUtil.notifyAllConnectPcAssistantError(7004, projectionCommonDevice.deviceId);
            setConnectingDevice(null);
        } else if (airSharingConnected || isServiceInitTimeEnough(airSharingInitTime)) {
            if (airSharingConnected) {
                ProjectionDevice projectionDevice = new ProjectionDevice(projectionCommonDevice.deviceName, projectionCommonDevice.deviceId, projectionCommonDevice.deviceType, projectionCommonDevice.deviceModel, projectionCommonDevice.extraInfo);
                try {
                    // deviceSubType is parsed as hexadecimal, so "1A" gives 26. A result of 0
                    // keeps the ProjectionDevice default, and a null or non-hex value throws
                    // NumberFormatException, which is logged.
                    i = Integer.valueOf(projectionCommonDevice.deviceSubType, 16);
                    if (i != 0) {
                        projectionDevice.deviceSubtype = i;
                    }
                } catch (NumberFormatException e) {
                    Log.e("handoff-ProjectionManager", "tryConnectWithAirSharing: deviceSubtype error");
                }
                // Audio mode 0 and force-use are set before the connect call, whether or not that
                // call succeeds.
                CollaborationUtils.setAudioProjectionMode(0);
                CollaborationUtils.setAudioForceUse(CollaborationUtils.getProjectionUsageMode(), CollaborationUtils.getAudioForceNone());
                // A connect request that is accepted records the pending device, which stamps
                // connectingTime for the 60 s expiry; a rejected one reports 7004.
                if (veldaLinUtils.connectDevice(projectionDevice, "")) {
                    LogUtils.logInfo("handoff-ProjectionManager", "tryConnectWithAirSharing: device connecting.");
                    setConnectingDevice(projectionCommonDevice);
                    return;
                } else {
                    Log.w("handoff-ProjectionManager", "tryConnectWithAirSharing: connect failed.");
                    setConnectingDevice(null);
                    ProjectionUtil.notifyAllConnectPcAssistantError(7004, projectionCommonDevice.deviceId);
                    return;
                }
            }
            // Reached only when the service is still unsubscribed after its 3000 ms window.
            Log.w("handoff-ProjectionManager", "AirSharingService not init, retry more than max times");
            setConnectingDevice(null);
            ProjectionUtil.notifyAllConnectPcAssistantError(7004, projectionCommonDevice.deviceId);
        } else {
            LogUtils.logInfo("handoff-ProjectionManager", "AirSharingService not init, retry");
            // The log marks this as a retry, posted as a DiscoveryTask with code 4 after 200 ms.
            handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 4), 200L);
        }
    }

    /**
     * Re-runs controller init on each call; the connect proceeds once the adapter is ready, falls
     * back to air sharing after 3000 ms, and otherwise re-posts itself.
     */
    public final void tryConnectWithDmsdp(ProjectionCommonDevice projectionCommonDevice) {
        LogUtils.logInfo("handoff-ProjectionManager", "tryConnectWithDmsdp in");
        if (projectionCommonDevice == null || dmsdpController == null) {
            Log.w("handoff-ProjectionManager", "tryConnectWithDmsdp: device or dmsdpcontroller is null, Controller:" + dmsdpController);
            setConnectingDevice(null);
            return;
        }
		// dmsdpInitTime is refreshed only when initMsdpService returns true, which extends the
		// readiness window.
		if (dmsdpController.initMsdpService(context)) {
            dmsdpInitTime = System.currentTimeMillis();
        }
        if (dmsdpController.adapterReady || isServiceInitTimeEnough(dmsdpInitTime)) {
            if (dmsdpController.adapterReady) {
                String deviceId = projectionCommonDevice.deviceId;
                DMSDPDevice buildDmsdpDevice = buildDmsdpDevice(projectionCommonDevice);
                // The device goes into the controller's connect map, and the headset state and
                // audio mode 1 are set before the connect call.
                dmsdpController.putDeviceToConnectMap(buildDmsdpDevice);
                dmsdpController.updateHeadsetState();
                CollaborationUtils.setAudioProjectionMode(1);
                CollaborationUtils.setAudioForceUse(CollaborationUtils.getProjectionUsageMode(), CollaborationUtils.getAudioForceNone());
                // Result 0 counts as connecting; -2 re-initializes the adapter and re-posts after
                // 200 ms. -5 retries after 500 ms at most twice: retryCount goes 0 to 1, then 1 to
                // 2, and a third -5 fails with 7004. Any other result fails at once; the failure
                // paths leave connectingDevice untouched.
                int connectResult = dmsdpController.connectDevice(buildDmsdpDevice, true);
                if (connectResult != 0) {
                    if (connectResult == -2) {
                        Log.w("handoff-ProjectionManager", "connect ret is -2, retryInit and connect");
                        dmsdpController.reInitDmsdpAdapter(context);
                        handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 2), 200L);
                        return;
                    } else if (connectResult == -5 && retryCount < 2) {
                        retryCount++;
                        TextHelper.logWarnBuilderInt(TextHelper.startBuilder("connect ret is -5, retry times: "), retryCount, "handoff-ProjectionManager");
                        handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 1), 500L);
                        return;
                    } else {
                        retryCount = 0;
                        Log.w("handoff-ProjectionManager", "tryConnectWithDmsdp: device connect failed.");
                        ProjectionUtil.notifyAllConnectPcAssistantError(7004, deviceId);
                        return;
                    }
                }
                LogUtils.logInfo("handoff-ProjectionManager", "tryConnectWithDmsdp: device connecting.");
                setConnectingDevice(projectionCommonDevice);
                retryCount = 0;
                // Process state 1 is reported with the same device object that was passed to the
                // controller.
                reportAllManagerState(0, 1, buildDmsdpDevice);
                return;
            }
            Log.w("handoff-ProjectionManager", "tryConnectWithDmsdp DmsdpAdapter not get, retry more than max times, try AirSharing");
            // After 3000 ms without an adapter, the air-sharing route is tried instead of
            // reporting failure.
            tryConnectWithAirSharing(projectionCommonDevice);
            return;
        }
        LogUtils.logInfo("handoff-ProjectionManager", "tryConnectWithDmsdp DmsdpAdapter not get");
        handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 2), 200L);
    }

    /**
     * When subscribed, it clears the pending attempt and disconnects; otherwise it re-posts with
     * code 3 within the 3000 ms window and reports 7101 after it.
     */
    public final void tryDisconnectWithAirSharing(ProjectionCommonDevice projectionCommonDevice) {
        if (veldaLinUtils == null) {
            Log.w("handoff-ProjectionManager", "disconnect: mVeldaLinUtils is null");
        } else if (airSharingConnected) {
            setConnectingDevice(null);
            veldaLinUtils.disconnectDevice();
            LogUtils.logInfo("handoff-ProjectionManager", "mPlayerClient disconnectDevice");
        } else if (!isServiceInitTimeEnough(airSharingInitTime)) {
            LogUtils.logInfo("handoff-ProjectionManager", "tryDisconnectWithAirSharing: retry");
            handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 3), 200L);
            return;
        } else {
            LogUtils.logInfo("handoff-ProjectionManager", "tryDisconnectWithAirSharing: retry times more than max times");
            ProjectionUtil.notifyAllConnectPcAssistantError(7101, projectionCommonDevice.deviceId);
            return;
        }
    }

    /**
     * Returns at once on a null device or controller. It disconnects only the controller's current
     * device, and only when its hashed id matches the requested one; a mismatch reports 7101.
     */
    public final void tryDisconnectWithDmsdp(ProjectionCommonDevice projectionCommonDevice) {
        if (projectionCommonDevice == null || dmsdpController == null) {
            Log.w("handoff-ProjectionManager", "tryDisconnectWithDmsdp: dmsdpcontroller or device is null");
            return;
        }
        LogUtils.logInfo("handoff-ProjectionManager", "tryDisconnectWithDmsdp in");
        // Refreshes the readiness window, as tryConnectWithDmsdp does, before it checks
        // adapterReady.
        if (dmsdpController.initMsdpService(context)) {
            dmsdpInitTime = System.currentTimeMillis();
        }
        if (dmsdpController.adapterReady || isServiceInitTimeEnough(dmsdpInitTime)) {
            if (dmsdpController.adapterReady) {
                String deviceHashId = ProjectionUtil.getDeviceHashId(projectionCommonDevice.deviceId);
                DMSDPDevice dMSDPDevice = dmsdpController.connectedDevice;
                if (dMSDPDevice != null && ProjectionUtil.getDeviceHashId(dMSDPDevice.a).equals(deviceHashId)) {
                    DmsdpController controller = dmsdpController;
                    if (controller == null) {
                        Log.w("handoff-ProjectionManager", "doDisconnect: mDmsdpController is null");
                    } else if (controller.disconnectDevice(dMSDPDevice) == 0) {
                        LogUtils.logInfo("handoff-ProjectionManager", "doDisconnect: success");
                        // connectState 3 and process state 3 are set together after the controller
                        // accepts the disconnect.
                        connectState = 3;
                        reportAllManagerState(0, 3, dMSDPDevice);
                    } else {
                        LogUtils.logInfo("handoff-ProjectionManager", "doDisconnect: failed.");
                        reportAllManagerState(7101, 0, dMSDPDevice);
                    }
                } else {
                    LogUtils.logInfo("handoff-ProjectionManager", "disconnectDevice connectedDevice id not equal");
                    // The report names the requested device, rebuilt from its id and name, not the
                    // one actually connected.
                    reportAllManagerState(7101, 0, buildDmsdpDevice(projectionCommonDevice));
                }
                return;
            }
            Log.w("handoff-ProjectionManager", "DmsdpAdapter not get, retry more than max times");
            ProjectionUtil.notifyAllConnectPcAssistantError(7101, projectionCommonDevice.deviceId);
        } else {
            Log.w("handoff-ProjectionManager", "DmsdpAdapter not get, retry");
            // The log marks this as a retry, posted as a DiscoveryTask with code 0 after 200 ms.
            handler.postDelayed(new DiscoveryTask(this, projectionCommonDevice, 0), 200L);
        }
    }


    /**
     * Hands the cast player's events from VeldaLinManager2 back to this manager.
     */
    public static final class CallbackImpl implements handoff.ProjectionCallback {
        /**
         * Back-reference set once in the constructor; initAirSharingService installs a new
         * instance on each call.
         */
        public final ProjectionManager manager;

        public CallbackImpl(ProjectionManager manager) {
            this.manager = manager;
        }
    }
}
