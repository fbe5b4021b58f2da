/*
 * Chain command that writes a fixed count of low bits of a value. Both values are kept as shorts;
 * toString shows the value as binary, zero-padded to bitCount digits.
 */
package bitstream.optimal;

import app.bits.BitArray;

public final class BitsCommand extends Command {
    public final short value;
    public final short bitCount;

    public BitsCommand(Command prev, int value, int bitCount) {
        super(prev);
        this.value = (short) value;
        this.bitCount = (short) bitCount;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append('<').append(Integer.toBinaryString((value & (1 << this.bitCount) - 1) | (1 << this.bitCount) | (1 << this.bitCount)).substring(1)).append('>').toString();
    }

    @Override
    public final void encode(BitArray writer, byte[] input) {
        writer.appendBits(value, bitCount);
    }
}
