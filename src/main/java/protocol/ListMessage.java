package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.ArrayList;

/**
 * ListMessage — TLV item carrying a title string and a repeated FileInfo list.
 *
 * Field layout:
 *   1 = title  (String)
 *   2 = items  (list of FileInfo items)
 *
 * Frame type constant: 0x0602 (1538).
 */
public final class ListMessage extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ListMessage obj = new ListMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.title = p.getString(1);
            // Raw ArrayList whose elements are built by FileInfo.FACTORY. Readers should expect
            // FileInfo, though the compiler does not check the element type.
            obj.items = (ArrayList) p.getParcelableList(2, FileInfo.TLV_CREATOR);
            return obj;
        }
    };

    public String           title;
    public ArrayList items;

    @Override
    public final int getTag() {
        return 0x0602;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, title);
        // Tag 2 must stay paired with the FileInfo.FACTORY read in FACTORY.
        p.putParcelableList(2, items);
    }
}
