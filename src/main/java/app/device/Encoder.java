package app.device;

/**
 * One Data Matrix encodation step: consumes characters of the context's message from pos and
 * writes codewords, or sets newEncoding to switch modes.
 */
public interface Encoder {
    void encode(EncoderContext context);
}
