/*
 * Maps TLV type codes to the creators that decode them, for the lookup TlvCodec declares. The 13
 * entries are filled once in the static block, and findCreator answers by a plain map lookup.
 */
package handoff.types;

import protocol.ProgressInfo;
import protocol.Badge;
import protocol.Blob;
import protocol.Frame;
import protocol.Size;
import protocol.ThreeStringMessage;
import protocol.TwoStringMessage;
import protocol.IntMessageFiveOneTwoThree;
import protocol.TwoIntPairMessage;
import protocol.ThreeIntMessage;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import java.util.HashMap;

import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.trustcircle2.TrustCircleSignCmd;

import handoff.security.AuthDataMessage;

public final class PrimaryTypeRegistry extends TlvCodec {
    public static HashMap<Integer, TlvItem.Creator<?>> decoders = new HashMap<>();
    public static PrimaryTypeRegistry instance = new PrimaryTypeRegistry();

    static {
        decoders.put(0x2001, AuthDataMessage.PARSER);
        decoders.put(0x1603, TrustCircleAuthCmd.CREATOR);
        decoders.put(0x1102, Blob.PARSER);
        decoders.put(0x1182, Frame.PARSER);
        decoders.put(0x1402, TwoIntPairMessage.FACTORY);
        decoders.put(0x1482, ThreeIntMessage.FACTORY);
        decoders.put(0x1403, IntMessageFiveOneTwoThree.FACTORY);
        decoders.put(0x1401, Size.PARSER);
        decoders.put(0x1503, TrustCircleSignCmd.CREATOR);
        // Codes 0x282, 0x182 and 0x1401 are also keys in SecondaryTypeRegistry with other
        // creators. For example, 0x282 decodes as ProgressInfo here but as Attachment there, so a
        // code only has meaning within one registry.
        decoders.put(0x282, ProgressInfo.TLV_CREATOR);
        decoders.put(0x182, Badge.PARSER);
        decoders.put(0x302, ThreeStringMessage.FACTORY);
        decoders.put(0x402, TwoStringMessage.FACTORY);
    }

    @Override // app.tlv.TlvCodec
    public final TlvItem.Creator<?> findCreator(int type) {
        return decoders.get(Integer.valueOf(type));
    }
}
