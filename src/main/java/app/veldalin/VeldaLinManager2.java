/*
 * Manages a link to a remote cast player service through a PlayerClient. init binds the client and
 * registers a listener, connectDevice and disconnectDevice make remote calls, and
 * releasePlayerManager drops the client. Events from the service arrive through
 * ProjectionEventListener, are wrapped in Message objects and routed by their what code through
 * the static eventHandlers table. They are then forwarded to the ProjectionCallback when one is
 * set. UtilsHandler routes Handler messages through the same table, and one shared instance is
 * reached through getInstance.
 */
package app.veldalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.airsharing.client.AidlHwPlayerManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiConsumer;

import app.projection.device.OneHopDeviceStatus;
import app.projection.device.ProjectionCommonDevice;
import handoff8.MessageHandler;
import handoff.ProjectionCallback;
import app.handoff9.ProjectionManager;
import app.handoff9.ProjectionManager.CallbackImpl;
import app.handoff2.TextHelper;
import listener.ProjectionListener;
import com.huawei.android.airsharing.client.SdkInfo;
import util.CommUtils;
import util.LogUtils;

public final class VeldaLinManager2 {
    /**
     * Monitor used only by getInstance so that two threads cannot both create the shared instance.
     */
    public static final Object LOCK = new Object();
    /**
     * Maps a Message.what code to the handler that runs for it; codes missing from this table are
     * logged and dropped by both dispatch paths.
     */
    public static final HashMap<Integer, BiConsumer<VeldaLinManager2, Message>> eventHandlers = new HashMap<>();
    public static final String TAG = TextHelper.appendSimpleName(VeldaLinManager2.class,
            TextHelper.startBuilder("VeldaLin:"));
    /**
     * Volatile so the double-checked read in getInstance never sees a partly constructed object.
     */
    public static volatile VeldaLinManager2 instance = null;
    public ServiceListener serviceListener;
    public WirelessListener projectionInterface;
    /**
     * Null until init runs and again after releasePlayerManager; connectDevice and
     * disconnectDevice test it before any remote call.
     */
    public PlayerClient playerClient;
    /**
     * Lets init return early without calling PlayerClient.init a second time; setServiceListener
     * reads it to decide whether to notify at once.
     */
    public boolean initialized = false;
    public boolean ready = false;
    /**
     * Must be a ProjectionManager.CallbackImpl when set, because the listener casts it to reach
     * its manager.
     */
    public ProjectionCallback callback;

    static {
        // Filled once at class load; id 1 is the code ProjectionEventListener.onEventHandle gives
        // to wrapped Event objects.
        eventHandlers.put(3001, MessageHandler.handleDeviceAdd);
        eventHandlers.put(3002, MessageHandler.handleDeviceRemove);
        eventHandlers.put(3003, MessageHandler.handleConnectSuccess);
        eventHandlers.put(3004, MessageHandler.handleConnectFail);
        eventHandlers.put(3006, MessageHandler.handleScanFinish);
        eventHandlers.put(3005, MessageHandler.handleDisconnectSuccess);
        eventHandlers.put(2010, ListenerDispatcher.PLAYER_START);
        eventHandlers.put(3200, ListenerDispatcher.SERVICE_DIED);
        eventHandlers.put(3501, ListenerDispatcher.RELEASE);
        eventHandlers.put(3503, ListenerDispatcher.CLEANUP);
        eventHandlers.put(1, MessageHandler.dispatchEvent);
    }

    /**
     * Builds a Handler with no Looper argument, so the first getInstance call must run on a thread
     * that has a Looper.
     */
    public VeldaLinManager2() {
        new UtilsHandler(this);
    }

