package dorvitro;

import android.os.Bundle;

import com.huawei.android.fsm.HwFoldScreenManagerEx;

import util.LogUtils;

/**
 * Only logs the foldable state changes it is registered for.
 */
public final class FoldStateLogger implements HwFoldScreenManagerEx.FoldableStateListener {
    public static final FoldStateLogger INSTANCE = new FoldStateLogger();

    @Override
    public final void onStateChange(Bundle extra) {
        LogUtils.logInfo("HandoffCoAuthManagerNew", "foldable state changed");
    }
}
