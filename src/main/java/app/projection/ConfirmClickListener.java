/*
 * Handles both buttons of the projection confirmation dialog in one listener, choosing the branch
 * by buttonId. Button 0 records a refusal, cancels the projection, closes the dialog and ends the
 * activity. Any other id records acceptance and only closes the dialog.
 */
package app.projection;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import util.LogUtils;

/**
 * 协商投屏弹窗点击事件
 */
public final class ConfirmClickListener implements View.OnClickListener {

    public final Activity activity;
    public final AlertDialog dialog;
    public final int buttonId;

    /**
     * 协商投屏弹窗点击事件
     * @param activity    activity
     * @param dialog      dialog
     * @param buttonId    事件类型 0-NegativeButton 其他-PositiveButton
     */
    public ConfirmClickListener(Activity activity, AlertDialog dialog, int buttonId) {
        this.buttonId = buttonId;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (this.buttonId) {
            case 0:
                LogUtils.logInfo(DialogWindowUtils.LOG_TAG,
                        "projectionMateViewWaitConfirmDialog...NegativeButton on click");
                VeldaLin.getInstance(activity).setConfirmResult(false);
                VeldaLin.getInstance(activity).cancelProjection();
                dialog.dismiss();
                // isFinishing keeps finish from being called on an activity that is already
                // closing.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                break;
            default:
                LogUtils.logInfo(DialogWindowUtils.LOG_TAG,
                        "projectionMateViewWaitConfirmDialog...PositiveButton on click");
                VeldaLin.getInstance(activity).setConfirmResult(true);
                // On acceptance the activity is left running, unlike in the negative branch.
                this.dialog.dismiss();
                break;
        }
    }
}
