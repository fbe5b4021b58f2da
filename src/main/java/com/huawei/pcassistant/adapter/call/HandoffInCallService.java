/*
 * Receives calls from the platform telecom framework as a bound in-call service. On phone devices
 * it turns each call into a CallInfo kept in the shared HandoffInCallServiceManager list
 * pendingCalls. onBind decides whether to serve the binding at all, and resets the id counter and
 * the list. onCallAdded builds the CallInfo, registers a CallStateListener carrying the same id,
 * and then either posts the entry to the manager's handler or only queues it. The listener later
 * finds the entry by id, updates it, dispatches it through CallInfoDispatcher and removes it on
 * disconnect, while other device types only log.
 */
package com.huawei.pcassistant.adapter.call;

import app.handoff2.TextHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.InCallService;
import android.util.Log;

import app.handoff3.HandoffManager;

import app.handoff.message.CallInfo;

import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff4.PadCommonUtils;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import app.handoff10.HandoffCallManager;

import app.handoff11.AppLogger;

import util.CommUtils;

import util.LogUtils;

import handoff.incall.CallInfoDispatcher;
import handoff.incall.HandoffInCallServiceManager;

public class HandoffInCallService extends InCallService {

    /**
     * Counter for generated call ids. onCallAdded post-increments it, so after a bind the first
     * call gets HandoffCall_0 and the second HandoffCall_1. It is reset only in onBind on phones.
     */
    public int callIndex = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        // A null intent or a missing action becomes an empty string, which fails the interface
        // check below and yields a null binder.
        String action = Optional.ofNullable(intent)
                .map(Intent::getAction)
                .orElse("");
        LogUtils.logInfo("HandoffInCallService", "onBind(), action: " + action);
        // Only the telecom in-call binding is served; any other action returns null.
        if (InCallService.SERVICE_INTERFACE.equals(action)) {
            boolean isHandoffInCallServiceSupport = HandoffInCallServiceManager.getInstance().inCallSupported;
            // When the manager reports in-call handoff as unsupported, the component's enabled
            // state is set to 2, the platform's value for a disabled component, and the bind is
            // refused with null.
            if (!isHandoffInCallServiceSupport) {
                Log.e("HandoffInCallService", "telecom bind HandoffIncallService, but not in correct scene.");
                PadCommonUtils.setComponentEnabled(this, HandoffInCallService.class, 2);
                return null;
            }
            // Each fresh binding on a phone restarts the ids and drops calls left from the
            // previous session, so ids in pendingCalls stay unique within one binding.
            if ("PHONE".equals(CommUtils.getDeviceType())) {
                callIndex = 0;
                HandoffInCallServiceManager.getInstance().pendingCalls.clear();
            }
            return super.onBind(intent);
        } else {
            return null;
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        LogUtils.logInfo("HandoffInCallService", "onUnbind executed.");
        // Clearing here means callbacks still registered on calls from the ended session find no
        // entry to update or dispatch.
        if ("PHONE".equals(CommUtils.getDeviceType())) {
            HandoffInCallServiceManager.getInstance().pendingCalls.clear();
        }
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        LogUtils.logInfo("HandoffInCallService", "onCreate()...");
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo("HandoffInCallService", "onDestroy()...");
        super.onDestroy();
    }

    @Override
    public final void onCallAdded(Call call) {
        super.onCallAdded(call);
        if (call == null) {
            Log.e("HandoffInCallService", "onCallAdded(), but call is null.");
            return;
        }
        LogUtils.logInfo("HandoffInCallService", TextHelper.startBuilder("onCallAdded(), callSate: ")
                .append(call.getState()).toString());

        if ("PHONE".equals(CommUtils.getDeviceType())) {
            // The same id goes into both the CallInfo and the listener, and it is the only key
            // CallStateListener uses to find this entry in pendingCalls later.
            String callId = TextHelper.startBuilder("HandoffCall_").append(callIndex++).toString();
            call.registerCallback(new CallStateListener(callId));
            HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
            int state = call.getState();
            // getCallNum returns an empty string rather than null on failure, so a call with no
            // readable number still gets a CallInfo.
            String callNum = getCallNum(call);
            if (callId != null && callNum != null) {
                LogUtils.logInfo("HandoffInCallServiceManager", "onCallAdded, callId: " + callId);
                CallInfo callInfo = new CallInfo();
                callInfo.callId = callId;
                callInfo.callState = state;
                callInfo.callNum = callNum;
                // Contact, display and headset details are gathered only when the manager can
                // forward the call. Otherwise the bare CallInfo is queued, and state changes
                // update only its state.
                if (manager.handler != null && manager.inCallSupported) {
                    callInfo.contactName = (String) HandoffCallManager.getInstance().getContactName(callNum).orElse(null);
                    callInfo.contactDetail = (String) HandoffCallManager.getInstance().getContactDetail(callNum).orElse(null);
                    int focusedDisplayId = HwPCManagerEx.getFocusedDisplayId();
                    int virtualDisplayId = AppLogger.getVirtualDisplayId();
                    int headSetDevice = HandoffManager.InstanceHolder.instance.isHeadsetConnected() ? 1 : 0;
                    callInfo.displayId = focusedDisplayId;
                    callInfo.virtualDisplayId = virtualDisplayId;
                    callInfo.headSetDevice = headSetDevice;
                    // A call that is already active or on hold when it is added is marked
                    // activatedState 1.
                    if (state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING) {
                        callInfo.activatedState = 1;
                    }
                    // Calls already active before the collaboration started are only sent when allowed
                    if (callInfo.activatedState == 1 && !manager.relaySupported) {
                        // A call skipped here is also never added to pendingCalls, so its later
                        // state changes and its disconnect find no entry and are not forwarded.
                        LogUtils.logInfo("HandoffInCallServiceManager",
                                "onCallAdded, do not send call ActivatedBeforeCollaboration");
                    } else {
                        manager.pendingCalls.add(callInfo);
                        Handler handler = manager.handler;
                        // Message 51 carries the CallInfo object to the manager's handler, and the
                        // same object stays in pendingCalls for later state updates.
                        handler.sendMessage(handler.obtainMessage(51, callInfo));
                    }
                } else {
                    manager.pendingCalls.add(callInfo);
                }
            } else {
                Log.e("HandoffInCallServiceManager", "onCallAdded, but callId or callNum is null");
            }
        }
    }

