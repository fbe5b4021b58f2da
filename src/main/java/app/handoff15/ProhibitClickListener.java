/*
 * Handles the prohibit button of the same authorisation dialog. A click logs, sends response code
 * -4 to the stored callback, which is cast to DialogActivity.InterConnAuthorCallback, and then
 * dismisses the dialog.
 */
package app.handoff15;

import android.content.DialogInterface;
import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;

import util.LogUtils;

public final class ProhibitClickListener implements DialogInterface.OnClickListener {
    public final DialogUtils.ActionCallback mCallback;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LogUtils.logInfo("Handoff-DialogUtils", "interConnAuthorDialog...prohibitButton on click RESPONSE_FAIL_REJECT : -4");
        // A callback that is not an InterConnAuthorCallback fails the cast. A null one is only
        // logged, and the dismiss below runs either way.
        if (this.mCallback != null) {
            ((DialogActivity.InterConnAuthorCallback) this.mCallback).onResponse(-4);
        } else {
            Log.e("Handoff-DialogUtils", "interConnAuthorDialog callback is null");
        }
        dialogInterface.dismiss();
    }

    public ProhibitClickListener(DialogUtils.ActionCallback actionCallback) {
        this.mCallback = actionCallback;
    }
}
