/*
 * Shows basic-mode drag dialogs, choosing a waiting dialog for three-device drags and a progress
 * dialog otherwise. handleMessage maps TransferState codes to fail, no-space and restricted-file
 * dialogs, while state 0 stores the sizes and three-device flag that onScreenUnlocked and
 * dismissWaitingDialog read later.
 */
package handoff.dragdrop;

import android.content.Context;

import app.device.HandoffUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import dragdrop.transfer.DragFileManager;

import util.LogUtils;

/**
 * 拖拽dialog管理类
 */
public final class DragDropDialogMgrForBasicMode extends DragDropDialogManager {
    /**
     * Set from TransferState.started in state 0; picks the waiting dialog over the progress
     * dialog.
     */
    public boolean threeDeviceDrag;
    public DragDropDialogMgrForBasicMode(Context context) {
        super(context);
    }

    @Override
    public final void onScreenUnlocked() {
        // Once the file transfer has finished, unlocking shows nothing and leaves pendingRecovery
        // unchanged.
        final boolean isFinished = DragDropService.Holder.instance.isFileTransferFinished();
        SinkLogHelper.logStringAndFlag("to handleUnLockScreen isFinished : ", isFinished,
                "handoff-DragDropDialogMgrForBasicMode");
        if (isFinished) {
            return;
        }
        // Dialogs appear only above 4194304 bytes (4 MiB); smaller transfers skip them but still
        // set pendingRecovery.
        if (totalSize > 4194304L) {
            if (threeDeviceDrag) {
                showWaitingDialog();
            } else {
                HandoffUtils.getInstance().startFileTransferringDialog(context, transferredSize);
            }
        }
        pendingRecovery = true;
    }

    public final void dismissWaitingDialog() {
        if (threeDeviceDrag) {
            LogUtils.logInfo("handoff-DragDropDialogMgr", "will dismiss Waiting Dialog.");
            dismissDialog(true);
            // Rotation is thawed only if transferStarted was set, and clearing the flag keeps it
            // to once.
            if (transferStarted) {
                transferStarted = false;
                DragFileManager.thawScreenRotation();
            }
        } else {
            dismissTransferDialog();
        }
    }

    public final void handleMessage(DragDropDialogManager.TransferState message) {
        switch (message.state) {
            case 1:
                HandoffUtils.getInstance().startPadDialog(context, "showDragFailDialog");
                break;
            case 2:
                HandoffUtils.getInstance().startPadNoSpaceDialog(context, formatSize(message.totalSize));
                break;
            case 3:
                HandoffUtils.getInstance().startPhoneNoSpaceDialog(context, formatSize(message.totalSize));
                break;
            case 4:
                HandoffUtils.getInstance().startPadDialog(context, "showRestrictedFilesDialog");
                break;
            case 0:
                totalSize = message.totalSize;
                transferredSize = message.transferredSize;
                threeDeviceDrag = message.started;
                // A total of exactly 4194304 shows no dialog, since the check is strictly greater.
                if (totalSize > 4194304L) {
                    if (threeDeviceDrag) {
                        showWaitingDialog();
                    } else {
                        showTransferDialog(transferredSize);
                    }
                }
                break;
            default:
                break;
        }
    }
}
