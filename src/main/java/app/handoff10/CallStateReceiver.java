/*
 * Watches call and precise call state on a phone subscription and forwards changes to a
 * HandoffCallManager's handler, unless InCallService handling is switched on. registerCallReceiver
 * must run first. It stores the context, obtains TelephonyManager and SubscriptionManager, and
 * subscribes to subscription changes. Each change then calls refreshListeners, which unregisters
 * every recorded PhoneStateCallback and registers again. The listener map and the callActive flag
 * are shared by these paths, and the registration methods all hold the instance lock.
 */
package app.handoff10;

import android.content.Context;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.android.telephony.PhoneStateListenerEx;
import com.huawei.android.telephony.PreciseCallStateEx;
import com.huawei.android.telephony.SubscriptionManagerEx;

import app.handoff8.HandoffCallNotify;
import app.handoff8.HandoffPreciseCallStateNotify;

import app.handoff.dfx.BdReporter;
import app.handoff2.TextHelper;
import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import display.DeviceUtils;
import app.device.HandoffUtils;
import handoff.incall.HandoffInCallServiceManager;
import handoff.protocol.ChipCapabilities;
import model.CallEntry;
import session.CallSessionManager;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CallStateReceiver {
    private static final String TAG = "HandoffCallStatusReceiver";
    /**
     * Created lazily by getInstance; volatile, so every thread reading it sees the reference once
     * it is assigned.
     */
    public static volatile CallStateReceiver instance;
    /**
     * When set, it must be a HandoffCallStateCallback, because both state callbacks cast it and
     * any other implementation would throw ClassCastException.
     */
    public CallEventListener callback = null;
    public Context context;
    public TelephonyManager telephonyManager = null;
    public SubscriptionManager subscriptionManager = null;
    public SubscriptionChangeListener subscriptionChangeListener = null;
    /**
     * Keyed by subscription id and holding only listeners that listen() accepted, so
     * unregisterListeners can look them up and stop them later.
     */
    public ConcurrentHashMap<Integer, PhoneStateListener> phoneStateListeners = new ConcurrentHashMap<>(16);
    /**
     * Starts false and stays false until an offhook state is reported.
     */
    public AtomicBoolean callActive = new AtomicBoolean(false);

    public interface CallEventListener {
    }

    /**
     * Any subscription change rebuilds all listeners, so a SIM whose subscription id changes after
     * registration gets a listener under its new id.
     */
    public final class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener {
        @Override
        public final void onSubscriptionsChanged() {
            LogUtils.logInfo(TAG, "onSubscriptionsChanged...");
            refreshListeners();
        }
    }

    /**
     * One instance per registered subscription; subId is mapped to its SIM slot so that events are
     * forwarded only while that slot reports a nonzero SIM state.
     */
    public final class PhoneStateCallback extends PhoneStateListenerEx {
        public int subId;

        public PhoneStateCallback(int subId2) {
            this.subId = subId2;
        }

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            // A SecurityException from the parent handler is only logged, so the flag update and
            // the forwarding below still run.
            try {
                super.onCallStateChanged(state, incomingNumber);
            } catch (SecurityException e) {
                LogUtils.logInfo(TAG, "permission denied");
            }
            // idle clears the flag, offhook sets it, ringing leaves it unchanged
            if (state == 0) {
                CallStateReceiver.this.callActive.set(false);
            } else if (state == 2) {
                CallStateReceiver.this.callActive.set(true);
            }
            if (CallStateReceiver.this.callback != null) {
                int slot = SubscriptionManagerEx.getSlotIndex(this.subId);
                if (SubscriptionManagerEx.getSimStateForSlotIndex(slot) != 0) {
                    HandoffCallStateCallback callback2 = (HandoffCallStateCallback) CallStateReceiver.this.callback;
                    Objects.requireNonNull(callback2);
                    LogUtils.logInfo("HandoffCallManager", "listenCallState, call state : " + state);
                    // With InCallService support on, nothing is sent from here, and the camera/mic
                    // switch check below is skipped as well.
                    if (HandoffInCallServiceManager.getInstance().inCallSupported) {
                        LogUtils.logInfo("HandoffCallManager", "support InCallService business, no need to send call state change.");
                        return;
                    }
                    HandoffCallManager handoffCallManager = callback2.manager;
                    Objects.requireNonNull(handoffCallManager);
                    final int displayId = HwPCManagerEx.getFocusedDisplayId();
                    final int virtualDisplayId = DeviceUtils.getVirtualDisplayId();

                    TextHelper.logDebugFiveParts("displayId: ", displayId, "virtual displayId: ", virtualDisplayId, "HandoffCallManager");

                    // The notify carries the raw state, the focused and virtual display ids, 1 or
                    // 0 for an active session, and the incoming number; contact and location
                    // lookups that find nothing leave their fields null.
                    boolean inCall = CallSessionManager.Holder.INSTANCE.isCallActive();
                    HandoffCallNotify callNotify = new HandoffCallNotify();
                    callNotify.callType = state;
                    callNotify.callState = displayId;
                    callNotify.callDirection = inCall ? 1 : 0;
                    callNotify.callerName = incomingNumber;
                    callNotify.callFlags = virtualDisplayId;
                    callNotify.callerNumber = handoffCallManager.getContactName(incomingNumber).orElse(null);
                    final Optional<String> optional = handoffCallManager.getLocationFromNum(incomingNumber);
                    callNotify.callerAvatar = optional.orElse(null);
                    // Posting to the manager's handler means the notify is processed on that
                    // handler's thread after this callback returns.
                    handoffCallManager.handler.sendMessage(handoffCallManager.handler.obtainMessage(57, callNotify));
                    // The camera/mic switch branch is considered only when the paired remote
                    // device type is 1; other types fall through to the "not support" log.
                    if (HandoffManager.getInstance().getRemotePairedDevicesType(callback2.manager.context) == 1) {
                        Context managerContext = callback2.manager.context;
                        boolean isSupportCameraMicSwitch;
                        // Support needs the debug flag and DMSDP enabled, and the length check
                        // needs at least 19 bytes so that index 18 exists. For example, a 18-byte
                        // array gives 17 >= 18, which is false, so it is treated as unsupported.
                        if (HandoffCallManager.debugEnabled && ChipCapabilities.isDmsdpEnabled(managerContext)) {
                            // byte 18 of the capability data marks camera/mic switch support
                            byte[] capabilities = HandoffUtils.remoteCapabilities;
                            if (capabilities != null && capabilities.length - 1 >= 18 && capabilities[18] == 1) {
                                LogUtils.logInfo("HandoffCallManager", "getIsSupportCameraMicSwitch true");
                                isSupportCameraMicSwitch = true;
                            } else {
                                LogUtils.logInfo("HandoffCallManager", "getIsSupportCameraMicSwitch false");
                                isSupportCameraMicSwitch = false;
                            }
                        } else {
                            LogUtils.logInfo("HandoffCallManager", "getIsSupportCameraMicSwitch false");
                            isSupportCameraMicSwitch = false;
                        }
                        if (isSupportCameraMicSwitch) {
                            LogUtils.logInfo("HandoffCallManager", "Support virtual device switch.");
                            HandoffCallManager handoffCallManager2 = callback2.manager;
                            Objects.requireNonNull(handoffCallManager2);
                            LogUtils.logInfo("HandoffCallManager", "notifyHandUpAndOffCall. state: " + state);
                            // Only states 0, 1 and 2 pass. Ringing then returns without reporting,
                            // so only offhook and idle produce a CallEntry.
                            if (state != 0 && state != 2 && state != 1) {
                                TextHelper.logWarnStringInt("Invalid call state : ", state, "HandoffCallManager");
                                return;
                            }
                            CallEntry callEntry = new CallEntry();
                            int deviceType = -1;
                            // Offhook: deviceType is 1 when the focused display id is nonzero,
                            // else 0. It is only logged, and the entry records mHoldingOn.
                            if (state == 2) {
                                if (HwPCManagerEx.getFocusedDisplayId() != 0) {
                                    deviceType = 1;
                                } else {
                                    deviceType = 0;
                                }
                                TextHelper.logDebugFiveParts("CALL hand up. callType : ", -1, " , deviceType : ", deviceType, "HandoffCallManager");
                                callEntry.mHoldingOn = 1001;
                            } else if (state != 0) {
                                LogUtils.logInfo("HandoffCallManager", "It is ringtone.");
                                return;
                            } else {
                                if (NotificationUtils.getInstance(handoffCallManager2.context).isMediaSwitchToSource()) {
                                    deviceType = 0;
                                } else {
                                    deviceType = 1;
                                }
                                TextHelper.logDebugFiveParts("CALL hand of. callType : ", -1, " , deviceType : ", deviceType, "HandoffCallManager");
                                callEntry.mHoldingOff = 1003;
                            }
                            // Each accepted event yields one report, whose entry has either the on
                            // field or the off field set, never both.
                            BdReporter.getInstance().reportCallEvent(callEntry);
                            return;
                        }
                    }
                    LogUtils.logInfo("HandoffCallManager", "Not support virtual device switch.");
                    return;
                }
            }
            // Reached when there is no callback or when the slot's SIM state was 0.
            boolean logEnabled = LogUtils.hwLogEnabled;
            Log.e(TAG, "mCallStateReceiver is null on callStateChanged");
        }

        @Override
        public final void onPreciseCallStateChangedCallBack(PreciseCallStateEx preciseCallState) {
            // Unlike onCallStateChanged, no SIM-state check is made here. The background,
            // foreground and ringing states are posted with the display ids and the session flag
            // as message 59, unless InCallService support is on.
            int backgroundCallState = PreciseCallStateEx.getBackgroundCallState(preciseCallState);
            int foregroundCallState = PreciseCallStateEx.getForegroundCallState(preciseCallState);
            int ringingCallState = PreciseCallStateEx.getRingingCallState(preciseCallState);
            CallEventListener callback2 = CallStateReceiver.this.callback;
            if (callback2 != null) {
                HandoffCallStateCallback stateCallback = (HandoffCallStateCallback) callback2;
                if (HandoffInCallServiceManager.getInstance().inCallSupported) {
                    LogUtils.logInfo("HandoffCallManager", "support InCallService business, no need to send precise call state change.");
                } else {
                    HandoffCallManager handoffCallManager = stateCallback.manager;
                    Objects.requireNonNull(handoffCallManager);
                    int displayId = HwPCManagerEx.getFocusedDisplayId();
                    int virtualDisplayId = DeviceUtils.getVirtualDisplayId();
                    boolean callStatus = CallSessionManager.Holder.INSTANCE.isCallActive();
                    HandoffPreciseCallStateNotify preciseCallStateNotify = new HandoffPreciseCallStateNotify();
                    preciseCallStateNotify.callState = backgroundCallState;
                    preciseCallStateNotify.callId = foregroundCallState;
                    preciseCallStateNotify.callType = ringingCallState;
                    preciseCallStateNotify.callFlags = displayId;
                    preciseCallStateNotify.callDuration = callStatus ? 1 : 0;
                    preciseCallStateNotify.callOrigin = virtualDisplayId;
                    handoffCallManager.handler.sendMessage(handoffCallManager.handler.obtainMessage(59, preciseCallStateNotify));
                }
            } else {
                boolean logEnabled = LogUtils.hwLogEnabled;
                Log.e(TAG, "mCallStateReceiver is null on preciseCallStateChangedCallBack");
            }
            // The parent handler runs last, whether or not a callback was present or anything was
            // posted.
            super.onPreciseCallStateChangedCallBack(preciseCallState);
        }

        @Override
        public final void onServiceStateChanged(ServiceState serviceState) {
            // Only passes the state to the parent and runs a logging check; nothing is forwarded.
            super.onServiceStateChanged(serviceState);
            Objects.toString(serviceState);
            LogUtils.checkModuleLoggable(TAG);
        }
    }

    /**
     * Creation happens under the class monitor, so concurrent first calls share one instance.
     */
    public static synchronized CallStateReceiver getInstance() {
        CallStateReceiver callStateReceiver;
        synchronized (CallStateReceiver.class) {
            if (instance == null) {
                instance = new CallStateReceiver();
            }
            callStateReceiver = instance;
        }
        return callStateReceiver;
    }

    /**
     * Walks the phone slots in order, registers a PhoneStateCallback for the first slot whose
     * first subscription id is valid, then returns, so each call adds at most one listener. Slots
     * with no id, -1 or an invalid id are skipped, and so is every slot while telephonyManager is
     * null. Example: slot 0 has no subscription and slot 1 has id 3, so slot 0 is skipped and the
     * listener is stored under key 3.
     */
    public final synchronized void registerListeners() {
        boolean isSubIdExist = false;
        int totalPhones = MSimTelephonyManager.getDefault().getPhoneCount();
        int i = 0;
        while (true) {
            if (i >= totalPhones) {
                break;
            }
            int[] subId = SubscriptionManagerEx.getSubId(i);
            int subIdToRegister = -1;
            if (subId != null && subId.length != 0) {
                subIdToRegister = subId[0];
            }
            if (subIdToRegister != -1 && this.telephonyManager != null) {
                if (!SubscriptionManagerEx.isValidSubscriptionId(subIdToRegister)) {
                    i++;
                    isSubIdExist = false;
                } else {
                    PhoneStateCallback phoneStateCallback = new PhoneStateCallback(subIdToRegister);
                    // If listen throws SecurityException, the listener is not stored, yet the
                    // method still returns, so later slots are not tried.
                    try {
                        this.telephonyManager.listen(phoneStateCallback, 2080);
                        this.phoneStateListeners.put(Integer.valueOf(subIdToRegister), phoneStateCallback);
                        LogUtils.logInfo(TAG, "registerCallState, add listener, subId :" + subIdToRegister + ", i:" + i);
                        isSubIdExist = true;
                    } catch (SecurityException e) {
                        boolean isSubIdExist2 = LogUtils.hwLogEnabled;
                        Log.e(TAG, "permission denied");
                        isSubIdExist = true;
                    }
                    if (isSubIdExist) {
                        return;
                    }
                }
            } else {
                i++;
            }
        }
    }

    public final synchronized void registerCallReceiver(Context context2) {
        // A null context is only logged. Registration is skipped when both subscription fields are
        // already set. If the phone service is not a TelephonyManager, only the context is stored,
        // so a later call tries again.
        if (context2 == null) {
            boolean logEnabled = LogUtils.hwLogEnabled;
            Log.e(TAG, "registerCallReceiver context is null");
        } else if (this.subscriptionManager == null || this.subscriptionChangeListener == null) {
            this.context = context2;
            Object obj = this.context.getSystemService("phone");
            if (obj instanceof TelephonyManager) {
                this.telephonyManager = (TelephonyManager) obj;
                this.subscriptionManager = SubscriptionManager.from(this.context);
                this.subscriptionChangeListener = new SubscriptionChangeListener();
                // The change listener is added before refreshListeners, so every subscription
                // change from here on also rebuilds the listeners.
                this.subscriptionManager.addOnSubscriptionsChangedListener(this.subscriptionChangeListener);
                refreshListeners();
                return;
            }
            boolean logEnabled2 = LogUtils.hwLogEnabled;
            Log.e(TAG, "get telephony manager fail!");
        } else {
            LogUtils.logInfo(TAG, "already registered");
        }
    }

    public final synchronized void refreshListeners() {
        LogUtils.logInfo(TAG, "registerCallState");
        // The keys are copied first, so unregisterListeners walks a snapshot rather than the key
        // set it removes from; registerListeners then fills the map again.
        ArrayList<Integer> subIdLists = new ArrayList<>(this.phoneStateListeners.keySet());
        unregisterListeners(subIdLists);
        registerListeners();
    }

    /**
     * Empty input is only logged. Ids of -1 are skipped; every other recorded id is unregistered
     * and dropped from the map, even when it is no longer valid.
     */
    public final synchronized void unregisterListeners(List<Integer> subIdLists) {
        if (subIdLists.size() == 0) {
            boolean logEnabled = LogUtils.hwLogEnabled;
            Log.e(TAG, "subIdLists is null or empty not need to remove");
            return;
        }
        Iterator<Integer> it = subIdLists.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            // A null element would throw NullPointerException on unboxing.
            int subId = it.next().intValue();
            if (subId == -1) {
                continue;
            }
            if (this.phoneStateListeners.containsKey(Integer.valueOf(subId))) {
                LogUtils.logInfo(TAG, "removeSubIdListListen, subId" + subId);
                // listen with 0 stops the callback before the entry is dropped. This relies on
                // telephonyManager being set, which always holds because entries are only added
                // while it is non-null.
                this.telephonyManager.listen(this.phoneStateListeners.get(Integer.valueOf(subId)), 0);
                this.phoneStateListeners.remove(Integer.valueOf(subId));
            }
        }
    }
}
