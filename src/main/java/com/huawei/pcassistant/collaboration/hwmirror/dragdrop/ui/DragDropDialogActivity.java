/*
 * Hosts a transparent activity that shows one drag-and-drop dialog, chosen by the "jumpActivity"
 * string extra, and finishes itself when that dialog is dismissed. onCreate makes the activity
 * window invisible and hands its screen-off callback to NotificationReceiverManager. For the wait,
 * basic-mode waiting and file-transfer cases it also publishes this activity to shared drag-drop
 * managers so that other threads can reach it. onNewIntent swaps in a new dialog unless the same
 * waiting or transfer flag arrives again. onStop dismisses the dialog and, driven by flags set
 * when it was shown, cancels a pending drag or aborts a cast-mode or basic-mode transfer. Transfer
 * progress reaches the dialog through RefreshProgressListener, which posts to progressHandler, and
 * the handler updates the bar and the percentage text.
 */
package com.huawei.pcassistant.collaboration.hwmirror.dragdrop.ui;

import app.device.HandoffUtils;
import app.handoff15.DialogUtils;
import app.handoff15.TransferCancelListener;
import handoff.dragdrop.BasicModeDragDropMgr;
import handoff.dragdrop.DragDropBasicBusiness;
import handoff.dragdrop.DragDropCastMode;
import handoff.dragdrop.DragDropDialogManager;
import handoff.dragdrop.DragDropService;
import app.handoff16.DroppableHandler;
import app.handoff.message.SingleIntMessage;
import app.metrics.DragDropReportManager;
import app.handoff6.NotificationReceiverManager;
import handoff4.PadCommonUtils;
import dragdrop.transfer.DragFileManager;
import dragdrop.transfer.ScreenOffCancelTask;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import util.LogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.io.File;
import java.util.Locale;

/**
 * 显示拖放相关弹窗界面
 */

public class DragDropDialogActivity extends Activity {
    /**
     * Tag for this activity's own log lines; the cancellation code in onStop logs under the tags
     * of the business classes whose steps it repeats.
     */
    private static final String TAG = "HANDoff-DragDropDialogActivity";

    /**
     * Dialog currently on screen. Each onCreate or onNewIntent branch sets it, and onStop,
     * screen-off and configuration changes dismiss it. Every dismissal finishes the activity
     * through the listener attached after each switch.
     */
    public AlertDialog dialog = null;

    /**
     * Flag of the dialog now shown; onNewIntent compares it with a new flag to ignore a repeated
     * waiting or transfer request.
     */
    public String jumpFlag = null;

    /**
     * Set only by the "showWaitDialog" branch; onStop then clears DragFileManager.transferring and
     * starts ScreenOffCancelTask.
     */
    public boolean isWaitDialog = false; // onStop中，等待弹窗未结束时需要取消拖放

    /**
     * Set only by the "showBasicModeWaitingDialog" branch.
     */
    public boolean isBasicModeWaiting = false; // onStop中，基础模式文件传输未完成时流程中止处理
    /**
     * Set only when the transfer branch finds the transfer still running.
     */
    public boolean isFileTransfering = false; // onStop中，文件传输未完成时流程中止处理
    /**
     * Set by onConfigurationChanged and read only inside onStop's transfer-cancel path, which
     * requests the drag-fail dialog once and then clears it.
     */
    public boolean configChanged = false; // 拖放失败弹窗展示标识，true:只展示一次

    /**
     * Registered with the NotificationReceiverManager singleton in onCreate; onDestroy removes it
     * only while it is still this instance's callback.
     */
    public NotificationReceiverManager.GuideCallback screenOffListener =
            new NotificationReceiverManager.GuideCallback() {
                @Override
                public final void onGuideRequested() {
                    // Null before any dialog is created; dismissing fires the dismiss listener,
                    // which finishes the activity.
                    if (dialog != null) {
                        LogUtils.logInfo(TAG, "screen off, dismiss dialog！");
                        dialog.dismiss();
                    }
                }
            };

