/*
 * Closes the control panel activity when its bottom sheet settles collapsed, and records in the
 * activity whether the sheet is expanded.
 */
package capsule;

import android.view.View;

import com.huawei.pcassistant.adapter.controlpanel.PhonePadControlPanelActivity;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;

import util.LogUtils;

/**
 * Follows the phone-pad control panel's bottom sheet: once expanded it is marked so, and when it
 * collapses the panel closes.
 */
public final class SheetSlideListener implements HwBottomSheet.SheetSlideListener {
    public final PhonePadControlPanelActivity activity;

    public SheetSlideListener(PhonePadControlPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSheetStateChanged(View bottomSheet, HwBottomSheet.SheetState oldState,
            HwBottomSheet.SheetState newState) {
        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity", "onSheetStateChanged: " + newState);
        // Only EXPANDED and COLLAPSED act here; other states leave sheetExpanded as it was.
        if (newState == HwBottomSheet.SheetState.EXPANDED) {
            activity.sheetExpanded = true;
        } else if (newState == HwBottomSheet.SheetState.COLLAPSED) {
            activity.sheetExpanded = false;
            // The flag is cleared before finish, so the closing activity no longer reads the sheet
            // as expanded.
            activity.finish();
        }
    }

    @Override
    public void onSheetSlide(View bottomSheet, float slideOffset) {
    }
}
