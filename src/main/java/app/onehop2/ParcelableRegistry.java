/*
 * Maps message tags to the factories that decode them, so the TLV codec can rebuild SessionInfo
 * (2307) and IntStringMessage2 (2563) objects; findCreator gets null for any other tag. Each
 * newParcel call returns a fresh TlvParcel.
 */
package app.onehop2;

import app.handoff.message.IntStringMessage2;
import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

public final class ParcelableRegistry extends TlvCodec {
    public static HashMap<Integer, TlvItem.Creator<?>> parcelableFactories = new HashMap<>();
    static {
        parcelableFactories.put(2307, SessionInfo.FACTORY);
        parcelableFactories.put(2563, IntStringMessage2.CREATOR);
    }

    public static ParcelableRegistry INSTANCE = new ParcelableRegistry();

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int parcelId) {
        return parcelableFactories.get(parcelId);
    }
}