    /**
     * Only acts when the stored flag is still false: it persists true and calls onDisconnected, so
     * later calls do nothing beyond logging.
     */
    public static void handlePrivacyStateAgreed(VeldaLinManager2 manager) {
        Objects.requireNonNull(manager);
        LogUtils.logInfo(TAG, "Enter handlePrivacyStateAgreed.");
        if (manager.projectionInterface == null) {
            Log.e(TAG, "VeldaLinInterface is null when handle privacy state agreed.");
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE; the flag defaults to false when it was never written.
        if (!OneHopApplication.themeContext.getSharedPreferences("PrivacyState", 0)
                .getBoolean("PrivacyStateAgreed", false)) {
            SharedPreferences.Editor edit =
                    OneHopApplication.themeContext.getSharedPreferences("PrivacyState", 0).edit();
            edit.putBoolean("PrivacyStateAgreed", true);
            edit.apply();
            // Runs right after apply(), which writes to disk asynchronously, so the in-memory
            // value is already true when the listener reacts.
            manager.projectionInterface.onDisconnected();
        }
    }

    /**
     * The looked-up handler receives the shared instance from getInstance, not the manager
     * argument, which is only checked for null.
     */
    public static void dispatchMessage(VeldaLinManager2 manager, Message message) {
        Objects.requireNonNull(manager);
        if (!eventHandlers.containsKey(message.what)) {
            Log.w(TAG, "Handle event msg, invalid msg what.");
            return;
        }
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Handle event msg: "), message.what, TAG);
        eventHandlers.get(message.what).accept(getInstance(), message);
    }

    /**
     * The cast player service went away: its client is dropped, so the next init binds it again.
     */
    public static void releasePlayerManager(VeldaLinManager2 manager) {
        LogUtils.logInfo(TAG, "release player manager.");
        manager.playerClient = null;
        manager.initialized = false;
        manager.ready = false;
    }

    /**
     * Returns true only when the package manager finds the package; a null context or an empty
     * name returns false before any lookup.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "context or packageName is null");
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkAppInstalled getPackageInfo NameNotFoundException");
        }
        return isInstalled;
    }

    /**
     * Double-checked locking: the unsynchronised test skips the lock once the instance exists, and
     * the second test stops a thread that waited on LOCK from creating another one.
     */
    public static VeldaLinManager2 getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new VeldaLinManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the service to encode the device id together with a config built from extendInfo, swaps
     * the encoded id into the device when one comes back, then requests a mirror-mode connection.
     * Returns false when there is no client, no usable service, no device in the connect info or a
     * RemoteException; otherwise returns the service's answer.
     */
    public final boolean connectDevice(ProjectionDevice projectionDevice, String extendInfo) {
        LogUtils.logInfo(TAG, "Connect device.");
        if (this.playerClient == null) {
            return false;
        }
        String deviceId = projectionDevice.d;
        LogUtils.logInfo(TAG, "Get device anonymous id.");
        String encodedId = "";
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty("com.huawei.pcassistant")) {
            // Mode 3 is kept when extendInfo is empty; it becomes 2 when a hex payload decodes to
            // text, and 1 otherwise.
            int mode = 3;
            String extend;
            if (!TextUtils.isEmpty(extendInfo)) {
                StringBuilder builder = new StringBuilder("");
                // The extend info may carry a hex-encoded payload after the marker.
                if (extendInfo.contains("265C1A3D6570")) {
                    String[] parts = extendInfo.split("265C1A3D6570");
                    // The payload is accepted only when the marker splits the text into exactly
                    // two parts and everything before it is zeros; for example "00" + marker +
                    // "4142" passes, while "01" + marker + "4142" leaves the builder empty.
                    if (parts.length == 2 && parts[0].replaceAll("0", "").isEmpty()) {
                        String hex = parts[1];
                        String decoded;
                        if (hex == null) {
                            decoded = null;
                        } else {
                            char[] chars = hex.toCharArray();
                            // Two hex digits make one byte, so an odd trailing digit is dropped:
                            // "414" yields a single byte.
                            int length = hex.length() / 2;
                            byte[] bytes = new byte[length];
                            for (int index = 0; index < length; index++) {
                                int pos = index * 2;
                                // Upper-case digits only; each pair gives high nibble times 16
                                // plus low nibble, so "41" becomes 4*16+1 = 65.
                                int high = "0123456789ABCDEF".indexOf(chars[pos]) * 16;
                                bytes[index] = CommUtils.intToByte("0123456789ABCDEF".indexOf(chars[pos + 1]) + high & 0xff);
                            }
                            decoded = new String(bytes, StandardCharsets.UTF_8);
                        }
                        builder.append(decoded);
                    }
                }
                // A blank or missing payload leaves this empty, so the raw extendInfo is sent with
                // mode 1 instead.
                extend = builder.toString().trim();
                if (!TextUtils.isEmpty(extend)) {
                    mode = 2;
                } else {
                    mode = 1;
                    extend = extendInfo;
                }
            } else {
                extend = extendInfo;
            }
            PlayerClient playerClient = this.playerClient;
            if (playerClient != null) {
                ConfigInfo configInfo = new ConfigInfo(48, deviceId, mode, extend, "com.huawei.pcassistant");
                AidlHwPlayerManager aidlHwPlayerManager = playerClient.playerManager;
                // Encoding needs a bound and initialised service; otherwise encodedId stays empty
                // and the device keeps its original id.
                if (aidlHwPlayerManager != null && playerClient.serviceInitialized) {
                    PlayerClient.logger.debug("PlayerClient", "setConfigInfo in");
                    try {
                        encodedId = aidlHwPlayerManager.encodeConfig(configInfo);
                    } catch (RemoteException e) {
                        PlayerClient.logger.error("PlayerClient", "setExtendInfo catch RemoteException");
                    }
                } else {
                    PlayerClient.logger.warn("setConfigInfo aidlHwPlayerManager is null or without service init");
                }
            }
        } else {
            Log.e(TAG, "Get device anonymous id input param invalid.");
        }
        // This changes the caller's ProjectionDevice in place, so the caller sees the encoded id
        // after the call.
        if (!TextUtils.isEmpty(encodedId)) {
            projectionDevice.d = encodedId;
        }
        PlayerClient playerClient = this.playerClient;
        // The device is wrapped for mirror projection; the null third argument is passed as is.
        ConnectInfo connectInfo = new ConnectInfo(projectionDevice, EProjectionMode.MIRROR, null);
        Objects.requireNonNull(playerClient);
        if (connectInfo.a == null) {
            PlayerClient.logger.warn("connectDevice failed because connInfo or projectionDevice is null");
            return false;
        }
        AidlHwPlayerManager aidlHwPlayerManager = playerClient.playerManager;
        // Same service readiness check as the encoding step, now fatal: the connection is not
        // attempted.
        if (aidlHwPlayerManager == null || !playerClient.serviceInitialized) {
            PlayerClient.logger.warn("castConnectDevice aidlHwPlayerManager is null or without service init");
            return false;
        }
        PlayerClient.logger.debug("PlayerClient", TextHelper.startBuilder("castConnectDevice in, connInfo: ").append(connectInfo.toString()).toString());
        try {
            Objects.requireNonNull(SdkInfo.getInstance());
            // The SDK version parameter is set on the client before every connect request.
            playerClient.setParameter("SDK_VERSION", String.valueOf(10));
            return aidlHwPlayerManager.connect(connectInfo);
        } catch (RemoteException e2) {
            PlayerClient.logger.error("PlayerClient", "castConnectDevice catch RemoteException");
            return false;
        }
    }

