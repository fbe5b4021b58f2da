/*
 * Callable form of ConsumerRunnable: call() passes the stored Function to the executor's execute
 * and returns that call's result.
 */
package async;

import java.util.concurrent.Callable;
import java.util.function.Function;

public final class ResultCallable implements Callable<Object> {
    public final Function function;
    public final AsyncExecutor task;

    public ResultCallable(AsyncExecutor task, Function function) {
        this.task = task;
        this.function = function;
    }

    @Override
    public final Object call() {
        return this.task.execute(this.function);
    }
}
