/*
 * Bridges a device-discovery manager to a remote client: onCreate wires the shared
 * CollaborationManager to an inner DeviceCallback, and each device event it receives is converted
 * by toCollaborationDevice and forwarded through the client's DeviceCollaborationCallback.
 * Connection status strings are mapped to numeric codes through statusCodes. Those codes decide
 * whether a projection-state broadcast goes out and when connectedDevice is cleared. onBind hands
 * out one process-wide binder. onDestroy releases the manager, stops orientation tracking and
 * clears the binder and callback, so a later create starts fresh.
 */
package com.huawei.pcassistant.collaboration.devicecollaboration.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.OrientationEventListener;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.handoff9.CollaborationManager;
import app.handoff9.DeviceListener;
import app.handoff9.DmsdpController;
import app.handoff9.OrientationProvider;
import app.collaboration.ipc.DeviceCollaborationCallback;
import app.collaboration.ipc.DeviceCollaborationManagerStub;
import app.onehop.AppLifeManager;
import collaboration.orientation.OrientationListener;
import handoff.projection.ProjectionUtil;
import util.LogUtils;

/* compiled from: CollaborationService.java */
public class CollaborationService extends Service {
    private static final String TAG = "handoff-CollaborationService";
    public static volatile CollaborationBinder sBinder;
    /**
     * Maps status strings to event codes (CONNECTING 1, CONNECT_SUCCESS 2, DISCONNECTING 3,
     * DISCONNECT 0) and is filled by the static block; a lookup of any other string falls back to
     * -1.
     */
    public static final HashMap<String, Integer> statusCodes = new HashMap<>();
    /**
     * Reset to null by onConnectStatusChanged when a DISCONNECT arrives for a device with the same
     * deviceId; events for other devices leave it untouched.
     */
    public CollaborationDevice connectedDevice;
    public Context context;
    /**
     * Sink for every device event; while it is null, each DeviceCallback method logs and drops the
     * event, and onDestroy nulls it.
     */
    public DeviceCollaborationCallback callback;
    public CollaborationManager collaborationManager;
    /**
     * Registered as the manager's listener in onCreate, and registered again in onStartCommand if
     * the manager has lost it.
     */
    public DeviceCallback deviceCallback = new DeviceCallback();
    public OrientationProvider deviceManager;
    public ThreadPoolExecutor executor;
    public OrientationListener orientationListener;

    /* compiled from: CollaborationService.java */
    public final class CollaborationBinder extends DeviceCollaborationManagerStub {
        /**
         * Gives the binder the service instance that created it; because sBinder is static,
         * onDestroy clears it so the next bind builds a binder tied to the new instance.
         */
        public final CollaborationService service = CollaborationService.this;
    }

    /* compiled from: CollaborationService.java */
    public final class DeviceCallback implements DeviceListener {
        @Override // app.handoff9.DeviceListener
        public void onDeviceAdded(DMSDPDevice deviceFound) {
            // Both the client callback and the device are required, since toCollaborationDevice
            // reads the device's fields directly.
            if (CollaborationService.this.callback == null || deviceFound == null) {
                Log.e(TAG, "onDeviceFound Callback or device is null");
                return;
            }
            try {
                LogUtils.checkModuleLoggable(CollaborationService.TAG);
                // A RemoteException from the client, such as when its process has died, is only
                // logged and the listener keeps working.
                CollaborationService.this.callback.onDeviceOnline(CollaborationService.toCollaborationDevice(CollaborationService.this, deviceFound));
            } catch (RemoteException e) {
                Log.e(TAG, "onDeviceFound RemoteException");
            }
        }

        @Override // app.handoff9.DeviceListener
        public void onDeviceRemoved(DMSDPDevice deviceFound) {
            if (CollaborationService.this.callback == null || deviceFound == null) {
                Log.e(TAG, "onDeviceLost Callback or device is null");
                return;
            }
            try {
                CollaborationService.this.callback.onDeviceOffline(CollaborationService.toCollaborationDevice(CollaborationService.this, deviceFound));
            } catch (RemoteException e) {
                Log.e(TAG, "onDeviceLost RemoteException");
            }
        }

