/*
 * Describes a removed window as TLV fields 1 to 7: task id, circulation flag, local display width
 * and height, virtual display width and height, and window name. DECODER reads all seven from a
 * TlvParcel into a new instance, writeTo writes them back under the same numbers, and toString
 * renders every field for logging. Fields 1 to 6 are ints and field 7 is a string, so any
 * numbering change must keep both the number and the get/put type in step.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayWindowRemoveNotification extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            MultiDisplayWindowRemoveNotification result =
                new MultiDisplayWindowRemoveNotification();
            TlvParcel parcel = (TlvParcel) dest;
            result.taskId = parcel.getInt(1);
            result.circulationSupport = parcel.getInt(2);
            // For both displays width comes before height: fields 3 and 4 hold the local size, and
            // fields 5 and 6 hold the virtual size.
            result.localDisplayWidth = parcel.getInt(3);
            result.localDisplayHeight = parcel.getInt(4);
            result.virtualDisplayWidth = parcel.getInt(5);
            result.virtualDisplayHeight = parcel.getInt(6);
            result.windowName = parcel.getString(7);
            return result;
        }
    };

    public int circulationSupport;
    public int localDisplayHeight;
    public int localDisplayWidth;
    public int taskId;
    public int virtualDisplayHeight;
    public int virtualDisplayWidth;
    public String windowName;

    @Override
    public final int getTag() {
        return 4353;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest is logged and the method returns without writing.
        if (dest == null) {
            Log.e("Handoff-MultiDisplayWindowRemoveNotification",
                "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, this.taskId);
        parcel.putInt2(2, this.circulationSupport);
        parcel.putInt2(3, this.localDisplayWidth);
        parcel.putInt2(4, this.localDisplayHeight);
        parcel.putInt2(5, this.virtualDisplayWidth);
        parcel.putInt2(6, this.virtualDisplayHeight);
        parcel.putString(7, this.windowName);
    }

    @Override
    public final String toString() {
        // Prints all seven values; for example, taskId 5 and a null windowName give text starting
        // with MultiDisplayWindowRemoveNotification{mTaskId=5 and ending with mWindowName=null},
        // because StringBuilder.append writes a null String as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append("MultiDisplayWindowRemoveNotification{mTaskId=");
        sb.append(this.taskId);
        sb.append(", mCirculationSupport=");
        sb.append(this.circulationSupport);
        sb.append(", mLocalDisplayWidth=");
        sb.append(this.localDisplayWidth);
        sb.append(", mLocalDisplayHeight=");
        sb.append(this.localDisplayHeight);
        sb.append(", mVirtualDisplayWidth=");
        sb.append(this.virtualDisplayWidth);
        sb.append(", mVirtualDisplayHeight=");
        sb.append(this.virtualDisplayHeight);
        sb.append(", mWindowName=");
        sb.append(this.windowName);
        sb.append("}");
        return sb.toString();
    }
}
