/*
 * Shows one dialog at a time for content-sharing and cross-device events, chosen by the
 * "jumpActivity" string extra of the launching or re-delivered intent. onCreate and onNewIntent
 * pass that flag to a show method, which builds the dialog, stores it in currentDialog and shows
 * it. setupDialogListeners, or the end of onNewIntent, then finishes the activity once that dialog
 * is dismissed. The two authorization dialogs set isAuthor or isVideoRecordAuthor, which make
 * registerListener watch the Home and Recents keys and send -1 with authorSessionId to the PC
 * through HandoffConnMgr. First-share and conflict-checkbox state reach shared preferences through
 * messageHandler, and onPause, onStop and onDestroy undo the key watch, the dialog and the
 * notification callback.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.handoff2.TextHelper;
import app.handoff6.NotificationReceiverManager;
import app.handoff11.AppLogger;
import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;
import app.handoff15.DialogUtils;
import app.handoff15.AllowClickListener;
import app.handoff15.CheckedListener;
import app.handoff15.HandoffManager;
import app.handoff15.HomeWatcher;
import app.handoff15.KnowDialogListener;
import app.handoff15.NotchUtils;
import app.handoff15.ProhibitClickListener;
import app.handoff15.StandardDialogListener;
import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;

import huawei.android.widget.HwTextView;

import java.util.Optional;

import util.EmuiUtils;
import util.LogUtils;
import util.PairedDeviceStore;

public class DialogActivity extends Activity {
    /**
     * Name of the intent extra holding the flag string that onCreate and onNewIntent switch on.
     */
    private static final String DIALOG_ACTION_KEY = "jumpActivity";
    /**
     * The only flag that keeps the full-size window, and the only one whose dialog is rebuilt on a
     * configuration change.
     */
    private static final String SHOW_PRIVACY_PERMISSION_DIALOG = "showPrivacyPermissionDialog";
    private static final String TAG = "handoff-DialogActivity";
    /**
     * Last flag received; onConfigurationChanged reads it to decide whether the dialog must be
     * rebuilt.
     */
    public String currentFlag;
    /**
     * The single dialog on screen. Each show method overwrites it, and the lifecycle methods
     * dismiss or clear it; null means there is nothing to attach listeners to.
     */
    public AlertDialog currentDialog = null;
    /**
     * Installed into NotificationReceiverManager by onCreate. A guide request dismisses the
     * current dialog, and the dismiss listener attached to that dialog then finishes the activity.
     */
    public NotificationReceiverManager.GuideCallback finishCallback = new NotificationReceiverManager.GuideCallback() {
        @Override
        public final void onGuideRequested() {
            LogUtils.logInfo(DialogActivity.TAG, "finishActivity");
            if (DialogActivity.this.currentDialog != null) {
                DialogActivity.this.currentDialog.dismiss();
            }
        }
    };
    /**
     * Set by showInterConnAuthorDialog and showStartVideoAuthorDialog, read by registerListener,
     * and both cleared again in onPause.
     */
    public boolean isAuthor = false;
    public boolean isVideoRecordAuthor = false;
    /**
     * Follows the transfer-conflict checkbox through CheckedCallbackImpl; starts false.
     */
    public boolean conflictChecked = false;
    /**
     * Session of the pending PC authorization request, taken from the "showAuthor" extra, or 0
     * when that extra is absent; every response sent to the PC carries it.
     */
    public long authorSessionId = 0;
    /**
     * Runs on the thread that created the activity. Message 3 arrives 200 ms after the
     * first-image-share dialog is shown; message 4 arrives when the conflict dialog is confirmed
     * with its box checked.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // Only what values 3 and 4 do anything; any other message is logged and dropped.
            if (what != 3) {
                if (what != 4) {
                    LogUtils.logInfo(DialogActivity.TAG, "unKnow msg");
                    return;
                }
                boolean checked = DialogActivity.this.conflictChecked;
                LogUtils.checkModuleLoggable(DialogActivity.TAG);
                // The conflict preference is written only while isTransferScenariosConflict
                // returns false; once it returns true, a later confirm stores nothing.
                if (!HandoffManager.getInstance().isTransferScenariosConflict(DialogActivity.this)) {
                    HandoffManager.getInstance();
                    Context context = DialogActivity.this;
                    // Mode 0 is MODE_PRIVATE, and commit writes synchronously on this handler's
                    // thread.
                    SharedPreferences.Editor editor = context.getSharedPreferences("coffee_mate_preference", 0)
                            .edit();
                    editor.putBoolean("key_transfer_scenarios_conflict", true);
                    editor.commit();
                    return;
                }
                return;
            }
            // Message 3 sets key_first_image_share to false, but only while isFirstImageShare
            // still returns true; otherwise the preference is left alone.
            if (HandoffManager.getInstance().isFirstImageShare(DialogActivity.this)) {
                HandoffManager.getInstance();
                Context context = DialogActivity.this;
                SharedPreferences.Editor editor = context.getSharedPreferences("coffee_mate_preference", 0).edit();
                editor.putBoolean("key_first_image_share", false);
                editor.commit();
            }
        }
    };

    /**
     * Forwards the status and session id to the PC. Within this class, Home, Recents and dialog
     * cancel pass -1, and the authorization buttons pass the status their listeners supply.
     */
    public static void sendPcMessage(DialogActivity dialogActivity, int status, long sessionId) {
        LogUtils.logInfo(TAG, "sendPCMessage status : " + status);
        HandoffConnMgr.getInstance().sendPcAuthorResponse(status, sessionId);
    }

    /**
     * Registers the key watch only when an authorization flag is set; with both false nothing is
     * registered. Home and Recents each send -1 for authorSessionId (the same value the cancel
     * listener sends) and finish the activity. onPause stops the watch.
     */
    public final void registerListener(boolean isAuthor, boolean isVideoRecordAuthor) {
        LogUtils.logInfo(TAG, "registerListener : isAuthor : " + isAuthor + ",isVideoRecordAuthor : " + isVideoRecordAuthor);
        if (isAuthor || isVideoRecordAuthor) {
            HomeWatcher.getInstance().startWatch(this, new HomeWatcher.HomeKeyListener() {
                @Override
                public final void onHomeKeyPressed() {
                    LogUtils.logInfo(DialogActivity.TAG, "startWatch onHomePressed");
                    DialogActivity.sendPcMessage(DialogActivity.this, -1, DialogActivity.this.authorSessionId);
                    DialogActivity.this.finish();
                }

                @Override
                public final void onRecentAppsPressed() {
                    LogUtils.logInfo(DialogActivity.TAG, "startWatch onRecentPressed");
                    DialogActivity.sendPcMessage(DialogActivity.this, -1, DialogActivity.this.authorSessionId);
                    DialogActivity.this.finish();
                }
            });
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NotchUtils.applyDisplaySideMode(getWindow());
        setContentView(R.layout.activity_dialog);
        Intent intent = getIntent();
        // Without an intent or a non-empty flag, the method returns before any dialog is built or
        // any listener is attached.
        if (intent == null) {
            Log.w(TAG, "getIntent is null");
            return;
        }
        String strS = AppLogger.getIntentExtra(intent, DIALOG_ACTION_KEY);
        if (strS == null || "".equals(strS)) {
            Log.w(TAG, "flag is null");
            return;
        }
        LogUtils.logInfo(TAG, "flag is " + strS);
        Window window = getWindow();
        if (window == null) {
            Log.w(TAG, "onCreate : window is null");
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes == null) {
            Log.w(TAG, "onCreate: layoutParams is null");
            return;
        }
        // For every flag except the privacy one, the activity window is shrunk to 0 by 0, so only
        // the dialog's own window can be seen.
        if (!strS.equals(SHOW_PRIVACY_PERMISSION_DIALOG)) {
            attributes.width = 0;
            attributes.height = 0;
            attributes.alpha = 1.0f;
        }
        getWindow().setAttributes(attributes);
        // Cleared before dispatch, so only the show method chosen below can turn on the key watch.
        this.isAuthor = false;
        this.isVideoRecordAuthor = false;
        NotificationReceiverManager notificationReceiverManager = NotificationReceiverManager.getInstance();
        NotificationReceiverManager.GuideCallback guideCallback = this.finishCallback;
        LogUtils.checkModuleLoggable("NotificationReceivers");
        // Makes finishCallback the manager's single callback, replacing any earlier one; onDestroy
        // removes it again.
        notificationReceiverManager.callback = guideCallback;
        this.currentFlag = strS;
        // Runs before any dialog is inflated, so every dialog below is built after the font-scale
        // adjustment.
        DialogUtils.fixFontScale(this);
        // Each case leaves its dialog in currentDialog. The default case and a null dialog leave
        // the field null, and setupDialogListeners then finishes the activity at once.
        switch (strS) {
            case "showAILifeHintDialog":
                showAILifeHintDialog();
                break;
            case "showFirstImageShareDialog":
                showFirstImageShareDialog();
                break;
            case "showInterConnAuthorDialog":
                showInterConnAuthorDialog(intent);
                break;
            case "showAILifeDeleteDeviceDialog":
                showAILifeDeleteDeviceDialog();
                break;
            case "showOpenWifiDialog":
                {
                    // Differs from showWifiDialog only in passing 1 instead of 0. The returned
                    // dialog may be null, so it is shown only when present.
                    Dialog dialog = DialogUtils.showEnableWifiDialog(this, 1);
                    this.currentDialog = (AlertDialog) dialog;
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                }
            case "showPcDoNotSupportVideoRecord":
                showPcNotSupportVideoRecordDialog();
                break;
            case "showPrivacyPermissionDialog":
                showPermissionDialog();
                break;
            case "showStartVideoAuthorDialog":
                showStartVideoAuthorDialog();
                break;
            case "showTransferScenariosConflictDialog":
                showTransferConflictDialog();
                break;
            case "showVideoConnectFail":
                showVideoConnectFailDialog();
                break;
            case "showVideoConnectTimeout":
                showVideoConnectTimeoutDialog();
                break;
            case "showVideoProjectionFail":
                showVideoProjectionFailDialog();
                break;
            case "showWifiDialog":
                {
                    Dialog dialog = DialogUtils.showEnableWifiDialog(this, 0);
                    this.currentDialog = (AlertDialog) dialog;
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                }
            default:
                TextHelper.logDebugStrings("unknow flag", strS, TAG);
                break;
            // Reachable only from onCreate; onNewIntent has no case for this flag, clears
            // currentDialog and finishes instead.
            case "showHealthNotSupportDialog":
                {
                    LogUtils.logInfo(TAG, "showHealthNotSupportDialog");
                    Dialog dialog = DialogUtils.createInfoDialog(this,
                            getResources().getString(R.string.dialog_health_not_support),
                            getResources().getString(R.string.dialog_btn_gotit));
                    this.currentDialog = (AlertDialog) dialog;
                    dialog.show();
                    break;
                }
        }
        // Attaches finish-on-dismiss, the key watch and cancel reporting to the chosen dialog, or
        // finishes the activity when there is none.
        setupDialogListeners();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        String strS = AppLogger.getIntentExtra(intent, DIALOG_ACTION_KEY);
        if (strS == null || "".equals(strS)) {
            Log.w(TAG, "onNewIntent : flag is null");
            return;
        }
        TextHelper.logDebugStrings("onNewIntent: ", strS, TAG);
        this.currentFlag = strS;
        if (this.currentDialog != null) {
            // The old dismiss listener is removed first; otherwise dismissing the old dialog would
            // finish the activity that is about to show the new one.
            this.currentDialog.setOnDismissListener(null);
            this.currentDialog.dismiss();
        }
        switch (strS) {
            case "showOpenWifiDialog":
                {
                    Dialog dialog = DialogUtils.showEnableWifiDialog(this, 1);
                    this.currentDialog = (AlertDialog) dialog;
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                }
            case "showVideoConnectFail":
                showVideoConnectFailDialog();
                break;
            case "showPcDoNotSupportVideoRecord":
                showPcNotSupportVideoRecordDialog();
                break;
            case "showFirstImageShareDialog":
                showFirstImageShareDialog();
                break;
            case "showAILifeHintDialog":
                showAILifeHintDialog();
                break;
            case "showInterConnAuthorDialog":
                showInterConnAuthorDialog(intent);
                break;
            case "showAILifeDeleteDeviceDialog":
                showAILifeDeleteDeviceDialog();
                break;
            case "showStartVideoAuthorDialog":
                showStartVideoAuthorDialog();
                break;
            case "showVideoProjectionFail":
                showVideoProjectionFailDialog();
                break;
            // Only drops the reference, since the old dialog was already dismissed above; with
            // currentDialog null, the block below finishes the activity.
            case "dismissDialog":
                this.currentDialog = null;
                break;
            case "showTransferScenariosConflictDialog":
                showTransferConflictDialog();
                break;
            case "showVideoConnectTimeout":
                showVideoConnectTimeoutDialog();
                break;
            case "showPrivacyPermissionDialog":
                showPermissionDialog();
                break;
            case "showWifiDialog":
                {
                    Dialog dialog = DialogUtils.showEnableWifiDialog(this, 0);
                    this.currentDialog = (AlertDialog) dialog;
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                }
            // Unknown flags, showHealthNotSupportDialog included, clear the reference, so the
            // activity finishes.
            default:
                LogUtils.logInfo(TAG, "newIntentDialogEvent unknow flag");
                this.currentDialog = null;
                break;
        }
        // Unlike setupDialogListeners, this path attaches no cancel listener, so cancelling a
        // dialog shown from here sends nothing to the PC.
        if (this.currentDialog != null) {
            // Uses the authorization flags as they stand after the switch.
            registerListener(this.isAuthor, this.isVideoRecordAuthor);
            this.currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                    DialogActivity.this.finish();
                }
            });
        } else {
            LogUtils.logInfo(TAG, "onNewIntent : dialog is null");
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        LogUtils.logInfo(TAG, "onSaveInstanceState is run");
        // Drops the reference before state is saved; if onStop runs after this, it finds no dialog
        // to dismiss, so that dismissal cannot finish the activity.
        this.currentDialog = null;
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause is run ");
        // Stops the watch that registerListener started. Both flags are then cleared, so a later
        // registerListener call does nothing unless a show method sets them again.
        boolean z = this.isAuthor | this.isVideoRecordAuthor;
        LogUtils.logInfo(TAG, "unRegisterListener : isAuthor" + this.isAuthor + " ; isVideoRecordAuthor : " + this.isVideoRecordAuthor);
        if (z) {
            HomeWatcher.getInstance().stopWatch(this);
        }
        this.isAuthor = false;
        this.isVideoRecordAuthor = false;
        LogUtils.logInfo(TAG, "onPause false : false");
    }

    @Override
    public final void onStop() {
        super.onStop();
        LogUtils.logInfo(TAG, "onStop is run ");
        // Dismissing fires the dismiss listener, which finishes the activity, so the dialog does
        // not outlive the hidden screen.
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
    }

    @Override
    public final void onDestroy() {
        NotificationReceiverManager notificationReceiverManager = NotificationReceiverManager.getInstance();
        // Clears the shared callback only if it still belongs to this instance; a newer
        // DialogActivity that has already replaced it keeps its own.
        if (notificationReceiverManager.callback == this.finishCallback) {
            notificationReceiverManager.callback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        LogUtils.logInfo(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        DialogUtils.fixFontScale(this);
        // Only the privacy dialog is rebuilt for the new configuration. Its dismiss listener is
        // removed first so that the rebuild does not finish the activity, and setupDialogListeners
        // then attaches the listeners to the new dialog.
        if (this.currentFlag != null && this.currentFlag.equals(SHOW_PRIVACY_PERMISSION_DIALOG)
                && this.currentDialog != null) {
            this.currentDialog.setOnDismissListener(null);
            this.currentDialog.dismiss();
            showPermissionDialog();
            setupDialogListeners();
        }
    }

    public final void showPermissionDialog() {
        LogUtils.logInfo(TAG, "start showPermissionDialog");
        // Inflated with the base context rather than the activity, and the number 7 is passed as
        // the format argument of the description text.
        View viewInflate = LayoutInflater.from(getBaseContext()).inflate(R.layout.permission_view_in_share_screen, null);
        ((TextView) viewInflate.findViewById(R.id.permission_content_1)).setText(getResources().getString(R.string.subtitle_text_permission_description, 7));
        Button button = viewInflate.findViewById(R.id.permission_know_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewInflate);
        // The centered dialog from DialogUtils becomes currentDialog and is shown only if it is
        // non-null.
        final AlertDialog permissionDialog = (AlertDialog) DialogUtils.buildCenteredDialog(builder);
        this.currentDialog = permissionDialog;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LogUtils.logInfo(DialogActivity.TAG, "permissionDialog onClick");
                // Dismissing rather than cancelling means the cancel listener does not send -1;
                // the dismiss listener finishes the activity.
                permissionDialog.dismiss();
            }
        });
        if (this.currentDialog != null) {
            this.currentDialog.show();
        }
    }

    public final void showAILifeDeleteDeviceDialog() {
        LogUtils.logInfo(TAG, "showAILifeDeleteDeviceDialog");
        View viewInflate = LayoutInflater.from(this).inflate(R.layout.intelligent_delete_device, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewInflate);
        ((ImageView) viewInflate.findViewById(R.id.line)).setImageResource(R.drawable.ic_line);
        this.currentDialog = builder.create();
        // A touch outside does not close this dialog, so it ends through one of its buttons or the
        // back key.
        this.currentDialog.setCanceledOnTouchOutside(false);
        viewInflate.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LogUtils.logInfo(DialogActivity.TAG, "click nagative button");
                // Result code 111 with isDelete false is set before dismissing, so the result is
                // already in place when the dismiss listener finishes the activity.
                Intent intent = new Intent();
                intent.putExtra("isDelete", false);
                DialogActivity.this.setResult(111, intent);
                DialogActivity.this.currentDialog.dismiss();
            }
        });
        viewInflate.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LogUtils.logInfo(DialogActivity.TAG,
                        "delete button click SystemPropertiesConfig.isOnehopNewArchEnabled() : true");
                // Removes the pairing stored under HandoffIntelligentManager.brMac, then returns
                // result 111 with isDelete true.
                PairedDeviceStore.removePairedDevice(HandoffIntelligentManager.brMac);
                Intent intent = new Intent();
                intent.putExtra("isDelete", true);
                DialogActivity.this.setResult(111, intent);
                DialogActivity.this.currentDialog.dismiss();
            }
        });
        this.currentDialog.show();
    }

    public final void showAILifeHintDialog() {
        LogUtils.logInfo(TAG, "showAILifeHintDialog");
        // A missing device name becomes "", so the title still formats.
        String deviceName = Optional.ofNullable(PairedDeviceStore.getDeviceInfoField2(HandoffIntelligentManager.brMac)).orElse("");
        String title = getResources().getString(R.string.device_toolbar_title, deviceName);
        String hint = getResources().getString(R.string.device_not_connected_hint);
        String gotIt = getResources().getString(R.string.dialog_btn_gotit);
        AlertDialog.Builder builderCreateAlertBuilder = DialogUtils.createAlertBuilder(this);
        builderCreateAlertBuilder.setTitle(title);
        builderCreateAlertBuilder.setMessage(hint);
        builderCreateAlertBuilder.setPositiveButton(gotIt, new StandardDialogListener());
        this.currentDialog = (AlertDialog) DialogUtils.buildCenteredDialog(builderCreateAlertBuilder);
        this.currentDialog.show();
    }

    // Finishes the activity when the dialog goes away and reports a cancel to the PC.
    public final void setupDialogListeners() {
        // With no dialog the activity finishes at once, but registerListener below still runs with
        // the current flags.
        if (this.currentDialog != null) {
            this.currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                    DialogActivity.this.finish();
                }
            });
        } else {
            LogUtils.logInfo(TAG, "mDialog is null :finish");
            finish();
        }
        registerListener(this.isAuthor, this.isVideoRecordAuthor);
        if (this.currentDialog != null) {
            // Cancel (the back key, or a touch outside where the dialog allows it) sends -1 for
            // authorSessionId; a plain dismiss through a button sends nothing.
            this.currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isAuthor : ").append(DialogActivity.this.isAuthor).append(", isVideoRecordAuthor : "),
                            DialogActivity.this.isVideoRecordAuthor, DialogActivity.TAG);
                    DialogActivity.sendPcMessage(DialogActivity.this, -1, DialogActivity.this.authorSessionId);
                }
            });
        } else {
            Log.e(TAG, "onCreat mDialog is null");
        }
    }

    public final void showFirstImageShareDialog() {
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_first_transfer_message),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
        // Message 3 fires 200 ms later, while the dialog is up, and updates the first-image-share
        // preference.
        this.messageHandler.sendEmptyMessageDelayed(3, 200L);
    }

    public final void showInterConnAuthorDialog(Intent intent) {
        // Set before setupDialogListeners runs, so the Home/Recents watch is registered for this
        // dialog.
        this.isAuthor = true;
        // A missing "showAuthor" extra gives session 0.
        this.authorSessionId = AppLogger.getLongExtra(intent, "showAuthor", 0L);
        View viewInflate = LayoutInflater.from(this).inflate(R.layout.dialog_inter_conn_author, null);
        String string = getResources().getString(R.string.dialog_author_content_new, HandoffManager.getInstance().getRemotePairedDevicesName(this));
        ((HwTextView) viewInflate.findViewById(R.id.inter_conn_author_title)).setText(string);
        String prohibitText = getResources().getString(R.string.dialog_inter_conn_author_prohibit);
        String allowText = getResources().getString(R.string.dialog_inter_conn_author_allow);
        DialogUtils.ActionCallback actionCallback = new InterConnAuthorCallback();
        // getIdentifier returns 0 when the named theme is absent, and AlertDialog.Builder given 0
        // uses the context's default alert-dialog theme.
        int identifier = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, identifier);
        builder.setView(viewInflate);
        // Both buttons report through InterConnAuthorCallback, which sends the status supplied by
        // the clicked listener, together with authorSessionId, to the PC.
        builder.setNegativeButton(prohibitText, new ProhibitClickListener(actionCallback));
        builder.setPositiveButton(allowText, new AllowClickListener(actionCallback));
        Dialog dialog = DialogUtils.buildCenteredDialog(builder);
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }

    public final void showPcNotSupportVideoRecordDialog() {
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_pc_not_support_video_record),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }

    public final void showStartVideoAuthorDialog() {
        // The flag turns on the key watch; the dialog itself is a plain info dialog built by
        // DialogUtils.
        this.isVideoRecordAuthor = true;
        LogUtils.logInfo(TAG, TextHelper.startBuilder("SHOW_INTER_CONN_AUTHOR_DIALOG  isVideoRecordAuthor : ").append(this.isVideoRecordAuthor).toString());
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_inter_conn_author_msg),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }

    /**
     * Answer of the inter-connection authorization dialog (its prohibit and allow buttons).
     */
    public final class InterConnAuthorCallback implements DialogUtils.ActionCallback {
        /**
         * The status is forwarded unchanged, paired with the session read when the dialog was
         * built.
         */
        public final void onResponse(int status) {
            TextHelper.logDebugStringInt("interConnAuthorDialogMath status :", status, DialogActivity.TAG);
            DialogActivity.sendPcMessage(DialogActivity.this, status, DialogActivity.this.authorSessionId);
        }
    }

    /**
     * Checkbox of the transfer-conflict dialog: conflictChecked follows it.
     */
    public final class CheckedCallbackImpl implements DialogUtils.CheckedCallback {
        public final void onChecked(boolean checked) {
            DialogActivity.this.conflictChecked = checked;
        }
    }

    /**
     * Confirm of the transfer-conflict dialog: posts message 4 only while the checkbox is checked.
     */
    public final class ConfirmCallbackImpl implements DialogUtils.ConfirmCallback {
        public final void onConfirm() {
            LogUtils.logInfo(DialogActivity.TAG, "positiveListener is click");
            // An unchecked confirm posts nothing, so no preference is written.
            if (DialogActivity.this.conflictChecked) {
                DialogActivity.this.messageHandler.sendEmptyMessage(4);
            }
        }
    }

    public final void showTransferConflictDialog() {
        LogUtils.logInfo(TAG, "SHOW_TRANSFER_SCENARIOS_CONFLICT_DIALOG");
        // The title string depends on whether the device brand is customized.
        String title = EmuiUtils.isBrandCustomized() ? getResources().getString(R.string.huawei_share_title_sp) : getResources().getString(R.string.huawei_share_title);
        // The numbers 1 and 2 fill the format slots of the two message strings.
        String msg1 = getResources().getString(R.string.dialog_conflict_scenario_msg1, 1);
        String msg2 = getResources().getString(R.string.dialog_conflict_scenario_msg2, 2);
        String checkboxText = getResources().getString(R.string.dialog_msg_checkbox);
        String buttonText = getResources().getString(R.string.dialog_btn_gotit);
        DialogUtils.CheckedCallback checkedCallback = new CheckedCallbackImpl();
        DialogUtils.ConfirmCallback confirmCallback = new ConfirmCallbackImpl();
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setTitle(title);
        Dialog dialog = null;
        View dialogView = inflater.inflate(R.layout.dialog_transfer_conflict, null);
        // If inflation yields null, dialog stays null, nothing is shown, and the caller then
        // finishes the activity because currentDialog is null.
        if (dialogView == null) {
            Log.e("Handoff-DialogUtils", "dialogView is null");
        } else {
            TextView msg1View = dialogView.findViewById(R.id.tv_msg1);
            TextView msg2View = dialogView.findViewById(R.id.tv_msg2);
            msg1View.setText(msg1);
            msg2View.setText(msg2);
            CompoundButton checkBox = dialogView.findViewById(R.id.checkbox);
            ((TextView) dialogView.findViewById(R.id.checkbox_tv)).setText(checkboxText);
            builder.setView(dialogView);
            // Each checkbox change updates conflictChecked, which ConfirmCallbackImpl reads when
            // the button is pressed.
            checkBox.setOnCheckedChangeListener(new CheckedListener(checkedCallback));
            // The single positive button runs ConfirmCallbackImpl through KnowDialogListener.
            builder.setPositiveButton(buttonText, new KnowDialogListener(confirmCallback));
            dialog = DialogUtils.buildCenteredDialog(builder);
        }
        this.currentDialog = (AlertDialog) dialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * This and the next two show methods differ only in their message string: each builds an info
     * dialog with a got-it button, stores it and shows it.
     */
    public final void showVideoConnectFailDialog() {
        LogUtils.logInfo(TAG, "showVideoConnectFail");
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_title_connect_fail),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }

    public final void showVideoConnectTimeoutDialog() {
        LogUtils.logInfo(TAG, "showVideoConnectTimeout");
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_title_connect_timeout),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }

    /**
     * Shown for showVideoProjectionFail from both onCreate and onNewIntent; the dismiss listener
     * attached by the caller finishes the activity.
     */
    public final void showVideoProjectionFailDialog() {
        LogUtils.logInfo(TAG, "showVideoProjectionFail");
        Dialog dialog = DialogUtils.createInfoDialog(this, getResources().getString(R.string.dialog_title_projection_fail),
                getResources().getString(R.string.dialog_btn_gotit));
        this.currentDialog = (AlertDialog) dialog;
        dialog.show();
    }
}
