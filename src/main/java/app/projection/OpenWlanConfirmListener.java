/*
 * Handles the confirm button of a dialog asking to turn on WLAN: it logs and reports the click,
 * switches on Bluetooth and Wi-Fi if either is off, then closes the dialog and its activity and
 * shows the searching or loading screen. If both radios then read as enabled, it clears the shared
 * request flag and restarts the search or continues projection.
 */
package app.projection;

import android.app.Activity;
import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff.dfx.HandoffBdReport;

import util.HandoffRadioUtil;
import util.LogUtils;

/**
 * WLAN确认用户打开
 */
public final class OpenWlanConfirmListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public OpenWlanConfirmListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "projectionOpenWlanDialog...PositiveButton on click");
        HandoffBdReport.postBizEvent(31);
        // Set before the enable calls and cleared only below, so it stays true whenever either
        // radio is still off.
        DialogWindowUtils.wlanOpenRequested = true;

        // 打开蓝牙和wlan
        if (!HandoffRadioUtil.isBluetoothEnabled()) {
            HandoffRadioUtil.enableBluetoothNoAutoConnect();
        }

        if (!HandoffRadioUtil.isWifiEnabled(activity)) {
            HandoffRadioUtil.enableWifi(activity);
        }

        dialog.dismiss();
        if (!activity.isFinishing()) {
            activity.finish();
        }

        // isFirstProjection picks both the screen shown here and the action taken below.
        if (VeldaLin.getInstance(activity).isFirstProjection) {
            VeldaLin.getInstance(activity).bringSearchingActivityToFront();
        } else {
            ProjectionActivityLauncher.startLoadingActivity(activity);
        }

        // WLAN和蓝牙均已打开时重新搜索或投屏
        VeldaLin projection = VeldaLin.getInstance(activity);
        // Checked again after the enable calls; if either radio still reads as off, nothing below
        // runs.
        if (HandoffRadioUtil.isWifiEnabled(projection.context) && HandoffRadioUtil.isBluetoothEnabled()) {
            LogUtils.logInfo(VeldaLin.TAG, "On WLAN open button pressed.");
            DialogWindowUtils.wlanOpenRequested = false;
            if (projection.isFirstProjection) {
                projection.restartDeviceSearch();
            } else {
                projection.processProjection();
            }
        }
    }
}
