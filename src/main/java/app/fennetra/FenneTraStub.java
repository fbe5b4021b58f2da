/*
 * Receives Binder calls on the IFenneTraInterface descriptor and acts as their server side.
 * Transaction 1 stores a client callback in the shared FenneTraManager singleton and immediately
 * pushes an "updateStates" JSON report of the PC connection and its features through it.
 * Transaction 2 parses a JSON command and turns its "function" name into a manager or
 * PcDeviceManager action. The concrete subclass must be FenneTraService.FenneTraBinder, because
 * both handlers cast this to that type to reach the service.
 */
package app.fennetra;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.fennetra.FenneTraService;

import java.util.Objects;

import app.handoff12.CastFeatures;
import app.handoff.dfx.HandoffBdReport;
import app.remotemanager.FenneTraManager;

import org.json.JSONException;
import org.json.JSONObject;

import util.EmuiUtils;
import util.LogUtils;

/**
 * Subclasses supply the service; the cast to FenneTraService.FenneTraBinder in onTransact throws
 * ClassCastException for any other subclass.
 */
public abstract class FenneTraStub extends Binder implements IInterface {
    public FenneTraStub() {
        // Registering the descriptor lets queryLocalInterface return this object to same-process
        // callers, so they skip parceling.
        attachInterface(this, "com.huawei.fennetra.IFenneTraInterface");
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        FenneTraCallback callback;
        // Only codes in Binder's first-to-last call transaction range carry the interface token,
        // so only those are checked against the descriptor.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.huawei.fennetra.IFenneTraInterface");
        }
        // 1598968902 is the interface descriptor query
        if (code != 1598968902) {
            int multipleScreenState = 0;
            // Code 1 registers a callback and replies with the current states at once, so the
            // client needs no separate query.
            if (code == 1) {
                FenneTraCallback asInterface = null;
                IBinder binder = data.readStrongBinder();
                // A null binder leaves callback null; the handler then only logs and still replies
                // normally.
                if (binder == null) {
                    callback = asInterface;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.huawei.fennetra.IFenneTraCallback");
                    // A same-process callback is used directly; a remote one is wrapped in a proxy
                    // that marshals sendResult calls.
                    if (localInterface != null && (localInterface instanceof FenneTraCallback)) {
                        callback = (FenneTraCallback) localInterface;
                    } else {
                        callback = new FenneTraCallbackProxy(binder);
                    }
                }
                FenneTraService.FenneTraBinder serviceBinder = (FenneTraService.FenneTraBinder) this;
                LogUtils.checkModuleLoggable("FenneTraService");
                if (callback == null) {
                    Log.e("FenneTraService", "callback is null");
                } else {
                    FenneTraManager manager = FenneTraManager.getInstance();
                    Objects.requireNonNull(manager);
                    // The callback is kept on the singleton so later state updates from
                    // FenneTraManager can reach the same client.
                    manager.callback = callback;
                    FenneTraManager currentManager = FenneTraManager.getInstance();
                    FenneTraService service = serviceBinder.getService();
                    Objects.requireNonNull(currentManager);
                    currentManager.version = EmuiUtils.getAppVersionCode(service);
                    if (currentManager.callback == null) {
                        Log.e("RemotePcManager", "iFenneTraCallback is null");
                    } else {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("function", "updateStates");
                            json.put("version", currentManager.version);
                            // While the PC device is not ready, the report carries only function,
                            // version and stateConnect 0.
                            if (!PcDeviceManager.getInstance().ready) {
                                json.put("stateConnect", 0);
                                json.toString();
                                LogUtils.checkModuleLoggable("RemotePcManager");
                                currentManager.callback.sendResult(json.toString());
                            } else {
                                LogUtils.checkModuleLoggable("RemotePcManager");
                                // When multiScreen is true, switchState is 2 and multiScreenSwitch
                                // becomes true; otherwise both read as off (0 and false).
                                int switchState = PcDeviceManager.getInstance().multiScreen ? 2 : 0;
                                currentManager.multiScreenSwitch = switchState == 2;
                                json.put("stateConnect", 2);
                                json.put("stateScreenshots", 1);
                                json.put("stateGetFile", 1);
                                // stateStartRecord is 1 only when the connected device's feature
                                // set supports screen sharing.
                                int startRecordState = CastFeatures.isShareScreenSupported(PcDeviceManager.getInstance().getDeviceFeatures()) ? 1 : 0;
                                // stateMultipleScreen keeps its initial 0 unless PC screen sharing
                                // is supported.
                                if (CastFeatures.isPcShareScreenSupported()) {
                                    multipleScreenState = 1;
                                }
                                json.put("stateStartRecord", startRecordState);
                                json.put("stateMultipleScreen", multipleScreenState);
                                json.put("stateMultipleScreenSwitch", switchState);
                                json.toString();
                                LogUtils.checkModuleLoggable("RemotePcManager");
                                currentManager.callback.sendResult(json.toString());
                            }
                        } catch (JSONException | RemoteException e) {
                            Log.e("RemotePcManager", "JSONException | RemoteException error");
                        }
                    }
                    LogUtils.checkModuleLoggable("FenneTraService");
                }
                reply.writeNoException();
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The string must be a JSON object with a "function" field; that field alone
                // selects the action.
                String command = data.readString();
                FenneTraService.FenneTraBinder serviceBinder = (FenneTraService.FenneTraBinder) this;
                LogUtils.checkModuleLoggable("FenneTraService");
                FenneTraManager manager = FenneTraManager.getInstance();
                FenneTraService service = serviceBinder.getService();
                Objects.requireNonNull(manager);
                try {
                    String function = new JSONObject(command).getString("function");
                    // Unknown function names leave action at -1, which matches no branch, so the
                    // command is silently ignored.
                    int action = -1;
                    switch (function) {
                        case "pcDisconnect":
                            action = 4;
                            break;
                        case "pcScreenshots":
                            action = 0;
                            break;
                        case "pcStartRecord":
                            action = 1;
                            break;
                        case "pcGetFile":
                            action = 2;
                            break;
                        case "pcMultipleScreen":
                            action = 3;
                            break;
                        default:
                            break;
                    }
                    if (action == 0) {
                        // Example: {"function":"pcScreenshots"} maps to action 0 and sends manager
                        // action 6; "pcGetFile" maps to 2 and sends action 7.
                        manager.sendAction(6, service);
                    } else if (action != 1) {
                        if (action != 2) {
                            if (action != 3) {
                                if (action == 4) {
                                    // A disconnect first closes business event 5 with the current
                                    // time, then asks PcDeviceManager to delete the device.
                                    long currentTimeMillis = System.currentTimeMillis();
                                    HandoffBdReport.finishBizEventWithTime(5, currentTimeMillis);
                                    PcDeviceManager.getInstance().sendDeleteDevice(0);
                                }
                            } else {
                                manager.startMultipleScreen(service);
                            }
                        } else {
                            manager.sendAction(7, service);
                        }
                    } else {
                        LogUtils.checkModuleLoggable("RemotePcManager");
                        PcDeviceManager.getInstance().startVideoRecord();
                    }
                } catch (JSONException e) {
                    Log.e("RemotePcManager", "JSONException error");
                }
                reply.writeNoException();
                return true;
            }
        } else {
            // The descriptor query returns the interface name without reading the data parcel.
            reply.writeString("com.huawei.fennetra.IFenneTraInterface");
            return true;
        }
    }
}
