/*
 * Carries the outcome of the source/sink negotiation as a TLV record of seven fields: six ints and
 * one long. PARSER fills a new instance tag by tag, and writeTo writes the fields back under the
 * same tags. Both cast the codec to TlvParcel.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Result of the source/sink negotiation: code, continuity state, mode and flags, and the source device.
 *
 * Message type 0x2501; fields use tags 1 to 7 in declaration order.
 */
public final class SourceNegotiateResult extends TlvItem {
    public int code;

    public int state;

    public int mode;

    public int flags;

    public int deviceType;

    /**
     * This is the only 64-bit field: tag 6 is read with getLong and written with putLong2, so
     * changing its type would also change its encoding.
     */
    public long deviceFlags;

    public int collaborationValue;

    public static final TlvItem.Creator<SourceNegotiateResult> PARSER = new TlvItem.Creator<SourceNegotiateResult>() {
        @Override
        public final SourceNegotiateResult create(CommandCodec codec) {
            SourceNegotiateResult message = new SourceNegotiateResult();
            TlvParcel parcel = (TlvParcel) codec;
            message.code = parcel.getInt(1);
            message.state = parcel.getInt(2);
            message.mode = parcel.getInt(3);
            message.flags = parcel.getInt(4);
            message.deviceType = parcel.getInt(5);
            // Reading tag 6 as a long must match the putLong2 call in writeTo, or the two sides
            // would disagree on the field's width.
            message.deviceFlags = parcel.getLong(6);
            message.collaborationValue = parcel.getInt(7);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x2501;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, code);
        parcel.putInt2(2, state);
        parcel.putInt2(3, mode);
        parcel.putInt2(4, flags);
        parcel.putInt2(5, deviceType);
        parcel.putLong2(6, deviceFlags);
        parcel.putInt2(7, collaborationValue);
    }
}
