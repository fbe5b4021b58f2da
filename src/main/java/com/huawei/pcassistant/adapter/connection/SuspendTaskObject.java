/*
 * Bundles a readiness predicate over TaskNode lists, a finish listener and the node list itself.
 * The class only stores the three references it receives, keeping the caller's own list object.
 */
package com.huawei.pcassistant.adapter.connection;

import app.handoff2.TextHelper;

import android.util.Log;

import java.util.List;

public final class SuspendTaskObject {
    public SuspendHandle handle;
    public SuspendListener listener;
    public List<SuspendTaskObject.TaskNode> taskNodes;

    public SuspendTaskObject(SuspendHandle suspendHandle, SuspendListener suspendListener, List<SuspendTaskObject.TaskNode> taskNodes) {
        this.handle = suspendHandle;
        this.listener = suspendListener;
        this.taskNodes  = taskNodes;
    }

    public interface SuspendHandle {
        boolean isTaskNodeListReady(List<SuspendTaskObject.TaskNode> taskNodeList);
    }

    public interface SuspendListener {
        void onFinished();
    }

    public enum TaskNode {
        TASK_INVALID(-1),
        STRAT_AA(0),
        OPEN_SESSION_FINISH(1),
        VIEW_LOAD(2),
        BUSINESS_INTERACTE(3),
        MAIN_SERVICE_INIT_FINISH(4),
        START_DMSDP_DEVICE_SERVICE(5),
        START_VIRMODEM_DEVICE_SERVICE(6),
        MAIN_SERVICE_STARTED(7),
        START_FOREGROUND_CAPSULE(8);

        private final int type;

        TaskNode(int type) {
            this.type = type;
        }

        /**
         * Looks up a node by its numeric code with a linear search. Codes 0 to 8 map to the
         * constants in declaration order, and any other code, such as 9, logs an error and yields
         * TASK_INVALID.
         */
        public static TaskNode valueOf(int msgCode) {
            for (TaskNode taskNode : values()) {
                if (taskNode.type == msgCode) {
                    return taskNode;
                }
            }
            Log.e("Handoff-SuspendTaskObject", TextHelper.concatStringInt("Can't find any message by msgCode: ", msgCode));
            return TASK_INVALID;
        }

        public int getType() {
            return this.type;
        }
    }
}
