/*
 * Shows a handoff device dialog over a title-less activity and ends the activity when that dialog
 * goes away. onCreate takes a HandoffDeviceInfo from saved state or the launching intent, builds
 * the dialog view from it, registers a local receiver for the three dialog buttons and shows the
 * dialog. Button broadcasts either redraw the view or dismiss the dialog, and they forward results
 * to an optional ActionCallback. The info's show id is reported through the callback on back-key
 * release or, when that has not happened, in onStop.
 */
package com.huawei.pcassistant.continuity.selrario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.selrario.handoff.ShowContentViewTask;
import app.notify.HandoffDeviceInfo;
import handoff.share.HandoffMediaController;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.Serializable;

public class ConnectDevicesActivity extends Activity implements DialogInterface.OnKeyListener {
    private static final String TAG = "handoff - ConnectDevicesActivity";
    public static final int NO_ID = 0;
    /**
     * Read by the receiver and reportShowId, replaced by updateView and saved in
     * onSaveInstanceState; it stays null when neither the saved state nor the intent holds a
     * HandoffDeviceInfo under "notifyInfo".
     */
    public HandoffDeviceInfo notifyInfo;
    public AlertDialog dialog;
    public ActionReceiver receiver;
    public LocalBroadcastManager broadcastManager = null;
    public ConnectDevicesActivity activity;
    public HandoffMediaController viewBuilder;
    public View dialogView;
    /**
     * Optional: every use reads it into a local and checks for null, so callback steps are skipped
     * when it is unset.
     */
    public ActionCallback actionCallback;
    /**
     * Set by onKey after it reports, so onStop does not report the same show id again.
     */
    private boolean backKeyReported = false;

    /**
     * onResult receives either the left button's id extra or a show id from reportShowId; onFinish
     * runs on every finishActivity call; onConnect runs after the right button has switched the
     * view.
     */
    public interface ActionCallback {
        void onResult(int result);

        void onFinish();

