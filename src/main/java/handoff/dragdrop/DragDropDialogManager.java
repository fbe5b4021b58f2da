package handoff.dragdrop;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.huawei.pcassistant.collaboration.hwmirror.dragdrop.ui.DragDropDialogActivity;

import app.device.HandoffUtils;
import dragdrop.transfer.DragFileManager;
import handoff4.PadCommonUtils;
import handoff7.ScreenStatusManager;
import util.LogUtils;

import java.util.Locale;

/**
 *
 * Dialog manager for drag drop business: waiting dialog and files transfer
 * progress dialog.
 */
public abstract class DragDropDialogManager
{
    private static final String TAG = "handoff-DragDropDialogMgr";

    private static final String SERVICE_TAG = "handoff-DragDropService";

    /**
     * Binary units: KB is 2^10, MB is 2^20 and GB is 2^30 bytes.
     */
    private static final long KB = 1024L;

    private static final long MB = 1048576L;

    private static final long GB = 1073741824L;

    public Context context;

    public long totalSize;
    public long transferredSize;

    public ProgressListener progressListener;

    /**
     * Shared by every manager instance; guards reads and writes of dragDropActivity.
     */
    public static final Object LOCK = new Object();
    /**
     * Freeze screen rotation and start activity which will hold waiting dialog.
     */
    public final void showWaitingDialog()
    {
        LogUtils.logInfo(TAG, "will start Waiting Dialog.");
        // Rotation is frozen only if it is not frozen yet, and transferStarted records that this
        // manager froze it, so dismissTransferDialog undoes only its own freeze.
        if (!DragFileManager.isRotationFrozen())
        {
            transferStarted = true;
            DragFileManager.freezeScreenRotation();
        }
        HandoffUtils.getInstance().startDialog(context, "showBasicModeWaitingDialog");
    }
    public boolean waitingDialogShown = false;

    /* flag for marking that this manager froze screen rotation, to unfreeze screen if needed */
    public boolean transferStarted = false;

    /**
     * Set when the user dismissed the transfer dialog with its cancel button.
     */
    public volatile boolean isTransferDialogCanceledByUser = false;
    /**
     * Start activity with file transfer dialog.
     *
     * @param totalSize files total size. Bytes(long)
     */
    public final void showTransferDialog(long totalSize)
    {
        LogUtils.logInfo(TAG, "will start FileTransfer Dialog.");
        // Same ownership rule as the waiting dialog: freeze and mark only when rotation is not
        // already frozen.
        if (!DragFileManager.isRotationFrozen())
        {
            transferStarted = true;
            DragFileManager.freezeScreenRotation();
        }
        HandoffUtils.getInstance().startFileTransferringDialog(context, totalSize);
    }
    /**
     * Dismiss dialog and finish activity
     *
     * @param needDismiss whether need to dismiss dialog
     */
    public final void dismissDialog(boolean needDismiss)
    {
        synchronized (LOCK)
        {
            // The activity reference is cleared even when needDismiss is false, so later progress
            // updates no longer reach that activity.
            if (dragDropActivity != null)
            {
                Dialog dialog = dragDropActivity.dialog;
                if (dialog != null && needDismiss)
                {
                    LogUtils.logInfo(TAG, "dismiss Dialog.");
                    dialog.dismiss();
                }
                dragDropActivity = null;
            }
        }
    }
    /**
     * Dismiss file transfer dialog only
     */
    public final void dismissTransferDialog()
    {
        LogUtils.logInfo(TAG, "will dismiss FileTransfer Dialog.");
        boolean isFileTransfering;
        synchronized (LOCK)
        {
            // Only a dialog in file-transfer state is dismissed; in any other state the activity
            // reference is still cleared.
            isFileTransfering = dragDropActivity != null && dragDropActivity.isFileTransfering;
        }
        dismissDialog(isFileTransfering);
        // Clearing the flag before thawing keeps a second call from thawing rotation again.
        if (transferStarted)
        {
            transferStarted = false;
            DragFileManager.thawScreenRotation();
        }
    }
    /**
     * Listener for screen on, screen off and unlock events
     */
    public final ScreenCallback screenListener = new ScreenCallback();
    /**
     * Calls {@link #onScreenUnlocked()} once the screen can be used again
     */
    public final class ScreenCallback implements ScreenStatusManager.ScreenStateListener
    {
        @Override
        public void onScreenOn()
        {
            LogUtils.logInfo(TAG, "screenOn...");
            // When the screen comes on behind a lock screen nothing happens here; the unlock is
            // reported through onUserPresent instead.
            if (!PadCommonUtils.isScreenLockedOrOff(context))
            {
                LogUtils.logInfo(TAG, "screenOn without lock screen");
                onScreenUnlocked();
            }
        }

