/*
 * Handles the cancel button of the WLAN-enable prompt. It reports event 32, clears the pending
 * WLAN request flag, turns projection off through switchVeldaLin(false), and closes the dialog and
 * the activity.
 */
package app.projection;

import android.app.Activity;
import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff.dfx.HandoffBdReport;

import util.LogUtils;

/**
 * 打开WLAN，取消点击事件
 */
public final class OpenWlanCancelListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public OpenWlanCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "projectionOpenWlanDialog...NegativeButton on click");
        HandoffBdReport.postBizEvent(32);
        // Cleared so that nothing treats the WLAN request as still pending after the user
        // declined.
        DialogWindowUtils.wlanOpenRequested = false;
        VeldaLin projection = VeldaLin.getInstance(activity);
        LogUtils.logInfo(VeldaLin.TAG, "Cancel openWifi.");
        projection.switchVeldaLin(false);
        dialog.dismiss();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
