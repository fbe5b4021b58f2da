/*
 * Resolves a TLV tag to the creator that builds its message, using a static map filled once when
 * the class loads, and gives each encode a fresh TlvParcel. Only the seven tags put in the map
 * resolve; findCreator returns null for any other tag, so a new message type must be registered
 * here to be decoded.
 */
package protocol;

import java.util.HashMap;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MessageFactory extends TlvCodec
{
    public static MessageFactory INSTANCE = new MessageFactory();

    public static HashMap<Integer, TlvItem.Creator<?> > MESSAGE_TYPES = new HashMap();

    static {
        MESSAGE_TYPES.put(Integer.valueOf(257), DeviceRecord.TLV_CREATOR);
        MESSAGE_TYPES.put(Integer.valueOf(385), DeviceDetail.TLV_CREATOR);
        MESSAGE_TYPES.put(Integer.valueOf(515), AckResponse.TLV_CREATOR);
        MESSAGE_TYPES.put(Integer.valueOf(513), IndexMessage.FACTORY);
        MESSAGE_TYPES.put(Integer.valueOf(770), TransferInfo.TLV_CREATOR);
        MESSAGE_TYPES.put(Integer.valueOf(898), IntRange.PARSER);
        MESSAGE_TYPES.put(Integer.valueOf(1025), Tag2.PARSER);
    }

    @Override
    public CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public TlvItem.Creator<?> findCreator(int tag)
    {
        return MESSAGE_TYPES.get(Integer.valueOf(tag));
    }
}
