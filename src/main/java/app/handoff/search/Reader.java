/*
 * Rebuilds a SearchResultItem from a TlvParcel by reading its five strings from ids 1 to 5, the
 * same ids SearchResultItem.writeTo uses. It is shared through SearchResultItem.READER for list
 * decoding.
 */
package app.handoff.search;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Reader implements TlvItem.Creator {
    @Override
    public final TlvItem create(CommandCodec commandCodec) {
        SearchResultItem requestItem = new SearchResultItem();
        TlvParcel parcel = (TlvParcel) commandCodec;
        requestItem.title = parcel.getString(1);
        requestItem.url = parcel.getString(2);
        requestItem.snippet = parcel.getString(3);
        requestItem.icon = parcel.getString(4);
        requestItem.appName = parcel.getString(5);
        return requestItem;
    }
}
