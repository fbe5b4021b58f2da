/*
 * Collects the figures of one drag-and-drop transfer in a single shared instance and turns them
 * into report events. Callers fill the public fields as the drag goes on, then call
 * reportDragAndDrop, reportEndEvent or reportSummaryEvent. Each of these copies a subset of the
 * fields into the shared entry and hands it to BdReporter or DfxReporter. reset must run before
 * any report call: entry starts null, so a report sent before the first reset throws a
 * NullPointerException. reset also clears the counters so one drag's numbers do not leak into the
 * next.
 */
package app.device;

import android.util.Log;

import com.huawei.android.app.HiTraceId;

import app.handoff.dfx.BdReporter;
import handoff.dfx.DfxReporter;
import model.DragDataReportEntry;

public class DragDataReportManager {
    public static DragDataReportManager instance;
    public long dragFileTotalSize;
    public String currentPackName;
    public String transmitPackageName;
    public long startTime;
    public long endTime;
    public int dragDropErrorType;
    public String errorMsg;
    public DragDataReportEntry entry;
    public int dragDirection;
    public String fileTypes;
    public long dragFileSuccessCount;
    public long dragFileSuccessTotalSize;
    public int dropMode;
    public HiTraceId traceId;

    public int reportType;
    public int dragFileCount = 0;

    /**
     * Holds the class lock while checking, so concurrent first calls still create only one
     * instance.
     */
    public static synchronized DragDataReportManager getInstance() {
        DragDataReportManager dragDataReportManager;
        synchronized (DragDataReportManager.class) {
            if (DragDataReportManager.instance == null) {
                DragDataReportManager.instance = new DragDataReportManager();
            }
            dragDataReportManager = DragDataReportManager.instance;
        }
        return dragDataReportManager;
    }
    /**
     * Replaces entry with a new object rather than clearing it, so values set by setConnectMode or
     * earlier reports do not carry over. If no drop mode is set afterwards, the -1 set here
     * reaches reports as the result code. traceId, reportType and the package name fields keep
     * their old values.
     */
    public void reset() {
        this.entry = new DragDataReportEntry();
        this.startTime = 0L;
        this.endTime = 0L;
        this.fileTypes = "";
        this.dropMode = -1;
        this.errorMsg = null;
        this.dragFileCount = 0;
        this.dragFileTotalSize = 0L;
        this.dragFileSuccessCount = 0L;
        this.dragFileSuccessTotalSize = 0L;
        this.dragDropErrorType = 0;
        this.dragDirection = 0;
    }
    public void reportDragAndDrop() {
        this.entry.mFileTypes = this.fileTypes;
        this.entry.mDragFileCount = this.dragFileCount;
        this.entry.mDragFileTotalSize = this.dragFileTotalSize;
        this.entry.mResultCode = this.dropMode;
        this.entry.mErrorMsg = this.errorMsg;
        // Duration is endTime minus startTime; for example, start 1000 and end 3500 give 2500.
        // Right after reset both are 0, so a drag whose times were never set reports 0.
        this.entry.mDragDuration = this.endTime - this.startTime;
        this.entry.mDragFileSuccessCount = this.dragFileSuccessCount;
        this.entry.mDragFileSuccessTotalSize = this.dragFileSuccessTotalSize;
        BdReporter.getInstance().reportDragDrop(this.reportType, this.entry);
    }

    public void reportEndEvent() {
        // Writes only direction, error type and trace id. Every other entry field keeps whatever
        // an earlier report or setConnectMode put there, because the same entry object is reused.
        this.entry.mDragDirection = this.dragDirection;
        this.entry.mDragDropErrorType = this.dragDropErrorType;
        this.entry.mTraceId = this.traceId;
        DfxReporter.getInstance().reportDragAndDropEvent(950009310, this.entry);
    }

    public void reportSummaryEvent() {
        this.entry.mDragDirection = this.dragDirection;
        this.entry.mFileTypes = this.fileTypes;
        this.entry.mDragFileCount = this.dragFileCount;
        this.entry.mResultCode = this.dropMode;
        this.entry.mDragDuration = this.endTime - this.startTime;
        this.entry.mDragFileSuccessCount = this.dragFileSuccessCount;
        this.entry.mTraceId = this.traceId;
        DfxReporter.getInstance().reportDragAndDropEvent(950009390, this.entry);
    }

    /**
     * Unlike the report methods, this one checks entry for null and only logs if reset has not yet
     * run.
     */
    public void setConnectMode(int connectMode) {
        DragDataReportEntry dragDataReportEntry = this.entry;
        if (dragDataReportEntry == null) {
            Log.e("DragDataReportManager", "setConnectMode: mEntry is null");
        } else {
            dragDataReportEntry.mConnectMode = connectMode;
        }
    }

}
