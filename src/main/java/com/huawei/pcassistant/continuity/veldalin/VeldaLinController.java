/*
 * Singleton bridge between a wireless projection manager, a collaboration discovery manager and
 * the app's device list. It receives device and connection callbacks from both sources, filters
 * them, and forwards accepted devices to deviceCallback and to an optional listener. Collaboration
 * devices arrive as DMSDPDevice and are wrapped into ProjectionDeviceData with transport level 16
 * and device type 2, while the projection side supplies ProjectionDeviceData directly. The
 * connected flag, connectedDevice and pendingDevice are set by the connection callbacks, and new
 * devices are refused while connected is true or VeldaLin is in CONNECTING_STATE. During a first
 * projection, additions are held for 300 ms in pendingAdds on the shared handler so that a quick
 * removal can cancel them. startSearch is where the CollaborationManager reference used by
 * connectDevice and stopSearch is assigned and discovery is started.
 */
package com.huawei.pcassistant.continuity.veldalin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.veldalin.DeviceList;
import app.veldalin.WirelessListener;
import app.veldalin.VeldaLinManager2;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.airsharing.client.AidlHwPlayerManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.service.CollaborationService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.handoff9.CollaborationManager;
import app.handoff9.DeviceListener;
import app.handoff9.HandoffHolder;

import app.projection.AudioProjectionHelper;

import handoff.projection.ProjectionUtil;

import belnevex.BelneVexUtils;

import util.CommUtils;
import util.LogUtils;

/**
 * Wireless projection controller, method controller for HC and collaboration
 * method callback interface
 *
 */
public final class VeldaLinController implements WirelessListener, DeviceListener {
    /**
     * Log tag
     **/
    public static final String TAG = "VeldaLin:"
            + VeldaLinController.class.getSimpleName();

    /**
     * Singleton lock
     **/
    public static final Object LOCK = new Object();

    /**
     * VeldaLinController instance
     **/
    public static volatile VeldaLinController instance;

    /**
     * Projection manager singleton; the constructor registers this controller as its
     * projectionInterface, so projection-side callbacks such as onDeviceUpdated and onDeviceFound
     * arrive here.
     */
    public VeldaLinManager2 sinkManager;

    /**
     * Receives every accepted add and remove, and markError on disconnect; it is used without any
     * null check, so it must be non-null from construction on.
     */
    public DeviceList deviceCallback;

    /**
     * Optional downstream receiver; each callback forwards to it only when it is non-null.
     */
    public WirelessListener listener;

    public Context context;

    /**
     * Holder whose inner collaborationManager is assigned in startSearch, started and stopped by
     * the search methods, and detached in deInit.
     */
    public HandoffHolder collaborationManager;

    // current device connection
    public ProjectionDeviceData connectedDevice = null;
    /**
     * Last device whose connection failed in onDeviceChanged; connectDevice resets it, and
     * onDeviceUpdated tags a matching re-report with event 3004.
     */
    public ProjectionDeviceData pendingDevice = null;
    /**
     * Delayed additions that are not yet posted to the list, keyed by device address; an entry
     * leaves the map when it runs, when a removal or collaboration report cancels it, or when
     * connectDevice clears all of them.
     */
    public ConcurrentHashMap<String, DelayedDeviceAdd> pendingAdds;
    public ExecutorService executor;
    /**
     * Runs and cancels the DelayedDeviceAdd runnables, so delayed additions execute on this
     * handler's thread.
     */
    public Handler handler;
    /**
     * True while a connection is believed active; onDeviceAdded and onDeviceUpdated refuse new
     * devices while it is set.
     */
    public boolean connected = false;

