/*
 * Holds one mutable Callback reference that other code reads and may replace.
 */
package handoff.dfs2;

public final class CallbackHolder {
    public Callback callback;

    public interface Callback {
    }

    public CallbackHolder(Callback callback) {
        this.callback = callback;
    }
}
