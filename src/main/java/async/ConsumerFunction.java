package async;

import function.ProfileConsumer;
import function.ProfileFunction;

public final class ConsumerFunction implements ProfileFunction {
    public final ProfileConsumer consumer;

    public ConsumerFunction(ProfileConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object apply(Object object) {
        // Throws ClassCastException unless the argument is a ClientAgent. apply always returns
        // null after the consumer runs.
        ClientAgent clientAgent = (ClientAgent) object;
        this.consumer.accept(clientAgent);
        return null;
    }
}
