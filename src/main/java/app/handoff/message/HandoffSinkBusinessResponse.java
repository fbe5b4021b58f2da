/*
 * TLV message with tag 0x2581 that reports a sink's business capabilities: collaboration value,
 * reader and web ints under keys 1 to 3, and the maximum file size as a long under key 4. writeTo
 * and the parser use the same keys and types, and toString lists all four values for logs.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffSinkBusinessResponse extends TlvItem {
    public int collaborationValue;
    public int reader;
    public int web;
    /**
     * Written with putLong2 and read with getLong, so the value keeps its full 64-bit range across
     * encoding.
     */
    public long maxFileSize;

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, collaborationValue);
        ((TlvParcel) parcel).putInt2(2, reader);
        ((TlvParcel) parcel).putInt2(3, web);
        ((TlvParcel) parcel).putLong2(4, maxFileSize);
    }

    public static final HandoffSinkBusinessResponseParser PARSER = new HandoffSinkBusinessResponseParser();

    static final class HandoffSinkBusinessResponseParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            // Each field is read with the getter that matches its writer: getInt for keys 1 to 3
            // and getLong for key 4.
            final HandoffSinkBusinessResponse record = new HandoffSinkBusinessResponse();
            record.collaborationValue = ((TlvParcel) parcel).getInt(1);
            record.reader = ((TlvParcel) parcel).getInt(2);
            record.web = ((TlvParcel) parcel).getInt(3);
            record.maxFileSize = ((TlvParcel) parcel).getLong(4);
            return record;
        }
    }

    public String toString() {
        return "HandoffSinkBusinessResponse{collaborationValue=" + this.collaborationValue + ", reader=" + this.reader + ", web=" + this.web + ", mMaxFileSize=" + this.maxFileSize + '}';
    }

    @Override
    public int getTag() {
        return 0x2581;
    }

    public HandoffSinkBusinessResponse() {
    }
}
