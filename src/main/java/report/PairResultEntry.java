/*
 * Holds a pairing code and reason, each -1 until set.
 */
package report;

public final class PairResultEntry {
    public int pairCode;
    public int pairReason;

    public PairResultEntry() {
        this.pairCode = -1;
        this.pairReason = -1;
    }
}
