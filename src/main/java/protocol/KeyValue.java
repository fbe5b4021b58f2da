/*
 * Pairs a string key with a string value as a TLV item with tag 0x0102, writing them under keys 1
 * and 2 and reading them back from those keys in PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class KeyValue extends TlvItem {
    public String key;
    public String value;

    @Override
    public int getTag() {
        return 0x0102;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putString(1, key);
        ((TlvParcel) dest).putString(2, value);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            KeyValue item = new KeyValue();
            item.key = ((TlvParcel) src).getString(1);
            item.value = ((TlvParcel) src).getString(2);
            return item;
        }
    };
}
