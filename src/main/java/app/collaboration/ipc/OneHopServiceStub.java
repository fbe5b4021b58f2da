/*
 * Decodes binder calls for the one-hop service interface and sends each transaction code to the
 * concrete OneHopServiceBinder, which every branch reaches by casting this object. Code 1 reports
 * an interface version. Codes 2 and 3 add and remove per-device callbacks in the binder's
 * callbackMap under OneHopServiceBinder.LOCK. Code 4 masks a requested service bitmap, and code 5
 * dispatches commands by service type. Registration also reads the shared HandoffConnMgr singleton
 * to push the current handoff state out through GarneTorManager. Each handled code checks
 * checkPermission and answers with writeNoException followed by one result value.
 */
package app.collaboration.ipc;

import handoff.GarnetorDeviceStateMachine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Optional;

import app.handoff.EmcomConnectManager;
import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import handoff3.VirtualDeviceSwitchManager;
import handoff4.PadCommonUtils;
import app.garnetor.GarneTorManager;
import app.device.HandoffUtils;
import util.PairedDeviceStore;
import app.veldalin.OneHopServiceBinder;
import util.CommUtils;
import util.LogUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * The subclass must be OneHopServiceBinder, because onTransact casts this object to that class on
 * codes 1 to 5; any other subclass fails there with ClassCastException.
 */
public abstract class OneHopServiceStub extends Binder implements IInterface {
    public OneHopServiceStub() {
        // Attaching the descriptor lets queryLocalInterface hand callers in the same process this
        // object directly instead of a proxy.
        this.attachInterface(this, "com.huawei.pcassistant.IOnehopServiceInterface");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        int ret;
        // Codes from FIRST_CALL_TRANSACTION (1) to LAST_CALL_TRANSACTION (16777215) are
        // application calls, so their parcels must start with this interface token;
        // enforceInterface throws SecurityException when the caller wrote a different one.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.huawei.pcassistant.IOnehopServiceInterface");
        }

        // INTERFACE_TRANSACTION asks for the descriptor, which is written without the no-exception
        // header that the other replies carry.
        if (code == 1598968902) {
            reply.writeString("com.huawei.pcassistant.IOnehopServiceInterface");
            return true;
        }

