package dorvitro;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The co-auth unlock prompt sent to the PC in answer to its unlock request (0x101): password type,
 * salt, the two property strings, the password template, the session key and the pattern level,
 * written under tags 1 to 7 in that order.
 */
public final class MultiFieldMessage extends TlvItem {
    public static final Creator<MultiFieldMessage> CREATOR = new Creator<MultiFieldMessage>() {
        @Override
        public final MultiFieldMessage create(CommandCodec codec) {
            TlvParcel parcel = (TlvParcel) codec;
            MultiFieldMessage msg = new MultiFieldMessage();
            msg.kind = parcel.getInt(1);
            msg.payloadA = parcel.getBytes(2);
            msg.label = parcel.getString(3);
            msg.note = parcel.getString(4);
            msg.payloadB = parcel.getBytes(5);
            msg.blob = parcel.getBytes(6);
            msg.level = parcel.getInt(7);
            return msg;
        }
    };

    public int kind;
    public byte[] payloadA;
    public String label;
    public String note;
    public byte[] payloadB;
    public byte[] blob;
    public int level;

    @Override
    public final int getTag() {
        return 0x102;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, kind);
        parcel.putBytes(2, payloadA);
        parcel.putString(3, label);
        parcel.putString(4, note);
        parcel.putBytes(5, payloadB);
        parcel.putBytes(6, blob);
        parcel.putInt2(7, level);
    }
}
