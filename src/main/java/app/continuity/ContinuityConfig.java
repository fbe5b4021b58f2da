package app.continuity;

import com.huawei.pcassistant.adapter.continuity.IntPair;

import java.util.Optional;

/**
 * Continuity capabilities negotiated with the peer: two collaboration values, the local
 * capability pair and the peer's capability pair. The pairs read back as absent until they are
 * set.
 */
public class ContinuityConfig {
    public int firstCollaborationValue;

    public int secondCollaborationValue;

    public IntPair localPair;

    public IntPair peerPair;

    public final void setCollaborationValues(int first, int second) {
        this.firstCollaborationValue = first;
        this.secondCollaborationValue = second;
    }

    public final void setLocalPair(int first, int second) {
        this.localPair = new IntPair(first, second);
    }

    public final void setPeerPair(int first, int second) {
        this.peerPair = new IntPair(first, second);
    }

    /**
     * The peer's capability pair.
     */
    public final Optional<IntPair> getPeerPair() {
        return Optional.ofNullable(peerPair);
    }

    /**
     * The local capability pair.
     */
    public final Optional<IntPair> getLocalPair() {
        return Optional.ofNullable(localPair);
    }
}