        // Version query: the reply is "2.0.0" only when checkPermission passes, otherwise an empty
        // string, and no exception is raised either way.
        if (code == 1) {
            String strInterface = "";
            if (((OneHopServiceBinder) this).checkPermission()) {
                strInterface = "2.0.0";
            }
            reply.writeNoException();
            reply.writeString(strInterface);
        } else if (code == 2) {
            // Register callback: the arguments are read as device id, serial number, service
            // bitmap and then callback binder, which must match the order the client writes them.
            String strDevId = data.readString();
            String strSn = data.readString();
            long serviceBitMap = data.readLong();
            long callbackBitMap = 0;
            IBinder binder = data.readStrongBinder();
            OnehopServiceCallback callback = null;
            // A null binder leaves callback null, so the request fails the input check below. A
            // same-process caller gets its real callback back from queryLocalInterface; any other
            // binder is wrapped in a proxy that marshals calls across processes.
            if (binder != null) {
                IInterface iinterface = binder
                    .queryLocalInterface("com.huawei.pcassistant.IOnehopServiceCallback");
                if (iinterface == null || !(iinterface instanceof OnehopServiceCallback)) {
                    callback = new OnehopServiceCallbackProxy(binder);
                } else {
                    callback = (OnehopServiceCallback) iinterface;
                }
            }
            OneHopServiceBinder service = (OneHopServiceBinder) this;
            // Each failure path (empty id or serial, missing callback, no permission, no supported
            // bits) leaves callbackBitMap at 0, and that 0 is what the caller gets back.
            if (!TextUtils.isEmpty(strDevId) && !TextUtils.isEmpty(strSn) && callback != null) {
                if (service.checkPermission()) {
                    // only the supported service bits are kept
                    long validBitMap = 0x1eL & serviceBitMap;
                    // Only bits 1 to 4 survive the mask: a request of 0x23 becomes 0x02, while
                    // 0x01 or 0x20 alone becomes 0, so nothing is registered or reported.
                    if (validBitMap != 0L) {
                        // Entries are keyed by id and serial joined with a dash, so one device
                        // holds a single callback. A new registration overwrites both the bitmap
                        // and the callback instead of merging them: registering 0x06 and then 0x08
                        // leaves 0x08.
                        String key = strDevId + "-" + strSn;
                        LogUtils.checkModuleLoggable("Handoff - OneHopServiceBinder");
                        // Unregistration uses the same lock on callbackMap, so this check-then-put
                        // cannot interleave with a removal.
                        synchronized (OneHopServiceBinder.LOCK) {
                            if (service.callbackMap.containsKey(key)) {
                                OneHopServiceBinder.CallbackInfo info = service.callbackMap.get(key);
                                info.serviceBitmap = validBitMap;
                                info.callback = callback;
                            } else {
                                OneHopServiceBinder.CallbackInfo info = new OneHopServiceBinder.CallbackInfo();
                                info.serviceBitmap = validBitMap;
                                info.callback = callback;
                                service.callbackMap.put(key, info);
                            }
                        }
                        HandoffConnMgr handoffManager = HandoffConnMgr.getInstance();
                        int deviceType = PairedDeviceStore.getDeviceType(handoffManager.mConnectedBtAddress);
                        int status;
                        // While not connected, status is 1 if a pair device is recorded and 0
                        // otherwise. While connected, status is 2 for device types accepted by
                        // isTypeTwoOrEight and 0 for the rest.
                        if (!handoffManager.isHandoffConnected()
                            && (handoffManager.mPairType != 5 || !handoffManager.isHandoffConnected())) {
                            if (handoffManager.mPairDev != null || handoffManager.isHandoffConnected()) {
                                status = 1;
                            } else {
                                status = 0;
                            }
                        } else if (handoff4.PadCommonUtils.isTypeTwoOrEight(deviceType)) {
                            status = 2;
                        } else {
                            status = 0;
                        }
                        TextHelper.logDebugStringInt("report handoff status:", status, "Handoff - OneHopServiceBinder");
                        // Maps status to the value reported: 0, 1 and 2 pass through unchanged, 3
                        // would keep the initial 3, and anything else is logged and sent as 0.
                        int reportStatus = 3;
                        if (status != 0) {
                            if (status == 1) {
                                reportStatus = 1;
                            } else if (status == 2) {
                                reportStatus = 2;
                            } else if (status != 3) {
                                Log.e("Handoff - OneHopServiceBinder", "error status");
                                reportStatus = 0;
                            }
                        } else {
                            reportStatus = 0;
                        }
                        // The MAC sent with the report comes from the recorded pair device
                        // whenever one exists, even if its brMac is null. Otherwise it is the
                        // connected Bluetooth address, so it can end up null.
                        HandoffConnMgr currentManager = HandoffConnMgr.getInstance();
                        int currentDeviceType = PairedDeviceStore.getDeviceType(currentManager.mConnectedBtAddress);
                        HandoffConnMgr macManager = HandoffConnMgr.getInstance();
                        PairDevice pairDevice = macManager.mPairDev;
                        Optional<String> optional;
                        if (pairDevice != null) {
                            optional = Optional.ofNullable(pairDevice.brMac);
                        } else {
                            String deviceMac = macManager.mConnectedBtAddress;
                            optional = deviceMac != null ? Optional.ofNullable(deviceMac) : Optional.empty();
                        }
                        String brMac = optional.orElse(null);
                        // The state machine is flagged as reporting only around the report call
                        // below and cleared straight after it.
                        GarnetorDeviceStateMachine.getInstance(service.context).setReporting(true);
                        TextHelper.logDebugBuilderInt(new StringBuilder().append("serviceBitmap: ").append(serviceBitMap)
                            .append(", deviceType: "), currentDeviceType, "Handoff - OneHopServiceBinder");
                        // Types -1 and 1 report the real status and MAC, but only when bit 0x4 is
                        // set in the raw request bitmap. Any other device type reports status 0
                        // with no MAC whatever bits were asked for.
                        if (currentDeviceType == -1) {
                            if ((serviceBitMap & 4L) == 4L) {
                                LogUtils.checkModuleLoggable("Handoff - OneHopServiceBinder");
                                GarneTorManager.getInstance().reportAccountBtConnectEvent(service.context, reportStatus, brMac);
                            }
                        } else if (currentDeviceType == 1) {
                            if ((serviceBitMap & 4L) == 4L) {
                                LogUtils.checkModuleLoggable("Handoff - OneHopServiceBinder");
                                GarneTorManager.getInstance().reportAccountBtConnectEvent(service.context, reportStatus, brMac);
                            }
                        } else {
                            LogUtils.checkModuleLoggable("Handoff - OneHopServiceBinder");
                            GarneTorManager.getInstance().reportAccountBtConnectEvent(service.context, 0, null);
                        }
                        GarnetorDeviceStateMachine.getInstance(service.context).setReporting(false);
                        // HandoffConnMgr receives the caller's unmasked bitmap, while the caller
                        // gets back the masked validBitMap.
                        HandoffConnMgr.getInstance().updateServiceBitmap(serviceBitMap);
                        callbackBitMap = validBitMap;
                    }
                }
            } else {
                Log.e("Handoff - OneHopServiceBinder", "registerCallback input is null");
            }
            reply.writeNoException();
            reply.writeLong(callbackBitMap);
        } else if (code == 3) {
            // Unregister uses the same id-serial key as registration, but reads no callback
            // binder.
            String strDevId = data.readString();
            String strSn = data.readString();
            long serviceBitMap = data.readLong();
            long isSuccess = 0;
            OneHopServiceBinder service = (OneHopServiceBinder) this;
            if (!TextUtils.isEmpty(strDevId) && !TextUtils.isEmpty(strSn)) {
                if (service.checkPermission()) {
                    long validBitMap = 0x1eL & serviceBitMap;
                    if (validBitMap != 0L) {
                        String key = strDevId + "-" + strSn;
                        LogUtils.checkModuleLoggable("Handoff - OneHopServiceBinder");
                        synchronized (OneHopServiceBinder.LOCK) {
                            if (service.callbackMap.containsKey(key)) {
                                OneHopServiceBinder.CallbackInfo info = service.callbackMap.get(key);
                                long registeredBitMap = info.serviceBitmap;
                                // Only bits that are both requested and registered are removed and
                                // returned. For example, registered 0x06 with a request of 0x0C
                                // gives isSuccess 0x04 and leaves 0x02. An unknown key returns 0.
                                isSuccess = validBitMap & registeredBitMap;
                                info.serviceBitmap = registeredBitMap & ~isSuccess;
                                // drop the entry once no service is left registered
                                if (info.serviceBitmap == 0L) {
                                    service.callbackMap.remove(key);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e("Handoff - OneHopServiceBinder", "unregisterCallback input is null");
            }
            reply.writeNoException();
            reply.writeLong(isSuccess);
        } else if (code == 4) {
            long count = data.readLong();
            // Supported-services query: the argument comes back masked to bits 1 to 4, so 0xFF
            // gives 0x1E; without permission the answer is 0.
            long result = ((OneHopServiceBinder) this).checkPermission() ? count & 0x1eL : 0L;
            reply.writeNoException();
            reply.writeLong(result);
        } else if (code == 5) {
            // Command dispatch by service type. The reply is -1 for no permission, an unknown
            // type, a null or invalid extra, or an unsupported command.
            int servicType = data.readInt();
            int cmd = data.readInt();
            String telExtraValue = data.readString();
            OneHopServiceBinder service = (OneHopServiceBinder) this;
            LogUtils.logInfo("Handoff - OneHopServiceBinder",
                "onCommand serviceType:" + servicType + ", command:" + cmd);
            if (service.checkPermission()) {
                // Type 3 goes straight to handleServiceCommand. Type 4 parses the extra string
                // into a PairDevice and accepts only command 1, which starts an
                // EmcomConnectManager connection to that device.
                if (servicType != 2) {
                    if (servicType == 3) {
                        ret = service.handleServiceCommand(cmd, telExtraValue);
                    } else if (servicType == 4) {
                        if (telExtraValue == null) {
                            Log.e("Handoff - OneHopServiceBinder", "SERVICE_COMMAND_START message null.");
                            ret = -1;
                        } else {
                            PairDevice device = app.device.HandoffUtils.parseDeviceInfo(telExtraValue);
                            // A parsed device without brMac is refused before any connection is
                            // attempted.
                            if (device.brMac == null) {
                                Log.e("Handoff - OneHopServiceBinder", "device brmac invalid");
                                ret = -1;
                            } else if (cmd == 1) {
                                ret = EmcomConnectManager.getInstance(service.context).start(device);
                            } else {
                                Log.e("Handoff - OneHopServiceBinder", "command unSupport.");
                                ret = -1;
                            }
                        }
                    } else {
                        ret = -1;
                    }
                } else if ("PAD".equals(CommUtils.getDeviceType())) {
                    ret = service.handleServiceCommand(cmd, telExtraValue);
                } else if (telExtraValue == null) {
                    Log.e("Handoff - OneHopServiceBinder", "PC_SERVICE_COMMAND message null.");
                    ret = -1;
                } else if (cmd == 1 || cmd == 2) {
                    ret = HandoffConnMgr.getInstance().handleCommand(servicType, cmd, telExtraValue);
                } else if (cmd == 3) {
                    // LOCAL switches only when not already in local mode and then marks the switch
                    // as manual; it returns 0 even if nothing changed. Any extra other than LOCAL
                    // or VIRTUAL is logged and rejected with -1.
                    if ("LOCAL".equals(telExtraValue)) {
                        VirtualDeviceSwitchManager switchManager = VirtualDeviceSwitchManager.getInstance();
                        if (!switchManager.isLocalMode()) {
                            switchManager.switchToLocal(205);
                            switchManager.setManualSwitch(true);
                        }
                        ret = 0;
                    } else if ("VIRTUAL".equals(telExtraValue)) {
                        VirtualDeviceSwitchManager.getInstance().switchToVirtual();
                        ret = 0;
                    } else {
                        String message = SinkLogHelper.concatStrings("handlePcCommandMediaSwitch message:",
                            telExtraValue);
                        Log.e("Handoff - OneHopServiceBinder", message);
                        ret = -1;
                    }
                } else {
                    String message = TextHelper.concatStringInt("handlePcProjection command:", cmd);
                    Log.e("Handoff - OneHopServiceBinder", message);
                    ret = -1;
                }
            } else {
                ret = -1;
            }
            reply.writeNoException();
            reply.writeInt(ret);
        } else {
            // Unknown codes fall back to Binder's default handling, which answers its own system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
