/*
 * Maps message tags to the TlvItem creators that decode them, and hands out a fresh TlvParcel as
 * the codec's parcel. The static map is filled once when the class loads and is shared by every
 * instance, including INSTANCE.
 */
package app.handoff.search;

import java.util.HashMap;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffParcelFactory extends TlvCodec {
    public static HandoffParcelFactory INSTANCE = new HandoffParcelFactory();
    public static HashMap<Integer, TlvItem.Creator<?>> parsers;

    static {
        // keys are the message tags returned by each item's getTag()
        HashMap<Integer, TlvItem.Creator<?>> hashMap = new HashMap<>(1);
        parsers = hashMap;
        hashMap.put(Integer.valueOf(258), HandoffFirstScreenSearchRequest.CREATOR);
        parsers.put(Integer.valueOf(386), HandoffSearchResponse.CREATOR);
        parsers.put(Integer.valueOf(514), HandoffClassificationSearchRequest.CREATOR);
        parsers.put(Integer.valueOf(642), HandoffSearchResult.CREATOR);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int i) {
        // Returns null for any tag not registered, such as the 1 returned by
        // SearchResultItem.getTag.
        return parsers.get(Integer.valueOf(i));
    }
}
