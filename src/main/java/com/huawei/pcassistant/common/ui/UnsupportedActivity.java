/*
 * Shows a single non-cancelable message dialog, anchored to the bottom, chosen by the launching
 * intent's action. onCreate applies the fullscreen rule for the current orientation and drops any
 * dialog left in the dialog field. It then maps each of the two known actions to a string resource
 * for showMessageDialog. onConfigurationChanged reapplies the orientation rule, and
 * dismissAndFinish is the shared exit when the window, intent or action is missing.
 */
package com.huawei.pcassistant.common.ui;

import app.handoff2.TextHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.crash.HandlerConsumer;
import app.handoff15.DialogClickListener2;
import app.handoff15.DialogUtils;
import app.projection.DialogWindowUtils;

import util.LogUtils;

/**
 * 展示设备不支持以及异常状态的提示信息界面
 */
public class UnsupportedActivity extends Activity {
    private static final String TAG = "UnsupportedActivity";

    private static final String ACTION_UNSUPPORTED = "com.huawei.pcassistant.ACTION_UNSUPPORTED";

    private static final String ACTION_UNSUPPORTED_COLLABORATION =
            "com.huawei.pcassistant.ACTION_UNSUPPORTED_COLLABORATION";

    /**
     * Used as the click listener's flag and as all four view spacing values of setView, so the
     * message layout gets no extra padding.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Holds the dialog most recently shown, so dismissAndFinish and a later onCreate can dismiss
     * it; null until showMessageDialog runs.
     */
    public AlertDialog dialog = null;

    /**
     * Dismisses the stored dialog before finishing, so no dialog window outlives the activity;
     * with no dialog it only finishes.
     */
    public final void dismissAndFinish() {
        LogUtils.checkModuleLoggable(TAG);
        if (dialog != null) {
            LogUtils.checkModuleLoggable(TAG);
            dialog.dismiss();
        }
        finish();
    }

    /**
     * Landscape adds FLAG_FULLSCREEN and portrait clears it; any other orientation value leaves
     * the flags as they are. A null window ends the activity instead.
     */
    public final void handleOrientation(Configuration config) {
        Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "handleOrientation : window is null");
            dismissAndFinish();
            return;
        }
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtils.logInfo(TAG, "handleOrientation ORIENTATION_LANDSCAPE");
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogUtils.logInfo(TAG, "handleOrientation ORIENTATION_PORTRAIT");
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Back presses and outside touches are ignored, so the single button in the negative slot is
     * the only way to act on the dialog.
     */
    public final void showMessageDialog(int stringResId) {
        HandlerConsumer positiveClickListener = new HandlerConsumer(this, 15);
        String message = getString(stringResId);
        AlertDialog dialog_ok = DialogUtils.createAlertBuilder(UnsupportedActivity.this).create();
        dialog_ok.setCanceledOnTouchOutside(false);
        dialog_ok.setCancelable(false);
        View dialogMessageView = LayoutInflater.from(this).inflate(R.layout.dialog_unsupported, null);
        TextView messageTextView = dialogMessageView.findViewById(R.id.message_textView);
        messageTextView.setText(message);

        dialog_ok.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(
                R.string.continuity_ok), new DialogClickListener2(positiveClickListener, dialog_ok, NO_FLAGS));

        dialog_ok.setView(dialogMessageView, NO_FLAGS, NO_FLAGS, NO_FLAGS, NO_FLAGS);
        DialogWindowUtils.setBottomGravity(dialog_ok);
        dialog = dialog_ok;
        dialog_ok.show();
    }

    /**
     * Runs when a configuration change is delivered to the live activity instead of recreating it,
     * keeping the fullscreen flag in step with rotation.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logInfo(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        handleOrientation(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.checkModuleLoggable(TAG);
        super.onCreate(savedInstanceState);
        // Applied before any dialog is shown, so the first dialog already has the right fullscreen
        // state.
        handleOrientation(getResources().getConfiguration());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent == null) {
            dismissAndFinish();
            Log.e(TAG, "onCreate: intent is null ");
            return;
        }
        // Drops a dialog kept from earlier on this instance, so at most one is showing.
        if (dialog != null) {
            LogUtils.checkModuleLoggable(TAG);
            dialog.dismiss();
            dialog = null;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "current action is null");
            dismissAndFinish();
        } else {
            LogUtils.checkModuleLoggable(TAG);
            if (ACTION_UNSUPPORTED.equals(action)) {
                showMessageDialog(R.string.onehop_overseas_support_notice);
            } else {
                if (ACTION_UNSUPPORTED_COLLABORATION.equals(action)) {
                    showMessageDialog(R.string.unSupport_collaboration_message);
                } else {
                    // An unrecognised action is only logged; no dialog is shown and finish is not
                    // called on this path.
                    TextHelper.logErrorStrings("unknown action ", action, TAG);
                }
            }
        }
    }
}
