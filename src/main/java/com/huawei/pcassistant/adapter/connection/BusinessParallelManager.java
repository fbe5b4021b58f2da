/*
 * Keeps a ready flag for each SuspendTaskObject.TaskNode and holds back work until the nodes it
 * needs are ready. requestTaskToRun calls the listener's onFinished at once when every listed node
 * passes the readiness check; otherwise it hands each node, with the listener and the list, to
 * TaskNodeReadyConsumer. notifyTaskNodeState records a node's flag and, on true, passes the list
 * stored under that node in dependentTasks to TASK_RESUME and drops it. The three mutating methods
 * synchronize on the shared instance from InstanceHolder.
 */
package com.huawei.pcassistant.adapter.connection;

import android.util.Log;

import handoff8.FilterPredicate;
import handoff8.HandoffActionConsumer;
import handoff8.TaskNodeReadyConsumer;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


import util.LogUtils;

/**
 * 根据业务依赖关系 管理业务并行调用 控制业务执行先后顺序。
 */
public final class BusinessParallelManager {
    public HashMap taskNodeStates = new HashMap();

    /**
     * Raw map from a TaskNode to a List of waiters, cast to List when read; a missing key means
     * nothing waits on that node.
     */
    public HashMap dependentTasks = new HashMap();

    public SuspendTaskObject.SuspendHandle stateListener = new SuspendTaskObject.SuspendHandle() {
        @Override
        public boolean isTaskNodeListReady(List<SuspendTaskObject.TaskNode> taskNodeList) {
            return BusinessParallelManager.this.isTaskNodeListReady(taskNodeList);
        }
    };

    public BusinessParallelManager() {
        // Every task node starts as not ready.
        Arrays.stream(SuspendTaskObject.TaskNode.values()).forEach(taskNode -> taskNodeStates.put(taskNode, Boolean.FALSE));
    }

    /**
     * Resetting a node also discards its waiters, so anything queued before the reset is not
     * resumed by a later ready notification for that node.
     */
    public synchronized void clearTaskNodeStates(List<SuspendTaskObject.TaskNode> taskNodeList) {
        for (SuspendTaskObject.TaskNode taskNode : taskNodeList) {
            this.taskNodeStates.put(taskNode, Boolean.FALSE);
            this.dependentTasks.remove(taskNode);
            LogUtils.logInfo("Handoff-BusinessParallelManager", "clearTaskNodeState:" + taskNode);
        }

    }

    public boolean isTaskNodeListReady(List<SuspendTaskObject.TaskNode> taskNodeList) {
        if (taskNodeList == null) {
            Log.e("Handoff-BusinessParallelManager", "taskNodeList is null");

            return false;
        } else {
            // allMatch is true for an empty stream, so an empty list counts as ready.
            boolean isAllReady = taskNodeList.stream().allMatch(new FilterPredicate(this, 0));
            SinkLogHelper.logStringAndFlag("isTaskNodeListReady:", isAllReady, "Handoff-BusinessParallelManager");
            return isAllReady;
        }
    }

    /**
     * Example: node A has a list of two waiters stored; notifyTaskNodeState(A, true) hands both to
     * TASK_RESUME and removes the key, so a second true call for A only logs that nothing depends
     * on it.
     */
    public synchronized void notifyTaskNodeState(SuspendTaskObject.TaskNode taskNode, boolean isTaskNodeReady) {
        LogUtils.logInfo("Handoff-BusinessParallelManager", "notifyTaskNodeState:" + taskNode + " state:" + isTaskNodeReady);
        this.taskNodeStates.put(taskNode, isTaskNodeReady);
        if (!isTaskNodeReady) {
            return;
        } else if (this.dependentTasks.get(taskNode) == null) {
            LogUtils.logInfo("Handoff-BusinessParallelManager", "no task depend on task:" + taskNode);
            return;
        } else {
            ((List)this.dependentTasks.get(taskNode)).forEach(HandoffActionConsumer.TASK_RESUME);
            this.dependentTasks.remove(taskNode);
        }
    }

    public synchronized void requestTaskToRun(SuspendTaskObject.SuspendListener listener, List<SuspendTaskObject.TaskNode> taskNodeList) {
        LogUtils.logInfo("Handoff-BusinessParallelManager", "requestTaskToRun");
        // Holding this monitor keeps notifyTaskNodeState from changing a flag between the check
        // and the per-node handoff; a null list fails the check and then throws
        // NullPointerException at forEach.
        if (this.isTaskNodeListReady(taskNodeList)) {
            listener.onFinished();
        } else {
            taskNodeList.forEach(new TaskNodeReadyConsumer(this, listener, taskNodeList));
        }
    }

    // 对象只会被构建一次
    public static final class InstanceHolder {
        public static final BusinessParallelManager INSTANCE = new BusinessParallelManager();
    }
}
