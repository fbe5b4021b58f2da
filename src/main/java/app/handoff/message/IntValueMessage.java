/*
 * Writes one int, value, under field id 1 as the TLV item with tag 0xa03. A null parcel is only
 * logged under tag "k", and the early return keeps that log line off the normal path.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntValueMessage extends TlvItem {
    public int value;

    @Override
    public final int getTag() {
        return 0xa03;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, this.value);
            return;
        }
        Log.e("k", "dest is null when writeToParcel");
    }
}
