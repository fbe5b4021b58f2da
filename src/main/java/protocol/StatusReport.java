/*
 * Encodes a single integer code at field 1 under tag 257.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StatusReport
extends TlvItem {
    public int code;

    @Override
    public final int getTag() {
        return 257;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        ((TlvParcel)commandCodec).putInt2(1, code);
    }
}
