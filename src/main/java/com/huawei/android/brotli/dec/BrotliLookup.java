package com.huawei.android.brotli.dec;

/**
 * Lookup tables for context and distance LUT.
 */
public final class BrotliLookup {
    /**
     * LOOKUP_TABLE holds several lookup tables concatenated at fixed offsets.
     */
    public static final int[] LOOKUP_TABLE = new int[2048];

    static {
        // Offset of the bit lut below
        int offsetForBitLut = 1536;

        // Fills three 256-entry blocks. For i = 200: 200 & 0x3F = 8, 200 >> 2 = 50, 2 + (200 >> 6)
        // = 5.
        for (int i = 0; i < 256; i++) {
            LOOKUP_TABLE[i] = i & 0x3F;
            LOOKUP_TABLE[512 + i] = i >> 2;
            LOOKUP_TABLE[1792 + i] = 2 + (i >> 6);
        }

        // Each character encodes a table value as (char - ' ') * 4.
        String utf8ContextLookup =
                "         !!  !                  \"#$##%#$&'##(#)#++++++++++((&*'##,---,---,-----,-----,-----&#'###.///.///./////./////./////&#'# ";
        // Fills 1024..1151; every value is a multiple of 4.
        for (int i = 0; i < 128; i++) {
            LOOKUP_TABLE[1024 + i] = (utf8ContextLookup.charAt(i) - ' ') * 4;
        }
        for (int i = 0; i < 64; i++) {
            LOOKUP_TABLE[1152 + i] = i & 1;
            LOOKUP_TABLE[1216 + i] = 2 + (i & 1);
        }

        // Run-length encoded: each character gives the repeat count of the value (i & 3).
        int offset = 1280;
        String sigMap = "A/*  ':  & : $  \u0081 @";
        // Writes runs from 1280 upward; the value cycles 0, 1, 2, 3 across the 19 characters.
        for (int i = 0; i < 19; i++) {
            final int rep = i & 3;
            final int sigRep = sigMap.charAt(i) - ' ';
            for (int j = 0; j < sigRep; j++) {
                LOOKUP_TABLE[offset++] = rep;
            }
        }

        // Must run after the first loop: it overwrites the first and last 16 entries of the 1792
        // block.
        for (int i = 0; i < 16; i++) {
            LOOKUP_TABLE[1792 + i] = 1;
            LOOKUP_TABLE[2032 + i] = 6;
        }
        LOOKUP_TABLE[1792] = 0;
        LOOKUP_TABLE[2047] = 7;

        // Must follow the overrides above, since it copies the final 1792 block. For example, 7 <<
        // 3 = 56.
        for (int i = 0; i < 256; i++) {
            LOOKUP_TABLE[offsetForBitLut + i] = LOOKUP_TABLE[1792 + i] << 3;
        }
    }
}
