/*
 * Holds the empty projection flag value, 0, set in a static initializer.
 */
package app.projection;

/**
 * 默认投屏标志定义
 */
public final class ProjectionFlags {

    /**
     * 默认投屏flags 无标志位
     */
    public static final int FLAG_NONE;

    static {
        FLAG_NONE = 0;
    }
}
