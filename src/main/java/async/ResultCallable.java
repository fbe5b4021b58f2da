package async;

import java.util.concurrent.Callable;
import function.ProfileFunction;

public final class ResultCallable implements Callable<Object> {
    public final ProfileFunction function;
    public final AgentExecutor task;

    public ResultCallable(AgentExecutor task, ProfileFunction function) {
        this.task = task;
        this.function = function;
    }

    @Override
    public final Object call() {
        return this.task.execute(this.function);
    }
}
