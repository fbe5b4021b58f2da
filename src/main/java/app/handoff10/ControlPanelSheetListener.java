/*
 * Closes the control panel whenever its bottom sheet reaches the collapsed state, first clearing
 * the live notification only if the panel was marked disconnected; other state changes and slide
 * offsets are ignored.
 */
package app.handoff10;

import android.view.View;

import com.huawei.pcassistant.collaboration.service.ControlPanelActivity;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;

public final class ControlPanelSheetListener implements HwBottomSheet.SheetSlideListener{
    public final ControlPanelActivity activity;

    public ControlPanelSheetListener(ControlPanelActivity activityWriteCoverageTable){
        this.activity = activityWriteCoverageTable;
    }

    @Override public void onSheetStateChanged(View bottomSheet, HwBottomSheet.SheetState oldState, HwBottomSheet.SheetState newState){
        if(newState == HwBottomSheet.SheetState.COLLAPSED){
            // The disconnect click sets this flag before collapsing the sheet, so on that path the
            // notification is cleared here as well.
            if(this.activity.disconnected){
                NotificationHelper.getInstance().clearLiveNotification();
            }
            this.activity.finish();
        }
    }

    @Override public void onSheetSlide(View bottomSheet, float slideOffset) {}
}
