/*
 * Tracks whether the lock-screen layer and the fold unlock layer should show on a shared screen,
 * and sends each change as a MultiDisplayLockScreenNotification through shareScreenService. Fold
 * events enter through handleFoldStateChange and sendFoldUnlockLayer. Screen on/off messages enter
 * through handleScreenStateChange and updateLockScreenLayer. Every path ends in
 * sendLockScreenLayerNotification. The three boolean fields are read and written by these methods
 * without locking, and nothing is sent while shareScreenService is null.
 */
package app.handoff10;

import android.os.Message;
import android.util.Log;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.systemmanager.notificationmanager.restrictedlock.HwLockPatternUtilsEx;

import handoff.callbacks.CallbackDispatcher;
import app.handoff8.MultiDisplayLockScreenNotification;
import app.handoff2.TextHelper;
import app.device.HandoffUtils;
import util.CommUtils;
import util.LogUtils;

import java.util.ArrayList;

public final class LockScreenLayerManager {
    public boolean screenOff = false; // 息屏状态
    public boolean foldUnlockLayerShown = false; // 折叠屏解屏层状态
    /**
     * Cleared when updateLockScreenLayer receives 1 and set by any other layer update; while
     * false, fold-state hides are not sent.
     */
    public boolean lockLayerEnabled = true;
    public HandoffShareScreenCmdManager shareScreenService;

    public static final class LockScreenLayerHolder {
        public static final LockScreenLayerManager INSTANCE = new LockScreenLayerManager();
    }

    public final void handleFoldStateChange(int foldState, int listenerType) {
        // For listener type 3, fold state 2 shows the fold unlock layer only when the current
        // user's lock screen is disabled, and state 1 hides it while the lock layer is enabled.
        // For type 1, only state 3 hides it. Other combinations send nothing, and the "unknown"
        // warning also fires for state 1 while the lock layer is disabled.
        TextHelper.logDebugFiveParts("handleFoldScreenStateChange: listener type = ", listenerType, ", fold status = ", foldState, "HandOffLockScreenLayerManager");
        if (listenerType == 3) {
            if (foldState == 2) {
                ArrayList<String> arrayList = CommUtils.allowedPathPrefixes;
                if (new HwLockPatternUtilsEx(OneHopApplication.themeContext).isLockScreenDisabled(ActivityManagerEx.getCurrentUser())) {
                    sendFoldUnlockLayer(1);
                    return;
                }
                return;
            } else if (foldState != 1 || !this.lockLayerEnabled) {
                Log.w("HandOffLockScreenLayerManager", "handleFoldScreenStateChange: Foldable state: unknown");
                return;
            } else {
                sendFoldUnlockLayer(0);
                return;
            }
        } else if (listenerType != 1) {
            Log.w("HandOffLockScreenLayerManager", "handleFoldScreenStateChange:listener type: unknown");
        } else if (foldState == 3 && this.lockLayerEnabled) {
            sendFoldUnlockLayer(0);
        }
    }

    public final void handleScreenStateChange(Message msg) {
        if (msg == null) {
            Log.e("HandOffLockScreenLayerManager", "handler screen state msg is null");
            return;
        }
        // Only 0 and 1 are accepted. With 0, a lock layer of 0 is sent only when isShopDemo is
        // true. With 1, a lock layer of 1 is sent when screenOff is set or isShopDemo is true.
        int screenState = msg.arg1;
        if (screenState == 0) {
            LogUtils.logInfo("HandOffLockScreenLayerManager", "handleScreenStateChange: screen is on");
            if (HandoffUtils.isShopDemo()) {
                updateLockScreenLayer(0);
            }
        } else if (screenState == 1) {
            LogUtils.logInfo("HandOffLockScreenLayerManager", "handleScreenStateChange: screen is off");
            if (this.screenOff || HandoffUtils.isShopDemo()) {
                updateLockScreenLayer(1);
            }
        } else {
            Log.e("HandOffLockScreenLayerManager", "handleScreenStateChange: msg.arg1 error");
        }
    }

    /**
     * A hide (0) is sent only when the layer is marked shown, so repeated hides send nothing; any
     * other value marks it shown and sends it. The lock layer is reported as 0 in both cases.
     */
    public final void sendFoldUnlockLayer(int toggleLockLayer) {
        this.lockLayerEnabled = true;
        if (toggleLockLayer == 0) {
            if (!this.foldUnlockLayerShown) {
                LogUtils.logInfo("HandOffLockScreenLayerManager", "sendFoldUnlockLayerNotify: mIsFoldUnlockLayerShow is false");
                return;
            }
            this.foldUnlockLayerShown = false;
        } else {
            this.foldUnlockLayerShown = true;
        }
        sendLockScreenLayerNotification(0, toggleLockLayer);
    }

    public final void updateLockScreenLayer(int toggleLockLayer) {
        int toggleFoldLayer = 0;
        this.screenOff = false;
        if (toggleLockLayer == 1) {
            this.lockLayerEnabled = false;
        } else {
            this.lockLayerEnabled = true;
        }
        // The fold value is 0 only when the lock layer goes to 1 while the fold layer is shown,
        // which also marks it hidden; otherwise it is 2. Example: with the fold layer shown,
        // update(1) sends (1, 0), and a second update(1) sends (1, 2).
        if (!this.foldUnlockLayerShown || toggleLockLayer != 1) {
            toggleFoldLayer = 2;
        } else {
            this.foldUnlockLayerShown = false;
        }
        sendLockScreenLayerNotification(toggleLockLayer, toggleFoldLayer);
    }

    public final void sendLockScreenLayerNotification(int toggleLockLayer, int toggleFoldLayer) {
        MultiDisplayLockScreenNotification notification = new MultiDisplayLockScreenNotification();
        notification.toggleLockScreen = toggleLockLayer;
        notification.toggleFoldScreenLayer = toggleFoldLayer;
        HandoffShareScreenCmdManager shareScreenService = this.shareScreenService;
        if (shareScreenService != null) {
            // Holding the service's monitor keeps the channel read and the dispatch together. A
            // null channel is logged, yet the info log below still runs.
            synchronized (shareScreenService) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                HandoffShareScreenCmdManager.CommandChannel transChannel = shareScreenService.transChannel;
                if (transChannel == null) {
                    Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                } else {
                    ((CallbackDispatcher) transChannel).dispatchParcel(notification);
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                }
            }
            LogUtils.logInfo("HandOffLockScreenLayerManager", "sendLockScreenLayerNotification, NewArch, notification=" + notification);
            return;
        }
        Log.w("HandOffLockScreenLayerManager", "sendLockScreenLayerNotification, not sent notify");
    }
}
