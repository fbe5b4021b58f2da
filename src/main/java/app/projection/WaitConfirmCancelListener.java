/*
 * Handles the negative button of the projection wait-confirm dialog. It records a refusal, cancels
 * the projection, closes the dialog and finishes the activity unless it is already finishing.
 */
package app.projection;

import android.app.Activity;
import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import util.LogUtils;

/**
 * 协商投屏弹窗点击事件NegativeButton
 */
public final class WaitConfirmCancelListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public WaitConfirmCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "projectionWaitConfirmDialog...NegativeButton on click");
        // Same steps, in the same order, as the negative branch of ConfirmClickListener.
        VeldaLin.getInstance(activity).setConfirmResult(false);

        VeldaLin.getInstance(activity).cancelProjection();

        dialog.dismiss();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
