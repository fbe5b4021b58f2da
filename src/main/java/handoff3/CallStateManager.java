/*
 * Watches telephony call state on one SIM subscription and passes each change on to the
 * collaboration side. registerCallState drops every earlier listener and then attaches a
 * CallStateListener to the first phone slot that holds a valid subscription.
 * SubscriptionChangeListener repeats that whenever subscriptions change. On each call-state event
 * the listener toggles proximity on collaborationService and sends a HandoffCallNotify through the
 * switch manager reached via the callback. When camera/mic switching is supported, it also pushes
 * an off-hook or idle update through the same callback and reports it to BdReporter. Listeners are
 * tracked in listenersBySubId and are only registered or unregistered while telephonyManager is
 * set.
 */
package handoff3;

import android.content.Context;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;

import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.android.telephony.PhoneStateListenerEx;
import com.huawei.android.telephony.SubscriptionManagerEx;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.handoff2.TextHelper;
import app.handoff3.CallDirectionManager;
import app.handoff8.HandoffCallNotify;
import app.handoff11.AppLogger;
import app.handoff12.CastFeatures;
import app.handoff.dfx.BdReporter;
import app.handoff15.NotificationUtils;
import app.brarilia.BrariLia;
import handoff.protocol.ChipCapabilities;
import model.CallEntry;

import util.LogUtils;

public final class CallStateManager {

    private static final String TAG = "Handoff-CallManagerNew";

    /**
     * Values stored in HandoffCallNotify.callDirection: 1 when CallDirectionManager reports an
     * outgoing call, 0 otherwise.
     */
    private static final int CALL_DIRECTION_OUT = 1;

    private static final int CALL_DIRECTION_IN = 0;

    /**
     * Read once when the class loads, so later changes to the wired Windows cast setting have no
     * effect; this is the first of three conditions for the camera/mic switch path.
     */
    public static final boolean supportsCameraMicSwitch
            = CastFeatures.isWiredWindowsCastEnabled();

    public Context context;

    public TelephonyManager telephonyManager;

    public SubscriptionManager subscriptionManager;

    public SubscriptionChangeListener subscriptionListener;

    /**
     * Maps a subscription id to its registered CallStateListener, using a raw ArrayMap with
     * initial capacity 16; removeSubIdListeners empties it whenever it gets past its early
     * returns.
     */
    public ArrayMap listenersBySubId = new ArrayMap<>(16);

    /**
     * When this is null, the proximity toggling in onCallStateChanged is skipped.
     */
    public HandoffMultiCastBaseManager collaborationService;

    public CallStateCallback callback;

    /**
     * Holds the constructor's own copy of the key, or null; only the flag check that gates the
     * camera/mic switch path reads it.
     */
    public byte[] pcKey;

    /**
     * Listener bound to one subscription id; subId resolves the SIM slot whose state decides
     * whether an event is handled.
     */
    public final class CallStateListener extends PhoneStateListenerEx {

        public int subId;

