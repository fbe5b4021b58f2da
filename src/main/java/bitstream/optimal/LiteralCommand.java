/*
 * Writes a run of raw input bytes from start, each as 8 bits, with headers that carry the run
 * length.
 */
package bitstream.optimal;

import app.bits.BitArray;

public final class LiteralCommand extends Command {
    public final int start;
    public final int length;

    public LiteralCommand(Command prev, int start, int length) {
        super(prev);
        this.start = start;
        this.length = length;
    }

    @Override
    public final void encode(BitArray writer, byte[] input) {
        int len = length;
        for (int i = 0; i < len; i++) {
            // Each header begins with a 5-bit escape of 31. Up to 31 bytes: one 5-bit count (10
            // bits). From 32 to 62 bytes: a count of 31 before byte 0 and len - 31 before byte 31
            // (20 bits). Above 62: one 16-bit len - 31 (21 bits). For len 40 this writes 31,31 and
            // later 31,9.
            if (i == 0 || (i == 31 && len <= 62))
                if (len > 62) {
                    writer.appendBits(31, 5);
                    writer.appendBits(len - 31, 16);
                } else if (i == 0) {
                    writer.appendBits(31, 5);
                    writer.appendBits(Math.min(len, 31), 5);
                } else {
                    writer.appendBits(31, 5);
                    writer.appendBits(len - 31, 5);
                }
            writer.appendBits(input[start + i], 8);
        }
    }

    @Override
    public final String toString() {
        return new StringBuilder().append('<').append(start).append("::").append(start + length - 1).append('>').toString();
    }
}
