/*
 * Handles the allow button of an authorisation dialog. A click logs, sends response code 0 to the
 * stored callback, which is cast to DialogActivity.InterConnAuthorCallback, and then dismisses the
 * dialog.
 */
package app.handoff15;

import android.content.DialogInterface;
import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;

import util.LogUtils;

public final class AllowClickListener implements DialogInterface.OnClickListener {
    public final DialogUtils.ActionCallback mCallback;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LogUtils.logInfo("Handoff-DialogUtils", "interConnAuthorDialog...allowButton on click RESPONSE_OK : 0");
        // A null callback is only logged. The dismiss below runs in both cases, so a click never
        // leaves the dialog open.
        if (this.mCallback != null) {
            ((DialogActivity.InterConnAuthorCallback) this.mCallback).onResponse(0);
        } else {
            Log.e("Handoff-DialogUtils", "interConnAuthorDialog...setPositiveButton  callback is null");
        }
        dialogInterface.dismiss();
    }

    public AllowClickListener(DialogUtils.ActionCallback actionCallback) {
        this.mCallback = actionCallback;
    }
}
