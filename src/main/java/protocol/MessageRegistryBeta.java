/*
 * Acts as a TlvCodec registry whose static block maps tags to creators drawn from this package and
 * from the app.handoff, app.handoff8, app.proto and handoff.protocol packages. findCreator looks a
 * tag up in TYPES, and newParcel hands out a fresh TlvParcel, the type the message classes in this
 * package cast their codec to. INSTANCE holds one shared object, and TYPES is filled once when the
 * class loads.
 */
package protocol;

import app.handoff.message.BusinessNotification;
import app.handoff.message.ControlCodeMessage;
import app.handoff.message.EmptyMessage2;
import app.handoff.message.FiveFieldMessage;
import app.handoff.message.HandoffSinkBusinessResponse;
import app.handoff.message.IntMessage6401;
import app.handoff.message.IntOnlyMessage;
import app.handoff.message.IntPairLongMessage;
import app.handoff.message.IntStringMessage;
import app.handoff.message.SixFieldMessage;
import app.handoff.message.StringCodeMessage;
import app.handoff8.HandoffEmptyNotify;
import app.proto.messages.ConfigMessage;
import app.proto.messages.EmptyMessage;
import app.proto.messages.StatusMessage;
import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.SourceNegotiateResult;
import java.util.HashMap;

public final class MessageRegistryBeta extends TlvCodec {

    public static MessageRegistryBeta INSTANCE = new MessageRegistryBeta();
    public static HashMap<Integer, TlvItem.Creator<?>> TYPES;

    // Maps message tags to the creators that decode them.
    static {
        TYPES = new HashMap<>();
        TYPES.put(258, KeyValue.PARSER);
        TYPES.put(386, Badge.PARSER);
        TYPES.put(514, StringPair.TLV_CREATOR);
        TYPES.put(642, ProgressInfo.TLV_CREATOR);
        TYPES.put(770, ThreeStringMessage.FACTORY);
        TYPES.put(898, FourFieldMessage.FACTORY);
        TYPES.put(1026, TwoStringMessage.FACTORY);
        TYPES.put(1154, SingleIntMessage.FACTORY);
        TYPES.put(1281, ControlCodeMessage.PARSER);
        TYPES.put(1793, Notice.PARSER);
        TYPES.put(4097, LongStringIntMessage.FACTORY);
        TYPES.put(4098, DeviceInfoMessage.PARSER);
        TYPES.put(4226, ConnectionConfigMessage.PARSER);
        TYPES.put(4354, Blob.PARSER);
        TYPES.put(4482, Frame.PARSER);
        TYPES.put(5122, TwoIntPairMessage.FACTORY);
        TYPES.put(5250, ThreeIntMessage.FACTORY);
        TYPES.put(5123, IntMessageFiveOneTwoThree.FACTORY);
        TYPES.put(5121, Size.PARSER);
        TYPES.put(5889, IntOnlyMessage.PARSER);
        // The single-type import of app.handoff.message.SixFieldMessage takes precedence over the
        // class of the same name in this package. This entry therefore uses the imported class's
        // CREATOR, while MessageRegistryAlt uses this package's FACTORY under tag 1281.
        TYPES.put(6145, SixFieldMessage.CREATOR);
        TYPES.put(6401, IntMessage6401.CREATOR);
        TYPES.put(9217, HandoffEmptyNotify.DECODER);
        TYPES.put(9473, SourceNegotiateResult.PARSER);
        // Keys need not appear in numeric order; lookup in the HashMap does not depend on
        // insertion order.
        TYPES.put(11137, Reply.PARSER);
        TYPES.put(9475, BusinessNotification.PARSER);
        TYPES.put(9601, HandoffSinkBusinessResponse.PARSER);
        TYPES.put(9986, ConfigMessage.CREATOR);
        TYPES.put(10114, StatusMessage.CREATOR);
        TYPES.put(9987, EmptyMessage.CREATOR);
        TYPES.put(9729, IntPairLongMessage.PARSER);
        TYPES.put(10241, FiveFieldMessage.CREATOR);
        TYPES.put(10498, EmptyMessage2.CREATOR);
        TYPES.put(10626, StringCodeMessage.CREATOR);
        TYPES.put(10753, IntStringMessage.PARSER);
        TYPES.put(11009, Ping.PARSER);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        // An unknown tag yields null from HashMap.get; nothing here throws or falls back to
        // another registry.
        return TYPES.get(tag);
    }
}
