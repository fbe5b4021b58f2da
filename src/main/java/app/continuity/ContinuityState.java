/*
 * Records the latest continuity state. update stores the source state, then passes the
 * collaboration values, the local pair, and a peer pair built from sink flags and status to the
 * inherited config setters.
 */
package app.continuity;

import app.device.HandoffUtils;
import app.handoff11.AppLogger;

public final class ContinuityState extends ContinuityConfig {
    /**
     * The source state of the last update.
     */
    public int state;

    public static final class Holder {
        /**
         * Shared instance, created when Holder is first used.
         */
        public static final ContinuityState INSTANCE = new ContinuityState();
    }

    /**
     * 更新continuity状态
     */
    public final void update(int i, int i2, int i3) {
        state = i;
        int padCollaborationValue = HandoffUtils.getPadCollaborationValue();
        setCollaborationValues(i, padCollaborationValue);

        setLocalPair(i2, i3);

        int sinkFlags = AppLogger.getSinkFlags();
        int sinkStatus = AppLogger.getSinkStatus();
        setPeerPair(sinkFlags, sinkStatus);
    }
}
