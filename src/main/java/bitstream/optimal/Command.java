/*
 * Base of a backward-linked chain of encoding commands: each holds its predecessor, and EMPTY
 * writes zero bits as the chain start.
 */
package bitstream.optimal;

import app.bits.BitArray;

public abstract class Command {
    public static final BitsCommand EMPTY = new BitsCommand(null, 0, 0);

    public final Command prev;

    public Command(Command prev) {
        // (may be NULL)
        this.prev = prev;
    }

    public abstract void encode(BitArray writer, byte[] input);

}
