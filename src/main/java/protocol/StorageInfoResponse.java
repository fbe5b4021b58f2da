package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Reply with message tag 2690 to the PC's storage query (2562): the result code under field 127,
 * then the phone's total and free memory and total and free storage, in bytes, under fields 1 to 4.
 * It is only sent, never parsed.
 */
public final class StorageInfoResponse extends TlvItem {
    public int resultCode;
    public long totalMemory;
    public long availableMemory;
    public long totalStorage;
    public long availableStorage;

    @Override
    public int getTag() {
        return 2690;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(127, resultCode);
        parcel.putLong2(1, totalMemory);
        parcel.putLong2(2, availableMemory);
        parcel.putLong2(3, totalStorage);
        parcel.putLong2(4, availableStorage);
    }
}
