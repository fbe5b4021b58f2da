/*
 * Serializes seven mixed fields as the TLV item with tag 0x503. writeTo interleaves putInt2 and
 * putString calls so that each field lands on the id listed beside it, covering ids 1 to 7 with no
 * gap. A reader must use the same types on each id, for example getString for ids 2, 3 and 6.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntStringsMessage extends TlvItem {
    public int code;           // tag 1
    public String name;        // tag 2
    public String value;       // tag 3
    public int count;          // tag 4
    public int index;          // tag 5
    public String text;        // tag 6
    public int status;         // tag 7

    @Override
    public final int getTag() {
        return 0x503;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        // A null parcel is logged under the tag "j" and nothing is written, so no exception
        // reaches the caller.
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putInt2(1, this.code);
            p.putString(2, this.name);
            p.putString(3, this.value);
            p.putInt2(4, this.count);
            p.putInt2(5, this.index);
            p.putString(6, this.text);
            p.putInt2(7, this.status);
        } else {
            Log.e("j", "dest is null when writeToParcel");
        }
    }
}
