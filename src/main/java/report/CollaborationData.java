package report;

import com.huawei.android.app.HiTraceId;

/**
 * Report data of the current phone-PC collaboration: start time and trace.
 */
public final class CollaborationData {
    public long startTime;
    public HiTraceId traceId;
    /** The trace session the collaboration is reported under, null when none is open. */
    public String traceSession;
}
