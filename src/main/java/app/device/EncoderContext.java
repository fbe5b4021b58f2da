package app.device;

/**
 * State of a Data Matrix high-level encoding run: the message, the read position, the codewords
 * written so far and the encodation the current step asks to switch to (-1 for none).
 */
public final class EncoderContext {
    public final String msg;

    public int pos;

    public int newEncoding = -1;

    public final StringBuilder codewords;

    public EncoderContext(String msg) {
        this.msg = msg;
        this.codewords = new StringBuilder(msg.length());
    }

    public char getCurrentChar() {
        return msg.charAt(pos);
    }

    public void writeCodeword(char codeword) {
        codewords.append(codeword);
    }
}
