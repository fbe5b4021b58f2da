/*
 * Handles a tap on a ReceiveFileView preview. A tap before mIsPreviewReady is only logged.
 * Otherwise the host handler's queue is reset and the file is opened according to mFileCategory.
 * The listener keeps no state of its own; it reads and acts only through the host's fields and
 * handler.
 */
package app.handoff.ui;

import android.util.Log;
import android.view.View;

import app.handoff6.ShareCallbackImpl;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class ReceiveFilePreviewClickListener implements View.OnClickListener {
    public final ReceiveFileView view;

    public ReceiveFilePreviewClickListener(ReceiveFileView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        if (!this.view.mIsPreviewReady) {
            Log.e("Handoff - ReceiveFileViewNew", "file transferring");
            return;
        }
        // Messages 3 and 4 are removed first, so right after this the freshly sent 4 is the only
        // one of either kind queued. A null handler skips the reset, but the file is still opened.
        if (this.view.mHandler != null) {
            this.view.mHandler.removeMessages(3);
            this.view.mHandler.removeMessages(4);
            this.view.mHandler.sendEmptyMessage(4);
        }

        // With a null file path the tap ends after the handler reset and nothing is opened. The
        // log line joins the path and the category with no separator.
        if (this.view.mFilePath != null) {
            SinkLogHelper.appendAndLogInfo(TextHelper.startBuilder("mReceiveFilePreview is click :mFilePath : ")
                    .append(this.view.mFilePath).append("mFileType"),
                this.view.mFileCategory, "Handoff - ReceiveFileViewNew");
            // Category 1 needs a share URI and a configListener that is a
            // ShareCallbackImpl, or the cast throws. Category 2 posts message 9. Any
            // other category does nothing.
            switch (this.view.mFileCategory) {
                case 1:
                    if (this.view.mShareUri == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mFileUri is null ! ");
                        return;
                    }
                    ShareCallbackImpl callback = (ShareCallbackImpl) this.view.mConfigListener;
                    callback.startViewActivity(this.view.mShareUri);
                    break;
                case 2:
                    if (this.view.mContext == null || this.view.mHandler == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mContext or mHandleris null");
                        return;
                    }
                    this.view.mHandler.sendEmptyMessage(9);
                    break;
                default:
                    break;
            }
        }
    }
}
