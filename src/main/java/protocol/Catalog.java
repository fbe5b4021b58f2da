/*
 * Bundles a version, a label and a list of FileInfo entries into a TLV item with tag 0x0282.
 * writeTo stores version under key 127, label under key 1 and the list under key 2 with
 * putParcelableList, and PARSER rebuilds the list with getParcelableList, passing
 * FileInfo.TLV_CREATOR to decode each entry.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.List;

public final class Catalog extends TlvItem {
    public int version;
    public String label;
    public List<FileInfo> items;

    @Override
    public int getTag() {
        return 0x0282;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, version);
        ((TlvParcel) dest).putString(1, label);
        ((TlvParcel) dest).putParcelableList(2, items);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Catalog item = new Catalog();
            item.version = ((TlvParcel) src).getInt(127);
            item.label = ((TlvParcel) src).getString(1);
            item.items = ((TlvParcel) src).getParcelableList(2, FileInfo.TLV_CREATOR);
            return item;
        }
    };
}
