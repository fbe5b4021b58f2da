/*
 * Shows a secure PIN entry dialog for connecting to another device, driven by intent extras that
 * pick a first attempt or a retry with a failure hint. A launch intent reaches handleIntent from
 * onResume or onNewIntent, and handleIntent calls showAuthView, which inflates the layout, builds
 * or reuses the dialog and posts a delayed keyboard request. The back key, the home key and the
 * recent-apps key all send the same message to the PinConnManager handler. finish posts a reset of
 * the PIN-input state, and onDestroy hides the keyboard before it dismisses the dialog.
 */
package com.huawei.pcassistant.adapter.pinconnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.connectnotify.showview.PinCodeInputLayout;

import java.lang.ref.WeakReference;
import java.util.Optional;

import util.LogUtils;

import handoff.pin.DialogClickListener;
import handoff.pin.DialogDismissListener;
import handoff.pin.PinConnManager;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import handoff.callbacks.CallbackDispatcher;

/**
 * PinCode Input
 *
 */
public class PinCodeInputActivity extends Activity implements DialogInterface.OnKeyListener {
    private static final String TAG = "Handoff-PinCodeInputActivity";

    private static final String FLAG_AUTH_PIN_INPUT = "AUTH_PIN_INPUT";

    private static final String FLAG_AUTH_PIN_INPUT_AGAIN = "AUTH_PIN_INPUT_AGAIN";

    private static final String KEY_JUMP_ACTIVITY = "jumpActivity";

    private static final String KEY_DEVICE_TYPE_NAME = "deviceTypeName";

    /**
     * Created once by showAuthView and reused; onNewIntent and onDestroy dismiss it and set it to
     * null so the next showAuthView builds a fresh one.
     */
    public AlertDialog dialog = null;

    /**
     * A non-null value marks the view as already shown, so showAuthView returns early; onNewIntent
     * clears it so a new intent redraws.
     */
    public View contentView = null;

    public String jumpActivity = null;

    /**
     * Set in onCreate and cleared in onDestroy; the reference is weak so this static field does
     * not keep a destroyed activity alive.
     */
    public static WeakReference<PinCodeInputActivity> activityRef = null;

    public PinCodeInputLayout codeLayout;

    public TextView failTipsView;

    public Handler handler = new Handler();

    public SystemDialogReceiver receiver;

    /**
     * Posted 200 ms after the dialog is shown. It focuses the code field first, so the dialog's
     * current focus is that field when the keyboard is requested.
     */
    public Runnable showImeRunnable = new Runnable() {
        @Override
        public final void run() {
            Object systemService = PinCodeInputActivity.this.getSystemService("input_method");
            if (systemService instanceof InputMethodManager) {
                InputMethodManager mgr = (InputMethodManager) systemService;
                // The dialog may already be gone if the activity was destroyed or got a new intent
                // before this ran.
                if (dialog == null) {
                    return;
                }
                if (codeLayout != null && codeLayout.getAuthCodedEdit() != null) {
                    codeLayout.getAuthCodedEdit().requestFocus();
                }
                View focusCurrent = dialog.getCurrentFocus();
                mgr.showSoftInput(focusCurrent, 2);
            }
        }
    };

