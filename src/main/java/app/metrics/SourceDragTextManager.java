/*
 * Holds the shared DragDataReportManager that DragCmdServer fills and reports for each text drag.
 */
package app.metrics;

import app.device.DragDataReportManager;
import handoff.drag.DragTextManager;

public final class SourceDragTextManager extends DragTextManager {

    public static DragDataReportManager textTask = DragDataReportManager.getInstance();
}
