package pairing;

import java.util.Collections;
import java.util.Map;

/**
 * Retry budgets of a failed connection, keyed by -1000 minus the result code. A code without an
 * entry gets the caller's default budget.
 */
public final class RetryPolicy {
    public static final Map<Integer, Integer> RETRY_TIMES = Collections.emptyMap();

    private RetryPolicy() {
    }
}
