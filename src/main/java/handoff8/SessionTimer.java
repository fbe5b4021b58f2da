package handoff8;

/**
 * Time marks (SystemClock.elapsedRealtime) of one sink connection, read into the display result
 * and the connection report: how long the main service took to start, the view to load, the
 * business interaction and the early DMSDP start. A span counts only when its end lies after a
 * set start; readers reset both marks after reading.
 */
public final class SessionTimer {
    /** Main service start: set when the service start is requested, end when it is ready. */
    public long startMillis;
    public long endMillis;

    /** The peer's view load. */
    public long viewLoadStartTime;
    public long viewLoadEndTime;

    /** The business interaction with the peer. */
    public long interactStartTime;
    public long interactEndTime;

    /** The associate assistant: launched, then its callback registered with the sink service. */
    public long aaStartTime;
    public long aaEndTime;

    /** DMSDP init handed to the sink in advance. */
    public long dmsdpStartTime;
    public long dmsdpEndTime;

    public static final class InstanceHolder {
        public static final SessionTimer INSTANCE = new SessionTimer();
    }
}
