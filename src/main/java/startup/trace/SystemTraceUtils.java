package startup.trace;

import android.os.Trace;

/**
 * Whether system tracing is on, so start-up sections are only traced while someone records.
 */
public final class SystemTraceUtils {
    private SystemTraceUtils() {
    }

    public static boolean isTraceEnabled() {
        return Trace.isEnabled();
    }
}
