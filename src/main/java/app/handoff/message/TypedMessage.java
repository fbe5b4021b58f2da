/*
 * Base TLV message that holds an int and a string plus a fixed type chosen at construction. Every
 * type writes extraInt under key 1 and text under key 2.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public class TypedMessage extends TlvItem {
    public int extraInt;
    public String text;

    public final int type;

    public TypedMessage(int type) {
        this.type = type;
        // Only type 1 leaves text null. Any other type, such as 0, starts text as an empty string.
        switch (type) {
            case 1:
                break;
            default:
                text = "";
                break;
        }
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        switch (type) {
            default:
                ((TlvParcel) parcel).putInt2(1, extraInt);
                ((TlvParcel) parcel).putString(2, text);
                break;
        }
    }


}
