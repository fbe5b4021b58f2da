/*
 * Codec that maps a decoded tag to a command CREATOR: 5379 gives TrustCircleSignCmd, 5635 gives
 * TrustCircleAuthCmd, and any other tag yields null from the map. newParcel supplies a fresh
 * TlvParcel.
 */
package handoff.trustcircle2;

import java.util.HashMap;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TrustCircleCmdFactory extends TlvCodec {

    public static TrustCircleCmdFactory INSTANCE = new TrustCircleCmdFactory();
    public static HashMap<Integer, TlvItem.Creator<?>> CREATORS = new HashMap<>(1);

    static {
        CREATORS.put(5379, TrustCircleSignCmd.CREATOR);
        CREATORS.put(5635, TrustCircleAuthCmd.CREATOR);
    }

    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        return CREATORS.get(tag);
    }

    @Override
    public CommandCodec newParcel() {
        return new TlvParcel();
    }
}
