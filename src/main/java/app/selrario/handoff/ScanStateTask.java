/*
 * Forwards scanning state 6 to the view manager's projection listener, which must be a
 * ProjectionAnimationController; when no listener is set, it only logs an error.
 */
package app.selrario.handoff;

import android.util.Log;

import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

import projection.ui.ProjectionAnimationController;

public final class ScanStateTask implements Runnable {
    public final SelraRioViewManager owner;

    public ScanStateTask(SelraRioViewManager viewManager) {
        this.owner = viewManager;
    }

    @Override
    public final void run() {
        if (owner.projectionListener == null) {
            Log.e("handoff-SelraRio-CommonViewManager", "mScanningStateReceiverForUi is null !");
            return;
        }
        ((ProjectionAnimationController) owner.projectionListener).handleScanningState(6);
    }
}