        public CallStateListener(int subid) {
            subId = subid;
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            Objects.toString(state);
            LogUtils.checkModuleLoggable(TAG);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // An event is handled only when the SIM state of this subscription's slot is known;
            // otherwise only the error log and the superclass call run.
            final int slotId = SubscriptionManagerEx.getSlotIndex(subId);
            int simState = SubscriptionManagerEx.getSimStateForSlotIndex(slotId);
            if (simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                LogUtils.logInfo(TAG, "listenCallState, call state : " + state);
                if (collaborationService != null) {
                    // Proximity follows the call: idle turns it off and resets its state to 0,
                    // off-hook turns it on, and ringing leaves it unchanged.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        collaborationService.isProximityEnabled = false;
                        collaborationService.setProximityState(0);
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        collaborationService.isProximityEnabled = true;
                    }
                }

                int displayId = HwPCManagerEx.getFocusedDisplayId();
                int virtualDisplayId = AppLogger.getVirtualDisplayId();
                TextHelper.logDebugFiveParts("displayId: ", displayId, "virtual displayId: ",
                    virtualDisplayId, TAG);

                int callDirection;
                if (CallDirectionManager.getInstance().isCallOut()) {
                    callDirection = CALL_DIRECTION_OUT;
                } else {
                    callDirection = CALL_DIRECTION_IN;
                }

                HandoffCallNotify callNotify = new HandoffCallNotify();
                callNotify.callType = state;
                callNotify.callState = displayId;
                callNotify.callDirection = callDirection;
                callNotify.callerName = incomingNumber;
                callNotify.callFlags = virtualDisplayId;
                callNotify.callerNumber = null;
                callNotify.callerAvatar = null;

                // forward the call state through the switch manager
                VirtualDeviceSwitchManager switchManager = ((CallStateListenerAdapter) CallStateManager.this.callback).switchManager;
                // The line above needs callback to be a non-null CallStateListenerAdapter, because
                // it runs before the null checks in the camera/mic branch below.
                LogUtils.logInfo("Handoff-VirtualDeviceSwitchManager", "onSendCallState.");
                switchManager.callStateSender.sendCallState(callNotify);

                boolean isSupportCameraMicSwitch;
                // All three checks must hold: the class-load feature flag, DMSDP enabled for this
                // context, and BrariLia.isFlag18Set returning true for pcKey.
                if (supportsCameraMicSwitch && ChipCapabilities.isDmsdpEnabled(context)
                    && BrariLia.isFlag18Set(pcKey)) {
                    isSupportCameraMicSwitch = true;
                    LogUtils.logInfo(TAG, "getIsSupportCameraMicSwitch true");
                } else {
                    isSupportCameraMicSwitch = false;
                    LogUtils.logInfo(TAG, "getIsSupportCameraMicSwitch false");
                }

                if (isSupportCameraMicSwitch) {
                    // Device type starts at 1; off-hook sets it to 0 only when the focused display
                    // id is 0, and idle recomputes it from the media-switch state.
                    int deviceTypeForWindows = 1;
                    LogUtils.logInfo(TAG, "Support virtual device switch.");
                    LogUtils.logInfo(TAG, "notifyHandUpAndOffCall. state: " + state);
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        int focusedDisplayId = HwPCManagerEx.getFocusedDisplayId();
                        // Example: camera on and focused display 2 give onCallStateChanged(0, 1,
                        // 1), while camera off on display 0 gives (0, 0, 0).
                        int callTypeForWindows = CollaborationUtils.isCameraOn() ? 1 : 0;
                        if (focusedDisplayId == 0) {
                            deviceTypeForWindows = 0;
                        }
                        TextHelper.logDebugFiveParts("CALL hand up. callType : ", callTypeForWindows,
                            " , deviceType : ", deviceTypeForWindows, TAG);
                        // If the callback is null here, nothing is forwarded and no event is
                        // reported.
                        if (CallStateManager.this.callback == null) {
                            Log.e(TAG, "mCallback is null");
                        } else {
                            ((CallStateListenerAdapter) CallStateManager.this.callback).onCallStateChanged(0, callTypeForWindows,
                                deviceTypeForWindows);
                            CallEntry callEntry = new CallEntry();
                            // The off-hook report sets mHoldingOn to 1001, while the idle branch
                            // below sets mHoldingOff to 1003.
                            callEntry.mHoldingOn = 1001;
                            BdReporter.getInstance().reportCallEvent(callEntry);
                        }

                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // Device type is 1 when media has not been switched to the source and 0
                        // when it has; this update always carries status 1 and call type -1.
                        deviceTypeForWindows = !NotificationUtils.getInstance(context)
                            .isMediaSwitchToSource()
                            ? 1 : 0;
                        TextHelper.logDebugFiveParts("CALL hand of. callType : ", -1,
                            " , deviceType : ", deviceTypeForWindows, TAG);
                        if (CallStateManager.this.callback == null) {
                            Log.e(TAG, "mCallback is null");
                        } else {
                            ((CallStateListenerAdapter) CallStateManager.this.callback).onCallStateChanged(1, -1, deviceTypeForWindows);
                            CallEntry callEntry = new CallEntry();
                            callEntry.mHoldingOff = 1003;
                            BdReporter.getInstance().reportCallEvent(callEntry);
                        }
                    } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                        // RING, do nothing.
                        LogUtils.logInfo(TAG, "It is ringtone.");
                    } else {
                        TextHelper.logWarnStringInt("Invalid call state : ", state, TAG);
                    }
                } else {
                    LogUtils.logInfo(TAG, "Not support virtual device switch.");
                }
            } else {
                Log.e(TAG, "mCallStateReceiver is null on callStateChanged");
            }
            // The superclass call runs for every event, whether or not the SIM and feature checks
            // passed.
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Re-runs registerCallState on each subscription change so the watched subscription follows
     * SIM changes; it only fires once it has been added to a SubscriptionManager.
     */
    public final class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener {

        @Override
        public void onSubscriptionsChanged() {
            registerCallState();
        }
    }

    /**
     * A null context returns early and leaves context, callback and pcKey all null. A non-null key
     * is copied, so later changes to the caller's array do not reach pcKey.
     */
    public CallStateManager(Context contextTmp, byte[] pcKeyTmp, CallStateCallback callback) {
        if (contextTmp == null) {
            Log.e(TAG, "context is null.");
            return;
        }
        context = contextTmp;
        this.callback = callback;
        if (pcKeyTmp != null) {
            pcKey = Arrays.copyOf(pcKeyTmp, pcKeyTmp.length);
        }
    }

    /**
     * Removes every current listener first, then walks the slots in order and registers one
     * listener, with event mask 2080, on the first slot whose first sub id is valid. The loop
     * breaks after that attempt even if listen throws IllegalStateException, so at most one
     * subscription is watched. Example: if slot 0 has no subscription and slot 1 has sub 3, only
     * sub 3 is listened to. While telephonyManager is null, every slot is skipped.
     */
    public void registerCallState() {
        LogUtils.logInfo(TAG, "registerCallState");
        // A copy of the keys is passed because removeSubIdListeners clears the map after reading
        // from it.
        removeSubIdListeners(new ArrayList<>(listenersBySubId.keySet()));
        final MSimTelephonyManager mSimTm = MSimTelephonyManager.getDefault();
        int phoneCount = mSimTm.getPhoneCount();
        for (int i = 0; i < phoneCount; i++) {
            // Only the first id a slot reports is used; a null or empty array counts as invalid.
            int[] subId = SubscriptionManagerEx.getSubId(i);
            int subid =
                ((subId != null && (subId.length != 0)) ? subId[0] : SubscriptionManager.INVALID_SUBSCRIPTION_ID);
            if (subid == SubscriptionManager.INVALID_SUBSCRIPTION_ID
                || !SubscriptionManagerEx.isValidSubscriptionId(subid)
                || telephonyManager == null) {
                continue;
            }

            try {
                CallStateListener listener = new CallStateListener(subid);
                telephonyManager.listen(listener, 2080);
                listenersBySubId.put(subid, listener);
                LogUtils.logInfo(TAG, "addSubIdListListen, add listener, subId :" + (subid)
                    + ", i:" + i);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException! ");
            }
            break;
        }
    }

    /**
     * Unregisters each listed id from last to first by listening with LISTEN_NONE, skipping
     * INVALID_SUBSCRIPTION_ID, and then clears the whole map. An empty list or a null
     * telephonyManager returns first and leaves the map unchanged. The list itself must not be
     * null.
     */
    public void removeSubIdListeners(List<Integer> subIdLists) {
        if (subIdLists.size() == 0) {
            Log.e(TAG, "subIdLists is null or empty not need to remove");
            return;
        }
        if (telephonyManager == null) {
            Log.e(TAG, "removeSubIdListListen mTelephonyManager is null ");
            return;
        }
        for (int i = subIdLists.size() - 1; i >= 0; i--) {
            int subId = subIdLists.get(i);
            TextHelper.logDebugStringInt("removeSubIdListListen, subId", subId, TAG);
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                PhoneStateListener listener = (PhoneStateListener) listenersBySubId.get(subId);
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
        }
        listenersBySubId.clear();
    }

    /**
     * Declares no methods, so the manager casts callback to CallStateListenerAdapter to reach
     * onCallStateChanged and its switch manager.
     */
    public interface CallStateCallback {
    }
}
