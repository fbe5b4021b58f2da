/*
 * Coordinates device collaboration over the DMSDP SDK: discovering nearby devices, connecting or
 * cancelling, PIN authentication, audio and camera switching, and teardown. The manager is created
 * once through getInstance, binds to the DmsdpController singleton and registers the
 * mCollaboration callback, which turns SDK device and service events into string-typed
 * notifications passed through doNotifyWrapper to the two DeviceListener fields. Public calls such
 * as startDiscovery, connectDevice and setInputPinCode go through the controller or the cached
 * DmsdpAdapter. Sends on the adapter are serialized on DmsdpAdapter.LOCK, and the device still
 * being connected is guarded by LOCK. Discovery may be deferred until onAdapterGet delivers the
 * adapter.
 */
package app.handoff9;

import android.content.Context;
import android.emcom.IConnectCallback;
import android.os.BaseBundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.dmsdpsdk.DiscoverListenerBase;
import com.huawei.dmsdpsdk.DmsdpServiceProxy;
import com.huawei.dmsdpsdk.DmsdpAdapter;
import handoff.projection.ProjectionUtil;
import handoff4.PadCommonUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.util.BundleMessage;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

import java.util.Map;

public final class CollaborationManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile CollaborationManager sInstance;
    /**
     * Guards mConnectingDevice, which setConnectedDevice writes and the remote disconnect callback
     * reads and clears.
     */
    public static final Object LOCK = new Object();
    /**
     * Device whose connection has been started but not yet confirmed; null once event 101 arrives,
     * after teardown, or after a remote cancel.
     */
    public DMSDPDevice mConnectingDevice;
    /**
     * Both listeners get every notification; either may be null, and doNotify skips a null one
     * without affecting the other.
     */
    public DeviceListener mDeviceListener;
    public DeviceListener mExtraDeviceListener;
    public TelephonyManager mTelephonyManager = null;
    /**
     * Set by startDiscovery when no adapter is available yet, so onAdapterGet knows to start
     * discovery once the adapter arrives.
     */
    public boolean mIsStartDiscoveryNow = false;
    public boolean mIsConnecting = false;
    /** Set once the collaboration service has released this manager. */
    public boolean released = false;
    /**
     * Registered on the controller by the constructor and re-registered by startDiscovery if the
     * controller has lost it; every SDK event reaches the listeners through here.
     */
    public DmsdpCallback mCollaboration = new DmsdpCallback() {

        @Override
        public final void onDeviceLost(DMSDPDevice device) {
            // Only a masked form of the device field is logged.
            LogUtils.logInfo("handoff-CollaborationManger",
                    TextHelper.startBuilder("mDmsdpCallback.onDeviceLost: ").append(PadCommonUtils.maskName(device.c)).toString());
            CollaborationManager.this.doNotifyWrapper("removeDevice", null, device);
        }

        @Override
        public final void onDeviceFound(DMSDPDevice device) {
            LogUtils.logInfo("handoff-CollaborationManger",
                    TextHelper.startBuilder("mDmsdpCallback.onDeviceFound: ").append(PadCommonUtils.maskName(device.c)).toString());
            CollaborationManager.this.doNotifyWrapper("addDevice", null, device);
        }

        @Override
        public final void onDeviceChanged(DMSDPDevice device, int eventId, Map<String, Object> map) {
            // Event 101 maps to CONNECT_SUCCESS, 102 to DISCONNECT and 103 to CONNECT_FAILED, and
            // the last two also tear everything down; the PIN events map to AUTH_PIN_FAILED,
            // AUTH_PIN_SUCCESS and, from the map's STATUS entry, AUTH_PIN_INPUT or
            // AUTH_PIN_INPUT_AGAIN.
            CollaborationManager manager = CollaborationManager.this;
            // Events are dropped with only a warning when there is no device or no controller.
            if (device == null) {
                String message = TextHelper.concatStringInt("handleDmsdpDeviceChange: dmsdpDevice is null, eventId is ", eventId);
                Log.w("handoff-CollaborationManger", message);
            } else if (manager.mDmsdpController == null) {
                Log.w("handoff-CollaborationManger", "handleDmsdpDeviceChange: mDmsdpController is null");
            } else {
                LogUtils.logInfo("handoff-CollaborationManger",
                        TextHelper.startBuilder("handleDmsdpDeviceChange: device = ").append(PadCommonUtils.maskName(device.c))
                                .append(", eventId = ").append(eventId).toString());
                // 108, 109 and 123 are the PIN authentication events
                if (eventId != 108 && eventId != 109 && eventId != 123) {
                    switch (eventId) {
                        case 101:
                            // Connection is confirmed, so the pending connecting device is cleared
                            // before listeners are told.
                            manager.setConnectedDevice(null);
                            manager.doNotifyWrapper("updateConnectStatus", "CONNECT_SUCCESS", device);
                            break;
                        case 102:
                            manager.doNotifyWrapper("updateConnectStatus", "DISCONNECT", device);
                            // Listeners learn of the disconnect first, then audio, the camera
                            // receiver, the connecting device and discovery are torn down.
                            manager.stopDiscoveryAndDisconnect();
                            break;
                        case 103:
                            manager.doNotifyWrapper("updateConnectStatus", "CONNECT_FAILED", device);
                            manager.stopDiscoveryAndDisconnect();
                            break;
                        default:
                            TextHelper.logWarnBuilderInt(TextHelper.startBuilder("handleDmsdpDeviceChange: unKnown type = "), device.b,
                                    "handoff-CollaborationManger");
                            break;
                    }
                } else if (eventId != 108) {
                    if (eventId != 109) {
                        if (eventId != 123) {
                            LogUtils.checkModuleLoggable("handoff-CollaborationManger");
                        } else {
                            // STATUS must be an Integer; for example STATUS=1 yields
                            // AUTH_PIN_INPUT_AGAIN, STATUS=0 yields AUTH_PIN_INPUT, and any other
                            // value is only logged.
                            Object status = map.get("STATUS");
                            if (!(status instanceof Integer)) {
                                Log.e("handoff-CollaborationManger", "handlePinViewEvent: error type");
                            } else {
                                int intValue = (Integer) status;
                                if (intValue != 0) {
                                    if (intValue != 1) {
                                        LogUtils.checkModuleLoggable("handoff-CollaborationManger");
                                    } else {
                                        manager.doNotifyWrapper("updateConnectStatus", "AUTH_PIN_INPUT_AGAIN", device);
                                    }
                                } else {
                                    manager.doNotifyWrapper("updateConnectStatus", "AUTH_PIN_INPUT", device);
                                }
                            }
                        }
                    } else {
                        manager.doNotifyWrapper("updateConnectStatus", "AUTH_PIN_SUCCESS", device);
                    }
                } else {
                    manager.doNotifyWrapper("updateConnectStatus", "AUTH_PIN_FAILED", device);
                }
            }
        }

        @Override
        public final void onDeviceServiceChanged(DMSDPDeviceService deviceService, int eventId) {
            // Event 201 is logged and ignored, 405 raises THERMAL_WARNING, 204 on service type 1
            // switches the camera to the TV, and 205 or 206 on service type 8 tears down the
            // session.
            CollaborationManager manager = CollaborationManager.this;
            if (deviceService == null) {
                Log.w("handoff-CollaborationManger", "deviceServiceChange: deviceService is null");
            } else {
                int serviceType = deviceService.d;
                TextHelper.logDebugFiveParts("handleDeviceServiceChange, serviceType: ", serviceType, " eventId: ", eventId,
                        "handoff-CollaborationManger");
                // A null deviceService is ignored before its type field is read.
                if (eventId != 201) {
                    if (eventId != 405) {
                        switch (eventId) {
                            case 204:
                                if (serviceType == 1) {
                                    LogUtils.logInfo("handoff-CollaborationManger",
                                            "handleMediaServiceStart: start camera service success");
                                    manager.doNotifyWrapper("switchCamera", "switchCameraToTV", null);
                                }
                                break;
                            case 205:
                            case 206:
                                if (serviceType == 8) {
                                    LogUtils.logInfo("handoff-CollaborationManger", "DEVICE_SERVICE_DISPLAY:stop or abnormal");
                                    manager.stopDiscoveryAndDisconnect();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The thermal warning is sent only while the controller holds a connected
                        // device, and that device is reported with it.
                        DmsdpController controller = manager.mDmsdpController;
                        if (controller != null && controller.connectedDevice != null) {
                            LogUtils.logInfo("handoff-CollaborationManger", "handleDeviceServiceChange: thermal warning");
                            manager.doNotifyWrapper("updateConnectStatus", "THERMAL_WARNING",
                                    manager.mDmsdpController.connectedDevice);
                        }
                    }
                } else {
                    LogUtils.logInfo("handoff-CollaborationManger",
                            "deviceServiceChange: EVENT_DEVICE_SERVICE_UPDATE, do nothing");
                }
            }
        }

        @Override
        public final void onAdapterGet(DmsdpAdapter dmsdpAdapter) {
            if (dmsdpAdapter == null) {
                Log.e("handoff-CollaborationManger", "mDmsdpCallback.onAdapterGet: dmsdpAdapter is null");
                return;
            }
            // The adapter arrives asynchronously from the SDK; caching it here lets connectDevice
            // and the PIN methods, which need a non-null mDmsdpAdapter, work afterwards.
            CollaborationManager.this.mDmsdpAdapter = dmsdpAdapter;
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("mDmsdpCallback.onAdapterGet, mIsStartDiscoveryNow:")
                    .append(CollaborationManager.this.mIsStartDiscoveryNow).append(", mDmsdpController is null: "),
                    CollaborationManager.this.mDmsdpController == null, "handoff-CollaborationManger");
            CollaborationManager manager = CollaborationManager.this;
            // Completes a discovery that startDiscovery deferred. The flag stays set if the
            // controller is null, so a later adapter delivery can still start it.
            if (manager.mIsStartDiscoveryNow) {
                DmsdpController controller = manager.mDmsdpController;
                if (controller != null) {
                    controller.startDiscover();
                    CollaborationManager.this.mIsStartDiscoveryNow = false;
                }
            }
        }

        @Override
        public final void onBinderDied() {
            // Teardown runs first, then listeners get DISCONNECT. The device is read from
            // DmsdpController.SingletonHolder.instance directly, not from mDmsdpController.
            CollaborationManager.this.stopDiscoveryAndDisconnect();
            CollaborationManager.this.doNotifyWrapper("updateConnectStatus", "DISCONNECT",
                    DmsdpController.SingletonHolder.instance.connectedDevice);
        }
    };
    /**
     * Registered per device through ProjectionUtil in connectDevice; invoked when a disconnect is
     * requested for that device from outside this class.
     */
    public IConnectCallback.Stub mConnectCallback = new IConnectCallback.Stub() {

        public final void disconnectDevice(String deviceId, String callbackId) {
            SinkLogHelper.appendAndLogEncoded(deviceId, TextHelper.startBuilder("ConnectCallback: disconnectDevice, deviceId: "),
                    "handoff-CollaborationManger");
            DmsdpController controller = CollaborationManager.this.mDmsdpController;
            if (controller == null) {
                Log.w("handoff-CollaborationManger", "ConnectCallback: mDmsdpController is null");
                return;
            }
            DMSDPDevice device = controller.connectedDevice;
            // Devices are matched by their hash ids, so the same id in another form still matches
            // the connected or connecting device.
            String deviceHashId = ProjectionUtil.getDeviceHashId(deviceId);
            // A connected device is matched with case-sensitive equals and disconnected through
            // the controller right away.
            if (device != null && ProjectionUtil.getDeviceHashId(device.a).equals(deviceHashId)) {
                LogUtils.logInfo("handoff-CollaborationManger", "ConnectCallback: disconnecting");
                CollaborationManager.this.mDmsdpController.disconnectDevice(device);
            } else {
                CollaborationManager manager = CollaborationManager.this;
                // Otherwise a device that is still connecting is matched case-insensitively; the
                // controller gets needCancelConnect and the pending device is dropped under LOCK,
                // so a concurrent setConnectedDevice cannot interleave.
                synchronized (CollaborationManager.LOCK) {
                    DMSDPDevice connectingDevice = manager.mConnectingDevice;
                    if (connectingDevice != null
                            && ProjectionUtil.getDeviceHashId(connectingDevice.a).equalsIgnoreCase(deviceHashId)) {
                        LogUtils.logInfo("handoff-CollaborationManger", "ConnectCallback: cancel");
                        manager.mDmsdpController.needCancelConnect = true;
                        manager.mConnectingDevice = null;
                    } else {
                        LogUtils.logInfo("handoff-CollaborationManger", "ConnectCallback: not our device");
                    }
                }
            }
        }
    };
    public Context mContext;
    public DmsdpController mDmsdpController;
    public DmsdpAdapter mDmsdpAdapter;

    /**
     * Binds to the controller singleton, so every manager shares one controller. The callback is
     * registered before initMsdpService, so events raised during init reach mCollaboration. The
     * cached adapter can still be null here; onAdapterGet or startDiscovery refresh it.
     */
    public CollaborationManager(Context context) {
        this.mContext = context;
        DmsdpController controller = DmsdpController.SingletonHolder.instance;
        this.mDmsdpController = controller;
        controller.setCollaborationCallback(this.mCollaboration);
        this.mDmsdpController.initMsdpService(context);
        this.mDmsdpAdapter = this.mDmsdpController.dmsdpAdapter;
    }

    /**
     * Double-checked lazy singleton; the context is used only by the call that creates the
     * instance, and later calls ignore their argument.
     */
    public static CollaborationManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CollaborationManager.class) {
                if (sInstance == null) {
                    sInstance = new CollaborationManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns -1 when the device, its id, the controller, the adapter or the looked-up device is
     * missing; otherwise returns the result of sendData with a message of type 3 on channel 40.
     */
    public final int cancelPinView(CollaborationDevice collaborationDevice) {
        if (collaborationDevice == null) {
            Log.e("handoff-CollaborationManger", "cancelPinView: device is null");
            return -1;
        }
        String deviceId = collaborationDevice.deviceId;
        if (deviceId == null) {
            Log.e("handoff-CollaborationManger", "cancelPinView: deviceId is null");
            return -1;
        }
        DmsdpController controller = this.mDmsdpController;
        if (controller == null) {
            Log.e("handoff-CollaborationManger", "cancelPinView: mDmsdpController is null");
            return -1;
        }
        DMSDPDevice deviceById = controller.getDeviceById(deviceId);
        if (this.mDmsdpAdapter == null || deviceById == null) {
            Log.e("handoff-CollaborationManger", "cancelPinView: mDmsdpAdapter or device is null");
            return -1;
        }
        LogUtils.logInfo("handoff-CollaborationManger", "cancelPinView");
        DmsdpAdapter dmsdpAdapter = this.mDmsdpAdapter;
        // Built and sent under DmsdpAdapter.LOCK, so PIN messages do not interleave with other
        // adapter sends.
        synchronized (DmsdpAdapter.LOCK) {
            BundleMessage bundleMessage = new BundleMessage();
            bundleMessage.setMsgType(3);
            return dmsdpAdapter.sendData(deviceById, 40, BundleMessage.toByteArray(bundleMessage));
        }
    }

    /**
     * Returns -1 on missing inputs or an unknown device, 0 when already connected, and otherwise
     * the controller's connect result.
     */
    public final int connectDevice(CollaborationDevice collaborationDevice) {
        int result = -1;
        if (collaborationDevice == null) {
            Log.e("handoff-CollaborationManger", "connectDevice: device is null");
            return -1;
        }
        String deviceId = collaborationDevice.deviceId;
        if (deviceId == null) {
            Log.e("handoff-CollaborationManger", "connectDevice: deviceId is null");
            return -1;
        }
        if (this.mDmsdpController == null) {
            Log.e("handoff-CollaborationManger", "connectDevice : mDmsdpController is null");
            return -1;
        }
        if (this.mDmsdpAdapter == null) {
            Log.e("handoff-CollaborationManger", "connectDevice: mDmsdpAdapter is null");
            return -1;
        }
        // The disconnect callback is registered before the already-connected check, so it is
        // registered even when the method returns 0 right away.
        ProjectionUtil.registerDeviceConnectManagerCb(ProjectionUtil.getDeviceHashId(deviceId), this.mConnectCallback);
        if (isDeviceConnected()) {
            LogUtils.logInfo("handoff-CollaborationManger", "connectDevice: already connected.");
            return 0;
        }
        // A convergence device is built locally rather than looked up in the discovered devices,
        // so it can be connected without having been found by discovery.
        if (collaborationDevice.isConvergence) {
            LogUtils.logInfo("handoff-CollaborationManger", "connectDevice: device is convergence.");
            DMSDPDevice dmsdpDevice = new DMSDPDevice(collaborationDevice.deviceId, 3);
            dmsdpDevice.c = collaborationDevice.deviceName;
            dmsdpDevice.a(1035, 2);
            dmsdpDevice.a(1013, 0);
            dmsdpDevice.a(5043, Boolean.TRUE);
            this.mDmsdpController.updateHeadsetState();
            // It enters the connect map and becomes the connecting device before the connect call;
            // a nonzero result rolls back both, so nothing stale is left pending.
            this.mDmsdpController.putDeviceToConnectMap(dmsdpDevice);
            setConnectedDevice(dmsdpDevice);
            int connectResult = this.mDmsdpController.connectDevice(dmsdpDevice, true);
            TextHelper.logInfoStringInt("convergenceConnect: connectDevice result = ", connectResult, "handoff-CollaborationManger");
            if (connectResult != 0) {
                this.mDmsdpController.removeDeviceFromConnectMap(dmsdpDevice.a);
                setConnectedDevice(null);
            }
            return connectResult;
        }
        LogUtils.logInfo("handoff-CollaborationManger", "connectDevice: device is default.");
        // The default path needs a device that the controller already knows by id, normally one
        // found by discovery; otherwise it returns -1.
        DMSDPDevice deviceById = this.mDmsdpController.getDeviceById(collaborationDevice.deviceId);
        if (deviceById == null) {
            Log.e("handoff-CollaborationManger", "connectDevice: dmsdpDevice is null");
            return result;
        }
        Context context = this.mContext;
        if (context != null) {
            this.mTelephonyManager = context.getSystemService(TelephonyManager.class);
        }
        DmsdpAdapter dmsdpAdapter = this.mDmsdpAdapter;
        // A message of type 1 goes to the device on channel 40 before connecting; its send result
        // is not checked.
        synchronized (DmsdpAdapter.LOCK) {
            LogUtils.logDebug("a", "takeoverDmsdpPinShow mDMSDPAdapter");
            BundleMessage bundleMessage = new BundleMessage();
            bundleMessage.setMsgType(1);
            dmsdpAdapter.sendData(deviceById, 40, BundleMessage.toByteArray(bundleMessage));
        }
        this.mDmsdpController.updateHeadsetState();
        deviceById.a(1035, 1);
        result = this.mDmsdpController.connectDevice(deviceById, false);
        TextHelper.logInfoStringInt("Discovery connection for DFX connect: connectDevice result = ", result,
                "handoff-CollaborationManger");
        // Bookkeeping and the CONNECTING notification happen only on success, unlike the
        // convergence path, which registers the device before the connect call.
        if (result == 0) {
            this.mDmsdpController.putDeviceToConnectMap(deviceById);
            setConnectedDevice(deviceById);
            doNotifyWrapper("updateConnectStatus", "CONNECTING", deviceById);
        }
        // A -2 result triggers a reinit of the adapter but is still returned to the caller
        // unchanged.
        if (result == -2) {
            LogUtils.logInfo("handoff-CollaborationManger", "connected result is -2, reInitDmsdpAdapter");
            this.mDmsdpController.reInitDmsdpAdapter(this.mContext);
        }
        return result;
    }

    /**
     * DISCONNECT is sent only when the controller returns 0; a null device or controller makes
     * this a logged no-op.
     */
    public final void disconnectDmsdpDevice(DMSDPDevice dmsdpDevice) {
        if (dmsdpDevice == null || this.mDmsdpController == null) {
            Log.w("handoff-CollaborationManger", "disconnectDmsdpDevice: dmsdpDevice or mDmsdpController is null");
            return;
        }
        int disconnectResult = this.mDmsdpController.disconnectDevice(dmsdpDevice);
        if (disconnectResult == 0) {
            doNotifyWrapper("updateConnectStatus", "DISCONNECT", dmsdpDevice);
        }
        TextHelper.logInfoStringInt("disconnectDmsdpDevice result = ", disconnectResult, "handoff-CollaborationManger");
    }

    /**
     * A connected session first moves audio back to the phone and unregisters the camera receiver,
     * then disconnects the controller's connected device. With no connection and an adapter
     * present, it disconnects the given device or, if that is null, the pending connecting device.
     * With no adapter it only logs.
     */
    public final void disconnectOrCancel(DMSDPDevice dmsdpDevice) {
        if (this.mDmsdpController == null) {
            Log.w("handoff-CollaborationManger", "disconnectOrCancel: mDmsdpController is null");
            return;
        }
        if (isDeviceConnected()) {
            LogUtils.logInfo("handoff-CollaborationManger", "disconnectOrCancel: mDmsdpAdapter and mConnectedDevice are not null");
            switchAudioToPhone();
            this.mDmsdpController.unregisterCameraStateChangeReceiver();
            disconnectDmsdpDevice(this.mDmsdpController.connectedDevice);
        } else if (this.mDmsdpAdapter == null) {
            Log.w("handoff-CollaborationManger", "disconnectOrCancel: mDmsdpAdapter is null");
        } else {
            LogUtils.logInfo("handoff-CollaborationManger", "disconnectOrCancel: mDmsdpAdapter or mConnectedDevice is null");
            disconnectDmsdpDevice(dmsdpDevice == null ? this.mConnectingDevice : dmsdpDevice);
        }
    }

    /**
     * Dispatches on the type string; unknown types are ignored silently. Camera and audio types
     * pass only the value, device events pass only the device, and updateConnectStatus passes
     * both.
     */
    public final void doNotify(DeviceListener listener, String type, String value, DMSDPDevice device) {
        if (listener == null) {
            Log.w("handoff-CollaborationManger", "doNotify: callback is null, return");
            return;
        }
        switch (type) {
            case "removeDevice":
                listener.onDeviceRemoved(device);
                break;
            case "updateConnectStatus":
                listener.onConnectStatusChanged(value, device);
                break;
            case "addDevice":
                listener.onDeviceAdded(device);
                break;
            case "switchCamera":
                listener.onCameraSwitched(value);
                break;
            case "switchAudio":
                listener.onAudioSwitched(value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the controller's connected device info as JSON, or an empty string if the controller
     * or the info is missing.
     */
    public final String getConnectedDeviceId() {
        DmsdpController controller = this.mDmsdpController;
        if (controller == null) {
            Log.w("handoff-CollaborationManger", "getConnectedDevice: mDmsdpController is null");
            return "";
        } else if (controller.getConnectedDeviceInfo() == null) {
            Log.w("handoff-CollaborationManger", "getConnectedDevice: device is null");
            return "";
        } else {
            return this.mDmsdpController.getConnectedDeviceInfo().toJsonString();
        }
    }

    /**
     * Both the controller's own connected state and its adapterReady flag must be true; a
     * connected device with no adapter ready counts as not connected.
     */
    public final boolean isDeviceConnected() {
        DmsdpController dmsdpController = this.mDmsdpController;
        if (dmsdpController == null) {
            Log.w("handoff-CollaborationManger", "isDeviceConnected: mDmsdpController is null");
            return false;
        }
        boolean connected = dmsdpController.isDeviceConnected() && this.mDmsdpController.adapterReady;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isDeviceConnected ").append(this.mDmsdpController.isDeviceConnected())
                .append(" isAdapterGet "), this.mDmsdpController.adapterReady, "handoff-CollaborationManger");
        return connected;
    }

    // Notifies both registered device listeners
    public final void doNotifyWrapper(String type, String value, DMSDPDevice device) {
        // Both listeners are called in turn on the calling thread, main listener first.
        LogUtils.checkModuleLoggable("handoff-CollaborationManger");
        doNotify(this.mDeviceListener, type, value, device);
        doNotify(this.mExtraDeviceListener, type, value, device);
    }

    /**
     * Despite its name this sets the pending connecting device, not the connected one; it shares
     * LOCK with the remote disconnect callback.
     */
    public final void setConnectedDevice(DMSDPDevice dmsdpDevice) {
        synchronized (LOCK) {
            this.mConnectingDevice = dmsdpDevice;
        }
    }

    /**
     * Same checks and -1 results as cancelPinView; sends a message of type 2 on channel 40 whose
     * bundle carries the PIN under "PinCode".
     */
    public final int setInputPinCode(CollaborationDevice collaborationDevice, String pinCode) {
        if (collaborationDevice == null) {
            Log.e("handoff-CollaborationManger", "setInputPinCode: device is null");
            return -1;
        }
        String deviceId = collaborationDevice.deviceId;
        if (deviceId == null) {
            Log.e("handoff-CollaborationManger", "setInputPinCode: deviceId is null");
            return -1;
        }
        DmsdpController controller = this.mDmsdpController;
        if (controller == null) {
            Log.e("handoff-CollaborationManger", "setInputPinCode: mDmsdpController is null");
            return -1;
        }
        DMSDPDevice deviceById = controller.getDeviceById(deviceId);
        if (this.mDmsdpAdapter == null || deviceById == null) {
            Log.e("handoff-CollaborationManger", "setInputPinCode: mDmsdpAdapter or device is null");
            return -1;
        }
        LogUtils.logInfo("handoff-CollaborationManger", "setInputPinCode");
        DmsdpAdapter dmsdpAdapter = this.mDmsdpAdapter;
        synchronized (DmsdpAdapter.LOCK) {
            BundleMessage bundleMessage = new BundleMessage();
            bundleMessage.setMsgType(2);
            BaseBundle bundle = bundleMessage.bundle;
            // If the message has no bundle, the message is still sent, without the PIN.
            if (bundle != null) {
                bundle.putString("PinCode", pinCode);
            }
            return dmsdpAdapter.sendData(deviceById, 40, BundleMessage.toByteArray(bundleMessage));
        }
    }

    /**
     * Returns -1 without a context or controller, 0 when discovery is deferred, and otherwise the
     * startDiscover result.
     */
    public final int startDiscovery() {
        if (this.mContext == null) {
            Log.e("handoff-CollaborationManger", "CollaborationMgr context is null");
            return -1;
        }
        DmsdpController controller = this.mDmsdpController;
        if (controller == null) {
            Log.e("handoff-CollaborationManger", "startDiscovery: mDmsdpController is null");
            return -1;
        }
        // Refreshes the cached adapter from the controller, since it may have arrived or been
        // replaced since construction.
        this.mDmsdpAdapter = controller.dmsdpAdapter;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isCollaborationCallbackEmpety "),
                controller.collaborationCallback == null, "handoff-DmsdpController");
        // Re-registers the callback if the controller has none, so discovery events still reach
        // this manager.
        if (controller.collaborationCallback == null) {
            this.mDmsdpController.setCollaborationCallback(this.mCollaboration);
        }
        if (this.mDmsdpAdapter == null) {
            LogUtils.logInfo("handoff-CollaborationManger", "startDiscovery, mDmsdpAdapter is null");
            // discovery starts once the adapter is delivered in onAdapterGet
            this.mIsStartDiscoveryNow = true;
            DmsdpController pendingController = this.mDmsdpController;
            LogUtils.logInfo("handoff-DmsdpController",
                    "setNeedInitMsdpService update " + pendingController.needInitAdapter + " to true");
            // Forces the controller to initialise the adapter again; onAdapterGet then caches it
            // and runs the deferred discovery.
            pendingController.needInitAdapter = true;
            this.mDmsdpController.initMsdpService(this.mContext);
            return 0;
        }
        int startResult = this.mDmsdpController.startDiscover();
        // As in connectDevice, -2 triggers a reinit of the adapter, and the result is returned as
        // is.
        if (startResult == -2) {
            this.mDmsdpController.reInitDmsdpAdapter(this.mContext);
        }
        TextHelper.logInfoStringInt("startDiscovery, startDiscoveryResult = ", startResult, "handoff-CollaborationManger");
        return startResult;
    }

    /**
     * Stops discovery through the adapter's service proxy with the controller's discover listener.
     * Returns -1 when the controller or adapter is missing, -2 when the proxy is missing, and
     * otherwise the proxy's result.
     */
    public final int stopDiscovery() {
        DmsdpController controller = this.mDmsdpController;
        int result = -1;
        if (controller == null) {
            Log.e("handoff-CollaborationManger", "stopDiscovery: mDmsdpController is null");
            return -1;
        }
        DmsdpAdapter dmsdpAdapter = controller.dmsdpAdapter;
        if (dmsdpAdapter == null) {
            Log.w("handoff-DmsdpController", "stop discover: dmsdpAdapter is null");
        } else {
            DiscoverListenerBase discoverListener = controller.discoverListener;
            // The proxy is read and used under DmsdpAdapter.LOCK so it cannot change between the
            // null check and the call.
            synchronized (DmsdpAdapter.LOCK) {
                DmsdpServiceProxy service = dmsdpAdapter.mService;
                if (service == null) {
                    result = -2;
                } else {
                    result = service.stopDiscover(discoverListener);
                }
            }
            TextHelper.logInfoStringInt("stop discover: ret = ", result, "handoff-DmsdpController");
        }
        return result;
    }

    /**
     * Runs after disconnects, connect failures, binder death and display stops. Disconnecting
     * comes first while mConnectingDevice is still set, so disconnectOrCancel can fall back to it;
     * only then is it cleared and discovery stopped.
     */
    public final void stopDiscoveryAndDisconnect() {
        LogUtils.logInfo("handoff-CollaborationManger", "stopDiscoveryAndDisconnect");
        disconnectOrCancel(null);
        setConnectedDevice(null);
        stopDiscovery();
    }

    /**
     * On success listeners hear switchAudioToPhone; on failure they hear switchAudioToTV, meaning
     * audio stays on the TV. Returns the controller's result, or -1 without a controller.
     */
    public final int switchAudioToPhone() {
        DmsdpController dmsdpController = this.mDmsdpController;
        if (dmsdpController == null) {
            Log.w("handoff-CollaborationManger", "switchAudioToPhone: mDmsdpController is null");
            return -1;
        }
        LogUtils.logInfo("handoff-CollaborationManger", "switchAudioToPhone");
        int switchResult = dmsdpController.switchAudioToPhone();
        if (switchResult == 0) {
            doNotifyWrapper("switchAudio", "switchAudioToPhone", null);
        } else {
            doNotifyWrapper("switchAudio", "switchAudioToTV", null);
        }
        return switchResult;
    }

    /**
     * Mirror of switchAudioToPhone: failure reports that audio stays on the phone.
     */
    public final int switchAudioToTv() {
        DmsdpController dmsdpController = this.mDmsdpController;
        if (dmsdpController == null) {
            Log.w("handoff-CollaborationManger", "switchAudioToTv: mDmsdpController is null");
            return -1;
        }
        LogUtils.logInfo("handoff-CollaborationManger", "switchAudioToTv");
        int switchResult = dmsdpController.switchAudioToTv();
        if (switchResult == 0) {
            doNotifyWrapper("switchAudio", "switchAudioToTV", null);
        } else {
            doNotifyWrapper("switchAudio", "switchAudioToPhone", null);
        }
        return switchResult;
    }

    /**
     * Pushes new camera parameters only when the adapter, a connected device and a started camera
     * are all present and something has changed.
     */
    public final void updateVirtualCameraIfNeeded() {
        LogUtils.checkModuleLoggable("handoff-CollaborationManger");
        LogUtils.checkModuleLoggable("handoff-CollaborationManger");
        DmsdpController controller = this.mDmsdpController;
        boolean needUpdate = false;
        if (controller == null) {
            Log.w("handoff-CollaborationManger", "isNeedToUpdateVirCam: mDmsdpController is null");
        } else if (this.mDmsdpAdapter != null && controller.connectedDevice != null
                && controller.cameraStarted) {
            boolean changed;
            // A different camera id always counts as a change. With the same id the orientation
            // must differ from the last one: for example last 0 and current 90 updates, while
            // current -1 never does.
            if (controller.cameraId == controller.lastCameraId) {
                int orientation = controller.orientation;
                // -1 means no orientation has been set yet
                changed = orientation != controller.lastOrientation && orientation != -1;
            } else {
                changed = true;
            }
            if (changed) {
                needUpdate = true;
            }
        }
        if (needUpdate) {
            LogUtils.checkModuleLoggable("handoff-CollaborationManger");
            // The parameters come from the controller's current camera state; this method itself
            // does not write lastCameraId or lastOrientation.
            Map<String, Object> params = this.mDmsdpController.makeCameraMapParameter();
            this.mDmsdpAdapter.updateVirtualCamera(this.mDmsdpController.connectedDevice, params);
        }
    }
}
