package com.google.zxing.qrcode.encoder;

/**
 * Out-parameter holder for one parsed transport frame: bytes holds the frame bytes, offset the
 * offset of the payload in them and length its length. The app's own class, kept under its
 * packaged name.
 */
public final class ParsedFrame {
    public int offset;

    public int length;

    public Object bytes;

    /**
     * size is the number of values the caller means to pass back; the holder keeps one frame.
     */
    public ParsedFrame(int size) {
    }
}
