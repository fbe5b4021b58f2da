package authresult;

/**
 * Result of the PC authentication for the current connection; -1 while none has arrived. Reset
 * when a new security channel is built.
 */
public final class PcAuthResult {
    public volatile int result = -1;

    public static final class Holder {
        public static final PcAuthResult INSTANCE = new PcAuthResult();
    }
}