        @Override // app.handoff9.DeviceListener
        public void onConnectStatusChanged(String status, DMSDPDevice device) {
            if (CollaborationService.this.callback == null || device == null) {
                Log.e(TAG, "onConnectStatusUpdate Callback or device is null");
                return;
            }
            try {
                LogUtils.logInfo(TAG, "onConnectStatusUpdate: " + status);
                CollaborationService.this.callback.onDeviceUpdated(status, CollaborationService.toCollaborationDevice(CollaborationService.this, device));
                // Example: "DISCONNECTING" gives 3, so a notification goes out only if a device is
                // currently attached; an unlisted status gives -1, matches neither check below,
                // and only onDeviceUpdated is sent.
                int eventCode = CollaborationService.statusCodes.getOrDefault(status, -1).intValue();
                String deviceId = device.a;
                DMSDPDevice currentDevice = DmsdpController.SingletonHolder.instance.connectedDevice;
                // Notify only when connecting with no device attached, or disconnecting while one is attached
                if ((eventCode == 1 && currentDevice == null) || (eventCode == 3 && currentDevice != null)) {
                    ProjectionUtil.notifyAllConnectDmsdpDeviceState(0, eventCode, false, device, -1);
                }
                // Example: if connectedDevice.deviceId equals deviceId and the status is
                // "DISCONNECT" (code 0), the field is reset; a disconnect for another id keeps it.
                if (CollaborationService.this.connectedDevice != null && eventCode == 0 && Objects.equals(CollaborationService.this.connectedDevice.deviceId, deviceId)) {
                    CollaborationService.this.connectedDevice = null;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onConnectStatusUpdate RemoteException");
            }
        }

        @Override // app.handoff9.DeviceListener
        public void onCameraSwitched(String status) {
            if (CollaborationService.this.callback == null) {
                Log.e(TAG, "onSwitchCamera Callback is null");
                return;
            }
            try {
                // Only the exact string "switchCameraToPhone" reports 0; every other status
                // reports 1.
                CollaborationService.this.callback.onStatusChanged("switchCamera", status.equals("switchCameraToPhone") ? 0 : 1);
            } catch (RemoteException e) {
                Log.e(TAG, "onSwitchCamera RemoteException");
            }
        }

        @Override // app.handoff9.DeviceListener
        public void onAudioSwitched(String status) {
            if (CollaborationService.this.callback == null) {
                Log.e(TAG, "onSwitchAudio Callback is null");
                return;
            }
            try {
                // Same mapping as the camera case: "switchAudioToPhone" gives 0 and every other
                // status gives 1.
                CollaborationService.this.callback.onStatusChanged("switchAudio", status.equals("switchAudioToPhone") ? 0 : 1);
            } catch (RemoteException e) {
                Log.e(TAG, "onSwitchAudio RemoteException");
            }
        }
    }

    /**
     * Performs the same manager lookup and listener registration as onCreate for the given
     * service, whose context must already be set.
     */
    public static void initCollaborationManager(CollaborationService collaborationService) {
        collaborationService.collaborationManager = CollaborationManager.getInstance(collaborationService.context);
        collaborationService.collaborationManager.mDeviceListener = collaborationService.deviceCallback;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Double-checked locking on the volatile field creates a single binder that is shared
        // across binds, with the class object serving as the lock.
        if (sBinder == null) {
            synchronized (CollaborationBinder.class) {
                if (sBinder == null) {
                    sBinder = new CollaborationBinder();
                }
            }
        }
        return sBinder;
    }

