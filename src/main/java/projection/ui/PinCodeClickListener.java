/*
 * Handles clicks on the pin-code dialog's buttons by comparing the clicked button's text with
 * resource strings. The OK text submits the typed code for the activity's dmsdpDevice. It opens
 * the connecting screen, passes the code to the collaboration manager, clears pending handler work
 * and the secure flag, and then hides the keyboard. The know-this-message text shows the pin input
 * again, and any other button only logs.
 */
package projection.ui;

import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;

import util.LogUtils;

public final class PinCodeClickListener implements View.OnClickListener {
    public final ProjectionPinCodeActivity activity;

    public PinCodeClickListener(ProjectionPinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!(view instanceof Button)) {
            // Only Buttons carry the text that decides which action runs, so other views are
            // ignored.
            return;
        }
        String buttonText = ((Button) view).getText().toString();
        // The choice rests on the displayed label, so it works only while the button text equals
        // the resource string for the current locale.
        if (activity.getResources().getString(android.R.string.ok).equals(buttonText)) {
            if (activity.dmsdpDevice == null) {
                Log.e("VeldaLin:ProjectionPinCodeActivity", "dmsdpDevice is null , return");
                return;
            }
            String authCode = activity.authCodeLayout.getAuthCode();
            // The device id and name are copied into the new device object.
            CollaborationDevice device = new CollaborationDevice();
            device.deviceId = activity.dmsdpDevice.a;
            device.deviceName = activity.dmsdpDevice.c;
            VeldaLin projection = VeldaLin.getInstance(activity);
            projection.startConnectingActivity(device.deviceName);
            projection.controller.collaborationManager.collaborationManager.setInputPinCode(device, authCode);
            // Passing null removes every pending callback and message on the activity's handler.
            activity.handler.removeCallbacksAndMessages(null);
            activity.clearSecureFlag();
            // hide the soft keyboard once the code has been submitted
            if (activity.getSystemService("input_method") instanceof InputMethodManager) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                if (inputMethodManager != null) {
                    View currentFocus = activity.contentDialog.getCurrentFocus();
                    // The window token comes from the dialog's focused view, and without focus or
                    // a token no hide request is sent.
                    if (currentFocus != null && currentFocus.getWindowToken() != null) {
                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }
        } else if (activity.getResources().getString(R.string.know_this_msg).equals(buttonText)) {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "button click isDmsdpConnectFailed");
            activity.showPinCodeInput();
        } else {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "button click default");
        }
    }
}
