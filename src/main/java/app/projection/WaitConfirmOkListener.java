/*
 * Handles the positive button of the projection wait-confirm dialog by recording acceptance and
 * closing the dialog.
 */
package app.projection;

import android.app.Activity;
import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import util.LogUtils;

/**
 * 协商投屏弹窗点击事件PositiveButton
 */
public final class WaitConfirmOkListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public WaitConfirmOkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "projectionWaitConfirmDialog...PositiveButton on click");

        VeldaLin.getInstance(activity).setConfirmResult(true);
        // The activity is not finished here, unlike in WaitConfirmCancelListener.
        dialog.dismiss();
    }
}
