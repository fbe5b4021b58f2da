/*
 * Stores a start and end time; getElapsed returns their absolute difference, so either order gives
 * the same span.
 */
package app.handoff.report;

/**
 * <开始结束时间计数>
 *
 */
public final class DurationCounter {
    public long startTime = 0;
    public long endTime = 0;

    public final void reset() {
        startTime = 0;
        endTime = 0;
    }

    public final long getElapsed() {
        return Math.abs(endTime - startTime);
    }
}
