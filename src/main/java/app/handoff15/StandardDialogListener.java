/*
 * Positive-button handler for standard dialogs. Its constructor sets callback to null, so a click
 * only logs and then dismisses.
 */
package app.handoff15;

import android.content.DialogInterface;

import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;
import util.LogUtils;

public final class StandardDialogListener implements DialogInterface.OnClickListener {
    public final DialogUtils.ConfirmCallback callback;

    public StandardDialogListener() {
        callback = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogUtils.LOG_TAG, "standardDialog...PositiveButton on click");
        if (callback != null) {
            ((DialogActivity.ConfirmCallbackImpl) callback).onConfirm();
        }
        // Dismissal runs whatever the callback is, so this button always closes the dialog.
        dialog.dismiss();
    }
}
