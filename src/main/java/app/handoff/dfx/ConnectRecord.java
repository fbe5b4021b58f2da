/*
 * Mutable record of one connection attempt's start and end times, stage, reason and error code,
 * where -1 marks an unset code.
 */
package app.handoff.dfx;

public final class ConnectRecord {
    public int errorCode;
    public long startTime;
    public int stage;
    public int reason;
    public long endTime;

    public ConnectRecord() {
        this.stage = -1;
        this.errorCode = -1;
        this.reason = -1;
    }
}
