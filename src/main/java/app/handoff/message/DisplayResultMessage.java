/*
 * Serialises a display result report as a TLV item. writeTo puts each value under its own field
 * number, and CREATOR reads the same numbers back into a new instance. Ints go through
 * putInt2/getInt and longs through putLong2/getLong.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Tag 13313: the sink reports how the shared screen display went, with its timings in ms. Fields
 * 1 to 9 in declaration order; ints for the result, session and error, longs for the times.
 */
public final class DisplayResultMessage extends TlvItem {
    public int displayResult;
    public int sessionId;
    public long switchCostTime;
    public int errorCode;
    public long notifyCostTime;
    public long viewLoadTime;
    public long interactTime;
    public long dmsdpAdvanceTime;
    public long aaStartTime;

    @Override
    public int getTag() {
        return 13313;
    }

    @Override
    public void writeTo(CommandCodec codec) {
        // Both writeTo and CREATOR cast the codec to TlvParcel, so a codec of another type throws
        // ClassCastException.
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, displayResult);
        parcel.putInt2(2, sessionId);
        parcel.putLong2(3, switchCostTime);
        parcel.putInt2(4, errorCode);
        parcel.putLong2(5, notifyCostTime);
        parcel.putLong2(6, viewLoadTime);
        parcel.putLong2(7, interactTime);
        parcel.putLong2(8, dmsdpAdvanceTime);
        parcel.putLong2(9, aaStartTime);
    }

    /**
     * Field numbers and types mirror writeTo: a long written at 3 must be read with getLong at 3.
     * Changing one side alone makes the other side read the wrong field or the wrong width.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            TlvParcel parcel = (TlvParcel) codec;
            DisplayResultMessage message = new DisplayResultMessage();
            message.displayResult = parcel.getInt(1);
            message.sessionId = parcel.getInt(2);
            message.switchCostTime = parcel.getLong(3);
            message.errorCode = parcel.getInt(4);
            message.notifyCostTime = parcel.getLong(5);
            message.viewLoadTime = parcel.getLong(6);
            message.interactTime = parcel.getLong(7);
            message.dmsdpAdvanceTime = parcel.getLong(8);
            message.aaStartTime = parcel.getLong(9);
            return message;
        }
    };
}
