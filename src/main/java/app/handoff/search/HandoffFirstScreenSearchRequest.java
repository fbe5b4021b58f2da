/*
 * Carries a first-screen search request as a TLV item with tag 258; writeTo puts the six fields
 * under ids 1 to 6, and CREATOR reads each id back into the same field of a new instance.
 */
package app.handoff.search;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffFirstScreenSearchRequest extends TlvItem {
    /**
     * Looked up by HandoffParcelFactory under tag 258; the codec must be a TlvParcel, or the cast
     * throws ClassCastException.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            HandoffFirstScreenSearchRequest requestItem = new HandoffFirstScreenSearchRequest();
            TlvParcel parcel = (TlvParcel) commandCodec;
            requestItem.version = parcel.getInt(1);
            requestItem.traceId = parcel.getInt(2);
            requestItem.businessKey = parcel.getString(3);
            requestItem.businessType = parcel.getString(4);
            requestItem.searchCount = parcel.getInt(5);
            requestItem.extra = parcel.getString(6);
            return requestItem;
        }
    };
    public int version;
    public int traceId;
    public String businessKey;
    public String businessType;
    public int searchCount;
    public String extra;

    @Override
    public final int getTag() {
        return 258;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int version = this.version;
        TlvParcel parcel = (TlvParcel) commandCodec;
        parcel.putInt2(1, version);
        parcel.putInt2(2, this.traceId);
        parcel.putString(3, this.businessKey);
        // Ids are written out of numeric order here, 5 before 4; CREATOR asks for each value by
        // its id.
        parcel.putInt2(5, this.searchCount);
        parcel.putString(4, this.businessType);
        parcel.putString(6, this.extra);
    }
}
