/*
 * Encodes login details under tag 900, with code at field 127 and the strings host, user and
 * password at fields 1, 2 and 3. The creator and writeTo use matching ids, so each field comes
 * back from the same id it was written to.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class LoginInfo
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            LoginInfo loginInfo = new LoginInfo();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            loginInfo.code = tlvParcel.getInt(127);
            loginInfo.host = tlvParcel.getString(1);
            loginInfo.user = tlvParcel.getString(2);
            loginInfo.password = tlvParcel.getString(3);
            return loginInfo;
        }
    };
    public int code;
    public String host;
    public String password;
    public String user;

    @Override
    public final int getTag() {
        return 900;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(127, code);
        tlvParcel.putString(1, this.host);
        tlvParcel.putString(2, this.user);
        tlvParcel.putString(3, this.password);
    }
}
