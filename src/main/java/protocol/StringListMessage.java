/*
 * Carries a name string under field 1 and a list of items under field 2. FACTORY passes
 * FileInfo.TLV_CREATOR to getParcelableList for the list, and writeTo hands the list back through
 * putParcelableList.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.ArrayList;

public final class StringListMessage extends TlvItem {

    public String name;
    /**
     * This is a raw ArrayList, so the element type is not checked at compile time.
     */
    public ArrayList items;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            StringListMessage msg = new StringListMessage();
            TlvParcel parcel = (TlvParcel) codec;
            msg.name = parcel.getString(1);
            // The cast to ArrayList throws ClassCastException if getParcelableList returns some
            // other List type.
            msg.items = (ArrayList) parcel.getParcelableList(2, FileInfo.TLV_CREATOR);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, this.name);
        parcel.putParcelableList(2, this.items);
    }

    @Override
    public final int getTag() {
        return 1794;
    }
}
