package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.ArrayList;

/**
 * NamedListMessage — TLV item carrying a code, a name string and a repeated FileInfo list.
 *
 * Field layout:
 *   127 = code  (int)
 *   1 = name    (String)
 *   2 = entries (list of FileInfo items)
 *
 * Frame type constant: 0x0682 (1666).
 */
public final class NamedListMessage extends TlvItem {

    /**
     * Code is read first from tag 127. Tags 1 and 2 hold name and entries, as in writeTo.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            NamedListMessage obj = new NamedListMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.code = p.getInt(127);
            obj.name    = p.getString(1);
            // Raw ArrayList whose elements come from FileInfo.FACTORY. The element type is not
            // checked at compile time.
            obj.entries = (ArrayList) p.getParcelableList(2, FileInfo.TLV_CREATOR);
            return obj;
        }
    };

    public int    code;
    public String        name;
    public ArrayList entries;

    @Override
    public final int getTag() {
        return 0x0682;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, code);
        p.putString(1, name);
        p.putParcelableList(2, entries);
    }
}
