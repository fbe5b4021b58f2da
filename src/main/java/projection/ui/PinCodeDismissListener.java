/*
 * Clears the PIN activity's secure flag whenever its dialog is dismissed, by any path.
 */
package projection.ui;

import android.content.DialogInterface;

import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;

public final class PinCodeDismissListener implements DialogInterface.OnDismissListener {
    public final ProjectionPinCodeActivity activity;

    public PinCodeDismissListener(ProjectionPinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.clearSecureFlag();
    }
}
