/*
 * Used as the mapping function of computeIfAbsent, so a session is built only for a key that has
 * none.
 */
package dorvitro;

import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthSession;

import java.util.function.Function;

/**
 * Creates the co-auth session of one session id for Map.computeIfAbsent.
 */
public final class SessionFunction implements Function<Long, HandoffCoAuthSession> {
    public final long sessionId;

    public SessionFunction(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final HandoffCoAuthSession apply(Long key) {
        // The key passed in is ignored; the session takes the id given at construction.
        return new HandoffCoAuthSession(sessionId);
    }
}
