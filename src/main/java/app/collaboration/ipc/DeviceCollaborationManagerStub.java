/*
 * Receives binder calls for the device collaboration interface and turns each numbered transaction
 * into work on the owning collaboration service. onTransact checks the interface token and reads
 * arguments in the fixed order the caller wrote them. For most codes it then initialises the
 * service's collaboration manager if needed and uses its DMSDP controller and adapter for
 * discovery, connecting, disconnecting, audio and camera switching, app audio tagging, data
 * sending, PIN handling and projection-state notices. Each handled code writes a no-exception
 * marker followed by one int or string; where the result is computed here, -1 means a check
 * stopped the call. Registering or removing a callback only touches the service's single callback
 * field.
 */
package app.collaboration.ipc;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.service.CollaborationService;
import com.huawei.pcassistant.collaboration.devicecollaboration.service.CollaborationService.CollaborationBinder;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import com.huawei.dmsdpsdk.DmsdpAdapter;
import common.ParamChecker;
import app.handoff9.CollaborationManager;
import app.handoff9.DmsdpController;
import app.handoff2.TextHelper;
import handoff.projection.ProjectionUtil;
import util.LogUtils;

import java.util.HashMap;
import java.util.Objects;

/**
 * Declares no abstract methods of its own; asBinder and onTransact are final, and all work reaches
 * its state through the CollaborationBinder that each case casts this object to.
 */
public abstract class DeviceCollaborationManagerStub extends Binder implements IInterface {
    /**
     * Interface token each caller must write first; the same string is returned for
     * INTERFACE_TRANSACTION.
     */
    private static final String DESCRIPTOR = "com.huawei.pcassistant.IDeviceCollaborationManager";

