/*
 * Carries a search response as a TLV item with tag 386, made of nine ints and three lists of
 * SearchResultItem. writeTo puts each field under ids 1 to 12, and CREATOR reads the same ids
 * back, decoding each list element with SearchResultItem.READER. Setters let a sender fill the
 * fields before writing, and getters expose several of the ints.
 */
package app.handoff.search;

import java.util.List;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffSearchResponse extends TlvItem {
    /**
     * Registered in HandoffParcelFactory under 386; the codec must be a TlvParcel, or the cast
     * throws ClassCastException.
     */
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
            // Lists sit at ids 6, 9 and 12 between the ints, and all use the same READER, so each
            // element is rebuilt from its five string fields.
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
    /**
     * The setters store the passed list itself, not a copy, so changes the caller makes afterwards
     * show up in the next writeTo.
     */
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
        // The three lists go out at the same ids CREATOR reads them from, and each id must match
        // on both sides.
        parcel.putParcelableList(6, this.results);
        parcel.putInt2(7, this.pageSize);
        parcel.putInt2(8, this.totalCount);
        parcel.putParcelableList(9, this.suggestions);
        parcel.putInt2(10, this.elapsedTime);
        parcel.putInt2(11, this.status);
        parcel.putParcelableList(12, this.extras);
    }

    /**
     * Setters and getters touch only the public fields and do no checking, so negative counts or a
     * null list pass straight to writeTo.
     */
    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setTraceId(int traceId) {
        this.traceId = traceId;
    }

    public final void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public final void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setResults(List<SearchResultItem> results) {
        this.results = results;
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final void setSuggestions(List<SearchResultItem> suggestions) {
        this.suggestions = suggestions;
    }

    public final void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setExtras(List<SearchResultItem> extras) {
        this.extras = extras;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getPageSize() {
        return pageSize;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final int getElapsedTime() {
        return elapsedTime;
    }

    public final int getStatus() {
        return status;
    }
}
