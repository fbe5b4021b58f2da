/*
 * Encodes a key and value string pair under tag 771, at fields 1 and 2. This has the same layout
 * as StringPair, but the tag is different, so the two types stay distinct when decoded.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class NamePair
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            NamePair namePair = new NamePair();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            namePair.key = tlvParcel.getString(1);
            namePair.value = tlvParcel.getString(2);
            return namePair;
        }
    };
    public String key;
    public String value;

    @Override
    public final int getTag() {
        return 771;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String key = this.key;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putString(1, key);
        tlvParcel.putString(2, this.value);
    }
}
