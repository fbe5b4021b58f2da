/*
 * TLV message with tag 10114 that carries one int status as field 1. writeTo stores it with
 * putInt2 and CREATOR reads it back with getInt. Both cast the codec to TlvParcel, so any other
 * codec throws ClassCastException.
 */
package app.proto.messages;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StatusMessage extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            StatusMessage message = new StatusMessage();
            // Field 1 must match the number writeTo writes.
            message.status = ((TlvParcel) commandCodec).getInt(1);
            return message;
        }
    };

    public int status;

    public StatusMessage() {}

    @Override
    public final int getTag() {
        return 10114;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        TlvParcel tlvParcel = (TlvParcel) commandCodec;
        tlvParcel.putInt2(1, this.status);
    }
}
