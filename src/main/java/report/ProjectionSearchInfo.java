package report;

/**
 * Projection search figures for BdReporter.reportOneHopWithData; each report code reads one of
 * them.
 */
public final class ProjectionSearchInfo {
    /**
     * Stored device relations, code 27.
     */
    public int relationCount;

    /**
     * Time until the first device was found, code 28.
     */
    public long firstDeviceScheduleTime;

    /**
     * Time until the target device was found, code 29.
     */
    public long targetDeviceScheduleTime;

    /**
     * BLE pairing time, code 64.
     */
    public long blePairTime;

    /**
     * Time from authorization to connection, code 30.
     */
    public long authToConnectTime;

    /**
     * Time from connection to projection, code 65.
     */
    public long connectToProjectionTime;
}
