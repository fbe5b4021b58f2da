package task;

import android.os.Handler;

import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;

/**
 * Runs callbacks one after another on the given handler's looper, each through
 * SinkMessageConsumer.onCallbackExecute.
 */
public final class TaskQueue {
    public interface Callback {
        void execute();
    }

    private final Handler handler;

    public TaskQueue(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Callback callback) {
        return handler.post(() -> SinkMessageConsumer.onCallbackExecute.accept(callback));
    }
}
