/*
 * Carries a search result as a TLV item with tag 642: three ints, the businessType string, two
 * more ints and a list of SearchResultItem, under ids 1 to 7. writeTo and CREATOR must agree on
 * each id, and list elements are rebuilt by SearchResultItem.READER. Setters fill the fields
 * before sending.
 */
package app.handoff.search;

import java.util.List;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffSearchResult extends TlvItem {
    /**
     * Registered in HandoffParcelFactory under 642; the codec is cast to TlvParcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            HandoffSearchResult requestItem = new HandoffSearchResult();
            TlvParcel parcel = (TlvParcel) commandCodec;
            requestItem.version = parcel.getInt(1);
            requestItem.traceId = parcel.getInt(2);
            requestItem.type = parcel.getInt(3);
            requestItem.businessType = parcel.getString(4);
            requestItem.searchCount = parcel.getInt(5);
            requestItem.flags = parcel.getInt(6);
            requestItem.results = parcel.getParcelableList(7, SearchResultItem.READER);
            return requestItem;
        }
    };
    public int version;
    public int traceId;
    public int type;
    public String businessType;
    public int searchCount;
    public int flags;
    public List<SearchResultItem> results;

    @Override
    public final int getTag() {
        return 642;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        // The local named searchCount holds version and is written at id 1; the searchCount field
        // goes out at id 5.
        int searchCount = this.version;
        TlvParcel parcel = (TlvParcel) commandCodec;
        parcel.putInt2(1, searchCount);
        parcel.putInt2(2, this.traceId);
        parcel.putInt2(3, this.type);
        parcel.putString(4, this.businessType);
        parcel.putInt2(5, this.searchCount);
        parcel.putInt2(6, this.flags);
        parcel.putParcelableList(7, this.results);
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setTraceId(int traceId) {
        this.traceId = traceId;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * setBusiness stores businessType, and setSearchedResult stores the list itself rather than a
     * copy, so the caller's list is what writeTo serialises.
     */
    public final void setBusiness(String businessType) {
        this.businessType = businessType;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setSearchedResult(List<SearchResultItem> results) {
        this.results = results;
    }

    public final void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }

    /**
     * Only type, searchCount and flags have getters; the other fields are read directly.
     */
    public final int getType() {
        return type;
    }

    public final int getSearchCount() {
        return searchCount;
    }

    public final int getFlags() {
        return flags;
    }
}
