/*
 * Single shared retry priority value, starting at -1.
 */
package state;

/**
 * 重试状态
 */
public final class RetryState {
    public int priority = -1;

    public static final class RetryStateHolder {
        public static final RetryState INSTANCE = new RetryState();
    }
}
