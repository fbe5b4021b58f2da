/*
 * Handles the positive button of the enable-Wi-Fi prompt. If Wi-Fi is off and enabling succeeds,
 * it starts a new HandlerThread and WifiHandler, stores them in DialogUtils' static fields, then
 * queues a delayed timeout and a registration message. If Wi-Fi is already on and the business
 * type is 1, it confirms at once. On every path the dialog is then dismissed and SysStateManager's
 * dialog reference cleared.
 */
package app.handoff15;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import handoff7.SysStateManager;
import util.HandoffRadioUtil;
import util.LogUtils;

public final class WifiEnableListener implements DialogInterface.OnClickListener {
    public final int businessType;
    public final Activity activity;

    public WifiEnableListener(int businessType, Activity activity) {
        this.businessType = businessType;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(DialogUtils.LOG_TAG, "wifiEnableDialog...PositiveButton on click businessType : " + businessType);
        if (!HandoffRadioUtil.isWifiEnabled(activity)) {
            // If enabling fails, only an error is logged; the dialog is still dismissed below.
            if (HandoffRadioUtil.enableWifi(activity)) {
                LogUtils.logInfo(DialogUtils.LOG_TAG, "enableWifi");
                // Each successful click creates and starts a new thread, and its looper then backs
                // the new handler.
                DialogUtils.wifiThread = new HandlerThread("dialog-activity-thread");
                DialogUtils.wifiThread.setUncaughtExceptionHandler(new ThreadExceptionLogger());
                DialogUtils.wifiThread.start();
                DialogUtils.wifiHandler = new DialogUtils.WifiHandler(DialogUtils.wifiThread.getLooper());
                DialogUtils.wifiHandler.removeMessages(DialogUtils.MSG_WIFI_RECEIVER_TIMEOUT);
                // The timeout is queued 5000 ms out, so the registration message sent next is
                // handled first on the same looper.
                DialogUtils.wifiHandler.sendMessageDelayed(DialogUtils.wifiHandler.obtainMessage(DialogUtils.MSG_WIFI_RECEIVER_TIMEOUT), DialogUtils.WIFI_RECEIVER_TIMEOUT);
                Message msg = Message.obtain(DialogUtils.wifiHandler, DialogUtils.MSG_WIFI_RECEIVER);
                msg.arg1 = businessType;
                msg.sendToTarget();
            } else {
                Log.e(DialogUtils.LOG_TAG, "fail to enable wifi");
            }
        } else if (businessType == 1) {
            DialogUtils.callback.onConfirm();
        }
        dialog.dismiss();
        SysStateManager.getInstance().dialogListener = null;
    }

}
