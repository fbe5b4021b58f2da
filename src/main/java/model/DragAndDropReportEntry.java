/*
 * Mutable record of one drag-and-drop action: application, file type, time, suffix, count, total
 * size and average rate.
 */
package model;

public final class DragAndDropReportEntry {
    public String mAction;
    public String mApplication;
    public long mDragFileAverageRate;
    public long mDragFileCount;
    public String mDragFileSuffix;
    public long mDragFileTotalSize;
    public String mFileType;
    public String mTime;

    @Override
    public final String toString() {
        // toString prints all eight fields, in an order different from their declaration.
        return "DragAndDropReportEntry{mAction= " + this.mAction + ", mApplication= " + this.mApplication + ", mFileType= " + this.mFileType + ", mTime= " + this.mTime + ", mDragFileSuffix = " + this.mDragFileSuffix + ", mDragFileCount= " + this.mDragFileCount + ", mDragFileTotalSize= " + this.mDragFileTotalSize + ", mDragFileAverageRate= " + this.mDragFileAverageRate + '}';
    }
}
