/*
 * Moves the floating ReceiveFileView window along one axis on each animator frame. It interpolates
 * linearly between startOffset and endOffset and pushes the result to the static window manager.
 * The result is written into the layoutParams given at construction. host.mTranslationYAnim is
 * cancelled instead if the layout has left its window.
 */
package app.handoff.ui;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.WindowManager;

import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;

public final class TranslationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ReceiveFileView host;
    public final int startOffset;
    public final int endOffset;
    public final boolean vertical;
    public final WindowManager.LayoutParams layoutParams;

    public TranslationUpdateListener(ReceiveFileView host, int startOffset, int endOffset, boolean vertical,
                                     WindowManager.LayoutParams layoutParams) {
        this.host = host;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.vertical = vertical;
        this.layoutParams = layoutParams;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Object animationText = null;
        if (animation == null) {
            Log.e("Handoff - ReceiveFileViewNew", "animation is null!");
            return;
        }
        // updateViewLayout throws for a view not added to the window manager, so the frame is
        // skipped. For the cancel to stop this listener, host.mTranslationYAnim must be the
        // animator driving it.
        boolean isShowing = ReceiveFileView.sScreenshotLayout.isAttachedToWindow();
        if (!isShowing) {
            Log.w("Handoff - ReceiveFileViewNew", "sScreenshotLayout not AttachedToWindow Animation cancel");
            host.mTranslationYAnim.cancel();
            return;
        }
        animationText = animation.getAnimatedValue();
        if (animationText == null) {
            Log.e("Handoff - ReceiveFileViewNew", "animation.getAnimatedValue() is null");
            return;
        }
        float value = 0f;
        // An animated value that is not a Float leaves value at 0, which puts the window at
        // startOffset.
        if (animationText instanceof Float) {
            value = ((Float) animationText).floatValue();
        }
        // With start 100, end 300 and value 0.25 the offset is 150. The int cast truncates, so
        // 150.7 would become 150.
        float offset = startOffset + (endOffset - startOffset) * value;
        // true writes y and false writes x; the other coordinate is left as it is.
        if (vertical) {
            layoutParams.y = (int) offset;
        }
        else {
            layoutParams.x = (int) offset;
        }
        ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, layoutParams);
        Log.i("Handoff - ReceiveFileViewNew", "createTranslationAnimation onAnimationUpdate offset:" + offset);
    }
}
