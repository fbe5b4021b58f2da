/*
 * Shows one of three projection dialogs (turn on WLAN, confirm projection, projection failed),
 * chosen by the "jumpActivity" string extra, in a dialog-themed activity that ends whenever it is
 * paused. onCreate and onNewIntent both dispatch on that extra to a show method, and each show
 * method stores what it builds in the shared dialog field. onCreate and onNewIntent then attach
 * the back-key handler, onKey, to that dialog. The confirm path also registers a
 * ProjectionDialogHolder in the VeldaLin singleton, which onDestroy removes only if it still
 * points at this instance.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.projection.ConfirmClickListener;
import app.projection.DialogWindowUtils;
import app.projection.FailedDialogListener;
import app.projection.OpenWlanCancelListener;
import app.projection.OpenWlanConfirmListener;
import app.projection.WaitConfirmCancelListener;
import app.projection.WaitConfirmOkListener;

import projection.ui.ProjectionDialogHolder;

import util.LogUtils;

/** Displays the projection dialogs selected by the jump flag. */
public class ProjectionCommonActivity extends Activity implements DialogInterface.OnKeyListener {
    private static final String TAG = "VeldaLin:ProjectionCommonActivity";

    /**
     * Holds the dialog last built by a show method. onPause dismisses it, and onKey sets it back
     * to null.
     */
    public AlertDialog dialog = null;
    /**
     * Dispatch flag read from the intent. onKey reads it again later, so the back key follows the
     * latest intent.
     */
    public String jumpActivity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.checkModuleLoggable(TAG);
        super.onCreate(savedInstanceState);
        // request no title in the activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The requestWindowFeature call above must come before this line, because Android rejects
        // window features requested after content is set.
        setContentView(R.layout.activity_dialog);
        // get intent send from ProjectionBaseActivity
        Intent intent = getIntent();
        // With no intent, or no flag as below, no dialog is built and the empty activity just
        // waits for onPause to finish it.
        if (intent == null) {
            Log.w(TAG, "getIntent is null");
            return;
        }

        jumpActivity = intent.getStringExtra("jumpActivity");
        if (TextUtils.isEmpty(jumpActivity)) {
            Log.w(TAG, "flag is null");
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        DialogWindowUtils.applyTransparentWindow(this);
        // Each branch assigns the dialog field. The default branch leaves it null, so the check
        // below returns before any key listener is set.
        switch (jumpActivity) {
            case "showProjectionOpenWlanDialog":
                showOpenWlanDialog();
                break;
            case "showProjectionConfirmDialog":
                showConfirmDialog(intent);
                break;
            case "showProjectionFailedDialog":
                showFailedDialog(intent);
                break;
            default:
                Log.w(TAG, "unknown flag" + jumpActivity);
                break;
        }
        // The dialog can also be null here when the smart-display confirm layout fails to inflate.
        if (dialog == null) {
            Log.w(TAG, "dialog is null!");
            return;
        }

        // handle back key
        dialog.setOnKeyListener(this);
    }

