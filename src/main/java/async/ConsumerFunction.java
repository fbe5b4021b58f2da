/*
 * Adapts a Consumer into a Function so that AsyncExecutor.execute can accept it.
 */
package async;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsumerFunction implements Function {
    public final Consumer consumer;

    public ConsumerFunction(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object apply(Object object) {
        // The cast throws ClassCastException if the argument is not a ClientAgent; the function
        // returns null because a Consumer yields nothing.
        ClientAgent clientAgent = (ClientAgent) object;
        this.consumer.accept(clientAgent);
        return null;
    }
}
