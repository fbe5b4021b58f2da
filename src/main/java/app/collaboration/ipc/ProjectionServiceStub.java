/*
 * Decodes binder calls for the projection service and forwards them to the ProjectionService that
 * owns the concrete ProjectionBinder, which each branch reaches by casting this object. Codes 1, 2
 * and 5 first store a fresh ProjectionManager instance on the service and then act through it.
 * Code 3 stores the caller's device callback on the service, and code 4 reads the connected device
 * straight from the DmsdpController singleton. Disconnection is carried out inline here: it
 * cancels a pending connect, disconnects through the controller's connected device, or disconnects
 * through air sharing. Replies carry writeNoException followed by one int or string.
 */
package app.collaboration.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.service.ProjectionService;

import app.handoff9.DmsdpController;
import app.handoff9.ProjectionManager;
import app.handoff2.TextHelper;
import app.projection.device.ProjectionCommonDevice;
import handoff.projection.ProjectionUtil;
import util.LogUtils;

/**
 * The subclass must be ProjectionService.ProjectionBinder, because codes 1, 2, 3 and 5 cast this
 * object to it.
 */
public abstract class ProjectionServiceStub extends Binder implements IInterface {
    public ProjectionServiceStub() {
        this.attachInterface(this, "com.huawei.pcassistant.IProjectionService");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        // Starts at -1, so any path that never reaches a success assignment reports failure.
        int ret = -1;
        // Parcels for codes 1 to 16777215 must begin with this descriptor, or enforceInterface
        // throws.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.huawei.pcassistant.IProjectionService");
        }

