package callback;

import java.util.function.Consumer;

/**
 * A step run against the device profile client once it is connected; accept gets the client.
 */
public interface ProfileConsumer extends Consumer {
}
