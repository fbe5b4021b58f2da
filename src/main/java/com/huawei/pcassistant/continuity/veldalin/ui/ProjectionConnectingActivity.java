/*
 * Shows a bottom-anchored, full-screen "connecting" dialog whose only button cancels the
 * projection, and it also answers the back key. onCreate and onNewIntent inflate a fresh view and
 * call showConnectingDialog. That method builds the dialog, stores it in the dialog field and
 * registers a ProjectionDialogHolder in the VeldaLin singleton before showing it. Both the button
 * and the back key call cancelProjection and finish the activity. The static resumed flag is true
 * only between onResume and onPause, and pausing always dismisses the dialog and ends the
 * activity.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.projection.DialogWindowUtils;

import projection.ui.ProjectionDialogHolder;

import app.handoff.dfx.BdReporter;

import util.LogUtils;

/** Display connecting dialog, cancelable by its button or the back key. */
public class ProjectionConnectingActivity extends Activity implements DialogInterface.OnKeyListener {
    private static final String TAG = "VeldaLin:ProjectionConnectingActivity";
    public AlertDialog dialog;
    public View connectingView;

    public VeldaLin projection;
    public static boolean resumed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.checkModuleLoggable(TAG);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogWindowUtils.applyTransparentWindow(this);
        // The view must exist before showConnectingDialog, which sets it as the dialog's content.
        connectingView = getLayoutInflater().inflate(R.layout.projection_connecting_dialog, null);
        // The projection field is set here, before the dialog is built, because the button
        // handler, onKey and onDestroy all use it.
        projection = VeldaLin.getInstance(this);
        showConnectingDialog(this);
    }

    @Override
    public final void onPause() {
        LogUtils.checkModuleLoggable(TAG);
        super.onPause();
        // The flag is cleared before the dialog is dismissed or the activity finishes.
        resumed = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!isFinishing()) {
            LogUtils.logInfo(TAG, "onPause: finish activity");
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        LogUtils.checkModuleLoggable(TAG);
        super.onDestroy();
        // Clears the holder set in showConnectingDialog, unless a newer screen has replaced it. The
        // dismiss covers a dialog that onPause did not close.
        if (projection.dialogHolder != null && ((ProjectionDialogHolder) projection.dialogHolder).activity == this) {
            // The projection field is never null here, because onCreate always assigns it.
            projection.dialogHolder = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        LogUtils.checkModuleLoggable(TAG);
        super.onNewIntent(intent);
        if (intent == null) {
            Log.w(TAG, "intent is null");
            return;
        }

        setIntent(intent);
        if (dialog != null) {
            dialog.dismiss();
        }

        DialogWindowUtils.applyTransparentWindow(this);
        // A new view is inflated for the new dialog instead of reusing the one held by the
        // dismissed dialog.
        connectingView = getLayoutInflater().inflate(R.layout.projection_connecting_dialog, null);
        showConnectingDialog(this);
    }

    // show connecting dialog, set button click listener
    public final void showConnectingDialog(final Activity context) {
        LogUtils.checkModuleLoggable(TAG);
        String emuiDialog = "androidhwext:style/Theme.Emui.Dialog.Alert";
        int systemDialogId = context.getResources().getIdentifier(emuiDialog, null, null);
        Builder builder = new Builder(context, systemDialogId);

        // The positive button carries the cancel label. Clicking it reports event 36, cancels the
        // projection, then dismisses the dialog and finishes the activity.
        builder.setPositiveButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int id) {
                LogUtils.logInfo(TAG, "setPositiveButton on click");
                BdReporter.getInstance().reportOneHop(36);
                projection.cancelProjection();
                dialogInterface.dismiss();

                if (!isFinishing()) {
                    ProjectionConnectingActivity.this.finish();
                }
            }
        });
        dialog = builder.create();
        Window alertDialogWindow = dialog.getWindow();
        if (alertDialogWindow == null) {
            Log.e(TAG, "alertDialog window is null");
        } else {
            alertDialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The view is added with zero spacing on all four sides.
        dialog.setView(this.connectingView, 0, 0, 0, 0);
        DialogWindowUtils.setBottomGravity(dialog);
        // The holder is registered before show so VeldaLin can reach the shown dialog.
        projection.dialogHolder = new ProjectionDialogHolder(context, this.dialog);
        // Only outside touches are blocked; the dialog stays cancelable, so the back key reaches
        // onKey.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        dialog.show();
    }

    @Override
    public final void onResume() {
        LogUtils.checkModuleLoggable(TAG);
        super.onResume();
        resumed = true;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            projection.cancelProjection();
            if (!isFinishing()) {
                finish();
            }
            // Here the dialog is not dismissed directly. Returning false lets the dialog's default
            // back handling cancel it, and clearing the field makes onPause and onDestroy skip
            // their dismiss.
            dialog = null;
            LogUtils.logInfo(TAG, "keycode back");
        }
        return false;
    }
}
