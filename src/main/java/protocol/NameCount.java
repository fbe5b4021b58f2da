/*
 * Encodes a name string at field 1 and an integer count at field 2 under tag 3202. The creator
 * reads the same two ids back into a new instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class NameCount
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            NameCount nameCount = new NameCount();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            nameCount.name = tlvParcel.getString(1);
            nameCount.count = tlvParcel.getInt(2);
            return nameCount;
        }
    };
    public int count;
    public String name;

    @Override
    public final int getTag() {
        return 3202;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String name = this.name;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putString(1, name);
        tlvParcel.putInt2(2, this.count);
    }
}