    /**
     * constructor
     *
     * @param mdeviceCallback device list callback
     */
    public VeldaLinController(Context iContext, DeviceList mdeviceCallback, Handler handler) {
        sinkManager = VeldaLinManager2.getInstance();
        // projectionInterface is set before init, so the manager already has this controller as
        // its callback target while it initialises.
        sinkManager.projectionInterface = this;
        sinkManager.init(iContext);
        collaborationManager = new HandoffHolder();
        context = iContext;
        deviceCallback = mdeviceCallback;
        executor = Executors.newSingleThreadExecutor();
        this.handler = handler;
        // Initial capacity 20; the map grows past that if more devices are pending.
        pendingAdds = new ConcurrentHashMap<>(20);
    }

    /**
     * create VeldaLinController instance with singleton mode
     *
     * @param iContext        app context
     * @param mdeviceCallback device list callback
     * @return VeldaLinController
     */
    public static VeldaLinController getInstance(Context iContext, DeviceList mdeviceCallback, Handler handler) {
        // Double-checked locking on the volatile field; after the first call, the arguments of
        // later calls are ignored and the existing instance is returned.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    LogUtils.logInfo(TAG, "instance is null, new one");
                    // The application context is stored, so the singleton does not keep a
                    // shorter-lived context alive.
                    instance = new VeldaLinController(iContext.getApplicationContext(), mdeviceCallback, handler);
                }
            }
        }

        return instance;
    }

    @Override
    public void onDeviceRemoved(DMSDPDevice device) {
        // Handles a collaboration device going away; a null device is only logged.
        if (device == null) {
            Log.e(TAG, "onDeviceLost, device is null.");
            return;
        }

        LogUtils.logInfo(TAG, "onDeviceLost, Dmsdpdata:"
                + device.c + " " + BelneVexUtils.maskUdid(device.a));
        // The device is handled only when property 5040 is Boolean true and
        // ProjectionUtil.isHwPcExplorerExit passes; any other value, including null, takes the
        // else branch.
        Object capability = device.b(5040);
        if (capability instanceof Boolean && (Boolean) capability && ProjectionUtil.isHwPcExplorerExit(context)) {
            ProjectionDeviceData data = new ProjectionDeviceData(3002,
                    device.c, device.a, 0, 0);
            data.transportLevel = 16;
            data.deviceType = 2;
            data.device = device;
            // The wrapped entry is removed from the list, and the listener is told through
            // onDeviceFound, the same method this class's own onDeviceFound uses to report
            // removals.
            deviceCallback.removeDevice(data);
            if (listener != null) {
                listener.onDeviceFound(data);
            }
        } else {
            LogUtils.logInfo(TAG, "This device does not support collaboration , return.");
        }

    }

    @Override
    public void onDeviceAdded(DMSDPDevice device) {
        if (device == null) {
            Log.e(TAG, "onDeviceFound, device is null.");
            return;
        }

        LogUtils.logInfo(TAG, "onDeviceFound, Dmsdpdata:"
                + device.c + " " + BelneVexUtils.maskUdid(device.a));
        Object capability = device.b(5040);
        // Same gate as onDeviceRemoved: property 5040 must be Boolean true and the explorer check
        // must pass.
        if (!(capability instanceof Boolean && (Boolean) capability) || !ProjectionUtil.isHwPcExplorerExit(context)) {
            LogUtils.logInfo(TAG, "This device does not support collaboration , return.");
            return;
        }

        // When connecting, don't add other device.
        if (!connected && VeldaLin.getInstance(this.context).state != VeldaLin.ProjectionState.CONNECTING_STATE) {
            String id = device.a;
            ProjectionDeviceData data = new ProjectionDeviceData(3001,
                    device.c, device.a, 0, 0);
            data.transportLevel = 16;
            data.deviceType = 2;
            data.device = device;
            // A delayed projection-side add for this id is cancelled, so the collaboration report
            // decides whether the device is listed.
            if (pendingAdds != null && pendingAdds.containsKey(id)) {
                handler.removeCallbacks(pendingAdds.remove(device.a));
            }

            // do not refresh device list  for 'dv'
            Object value = device.b(5042);
            // When property 5042 is Boolean true the device is only logged and never reaches
            // deviceCallback or the listener.
            if (value instanceof Boolean && (boolean) value) {
                LogUtils.logInfo(TAG, "DV device support convergent.");
            } else {
                LogUtils.logInfo(TAG, "DV device not support convergent.");
                deviceCallback.addDevice(data);
                if (listener != null) {
                    listener.onDeviceUpdated(data);
                }
            }

        } else {
            LogUtils.logInfo(TAG, "When some device is connected or connecting, don't add other device.");
        }
    }

    @Override
    public void onReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onConnecting() {
        LogUtils.logInfo(TAG, "onDeviceScanFinish");
        // stopSearch(false, true) sets ready to true and stops collaboration discovery, but skips
        // the player stopScanDevice call because isInitiative is false.
        stopSearch(false, true);
        if (listener != null) {
            listener.onConnecting();
        }
    }

    @Override
    public void onError(int error) {
        // Clearing the flag lets onDeviceAdded and onDeviceUpdated accept devices again after a
        // failure.
        connected = false;
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onProfileConnected() {
        if (listener != null) {
            listener.onProfileConnected();
        }
    }

    @Override
    public void onConnectionStatus(ConnectionStatusEvent event) {
        // Any status event sets connected, whatever the event contains.
        connected = true;
        if (listener != null) {
            listener.onConnectionStatus(event);
        }
    }

    @Override
    public void onDeviceChanged(ProjectionDeviceData data, boolean success) {
        LogUtils.logInfo(TAG, "onDeviceConnReturn, data:" + data);
        // On success the data becomes connectedDevice; on failure it is kept as pendingDevice and
        // connectedDevice is left unchanged.
        this.connected = success;
        if (success) {
            LogUtils.logInfo(TAG, "current connected device:" + data);
            connectedDevice = data;
        } else {
            pendingDevice = data;
        }
        if (listener != null) {
            listener.onDeviceChanged(data, success);
        }
    }

    @Override
    public void onClose() {
        LogUtils.logInfo(TAG, "onDeviceDisconnected");
        // markError runs on the old connectedDevice before it is cleared, and the listener's
        // onClose is called before the clear as well.
        deviceCallback.markError(connectedDevice);
        if (listener != null) {
            listener.onClose();
        }
        connectedDevice = null;
    }

    @Override
    public void onDisconnected() {
        // With no listener attached, VeldaLin handles the lost projection itself.
        if (listener == null) {
            VeldaLin.getInstance(this.context).processProjection();
        } else {
            listener.onDisconnected();
        }
    }

    @Override
    public void onDeviceUpdated(ProjectionDeviceData data) {
        LogUtils.logInfo(TAG, "onDeviceAdded, data:" + data);
        // Accepts PC devices, or type 7 devices with either bit of 0x30 set; for example
        // capability 0x10 gives 0x10 and is accepted, while 0x40 gives 0 and is rejected.
        boolean result = data.isPcDevice()
                || (data.deviceType == 7
                && (data.capability & 0x30) != 0);
        if (!result) {
            LogUtils.logInfo(TAG, "Add device error, not huawei TV or cast plus device.");
            return;
        }

        // When connecting, don't add other device.
        if (connected || VeldaLin.getInstance(this.context).state == VeldaLin.ProjectionState.CONNECTING_STATE) {
            LogUtils.logInfo(TAG, "When some device is connected or connecting, don't add other device.");
            return;
        }
        // The player's current device id, or an empty string when the manager or client is
        // missing, so the equals call never runs on null; a match gets priority 0 and becomes
        // connectedDevice.
        String current = sinkManager == null || sinkManager.playerClient == null ? "" : sinkManager.playerClient.getCurrentDeviceId();
        if (current.equals(data.deviceAddress)) {
            LogUtils.logInfo(TAG, "onDeviceAdded:is current connected device");
            data.priority = 0;
            connectedDevice = data;
        }
        current = sinkManager == null || sinkManager.playerClient == null ? "" : sinkManager.playerClient.getCurrentDeviceId();
        // For the current device the event becomes 3003 when the player reports a connection,
        // 10000 when a display connection is in progress, and stays unchanged otherwise.
        if (current.equals(data.deviceAddress)) {
            if (isConnected()) {
                data.eventId = 3003;
            } else if (isDisplayConnecting()) {
                data.eventId = 10000;
            } else {
                LogUtils.logInfo(TAG, "current device is not in connected or connecting state");
            }
        }

        // Checked after the current-device step, so a device whose last connection failed ends
        // with event 3004 even if it was tagged above.
        if (pendingDevice != null && pendingDevice.deviceAddress.equals(data.deviceAddress)) {
            data.eventId = 3004;
        }
        data.updateTransportLevel();
        // On a first projection the first report of an address is posted 300 ms later instead of
        // being added; a second report while one is pending falls through and is added at once,
        // and the pending one still runs later.
        if (VeldaLin.getInstance(this.context).isFirstProjection && pendingAdds != null) {
            if (!pendingAdds.containsKey(data.deviceAddress)
                    && ProjectionUtil.isHwPcExplorerExit(context)) {
                DelayedDeviceAdd delayedDeviceAdd = new DelayedDeviceAdd(data);
                pendingAdds.put(data.deviceAddress, delayedDeviceAdd);
                handler.postDelayed(delayedDeviceAdd, 300);
                return;
            }

        }
        deviceCallback.addDevice(data);
        if (listener != null) {
            listener.onDeviceUpdated(data);
        }

    }

    @Override
    public void onDeviceFound(ProjectionDeviceData data) {
        LogUtils.logInfo(TAG, "onDeviceRemoved, data:" + data);
        // Only PC devices are handled here; others are logged and ignored.
        if (!data.isPcDevice()) {
            LogUtils.logInfo(TAG, "onDeviceRemoved, not huawei TV return");
            return;
        }
        data.updateTransportLevel();
        // A device removed while its delayed add is still pending is simply cancelled, so a device
        // that appears and vanishes within 300 ms never reaches the list or the listener.
        if (VeldaLin.getInstance(this.context).isFirstProjection && pendingAdds != null) {
            // a delayed add still pending is cancelled instead of reporting a removal
            if (pendingAdds.containsKey(data.deviceAddress)) {
                handler.removeCallbacks(pendingAdds.remove(data.deviceAddress));
                return;
            }
        }
        deviceCallback.removeDevice(data);
        if (listener != null) {
            listener.onDeviceFound(data);
        }
    }

    @Override
    public void onAudioSwitched(String result) {

    }

    @Override
    public void onCameraSwitched(String result) {

    }

    /**
     * deviceinit result and deviceidentification notify
     *
     * @param status connectStatusUpdate
     * @param device current device
     */
    @Override
    public void onConnectStatusChanged(String status, DMSDPDevice device) {
        if (TextUtils.isEmpty(status) || device == null) {
            Log.w(TAG, "handle connectStatusUpdate: status or DMSDPDevice is empty");
            return;
        }

        LogUtils.logInfo(TAG, "handle connectStatusUpdate: param is " + status + ", device is " + device.c);
        // Unknown status strings fall to the default branch and are ignored; DISCONNECT repeats
        // the onClose steps without the log line.
        switch (status) {
            case "DISCONNECT":
                deviceCallback.markError(connectedDevice);
                if (listener != null) {
                    listener.onClose();
                }
                connectedDevice = null;
                break;
            case "CONNECT_SUCCESS":
                // Success and failure go through notifyConnectResult, which updates the connection
                // state through onDeviceChanged.
                notifyConnectResult(device, 3003, true);
                break;
            case "CONNECT_FAILED":
            case "AUTH_PIN_FAILED":
                notifyConnectResult(device, 3004, false);
                break;
            // Both PIN prompts dismiss dialog 1 before handing the status and device to
            // VeldaLin.
            case "AUTH_PIN_INPUT":
                VeldaLin.getInstance(context).dismissProjectionDialog(1);
                VeldaLin.getInstance(context).stopInConnectDialogDelay(status, device);
                break;
            case "AUTH_PIN_INPUT_AGAIN":
                VeldaLin.getInstance(context).dismissProjectionDialog(1);
                VeldaLin.getInstance(context).stopInConnectDialogDelay(status, device);
                break;
            default:
                break;
        }
    }

    /**
     * connect device
     */
    public boolean connectDevice(ProjectionDeviceData deviceData) {
        LogUtils.logInfo(TAG, "Connect device, deviceData:" + deviceData);
        // Starting a connection drops the failed-device mark and cancels and clears every delayed
        // add before the path is chosen.
        pendingDevice = null;
        for (DelayedDeviceAdd delayedDeviceAdd : pendingAdds.values()) {
            handler.removeCallbacks(delayedDeviceAdd);
        }
        pendingAdds.clear();
        // Capability bit 0x2000 sends the device straight to connectCastPlus.
        if ((deviceData.capability & 0x2000) != 0) {
            LogUtils.logInfo(TAG, "Support convergent, connect Cast+.");
            return connectCastPlus(deviceData);
        }
        // Devices that are not connectable, or when the explorer check fails, also take the cast+
        // path; only the rest use the collaboration manager.
        if (!deviceData.isConnectable()
                || !ProjectionUtil.isHwPcExplorerExit(context)) {
            LogUtils.logInfo(TAG, "Not support convergent, connect Cast+.");
            return connectCastPlus(deviceData);
        }

        // for dv ,set the mode type first
        LogUtils.logInfo(TAG, "Not support convergent, connect DV.");
        // The collaboration path sets projection mode 1 before connecting, while connectCastPlus
        // sets mode 0, so the audio routing matches the chosen path.
        AudioProjectionHelper.setProjectionMode(1);
        AudioProjectionHelper.setForceUse(AudioProjectionHelper.getUsageForProjectionMode(), AudioProjectionHelper.getForceNone());

        CollaborationDevice sinkDevice = new CollaborationDevice();
        sinkDevice.deviceId = deviceData.device.a;
        sinkDevice.deviceType = deviceData.deviceType;
        sinkDevice.deviceName = deviceData.devName;
        // Uses the CollaborationManager assigned in startSearch; a result of 0 is reported as
        // true.
        int result = collaborationManager.collaborationManager.connectDevice(sinkDevice);
        return result == 0;
    }

    /**
     * set the audio mode for cast+ and connect the device over cast+
     *
     * @param deviceData device to connect
     * @return connect request result
     */
    public boolean connectCastPlus(ProjectionDeviceData deviceData) {
        // Mode 0 and its force-use setting are applied before the connect request is sent.
        AudioProjectionHelper.setProjectionMode(0);
        AudioProjectionHelper.setForceUse(AudioProjectionHelper.getUsageForProjectionMode(), AudioProjectionHelper.getForceNone());
        // The ProjectionDevice is built from name, address, priority, capability and type, and
        // extraInfo is passed alongside it to the manager.
        final ProjectionDevice device = new ProjectionDevice(deviceData.devName,
                deviceData.deviceAddress, deviceData.priority,
                deviceData.capability, deviceData.deviceType);
        return sinkManager.connectDevice(device, deviceData.extraInfo);
    }

    /**
     * Stops CollaborationService and detaches this controller as the extra device listener; it
     * does not stop discovery or clear the holder.
     */
    public void deInit() {
        if (collaborationManager != null) {
            LogUtils.logInfo(HandoffHolder.TAG, "deInit...");
            if (context != null) {
                context.stopService(new Intent(context, CollaborationService.class));
                CollaborationManager manager = collaborationManager.collaborationManager;
                if (manager != null) {
                    manager.mExtraDeviceListener = null;
                }
            } else {
                Log.e(HandoffHolder.TAG, "deInit: context or collaborationCallback is null, context = " + context);
            }
        }
    }


    /**
     * Wraps a collaboration connect result like the other collaboration paths: transport level 16,
     * device type 2 and the raw device attached.
     */
    public void notifyConnectResult(DMSDPDevice device, int event, boolean success) {
        ProjectionDeviceData data;
        if (device == null) {
            data = new ProjectionDeviceData(event, "", "", 0, 0);
        } else {
            data = new ProjectionDeviceData(event, device.c, device.a, 0, 0);
        }
        data.transportLevel = 16;
        data.deviceType = 2;
        data.device = device;

        // When property 2030 is a String it replaces deviceAddress, so the entry carries that
        // value instead of the one given to the constructor.
        Object value = device.b(2030);
        if (value != null && value instanceof String) {
            LogUtils.logInfo(TAG, "dmsdpDeviceConnReturn set full id : " + CommUtils.getMaskUdid(value.toString()));
            data.deviceAddress = value.toString();
        }
        // Routing through onDeviceChanged updates connected, connectedDevice or pendingDevice the
        // same way as a projection-side result.
        onDeviceChanged(data, success);
    }


    /**
     * Returns false whenever the manager, client or player manager is missing, the service is not
     * initialised, or the remote call throws RemoteException.
     */
    public boolean isConnected() {
        if (sinkManager != null) {
            PlayerClient playerClient = sinkManager.playerClient;
            if (playerClient != null) {
                AidlHwPlayerManager playerManager = playerClient.playerManager;
                if (playerManager != null && playerClient.serviceInitialized) {
                    PlayerClient.logger.debug("PlayerClient", "isConnected in");
                    int pid = playerClient.clientId;
                    try {
                        return playerManager.isConnected(pid);
                    } catch (RemoteException e) {
                        PlayerClient.logger.error("PlayerClient", "isConnected catch RemoteException");
                    }
                } else {
                    PlayerClient.logger.warn("isConnected aidlHwPlayerManager is null or without service init");
                }
            }
        }
        return false;
    }

    /**
     * Same guard chain as isConnected, asking the player service whether a display connection is
     * in progress.
     */
    public boolean isDisplayConnecting() {
        if (sinkManager != null) {
            PlayerClient playerClient = sinkManager.playerClient;
            if (playerClient != null) {
                AidlHwPlayerManager playerManager = playerClient.playerManager;
                if (playerManager != null && playerClient.serviceInitialized) {
                    PlayerClient.logger.debug("PlayerClient", "isDisplayConnecting in");
                    int pid = playerClient.clientId;
                    try {
                        return playerManager.isDisplayConnecting(pid);
                    } catch (RemoteException e) {
                        PlayerClient.logger.error("PlayerClient", "isDisplayConnecting catch RemoteException");
                    }
                } else {
                    PlayerClient.logger.warn("isDisplayConnecting aidlHwPlayerManager is null or without service init");
                }
            }
        }
        return false;
    }

    /**
     * Start find wireless devices.
     */
    public void startSearch() {
        // Each search resets the connected flag, empties the device list and re-initialises the
        // manager; if init fails nothing else runs.
        connected = false;
        LogUtils.logInfo(TAG, "Start searching for wireless devices."
                + "isInitiative:" + false);
        deviceCallback.clear();
        boolean result = sinkManager.init(context);
        if (!result || !sinkManager.initialized) {
            Log.e(TAG, "Fail to init playerClient");
            return;
        }

        // ready stays false while scanning; stopSearch with isRealStop sets it back to true.
        sinkManager.ready = false;

        // do not turn on 'dv' for specify
        if (ProjectionUtil.isHwPcExplorerExit(context)) {
            if (collaborationManager == null) {
                collaborationManager = new HandoffHolder();
            }
            LogUtils.logInfo(HandoffHolder.TAG, "init...");
            if (context != null) {
                context.startService(new Intent(context, CollaborationService.class));
                collaborationManager.collaborationManager = CollaborationManager.getInstance(context);
                collaborationManager.collaborationManager.mExtraDeviceListener = this;
            } else {
                Log.e(HandoffHolder.TAG, "init: context or collaborationCallback is null, context = " + context);
            }
            collaborationManager.collaborationManager.startDiscovery();
        }

        // The result of setUsingCapability(33) on the shared PlayerClient is only logged, and the
        // search continues either way.
        SinkLogHelper.logStringAndFlag("Set using capability result is ",
                PlayerClient.getInstance()
                .setUsingCapability(33),
                TAG);

        // passive scan on the player service
        LogUtils.logInfo(VeldaLinManager2.TAG, "Start scan device.");
        PlayerClient playerClient = sinkManager.playerClient;
        if (playerClient != null) {
            AidlHwPlayerManager playerManager = playerClient.playerManager;
            if (playerManager != null && playerClient.serviceInitialized) {
                int pid = playerClient.clientId;
                PlayerClient.logger.debug("PlayerClient", "scanDevice in, pid: " + pid + ", isActiveScan: false");
                try {
                    // Passive scan through the player service; without an initialised service it
                    // is only logged.
                    playerManager.startScanDevice(pid);
                } catch (RemoteException e) {
                    PlayerClient.logger.error("PlayerClient", "startScanDevice catch RemoteException");
                }
            } else {
                PlayerClient.logger.warn("startScanDevice aidlHwPlayerManager is null or without service init");
            }
        }

        // After scanning is requested, message 12 is sent to VeldaLin's handler; a missing handler
        // is only logged.
        VeldaLin veldaLin = VeldaLin.getInstance(context);
        Handler hn = veldaLin.handler;
        if (hn == null) {
            Log.e(VeldaLin.TAG, "Handler is null when sendSetWifiModeMessage.");
        } else {
            hn.sendEmptyMessage(12);
        }
    }

    /**
     * Stop find wireless devices.
     */
    public void stopSearch(boolean isInitiative, boolean isRealStop) {
        SinkLogHelper.logStringAndFlag("Stop searching for wireless devices, "
                + "isRealStop:", isInitiative, TAG);
        // isRealStop alone sets ready to true; only when isInitiative is also true is the player
        // scan stopped.
        if (sinkManager != null && isRealStop) {
            sinkManager.ready = true;
            LogUtils.logInfo(VeldaLinManager2.TAG, "Stop scan device.");
            if (isInitiative) {
                PlayerClient playerClient = sinkManager.playerClient;
                if (playerClient != null) {
                    AidlHwPlayerManager playerManager = playerClient.playerManager;
                    if (playerManager != null && playerClient.serviceInitialized) {
                        PlayerClient.logger.debug("PlayerClient", "stopScanDevice in, isActiveScan: true");
                        int pid = playerClient.clientId;
                        try {
                            playerManager.stopScanDevice(pid);
                        } catch (RemoteException e) {
                            PlayerClient.logger.error("PlayerClient", "stopScanDevice catch RemoteException");
                        }
                    } else {
                        PlayerClient.logger.warn("stopScanDevice aidlHwPlayerManager is null or without service init");
                    }
                }
            }
        }
        // do not turn on 'dv' for specify
        if (ProjectionUtil.isHwPcExplorerExit(context)) {
            if (collaborationManager != null && collaborationManager.collaborationManager != null) {
                collaborationManager.collaborationManager.stopDiscovery();
            }
        }

    }


    /**
     * Deferred addition posted by onDeviceUpdated; it performs the usual add and listener call,
     * then removes its own pendingAdds entry.
     */
    public final class DelayedDeviceAdd implements Runnable {
        public ProjectionDeviceData device;

        public DelayedDeviceAdd(ProjectionDeviceData device) {
            this.device = device;
        }

        @Override
        public void run() {
            deviceCallback.addDevice(device);
            if (listener != null) {
                listener.onDeviceUpdated(device);
            }
            // Removing the entry after the add lets a later report of the same address be deferred
            // again.
            pendingAdds.remove(device.deviceAddress);
        }
    }

}