    /**
     * Does nothing when no client exists; a missing or uninitialised service is logged and
     * skipped, and a RemoteException is logged and swallowed.
     */
    public final void disconnectDevice() {
        LogUtils.logInfo(TAG, "Disconnect device.");
        PlayerClient playerClient = this.playerClient;
        if (playerClient != null) {
            AidlHwPlayerManager aidlHwPlayerManager = playerClient.playerManager;
            if (aidlHwPlayerManager == null || !playerClient.serviceInitialized) {
                PlayerClient.logger.warn("disconnectDevice aidlHwPlayerManager is null or without service init");
                return;
            }
            PlayerClient.logger.debug("PlayerClient", "disconnectDevice in");
            // The service is told which client is disconnecting through the id held by
            // PlayerClient.
            int clientId = playerClient.clientId;
            try {
                aidlHwPlayerManager.disconnectDevice(clientId);
            } catch (RemoteException e) {
                PlayerClient.logger.error("PlayerClient", "disconnectDevice catch RemoteException");
            }
        }
    }

    /**
     * Returns true when the client was already marked initialised or when PlayerClient.init
     * succeeds; failure, a null client or a SecurityException clears initialized and returns
     * false.
     */
    public final boolean init(Context context) {
        LogUtils.logInfo(TAG, "init");
        // The client is fetched again on every call, replacing any reference dropped by
        // releasePlayerManager.
        this.playerClient = PlayerClient.getInstance();
        if (this.playerClient == null) {
            LogUtils.logInfo(TAG, "init failed for mPlayerClient is null");
            this.initialized = false;
            return false;
        } else if (this.initialized) {
            LogUtils.logInfo(TAG, "mPlayerClient is already initialized");
            return true;
        } else {
            try {
                boolean success = this.playerClient.init(context);
                if (!success) {
                    LogUtils.logInfo(TAG, "init fail.");
                    this.initialized = false;
                    return success;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "init error");
                this.initialized = false;
                return false;
            }
        }
        // A fresh listener is registered only after a successful PlayerClient.init; the early
        // already-initialised return skips this.
        ProjectionEventListener projectionEventListener = new ProjectionEventListener();
        PlayerClient playerClient = this.playerClient;
        Objects.requireNonNull(playerClient);
        playerClient.registerListener(projectionEventListener);
        PlayerClient.logger.debug("PlayerClient", "registerListener listener: " + playerClient.projectionListener);
        LogUtils.logInfo(TAG, "init success...");
        return true;
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public final void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        // Late subscribers are notified at once only when init has already completed; the listener
        // is told through the ServiceListener interface.
        if (this.serviceListener != null && this.initialized) {
            LogUtils.logInfo(TAG, "Set Service Listener, " + "onSubscribeSuccessful.");
            this.serviceListener.onSubscribed();
        }
    }

    /**
     * Bridges service callbacks into the dispatch table and then into ProjectionManager, in that
     * order, for each event kind.
     */
    public final class ProjectionEventListener implements ProjectionListener {

