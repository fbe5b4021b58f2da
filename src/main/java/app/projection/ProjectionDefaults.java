/*
 * Holds the default projection mode, set to 0 in a static initializer.
 */
package app.projection;

/**
 * 默认投屏定义
 */
public final class ProjectionDefaults {

    /**
     * 默认投屏模式
     */
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }
}
