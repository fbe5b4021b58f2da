package callback;

import java.util.function.Function;

/**
 * A step run against the device profile client once it is connected; apply gets the client and
 * returns the step's result.
 */
public interface ProfileFunction extends Function {
}
