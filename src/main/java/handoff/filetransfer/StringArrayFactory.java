/*
 * Supplies String arrays of a requested length wherever an IntFunction array generator is
 * expected; the kind field does not change the result.
 */
package handoff.filetransfer;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]>{
    public static final StringArrayFactory DEFAULT = new StringArrayFactory(0);

    public static final StringArrayFactory ALTERNATE = new StringArrayFactory(1);

    public final int kind;
    public StringArrayFactory(int kind) {
        this.kind = kind;
    }
    @Override
    public final String[] apply(int size) {
        // Both branches create a new array of the given size, so DEFAULT and ALTERNATE behave
        // alike.
        switch (kind) {
            case 0:
                return new String[size];
            default:
                return new String[size];
        }
    }
}
