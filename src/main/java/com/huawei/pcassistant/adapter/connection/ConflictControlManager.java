/*
 * Coordinates preemption of existing distributed connection tasks before a new connection
 * proceeds, and delivers one PreemptionResult to the caller's PreemptionCallback. requestTaskRun
 * stores the callback, classifies current tasks with getLastConnectBusinessType, and arms a 6000
 * ms timeout on a private handler thread. It then asks disconnectable tasks to drop and records
 * them in lastConnectionTaskInfos. deviceStateListener, registered in the constructor, posts
 * success once every recorded task reports processState 0; on car devices these decisions go to
 * CarConflictManager instead. The timeout and success paths both funnel through
 * dispatchPreemptionResult into notifyPreemptionResult, which clears the callback and the task
 * list under the object's lock.
 */
package com.huawei.pcassistant.adapter.connection;

import handoff.DeviceStateNotifier;

import android.allconnect.DistributedTaskInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.common.OneHopApplication;

import handoff.HandoffConnectAdapter;

import handoff8.HandoffRunnable;

import handoff10.HandoffWifiAccepter;

import handoff4.ConnectionJsonUtils;
import handoff4.PadCommonUtils;

import app.crash.HandlerConsumer;

import app.projection.device.OneHopDeviceStatus;

import app.handoff2.TextHelper;