        if (code != 1598968902) {
            if (code == 1) {
                String deviceId = data.readString();
                String sn = data.readString();
                ProjectionService.ProjectionBinder projectionBinder = (ProjectionService.ProjectionBinder) this;
                LogUtils.logInfo("handoff-ProjectionCommonService", "connectDevice in");
                ProjectionService service = projectionBinder.getService();
                // The manager field is overwritten with the singleton on every call, so the null
                // check below catches only getInstance itself returning null.
                service.projectionManager = ProjectionManager.getInstance(service.getApplicationContext());
                ProjectionManager manager = projectionBinder.getService().projectionManager;
                if (manager == null) {
                    Log.w("handoff-ProjectionCommonService", "connectDevice: mProjectionManager is null");
                } else {
                    // The result of connectDevice goes to the caller unchanged.
                    ret = manager.connectDevice(deviceId, sn);
                }
                reply.writeNoException();
                reply.writeInt(ret);
            } else if (code == 2) {
                String deviceId = data.readString();
                ProjectionService.ProjectionBinder projectionBinder = (ProjectionService.ProjectionBinder) this;
                LogUtils.logInfo("handoff-ProjectionCommonService", "disconnectDevice in");
                ProjectionService service = projectionBinder.getService();
                service.projectionManager = ProjectionManager.getInstance(service.getApplicationContext());
                ProjectionManager manager = projectionBinder.getService().projectionManager;
                if (manager == null) {
                    Log.w("handoff-ProjectionCommonService", "disconnectDevice: mProjectionManager is null");
                } else {
                    LogUtils.logInfo("handoff-ProjectionManager", "disconnectDevice in");
                    // The incoming string is parsed into a device; if the parse yields no device
                    // id, the call ends with -1 before anything else happens.
                    ProjectionCommonDevice device = ProjectionUtil.parseProjectionDevice(deviceId);
                    String parsedDeviceId = device.deviceId;
                    if (parsedDeviceId == null) {
                        Log.e("handoff-ProjectionManager", "disconnectDevice: deviceId is null");
                    } else {
                        // The device state callback is registered before the controller check, so
                        // it stays registered even when the call returns -1 for a missing
                        // controller.
                        manager.registerDeviceStateCallback(parsedDeviceId);
                        if (manager.dmsdpController == null) {
                            Log.w("handoff-ProjectionManager", "disconnectDevice: dmsdpcontroller is null");
                        } else {
                            // Clears any in-progress connect record before choosing how to
                            // disconnect.
                            manager.expireConnectingDevice();
                            // Drops the retries still pending (connects waiting on a service, an earlier
                            // disconnect's); this disconnect posts its own below.
                            manager.handler.removeCallbacksAndMessages(null);
                            DMSDPDevice dmsdpDevice = manager.dmsdpController.connectedDevice;
                            // With no device connected on the controller and connectState 1
                            // (logged as DV connecting), the pending connect is cancelled: the
                            // state moves to 3, needCancelConnect is set, the connecting device is
                            // cleared, and all managers are told with a null device. Otherwise the
                            // disconnect goes through air sharing, starting its service first if
                            // needed.
                            if (dmsdpDevice == null) {
                                if (manager.connectState == 1) {
                                    LogUtils.logInfo("handoff-ProjectionManager",
                                        "disconnectDevice: device is in DV connecting");
                                    manager.connectState = 3;
                                    manager.dmsdpController.needCancelConnect = true;
                                    manager.setConnectingDevice(null);
                                    manager.reportAllManagerState(0, manager.connectState, dmsdpDevice);
                                } else {
                                    if (!manager.airSharingConnected) {
                                        manager.initAirSharingService();
                                    }
                                    LogUtils.logInfo("handoff-ProjectionManager",
                                        "disconnectDevice: dv device not connect, disconnect with airSharing");
                                    manager.tryDisconnectWithAirSharing(device);
                                }
                            } else {
                                // A connected device is disconnected through the controller; a
                                // convergence device is additionally disconnected through air
                                // sharing.
                                manager.tryDisconnectWithDmsdp(device);
                                if (ProjectionUtil.isConvergenceDevice(dmsdpDevice)) {
                                    if (!manager.airSharingConnected) {
                                        manager.initAirSharingService();
                                    }
                                    LogUtils.logInfo("handoff-ProjectionManager",
                                        "disconnectDevice: the device is Convergent");
                                    manager.tryDisconnectWithAirSharing(device);
                                }
                            }
                            // 0 is returned once any branch above has run, and the helpers'
                            // outcomes are not read.
                            ret = 0;
                        }
                    }
                }
                reply.writeNoException();
                reply.writeInt(ret);
            } else if (code == 3) {
                // A same-process binder yields the local callback object, a remote one is wrapped
                // in a proxy, and a null binder stores null.
                IBinder binder = data.readStrongBinder();
                ProjectionDeviceCallback callback = null;
                if (binder != null) {
                    IInterface iinterface = binder.queryLocalInterface(
                        "com.huawei.pcassistant.IProjectionDeviceCallback");
                    if (iinterface == null || !(iinterface instanceof ProjectionDeviceCallback)) {
                        callback = new ProjectionDeviceCallbackProxy(binder);
                    } else {
                        callback = (ProjectionDeviceCallback) iinterface;
                    }
                }
                ProjectionService.ProjectionBinder projectionBinder = (ProjectionService.ProjectionBinder) this;
                LogUtils.logInfo("handoff-ProjectionCommonService", "registerProjectionDeviceCallback in");
                // Only one callback is kept: each registration replaces the previous one on the
                // service, and the call always answers 0.
                projectionBinder.getService().callback = callback;
                reply.writeNoException();
                reply.writeInt(0);
            } else if (code == 4) {
                // The pid is read only for the debug log; the answer does not depend on it.
                int pid = data.readInt();
                TextHelper.logDebugStringInt("getConnectedDevice : pid is ", pid, "handoff-ProjectionCommonService");
                String result;
                // Returns the connected device as JSON, or an empty string when the controller
                // reports none.
                if (DmsdpController.SingletonHolder.instance.getConnectedDeviceInfo() == null) {
                    LogUtils.logInfo("handoff-ProjectionCommonService",
                        "getConnectedDevice : ConnectedDevice is null");
                    result = "";
                } else {
                    result = DmsdpController.SingletonHolder.instance.getConnectedDeviceInfo().toJsonString();
                }
                reply.writeNoException();
                reply.writeString(result);
            } else if (code == 5) {
                int type = data.readInt();
                ProjectionService.ProjectionBinder projectionBinder = (ProjectionService.ProjectionBinder) this;
                ProjectionService service = projectionBinder.getService();
                service.projectionManager = ProjectionManager.getInstance(service.getApplicationContext());
                if (projectionBinder.getService().projectionManager == null) {
                    Log.w("handoff-ProjectionCommonService",
                        "switchDeviceVirtualAudio: mProjectionManager is null");
                } else {
                    TextHelper.logDebugStringInt("switchDeviceVirtualAudio, direction is ", type,
                        "handoff-ProjectionCommonService");
                    ProjectionManager manager = projectionBinder.getService().projectionManager;
                    LogUtils.logInfo("handoff-ProjectionManager",
                        "switchDeviceVirtualAudio, direction is " + type);
                    int inputResult;
                    int outputResult;
                    // Direction 0 routes audio to the phone and 1 to the TV, and both input and
                    // output take the single result of that switch. Any other direction sets both
                    // to 0, so it reports success without switching; type 7, for example, returns
                    // 0.
                    if (type != 0) {
                        if (type != 1) {
                            inputResult = 0;
                            outputResult = 0;
                        } else {
                            // The TV's virtual speaker takes the output; the mic follows with it.
                            outputResult = manager.dmsdpController.switchAudioToTv();
                            inputResult = outputResult;
                        }
                    } else {
                        // Stops the TV's speaker and virtual mic/speaker: both go back to the phone.
                        outputResult = manager.dmsdpController.switchAudioToPhone();
                        inputResult = outputResult;
                    }
                    // Success needs a 0 from either side. The two always match, so ret is 0
                    // exactly when the chosen switch returned 0 or no switch was made.
                    if (inputResult == 0 || outputResult == 0) {
                        TextHelper.logDebugStringInt("switchDeviceVirtualAudio success, direction: ", type,
                            "handoff-ProjectionManager");
                        ret = 0;
                    }
                }
                reply.writeNoException();
                reply.writeInt(ret);
            } else {
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            return true;
        } else {
            // INTERFACE_TRANSACTION is answered with the descriptor alone.
            reply.writeString("com.huawei.pcassistant.IProjectionService");
            return true;
        }
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
