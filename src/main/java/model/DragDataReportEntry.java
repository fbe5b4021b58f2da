/*
 * Mutable record of one drag transfer: file types, counts and sizes both attempted and successful,
 * duration, result and error details, direction, package names, connect mode and trace id.
 */
package model;

import com.huawei.android.app.HiTraceId;

public final class DragDataReportEntry {
    public int mConnectMode;
    public String mCurrentPackName;
    public long mDragDuration;
    public int mDragDropErrorType;
    public int mDragDirection;
    public int mDragFileCount = 0;
    public long mDragFileSuccessCount;
    public long mDragFileSuccessTotalSize;
    public long mDragFileTotalSize = 0;
    public String mErrorMsg;
    public String mFileTypes;
    /**
     * mResultCode stays -1 until assigned, while the file count and total size start at 0.
     */
    public int mResultCode = -1;
    public String mTransmitPackageName;
    public HiTraceId mTraceId;

    @Override
    public final String toString() {
        // Every field except mTraceId appears in the log string.
        return "DragDataReportEntry{mFileTypes='" + this.mFileTypes + '\'' + ", mDragFileCount=" + this.mDragFileCount + ", mDragFileTotalSize=" + this.mDragFileTotalSize + ", mResultCode=" + this.mResultCode + ", mErrorMsg='" + this.mErrorMsg + '\'' + ", mDragDuration=" + this.mDragDuration + ", mDragFileSuccessCount=" + this.mDragFileSuccessCount + ", mDragFileSuccessTotalSize=" + this.mDragFileSuccessTotalSize + ", mDragDropErrorType=" + this.mDragDropErrorType + ", mDragDirection=" + this.mDragDirection + ", mTransmitPackageName=" + this.mTransmitPackageName + ", mCurrentPackName=" + this.mCurrentPackName + ", mConnectMode=" + this.mConnectMode + '}';
    }
}
