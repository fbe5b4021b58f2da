package listener;

import app.handoff3.HandoffManager;

/**
 * The HandoffManager listener set by the share-screen manager: holds the object to call back
 * (target) and the kind of callback it stands for.
 */
public final class HandoffListenerImpl implements HandoffManager.HandoffListener {
    public final Object target;
    public final int kind;

    public HandoffListenerImpl(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
