/*
 * Runs one of four unrelated jobs on whatever thread executes it, picked by dispatchTaskKind, with
 * four untyped objects cast to what that kind needs. Kind 0 waits briefly on a semaphore and, if
 * the decision service is connected, applies a function to its connection. Kind 1 starts BLE
 * advertising. Kind 2 fills the distributed file manager's peer and group fields and notifies the
 * pending session callback. Any other kind parses a handoff JSON message and routes it by its
 * request_method_name.
 */
package app.decision;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.decision.DecisionServiceImpl;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HwIconnectBleAdvertisorControl;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff.dfs2.CallbackHolder;
import handoff.dfs2.HandoffDistributedFileManager;
import app.handoff8.HmdfsActionNotification;
import belnevex.BelneVexHandler;
import belnevex.BelneVexManager;
import app.handoff.service.ServiceCallback;
import app.decision.ipc.DecisionCallback;
import util.LogUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run: 0, 1 and 2 each have a case, and every other value takes the
     * handoff-request branch; it also fixes how the four objects below are cast.
     */
    public final int dispatchTaskKind;
    /**
     * The payloads have no fixed type, so an object of the wrong type for the kind throws
     * ClassCastException when run executes, not when the task is built.
     */
    public final Object dispatchTaskObj1;
    public final Object dispatchTaskObj2;
    public final Object dispatchTaskObj3;
    public final Object dispatchTaskObj4;

    /**
     * The kind comes last, after the four payloads in the order run reads them.
     */
    public DispatchTask(final Object obj1, final Object obj2, final Object obj3, final Object obj4, final int dispatchTaskKindVal) {
        this.dispatchTaskKind = dispatchTaskKindVal;
        this.dispatchTaskObj1 = obj1;
        this.dispatchTaskObj2 = obj2;
        this.dispatchTaskObj3 = obj3;
        this.dispatchTaskObj4 = obj4;
    }

    @Override
    public final void run() {
        switch (dispatchTaskKind) {
            case 0:
                DecisionServiceImpl decisionService = (DecisionServiceImpl)dispatchTaskObj1;
                Function dispatch = (Function) dispatchTaskObj2;
                DecisionCallback decisionCallback = (DecisionCallback) dispatchTaskObj3;
                final Semaphore semaphore = (Semaphore) dispatchTaskObj4;
                // A missing service fails with NullPointerException before the wait starts.
                Objects.requireNonNull(decisionService);
                DecisionLog.logInfo("DecisionServiceImpl", "lock tryAcquire");
                boolean semaphoreResult;
                try {
                    // Waits at most 65 ms for a permit, and an interrupt is treated the same as a
                    // timeout.
                    semaphoreResult = semaphore
                            .tryAcquire(65, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    DecisionLog.logError(
                            "DecisionServiceImpl", "InterruptedException in connect decision service");
                    semaphoreResult = false;
                }
                if (!semaphoreResult) {
                    DecisionLog.logWarn("DecisionServiceImpl", "connect decision service timeout");
                    // When a callback is present, only an error line is logged under its name, and
                    // nothing is called on the callback object here.
                    if (decisionCallback != null) {
                        DecisionLog.logError("DecisionCallback", "onTimeout");
                    }
                    return;
                }
                // Holding the permit is not enough: if the service reports it is not connected,
                // the task ends with nothing dispatched and nothing logged.
                if (decisionService.connected) {
                    DecisionLog
                            .logInfo("DecisionServiceImpl", "rebind decision success, start dispatch");
                    // The function receives the service's connection, and its return value is
                    // dropped.
                    dispatch
                            .apply(decisionService.connection);
                }
                return;
            case 1:
                HwIconnectBleAdvertisorControl controlObj = (HwIconnectBleAdvertisorControl) dispatchTaskObj1;
                byte[] payload = (byte[]) dispatchTaskObj2;
                String firstParam = (String) dispatchTaskObj3;
                String secondParam = (String) dispatchTaskObj4;
                HwIconnectBleAdvertisorControl.startAdvertising(controlObj, payload, firstParam, secondParam);
                return;
            case 2:
                HandoffDistributedFileManager fileManager = (HandoffDistributedFileManager) dispatchTaskObj1;
                String peerDeviceIdVal = (String) dispatchTaskObj2;
                byte[] serverMsg = (byte[]) dispatchTaskObj3;
                byte[] clientMsg = (byte[]) dispatchTaskObj4;
                // Replaces any earlier transfer task with a new holder around the manager's
                // transfer callback.
                fileManager.transferTask = new CallbackHolder(fileManager.transferCallback);
                fileManager.peerDeviceId = peerDeviceIdVal;
                // The group the files are shared with this peer in: the name the manager's offline
                // and leave calls use.
                fileManager.deviceId = "OneHop_MDFS_PC";
                // The local id is derived from the peer id through CollaborationUtils, not read
                // from this device.
                fileManager.localDeviceId = CollaborationUtils.stripMacColons(peerDeviceIdVal);
                LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                        "sendGetHmdfsSwitchMsg...");
                // The session callback is looked up by the manager's pending state. When none is
                // registered, only an error is logged, and the fields set above stay set.
                ServiceCallback callBackUnit = fileManager.channelSessions
                        .get(fileManager.pendingState);
                if (callBackUnit == null) {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew",
                            "sendGetHmdfsSwitchMsg businessCallback is null");
                } else {
                    HmdfsActionNotification hmdfsActionNotification = new HmdfsActionNotification();
                    // These values (type 1, name and flags 8) are passed unchanged to onPacket.
                    hmdfsActionNotification.actionType = 1;
                    hmdfsActionNotification.actionName = "uninitGroupName";
                    hmdfsActionNotification.actionFlags = 8;
                    callBackUnit
                            .onPacket(hmdfsActionNotification);
                }
                if (serverMsg != null) {
                    // The copy is made but not kept.
                    Arrays.copyOf(serverMsg, serverMsg.length);
                }
                // The manager keeps no client message (nothing reads one), so this copy is not
                // kept either.
                if (clientMsg != null) {
                    Arrays.copyOf(clientMsg, clientMsg.length);
                }
                return;
            default:
                BelneVexManager homeManager = (BelneVexManager) dispatchTaskObj1;
                String tagPackage = (String) dispatchTaskObj2;
                String tagMsg = (String) dispatchTaskObj3;
                Context tagContext = (Context) dispatchTaskObj4;

                String belneVexTag = BelneVexManager.LOG_TAG;
                Objects.requireNonNull(homeManager);
                // TextUtils.isEmpty is true for null as well as "", so either one logs a warning
                // and leaves defaultPackageName as it was.
                if (TextUtils.isEmpty(tagMsg)) {
                    Log.w(belneVexTag, "Para from handoff is empty.");
                } else {
                    try {
                        // The package name is stored before parsing, so it is updated even when
                        // the message below is not valid JSON.
                        homeManager.defaultPackageName = tagPackage;
                        JSONObject jsonObj = new JSONObject(tagMsg);
                        // A missing or non-numeric method name becomes -1, and a missing device id
                        // becomes "". Since -1 matches no branch, such a request falls through to
                        // the generic HiCom send at the end.
                        int requestMethodName = jsonObj.optInt("request_method_name", -1);
                        String requestDeviceId = jsonObj.optString("request_device_id", "");
                        LogUtils.logInfo(belneVexTag, "Process handoff data, request method name : "
                                + requestMethodName);
                        // For example, {"request_method_name":12,"request_device_id":"d1"} first
                        // sends to d1 over HiCom and then unbinds, while 10 starts device
                        // discovery through the module adapter.
                        if (requestMethodName == 1) {
                            BelneVexHandler.sendQrCode(jsonObj, tagPackage, tagContext);
                        } else if (requestMethodName == 10) {
                            if (homeManager.moduleAdapter != null) {
                                homeManager.moduleAdapter.startDeviceFind();
                            } else {
                                Log.e(belneVexTag, "moduleAdapter is null.");
                                // Without an adapter the request is dropped. Nothing else is
                                // skipped, because the chain ends after this branch.
                                return;
                            }
                        } else if (requestMethodName == 11) {
                            BelneVexHandler.listTrustDevices(jsonObj, tagPackage);
                        } else if (requestMethodName == 12) {
                            homeManager.sendByHiCom(requestDeviceId, "requestFromBelnevex", tagPackage, jsonObj);
                            BelneVexHandler.unbindDevice(jsonObj, tagPackage);
                        } else if (requestMethodName == 3) {
                            BelneVexHandler.checkPermission(jsonObj, tagPackage);
                        } else if (requestMethodName == 14) {
                            BelneVexHandler.exchangeAbility(jsonObj, tagPackage);
                        } else {
                            // Any other number, -1 included, is forwarded to the request's device
                            // id under the "requestFromBelnevex" label.
                            homeManager.sendByHiCom(requestDeviceId, "requestFromBelnevex", tagPackage, jsonObj);
                        }
                    } catch (JSONException e2) {
                        // Malformed text fails in the JSONObject constructor and lands here, so no
                        // handler runs.
                        Log.e(belneVexTag, "Process SynHandOff data json error.");
                    }
                }
                return;
        }
    }
}
