/*
 * Builds power and logarithm tables for a binary extension field and multiplies elements through
 * them, backing the polynomial arithmetic in GaloisPoly. Each table has size entries, and elements
 * run from 0 to size - 1.
 */
package reedsolomon;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

public final class GaloisField {
    public static final GaloisField FIELD_4096 = new GaloisField(4201, 4096, 1);
    public static final GaloisField FIELD_1024 = new GaloisField(1033, 1024, 1);
    public static final GaloisField FIELD_64 = new GaloisField(67, 64, 1);
    public static final GaloisField FIELD_16 = new GaloisField(19, 16, 1);
    public static final GaloisField FIELD_256_BASE_0 = new GaloisField(285, 256, 0);
    public static final GaloisField FIELD_256_BASE_1 = new GaloisField(301, 256, 1);
    public final int[] expTable;
    public final int generatorBase;
    public final int[] logTable;
    public final int primitivePoly;
    public final int size;
    public final GaloisPoly zero;

    /**
     * Repeated doubling with reduction by primitivePoly fills expTable; the & (size - 1) mask
     * requires size to be a power of two. In FIELD_16 the values run 1, 2, 4, 8, then 16 becomes
     * (16 ^ 19) & 15 = 3.
     */
    public GaloisField(int primitivePoly, int size, int generatorBase) {
        this.primitivePoly = primitivePoly;
        this.size = size;
        this.generatorBase = generatorBase;
        this.expTable = new int[size];
        this.logTable = new int[size];
        int value = 1;
        for (int index = 0; index < size; index++) {
            this.expTable[index] = value;
            value *= 2;
            if (value >= size) {
                value = (value ^ primitivePoly) & (size - 1);
            }
        }
        // Covers exponents 0 to size - 2; logTable[0] stays 0 but multiply never reads it, because
        // a zero operand returns 0 first.
        for (int index = 0; index < size - 1; index++) {
            this.logTable[this.expTable[index]] = index;
        }
        this.zero = new GaloisPoly(this, new int[]{0});
        new GaloisPoly(this, new int[]{1});
    }

    @Override
    public final String toString() {
        return SinkLogHelper.appendIntAndChar(
                TextHelper.startBuilder("GF(0x").append(Integer.toHexString(this.primitivePoly)).append(','),
                this.size, ')');
    }

    /**
     * Adds logarithms modulo size - 1: in FIELD_16, 2 times 8 gives exp[(1 + 3) % 15] = exp[4] =
     * 3.
     */
    public final int multiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        int[] exp = this.expTable;
        int[] log = this.logTable;
        return exp[(log[x] + log[y]) % (this.size - 1)];
    }
}
