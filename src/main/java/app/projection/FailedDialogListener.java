/*
 * Handles the negative button of a projection failure dialog. It reports a business event chosen
 * by failedType, then cancels the projection, closes the dialog and finishes the activity unless
 * it is already finishing.
 */
package app.projection;

import android.app.Activity;
import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff.dfx.HandoffBdReport;

import util.LogUtils;

/**
 * 投屏失败弹窗点击事件
 */
public final class FailedDialogListener implements DialogInterface.OnClickListener {

    public final String failedType;

    public final Activity activity;

    public FailedDialogListener(String failedType, Activity activity) {
        this.failedType = failedType;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "projectionFailedDialog...NegativeButton on click");
        // Each known failure type posts its own event id: first failure 37, non-first 41, default
        // 39. An unknown type posts nothing but is still cancelled below.
        switch (failedType) {
            case "type_first_projection_failed":
                HandoffBdReport.postBizEvent(37);
                break;
            case "type_non_first_projection_failed":
                HandoffBdReport.postBizEvent(41);
                break;
            case "type_default_projection_failed":
                HandoffBdReport.postBizEvent(39);
                break;
            default:
                LogUtils.checkModuleLoggable(DialogWindowUtils.LOG_TAG);
                break;
        }

        VeldaLin.getInstance(activity).cancelProjection();
        dialog.dismiss();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
