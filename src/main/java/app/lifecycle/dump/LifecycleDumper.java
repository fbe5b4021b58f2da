package app.lifecycle.dump;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.k_2;

import java.io.PrintWriter;

/**
 * Wrap lifecycle owner with dump method.
 *
 */
public abstract class LifecycleDumper {
    /**
     * T must implement both interfaces; the same object is passed twice, once as itself and once
     * through g().
     */
    public static <T extends k_2 & c0_2> LifecycleDumper wrapLifecycle(T lifecycle) {
        return new ByteConverter(lifecycle, lifecycle.g());
    }

    /**
     * Dump the state to the writer.
     *
     * @param prefix prefix of the dump output
     * @param writer Writer for dump
     */
    @Deprecated
    public abstract void dump(String prefix, PrintWriter writer);
}
