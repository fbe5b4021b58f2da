/*
 * Forwards a compound button's checked changes to the dialog callback, logging each value first; a
 * null callback turns every change into a no-op.
 */
package app.handoff15;

import android.widget.CompoundButton;

import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final DialogUtils.CheckedCallback callback;

    public CheckedListener(DialogUtils.CheckedCallback checkedCallback) {
        callback = checkedCallback;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (callback != null) {
            // The callback must be a DialogActivity.CheckedCallbackImpl, or this cast throws
            // ClassCastException.
            DialogActivity.CheckedCallbackImpl checkedCallback = (DialogActivity.CheckedCallbackImpl) callback;
            SinkLogHelper.logStringAndFlag("isChecked :", isChecked, "handoff-DialogActivity");
            checkedCallback.onChecked(isChecked);
        }
    }
}
