/*
 * Carries a classification search request as a TLV item with tag 514. writeTo puts the seven
 * fields under ids 1 to 7, and CREATOR reads the same ids back into a new instance, so both sides
 * must keep one id per field. Ints go through putInt2 and getInt, and strings through putString
 * and getString.
 */
package app.handoff.search;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffClassificationSearchRequest extends TlvItem {
    /**
     * Registered in HandoffParcelFactory under 514; the codec is cast to TlvParcel, so any other
     * CommandCodec makes create throw ClassCastException.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            HandoffClassificationSearchRequest requestItem = new HandoffClassificationSearchRequest();
            TlvParcel parcel = (TlvParcel) commandCodec;
            requestItem.version = parcel.getInt(1);
            requestItem.requestId = parcel.getInt(2);
            requestItem.requestKey = parcel.getString(3);
            requestItem.queryBusiness = parcel.getString(4);
            requestItem.searchCount = parcel.getInt(5);
            requestItem.startIndex = parcel.getInt(6);
            requestItem.sessionId = parcel.getString(7);
            return requestItem;
        }
    };
    public int version;
    public int requestId;
    public String requestKey;
    public String queryBusiness;
    public int searchCount;
    public int startIndex;
    public String sessionId;

    @Override
    public final int getTag() {
        return 514;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        // The local named searchCount holds version, which goes to id 1; the searchCount field
        // itself is written at id 5.
        int searchCount = this.version;
        TlvParcel parcel = (TlvParcel) commandCodec;
        parcel.putInt2(1, searchCount);
        parcel.putInt2(2, this.requestId);
        parcel.putString(3, this.requestKey);
        parcel.putString(4, this.queryBusiness);
        parcel.putInt2(5, this.searchCount);
        parcel.putInt2(6, this.startIndex);
        parcel.putString(7, this.sessionId);
    }
}