import util.LogUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ConflictControlManager {
    /**
     * Tasks this manager asked to disconnect and is still waiting on. The list is guarded by
     * synchronized(this): requestTaskRun fills it, the listener drains it, and
     * notifyPreemptionResult empties it.
     */
    public ArrayList lastConnectionTaskInfos = new ArrayList();

    /**
     * Handler on ConflictControlManagerThread; message what 0 is the preemption timeout.
     */
    public ConflictHandler handler;

    /**
     * Receives parallel lists, where serviceTypeList[i] names the service whose JSON state is
     * serviceStateJsonList[i]. A missing type entry is treated as an empty string.
     */
    public DeviceStateNotifier.DeviceStateListener deviceStateListener = new DeviceStateNotifier.DeviceStateListener() {
        @Override
        public final void onDevicesChanged(List serviceTypeList, List serviceStateJsonList) {
            String currentDeviceId;
            int currentCount;
            int serviceState;
            int drivingDisconnectFlag;
            String serviceType;
            String serverStateJson;
            // On a car device, the current CarConflictManager task decides the result and this
            // manager's recorded list is not consulted. Without a known task device id, every
            // report is ignored.
            if (OneHopDeviceStatus.isCarDevice()) {
                CarConflictManager instance = CarConflictManager.InstanceHolder.INSTANCE;
                DistributedTaskInfo taskInfo = instance.lastTaskInfo;
                if (taskInfo != null) {
                    currentDeviceId = taskInfo.getDeviceId();
                } else {
                    currentDeviceId = null;
                }
                if (!TextUtils.isEmpty(currentDeviceId)) {
                    for (currentCount = 0; currentCount < serviceStateJsonList.size(); currentCount++) {
                        if (currentCount < serviceTypeList.size()) {
                            serviceType = (String) serviceTypeList.get(currentCount);
                        } else {
                            serviceType = "";
                        }
                        serverStateJson = (String) serviceStateJsonList.get(currentCount);
                        String deviceId = ConnectionJsonUtils.getStringFromJson(serverStateJson, "deviceId");
                        serviceState = ConnectionJsonUtils.getIntFromJson((String) serviceStateJsonList.get(currentCount), "processState");
                        LogUtils.logInfo("Handoff-CarConfictManager", TextHelper.startBuilder("currentDeviceId:")
                                .append(PadCommonUtils.maskMiddle(deviceId))
                                .append(" serviceType:").append(serviceType)
                                .append(" serviceState:").append(serviceState)
                                .toString());
                        // Makes sure CarConflictManager's handler exists before it is used below.
                        instance.ensureHandlerThread();
                        // For the tracked device with an allowed service name, drivingStatus 1
                        // with a result other than agree holds back the outcome, and only an
                        // explicit reject posts the denied runnable. Any other report, meaning a
                        // driving flag other than 1 or an agree result, posts success and ends
                        // processing. Each post first removes pending what 1 messages on that
                        // handler.
                        if (TextUtils.equals(deviceId, currentDeviceId)
                                && instance.allowedServiceNames.contains(serviceType)) {
                            drivingDisconnectFlag = ConnectionJsonUtils.getIntFromJson((String) serviceStateJsonList.get(currentCount), "drivingStatus");
                            String disconnectResult = ConnectionJsonUtils.getStringFromJson((String) serviceStateJsonList.get(currentCount), "disconnectResult");
                            if (drivingDisconnectFlag == 1 && !TextUtils.equals(disconnectResult, "agree")) {
                                if (TextUtils.equals(disconnectResult, "reject")) {
                                    LogUtils.logInfo("Handoff-CarConfictManager", "processDeviceStateChange reject disconnect");
                                    instance.handler.removeMessages(1);
                                    instance.handler.post(HandoffRunnable.CONFLICT_PREEMPT_DENIED);
                                }
                            } else {
                                LogUtils.logInfo("Handoff-CarConfictManager", "processDeviceStateChange PREEMPTION_SUCCESS");
                                instance.handler.removeMessages(1);
                                instance.handler.post(HandoffRunnable.CONFLICT_PREEMPT_SUCCESS);
                                return;
                            }
                        }
                        // A tracked device whose service reaches processState 0 also ends
                        // handling, with the handle runnable.
                        if (TextUtils.equals(deviceId, currentDeviceId) && serviceState == 0) {
                            instance.handler.removeMessages(1);
                            instance.handler.post(HandoffRunnable.CONFLICT_PREEMPT_HANDLE);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            // The non-car path runs under the same lock as requestTaskRun and
            // notifyPreemptionResult, so the recorded list cannot change while it is being
            // scanned.
            synchronized (ConflictControlManager.this) {
                if (!ConflictControlManager.this.lastConnectionTaskInfos.isEmpty()) {
                    LogUtils.logInfo("Handoff-ConflictControlManager", "mLastConnectionTaskInfoList size:" + ConflictControlManager.this.lastConnectionTaskInfos.size());
                    for (currentCount = 0; currentCount < serviceStateJsonList.size(); currentCount++) {
                        // In this branch, serviceType holds the reported device id and
                        // serverStateJson holds the service type.
                        serviceType = ConnectionJsonUtils.getStringFromJson((String) serviceStateJsonList.get(currentCount), "deviceId");
                        serviceState = ConnectionJsonUtils.getIntFromJson((String) serviceStateJsonList.get(currentCount), "processState");
                        if (currentCount < serviceTypeList.size()) {
                            serverStateJson = (String) serviceTypeList.get(currentCount);
                        } else {
                            serverStateJson = "";
                        }
                        LogUtils.logInfo("Handoff-ConflictControlManager", "currentDeviceId:"
                                + PadCommonUtils.maskMiddle(serviceType) + " serviceType:" + serverStateJson + " serviceState:" + serviceState);
                        // Only a report with processState 0 counts as a recorded task having
                        // dropped. The first recorded entry matching both device id and service
                        // type is removed by index, and the manual index with a break avoids
                        // touching the iterator after the removal.
                        if (serviceState == 0) {
                            Iterator iterator = ConflictControlManager.this.lastConnectionTaskInfos.iterator();
                            int index = 0;
                            while (iterator.hasNext()) {
                                DistributedTaskInfo lastInfo = (DistributedTaskInfo) iterator.next();
                                if (lastInfo == null
                                        || !TextUtils.equals(lastInfo.getDeviceId(), serviceType)
                                        || !TextUtils.equals(lastInfo.getServiceType(), serverStateJson)) {
                                    index++;
                                } else {
                                    ConflictControlManager.this.lastConnectionTaskInfos.remove(index);
                                    break;
                                }
                            }
                            if (ConflictControlManager.this.handler == null) {
                                ConflictControlManager.this.ensureHandler();
                            }
                            // Success is posted only when the last recorded task is gone. With
                            // tasks A and B recorded, A's report leaves one entry and posts
                            // nothing, and B's report empties the list and posts
                            // PREEMPTION_SUCCESS.
                            if (ConflictControlManager.this.lastConnectionTaskInfos.isEmpty()) {
                                ConflictControlManager.this.handler.post(() -> ConflictControlManager.this
                                        .dispatchPreemptionResult(PreemptionResult.PREEMPTION_SUCCESS));
                                return;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Callback of the request in progress. At most one is held, and it is replaced or cleared only
     * under this object's lock.
     */
    public PreemptionCallback mPendingCallback;

    /**
     * Holder class, so INSTANCE, together with its handler thread and listener registration, is
     * created on first access.
     */
    public static final class SingletonHolder {
        public static final ConflictControlManager INSTANCE = new ConflictControlManager();
    }

    public final class ConflictHandler extends Handler {
        public ConflictHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e("Handoff-ConflictControlManager", "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage. msg: "), message.what,
                    "Handoff-ConflictControlManager");
            // Only what 0, the timeout armed by requestTaskRun, is handled, and it reports
            // PREEMPTION_TIMEOUT through the normal dispatch path.
            if (message.what != 0) {
                Log.w("Handoff-ConflictControlManager", "invalid msg");
                return;
            }
            PreemptionResult preemptionResult = PreemptionResult.PREEMPTION_TIMEOUT;
            ConflictControlManager.this.dispatchPreemptionResult(preemptionResult);
        }
    }

    public enum PreemptionResult {
        PREEMPTION_INVALID_RESULT(-1),
        PREEMPTION_SUCCESS(0),
        PREEMPTION_DENIED(1),
        PREEMPTION_TIMEOUT(2);

        private int type;

        PreemptionResult(int type) {
            this.type = type;
        }

        /**
         * Maps a numeric code to a constant by linear search. An unknown code such as 5 logs an
         * error and gives PREEMPTION_INVALID_RESULT instead of throwing.
         */
        public static PreemptionResult valueOf(int msgCode) {
            for (PreemptionResult preemptionResult : values()) {
                if (preemptionResult.type == msgCode) {
                    return preemptionResult;
                }
            }
            Log.e("Handoff-ConflictControlManager", TextHelper.concatStringInt("Can't find any message by msgCode: ", msgCode));
            return PREEMPTION_INVALID_RESULT;
        }

        public int getType() {
            return type;
        }
    }

    public enum ConnectionBusinessType {
        PERSISTENT_BUSINESS_TYPE(0),
        TEMPORARY_BUSINESS_TYPE(1),
        IGNORE_BUSINESS_TYPE(2),
        NOT_ADAPT_ALL_CONNECT_BUSINESS_TYPE(3);

        private int type;

        ConnectionBusinessType(int type) {
            this.type = type;
        }

        /**
         * Unlike PreemptionResult, an unknown code such as 7 falls back to
         * PERSISTENT_BUSINESS_TYPE after logging.
         */
        public static ConnectionBusinessType valueOf(int businessType) {
            ConnectionBusinessType[] values = values();
            for (ConnectionBusinessType connectionBusinessType : values) {
                if (connectionBusinessType.type == businessType) {
                    return connectionBusinessType;
                }
            }
            Log.e("Handoff-ConflictControlManager", TextHelper.concatStringInt("Can't find any message by msgCode: ", businessType));
            return PERSISTENT_BUSINESS_TYPE;
        }

        public int getType() {
            return type;
        }
    }

    public interface PreemptionCallback {
        void onPreemptionResult(PreemptionResult result);
    }

    /**
     * Starts the handler thread first, then adds the listener to the notifier's receivers under
     * that list's lock, skipping the add if the listener is already present.
     */
    public ConflictControlManager() {
        ensureHandler();
        DeviceStateNotifier advSingletonHolder = DeviceStateNotifier.NotifierSingletonHolder.INSTANCE;
        DeviceStateNotifier.DeviceStateListener listener = deviceStateListener;
        LogUtils.logInfo("Handoff-DeviceStateChangeManager", "addDeviceStateReceiver");
        synchronized (advSingletonHolder.receivers) {
            if (!advSingletonHolder.receivers.contains(listener)) {
                advSingletonHolder.receivers.add(listener);
            }
        }
    }

    /**
     * Returns true on every path; the caller learns the outcome only through the callback.
     */
    public final boolean requestTaskRun(PreemptionCallback callback, String deviceId) {
        LogUtils.logInfo("Handoff-ConflictControlManager",  "requestTaskRun");
        // A still-waiting earlier request is told PREEMPTION_DENIED before it is replaced, because
        // notifyPreemptionResult only ever answers the current callback.
        if (mPendingCallback != null) {
            LogUtils.logInfo("Handoff-ConflictControlManager", "ignore last queuing connection task");
            notifyPreemptionResult(PreemptionResult.PREEMPTION_DENIED);
        }
        mPendingCallback = callback;
        ConnectionBusinessType connectBusinessType = getLastConnectBusinessType(deviceId);
        // When the peer is already connected to this device, or the existing work can coexist,
        // success is delivered synchronously and no timeout is armed.
        if (connectBusinessType == ConnectionBusinessType.IGNORE_BUSINESS_TYPE) {
            notifyPreemptionResult(PreemptionResult.PREEMPTION_SUCCESS);
            return true;
        }
        // Removing any earlier what 0 message first means only the newest request's 6000 ms
        // timeout is pending.
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 6000L);
        }
        // With no active task, success still goes through dispatchPreemptionResult, which may
        // first clear P2P networks.
        if (connectBusinessType == ConnectionBusinessType.NOT_ADAPT_ALL_CONNECT_BUSINESS_TYPE) {
            dispatchPreemptionResult(PreemptionResult.PREEMPTION_SUCCESS);
        } else {
            synchronized (this) {
                LogUtils.logInfo("Handoff-ConflictControlManager",  "disConnectLastConnectionTask");
                for (DistributedTaskInfo info : (List<DistributedTaskInfo>) AllConnectManagerEx.getInstance().getDistributedTaskInfos()) {
                    CarConflictManager carConflictManager = CarConflictManager.InstanceHolder.INSTANCE;
                    // A car-allowed task on a car device cancels the timeout and leaves
                    // disconnection and result handling to CarConflictManager.
                    if (carConflictManager.allowedServiceTypes.contains(Integer.valueOf(info.getState()))
                            && carConflictManager.allowedServiceNames.contains(info.getServiceType())
                            && OneHopDeviceStatus.isCarDevice()) {
                        handler.removeMessages(0);
                        carConflictManager.disconnectLastConnectionDevices(info);
                    } else {
                        if (isActiveState(info.getState())) {
                            info.getServiceType();
                            // Among the other active tasks, those with flag 2 (can coexist) or
                            // flag 1 are left running. Any other flag, including the default 0,
                            // records the task and requests its disconnection. If nothing gets
                            // recorded, the listener ignores later reports and the timeout
                            // supplies the result.
                            int canDisconnectFlag = getCanDisconnectFlag(info);
                            if (canDisconnectFlag != 2) {
                                if (canDisconnectFlag != 1) {
                                    lastConnectionTaskInfos.add(info);
                                    LogUtils.logInfo("Handoff-ConflictControlManager",  "disconnectCurrentDevice result:"
                                            + EmcomManagerEx.getInstance().disconnectCurrentDevice(info.getDeviceId(), info.getServiceType()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Classifies existing work against a connection to deviceId, starting at
     * NOT_ADAPT_ALL_CONNECT_BUSINESS_TYPE, which is returned when no task is active. Inactive
     * tasks and one excluded service type are skipped. An IGNORE result keeps the loop going,
     * while TEMPORARY, PERSISTENT and the car case stop it, so a later task can override an
     * IGNORE. For example, tasks [same device, other device with flag 0] give IGNORE and then
     * PERSISTENT.
     */
    public final ConnectionBusinessType getLastConnectBusinessType(String deviceId) {
        List<DistributedTaskInfo> tasks = AllConnectManagerEx.getInstance().getDistributedTaskInfos();
        ConnectionBusinessType connectionBusinessType = ConnectionBusinessType.NOT_ADAPT_ALL_CONNECT_BUSINESS_TYPE;
        for (DistributedTaskInfo taskInfo : tasks) {
            if (isActiveState(taskInfo.getState()) && !TextUtils.equals(taskInfo.getServiceType(), "HuaweiShare")) {
                int disconnectFlag = getCanDisconnectFlag(taskInfo);
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("getLastConnectBusinessType, serviceType:")
                        .append(taskInfo.getServiceType())
                        .append(" deviceId:").append(PadCommonUtils.maskMiddle(taskInfo.getDeviceId()))
                        .append(" serviceState:").append(taskInfo.getState())
                        .append(" preemptionFlag:"), disconnectFlag, "Handoff-ConflictControlManager");
                CarConflictManager instance = CarConflictManager.InstanceHolder.INSTANCE;
                String serviceType = taskInfo.getServiceType();
                LogUtils.logInfo("Handoff-CarConfictManager", "isCarPersistentBusiness: serviceType = " + serviceType);
                if (instance.allowedServiceNames.contains(serviceType) && OneHopDeviceStatus.isCarDevice()) {
                    connectionBusinessType = ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE;
                    break;
                }
                if (TextUtils.equals(deviceId, taskInfo.getDeviceId())) {
                    LogUtils.logInfo("Handoff-ConflictControlManager", "remote device is connecting with current device");
                    connectionBusinessType = ConnectionBusinessType.IGNORE_BUSINESS_TYPE;
                } else {
                    taskInfo.getServiceType();
                    boolean isSupport = disconnectFlag == 2;
                    if (isSupport) {
                        LogUtils.logInfo("Handoff-ConflictControlManager", "the business can exist at the same time");
                        connectionBusinessType = ConnectionBusinessType.IGNORE_BUSINESS_TYPE;
                    } else {
                        taskInfo.getServiceType();
                        if (disconnectFlag == 1) {
                            connectionBusinessType = ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE;
                            break;
                        }
                        connectionBusinessType = ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE;
                        break;
                    }
                }
            }
        }
        return connectionBusinessType;
    }

    /**
     * Reads canDisconnectFlag from the task's extra info; a missing map, a missing key or a
     * non-Integer value gives 0.
     */
    public final int getCanDisconnectFlag(DistributedTaskInfo taskInfo) {
        Map map = taskInfo.getExtraInfo();
        Optional opt = map != null ? Optional.ofNullable(map.get("canDisconnectFlag")) : Optional.empty();
        Object canDisconnectFlagObj = opt.orElse(null);
        if (canDisconnectFlagObj instanceof Integer) {
            return ((Integer) canDisconnectFlagObj).intValue();
        }
        return 0;
    }

    /**
     * Decides whether a new request of requestType may proceed given the existing work. A
     * PERSISTENT request is refused only by TEMPORARY work. A TEMPORARY request is allowed only
     * when the existing work is IGNORE or NOT_ADAPT. IGNORE and NOT_ADAPT requests are always
     * allowed, while a TEMPORARY request against PERSISTENT work returns false.
     */
    public final boolean isAllowConnection(ConnectionBusinessType requestType, String deviceId) {
        ConnectionBusinessType lastType = getLastConnectBusinessType(deviceId);
        LogUtils.logInfo("Handoff-ConflictControlManager",
                "isAllowConnection, request business type:" + requestType + " last connection business type:" + lastType);
        if (requestType == ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE) {
            return lastType != ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE;
        }
        if (requestType == ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE) {
            return lastType == ConnectionBusinessType.IGNORE_BUSINESS_TYPE
                    || lastType == ConnectionBusinessType.NOT_ADAPT_ALL_CONNECT_BUSINESS_TYPE;
        }
        LogUtils.logInfo("Handoff-ConflictControlManager", "the business can exist at the same time");
        return true;
    }

    /**
     * Only active tasks of the two collaboration service types, on devices other than
     * targetDeviceId, are treated as conflicts.
     */
    public final void disconnectConflictingDevices(String targetDeviceId, HandoffConnectAdapter allConnectAdapter) {
        if (allConnectAdapter == null) {
            Log.e("Handoff-ConflictControlManager", "allConnectAdapter is null");
            return;
        }

        List<DistributedTaskInfo> tasks = AllConnectManagerEx.getInstance().getDistributedTaskInfos();
        for (DistributedTaskInfo taskInfo : tasks) {
            String serviceType = taskInfo.getServiceType();
            boolean validType = "PCPadCollaboration".equals(serviceType) ||
                    "PhonePadCollaboration".equals(serviceType);
            if (validType &&
                    !TextUtils.equals(targetDeviceId, taskInfo.getDeviceId()) &&
                    isActiveState(taskInfo.getState())) {
                String deviceId = taskInfo.getDeviceId();
                Optional optionalDeviceToRemove = Optional.empty();
                // Find the adapter key whose device id matches the conflicting task
                synchronized (allConnectAdapter) {
                    Iterator<String> iterator = ((AbstractMap) allConnectAdapter.connections).keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (TextUtils.equals(allConnectAdapter.getDeviceId(key), deviceId)) {
                            optionalDeviceToRemove = Optional.ofNullable(key);
                            break;
                        }
                    }
                }
                // The matching key is passed to HandlerConsumer with code 2 outside the adapter
                // lock; when no key matches, nothing is done for that task.
                optionalDeviceToRemove.ifPresent(new HandlerConsumer(allConnectAdapter, 2));
            }
        }
    }

    /**
     * States 1, 2, 3 and 6 count as active for every check in this class; any other value,
     * including 0, does not.
     */
    public final boolean isActiveState(int serviceState) {
        return serviceState == 2 || serviceState == 1 || serviceState == 3 || serviceState == 6;
    }

    /**
     * Creates the thread and handler once; the listener also calls this if handler is still null.
     */
    public final void ensureHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("ConflictControlManagerThread");
            handlerThread.start();
            handler = new ConflictHandler(handlerThread.getLooper());
        }
    }

    /**
     * When instant share is working, the result is delivered at once. Otherwise P2P networks are
     * removed first, and the result is delivered from their completion callback.
     */
    public final void dispatchPreemptionResult(final PreemptionResult result) {
        if (PadCommonUtils.isInstantShareWorking()) {
            notifyPreemptionResult(result);
        } else {
            final PreemptionCallback expectedCallback;
            synchronized (this) {
                // The callback is snapshotted so the later completion reports only if the same
                // request is still pending. If a newer requestTaskRun replaced it in the meantime,
                // the stale result is dropped.
                expectedCallback = mPendingCallback;
            }
            HandoffWifiAccepter.removeAllP2PNetworks(OneHopApplication.themeContext, () -> {
                synchronized (this) {
                    if (mPendingCallback == expectedCallback) {
                        notifyPreemptionResult(result);
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a pending callback, so each request gets at most one result even when
     * timeout and success race. The callback is invoked while this lock is held, and then the
     * callback and the recorded tasks are cleared.
     */
    public final synchronized void notifyPreemptionResult(PreemptionResult preemptionResult) {
        if (mPendingCallback != null) {
            if (handler != null) {
                handler.removeMessages(0);
            }
            LogUtils.logInfo("Handoff-ConflictControlManager",  "notifyBusinessPreemptionResult:" + preemptionResult);
            mPendingCallback.onPreemptionResult(preemptionResult);
            mPendingCallback = null;
            lastConnectionTaskInfos.clear();
        }
    }
}