    @Override
    public final void onDestroy() {
        LogUtils.checkModuleLoggable(TAG);
        // Only showConfirmDialog registers uiHolder, but the flag may have changed since, so it is
        // cleared on every destroy, unless a newer screen has replaced it.
        VeldaLin projection = VeldaLin.getInstance(this);
        if (projection.dialogHolder != null && ((ProjectionDialogHolder) projection.dialogHolder).activity == this) {
            projection.dialogHolder = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        LogUtils.checkModuleLoggable(TAG);
        super.onNewIntent(intent);
        if (intent == null) {
            Log.w(TAG, "intent is null");
            return;
        }

        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);

        jumpActivity = intent.getStringExtra("jumpActivity");
        // An empty flag returns before the old dialog is dismissed, so that dialog stays on
        // screen, and onKey then takes its empty-flag early return.
        if (TextUtils.isEmpty(jumpActivity)) {
            Log.w(TAG, "flag is null");
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        // close existing alertDialogView
        if (dialog != null) {
            // Every show method overwrites the dialog field, so the old dialog must be dismissed
            // first or its reference is lost while it is still showing.
            dialog.dismiss();
        }
        switch (jumpActivity) {
            case "showProjectionOpenWlanDialog":
                showOpenWlanDialog();
                break;
            case "showProjectionConfirmDialog":
                showConfirmDialog(intent);
                break;
            case "showProjectionFailedDialog":
                showFailedDialog(intent);
                break;
            default:
                Log.w(TAG, "unknown flag");
                break;
        }
        if (dialog != null) {
            // handle back key
            dialog.setOnKeyListener(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause");
        // Leaving the foreground always closes the dialog and ends the activity, so each new
        // dialog needs a fresh launch or a new intent.
        if (dialog != null && dialog.isShowing()) {
            LogUtils.logInfo(TAG, "onPause: dismiss dialog");
            dialog.dismiss();
        }
        // The guard skips a second finish when onKey has already finished the activity.
        if (!isFinishing()) {
            LogUtils.logInfo(TAG, "onPause: finish activity");
            finish();
        }
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Back produces both a down and an up event, so only the up event is acted on; this keeps
        // the handling to one run per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (TextUtils.isEmpty(jumpActivity)) {
                Log.w(TAG, "flag is null");
                return false;
            }
            switch (jumpActivity) {
                case "showProjectionOpenWlanDialog":
                    // For the WLAN dialog, the static request flag is cleared before VeldaLin is
                    // switched off.
                    DialogWindowUtils.wlanOpenRequested = false;
                    VeldaLin projection = VeldaLin.getInstance(this);
                    LogUtils.logInfo(VeldaLin.TAG, "Cancel openWifi.");
                    projection.switchVeldaLin(false);
                    break;
                case "showProjectionConfirmDialog":
                    // The negative confirm result is recorded before the projection is cancelled.
                    VeldaLin.getInstance(this).setConfirmResult(false);
                    VeldaLin.getInstance(this).cancelProjection();
                    break;
                case "showProjectionFailedDialog":
                    VeldaLin.getInstance(this).cancelProjection();
                    break;
                default:
                    Log.w(TAG, "unknown flag");
                    break;
            }
            // This dismisses the dialog through the interface the key event came from, which is
            // the same object as the dialog field.
            dialogInterface.dismiss();
            if (!isFinishing()) {
                finish();
            }
            // Dropping the reference makes onPause skip the dismiss for this dialog, so it is
            // dismissed above.
            dialog = null;
            LogUtils.logInfo(TAG, "keycode back");
        }
        // Returning false passes the key on to the dialog's own handling as well.
        return false;
    }

    // dialog to declare wlan open
    public final void showOpenWlanDialog() {
        LogUtils.checkModuleLoggable(TAG);
        LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "enter projectionOpenWlanDialog");

        String emuiDialog = "androidhwext:style/Theme.Emui.Dialog.Alert";
        // getIdentifier takes the full "package:type/name" string with null type and package, and
        // returns 0 if the style is absent. A 0 theme makes the Builder fall back to the context's
        // default alert theme.
        int systemDialogId = getResources().getIdentifier(emuiDialog, null, null);
        Builder builder = new Builder(this, systemDialogId);
        String wifi = getResources().getString(R.string.notification_dialog_action_wlan);
        String bt = getResources().getString(R.string.subtitle_text_pc_feature_bt);
        // The WLAN and Bluetooth labels are format arguments of the title. The message below takes
        // the same two plus the touch hint as a third argument.
        builder.setTitle(getResources().getString(R.string.open_wlan_bluetooth_title, wifi, bt));
        String hint = getResources().getString(R.string.touch_to_projection);
        builder.setMessage(getResources().getString(R.string.open_wlan_bluetooth_message, wifi, bt, hint));
        builder.setNegativeButton(R.string.dialog_btn_cancel, new OpenWlanCancelListener(this));
        builder.setPositiveButton(R.string.dialog_btn_open_wifi, new OpenWlanConfirmListener(this));
        dialog = builder.create();
        // Gravity is applied after create and before show, because the dialog window must exist
        // before it can be positioned.
        DialogWindowUtils.setBottomGravity(dialog);
        LogUtils.checkModuleLoggable(TAG);
        dialog.show();
    }

