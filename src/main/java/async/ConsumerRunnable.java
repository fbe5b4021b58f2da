/*
 * Defers a Consumer: run() wraps it in a new ConsumerFunction and passes that to the executor's
 * execute, discarding that call's return value.
 */
package async;

import java.util.function.Consumer;

public final class ConsumerRunnable implements Runnable {
    public final Consumer consumer;
    public final AsyncExecutor task;

    public ConsumerRunnable(AsyncExecutor task, Consumer consumer) {
        this.task = task;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        AsyncExecutor task = this.task;
        ConsumerFunction function = new ConsumerFunction(this.consumer);
        task.execute(function);
    }
}
