/*
 * Shows the PIN entry dialog for a wireless projection connection, switched by the "jumpActivity"
 * extra of the launching or new intent. onCreate inflates the layout and builds one AlertDialog.
 * onResume and onNewIntent pass the intent to handleIntent, which either opens the masked numeric
 * code input ("AUTH_PIN_INPUT") or turns the same dialog into a failure notice
 * ("AUTH_PIN_INPUT_AGAIN"). The soft keyboard is raised by a ShowInputMethodTask posted with a
 * delay on the shared handler, and hideAuthCodeInput cancels it. Back on the dialog cancels the
 * PIN view for the intent's device, and onPause dismisses the dialog and finishes, so the activity
 * lasts only while it is in front.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;
import com.huawei.pcassistant.continuity.ui.showview.AuthCodeInputLayout;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff2.TextHelper;

import projection.ui.AuthCodeListener;
import projection.ui.PinCodeCancelListener;
import projection.ui.PinCodeClickListener;
import projection.ui.PinCodeDismissListener;

import util.LogUtils;

public class ProjectionPinCodeActivity extends Activity
    implements DialogInterface.OnKeyListener
{
    public static final int DEFAULT_STATE = 0;
    
    public AuthCodeInputLayout authCodeLayout;
    
    /**
     * Built once in onCreate and reused for both the input and failure layouts; most methods use
     * it without a null check, so they rely on onCreate having run first.
     */
    public AlertDialog contentDialog = null;
    
    public View contentView;
    
    /**
     * Replaced from the "device" extra on every handleIntent call, even when the flag is empty;
     * while it is null, Back on the dialog only logs.
     */
    public DMSDPDevice dmsdpDevice = null;
    
    public TextView deviceMessageView;
    
    public TextView failTipsView;
    
    public Handler handler = new Handler();
    
    /**
     * Selects which of the two dialog states handleIntent builds; any other non-empty value is
     * only logged.
     */
    public String jumpFlag;
    
    /**
     * One shared instance, so handler.removeCallbacks can drop a pending post before a new one is
     * made or the input is hidden.
     */
    public ShowInputMethodTask showInputMethodTask = new ShowInputMethodTask();
    
    public TextView titleView;

    /**
     * Runs on the main thread from the handler; it finds contentDialog null only if run before
     * onCreate has built it.
     */
    class ShowInputMethodTask implements Runnable {

        @Override
        public final void run() {
            if (contentDialog == null) {
                Log.e("VeldaLin:ProjectionPinCodeActivity",
                        "When runnable, mActivityContentDialog is null.");
                return;
            }
            Object systemService = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (systemService instanceof InputMethodManager) {
                InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                if (authCodeLayout != null
                        && authCodeLayout.getAuthCodedEdit() != null) {
                    // Focus moves to the code field first so that getCurrentFocus below returns it
                    // and the keyboard is tied to that field.
                    authCodeLayout.getAuthCodedEdit().requestFocus();
                }
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                // hideAuthCodeInput does through the window token.
                inputMethodManager.showSoftInput(
                        contentDialog.getCurrentFocus(),
                        InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Undoes the FLAG_SECURE that showPinCodeInput adds, once the code field is no longer on
     * screen.
     */
    public final void clearSecureFlag() {
        if (contentDialog.getWindow() != null) {
            contentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Acts only while the code layout is visible (0 is View.VISIBLE), so a second call after it is
     * gone does nothing.
     */
    public final void hideAuthCodeInput() {
        if (authCodeLayout.getVisibility() == 0) {
            // Dropping the pending task stops a delayed ShowInputMethodTask from raising the
            // keyboard after the field has been hidden.
            handler.removeCallbacks(showInputMethodTask);
            clearSecureFlag();
            Object systemService = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!(systemService instanceof InputMethodManager)) {
                return;
            }
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                View view = contentDialog.getCurrentFocus();
                // hideSoftInputFromWindow needs a window token, so the keyboard step is skipped
                // when nothing has focus or the focused view is not attached.
                if (!(view == null || view.getWindowToken() == null)) {
                    inputMethodManager.hideSoftInputFromWindow(
                            view.getWindowToken(),
                            0);
                }
            }
            authCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the dialog into its input state: title, device message and code field visible, failure
     * tips hidden, OK disabled and the keyboard scheduled.
     */
    public final void showPinCodeInput() {
        // The dialog is shown before getButton is used because AlertDialog creates its buttons
        // only when first shown; getButton returns null before that.
        if (!contentDialog.isShowing()) {
            contentDialog.show();
        }
        // Listeners set directly on the Button replace the dialog's own click handling, so
        // pressing OK or Cancel does not dismiss the dialog by itself.
        contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new PinCodeClickListener(this));
        contentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new PinCodeCancelListener(this));

        failTipsView.setVisibility(View.GONE);
        deviceMessageView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        authCodeLayout.setVisibility(View.VISIBLE);

        titleView.setText(getResources().getString(R.string.wireless_projection_title));
        TextView authCodedEdit = authCodeLayout.getAuthCodedEdit();
        deviceMessageView.setText(getResources().getString(R.string.hisight_input_hichain_pin_code));
        // Numeric keypad with masked characters, so the typed digits are not shown in clear.
        authCodedEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // deleteLastDigit is called six times each time the input is shown, so a code left from an
        // earlier attempt is stepped back before new digits are typed.
        for (int i = 0; i < 6; i++) {
            authCodeLayout.deleteLastDigit();
        }
        // Removing before posting leaves at most one pending task when this runs repeatedly; the
        // keyboard is requested 200 ms after the dialog is shown.
        handler.removeCallbacks(showInputMethodTask);
        handler.postDelayed(showInputMethodTask, 200);

        contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(android.R.string.ok);
        contentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(android.R.string.cancel);
        // OK starts disabled every time the input state is entered.
        contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // FLAG_SECURE: keeps the entered PIN out of screenshots
        if (contentDialog.getWindow() != null) {
            contentDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The dismiss listener is attached only on this path; the dismiss in onPause also triggers
        // it once set.
        contentDialog.setOnDismissListener(new PinCodeDismissListener(this));
    }

    /**
     * Reads both extras before checking the flag, so the device is updated even when the flag is
     * missing and nothing is shown.
     */
    public final void handleIntent(Intent intent) {
        jumpFlag = intent.getStringExtra("jumpActivity");
        dmsdpDevice = intent.getParcelableExtra("device");
        if (TextUtils.isEmpty(jumpFlag)) {
            Log.w("VeldaLin:ProjectionPinCodeActivity", "flag is null");
            return;
        }
        String str = jumpFlag;
        if (!str.equals("AUTH_PIN_INPUT_AGAIN")) {
            if (!str.equals("AUTH_PIN_INPUT")) {
                Log.w("VeldaLin:ProjectionPinCodeActivity",
                        TextHelper.startBuilder("unknown flag").append(jumpFlag).toString());
            } else {
                showPinCodeInput();
            }
        } else {
            // Failure state: the same dialog is reused, its buttons rewired, and the title,
            // message and code field hidden in favour of the failure text.
            if (!contentDialog.isShowing()) {
                contentDialog.show();
            }
            contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new PinCodeClickListener(this));
            contentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                    new PinCodeCancelListener(this));

            // Called while the code field may still be visible, so it cancels the pending keyboard
            // task, hides the keyboard and clears FLAG_SECURE before the layout is set to gone.
            hideAuthCodeInput();
            authCodeLayout.setVisibility(View.GONE);
            deviceMessageView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            failTipsView.setVisibility(View.VISIBLE);

            // In this state OK is enabled and relabelled with the know_this_msg string.
            contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            Log.e("VeldaLin:ProjectionPinCodeActivity",
                    "dmsdp device connect fail ");
            hideAuthCodeInput();

            contentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                    getResources().getString(android.R.string.cancel));
            contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                    getResources().getString(R.string.know_this_msg));
            contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            contentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);

            // Centres the failure text in its RelativeLayout parent with equal side margins.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Converts 24 dp to pixels, rounding to nearest: at density 3.0 it is 24 × 3.0 + 0.5 =
            // 72.5, cast to 72 px; at 2.75 it is 66.5, cast to 66 px.
            int scaledPixel = (int) ((getResources().getDisplayMetrics().density * 24.0f) + 0.5f);
            layoutParams.setMargins(scaledPixel, 0, scaledPixel, 0);

            failTipsView.setLayoutParams(layoutParams);
            failTipsView.setVisibility(View.VISIBLE);
            failTipsView.setText(
                    getResources().getString(R.string.hisight_connect_fail_wrong_user_auth_code));
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        LogUtils.checkModuleLoggable("VeldaLin:ProjectionPinCodeActivity");
        super.onCreate(bundle);
        
        // FEATURE_NO_TITLE must be requested before any content is added to the activity window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = getLayoutInflater().inflate(R.layout.check_code_activity, null);
        titleView = contentView.findViewById(R.id.textview_title);
        deviceMessageView = contentView.findViewById(R.id.textview_device_message);
        failTipsView = contentView.findViewById(R.id.textview_fail_tips);
        
        // getIdentifier returns 0 when the style does not exist, and AlertDialog.Builder then uses
        // the default alert dialog theme.
        int themeEmuiDialogAlert = getResources().getIdentifier(
                "androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, themeEmuiDialogAlert);
        builder.setView(contentView);
        // Null listeners here; the real listeners are set on the Button objects after each show,
        // once the buttons exist.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        contentDialog = builder.create();

        authCodeLayout = contentView.findViewById(R.id.authcode_layout);

        // The input listener gets this activity, so it can reach the dialog and fields built
        // above.
        authCodeLayout.setAuthCodeInputListener(new AuthCodeListener(this));
    }

    @Override
    public final void onDestroy() {
        LogUtils.checkModuleLoggable("VeldaLin:ProjectionPinCodeActivity");
        super.onDestroy();
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // 4 is KEYCODE_BACK and 1 is ACTION_UP; only the release is acted on, since onKey receives
        // both the down and the up event of one press.
        if (keyCode == 4 && keyEvent.getAction() == 1) {
            if (dmsdpDevice == null) {
                Log.e("VeldaLin:ProjectionPinCodeActivity",
                        "mDmsdpDevice is null , return.");
                // Returning false leaves the event unconsumed, so the dialog's own Back handling
                // still runs.
                return false;
            }
            CollaborationDevice collaborationDevice = new CollaborationDevice();
            collaborationDevice.deviceId = dmsdpDevice.a;
            VeldaLin.getInstance(this)
                    .controller
                    .collaborationManager
                    .collaborationManager
                    .cancelPinView(collaborationDevice);
            // The isFinishing guard avoids calling finish a second time when onPause has already
            // started finishing.
            if (!isFinishing()) {
                finish();
            }
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "keycode back");
        }
        return false;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            Log.w("VeldaLin:ProjectionPinCodeActivity", "intent is null");
            return;
        }
        // setIntent makes the later getIntent in onResume return this intent instead of the
        // original one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity", "onPause");
        // Dismissing here runs any dismiss listener set in showPinCodeInput.
        if (contentDialog != null && contentDialog.isShowing()) {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity",
                    "onPause: dismiss dialog");
            contentDialog.dismiss();
        }
        // The activity finishes on every pause, so a new launch or new intent is needed to show
        // the dialog again.
        if (!isFinishing()) {
            LogUtils.logInfo("VeldaLin:ProjectionPinCodeActivity",
                    "onPause: finish activity");
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent == null) {
            Log.w("VeldaLin:ProjectionPinCodeActivity", "getIntent is null");
            return;
        }
        // handleIntent runs on every resume with the current intent, rebuilding the dialog state
        // each time the activity comes to the front.
        handleIntent(intent);
        if (contentDialog == null) {
            Log.w("VeldaLin:ProjectionPinCodeActivity",
                    "mActivityContentDialog is null!");
            return;
        }
        // The key listener is attached on each resume, after handleIntent has shown the dialog.
        contentDialog.setOnKeyListener(this);
    }
}
