/*
 * Holds three handoff collaborators in one process-wide instance, Holder.INSTANCE; the public
 * fields start null until other code assigns them.
 */
package handoff.manager;

import app.handoff2.TextHelper;

import app.handoff14.TransparentTransmissionManager;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffBootstrapManager;

import handoff.dragdrop.BasicModeDragDropMgr;

public final class HandoffManager {
    public static final String TAG = TextHelper.appendSimpleName(HandoffManager.class, TextHelper.startBuilder("HANDoff-"));
    public HandoffBootstrapManager connectionManager;
    public BasicModeDragDropMgr channel;
    public TransparentTransmissionManager scheduler;

    /**
     * JVM class loading creates INSTANCE once, on first use of Holder.
     */
    public static final class Holder {
        public static final HandoffManager INSTANCE = new HandoffManager();
    }
}
