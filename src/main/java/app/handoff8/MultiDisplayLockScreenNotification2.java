/*
 * Carries one byte array, backGroundBlur, which writeTo writes as TLV field 1. No DECODER creator
 * is declared.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayLockScreenNotification2 extends TlvItem {
    public byte[] backGroundBlur;

    @Override
    public final int getTag() {
        return 5377;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e("Handoff-MultiDisplayWallPaperNotification",
                "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putBytes(1, this.backGroundBlur);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Reports only the array length, which is 0 when backGroundBlur is null, so logs never
        // print the bytes; for example, a 2048-byte array shows mBackGroundBlurLen=2048.
        int i = 0;
        sb.append("MultiDisplayLockScreenNotification{mBackGroundBlurLen=");
        byte[] bArr = this.backGroundBlur;
        if (bArr != null) {
            i = bArr.length;
        }
        sb.append(i);
        sb.append("}");
        return sb.toString();
    }
}
