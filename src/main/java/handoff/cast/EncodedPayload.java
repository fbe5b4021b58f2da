/*
 * Stores private copies of a frame's header, body and trailer bytes; a null header or body stays
 * null, but the trailer must be non-null or clone throws NullPointerException.
 */
package handoff.cast;

public final class EncodedPayload {
    public byte[] header;
    public byte[] body;
    public byte[] trailer;

    public EncodedPayload(byte[] hdr, byte[] bod, byte[] trl) {
        if (hdr != null) {
            this.header = hdr.clone();
        }
        if (bod != null) {
            this.body = bod.clone();
        }
        this.trailer = trl.clone();
    }
}
