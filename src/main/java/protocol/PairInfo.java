/*
 * Encodes two strings, first and second, at fields 1 and 2 under tag 773. Both default to the
 * empty string, so a PairInfo written before either is set emits empty strings rather than null.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class PairInfo
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            PairInfo pairInfo = new PairInfo();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            pairInfo.first = tlvParcel.getString(1);
            pairInfo.second = tlvParcel.getString(2);
            return pairInfo;
        }
    };
    public String first = "";
    public String second = "";

    @Override
    public final int getTag() {
        return 773;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String first = this.first;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putString(1, first);
        tlvParcel.putString(2, this.second);
    }
}
