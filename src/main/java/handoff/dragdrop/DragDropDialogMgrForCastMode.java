/*
 * Turns integer transfer states into dialogs for cast mode. State 0 records sizes and opens the
 * transfer dialog only above 4 MB. States 1 and 4 open the fail and restricted-files pad dialogs,
 * states 2 and 3 open the no-space dialogs with a formatted size, and other codes are ignored.
 * Sizes recorded by state 0 also decide whether onScreenUnlocked reopens the transferring dialog.
 */
package handoff.dragdrop;

import app.device.HandoffUtils;

import android.content.Context;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
/**
 * 投屏模式下拖拽传输、失败、受限文件及空间不足对话框控制
 */
public final class DragDropDialogMgrForCastMode extends DragDropDialogManager {
    public DragDropDialogMgrForCastMode(Context context) {
        super(context);
    }

    public final void handleDialogEvent(TransferState transferState) {
        // Only state 0 updates the stored sizes; states 2 and 3 read totalSize from the event
        // itself.
        switch (transferState.state) {
            case 0:
                totalSize = transferState.totalSize;
                transferredSize = transferState.transferredSize;
                // 超过4MB时显示传输对话框
                if (totalSize > 4194304L) {
                    showTransferDialog(transferredSize);
                }
                break;
            case 1:
                HandoffUtils.getInstance().startPadDialog(context, "showDragFailDialog");
                break;
            case 2:
                String totalSizeStr = formatSize(transferState.totalSize);
                HandoffUtils.getInstance().startPadNoSpaceDialog(context, totalSizeStr);
                break;
            case 3:
                String totalSizeStr1 = formatSize(transferState.totalSize);
                HandoffUtils.getInstance().startPhoneNoSpaceDialog(context, totalSizeStr1);
                break;
            case 4:
                HandoffUtils.getInstance().startPadDialog(context, "showRestrictedFilesDialog");
                break;
            default:
                break;
        }
    }

    @Override
    public final void onScreenUnlocked() {
        // A finished transfer leaves the dialogs alone and pendingRecovery unset.
        boolean visiable = DragDropService.Holder.instance.isFileTransferFinished();
        SinkLogHelper.logStringAndFlag("to handleUnLockScreen isFinished : ", visiable,
                "handoff-DragDropDialogMgrForCastMode");
        if (visiable) {
            return;
        }
        if (totalSize > 4194304L) {
            HandoffUtils.getInstance().startFileTransferringDialog(context, transferredSize);
        }
        // Set even when the transfer is at most 4 MB and no dialog was opened.
        pendingRecovery = true;
    }
}
