/*
 * Reacts to Wi-Fi state changes for the share-screen manager. On state 0 it declines the pending
 * dialog, sends side-screen flag 7 with 0, and then removes manager.wifiStateCallback from
 * SysStateManager. Other states are only logged.
 */
package app.handoff.message2;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class WifiStateListener implements SysStateManager.WifiEventCallback {
    public final HandoffShareScreenManagerNew manager;

    public WifiStateListener(HandoffShareScreenManagerNew manager) {
        this.manager = manager;
    }

    @Override
    public final void onWifiState(int state) {
        TextHelper.logDebugStringInt("setWifiStateReceiver() state ", state, "HANDoff-HandoffShareScreenManagerNew");
        if (state == 0) {
            HandoffShareScreenManagerNew manager = this.manager;
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "pullMirrorUp: send response to pc to pull HWMirror");
            DialogViewManager.getInstance().handleAllow(false);
            manager.sendSideScreenFlag(7, 0);
            SysStateManager.getInstance().removeWifiCallback(manager.wifiStateCallback);
        }
    }

    /**
     * Interface creation needs no action here.
     */
    @Override
    public final void onInterfaceCreated(String str) {
    }
}
