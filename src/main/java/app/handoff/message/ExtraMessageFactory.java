/*
 * TlvCodec that resolves only tag 0x103, to IntCodeMessage's CREATOR, and returns null for every
 * other tag. Its single shared instance is created when the class loads.
 */
package app.handoff.message;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;

public final class ExtraMessageFactory extends TlvCodec {
    public static ExtraMessageFactory instance = new ExtraMessageFactory();


    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        switch (tag) {
            case 0x103:
                return IntCodeMessage.CREATOR;
            default:
                return null;
        }
    }


}