    /**
     * Shows the dialog and catches BadTokenException, which the window manager throws when the
     * window token is no longer valid; a null dialog is ignored.
     */
    public final void showDialogSafely(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "dialog display exception");
            }
        }
    }

    /**
     * Builds a one-button info dialog with the restricted-files message and shows it as an overlay
     * window.
     */
    public final void showRestrictedFilesDialog() {
        String content = getResources().getString(R.string.dialog_drag_restricted_files);
        String gotTitle = getResources().getString(R.string.dialog_btn_gotit);

        dialog = (AlertDialog) DialogUtils.createInfoDialog(this, content, gotTitle);
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            // The overlay window type draws the dialog above other applications, independent of
            // this activity's invisible window.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            showDialogSafely(dialog);
        }
    }

    /**
     * Dismisses the dialog, which finishes the activity, and sets configChanged; finish() does not
     * run onStop synchronously, so onStop still sees the flag.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        StringBuilder builder = new StringBuilder();
        builder.append("onConfigurationChanged ").append(newConfig.toString());
        LogUtils.logInfo(TAG, builder.toString());
        if (dialog != null) {
            dialog.dismiss();
        }
        configChanged = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_drag_drop_dialog);

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "getIntent is null");
            return;
        }
        // The flag selects the dialog; a missing or empty flag stops setup before the window is
        // made transparent.
        String flag = CollaborationUtils.readStringExtra(intent, "jumpActivity");
        if (flag == null || "".equals(flag)) {
            Log.e(TAG, "flag is null");
            return;
        }
        LogUtils.logInfo(TAG, "onCreate flag is " + flag);
        Window win = getWindow();
        if (win == null) {
            Log.e(TAG, "onCreate : window is null");
            return;
        }
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        if (layoutParams == null) {
            Log.e(TAG, "onCreate: layoutParams is null");
            return;
        }
        // Alpha 0 hides the activity's own window so that only the overlay dialog is visible.
        layoutParams.alpha = 0.0f;
        getWindow().setAttributes(layoutParams);

        // Flags are cleared so that onStop acts only on the dialog this creation shows.
        isWaitDialog = false;
        isBasicModeWaiting = false;
        isFileTransfering = false;
        NotificationReceiverManager receiverManager = NotificationReceiverManager.getInstance();
        LogUtils.checkModuleLoggable("NotificationReceivers");
        // The singleton holds a single callback, so this replaces any callback set earlier.
        receiverManager.callback = screenOffListener;
        jumpFlag = flag;
        switch (flag) {
            case "showRestrictedFilesDialog":
                showRestrictedFilesDialog();
                break;
            case "showPadNoSpaceDialog":
                // The free-space text fills the message placeholder; an empty extra leaves dialog
                // null, and the activity finishes at the end of onCreate.
                String freeSpace = CollaborationUtils.readStringExtra(intent, "showPadNoSpaceDialog");
                if (!TextUtils.isEmpty(freeSpace)) {
                    String content = getResources().getString(R.string.dialog_drag_pad_nospace, freeSpace);
                    String gotTitle = getResources().getString(R.string.dialog_btn_gotit);

                    dialog = (AlertDialog) DialogUtils.createInfoDialog(this, content, gotTitle);
                    if (dialog.getWindow() != null) {
                        Window window = dialog.getWindow();
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        showDialogSafely(dialog);
                    }
                }
                break;
            case "showDragFailDialog":
                String content = getResources().getString(R.string.dialog_drag_fail);
                String gotTitle = getResources().getString(R.string.dialog_btn_gotit);

                dialog = (AlertDialog) DialogUtils.createInfoDialog(this, content, gotTitle);
                if (dialog.getWindow() != null) {
                    Window window = dialog.getWindow();
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    showDialogSafely(dialog);
                }
                break;
            case "showWaitDialog":
                // Set before the dialog is created so that onStop knows a drag is pending.
                isWaitDialog = true;
                dialog = (AlertDialog) DialogUtils.createWaitingDialog(this);
                if (dialog != null) {
                    // The activity is published under DragFileManager.lock and waiters are woken
                    // before the dialog is shown. Any thread blocked on that lock sees a non-null
                    // activity once it resumes.
                    synchronized (DragFileManager.lock) {
                        DragFileManager.dragDialogActivity = this;
                        DragFileManager.lock.notifyAll();
                    }
                    dialog.show();
                }
                break;
            case "showPhoneNoSpaceDialog":
                // Same as the pad case, but with the phone message and the
                // "showPhoneNoSpaceDialog" extra.
                String freeSpace1 = CollaborationUtils.readStringExtra(intent, "showPhoneNoSpaceDialog");
                if (!TextUtils.isEmpty(freeSpace1)) {
                    String content1 = getResources().getString(R.string.dialog_drag_phone_nospace, freeSpace1);
                    String gotTitle1 = getResources().getString(R.string.dialog_btn_gotit);

                    dialog = (AlertDialog) DialogUtils.createInfoDialog(this, content1, gotTitle1);
                    if (dialog.getWindow() != null) {
                        Window window = dialog.getWindow();
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        showDialogSafely(dialog);
                    }
                }
                break;
            case "showFileTransferingDialog":
                // An already finished transfer leaves dialog null and isFileTransfering false, so
                // the activity finishes and onStop cancels nothing.
                if (DragDropService.Holder.instance.isFileTransferFinished()) {
                    LogUtils.logInfo(TAG, "file transfer is finished");
                    break;
                }
                isFileTransfering = true;
                // Stays 0 when the extra is missing or cannot be read.
                long fileCount = 0L;
                if (TextUtils.isEmpty("showFileTransferingDialog")) {
                    Log.e("HANDoff-IntentUtils", "getLongExtra, intent is null.");
                } else {
                    try {
                        fileCount = intent.getLongExtra("showFileTransferingDialog", 0L);
                    } catch (Exception e) {
                        Log.e("HANDoff-IntentUtils", "getLongExtra has exception, name is:showFileTransferingDialog");
                    }
                }
                // Inflated with no parent; the builder's setView attaches it as the dialog
                // content.
                View view = LayoutInflater.from(this).inflate(R.layout.drag_progress, null);

                // Resolves a theme by name at runtime; when it is absent the id is 0 and the
                // builder falls back to the context's default alert dialog theme.
                int systemTheme = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert",
                        null, null);
                TextView prompt = view.findViewById(R.id.drag_progress_title);
                // The long is narrowed to an int; for example 3L gives 3, which picks the plural
                // form and fills the count placeholder.
                int count = Long.valueOf(fileCount).intValue();
                Resources res = getResources();
                String saveFileTitle = res.getQuantityString(R.plurals.dialog_drag_transfering, count, count);
                String textTitle = String.format(Locale.ENGLISH, saveFileTitle.toString(), count);
                LogUtils.logInfo("Handoff-DialogUtils", "startFileTransferingDialog text is:" + textTitle);
                prompt.setText(textTitle);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, systemTheme);
                builder.setView(view);

                String cancelBtn = getResources().getString(R.string.dialog_btn_cancel);
                // The cancel button is handled by TransferCancelListener, not by this activity.
                builder.setPositiveButton(cancelBtn, new TransferCancelListener());

                AlertDialog transferDialog = builder.create();
                // Touches outside the dialog do not close it, so only the button or code paths end
                // the transfer dialog.
                transferDialog.setCanceledOnTouchOutside(false);
                if (transferDialog.getWindow() != null) {
                    DragDropService service = DragDropService.Holder.instance;
                    // Checked again after the dialog is built. If the transfer has ended by now,
                    // nothing is shown and the activity finishes because dialog is still null.
                    if (!service.isFileTransferFinished()) {
                        dialog = transferDialog;
                        Window window = transferDialog.getWindow();
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

                        // Cast mode takes precedence; the basic business gets the listener only
                        // when castBusiness is null.
                        RefreshProgressListener listener = new RefreshProgressListener();
                        DragDropCastMode castMode = service.castBusiness;
                        if (castMode != null) {
                            DragDropDialogManager castManager = castMode.mDragDropDialogMgr;
                            if (castManager != null) {
                                castManager.attachProgressListener(listener);
                            }
                            LogUtils.logInfo("handoff-DragDropService", "cast mode setRefresh");
                        } else {
                            DragDropBasicBusiness basicMode = service.basicBusiness;
                            if (basicMode != null) {
                                DragDropDialogManager basicManager = basicMode.mDragDropDialogMgr;
                                if (basicManager != null) {
                                    basicManager.attachProgressListener(listener);
                                }
                                LogUtils.logInfo("handoff-DragDropService", "basic mode setRefresh");
                            }
                        }

                        // The activity is published under DragDropDialogManager.LOCK with the same
                        // cast-over-basic precedence, so other threads reading dragDropActivity
                        // under that lock see this instance.
                        DragDropCastMode currentCastMode = service.castBusiness;
                        if (currentCastMode != null) {
                            DragDropDialogManager castManager = currentCastMode.mDragDropDialogMgr;
                            if (castManager != null) {
                                synchronized (DragDropDialogManager.LOCK) {
                                    castManager.dragDropActivity = this;
                                }
                            }
                            LogUtils.logInfo("handoff-DragDropService", "cast mode setFileTransferingDialogActivity");
                        } else {
                            DragDropBasicBusiness basicMode = service.basicBusiness;
                            if (basicMode != null) {
                                DragDropDialogManager basicManager = basicMode.mDragDropDialogMgr;
                                if (basicManager != null) {
                                    synchronized (DragDropDialogManager.LOCK) {
                                        basicManager.dragDropActivity = this;
                                    }
                                }
                                LogUtils.logInfo("handoff-DragDropService",
                                        "basic mode setFileTransferingDialogActivity");
                            }
                        }
                        // Shown only after the listener and the activity are registered, so
                        // progress updates find a target.
                        dialog.show();
                    }
                }
                break;
            case "showBasicModeWaitingDialog":
                // Marks a basic-mode wait so that onStop aborts the session if the dialog goes
                // away early.
                isBasicModeWaiting = true;
                dialog = (AlertDialog) DialogUtils.createWaitingDialog(this);
                if (dialog != null) {
                    // Only the basic business receives this activity here; cast mode is not
                    // consulted.
                    DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
                    if (business != null) {
                        DragDropDialogManager manager = business.mDragDropDialogMgr;
                        if (manager != null) {
                            synchronized (DragDropDialogManager.LOCK) {
                                manager.dragDropActivity = this;
                            }
                        }
                    }
                    dialog.show();
                }
                break;
            default:
                break;
        }
        // Dismissing the dialog ends the activity; with no dialog it finishes immediately.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtils.logInfo(TAG, "dialog onDismiss, finish activity.");
                    finish();
                }
            });
        } else {
            LogUtils.logInfo(TAG, "dialog is null :finish");
            this.finish();
        }
    }

    /**
     * Handles a flag delivered to the running activity. A repeated basic-waiting or transfer flag
     * is ignored so the running dialog stays. Any other flag replaces the dialog; only
     * restricted-files, drag-fail and dismissDialog produce a new one.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        String flag = CollaborationUtils.readStringExtra(intent, "jumpActivity");
        if (flag == null || "".equals(flag)) {
            Log.e(TAG, "onNewIntent : flag is null");
            return;
        }
        // Comparison with jumpFlag keeps a second transfer or waiting request from tearing down
        // the progress dialog already showing.
        if (jumpFlag != null && jumpFlag.equals(flag)
                && ("showBasicModeWaitingDialog".equals(flag) || "showFileTransferingDialog".equals(flag))) {
            LogUtils.logInfo(TAG, "onNewIntent exist. flag = " + flag);
            return;
        }
        LogUtils.logInfo(TAG, "onNewIntent: " + flag);
        if (dialog != null) {
            // The listener is removed first so that dismissing the old dialog does not finish the
            // activity.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        // Clearing the flags means onStop will not cancel the wait or transfer that the replaced
        // dialog belonged to.
        isWaitDialog = false;
        isBasicModeWaiting = false;
        isFileTransfering = false;
        jumpFlag = flag;

        switch (flag) {
            case "showRestrictedFilesDialog":
                showRestrictedFilesDialog();
                break;
            case "showDragFailDialog":
                String content = getResources().getString(R.string.dialog_drag_fail);
                String gotTitle = getResources().getString(R.string.dialog_btn_gotit);

                dialog = (AlertDialog) DialogUtils.createInfoDialog(this, content, gotTitle);
                if (dialog.getWindow() != null) {
                    Window window = dialog.getWindow();
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    showDialogSafely(dialog);
                }
                break;
            case "dismissDialog":
                // The old dialog is already dismissed; leaving dialog null makes the activity
                // finish below.
                dialog = null;
                break;
            default:
                // Flags handled only in onCreate, such as the no-space, wait and transfer dialogs,
                // end up here, and the activity finishes without a dialog.
                LogUtils.logInfo(TAG, "unknown flag");
                break;
        }
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtils.logInfo(TAG, "dialog onDismiss, finish activity..");
                    finish();
                }
            });
        } else {
            LogUtils.logInfo(TAG, "onNewIntent : dialog is null");
            this.finish();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause is run ");
    }

    @Override
    public final void onDestroy() {
        NotificationReceiverManager receiverManager = NotificationReceiverManager.getInstance();
        // The identity check keeps a callback registered by another instance in place.
        if (receiverManager.callback == screenOffListener) {
            receiverManager.callback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        LogUtils.logInfo(TAG, "onStop is run ");
        // Setting the dialog to null also makes progressHandler drop further progress messages.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (isWaitDialog) {
            // Clears the transferring flag and runs ScreenOffCancelTask on a new thread, off the
            // main thread.
            DragFileManager.transferring = false;
            new Thread(new ScreenOffCancelTask()).start();
            isWaitDialog = false;
        }
        // A basic-mode wait is aborted unless the transfer has finished, no dialog manager exists,
        // or the screen is locked or off; the locked case is left for screen-off handling, as the
        // log says.
        if (isBasicModeWaiting) {
            DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
            if (business != null) {
                LogUtils.logInfo("handoff-DragDropBasicModeBusiness", "cancelBasicModeTransfer...");
                if (business.mTransferFinished) {
                    LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                            "File Transfer Finished, cancelBasicModeTransfer");
                } else if (business.mDragDropDialogMgr == null) {
                    Log.e("handoff-DragDropBasicModeBusiness",
                            "cancelBasicModeTransfer, mDragDropDialogMgr is null");
                } else if (PadCommonUtils.isScreenLockedOrOff(business.mContext)) {
                    LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                            "device locked, leave it alone till handleScreenOff.");
                } else {
                    // An idle session is reported as "mis-operation" before the abort and the
                    // session release.
                    if (business.mIdle) {
                        DragDropReportManager.getInstance()
                                .reportDragDropData(business.createFileStatusInfo(business.mIsDragToPc, "mis-operation"));
                    }
                    business.onDragAbort();
                    business.releaseSession();
                }
            }
            isBasicModeWaiting = false;
        }
        // The transfer is cancelled in cast mode when a cast business exists, otherwise in basic
        // mode, with the same guards as above.
        if (isFileTransfering) {
            DragDropService service = DragDropService.Holder.instance;
            DragDropCastMode castMode = service.castBusiness;
            if (castMode != null) {
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "cancelFileTransport...");
                if (castMode.fileTransferFinished) {
                    LogUtils.logInfo("handoff-DragDropCastModeBusiness",
                            "File Transfer Finished, cancelFileTransport");
                } else if (castMode.mDragDropDialogMgr == null) {
                    Log.e("handoff-DragDropCastModeBusiness", "cancelFileTransport, mDragDropDialogMgr is null");
                } else if (PadCommonUtils.isScreenLockedOrOff(castMode.mAppContext)) {
                    LogUtils.logInfo("handoff-DragDropCastModeBusiness",
                            "device locked, leave alone till handleScreenOff.");
                } else {
                    // Marked finished first, so later checks of fileTransferFinished treat this
                    // transfer as over.
                    castMode.fileTransferFinished = true;
                    DragDropDialogManager manager = castMode.mDragDropDialogMgr;
                    // If no file had started moving, the drag-fail dialog is requested through the
                    // manager's context.
                    if (!manager.transferStarted) {
                        HandoffUtils.getInstance().startPadDialog(manager.context, "showDragFailDialog");
                    }
                    // The payload flags whether this side is the drop target; for example, on the
                    // source side it is "test#Drop#0". It is sent with type 6 on a new SendThread.
                    boolean isDropTarget = !castMode.mIsModeSource;
                    String dropInfo = "test#Drop#" + (isDropTarget ? "1" : "0");
                    castMode.new SendThread((short) 6, TextHelper.toBytes(dropInfo)).start();
                    if (castMode.mIsModeSource) {
                        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "sendCancelToApp");
                        // Index 0 means no file is in progress, so no cancel message goes to the
                        // app.
                        if (castMode.currentIndex == 0L) {
                            LogUtils.logInfo("handoff-DragDropCastModeBusiness", "no need send cancel to app");
                        } else {
                            // For example, index 2 of 5 files gives "windowscast cancel 2/5",
                            // since Android's File.separator is "/".
                            String cancelInfo = "windowscast cancel " + castMode.currentIndex + File.separator
                                    + castMode.fileTotalNum;
                            Handler handler = castMode.uiHandler;
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(
                                        OnehopSdkServiceMessage.MESSAGE_SEND_CANCEL_TO_APP.getMsgCode(), cancelInfo));
                            }
                            // Reset after sending, so a later cancel sends nothing until the index
                            // changes again.
                            castMode.currentIndex = 0L;
                        }
                    }
                    // A transfer that never started is also reported to the UI handler as a drag
                    // exception with "send file failure".
                    if (!castMode.mDragDropDialogMgr.transferStarted) {
                        int msgCode = OnehopSdkServiceMessage.MESSAGE_SEND_DRAG_EXCEPTION.getMsgCode();
                        Handler handler = castMode.uiHandler;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(msgCode, "send file failure"));
                        }
                    }
                    // Transfer state is cleared, event 7 is sent to DroppableHandler, and the cast
                    // business resets its own state.
                    castMode.mDragDropDialogMgr.transferStarted = false;
                    DroppableHandler.getInstance().sendEvent(7);
                    castMode.stateReset();
                }
                LogUtils.logInfo("handoff-DragDropService", "cast mode cancelFileTransport");
            } else {
                DragDropBasicBusiness business = service.basicBusiness;
                if (business != null) {
                    LogUtils.logInfo("handoff-DragDropBasicModeBusiness", "cancelFileTransport...");
                    if (business.mTransferFinished) {
                        LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                                "File Transfer Finished, cancelFileTransport");
                    } else if (business.mDragDropDialogMgr == null) {
                        Log.e("handoff-DragDropBasicModeBusiness",
                                "cancelFileTransport, mDragDropDialogMgr is null");
                    } else if (PadCommonUtils.isScreenLockedOrOff(business.mContext)) {
                        LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                                "device locked, leave alone till handleScreenOff.");
                    } else {
                        // Marked finished first, as in cast mode, so later checks treat this
                        // transfer as done.
                        business.mTransferFinished = true;
                        DragDropDialogManager manager = business.mDragDropDialogMgr;
                        if (!manager.transferStarted) {
                            HandoffUtils.getInstance().startPadDialog(manager.context, "showDragFailDialog");
                        }
                        // A started transfer is stopped: toward the PC by sending a
                        // SingleIntMessage with value 0, otherwise by stopping the transfer
                        // service. It is then reported as "user-cancel".
                        if (business.mDragDropDialogMgr.transferStarted) {
                            if (!business.mIsDragToPc) {
                                business.stopTransferService();
                            } else {
                                SingleIntMessage cancelMessage = new SingleIntMessage();
                                cancelMessage.value = 0;
                                BasicModeDragDropMgr.getInstance().sendParcelableModel(cancelMessage);
                            }
                            DragDropReportManager.getInstance()
                                    .reportDragDropData(business.createFileStatusInfo(business.mIsDragToPc, "user-cancel"));
                        }
                        business.mDragDropDialogMgr.transferStarted = false;
                        // Checked separately from the started case, so one cancellation can send
                        // both a "user-cancel" and a "mis-operation" report.
                        if (business.mIdle) {
                            DragDropReportManager.getInstance()
                                    .reportDragDropData(business.createFileStatusInfo(business.mIsDragToPc, "mis-operation"));
                        }
                        business.onDragAbort();
                        business.releaseSession();
                    }
                    LogUtils.logInfo("handoff-DragDropService", "basic mode cancelFileTransport");
                }
            }
            isFileTransfering = false;
            // After a configuration change, the drag-fail dialog is requested with this activity
            // as context, and the flag is cleared so the request happens once.
            if (configChanged) {
                HandoffUtils.getInstance().startPadDialog(DragDropDialogActivity.this, "showDragFailDialog");
                configChanged = false;
            }
        }
    }

    /**
     * The handler is created without a Looper while the activity is constructed, so it runs on the
     * main thread. It handles only what == 1 and parses obj via toString, so an Integer 42 sets
     * the bar to 42 and the text to "42%".
     */
    public Handler progressHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        int progress = Integer.parseInt((msg.obj).toString());
                        LogUtils.checkModuleLoggable("HANDoff-DragDropDialogActivity");
                        // The dialog may have been cleared by onStop between posting and handling,
                        // so a late message is dropped.
                        if (dialog == null) {
                            String internalMsg = "refresh progress fail, dialog is null";
                            Log.e(TAG, internalMsg);
                            return;
                        }
                        // Only the transfer dialog's layout has these views; for other dialogs the
                        // lookups return null and are skipped.
                        ProgressBar progressBar = dialog.findViewById(R.id.transfering_progressbar);
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                        TextView progressResultText = dialog.findViewById(R.id.drag_progress_result);
                        if (progressResultText != null) {
                            progressResultText.setText(progress + "%");
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric obj is only logged, and the view is left unchanged.
                        String message =
                                "MESSAGE_REFRESH_PROGRESS number format exception, " + msg.obj.toString() + " can't to be number.";
                        Log.e(TAG, message);
                    }
                    break;
                default:
                    LogUtils.logInfo(TAG, "unKnow msg");
                    break;
            }
        }
    };

    /**
     * Inner class tied to this activity, registered with the active DragDropDialogManager in the
     * transfer branch of onCreate.
     */
    public final class RefreshProgressListener implements DragDropDialogManager.ProgressListener {
        public final void notifyProgress(int progress) {
            if (dialog != null) {
                // Progress is boxed as the message obj and reaches handleMessage as a string
                // parsed back to an int; nothing is posted when no dialog is shown.
                progressHandler.sendMessage(progressHandler.obtainMessage(1, progress));
            }
        }
    }
}
