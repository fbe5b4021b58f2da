/*
 * ServiceCallback whose onFinish does nothing, for callers that need no completion action.
 */
package app.handoff12;

import app.handoff.service.ServiceCallback;

public final class EmptyCallback implements ServiceCallback {
    @Override // app.handoff.service.ServiceCallback
    public final void onFinish() {
    }
}
