/*
 * Carries a single code as a TLV item with tag 0x0781, kept under key 127 both when writeTo stores
 * it and when PARSER reads it.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StatusCode extends TlvItem {
    public int code;

    @Override
    public int getTag() {
        return 0x0781;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, code);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            StatusCode item = new StatusCode();
            item.code = ((TlvParcel) src).getInt(127);
            return item;
        }
    };
}
