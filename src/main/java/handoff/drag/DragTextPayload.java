/*
 * Holds copies of the UTF-16 text bytes and optional shadow bytes for one outgoing drag.
 */
package handoff.drag;

public final class DragTextPayload {
    public byte[] mText;
    public byte[] mShadow;

    public DragTextPayload(byte[] text) {
        this.mText = text.clone();
    }

    public DragTextPayload(byte[] text, byte[] shadow) {
        this.mText = text.clone();
        this.mShadow = shadow.clone();
    }
}
