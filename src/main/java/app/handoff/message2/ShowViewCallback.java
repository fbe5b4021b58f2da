/*
 * Dialog connect listener that only keeps a reference to the share-screen manager passed in; it
 * declares no methods of its own.
 */
package app.handoff.message2;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

public final class ShowViewCallback implements DialogViewManager.ConnectListener {
    public final HandoffShareScreenManagerNew manager;

    public ShowViewCallback(HandoffShareScreenManagerNew manager) {
        this.manager = manager;
    }
}