    public final void showConfirmDialog(Intent intent) {
        LogUtils.checkModuleLoggable(TAG);
        // A missing extra counts as false and selects the plain OK/Cancel dialog.
        boolean isSmartDisplay = intent.getBooleanExtra("isSmartDisplay", false);
        if (isSmartDisplay) {
            LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "enter projectionMateViewWaitConfirmDialog");
            LayoutInflater inflater = LayoutInflater.from(this);
            // The layout is inflated with no parent, because it becomes the dialog's content view
            // through setView below.
            View mateViewLayout = inflater.inflate(R.layout.layout_mateview_dialog, null);
            if (mateViewLayout == null) {
                Log.e(DialogWindowUtils.LOG_TAG, "projectionWaitConfirmDialog get layout failed.");
                dialog = null;
            } else {
                String emuiDialog = "androidhwext:style/Theme.Emui.Dialog.Alert";
                int systemDialogId = getResources().getIdentifier(emuiDialog, null, null);
                Builder builder = new Builder(this, systemDialogId);
                dialog = builder.create();
                dialog.setView(mateViewLayout);
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // Each button listener gets the same dialog plus an index, 0 for the left button
                // and 1 for the right one.
                mateViewLayout.findViewById(R.id.mateview_left_button)
                        .setOnClickListener(new ConfirmClickListener(ProjectionCommonActivity.this, dialog, 0));
                mateViewLayout.findViewById(R.id.mateview_right_button)
                        .setOnClickListener(new ConfirmClickListener(ProjectionCommonActivity.this, dialog, 1));
                DialogWindowUtils.setBottomGravity(dialog);
            }
            if (dialog != null) {
                // Touches outside and back-key cancels are both disabled. The key listener
                // attached by the caller still receives back, so onKey still handles it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        } else {
            LogUtils.logInfo(DialogWindowUtils.LOG_TAG, "enter projectionWaitConfirmDialog");
            String emuiDialog = "androidhwext:style/Theme.Emui.Dialog.Alert";
            int systemDialogId = getResources().getIdentifier(emuiDialog, null, null);
            Builder builder = new Builder(this, systemDialogId);
            builder.setMessage(R.string.touch_to_projection);
            builder.setNegativeButton(android.R.string.cancel, new WaitConfirmCancelListener(this));
            builder.setPositiveButton(android.R.string.ok, new WaitConfirmOkListener(this));
            dialog = builder.create();
            DialogWindowUtils.setBottomGravity(dialog);
        }

        // The holder is registered before show so VeldaLin can reach this dialog.
        // onDestroy clears it.
        VeldaLin.getInstance(this).dialogHolder = new ProjectionDialogHolder(this, dialog);
        if (dialog == null) {
            Log.w(TAG, "projection wait confirm dialog is null");
        } else {
            LogUtils.checkModuleLoggable(TAG);
            dialog.show();
        }
    }

    // dialog to show projection failed message
    public final void showFailedDialog(Intent intent) {
        LogUtils.checkModuleLoggable(TAG);
        // get failed dialog type
        String dialogType = intent.getStringExtra("key_failed_dialog_type");
        // A missing type falls back to the default failure text. An unrecognised non-null type
        // goes to the default branch and shows an empty message.
        if (dialogType == null) {
            Log.w(TAG, "failed dialog type is null");
            dialogType = "type_default_projection_failed";
        }
        LogUtils.checkModuleLoggable(DialogWindowUtils.LOG_TAG);
        String emuiDialog = "androidhwext:style/Theme.Emui.Dialog.Alert";
        int systemDialogId = getResources().getIdentifier(emuiDialog, null, null);
        Builder builder = new Builder(this, systemDialogId);
        builder.setTitle(R.string.projection_failed_title);
        String message;
        switch (dialogType) {
            case "type_non_first_projection_failed":
                message = getResources().getString(R.string.non_first_projection_failed_message);
                break;
            case "type_first_projection_failed":
                message = getResources().getString(R.string.first_projection_failed_message);
                break;
            case "type_default_projection_failed":
                message = getResources().getString(R.string.projection_failed_message);
                break;
            default:
                message = "";
                Log.w(DialogWindowUtils.LOG_TAG, "getFailedDialogMessage: unknown dialog type");
                break;
        }
        builder.setMessage(message);
        // The listener receives the resolved type, so a missing extra reaches it as
        // "type_default_projection_failed".
        builder.setNegativeButton(R.string.dialog_btn_gotit, new FailedDialogListener(dialogType, this));
        dialog = builder.create();
        DialogWindowUtils.setBottomGravity(dialog);
        LogUtils.checkModuleLoggable(TAG);
        dialog.show();
    }
}
