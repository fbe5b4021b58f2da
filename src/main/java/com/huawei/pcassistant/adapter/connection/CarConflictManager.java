/*
 * Arms a delayed denial of a pending preemption while the previous connection is dropped.
 * disconnectLastConnectionDevices remembers the task info, asks EmcomManagerEx to disconnect that
 * device and service type, and schedules message 1 ten seconds out on a handler thread created on
 * first use. When that message fires, ConflictControlManager is told PREEMPTION_DENIED. Each call
 * removes the pending message before posting, so at most one denial is pending.
 */
package com.huawei.pcassistant.adapter.connection;

import app.handoff2.TextHelper;

import android.allconnect.DistributedTaskInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.emcom.EmcomManagerEx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/**
 * 车机互传冲突管理器
 */
public final class CarConflictManager {
    /**
     * Fixed read-only lists; unmodifiableList makes any add or remove throw
     * UnsupportedOperationException.
     */
    public final List<String> allowedServiceNames =
        Collections.unmodifiableList(Arrays.asList(new String[]{"PadCarCollaboration"}));

    public final List<Integer> allowedServiceTypes =
        Collections.unmodifiableList(
            Arrays.asList(new Integer[]{2, 1, 3, 6}));

    public CarConflictManager.ConflictHandler handler;

    public DistributedTaskInfo lastTaskInfo;

    public static final class InstanceHolder {
        public static final CarConflictManager INSTANCE = new CarConflictManager();
    }

    /**
     * Synchronized so two first callers cannot each start a thread; later calls reuse the same
     * handler.
     */
    public synchronized void ensureHandlerThread() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("CarConflictManagerThread");
            thread.start();
            handler = new CarConflictManager.ConflictHandler(thread.getLooper());
        }
    }

    // 每次调用都会发送一个消息
    public void disconnectLastConnectionDevices(DistributedTaskInfo taskInfo) {
        this.ensureHandlerThread();
        // Example: calls at 0 s and 4 s leave a single message, firing at 14 s, not two denials.
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, 10000L);
        this.lastTaskInfo = taskInfo;
        int result = EmcomManagerEx.getInstance().disconnectCurrentDevice(taskInfo.getDeviceId(), taskInfo.getServiceType());
        TextHelper.logDebugStringInt("disConnectLastConnectionDevices: result = ", result, "Handoff-CarConfictManager");
    }

    public final class ConflictHandler extends Handler {
        public ConflictHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("Handoff-CarConfictManager", "handleMessage: msg is null");

            } else {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage: msg = "),
                    msg.what,
                    "Handoff-CarConfictManager");
                // Only what 1 reaches the conflict manager; any other value is logged and ignored.
                if (msg.what != 1) {
                    Log.w("Handoff-CarConfictManager", "handleMessage: invalid msg");
                } else {
                    ConflictControlManager.SingletonHolder.INSTANCE
                        .notifyPreemptionResult(ConflictControlManager.PreemptionResult.PREEMPTION_DENIED);
                }
            }
        }
    }
}
