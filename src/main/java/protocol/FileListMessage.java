/*
 * Encodes a named list of files under tag 2050, with the name at field 1 and the FileInfo elements
 * at field 2. Elements are decoded through FileInfo.TLV_CREATOR, and writeTo passes the list
 * straight to putParcelableList.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.ArrayList;

public final class FileListMessage
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            FileListMessage fileListMessage = new FileListMessage();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            fileListMessage.name = tlvParcel.getString(1);
            // Uses the same element creator as FileBatch, so both message types decode their lists
            // into FileInfo items.
            fileListMessage.files = (ArrayList)tlvParcel.getParcelableList(2, FileInfo.TLV_CREATOR);
            return fileListMessage;
        }
    };
    public ArrayList files;
    public String name;

    @Override
    public final int getTag() {
        return 2050;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String name = this.name;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putString(1, name);
        tlvParcel.putParcelableList(2, this.files);
    }
}
