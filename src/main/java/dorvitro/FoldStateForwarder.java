package dorvitro;

import android.os.Bundle;

import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthManagerNew;

import app.handoff2.TextHelper;

/**
 * Keeps the fold state of a dual-display fold phone in the manager's user-present receiver, which
 * hands it on with the unlock (message 6, arg1).
 */
public final class FoldStateForwarder implements HwFoldScreenManagerEx.FoldableStateListener {
    public final HandoffCoAuthManagerNew manager;

    public FoldStateForwarder(HandoffCoAuthManagerNew manager) {
        this.manager = manager;
    }

    @Override
    public final void onStateChange(Bundle extra) {
        if (extra == null || manager.mPhoneStatusReceiver == null) {
            return;
        }
        int foldState = extra.getInt("fold_state");
        TextHelper.logDebugStringInt("onStateChange fold_state : ", foldState, "HandoffCoAuthManagerNew");
        manager.mPhoneStatusReceiver.fold_state = foldState;
    }
}
