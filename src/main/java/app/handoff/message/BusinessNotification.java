/*
 * Carries one int as a TLV item. writeTo stores businessType under field 1, and PARSER reads field
 * 1 back into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Tag 9475: the source tells the sink which business the connection continues, businessType as
 * int field 1.
 */
public final class BusinessNotification extends TlvItem {
    public int businessType;

    @Override
    public int getTag() {
        return 9475;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, businessType);
    }

    @Override
    public String toString() {
        return "BusinessNotification{businessType=" + businessType + "}";
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec parcel) {
            BusinessNotification message = new BusinessNotification();
            // The field number must match the one writeTo uses, or businessType is read from a
            // different field.
            message.businessType = ((TlvParcel) parcel).getInt(1);
            return message;
        }
    };
}
