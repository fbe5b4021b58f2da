package dispatch;

import app.handoff3.AudioDevicePriorityMonitor;
import app.handoff3.HandoffManager;

/**
 * Callback handed to the audio/camera switching code by the share-screen manager: holds the object
 * to call back (target) and the kind of callback it stands for (5 the audio-device priority
 * monitor's HandoffManager, 9 HandoffManager's SourceShareScreenManager listener).
 */
public final class DispatchCallback implements HandoffManager.HandoffListener, AudioDevicePriorityMonitor.Callback {
    public final Object target;
    public final int kind;

    public DispatchCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
