/*
 * One search hit made of five strings, written under ids 1 to 5 and read back by Reader through
 * the shared READER.
 */
package app.handoff.search;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SearchResultItem extends TlvItem {
    public static final Reader READER = new Reader();
    public String title;
    public String url;
    public String snippet;
    public String icon;
    public String appName;

    @Override
    public final int getTag() {
        // Tag 1 is not registered in HandoffParcelFactory; when these items are read as list
        // elements, they are decoded through READER.
        return 1;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        String title = this.title;
        TlvParcel parcel = (TlvParcel) commandCodec;
        parcel.putString(1, title);
        parcel.putString(2, this.url);
        parcel.putString(3, this.snippet);
        parcel.putString(4, this.icon);
        parcel.putString(5, this.appName);
    }
}
