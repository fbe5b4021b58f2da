/*
 * Keeps the pin-code dialog's positive button in step with the auth code input. The input layout
 * calls updateConfirmButton, which enables the button when passed true and disables it when passed
 * false.
 */
package projection.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.huawei.pcassistant.continuity.ui.showview.AuthCodeInputLayout;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;

public final class AuthCodeListener implements AuthCodeInputLayout.AuthCodeInputListener {
    public final ProjectionPinCodeActivity activity;

    public AuthCodeListener(ProjectionPinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void updateConfirmButton(boolean enableOnly) {
        Button confirmButton = activity.contentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Nothing changes when the dialog has no positive button or that button is not shown.
        if (confirmButton == null || confirmButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (enableOnly) {
            confirmButton.setEnabled(true);
            return;
        }
        confirmButton.setEnabled(false);
    }
}
