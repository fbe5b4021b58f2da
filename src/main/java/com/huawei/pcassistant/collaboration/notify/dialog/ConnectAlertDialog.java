/*
 * Hosts a title-less activity that shows one full-screen AlertDialog, with its content view chosen
 * by the integer DIALOG_SHOW_ID extra of the latest intent. onCreate registers a receiver for
 * close-system-dialog broadcasts and stores the launch intent, and onNewIntent replaces that
 * intent. onResume reads the id and acts on it: it finishes on 0 and ignores -1 or an unchanged
 * id. Otherwise it builds a view with AppLogger.createDialogView and installs it through
 * switchView, and for id 3 it may also dispatch a feedback bubble. onConfigurationChanged rebuilds
 * the view for the new orientation and carries over a visible PermissionView, and onDestroy
 * dismisses the dialog and unregisters the receiver.
 */
package com.huawei.pcassistant.collaboration.notify.dialog;

import model.ActionOption;

import model.FaultInfo;

import app.handoff11.AppLogger;

import app.handoff15.DialogUtils;

import app.handoff2.TextHelper;

import app.handoff5.PhoneConnStateMachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.trigger2.TriggerDispatcher;

import com.huawei.android.dynamicfeature.plugin.language.LanguagePlugin;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;
import com.huawei.pcassistant.collaboration.util.CollaborationManager;
import com.huawei.pcassistant.collaboration.util.ReportResultCallback;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.qrb.api.QRBAction;

import java.util.ArrayList;
import java.util.Optional;

import onehop.ui.BackKeyListener;

import util.LogUtils;

import bubble.BubbleAnchor;

import bubble.QuestionItem;

public class ConnectAlertDialog extends Activity {
    private static final String TAG = "handoff-ConnectAlertDialog-phone";

    private static final String CONNECT_REASON = "CONNECT_REASON";

    private static final String DIALOG_SHOW_ID = "DIALOG_SHOW_ID";

    /**
     * Created on the first getDialog call and reused for every view switch; onDestroy sets it back
     * to null.
     */
    public AlertDialog dialog = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance holds
     * exactly one registration.
     */
    public SystemDialogReceiver receiver;

    /**
     * Latest intent, taken from getIntent in onCreate or replaced by onNewIntent; onResume reads
     * its extras and onDestroy clears it.
     */
    public Intent intent;

    public int currentShowId = -1;

    /**
     * Stays true until switchView installs the first view; after that, views are swapped with
     * setContentView instead of setView.
     */
    public boolean isFirstDialog = true;

    /**
     * View currently in the dialog; onConfigurationChanged needs it to be non-null and searches it
     * for the permission panel before replacing it.
     */
    public View dialogView;

    /**
     * Last id that onResume applied; a later resume with the same id returns early, and
     * onConfigurationChanged rebuilds from this value rather than from the intent.
     */
    public int showId = -1;

