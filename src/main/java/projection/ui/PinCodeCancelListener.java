/*
 * Handles a button of the PIN code dialog on ProjectionPinCodeActivity. It dismisses the dialog,
 * then either cancels the pending PIN prompt for the device through the collaboration manager or
 * disconnects the current device. In both cases it then hides the code input and finishes the
 * activity.
 */
package projection.ui;

import android.view.View;
import android.widget.Button;

import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;

import util.LogUtils;
import app.veldalin.VeldaLinManager2;

public final class PinCodeCancelListener implements View.OnClickListener {
    public final ProjectionPinCodeActivity activity;

    public PinCodeCancelListener(ProjectionPinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!(view instanceof Button)) {
            return;
        }
        activity.contentDialog.dismiss();
        // The action is chosen by the button's label. Only the system Cancel text with a non-null
        // dmsdpDevice cancels the PIN view; any other label, or a null device, disconnects through
        // VeldaLinManager2.
        String buttonText = ((Button) view).getText().toString();
        if (activity.getResources().getString(android.R.string.cancel).equals(buttonText)
                && activity.dmsdpDevice != null) {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "button click cancel");
            // A new CollaborationDevice is filled with only the id from dmsdpDevice.a and passed
            // to cancelPinView.
            CollaborationDevice device = new CollaborationDevice();
            device.deviceId = activity.dmsdpDevice.a;
            VeldaLin.getInstance(activity).controller.collaborationManager.collaborationManager.cancelPinView(device);
        } else {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "button click default");
            VeldaLinManager2.getInstance().disconnectDevice();
        }
        // Runs on both branches, after the dialog has already been dismissed.
        activity.hideAuthCodeInput();
        activity.finish();
    }
}
