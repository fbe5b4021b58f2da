package app.handoff.ui;

import android.util.Log;
import android.view.View;

import share.ShareManager;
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
        // Clicks are ignored until the preview is ready.
        if (!this.view.isPreviewReady) {
            Log.e("Handoff - ReceiveFileViewNew", "file transferring");
            return;
        }
        if (this.view.handler != null) {
            // Pending messages 3 and 4 are dropped before a fresh 4 is posted, so only one 4 is
            // queued.
            this.view.handler.removeMessages(3);
            this.view.handler.removeMessages(4);
            this.view.handler.sendEmptyMessage(4);
        }

        if (this.view.filePath != null) {
            SinkLogHelper.appendAndLog(TextHelper.startBuilder("mReceiveFilePreview is click :mFilePath : ")
                    .append(this.view.filePath).append("mFileType"),
                this.view.fileCategory, "Handoff - ReceiveFileViewNew");
            // Category 1 needs a share URI and a configListener that is a
            // ShareManager.ShareCallbackImpl, or the cast throws. Category 2 posts message 9. Any
            // other category does nothing.
            switch (this.view.fileCategory) {
                case 1:
                    if (this.view.shareUri == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mFileUri is null ! ");
                        return;
                    }
                    ShareManager.ShareCallbackImpl callback = (ShareManager.ShareCallbackImpl) this.view.configListener;
                    callback.startViewActivity(this.view.shareUri);
                    break;
                case 2:
                    if (this.view.context == null || this.view.handler == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mContext or mHandleris null");
                        return;
                    }
                    this.view.handler.sendEmptyMessage(9);
                    break;
                default:
                    break;
            }
        }
    }
}
