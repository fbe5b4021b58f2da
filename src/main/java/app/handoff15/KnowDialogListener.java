/*
 * Positive-button handler that logs, runs the confirm callback when one was given, and then
 * dismisses the dialog in every case.
 */
package app.handoff15;

import android.content.DialogInterface;

import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;
import util.LogUtils;

public final class KnowDialogListener implements DialogInterface.OnClickListener {
    public final DialogUtils.ConfirmCallback callback;

    public KnowDialogListener(DialogUtils.ConfirmCallback confirmCallback) {
        callback = confirmCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.logInfo(DialogUtils.LOG_TAG, "knowDialog...PositiveButton on click");
        // A non-null callback must be a DialogActivity.ConfirmCallbackImpl, or this cast throws
        // ClassCastException.
        if (callback != null) {
            ((DialogActivity.ConfirmCallbackImpl) callback).onConfirm();
        }
        dialog.dismiss();
    }
}
