package render;

/**
 * Switches of the video render path: whether the filter layer is shown (set by PlayerView.setFilter)
 * and whether ProcessorTask skips frames arriving within 16 ms of the previous one. Both start off.
 */
public final class DebugFlags {
    public static volatile boolean filterVisible;
    public static volatile boolean limitFrameRate;
}