    @Override
    public final void onCallRemoved(Call call) {
        LogUtils.logInfo("HandoffInCallService", "onCallRemoved...");
        super.onCallRemoved(call);
    }

    /**
     * Static callback that holds only the generated id and reaches shared state through the
     * HandoffInCallServiceManager singleton rather than through the service instance.
     */
    public static final class CallStateListener extends Call.Callback {

        public String mId;

        public CallStateListener(String callId) {
            mId = callId;
        }

        @Override
        public final void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            if (call == null) {
                Log.e("HandoffInCallService", "call state changed, but call is null.");
                return;
            }
            LogUtils.logInfo("HandoffInCallService", TextHelper.startBuilder("onStateChanged: mId: ")
                    .append(mId).append(",  state: ").append(state).toString());

            HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
            String callId = mId;
            // On disconnect, the first matching entry is marked disconnected, dispatched with code
            // 0 when forwarding is possible, and removed. The loop breaks right after the remove,
            // so the iterator is not advanced past the structural change.
            if (state == Call.STATE_DISCONNECTED) {
                if (callId != null) {
                    TextHelper.logDebugStrings("onCallRemoved, callId: ", callId, "HandoffInCallServiceManager");
                    Iterator<CallInfo> iterator = manager.pendingCalls.iterator();
                    while (iterator.hasNext()) {
                        CallInfo callInfo = iterator.next();
                        if (callId.equals(callInfo.callId)) {
                            callInfo.callState = Call.STATE_DISCONNECTED;
                            if (manager.handler != null && manager.inCallSupported) {
                                callInfo.clone().ifPresent(new CallInfoDispatcher(manager, 0));
                            }
                            manager.pendingCalls.remove(callInfo);
                            break;
                        }
                    }
                } else {
                    Log.e("HandoffInCallServiceManager", "onCallRemoved, but callId is null.");
                }
                // The callback is unregistered on every disconnect, even when no entry matched, so
                // no further events arrive for this call.
                call.unregisterCallback(this);
            } else {
                // For any other state, the matching entry's state is always updated. Display and
                // headset info are refreshed and a clone is dispatched with code 1 only when the
                // manager can forward, and the method returns after the first match.
                if (callId != null) {
                    TextHelper.logDebugStrings("onCallStateChange, callId: ", callId, "HandoffInCallServiceManager");
                    Iterator<CallInfo> iterator = manager.pendingCalls.iterator();
                    while (iterator.hasNext()) {
                        CallInfo callInfo = iterator.next();
                        if (callId.equals(callInfo.callId)) {
                            callInfo.callState = state;
                            if (manager.handler != null && manager.inCallSupported) {
                                int focusedDisplayId = HwPCManagerEx.getFocusedDisplayId();
                                int virtualDisplayId = AppLogger.getVirtualDisplayId();
                                int headSetDevice = HandoffManager.InstanceHolder.instance.isHeadsetConnected() ? 1 : 0;
                                StringBuilder builder = new StringBuilder();
                                builder.append("onCallStateChange, callId: ");
                                builder.append(callId);
                                builder.append(", callState: ");
                                builder.append(state);
                                builder.append(", displayId: ");
                                SinkLogHelper.appendFiveParts(builder, focusedDisplayId, ", virtual displayId: ",
                                        virtualDisplayId, ", headSetDevice: ");
                                TextHelper.logDebugBuilderInt(builder, headSetDevice, "HandoffInCallServiceManager");
                                callInfo.displayId = focusedDisplayId;
                                callInfo.virtualDisplayId = virtualDisplayId;
                                callInfo.headSetDevice = headSetDevice;
                                callInfo.clone().ifPresent(new CallInfoDispatcher(manager, 1));
                            }
                            return;
                        }
                    }
                    return;
                }
                Log.e("HandoffInCallServiceManager", "onCallStateChange, but callId is null");
            }
        }
    }

    /**
     * Gets the number by dropping the first four characters of the handle string (the length of
     * tel:) without checking the scheme, then percent-decoding the rest, so tel:%2B123 gives +123.
     * A null details or handle, or a string shorter than four characters, gives an empty string.
     */
    private String getCallNum(Call call) {
        if (Objects.isNull(call.getDetails()) || Objects.isNull(call.getDetails().getHandle())) {
            Log.e("HandoffInCallService", "getCallNum(), get null error.");
            return "";
        }
        try {
            return Uri.decode(call.getDetails().getHandle().toString()
                    .substring("tel:".length()));
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("HandoffInCallService", "getCallNum(), get StringIndexOutOfBoundsException");
            return "";
        }
    }
}