        @Override
        public void onScreenOff()
        {
            LogUtils.logInfo(TAG, "screenOff...");
        }

        @Override
        public void onUserPresent()
        {
            LogUtils.logInfo(TAG, "unLockScreen...");
            onScreenUnlocked();
        }
    }

    /**
     * Called when the screen is unlocked or turned on without lock screen.
     */
    public abstract void onScreenUnlocked();

    public DragDropDialogManager(Context context)
    {
        this.context = context;
    }

    /**
     * Notify progress to refresh progress. Implemented by inner class in activity
     */
    public interface ProgressListener
    {
    }

    /**
     * Activity currently holding the dialog.
     */
    public DragDropDialogActivity dragDropActivity = null;
    /**
     * Notify progress receiving.
     *
     * @param progress transfer progress
     */
    public final void notifyProgress(int progress)
    {
        boolean isFileTransfering;
        synchronized (LOCK)
        {
            isFileTransfering = (dragDropActivity != null && dragDropActivity.isFileTransfering);
        }
        // Progress is forwarded only while an activity shows the transfer. The listener must be a
        // DragDropDialogActivity.RefreshProgressListener, otherwise the cast throws
        // ClassCastException.
        if (isFileTransfering)
        {
            if (progressListener != null)
            {
                ((DragDropDialogActivity.RefreshProgressListener) progressListener).notifyProgress(progress);
            }
        }
    }

    /* set when progress has to be refreshed as soon as a listener is attached */
    public boolean pendingRecovery = false;
    /**
     * Attach Dialog activity listener for showing progress.
     *
     * @param progressListener listener of the dialog activity
     */
    public final void attachProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
        if (pendingRecovery)
        {
            LogUtils.logInfo(TAG, "recover from screen off, refresh progress...");
            int progress = 0;
            // The flag is cleared before the null check, so a null listener drops the recovery
            // instead of retrying it on the next attach.
            pendingRecovery = false;
            ProgressListener refreshProgress = this.progressListener;
            if (refreshProgress == null)
            {
                Log.e(TAG, "recover from screen off, however refreshProgress is null, return!");
                return;
            }
            DragDropService dragDropService = DragDropService.Holder.instance;
            // Cast mode wins when both businesses exist; with neither, the dialog is refreshed
            // with 0.
            if (dragDropService.castBusiness != null)
            {
                LogUtils.logInfo(SERVICE_TAG, "cast mode getCurrentTransferProgress");
                progress = dragDropService.castBusiness.mProgress;
            }
            else if (dragDropService.basicBusiness != null)
            {
                LogUtils.logInfo(SERVICE_TAG, "basic mode getCurrentTransferProgress");
                progress = dragDropService.basicBusiness.mProgress;
            }
            else
            {
                LogUtils.logInfo(SERVICE_TAG, "DragDropBusiness is null");
            }
            ((DragDropDialogActivity.RefreshProgressListener) refreshProgress).notifyProgress(progress);
        }
    }

    /**
     * Format file size
     */
    public final String formatSize(long fileSize)
    {
        String result;
        // Example: 1536 gives "1.50KB" and 1048576 gives "1.00MB". Sizes under 1 KB still show in
        // KB, so 512 gives "0.50KB". Locale.ENGLISH keeps the decimal point a dot whatever the
        // device language.
        if (fileSize >= GB)
        {
            result = String.format(Locale.ENGLISH, "%.2f", 1.0 * fileSize / GB);
            return result + "GB";
        }
        else if (fileSize >= MB)
        {
            result = String.format(Locale.ENGLISH, "%.2f", 1.0 * fileSize / MB);
            return result + "MB";
        }
        else
        {
            result = String.format(Locale.ENGLISH, "%.2f", 1.0 * fileSize / KB);
            return result + "KB";
        }
    }

    public static final class TransferState
    {
        public int state;
        public long totalSize;
        public long transferredSize;
        public boolean started;

        /**
         * Copies the four fields one by one; source must not be null.
         */
        public TransferState(TransferStateSource source)
        {
            state = source.state;
            totalSize = source.totalSize;
            transferredSize = source.transferredSize;
            started = source.started;
        }

        public static final class TransferStateSource
        {
            public int state;
            public long totalSize;
            public long transferredSize;
            public boolean started;
        }
    }
}
