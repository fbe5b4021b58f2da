/*
 * Encodes a key and value string pair under tag 514, at fields 1 and 2. The creator restores both
 * strings from those ids into a new instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringPair
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            StringPair stringPair = new StringPair();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            stringPair.key = tlvParcel.getString(1);
            stringPair.value = tlvParcel.getString(2);
            return stringPair;
        }
    };
    public String key;
    public String value;

    @Override
    public final int getTag() {
        return 514;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String key = this.key;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putString(1, key);
        tlvParcel.putString(2, this.value);
    }
}
