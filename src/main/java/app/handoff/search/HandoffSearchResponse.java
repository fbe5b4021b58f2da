package app.handoff.search;

import java.util.List;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Search response, tag 386, with twelve fields whose ids in writeTo and CREATOR must stay paired.
 * Three of them are lists of SearchResultItem, all read with SearchResultItem.READER: results (6),
 * suggestions (9) and extras (12).
 */
public final class HandoffSearchResponse extends TlvItem {
    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            HandoffSearchResponse requestItem = new HandoffSearchResponse();
            TlvParcel parcel = (TlvParcel) commandCodec;
            requestItem.version = parcel.getInt(1);
            requestItem.traceId = parcel.getInt(2);
            requestItem.maxCount = parcel.getInt(3);
            requestItem.startIndex = parcel.getInt(4);
            requestItem.flags = parcel.getInt(5);
            requestItem.results = parcel.getParcelableList(6, SearchResultItem.READER);
            requestItem.pageSize = parcel.getInt(7);
            requestItem.totalCount = parcel.getInt(8);
            requestItem.suggestions = parcel.getParcelableList(9, SearchResultItem.READER);
            requestItem.elapsedTime = parcel.getInt(10);
            requestItem.status = parcel.getInt(11);
            requestItem.extras = parcel.getParcelableList(12, SearchResultItem.READER);
            return requestItem;
        }
    };
    public int version;
    public int traceId;
    public int maxCount;
    public int startIndex;
    public int flags;
    public List<SearchResultItem> results;
    public int pageSize;
    public int totalCount;
    public List<SearchResultItem> suggestions;
    public int elapsedTime;
    public int status;
    public List<SearchResultItem> extras;

    @Override
    public final int getTag() {
        return 386;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int version = this.version;
        TlvParcel parcel = (TlvParcel) commandCodec;
        parcel.putInt2(1, version);
        parcel.putInt2(2, this.traceId);
        parcel.putInt2(3, this.maxCount);
        parcel.putInt2(4, this.startIndex);
        parcel.putInt2(5, this.flags);
        // Lists and ints alternate in id order 1 to 12, so a new field needs a new id on both
        // sides.
        parcel.putParcelableList(6, this.results);
        parcel.putInt2(7, this.pageSize);
        parcel.putInt2(8, this.totalCount);
        parcel.putParcelableList(9, this.suggestions);
        parcel.putInt2(10, this.elapsedTime);
        parcel.putInt2(11, this.status);
        parcel.putParcelableList(12, this.extras);
    }
}