        /**
         * Detail callbacks are accepted and ignored; only the three methods below feed the
         * dispatch table.
         */
        @Override
        public void onEventDetail(int eventId, String deviceId, String deviceName, int errorCode) {
        }

        @Override
        public void onEventDetailExtended(int eventId, String deviceId, String deviceName, int errorCode,
                                          boolean isState) {
        }

        @Override
        public void onEventHandle(Event event) {
            if (event == null) {
                Log.w(TAG, "EventHandle event is null!");
                return;
            }
            LogUtils.logInfo(TAG, TextHelper.startBuilder("EventHandle event id is : ").append(event.a).toString());
            // Wrapped under code 1 so the table routes it to MessageHandler.dispatchEvent with the
            // Event as obj.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = event;
            VeldaLinManager2.dispatchMessage(VeldaLinManager2.this, msg);
            ProjectionCallback callback = VeldaLinManager2.this.callback;
            if (callback != null) {
                int eventId = event.a;
                TextHelper.logDebugStringInt("onEventHandle: eventID = ", eventId, "handoff-ProjectionManager");
                // An empty type string is passed because the event object itself carries the
                // details.
                ProjectionManager.handleAirSharingEvent(((CallbackImpl) callback).manager, eventId, "", event);
            }
        }

        @Override
        public boolean onEvent(int eventId, String type) {
            LogUtils.logInfo(TAG, "onEvent: eventID = " + eventId + ". type = " + type);
            Message msg = Message.obtain();
            msg.what = eventId;
            msg.obj = type;
            VeldaLinManager2.dispatchMessage(VeldaLinManager2.this, msg);
            ProjectionCallback callback = VeldaLinManager2.this.callback;
            if (callback == null) {
                return true;
            }
            LogUtils.logInfo("handoff-ProjectionManager", "onEvent: eventID = " + eventId + ". type = " + type);
            ProjectionManager.handleAirSharingEvent(((CallbackImpl) callback).manager, eventId, type, null);
            return true;
        }

        @Override
        public void onProjectionDeviceUpdate(int eventId, ProjectionDevice projectionDevice) {
            if (projectionDevice == null) {
                Log.e(TAG, "device is null");
                return;
            }
            // Name, id, priority and transport type go through the constructor; device type is set
            // afterwards.
            ProjectionDeviceData data = new ProjectionDeviceData(eventId, projectionDevice.b, projectionDevice.d, projectionDevice.g, projectionDevice.h);
            data.deviceType = projectionDevice.i;
            LogUtils.logInfo(TAG, "onProjectionDeviceUpdate: data = " + data);
            Message msg = Message.obtain();
            msg.what = eventId;
            msg.obj = data;
            VeldaLinManager2.dispatchMessage(VeldaLinManager2.this, msg);
            ProjectionCallback callback = VeldaLinManager2.this.callback;
            if (callback != null) {
                LogUtils.logInfo("handoff-ProjectionManager", "onProjectionDeviceUpdate: eventID = " + eventId);
                ProjectionCommonDevice commonDevice = new ProjectionCommonDevice();
                commonDevice.priority = projectionDevice.g;
                commonDevice.transportType = projectionDevice.h;
                commonDevice.deviceId = projectionDevice.d;
                commonDevice.deviceName = projectionDevice.b;
                commonDevice.deviceType = projectionDevice.i;

                OneHopDeviceStatus oneHopDeviceStatus = new OneHopDeviceStatus();
                oneHopDeviceStatus.eventId = eventId;
                oneHopDeviceStatus.eventMessage = "AirSharing device update.";
                ((CallbackImpl) callback).manager.notifyDeviceStatusUpdate(commonDevice, oneHopDeviceStatus);
            }
        }
    }

    /**
     * Static so it holds the manager only through a weak reference and does not keep it alive.
     */
    public static final class UtilsHandler extends Handler {
        public WeakReference<VeldaLinManager2> wmsRef;

        public UtilsHandler(VeldaLinManager2 wms) {
            this.wmsRef = new WeakReference<>(wms);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(TAG, "UtilsHandler handleMessage, msg is null.");
            } else if (!VeldaLinManager2.eventHandlers.containsKey(message.what)) {
                Log.w(TAG, "Invalid msg type.");
            } else {
                // Falls back to the shared instance when the weakly held manager has been
                // collected.
                VeldaLinManager2 manager = this.wmsRef.get();
                if (manager == null) {
                    manager = VeldaLinManager2.getInstance();
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Handle msg:"), message.what, TAG);
                // Unlike dispatchMessage, this passes the resolved manager, not always the shared
                // instance.
                VeldaLinManager2.eventHandlers.get(message.what).accept(manager, message);
            }
        }
    }
}
