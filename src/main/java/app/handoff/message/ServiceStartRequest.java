/*
 * Carries three ints, ctrlCode, startReason and subDeviceType, as the TLV item with tag 0x102, on
 * field ids 1, 2 and 3. CREATOR reads them back in the same order. toString builds a readable line
 * from all three values for logging.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class ServiceStartRequest extends TlvItem {
    public int ctrlCode;
    public int startReason;
    public int subDeviceType;

    @Override
    public final int getTag() {
        return 0x102;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ServiceStartRequest msg = new ServiceStartRequest();
            TlvParcel p = (TlvParcel) parcel;
            msg.ctrlCode = p.getInt(1);
            msg.startReason = p.getInt(2);
            msg.subDeviceType = p.getInt(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int code = this.ctrlCode;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, code);
        p.putInt2(2, this.startReason);
        p.putInt2(3, this.subDeviceType);
    }

    @Override
    public final String toString() {
        // The builder gets the prefix and the first two name/value pairs. The last value and the
        // closing '}' go through SinkLogHelper.appendIntAndChar, and its return value becomes the
        // result.
        StringBuilder sb = new StringBuilder("PcAssistServiceStartRequest{ctrlCode=");
        sb.append(this.ctrlCode);
        sb.append(", startReason=");
        sb.append(this.startReason);
        sb.append(", ");
        sb.append("subDeviceType=");
        return SinkLogHelper.appendIntAndChar(sb, this.subDeviceType, '}');
    }
}
