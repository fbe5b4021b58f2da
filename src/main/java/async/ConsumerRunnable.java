package async;

import function.ProfileConsumer;

public final class ConsumerRunnable implements Runnable {
    public final ProfileConsumer consumer;
    public final AgentExecutor task;

    public ConsumerRunnable(AgentExecutor task, ProfileConsumer consumer) {
        this.task = task;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        AgentExecutor task = this.task;
        // Wraps the consumer so it goes through the same execute path as functions. The returned
        // null is discarded.
        ConsumerFunction function = new ConsumerFunction(this.consumer);
        task.execute(function);
    }
}