        void onConnect();
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in DismissListener, or in
     * onCreate when no dialog is built, so it receives button actions only while a dialog exists.
     */
    public final class ActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                Log.e(TAG, "context or intent is null !");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "onReceive : action is null !");
                return;
            }
            switch (action) {
                case "com.huawei.pcassistant.dialog_middle_button":
                    dismissDialog();
                    break;
                case "com.huawei.pcassistant_dialog_left_button":
                    // The extra is read under the action name as key; when it is absent the
                    // callback receives NO_ID, which is 0.
                    int id = intent.getIntExtra("com.huawei.pcassistant_dialog_left_button", NO_ID);
                    ActionCallback callback = actionCallback;
                    if (callback != null) {
                        callback.onResult(id);
                    }
                    dismissDialog();
                    break;
                case "com.huawei.pcassistant.dialog_right_button":
                    LogUtils.logInfo(TAG, "ACTION_CLICK_RIGHT_BUTTON");
                    // The right button keeps the dialog open: it sets show id 2, redraws, then
                    // calls onConnect, so a later reportShowId forwards 2.
                    notifyInfo.setmShowId(2);
                    updateView(notifyInfo);
                    ActionCallback callback1 = actionCallback;
                    if (callback1 != null) {
                        callback1.onConnect();
                    }
                    break;
                default:
                    Log.e(TAG, SinkLogHelper.concatStrings("onReceive : unkonw action:", action));
                    break;
            }
        }
    }

    /**
     * Storing info first means later reports and saved state see the new show id; runOnUiThread
     * runs the task at once on the UI thread and posts it from any other thread.
     */
    public void updateView(HandoffDeviceInfo info) {
        LogUtils.logInfo(TAG, "updateView ");
        this.notifyInfo = info;
        runOnUiThread(new ShowContentViewTask(this, info));
    }

    /**
     * finishActivity runs in both branches; if the dismiss listener runs after finish() here, its
     * isFinishing() check keeps onFinish from firing a second time.
     */
    public final void dismissDialog() {
        LogUtils.logInfo(TAG, "dismissDialog");
        if (dialog == null || !dialog.isShowing()) {
            Log.e(TAG, "mAlertDialog is null");
        } else {
            dialog.dismiss();
        }
        finishActivity();
    }

    /**
     * onFinish fires on each call, even when the activity is already finishing; only finish()
     * itself is guarded.
     */
    public final void finishActivity() {
        LogUtils.logInfo(TAG, "finishActivity");
        ActionCallback callback = actionCallback;
        if (callback != null) {
            callback.onFinish();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo(TAG, "onCreate");
        this.activity = this;
        // Returning here happens before the receiver is registered, so there is nothing to
        // unregister.
        if (getWindow() == null) {
            Log.e(TAG, "onCreate : window is null");
            return;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtils.logInfo(TAG, "onCreate ORIENTATION_LANDSCAPE");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature must come before any content is added to the window, so it precedes
        // building the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.viewBuilder = new HandoffMediaController(this.activity, 6);
        LogUtils.checkModuleLoggable(TAG);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.pcassistant.dialog_middle_button");
        filter.addAction("com.huawei.pcassistant_dialog_left_button");
        filter.addAction("com.huawei.pcassistant.dialog_right_button");
        this.receiver = new ActionReceiver();
        // The receiver is registered before the info is read, which is why each early exit below
        // unregisters it.
        this.broadcastManager.registerReceiver(this.receiver, filter);
        // On recreation the saved info takes precedence and the intent is not read.
        if (savedInstanceState != null) {
            Serializable serializable = savedInstanceState.getSerializable("notifyInfo");
            if (serializable instanceof HandoffDeviceInfo) {
                this.notifyInfo = (HandoffDeviceInfo) serializable;
            }
        } else {
            Intent intent = getIntent();
            if (intent == null) {
                this.broadcastManager.unregisterReceiver(this.receiver);
                finishActivity();
                Log.e(TAG, "onCreate: intent is null ");
                return;
            }
            Serializable serializable = intent.getSerializableExtra("notifyInfo");
            if (serializable instanceof HandoffDeviceInfo) {
                this.notifyInfo = (HandoffDeviceInfo) serializable;
            }
            if (this.notifyInfo == null) {
                Log.e(TAG, "mNotifyInfo is null !");
                finishActivity();
            } else {
                this.notifyInfo.setmLayoutType(this.notifyInfo.getLayoutType());
                this.notifyInfo.setmShowId(this.notifyInfo.getShowId());
            }
        }
        // A null view means no dialog can be shown, so the receiver is removed and the activity
        // finished.
        this.dialogView = this.viewBuilder.createDialogView(this.notifyInfo);
        if (this.dialogView == null) {
            Log.e(TAG, "mDialogView is null !");
            this.broadcastManager.unregisterReceiver(this.receiver);
            finishActivity();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        this.dialog = builder.create();
        Window window = this.dialog.getWindow();
        if (window != null) {
            // The dialog's own window is made fullscreen in every orientation, unlike the activity
            // window.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.dialog.setView(this.dialogView);
        // Outside touches cannot end the dialog, leaving the buttons, the back key and onStop as
        // the ways out.
        this.dialog.setCanceledOnTouchOutside(false);
        // dialog dismiss的时候，就是finish掉这个ConnectDevicesActivity
        this.dialog.setOnDismissListener(new DismissListener());
        this.dialog.setOnKeyListener(this);
        this.dialog.show();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // dismissDialog finishes the activity before the superclass handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 当接续弹窗弹出时，用户有意点击返回按键，则隐藏弹窗
            LogUtils.logInfo(TAG, "user click return key");
            dismissDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP keeps one back press from reporting for both its down and up
        // events.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        reportShowId();
        this.backKeyReported = true;
        if (!this.isFinishing()) {
            this.finish();
        }
        this.dialog = null;
        LogUtils.logInfo(TAG, "keycode back");
        // Returning false lets the dialog's default back handling cancel it; the dismiss listener
        // then sees isFinishing() and only unregisters.
        return false;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        LogUtils.logInfo(TAG, "onSaveInstanceState is run");
        // onCreate restores it under the same "notifyInfo" key.
        outState.putSerializable("notifyInfo", this.notifyInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        LogUtils.checkModuleLoggable(TAG);
        // Leaving the screen reports the current showId unless the back key already reported it,
        // and dismissing the dialog finishes the activity through DismissListener.
        if (!backKeyReported) {
            reportShowId();
        }
        // onKey and the dismiss listener null the dialog, so this only reaches a dialog still on
        // screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Only show ids 2, 1 and 4 reach onResult; other ids or a null info send nothing, so after the
     * right button the report is onResult(2).
     */
    public final void reportShowId() {
        if (notifyInfo == null) {
            Log.e(TAG, "mNotifyInfo is null !");
            return;
        }

        int showId = notifyInfo.getShowId();
        ActionCallback callback = actionCallback;
        if (callback != null && (showId == 2 || showId == 1 || showId == 4)) {
            callback.onResult(showId);
        }
    }

    public final class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public final void onDismiss(DialogInterface dialog) {
            LogUtils.checkModuleLoggable(TAG);
            // Runs for every dismissal, whether from dismissDialog, onStop or the dialog's own
            // cancel.
            broadcastManager.unregisterReceiver(receiver);
            ConnectDevicesActivity activity = ConnectDevicesActivity.this;
            // Clearing the reference keeps onStop and dismissDialog from acting on a dialog that
            // is already gone.
            activity.dialog = null;
            if (!activity.isFinishing()) {
                LogUtils.logInfo(TAG, "dialog dismiss");
                finishActivity();
            }
        }
    }
}
