/*
 * Removes pending message 4 from a ReceiveFileView's handler whenever the animation this listener
 * is attached to starts.
 */
package app.handoff.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;

public final class RemoveMessageOnStartListener extends AnimatorListenerAdapter {
    public final ReceiveFileView host;

    public RemoveMessageOnStartListener(ReceiveFileView host) {
        super();
        this.host = host;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        Log.i("Handoff - ReceiveFileViewNew", "onAnimationStart is run");
        // host.mHandler is not null-checked here, so it must be set before the animation starts.
        host.mHandler.removeMessages(4);
    }
}