    /**
     * Static launch
     *
     * @param context        Context
     * @param jumpActivity   Activity name
     * @param deviceTypeName device type name
     */
    public static void launch(Context context, String jumpActivity, String deviceTypeName) {
        if (context == null) {
            Log.e(TAG, "context is null.");
            return;
        }
        // The extras carry the mode flag that handleIntent switches on and the device name shown
        // in the title.
        Intent intent = new Intent(context, PinCodeInputActivity.class);
        intent.putExtra(KEY_JUMP_ACTIVITY, jumpActivity);
        intent.putExtra(KEY_DEVICE_TYPE_NAME, deviceTypeName);
        // NEW_TASK is needed because the context may not be an activity, for example a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "get Exception activity not found");
        }
    }

    /**
     * visibility is View.GONE on a first attempt and View.VISIBLE on a retry, where the failure
     * text is also filled in.
     */
    public final void showAuthView(int visibility, String deviceTypeName) {
        LogUtils.logInfo(TAG, "startAuthView");
        if (contentView != null) {
            LogUtils.logInfo(TAG,
                    "mContentView is already show, no need show again");
            return;
        }

        contentView = this.getLayoutInflater().inflate(R.layout.pin_code_input_activity_layout,
                null);
        if (contentView == null) {
            return;
        }
        failTipsView = contentView.findViewById(R.id.fail_tips_view);
        failTipsView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            String errText = getResources().getString(R.string.verification_failed_tips);
            failTipsView.setText(errText);
        }
        TextView tvMainTitle = contentView.findViewById(R.id.main_title_view);
        if (tvMainTitle != null) {
            String text = getResources().getString(R.string.connect_to_title, deviceTypeName);
            tvMainTitle.setText(text);
        }
        TextView tvSubTitle = contentView.findViewById(R.id.sub_title_view);
        if (tvSubTitle != null) {
            String text = getResources().getString(R.string.input_hichain_pin_code_on_pad);
            tvSubTitle.setText(text);
        }
        LogUtils.logInfo(TAG, "setAuthCodeInputLayout");
        codeLayout = contentView.findViewById(R.id.auth_code_layout);
        if (codeLayout != null) {
            TextView edit = codeLayout.getAuthCodedEdit();
            if (edit != null) {
                // Number input with the password variation masks the typed digits.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            // clear any previously entered digits
            for (int i = 0; i < 6; i++) {
                codeLayout.deleteLastCode();
            }
            // Kind 7 enables the positive (OK) button only at exactly six digits.
            codeLayout.setAuthCodeInputListener(new CallbackDispatcher(this, 7));
        }
        // Removing the pending runnable before posting again means that repeated calls leave a
        // single keyboard request queued.
        if (handler != null) {
            handler.removeCallbacks(showImeRunnable);
            handler.postDelayed(showImeRunnable, 200);
        }

        if (dialog == null) {
            // The theme is looked up by name; getIdentifier returns 0 if it is not found, and the
            // builder then falls back to the context's default alert theme.
            int alertDialogTheme = getResources().getIdentifier(
                    "androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setNegativeButton(android.R.string.cancel, new DialogClickListener(this, 0));
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this, 1));
            dialog = Optional.ofNullable(builder.create()).map(alertDialog -> {
                alertDialog.setCanceledOnTouchOutside(false);
                Window window = alertDialog.getWindow();
                if (window != null) {
                    // FLAG_SECURE keeps the PIN dialog out of screenshots and screen recordings;
                    // hideSoftInput clears it again on teardown.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                alertDialog.setOnDismissListener(new DialogDismissListener(this, 0));
                alertDialog.setOnKeyListener(this);
                return alertDialog;
            }).orElse(null);
            LogUtils.logInfo(TAG, "mActivityContentDialog is null");
            if (dialog == null) {
                Log.e(TAG, "build alert dialog failure");
                return;
            }
        }

        // The view is attached on every call, so a reused dialog gets the newly inflated layout.
        dialog.setView(contentView);
        dialog.show();
        // The buttons exist only after show, so the positive (-1) button is disabled here and is
        // left to the input listener to enable.
        dialog.getButton(-1).setEnabled(false);
    }

    /**
     * Runs on every onResume, so the early return in showAuthView keeps a resume from inflating
     * the view twice. Any flag other than the two known ones closes the dialog and finishes the
     * activity.
     */
    public final void handleIntent(Intent intent) {
        jumpActivity = CollaborationUtils.readStringExtra(intent, KEY_JUMP_ACTIVITY);
        if (TextUtils.isEmpty(jumpActivity)) {
            Log.w(TAG, "flag is null");
            return;
        }

        String deviceTypeName = CollaborationUtils.readStringExtra(intent, KEY_DEVICE_TYPE_NAME);
        if (TextUtils.isEmpty(deviceTypeName)) {
            Log.w(TAG, "deviceTypeName is null");
            return;
        }

        // A missing or empty flag or device name returns above without showing anything, and the
        // activity stays open.
        switch (jumpActivity) {
            case FLAG_AUTH_PIN_INPUT:
                showAuthView(View.GONE, deviceTypeName);
                break;
            case FLAG_AUTH_PIN_INPUT_AGAIN:
                showAuthView(View.VISIBLE, deviceTypeName);
                break;
            default:
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
                Log.w(TAG, "unknown flag" + jumpActivity);
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        LogUtils.logInfo(TAG, "onResume");
        Intent intent = getIntent();
        if (intent == null) {
            Log.w(TAG, "getIntent is null");
            return;
        }
        handleIntent(intent);
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release is handled, so one press sends one message. Returning false leaves
        // the event unconsumed, so the dialog's own back handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            ((Handler) PinConnManager.InstanceHolder.INSTANCE.handler).sendEmptyMessage(1);
            // Skipping finish when it is already under way avoids posting the PIN-state reset a
            // second time.
            if (!isFinishing()) {
                finish();
            }
            LogUtils.logInfo(TAG, "keycode back");
        }
        return false;
    }

    @Override
    public final void finish() {
        LogUtils.logInfo(TAG, "finish");
        if (handler != null) {
            // The reset runs on this activity's handler after the current message, not inside
            // finish itself.
            handler.post(() -> {
                PinConnManager pinConnManager = PinConnManager.InstanceHolder.INSTANCE;
                pinConnManager.setInputingPin(false);
            });
        }
        super.finish();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.logInfo(TAG, "onNewIntent");
        if (intent == null) {
            Log.w(TAG, "intent is null");
            return;
        }
        // Clearing both the view and the dialog lets handleIntent rebuild everything for the new
        // flag. The later onResume then hits the early return in showAuthView, because contentView
        // is set again.
        contentView = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // setIntent makes later onResume calls read this intent rather than the one that created
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onCreate(Bundle icicle) {
        LogUtils.logInfo(TAG, "onCreate");
        super.onCreate(icicle);
        activityRef = new WeakReference<>(this);
        // Listens for the platform broadcast that closes system dialogs, so the home and
        // recent-apps keys can be caught while the dialog is up.
        IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        receiver = new SystemDialogReceiver();
        registerReceiver(receiver, filter);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        activityRef = null;
        // This must run before the dialog is dismissed and nulled below, because hideSoftInput
        // needs the dialog's focused view for its window token.
        hideSoftInput();
        contentView = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Each null check returns quietly, because the IME service, the dialog, the focused view or
     * its window token may be missing during teardown.
     */
    public final void hideSoftInput() {
        if (handler != null) {
            handler.removeCallbacks(showImeRunnable);
        }
        clearSecureFlag();
        Object systemService = getSystemService("input_method");
        if (!(systemService instanceof InputMethodManager)) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) systemService;
        if (mgr == null) {
            return;
        }
        if (dialog == null) {
            return;
        }
        View focusCurrent = dialog.getCurrentFocus();
        if (focusCurrent == null) {
            return;
        }
        IBinder windowToken = focusCurrent.getWindowToken();
        if (windowToken == null) {
            return;
        }
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    public final void clearSecureFlag() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Static and stateless, so it holds no activity reference. It only sends the handler message
     * and leaves finishing the activity to whatever handles that message.
     */
    public static final class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())) {
                    String reason = CollaborationUtils.readStringExtra(intent, "reason");
                    // Only the home and recent-apps reasons count; any other reason, or none, is
                    // ignored.
                    if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                        ((Handler) PinConnManager.InstanceHolder.INSTANCE.handler).sendEmptyMessage(1);
                    }
                }
            }
        }
    }
}
