package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import util.LogUtils;

/**
 * HotspotRequest — TLV item carrying a hotspot mode parameter.
 *
 * Frame type constant: 0x0902 (2306).
 */
public final class HotspotRequest extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            HotspotRequest obj = new HotspotRequest();
            obj.mode = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int mode;

    /**
     * Explicit 0, the same as Java's int default. FACTORY overwrites it from tag 1.
     */
    public HotspotRequest() {
        this.mode = 0;
    }

    @Override
    public final int getTag() {
        return 0x0902;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, mode);
        // Called after the field is put, so it runs only if putInt2 returned normally.
        LogUtils.checkModuleLoggable("HotspotRequest");
    }
}