    /**
     * 关闭对话框的广播接收器
     */
    public static final class SystemDialogReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        /**
         * Both the home-key and recent-apps reasons send message code 11 to the
         * PhoneConnStateMachine singleton; any other reason is only logged, and any other action
         * is ignored.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                Log.e(TAG, "context is null or intent is null");
                return;
            }
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                // Starts empty so that a BadParcelableException leaves a value that matches
                // neither reason; a null extra also falls to the last branch because equals on a
                // constant returns false.
                String reason = "";
                try {
                    reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                } catch (BadParcelableException e) {
                    Log.e(TAG, TextHelper.startBuilder("getStringExtra faild: ")
                            .append(e.getLocalizedMessage()).toString());
                }
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    LogUtils.logInfo(TAG, "user press home as touch left button");
                    // 向状态机发送消息 11
                    PhoneConnStateMachine.getInstance().sendMessage(11);
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    LogUtils.logInfo(TAG, "user press recent apps as touch left button");
                    PhoneConnStateMachine.getInstance().sendMessage(11);
                } else {
                    LogUtils.logInfo(TAG, "other home action");
                }
            }
        }
    }

    /**
     * Builds the dialog on the first call with outside-touch cancel off, key events sent to
     * BackKeyListener and a full-screen window; later calls return the cached instance.
     */
    public final AlertDialog getDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new BackKeyListener());
            Window window = dialog.getWindow();
            // getWindow may return null, so the full-screen flag is only set when a window exists.
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            dialog = (AlertDialog) Optional.of(dialog).orElse(null);
            if (dialog == null) {
                Log.e(TAG, "build alert dialog failure");
            }
        }
        return dialog;
    }

    /**
     * 打开新的dialog
     *
     * @param newShowId  对话框显示编号
     * @param newDialogView  新的布局
     */
    public final void switchView(int newShowId, View newDialogView) {
        // With no view or no dialog there is nothing to display, so the activity finishes rather
        // than staying open behind nothing.
        if (newDialogView == null || dialog == null) {
            Log.e(TAG, "dialogView or mAlertDialog is null, cannot show");
            finish();
            return;
        }
        TextHelper.logDebugStringInt("switch view to ", newShowId, TAG);
        // setView is only applied when the dialog first builds its content on show, so the first
        // view uses it and every later view replaces the content with setContentView.
        if (isFirstDialog) {
            dialog.setView(newDialogView);
            isFirstDialog = false;
        } else {
            dialog.setContentView(newDialogView);
        }
        dialog.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        // Must be called before any content is set on the activity window, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 注册关闭系统对话框（home 键、最近任务）的广播
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiver = new SystemDialogReceiver();
        // Registered before the dialog appears so that home and recent-apps presses reach the
        // state machine while it is open.
        registerReceiver(receiver, filter);
        if (isFinishing() || isDestroyed()) {
            LogUtils.logInfo(TAG, "isFinishing() || isDestroyed()");
        }
        // Only stored here; the dialog is first built in onResume, which follows onCreate.
        intent = getIntent();
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // Dismissing before the activity goes away avoids a leaked window, and nulling the field
        // makes any later getDialog build a fresh dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        intent = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        LogUtils.logInfo(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Only stored here; the new extras take effect in the onResume that follows onNewIntent.
        this.intent = intent;
    }

    @Override
    public final void onResume() {
        int showReason;

        LogUtils.logInfo(TAG, "OnResume");
        super.onResume();
        // With no intent there is no id to read, so no dialog is shown.
        if (intent == null) {
            LogUtils.checkModuleLoggable(TAG);
            return;
        }
        // -1 is the default when the extra is missing, so an intent without DIALOG_SHOW_ID takes
        // the invalid branch below.
        showReason = intent.getIntExtra(DIALOG_SHOW_ID, -1);
        TextHelper.logDebugStringInt("showId is ", showReason, TAG);
        if (showReason == -1) {
            LogUtils.logInfo(TAG, "showId is invalid");
            return;
        } else if (showReason == 0) {
            LogUtils.logInfo(TAG, "notify cancel dialog");
            LogUtils.logInfo(TAG, "cancelDialog currentShowId:" + currentShowId);
            if (!isDestroyed() && !isFinishing()) {
                LogUtils.logInfo(TAG, "start finish connectAlertDialog");
                finish();
            }
            return;
        }

        if (intent != null) {
            String connectReason = intent.getStringExtra(CONNECT_REASON);
            // Id 2 with WAIT_PC_CONFIRM or CONNECTING, and id 7 with AUTH_PIN_INPUT_AGAIN, always
            // redraw; any other repeat of the shown id returns. Example: with showId 4, an extra
            // of 4 returns early, while with showId 2, an extra of 2 plus CONNECTING rebuilds the
            // view.
            if (showReason == 2 && ("WAIT_PC_CONFIRM".equals(connectReason)
                    || "CONNECTING".equals(connectReason))) {
                LogUtils.logInfo(TAG, "connecting view and wait pc confirm reason");
                showId = showReason;
            } else if (showReason == 7 && "AUTH_PIN_INPUT_AGAIN".equals(connectReason)) {
                LogUtils.logInfo(TAG, "pin input view and pin input err, input again");
                showId = showReason;
            } else if (showReason == showId) {
                Log.e(TAG, TextHelper.concatStringIntString("showId: ", showReason, " is unchanged."));
                Log.e(TAG, "showId: " + showReason + " is unchanged.");
                return;
            } else {
                showId = showReason;
            }
        } else {
            showId = showReason;
        }

        DialogUtils.fixFontScale(this);
        // 根据提示框类型进行实例化
        if (getDialog() == null) {
            return;
        }
        // The view is picked from showReason and the current orientation; createDialogView also
        // gets the intent and the dialog it will live in.
        dialogView = AppLogger.createDialogView(this, showReason, intent, dialog,
                getResources().getConfiguration().orientation);
        // A null view makes switchView finish the activity, and the check below then skips the
        // bubble step.
        switchView(showReason, dialogView);

        if (dialogView == null) {
            Log.e(TAG, "view is null");
            return;
        }

        // 弹出问题收集的泡泡
        String connReason = intent.getStringExtra(CONNECT_REASON);
        // Only id 3 can raise the feedback bubble.
        if (showReason == 3) {
            LogUtils.logInfo(TAG, "quick report bug, connect reason: " + connReason);
            // Defaults to 0, so a missing property never equals 3 and the bubble is not shown.
            int userType = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
            TextHelper.logDebugStringInt("userType: ", userType, "handoff-NorviRiaBugUtils");
            // 仅 usertype 为 3 且不是用户取消或超时类原因时弹出
            if (userType == 3 && (!"PEER_USER_CANCEL".equals(connReason))
                    && (!"WAIT_CONFIRM_TIMEOUT".equals(connReason))
                    && (!"AUTH_PIN_OVER_LIMIT".equals(connReason))
                    && (!"AUTH_PIN_TIME_OUT".equals(connReason))) {
                // The bubble is anchored to the dialog view and carries a FaultInfo with a fixed
                // fault code and the description string, plus one BUBBLE_POPUP action whose three
                // questions share the same yes/no options array.
                CollaborationManager manager = CollaborationManager.getInstance();
                BubbleAnchor anchor = new BubbleAnchor(dialogView);
                TriggerDispatcher reporter = manager.manager;
                String description = OneHopApplication.themeContext.getResources()
                        .getString(R.string.phone_pc_connect_fail_description);
                FaultInfo faultInfo = new FaultInfo("9001_1010#fault_product_34", description);
                ActionOption[] options = {new ActionOption(R.string.option_yes, ""),
                        new ActionOption(R.string.option_no, "")};
                QuestionItem[] questions = {new QuestionItem(R.string.phone_pc_connect_fail_question_1, options),
                        new QuestionItem(R.string.phone_pc_connect_fail_question_2, options),
                        new QuestionItem(R.string.phone_pc_connect_fail_question_3, options)};
                QRBAction action = new QRBAction(QRBAction.Type.BUBBLE_POPUP, R.string.phone_pc_bubble_text,
                        questions);
                ArrayList<QRBAction> actions = new ArrayList<>();
                actions.add(action);
                // Dispatched through the TriggerDispatcher held by the CollaborationManager
                // singleton, with a new ReportResultCallback to receive the result.
                reporter.dispatchTrigger(anchor, faultInfo, actions, new ReportResultCallback());
            }
        }

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logInfo(TAG, "onConfigurationChanged");
        new LanguagePlugin().activityInit(this);
        super.onConfigurationChanged(newConfig);
        DialogUtils.fixFontScale(this);
        // No view means onResume never built one, so there is nothing to rebuild for the new
        // configuration.
        if (dialogView == null) {
            Log.e(TAG, "onConfigurationChanged: mDialogView is null");
            return;
        }
        if (getDialog() == null) {
            return;
        }
        // Uses the stored showId together with the new orientation, so the same dialog type is
        // rebuilt in the rotated layout.
        View newDialogView = AppLogger.createDialogView(this,
                showId, intent, dialog, newConfig.orientation);
        // If the rebuild fails, the old view stays installed and visible.
        if (newDialogView == null) {
            Log.e(TAG, "Can't create new Dialog, keep the original dialog");
            return;
        }

        // 权限管理提示框正在显示时，在新布局中同样显示
        PermissionView permissionView =
                (PermissionView) dialogView.findViewById(R.id.permission_dialog);
        // The old view has to be searched before this assignment; after it, the lookups go to the
        // new layout.
        dialogView = newDialogView;
        // If the permission panel was on screen, the matching panel in the new layout is made
        // visible and its container is attached, so the prompt survives the change.
        if (permissionView != null && permissionView.isShown()) {
            LogUtils.logInfo(TAG, "The permission view is at the front of the screen.");
            permissionView = (PermissionView) dialogView.
                    findViewById(R.id.permission_dialog);
            permissionView.setVisibility(View.VISIBLE);
            permissionView.attachContainer();
        }
        // isFirstDialog is already false at this point, so this swaps the content through
        // setContentView.
        switchView(showId, dialogView);
    }
}
