package app.handoff6;

import android.content.Context;

/**
 * Tells SwitchObserver which manager and context to read the control-center switch state with,
 * once the observed provider changes.
 */
public final class ControlSwitchCallback implements SystemControlManager.SwitchCallback {
    public final SystemControlManager manager;

    public final Context context;

    public ControlSwitchCallback(SystemControlManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }
}
