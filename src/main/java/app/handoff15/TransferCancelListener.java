/*
 * Handles cancel on the transfer dialog: it dismisses the dialog, then marks the active
 * drag-and-drop business's dialog manager as cancelled by the user. Cast mode is used whenever
 * castBusiness is set and basic mode only otherwise; with neither set, nothing is marked.
 */
package app.handoff15;

import android.content.DialogInterface;

import handoff.dragdrop.DragDropBasicBusiness;
import handoff.dragdrop.DragDropCastMode;
import handoff.dragdrop.DragDropDialogManager;
import handoff.dragdrop.DragDropService;
import util.LogUtils;

public final class TransferCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.checkModuleLoggable(DialogUtils.LOG_TAG);
        dialog.dismiss();
        DragDropService service = DragDropService.Holder.instance;
        DragDropCastMode castBusiness = service.castBusiness;
        // Both branches log even when the manager is null, so the log line alone does not prove
        // the flag was set.
        if (castBusiness != null) {
            DragDropDialogManager castDialogManager = castBusiness.mDragDropDialogMgr;
            if (castDialogManager != null) {
                castDialogManager.isTransferDialogCanceledByUser = true;
            }
            LogUtils.logInfo("handoff-DragDropService", "cast mode setIsTransferDialogCanceledByUser");
        } else {
            DragDropBasicBusiness basicBusiness = service.basicBusiness;
            if (basicBusiness != null) {
                DragDropDialogManager dialogManager = basicBusiness.mDragDropDialogMgr;
                if (dialogManager != null) {
                    dialogManager.isTransferDialogCanceledByUser = true;
                }
                LogUtils.logInfo("handoff-DragDropService", "basic mode setIsTransferDialogCanceledByUser");
            }
        }
    }
}
