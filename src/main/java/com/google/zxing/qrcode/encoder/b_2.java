package com.google.zxing.qrcode.encoder;

/**
 * Out-parameter holder for one parsed transport frame: d holds the frame bytes, b the offset of
 * the payload in them and c its length. The app's own class, kept under its packaged name.
 */
public final class b_2 {
    public int b;

    public int c;

    public Object d;

    /**
     * size is the number of values the caller means to pass back; the holder keeps one frame.
     */
    public b_2(int size) {
    }
}
