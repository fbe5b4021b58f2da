/*
 * Describes a download's source, type, size, state, error code, timestamp, checksum, local path,
 * label and flags as one TLV item with tag 0x0402. writeTo emits the ten fields under keys 1 to
 * 10, and PARSER reads the same ten keys back into a new Download, so the two methods must stay in
 * step.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Download extends TlvItem {
    public String url;
    public String mimeType;
    /**
     * size and lastModified are longs, written with putLong2 and read with getLong; the other
     * numeric fields go through putInt2 and getInt.
     */
    public long size;
    public int status;
    public int errorCode;
    public long lastModified;
    public byte[] checksum;
    public String path;
    public String label;
    public int flags;

    @Override
    public int getTag() {
        return 0x0402;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putString(1, url);
        ((TlvParcel) dest).putString(2, mimeType);
        ((TlvParcel) dest).putLong2(3, size);
        ((TlvParcel) dest).putInt2(4, status);
        ((TlvParcel) dest).putInt2(5, errorCode);
        ((TlvParcel) dest).putLong2(6, lastModified);
        ((TlvParcel) dest).putBytes(7, checksum);
        ((TlvParcel) dest).putString(8, path);
        ((TlvParcel) dest).putString(9, label);
        ((TlvParcel) dest).putInt2(10, flags);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Download item = new Download();
            item.url = ((TlvParcel) src).getString(1);
            item.mimeType = ((TlvParcel) src).getString(2);
            item.size = ((TlvParcel) src).getLong(3);
            item.status = ((TlvParcel) src).getInt(4);
            item.errorCode = ((TlvParcel) src).getInt(5);
            item.lastModified = ((TlvParcel) src).getLong(6);
            item.checksum = ((TlvParcel) src).getBytes(7);
            item.path = ((TlvParcel) src).getString(8);
            item.label = ((TlvParcel) src).getString(9);
            item.flags = ((TlvParcel) src).getInt(10);
            return item;
        }
    };
}
