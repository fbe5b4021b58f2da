/*
 * Holds the transfer type and mode as a lazily created singleton. Loading the class also creates
 * the DragDataReportManager instance through its static initializer.
 */
package app.device;

public final class DragReportState {
    public static DragReportState instance;
    public int transferType;
    public int transferMode;

    static {
        DragDataReportManager.getInstance();
    }

    public static synchronized DragReportState getInstance() {
        DragReportState dragReportState;
        synchronized (DragReportState.class) {
            if (instance == null) {
                instance = new DragReportState();
            }
            dragReportState = instance;
        }
        return dragReportState;
    }
}
