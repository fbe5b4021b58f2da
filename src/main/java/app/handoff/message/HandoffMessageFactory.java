/*
 * TlvCodec that looks up message creators by tag in a static map and supplies TlvParcel as its
 * parcel type, which matches the cast each message class makes. The map registers three tags:
 * 0x101 for the notification, 0x181 for the string-int pair and 0x201 for the string value.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

public final class HandoffMessageFactory extends TlvCodec {
    /**
     * Static and mutable, so an entry added here is shared by every instance. The capacity of 10
     * leaves room beyond the three entries.
     */
    public static HashMap<Integer, TlvItem.Creator<?>> types
        = new HashMap<Integer, TlvItem.Creator<?>>(10) {
        {
            put(0x101, HandoffNotificationNotify.PARSER);
            put(0x181, StringIntPairMessage.PARSER);
            put(0x201, StringValueMessage.PARSER);
        }
    };
    public static HandoffMessageFactory instance;

    /**
     * Created on first use and shared.
     */
    public static synchronized HandoffMessageFactory getInstance() {
        if (instance == null) {
            instance = new HandoffMessageFactory();
        }
        return instance;
    }


    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        return types.get(tag);
    }


    @Override
    public CommandCodec newParcel() {
        return new TlvParcel();
    }

}
