/*
 * Encodes a named batch of files under tag 2178: kind at field 127, name at field 1 and a list of
 * FileInfo items at field 2. Each list element is decoded through FileInfo.TLV_CREATOR.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.ArrayList;

public final class FileBatch
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            FileBatch fileBatch = new FileBatch();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            fileBatch.kind = tlvParcel.getInt(127);
            fileBatch.name = tlvParcel.getString(1);
            // The list is cast to a raw ArrayList, so element types are not checked when it is
            // assigned.
            fileBatch.files = (ArrayList)tlvParcel.getParcelableList(2, FileInfo.TLV_CREATOR);
            return fileBatch;
        }
    };
    public ArrayList files;
    public int kind;
    public String name;

    @Override
    public final int getTag() {
        return 2178;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int kind = this.kind;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(127, kind);
        tlvParcel.putString(1, this.name);
        tlvParcel.putParcelableList(2, this.files);
    }
}
