/*
 * Carries a list of NamedCountItem as the TLV item with tag 0x2401, all under field id 1. writeTo
 * hands the list to putParcelableList. CREATOR calls getParcelableList with
 * NamedCountItem.CREATOR, which rebuilds each element from its own name and count fields.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.List;

public final class ObjectListMessage extends TlvItem {
    public List<NamedCountItem> items;

    @Override
    public final int getTag() {
        return 0x2401;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ObjectListMessage msg = new ObjectListMessage();
            msg.items = ((TlvParcel) parcel).getParcelableList(1, NamedCountItem.CREATOR);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        List<NamedCountItem> items = this.items;
        ((TlvParcel) parcel).putParcelableList(1, items);
    }
}
