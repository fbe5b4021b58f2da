/*
 * Carries account, token and signature as strings under sub-tags 1 to 3 of TLV item 772; writeTo
 * and PARSER must keep the same sub-tag numbers so a written packet parses back.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class AuthInfoPacket extends TlvItem
{
    public String account;
    public String token;
    public String signature;

    public AuthInfoPacket()
    {
    }

    @Override
    public void writeTo(CommandCodec codec)
    {
        // The cast throws ClassCastException if the codec is not a TlvParcel.
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, account);
        parcel.putString(2, token);
        parcel.putString(3, signature);
    }

    @Override
    public int getTag()
    {
        return 772;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            AuthInfoPacket head = new AuthInfoPacket();
            TlvParcel parcel = (TlvParcel) codec;
            head.account = parcel.getString(1);
            head.token = parcel.getString(2);
            head.signature = parcel.getString(3);
            return head;
        }
    };
}
