/*
 * A list element holding a name string under field id 1 and a count int under field id 2. Its
 * creator is a named nested class rather than an anonymous one. That gives CREATOR the concrete
 * type NamedCountItemCreator, which ObjectListMessage passes to getParcelableList to rebuild each
 * element.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class NamedCountItem extends TlvItem {
    public String name;
    public int count;

    public static final NamedCountItemCreator CREATOR = new NamedCountItemCreator();

    @Override
    public final void writeTo(CommandCodec parcel) {
        String name = this.name;
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, name);
        p.putInt2(2, this.count);
    }

    public static final class NamedCountItemCreator implements Creator {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            // Reads the fields in the same order writeTo writes them: the string from id 1, then
            // the int from id 2.
            NamedCountItem item = new NamedCountItem();
            TlvParcel p = (TlvParcel) parcel;
            item.name = p.getString(1);
            item.count = p.getInt(2);
            return item;
        }
    }
}
