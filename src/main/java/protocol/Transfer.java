/*
 * Tracks one transfer's id, name, state, owner, start time, progress, retry count and deadline as
 * a TLV item with tag 0x0482. writeTo puts id under key 127 and the other seven fields under keys
 * 1 to 7, and PARSER reads the same keys back into a new Transfer.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Transfer extends TlvItem {
    public int id;
    public String name;
    public int state;
    public String owner;
    /**
     * startedAt and deadline are longs, written with putLong2 and read with getLong; the remaining
     * numbers use putInt2 and getInt.
     */
    public long startedAt;
    public int progress;
    public int retries;
    public long deadline;

    @Override
    public int getTag() {
        return 0x0482;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, id);
        ((TlvParcel) dest).putString(1, name);
        ((TlvParcel) dest).putInt2(2, state);
        ((TlvParcel) dest).putString(3, owner);
        ((TlvParcel) dest).putLong2(4, startedAt);
        ((TlvParcel) dest).putInt2(5, progress);
        ((TlvParcel) dest).putInt2(6, retries);
        ((TlvParcel) dest).putLong2(7, deadline);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Transfer item = new Transfer();
            item.id = ((TlvParcel) src).getInt(127);
            item.name = ((TlvParcel) src).getString(1);
            item.state = ((TlvParcel) src).getInt(2);
            item.owner = ((TlvParcel) src).getString(3);
            item.startedAt = ((TlvParcel) src).getLong(4);
            item.progress = ((TlvParcel) src).getInt(5);
            item.retries = ((TlvParcel) src).getInt(6);
            item.deadline = ((TlvParcel) src).getLong(7);
            return item;
        }
    };
}
