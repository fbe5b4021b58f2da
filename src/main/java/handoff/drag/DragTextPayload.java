/*
 * Holds drag text bytes and optional shadow bytes as cloned copies; one-argument construction
 * leaves mShadow null.
 */
package handoff.drag;

public final class DragTextPayload {
    public byte[] mText;
    public byte[] mShadow;

    public DragTextPayload(byte[] bArr) {
        this.mText = (byte[]) bArr.clone();
    }

    public DragTextPayload(byte[] bArr, byte[] bArr2) {
        this.mText = (byte[]) bArr.clone();
        this.mShadow = (byte[]) bArr2.clone();
    }
}
