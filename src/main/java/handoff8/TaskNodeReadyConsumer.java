/*
 * Checks one task node against the manager's taskNodeStates map. When the node is marked not
 * ready, it registers a new SuspendTaskObject under that node in dependentTasks. The object is
 * built from the manager's state listener, the captured resume callback and the captured task
 * list.
 */
package handoff8;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;

import java.util.ArrayList;
import java.util.List;

import util.LogUtils;

/**
 * For a task node that is not ready yet, queues a suspended task that resumes the callback
 * once the listed task nodes are ready.
 */
public final class TaskNodeReadyConsumer implements java.util.function.Consumer {
    public TaskNodeReadyConsumer(BusinessParallelManager connManager, SuspendTaskObject.SuspendListener taskResumeCallback, List taskList) {
        this.connManager = connManager;
        this.resumeCallback = taskResumeCallback;
        this.taskList = taskList;
    }

    @Override
    public final void accept(Object node) {
        BusinessParallelManager connManager = this.connManager;
        SuspendTaskObject.SuspendListener taskResumeCallback = resumeCallback;
        List taskList = this.taskList;
        SuspendTaskObject.TaskNode taskNode = (SuspendTaskObject.TaskNode) node;
        // Unboxing the map value throws NullPointerException if the node has no entry in
        // taskNodeStates. Ready nodes add nothing.
        if (!(Boolean) connManager.taskNodeStates.get(taskNode)) {
            LogUtils.logInfo("Handoff-BusinessParallelManager", "current taskNode:" + taskNode + " has not ready");
            // computeIfAbsent creates the node's list on first use. Each call then appends one
            // suspended task, so repeated calls for the same node add separate entries.
            connManager.dependentTasks.computeIfAbsent(taskNode, key -> new ArrayList<>());
            ((List) connManager.dependentTasks.get(taskNode)).add(new SuspendTaskObject(connManager.stateListener, taskResumeCallback, taskList));
        }
    }

    public final BusinessParallelManager connManager;
    public final SuspendTaskObject.SuspendListener resumeCallback;
    public final List taskList;

}