    public DeviceCollaborationManagerStub() {
        // Registers this object under DESCRIPTOR so a queryLocalInterface lookup in the same
        // process finds it directly instead of going through parcels.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 through 16777215 are the user range (Binder.FIRST_CALL_TRANSACTION to
        // LAST_CALL_TRANSACTION); for them enforceInterface throws SecurityException if the token
        // differs from DESCRIPTOR, and consumes the token so the argument reads below start right
        // after it.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(DESCRIPTOR);
        }
        // INTERFACE_TRANSACTION lies outside that range and carries no token; the else branch
        // answers it by writing the descriptor.
        if (code != IBinder.INTERFACE_TRANSACTION) {
            // Shared scratch value: the audio branch of code 5 starts its missing-service mask at
            // 2, the camera branch uses it as the default camera state, and code 12 sends it as
            // the projection state unless a disconnect is running.
            int i3 = 2;
            // Reply value for codes 4, 5, 8 and 11 when a null check or mode check stops the call
            // before a result is assigned.
            int result = -1;
            // Only code 11 uses this; its fourth argument turns it false when that int is 0, and
            // any other value leaves it true.
            boolean appAudio = true;
            switch (code) {
                case 1:
                    // Every case casts this stub to CollaborationBinder to reach the owning
                    // service, so the concrete subclass must be that binder type or a
                    // ClassCastException follows.
                    CollaborationBinder deviceCollaborationManagerBinder = (CollaborationBinder) this;
                    HashMap<String, Integer> map = CollaborationService.statusCodes;
                    LogUtils.logInfo("handoff-CollaborationService", "startDiscovery");
                    // Creates the service's collaboration manager if needed; every case that reads
                    // collaborationManager runs this first, since the field is used right after.
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder.service);
                    int startDiscovery = deviceCollaborationManagerBinder.service.collaborationManager.startDiscovery();
                    // writeNoException marks success so the caller's readException does not throw;
                    // the int result must follow it in this order.
                    reply.writeNoException();
                    reply.writeInt(startDiscovery);
                    return true;
                case 2:
                    CollaborationBinder deviceCollaborationManagerBinder2 = (CollaborationBinder) this;
                    HashMap<String, Integer> map2 = CollaborationService.statusCodes;
                    LogUtils.logInfo("handoff-CollaborationService", "stopDiscovery");
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder2.service);
                    int stopDiscovery = deviceCollaborationManagerBinder2.service.collaborationManager.stopDiscovery();
                    reply.writeNoException();
                    reply.writeInt(stopDiscovery);
                    return true;
                case 3:
                    CollaborationDevice readParcelable = (CollaborationDevice) ParcelHelper.readParcelable(data, CollaborationDevice.CREATOR);
                    CollaborationBinder deviceCollaborationManagerBinder3 = (CollaborationBinder) this;
                    // The device is remembered on the service only when one was sent, so a null
                    // argument keeps the earlier connectedDevice; connectDevice still receives the
                    // null and its status is returned unchanged.
                    if (readParcelable != null) {
                        deviceCollaborationManagerBinder3.service.connectedDevice = readParcelable;
                    }
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder3.service);
                    int connectDevice = deviceCollaborationManagerBinder3.service.collaborationManager.connectDevice(readParcelable);
                    reply.writeNoException();
                    reply.writeInt(connectDevice);
                    return true;
                // If the controller has an established connection it disconnects that device and
                // returns the controller's result; otherwise it cancels any connection in progress
                // and returns 0. The argument is only checked for null and for a deviceId; the
                // controller's own device is the one disconnected.
                case 4:
                    CollaborationDevice readParcelable2 = (CollaborationDevice) ParcelHelper.readParcelable(data, CollaborationDevice.CREATOR);
                    CollaborationBinder deviceCollaborationManagerBinder4 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder4.service);
                    CollaborationManager collaborationManager2 = deviceCollaborationManagerBinder4.service.collaborationManager;
                    Objects.requireNonNull(collaborationManager2);
                    DmsdpController dmsdpController2;
                    // A null device or a null controller falls to the error log below and the
                    // reply stays -1; the assignment inside the condition runs only when the
                    // device is non-null.
                    if (readParcelable2 != null && (dmsdpController2 = collaborationManager2.mDmsdpController) != null) {
                        if (readParcelable2.deviceId == null) {
                            Log.e("handoff-CollaborationManger", "disconnectDevice: deviceId is null");
                        } else {
                            DMSDPDevice connectedDevice = dmsdpController2.connectedDevice;
                            if (connectedDevice == null) {
                                // No device connected yet: cancel the pending connection instead
                                LogUtils.checkModuleLoggable("handoff-CollaborationManger");
                                // The cancel flag is raised before the lock is taken, so it is set
                                // even when no connecting device is recorded.
                                collaborationManager2.mDmsdpController.needCancelConnect = true;
                                // mConnectingDevice is read, disconnected, announced and cleared
                                // under CollaborationManager.LOCK so these steps see one value;
                                // both notifications use the field before it is nulled.
                                synchronized (CollaborationManager.LOCK) {
                                    DMSDPDevice connectingDevice = collaborationManager2.mConnectingDevice;
                                    if (connectingDevice != null) {
                                        LogUtils.logInfo("handoff-CollaborationManger",
                                                "disconnectDevice: connectingDevice result = " + collaborationManager2.mDmsdpController.disconnectDevice(connectingDevice));
                                        collaborationManager2.doNotifyWrapper("updateConnectStatus", "DISCONNECTING", collaborationManager2.mConnectingDevice);
                                        // Projection listeners get state 0 with the connecting
                                        // device and -1 in the slot where code 12 passes the
                                        // caller's projectSdk.
                                        ProjectionUtil.notifyAllConnectDmsdpDeviceState(0, 0, false, collaborationManager2.mConnectingDevice, -1);
                                        collaborationManager2.mConnectingDevice = null;
                                    }
                                    // Cancelling counts as success: 0 is returned whether or not a
                                    // connecting device was found.
                                    result = 0;
                                }
                            } else {
                                // Here the reply carries the controller's disconnect result, and
                                // DISCONNECTING is announced whatever that result is.
                                result = dmsdpController2.disconnectDevice(connectedDevice);
                                collaborationManager2.doNotifyWrapper("updateConnectStatus", "DISCONNECTING", connectedDevice);
                                TextHelper.logDebugBuilderInt(new StringBuilder().append("disconnectDevice: disconnectDevice result = "),
                                        result, "handoff-CollaborationManger");
                            }
                        }
                    } else {
                        String errorMessage = TextHelper.startBuilder("disconnectDevice: device is null: ").append(readParcelable2 == null)
                                .append(" mDmsdpController is null: ").append(collaborationManager2.mDmsdpController == null).toString();
                        Log.e("handoff-CollaborationManger", errorMessage);
                    }
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 5:
                    // Reads a service type, switchCamera or switchAudio, and a direction int; any
                    // other type leaves the reply at -1.
                    String serviceType = data.readString();
                    int direction = data.readInt();
                    CollaborationBinder deviceCollaborationManagerBinder5 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder5.service);
                    CollaborationManager collaborationManager3 = deviceCollaborationManagerBinder5.service.collaborationManager;
                    Objects.requireNonNull(collaborationManager3);
                    LogUtils.logInfo("handoff-CollaborationManger",
                            "switchDeviceVirtualService: serviceType = " + serviceType + ", direction = " + direction);
                    // A null service type throws NullPointerException here, before any reply is
                    // written.
                    Objects.requireNonNull(serviceType);
                    // switchCamera is handled by the else-if chain further down; the audio path
                    // runs only on an exact switchAudio match.
                    if (!serviceType.equals("switchCamera")) {
                        if (serviceType.equals("switchAudio")) {
                            if (collaborationManager3.mDmsdpController == null) {
                                Log.w("handoff-CollaborationManger", "switchAudio: mDmsdpController is null");
                            } else if (collaborationManager3.mDmsdpAdapter == null) {
                                Log.w("handoff-CollaborationManger", "switchAudio: mDmsdpAdapter is null");
                            } else {
                                LogUtils.logInfo("handoff-CollaborationManger", "switchAudio direction is " + direction);
                                // Audio needs controller, adapter and a connected device, each
                                // failure leaving -1. Once connected, the modem audio step runs
                                // first and sets no result, then the speaker and mic step decides
                                // the reply.
                                if (!collaborationManager3.isDeviceConnected()) {
                                    Log.e("handoff-CollaborationManger", "switchAudio: connectedDevice or adapter is null.");
                                } else {
                                    if (collaborationManager3.mDmsdpController == null) {
                                        Log.e("handoff-CollaborationManger", "switchVirModemAudio: mDmsdpController is null");
                                    } else if (collaborationManager3.mDmsdpAdapter == null) {
                                        Log.e("handoff-CollaborationManger", "switchVirModemAudio: mDmsdpAdapter is null");
                                    } else if (collaborationManager3.isDeviceConnected()) {
                                        Context context = collaborationManager3.mContext;
                                        // The TelephonyManager is fetched once and cached on the
                                        // manager; without a context it stays null and the phone
                                        // counts as not in a call.
                                        if (context != null && collaborationManager3.mTelephonyManager == null) {
                                            collaborationManager3.mTelephonyManager = context.getSystemService(TelephonyManager.class);
                                        }
                                        TelephonyManager telephonyManager = collaborationManager3.mTelephonyManager;
                                        boolean isCallingState;
                                        if (telephonyManager != null) {
                                            // Only CALL_STATE_OFFHOOK counts as a call; ringing or
                                            // idle skip modem routing.
                                            isCallingState = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
                                            SinkLogHelper.logStringAndFlag("isTelephonyCallingState: isCallingState is ",
                                                    isCallingState, "handoff-CollaborationManger");
                                        } else {
                                            isCallingState = false;
                                        }
                                        // During a call the virtual modem speaker and mic are
                                        // routed to the TV; the outcome of this step is only
                                        // logged.
                                        if (isCallingState) {
                                            DmsdpController dmsdpController3 = collaborationManager3.mDmsdpController;
                                            if (dmsdpController3.virSpeakerService != null && dmsdpController3.virMicService != null) {
                                                // With both virtual services present, nothing is
                                                // switched only when both are started and direction
                                                // is 0; any other combination, for example direction
                                                // 1 or a stopped virtual mic, calls
                                                // switchVirModemAudioToTv.
                                                if (dmsdpController3.virSpeakerStarted && dmsdpController3.virMicStarted && direction == 0) {
                                                    LogUtils.logInfo("handoff-CollaborationManger", "switchVirModemAudio: return success.");
                                                } else {
                                                    LogUtils.logInfo("handoff-CollaborationManger",
                                                            "switchVirModemAudio: switch to vir modem TV speaker and mic.");
                                                    collaborationManager3.mDmsdpController.switchVirModemAudioToTv();
                                                }
                                            } else {
                                                // Missing virtual services: the switch is marked
                                                // pending on the controller and the services are
                                                // requested from the adapter with mask 768.
                                                dmsdpController3.pendingModemSwitch = true;
                                                collaborationManager3.mDmsdpAdapter.requestDeviceService(dmsdpController3.connectedDevice, 768);
                                                LogUtils.logInfo("handoff-CollaborationManger", "switchVirModemAudio direction is " + direction);
                                            }
                                        } else {
                                            LogUtils.logInfo("handoff-CollaborationManger", "switchVirModemAudio: result fail");
                                        }
                                    } else {
                                        LogUtils.logInfo("handoff-CollaborationManger", "switchVirModemAudio: result fail");
                                    }
                                    // Bit 2: mic service missing, bit 4: speaker service missing
                                    DmsdpController dmsdpController4 = collaborationManager3.mDmsdpController;
                                    // Worked masks: mic and speaker present gives 0; mic missing
                                    // alone gives 2; mic present but speaker missing on a
                                    // non-convergence device gives 4; both missing gives 6. A
                                    // convergence device never adds 4, so its speaker service is
                                    // not required.
                                    if (dmsdpController4.micService != null) {
                                        i3 = 0;
                                    }
                                    if (!ProjectionUtil.isConvergenceDevice(dmsdpController4.connectedDevice) && collaborationManager3.mDmsdpController.speakerService == null) {
                                        i3 |= 4;
                                    }
                                    // Mask 0 means both needed services exist and the direction
                                    // picks the switch; a non-zero mask requests the missing
                                    // services in one call and replies 0 without switching.
                                    if (i3 == 0) {
                                        DmsdpController dmsdpController5 = collaborationManager3.mDmsdpController;
                                        // Audio goes back to the phone only when direction is 0
                                        // and speaker or mic is already started; direction 1
                                        // always goes to the TV; direction 0 with nothing started,
                                        // or any other direction such as 2, takes the error branch
                                        // and keeps -1.
                                        if (!dmsdpController5.speakerStarted && !dmsdpController5.micStarted || direction != 0) {
                                            if (direction == 1) {
                                                LogUtils.logInfo("handoff-CollaborationManger", "switchAudio: switch to TV speaker");
                                                result = collaborationManager3.switchAudioToTv();
                                            } else {
                                                Log.w("handoff-CollaborationManger", "switchAudio: error scenario");
                                            }
                                        } else {
                                            LogUtils.logInfo("handoff-CollaborationManger", "switchAudio: switch back to phone speaker and mic.");
                                            result = collaborationManager3.switchAudioToPhone();
                                        }
                                    } else {
                                        collaborationManager3.mDmsdpAdapter.requestDeviceService(collaborationManager3.mDmsdpController.connectedDevice, i3);
                                        result = 0;
                                    }
                                }
                            }
                        }
                    } else if (collaborationManager3.mDmsdpController == null) {
                        Log.w("handoff-CollaborationManger", "switchCamera: mDmsdpController is null");
                    } else if (collaborationManager3.mDmsdpAdapter == null) {
                        Log.w("handoff-CollaborationManger", "switchCamera: mDmsdpAdapter is null");
                    } else if (!collaborationManager3.isDeviceConnected()) {
                        Log.e("handoff-CollaborationManger", "switchCamera: connectedDevice or adapter is null.");
                    } else {
                        // Camera state comes from the global setting video_camera_state with
                        // default 2; without a context i3 keeps its initial 2. Only state 1 lets
                        // the switch proceed, anything else leaves -1.
                        Context context2 = collaborationManager3.mContext;
                        if (context2 != null) {
                            i3 = Settings.Global.getInt(context2.getContentResolver(), "video_camera_state", 2);
                        }
                        TextHelper.logDebugStringInt("getVideoCallCameraStatus, status=", i3, "handoff-CollaborationManger");
                        if (i3 != 1) {
                            LogUtils.logInfo("handoff-CollaborationManger", "switchCamera: Camera is no on. Can't switch camera.");
                        } else {
                            DmsdpController dmsdpController6 = collaborationManager3.mDmsdpController;
                            if (dmsdpController6.cameraService != null) {
                                // cameraStarted with direction 0 switches back to the phone; every
                                // other case, including direction 0 while the camera is not
                                // started, switches to the TV, and the controller's result is
                                // returned.
                                result = dmsdpController6.cameraStarted && direction == 0 ? dmsdpController6.switchCameraToPhone() : dmsdpController6.switchCameraToTv();
                            } else {
                                // Without a camera service the switch is marked pending and a
                                // virtual camera is requested with argument 1; the request's
                                // return is only logged and the reply is 0.
                                dmsdpController6.pendingCameraSwitch = true;
                                TextHelper.logDebugStringInt("switchCamera: mDeviceCameraService is null, so request virtual camera device, ret = ",
                                        collaborationManager3.mDmsdpAdapter.requestDeviceService(dmsdpController6.connectedDevice, 1), "handoff-CollaborationManger");
                                result = 0;
                            }
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 6:
                    String readString2 = data.readString();
                    DeviceCollaborationCallback asInterface = DeviceCollaborationCallback.DeviceCollaborationCallbackStub.asInterface(data.readStrongBinder());
                    CollaborationBinder deviceCollaborationManagerBinder6 = (CollaborationBinder) this;
                    HashMap<String, Integer> map3 = CollaborationService.statusCodes;
                    LogUtils.logInfo("handoff-CollaborationService", "registerCollaborationCallback packageName:" + readString2 + ", callback:" + asInterface);
                    // The caller's callback becomes the service's single callback, replacing any
                    // earlier one; the package name is only logged, and the reply is always 0.
                    deviceCollaborationManagerBinder6.service.callback = asInterface;
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 7:
                    String readString3 = data.readString();
                    DeviceCollaborationCallback asInterface2 = DeviceCollaborationCallback.DeviceCollaborationCallbackStub.asInterface(data.readStrongBinder());
                    CollaborationBinder deviceCollaborationManagerBinder7 = (CollaborationBinder) this;
                    HashMap<String, Integer> map4 = CollaborationService.statusCodes;
                    LogUtils.checkModuleLoggable("handoff-CollaborationService");
                    // Clears the one callback slot whichever callback the caller passes, and
                    // replies 0.
                    deviceCollaborationManagerBinder7.service.callback = null;
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 8:
                    // Arguments in order: device, an int data type, and a byte array payload
                    // passed on unchanged to the adapter.
                    CollaborationDevice readParcelable3 = (CollaborationDevice) ParcelHelper.readParcelable(data, CollaborationDevice.CREATOR);
                    int dataType = data.readInt();
                    byte[] payload = data.createByteArray();
                    CollaborationBinder deviceCollaborationManagerBinder8 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder8.service);
                    CollaborationManager collaborationManager4 = deviceCollaborationManagerBinder8.service.collaborationManager;
                    Objects.requireNonNull(collaborationManager4);
                    if (readParcelable3 == null) {
                        Log.e("handoff-CollaborationManger", "sendData: device is null");
                    } else {
                        String deviceId = readParcelable3.deviceId;
                        if (deviceId == null) {
                            Log.e("handoff-CollaborationManger", "sendData: deviceId is null");
                        } else {
                            DmsdpController dmsdpController7 = collaborationManager4.mDmsdpController;
                            if (dmsdpController7 == null) {
                                Log.e("handoff-CollaborationManger", "sendData: mDmsdpController is null");
                            } else {
                                // The target is looked up on the controller by the caller's
                                // deviceId; if the lookup returns null or there is no adapter, the
                                // reply stays -1.
                                DMSDPDevice targetDevice = dmsdpController7.getDeviceById(deviceId);
                                DmsdpAdapter dmsdpAdapter = collaborationManager4.mDmsdpAdapter;
                                if (dmsdpAdapter != null && targetDevice != null) {
                                    // The reply is whatever the adapter's sendData returns.
                                    result = dmsdpAdapter.sendData(targetDevice, dataType, payload);
                                } else {
                                    Log.e("handoff-CollaborationManger", "sendData: mDmsdpAdapter or device is null");
                                }
                            }
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 9:
                    CollaborationDevice readParcelable4 = (CollaborationDevice) ParcelHelper.readParcelable(data, CollaborationDevice.CREATOR);
                    String readString4 = data.readString();
                    CollaborationBinder deviceCollaborationManagerBinder9 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder9.service);
                    // Device and PIN string go to the manager without null checks here, and its
                    // status is returned unchanged.
                    int inputPinCode = deviceCollaborationManagerBinder9.service.collaborationManager.setInputPinCode(readParcelable4, readString4);
                    reply.writeNoException();
                    reply.writeInt(inputPinCode);
                    return true;
                case 10:
                    CollaborationDevice readParcelable5 = (CollaborationDevice) ParcelHelper.readParcelable(data, CollaborationDevice.CREATOR);
                    CollaborationBinder deviceCollaborationManagerBinder10 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder10.service);
                    // Same pattern for dismissing the PIN view for the given device.
                    int cancelPinView = deviceCollaborationManagerBinder10.service.collaborationManager.cancelPinView(readParcelable5);
                    reply.writeNoException();
                    reply.writeInt(cancelPinView);
                    return true;
                case 11:
                    // Arguments in order: service type, direction, package name, then an int flag
                    // where 0 means appAudio false.
                    String readString5 = data.readString();
                    int readInt3 = data.readInt();
                    String readString6 = data.readString();
                    if (data.readInt() == 0) {
                        appAudio = false;
                    }
                    CollaborationBinder deviceCollaborationManagerBinder11 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder11.service);
                    CollaborationManager collaborationManager5 = deviceCollaborationManagerBinder11.service.collaborationManager;
                    Objects.requireNonNull(collaborationManager5);
                    SinkLogHelper.appendAndLog(new StringBuilder()
                            .append("switchDeviceVirtualService: serviceType = ").append(readString5).append(", direction = ")
                            .append(readInt3).append(" ,packageName="), readString6, "handoff-CollaborationManger");
                    // Nothing is switched, and -1 is returned, without a controller, with a null
                    // or empty package name, or with a service type other than
                    // switchAudio_application; a null service type throws only when the package
                    // name is non-empty.
                    if (collaborationManager5.mDmsdpController == null) {
                        Log.e("handoff-CollaborationManger", "switchDeviceVirtualServiceForApp: mDmsdpController is null");
                    } else if (!TextUtils.isEmpty(readString6)) {
                        Objects.requireNonNull(readString5);
                        if (readString5.equals("switchAudio_application")) {
                            DmsdpController dmsdpController8 = collaborationManager5.mDmsdpController;
                            if (dmsdpController8 == null) {
                                Log.w("handoff-CollaborationManger", "switchAudioToApplication: mDmsdpController is null");
                            } else {
                                // If the mic is not yet started, audio is first moved to the TV;
                                // that result is ignored and the service check below still decides
                                // the reply.
                                if (!dmsdpController8.micStarted) {
                                    collaborationManager5.switchAudioToTv();
                                }
                                DmsdpController dmsdpController9 = collaborationManager5.mDmsdpController;
                                // Needs the controller's adapter and context plus a connected
                                // device with both speaker and mic services; otherwise only a log
                                // is written and the reply stays -1.
                                if (dmsdpController9.dmsdpAdapter != null && dmsdpController9.context != null) {
                                    DMSDPDeviceService speakerService;
                                    if (dmsdpController9.isDeviceConnected() && (speakerService = dmsdpController9.speakerService) != null && dmsdpController9.micService != null) {
                                        // Direction 1 with appAudio set tags the speaker service
                                        // with the package name under key 2202 and pushes the
                                        // update; any other combination removes that key and
                                        // pushes the update, and direction 0 also returns audio to
                                        // the phone. Example: direction 1 with flag 0 removes the
                                        // tag but leaves audio where it is.
                                        if (readInt3 == 1 && appAudio) {
                                            // The package name is stored only if ParamChecker
                                            // accepts it for key 2202; otherwise the update still
                                            // goes out without the tag.
                                            if (ParamChecker.isValidParam(2202, readString6)) {
                                                speakerService.e.put(2202, readString6);
                                            }
                                            dmsdpController9.dmsdpAdapter.updateDeviceService(dmsdpController9.speakerService);
                                        } else {
                                            speakerService.e.remove(Integer.valueOf(2202));
                                            dmsdpController9.dmsdpAdapter.updateDeviceService(dmsdpController9.speakerService);
                                            if (readInt3 == 0) {
                                                dmsdpController9.switchAudioToPhone();
                                            }
                                        }
                                        result = 0;
                                    } else {
                                        LogUtils.logInfo("handoff-DmsdpController",
                                                TextHelper.startBuilder("switchAudioToTv: device not connected or one audio service is null SpeakerService: ")
                                                        .append(dmsdpController9.speakerService).append(" MicService: ").append(dmsdpController9.micService).toString());
                                    }
                                } else {
                                    Log.w("handoff-DmsdpController", "switchAudioToTv: mDmsdpAdapter or mContext is null");
                                }
                            }
                            // The flag is saved on the controller whenever the service type
                            // matched, even if the switch above failed.
                            collaborationManager5.mDmsdpController.appAudio = appAudio;
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 12:
                    // Sends the current projection state for the connected device to all
                    // listeners: state 2, or 3 while the controller is disconnecting, with the
                    // caller's projectSdk. Without a controller or connected device nothing is
                    // sent; the reply is always 0.
                    int projectSdk = data.readInt();
                    CollaborationBinder deviceCollaborationManagerBinder12 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder12.service);
                    CollaborationManager collaborationManager = deviceCollaborationManagerBinder12.service.collaborationManager;
                    DmsdpController dmsdpController = collaborationManager.mDmsdpController;
                    if (dmsdpController == null) {
                        Log.w("handoff-CollaborationManger", "notifyAllConnectProjectionModeChanged mDmsdpController is null");
                    } else {
                        DMSDPDevice dMSDPDevice = dmsdpController.connectedDevice;
                        if (dMSDPDevice == null) {
                            Log.w("handoff-CollaborationManger", "notifyAllConnectProjectionModeChanged connectedDevice is null");
                        } else {
                            ProjectionUtil.getDeviceHashId(dMSDPDevice.a);
                            if (collaborationManager.mDmsdpController.disconnecting) {
                                i3 = 3;
                            }
                            ProjectionUtil.notifyAllConnectDmsdpDeviceState(0, i3, true, dMSDPDevice, projectSdk);
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 13:
                    CollaborationBinder deviceCollaborationManagerBinder13 = (CollaborationBinder) this;
                    CollaborationService.initCollaborationManager(deviceCollaborationManagerBinder13.service);
                    // The connected device id is written as the reply string directly after the
                    // no-exception marker, with no status int.
                    String connectedDeviceId = deviceCollaborationManagerBinder13.service.collaborationManager.getConnectedDeviceId();
                    reply.writeNoException();
                    reply.writeString(connectedDeviceId);
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the framework's standard
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        } else {
            // Lets a caller learn which interface this binder implements.
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }
}
