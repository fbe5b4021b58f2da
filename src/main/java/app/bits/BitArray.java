package app.bits;

import java.util.Arrays;

/**
 *
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray
    implements Cloneable {

    public int[] bits;
    public int size;

    /**
     * constructor empty bits.
     */
    public BitArray() {
        this.size = 0;
        this.bits = EMPTY_WORDS;
    }

    /**
     * empty words.
     */
    public static final int[] EMPTY_WORDS = new int[0];

    /**
     * constructor with bits and size.
     *
     * @param bits bits
     * @param size size
     */
    public BitArray(int[] bits, int size) {
        this.bits = bits;
        this.size = size;
    }

    public final int getSizeInBytes() {
        // Rounds up to whole bytes; for example, 9 bits need 2 bytes.
        return (size + 7) / 8;
    }

    public final boolean get(int index) {
        // Bit i is in word i/32 at position i & 0x1F; for example, index 37 is word 1, bit 5. Only
        // the word array bounds are checked, not size.
        return (bits[index / 32] & (1 << (index & 0x1F))) != 0;
    }

    /**
     * Append one bit to the bit array
     *
     * @param bit one bit
     */
    public final void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            bits[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    /**
     * Append bit array
     *
     * @param array bit array
     */
    public final void appendBitArray(BitArray array) {
        int otherSize = array.size;
        ensureCapacity(size + otherSize);
        for (int i = 0; i < otherSize; i++) {
            appendBit(array.get(i));
        }
    }

    /**
     * Append bits
     *
     * @param value value
     * @param numBits number bits
     */
    public final void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        int nextSize = size;
        ensureCapacity(nextSize + numBits);
        for (int numBitsLeft = numBits - 1; numBitsLeft >= 0; numBitsLeft--) {
            // Appends the low numBits of value, most significant first; for example, value 5 with
            // 3 bits appends 1, 0, 1.
            if ((value & (1 << numBitsLeft)) != 0) {
                bits[nextSize / 32] |= 1 << (nextSize & 0x1F);
            }
            nextSize++;
        }
        size = nextSize;
    }

    /**
     * Ensure capacity.
     *
     * @param newSize newSize
     */
    public final void ensureCapacity(int newSize) {
        if (newSize > bits.length * 32) {
            // Grows to about newSize/0.75 bits, rounded up to whole words. For example, newSize 33
            // gives ceil(44) = 44, and (44+31)/32 = 2 words. Existing words are copied over.
            int[] newBits = new int[((int) Math.ceil(newSize / 0.75F) + 31) / 32];
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) obj;
        // Sizes must match, and the backing word arrays must match in length and in every word.
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    @Override
    public final int hashCode() {
        return 31 * size + Arrays.hashCode(bits);
    }

    @Override
    public final Object clone()
        throws CloneNotSupportedException {
        // The clone gets its own copy of the words, so appending to it leaves the original
        // unchanged.
        return new BitArray(bits.clone(), size);
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(size + size / 8 + 1);
        for (int i = 0; i < size; i++) {
            // A space precedes each group of 8 bits, so output starts with a space. For example,
            // 10 alternating bits print " X.X.X.X. X.".
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(get(i) ? 'X' : '.');
        }
        return result.toString();
    }
}
