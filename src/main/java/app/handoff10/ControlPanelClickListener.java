/*
 * One click handler for the control panel, where the action code given at construction picks the
 * behaviour: 0 opens the intelligent life screen, 1 stops, 2 starts, 3 toggles the expandable
 * section, 4 holds, and any other code disconnects and closes the panel.
 */
package app.handoff10;

import android.content.Intent;
import android.view.View;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.service.ControlPanelActivity;
import com.huawei.pcassistant.collaboration.service.ExpandableLinearLayout;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;

import util.LogUtils;

import java.util.Objects;

public final class ControlPanelClickListener implements View.OnClickListener{
    public final int action;
    public final ControlPanelActivity activity;

    public ControlPanelClickListener(ControlPanelActivity activityCommRun,  int actionData){
        this.action = actionData;
        this.activity = activityCommRun;
    }

    @Override public void onClick(View v){
        switch(this.action){
            case 0: {
                ControlPanelActivity panelActivity = this.activity;
                Objects.requireNonNull(panelActivity);
                // Starts the next activity with a paired enter/exit animation, then finishes this
                // one so it does not stay on the back stack.
                panelActivity.startActivity(new Intent(panelActivity, IntelligentLifeActivity.class));
                panelActivity.overridePendingTransition(R.anim.animator_translation_intelligentlifeactivity_in,
                        R.anim.animator_translation_controlpanel_out);
                panelActivity.finish();
                return;
            }
            case 1:
                this.activity.capsuleFunction.stop();
                return;
            case 2:
                // Start is sent only while connected, while hold (code 4) is sent only while not
                // connected.
                if (this.activity.capsuleFunction.isConnected()) {
                    this.activity.capsuleFunction.start();
                }
                return;
            case 3: {
                ExpandableLinearLayout layout = this.activity.expandableLayout;
                // The flag is flipped before the animator starts, and the new value drives both
                // the button rotation and the state fade.
                layout.expanded = !layout.expanded;
                layout.animator.start();
                boolean expanded = layout.expanded;
                this.activity.rotateExpandButton(expanded);
                this.activity.fadeCurrentState(expanded);
                return;
            }
            case 4:
                if (!this.activity.capsuleFunction.isConnected()) {
                    this.activity.capsuleFunction.hold();
                }
                return;
            default:
                Objects.requireNonNull(this.activity);
                LogUtils.logInfo("Handoff-ControlPanelActivity", "ControlPanelActivity clickDisConnect");
                this.activity.capsuleFunction.release();
                // disconnected is set before the sheet is collapsed; ControlPanelSheetListener
                // reads that flag on a collapse to decide whether to clear the live notification.
                this.activity.disconnected = true;
                NotificationHelper.getInstance().clearLiveNotification();
                this.activity.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                this.activity.finish();
                return;
        }
    }
}