    @Override // android.app.Service
    public void onCreate() {
        LogUtils.checkModuleLoggable(TAG);
        super.onCreate();
        // Registers business 3 with the app lifecycle manager; onDestroy removes the same number,
        // so the two calls must stay paired.
        AppLifeManager.getInstance().addBusiness(3);
        Context applicationContext = getApplicationContext();
        this.context = applicationContext;
        this.collaborationManager = CollaborationManager.getInstance(applicationContext);
        this.collaborationManager.mDeviceListener = this.deviceCallback;
        // A single worker with an unbounded queue runs tasks strictly in submission order. Because
        // the queue never fills, DiscardPolicy only drops tasks submitted after shutdown.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadPoolExecutor.DiscardPolicy());
        this.deviceManager = new OrientationProvider(this.context);
        this.orientationListener = new OrientationListener(this, this);
        // Without orientation support the listener is explicitly disabled, so it gets no
        // orientation callbacks.
        if (this.orientationListener.canDetectOrientation()) {
            this.orientationListener.enable();
        } else {
            Log.w(TAG, "cannot detect orientation.");
            this.orientationListener.disable();
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        AppLifeManager.getInstance().removeBusiness(3);
        CollaborationManager manager = this.collaborationManager;
        if (manager != null) {
            // The released flag makes the release run at most once per manager; a second pass only
            // logs.
            if (manager.released) {
                LogUtils.logInfo("handoff-CollaborationManger", "releaseInstance: Repeat release instance");
            } else {
                manager.released = true;
                LogUtils.logInfo("handoff-CollaborationManger", "onDestroy: releaseInstance");
                // Stops discovery, then detaches the controller's callback and the device
                // listener, so no further events reach this service.
                manager.stopDiscovery();
                DmsdpController controller = manager.mDmsdpController;
                if (controller != null) {
                    controller.collaborationCallback = null;
                }
                manager.mDeviceListener = null;
                LogUtils.logInfo("handoff-CollaborationManger", "release resource.");
                // The released manager is dropped, so the next getInstance builds a fresh one.
                CollaborationManager.sInstance = null;
            }
            // Dropped in both branches, so the service never keeps a reference to a released
            // manager.
            this.collaborationManager = null;
        }
        OrientationEventListener orientationEventListener = this.orientationListener;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            this.orientationListener = null;
        }
        this.deviceManager = null;
        this.callback = null;
        // Clearing the static binder lets the next onBind create one tied to a new service
        // instance.
        sBinder = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.checkModuleLoggable(TAG);
        // Refills the manager and its listener if either is missing, so device events reach
        // deviceCallback again. This relies on the context set by onCreate, which Android runs
        // before onStartCommand.
        if (this.collaborationManager == null) {
            this.collaborationManager = CollaborationManager.getInstance(this.context);
        }
        if (this.collaborationManager.mDeviceListener == null) {
            this.collaborationManager.mDeviceListener = this.deviceCallback;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the device's fields into a new CollaborationDevice and flags convergence devices
     * through ProjectionUtil. dmsdpDevice must be non-null, which each caller checks first. The
     * service argument is only null-checked and throws NullPointerException when null.
     */
    public static CollaborationDevice toCollaborationDevice(CollaborationService collaborationService, DMSDPDevice dmsdpDevice) {
        Objects.requireNonNull(collaborationService);
        CollaborationDevice collaborationDevice = new CollaborationDevice();
        collaborationDevice.deviceId = dmsdpDevice.a;
        collaborationDevice.deviceModel = dmsdpDevice.d;
        collaborationDevice.deviceType = dmsdpDevice.b;
        collaborationDevice.extraInfo = dmsdpDevice.e;
        collaborationDevice.deviceName = dmsdpDevice.c;
        collaborationDevice.isConvergence = ProjectionUtil.isConvergenceDevice(dmsdpDevice);
        LogUtils.logInfo(TAG, "CollaborationDevice:" + collaborationDevice);
        return collaborationDevice;
    }

    static {
        // Codes 1 and 3 drive the projection notification in onConnectStatusChanged and 0 clears
        // connectedDevice; 2 is mapped but triggers neither.
        statusCodes.put("CONNECTING", 1);
        statusCodes.put("CONNECT_SUCCESS", 2);
        statusCodes.put("DISCONNECTING", 3);
        statusCodes.put("DISCONNECT", 0);
    }
}
