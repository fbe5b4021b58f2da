/*
 * Describes a change to a task's window: the task id, four edges, display id, window name, mode,
 * flags and visibility. CREATOR and writeTo map these ten values to fields 1 to 10 of TLV item
 * 3074 in declaration order, with the window name as the only string at field 7.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayModifyWindowRequest
 */
public final class MultiDisplayModifyWindowRequest extends TlvItem {

    private static final String TAG = "Handoff-MultiDisplayModifyWindowRequest";

    private static final int TYPE = 3074;

    public int taskId;

    public int left;

    public int top;

    public int right;

    public int bottom;

    public int displayId;

    public String windowName;

    public int windowMode;

    public int flags;

    public int visibility;

    @Override
    public int getTag() {
        return TYPE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            MultiDisplayModifyWindowRequest message = new MultiDisplayModifyWindowRequest();
            TlvParcel parcel = (TlvParcel) source;
            // Each read uses the same field number writeTo uses for that member; inserting a new
            // field in the middle means renumbering both lists together.
            message.taskId = parcel.getInt(1);
            message.left = parcel.getInt(2);
            message.top = parcel.getInt(3);
            message.right = parcel.getInt(4);
            message.bottom = parcel.getInt(5);
            message.displayId = parcel.getInt(6);
            message.windowName = parcel.getString(7);
            message.windowMode = parcel.getInt(8);
            message.flags = parcel.getInt(9);
            message.visibility = parcel.getInt(10);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // A null destination is logged and the request is not encoded.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }

        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, taskId);
        parcel.putInt2(2, left);
        parcel.putInt2(3, top);
        parcel.putInt2(4, right);
        parcel.putInt2(5, bottom);
        parcel.putInt2(6, displayId);
        // Field 7 is the one string; every other value is written with putInt2.
        parcel.putString(7, windowName);
        parcel.putInt2(8, windowMode);
        parcel.putInt2(9, flags);
        parcel.putInt2(10, visibility);
    }
}
