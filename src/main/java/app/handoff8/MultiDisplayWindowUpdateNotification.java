/*
 * Describes a window update as 18 TLV fields: window type, task id, package name, the window
 * rectangle (left, top, right, bottom), orientation, local layer size, virtual display size,
 * parent task id, circulation, resizable and app-lock flags, window name, and background blur
 * bytes. DECODER reads fields 1 to 18 from a TlvParcel into a new instance, writeTo writes them in
 * the same numbered order, and toString summarizes them for logs. Every field number and its
 * get/put type must stay matched between the two sides.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayWindowUpdateNotification extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            MultiDisplayWindowUpdateNotification result =
                new MultiDisplayWindowUpdateNotification();
            TlvParcel parcel = (TlvParcel) dest;
            result.windowType = parcel.getInt(1);
            result.taskId = parcel.getInt(2);
            result.packageName = parcel.getString(3);
            // Fields 4 to 7 are read as four separate ints in left, top, right, bottom order, and
            // writeTo uses the same order.
            result.left = parcel.getInt(4);
            result.top = parcel.getInt(5);
            result.right = parcel.getInt(6);
            result.bottom = parcel.getInt(7);
            result.orientation = parcel.getInt(8);
            result.localLayerWidth = parcel.getInt(9);
            result.localLayerHeight = parcel.getInt(10);
            result.virtualDisplayWidth = parcel.getInt(11);
            result.virtualDisplayHeight = parcel.getInt(12);
            result.parentTaskId = parcel.getInt(13);
            result.circulationSupport = parcel.getInt(14);
            result.resizable = parcel.getInt(15);
            result.appLock = parcel.getInt(16);
            result.windowName = parcel.getString(17);
            // backgroundBlur is the only byte-array field, and it comes last as field 18.
            result.backgroundBlur = parcel.getBytes(18);
            return result;
        }
    };

    public int appLock;
    public int bottom;
    public int circulationSupport;
    public int left;
    public int localLayerHeight;
    public int localLayerWidth;
    public int orientation;
    /**
     * Starts at -1 for an instance built with new. writeTo then sends -1 as field 13 unless a
     * caller sets it, while DECODER replaces it with the value read for field 13.
     */
    public int parentTaskId = -1;
    public String packageName;
    public int resizable;
    public int right;
    public int taskId;
    public int top;
    public int virtualDisplayHeight;
    public int virtualDisplayWidth;
    public String windowName;
    public int windowType;
    public byte[] backgroundBlur;

    @Override
    public final int getTag() {
        return 3329;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // With a null dest nothing is cast or written; only an error is logged.
        if (dest == null) {
            Log.e("Handoff-MultiDisplayWindowUpdateNotification",
                "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, this.windowType);
        parcel.putInt2(2, this.taskId);
        parcel.putString(3, this.packageName);
        parcel.putInt2(4, this.left);
        parcel.putInt2(5, this.top);
        parcel.putInt2(6, this.right);
        parcel.putInt2(7, this.bottom);
        parcel.putInt2(8, this.orientation);
        parcel.putInt2(9, this.localLayerWidth);
        parcel.putInt2(10, this.localLayerHeight);
        parcel.putInt2(11, this.virtualDisplayWidth);
        parcel.putInt2(12, this.virtualDisplayHeight);
        parcel.putInt2(13, this.parentTaskId);
        parcel.putInt2(14, this.circulationSupport);
        parcel.putInt2(15, this.resizable);
        parcel.putInt2(16, this.appLock);
        parcel.putString(17, this.windowName);
        parcel.putBytes(18, this.backgroundBlur);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultiDisplayWindowUpdateNotification{windowType=");
        sb.append(this.windowType);
        sb.append(", mTaskId=");
        sb.append(this.taskId);
        // Only packageName is wrapped in single quotes, so a null name prints as
        // mPackageName='null'.
        sb.append(", mPackageName='");
        sb.append(this.packageName);
        sb.append('\'');
        sb.append(", mLeft=");
        sb.append(this.left);
        sb.append(", mTop=");
        sb.append(this.top);
        sb.append(", mRight=");
        sb.append(this.right);
        sb.append(", mBottom=");
        sb.append(this.bottom);
        sb.append(", mOrientation=");
        sb.append(this.orientation);
        sb.append(", mLocalLayerWidth=");
        sb.append(this.localLayerWidth);
        sb.append(", mLocalLayerHeight=");
        sb.append(this.localLayerHeight);
        sb.append(", mVirtualDisplayWidth=");
        sb.append(this.virtualDisplayWidth);
        sb.append(", mVirtualDisplayHeight=");
        sb.append(this.virtualDisplayHeight);
        sb.append(", mParentTaskId=");
        sb.append(this.parentTaskId);
        sb.append(", mCirculationSupport=");
        sb.append(this.circulationSupport);
        sb.append(", mIsResizable=");
        sb.append(this.resizable);
        sb.append(", mIsAppLock=");
        sb.append(this.appLock);
        sb.append(", mWindowName=");
        sb.append(this.windowName);
        sb.append(", mBackGroundBlurLen=");
        // Logs the blur length rather than the bytes, printing 0 when the array is null; for
        // example, a 4096-byte array prints mBackGroundBlurLen=4096.
        byte[] bArr = this.backgroundBlur;
        sb.append(bArr == null ? 0 : bArr.length);
        sb.append("}");
        return sb.toString();
    }

}
