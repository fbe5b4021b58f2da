package async;

public final class DispatchRunnable implements Runnable {
    public final AgentExecutor task;

    public DispatchRunnable(AgentExecutor task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Runs handler.dispatch on whichever thread executes this runnable.
        this.task.handler.dispatch();
    }
}
