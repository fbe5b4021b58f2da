package report;

/**
 * Holds the report data of the current collaboration.
 */
public final class ReportDataManager {
    private static final CollaborationData COLLABORATION_DATA = new CollaborationData();

    private ReportDataManager() {
    }

    public static CollaborationData getCollaborationData() {
        return COLLABORATION_DATA;
    }
}
