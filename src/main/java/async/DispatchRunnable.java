/*
 * Runnable that, when run, calls dispatch on the executor's handler field as it stands at that
 * moment.
 */
package async;

public final class DispatchRunnable implements Runnable {
    public final AsyncExecutor task;

    public DispatchRunnable(AsyncExecutor task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.handler.dispatch();
    }
}
