/*
 * Turns drags on the floating screenshot preview window into window moves, and each release into
 * either a dismissal or a spring back. On down it records the start point and clears the axis
 * lock. Each move shifts the host's layout params by half the finger delta along one axis, locking
 * the gesture to the first axis that actually moves. Cancel or a short release animates the window
 * back to host.mWindowY or host.mWindowX through ReceiveFileView.createTranslationAnimator. A
 * release beyond slideDistanceY or slideDistanceX sets an exit animation style and posts messages
 * to host.mHandler; every window change goes through the static sWindowManager and
 * sScreenshotLayout.
 */
package app.handoff.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;

import app.handoff2.TextHelper;

public final class SlideDismissTouchListener implements View.OnTouchListener {
    public final ReceiveFileView host;

    /**
     * downX/downY hold the raw screen point of ACTION_DOWN; moveX/moveY hold the point of the
     * latest ACTION_MOVE, so ACTION_UP measures the gesture up to the last move, not up to the
     * lift point.
     */
    public float downX;
    public float moveX;
    public float downY;
    public float moveY;
    /**
     * Release thresholds in pixels, read once from dimension resources; a release farther than
     * these from the down point dismisses the window.
     */
    public int slideDistanceY;
    public int slideDistanceX;
    // -1: not decided yet, 1: vertical, 2: horizontal.
    public int slideDirection;

    /**
     * Point of the previous event, so each move applies only the delta since the last one.
     */
    public float lastX;
    public float lastY;

    public SlideDismissTouchListener(ReceiveFileView host) {
        this.host = host;
        slideDistanceY = this.host.mContext.getResources().getDimensionPixelSize(R.dimen.screenshot_preview_slide_distance_y);
        slideDistanceX = this.host.mContext.getResources().getDimensionPixelSize(R.dimen.screenshot_preview_slide_distance_x);
        slideDirection = -1;
        lastX = 0;
        lastY = 0;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning false for a null view or event leaves the touch unhandled.
        if (view == null) {
            Log.e("Handoff - ReceiveFileViewNew", "view is null !");
            return false;
        }
        if (event == null) {
            Log.e("Handoff - ReceiveFileViewNew", "event is null !");
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting the lock lets each new gesture choose its axis again.
                slideDirection = -1;
                downX = event.getRawX();
                downY = event.getRawY();
                moveX = downX;
                moveY = downY;
                lastX = downX;
                lastY = downY;
                // Drops a pending message 4 on the host handler so it does not fire while the user
                // holds the window.
                host.mHandler.removeMessages(4);
                break;

            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                // Vertical handling runs unless this gesture is already locked horizontal; once
                // the lock is set to 1 below, the horizontal block is skipped for the rest of the
                // gesture, and a lock of 2 skips this block the same way.
                if (slideDirection != 2) {
                    boolean shouldSlideVertically;
                    // A move whose horizontal delta is at least as large as the vertical one is
                    // not vertical; with equal deltas both blocks reject the move, so the window
                    // stays put.
                    if (Math.abs(currentX - lastX) >= Math.abs(currentY - lastY)) {
                        Log.i("Handoff - ReceiveFileViewNew", "slide Fling X , Y stand still");
                        shouldSlideVertically = false;
                    } else if (host.mLayoutParams.y >= host.mDisplayMetrics.heightPixels / 2 - host.mWindowHeight / 2) {
                        shouldSlideVertically = true;
                    } else {
                        Log.i("Handoff - ReceiveFileViewNew", "reach Top limit Y");
                        shouldSlideVertically = false;
                    }
                    if (shouldSlideVertically) {
                        slideDirection = 1;
                        // The window follows at half the finger speed: a move from lastY 500 to
                        // 540 adds 20 to y.
                        host.mLayoutParams.y += (int) ((currentY - lastY) * 0.5f);
                        // The layout is only pushed while y stays above the bottom edge less the
                        // window height and a fifth of slideDistanceY; y itself keeps changing
                        // even when the layout is not pushed.
                        boolean shouldUpdateView = host.mLayoutParams.y < (host.mDisplayMetrics.heightPixels - host.mLayoutParams.height - slideDistanceY / 5);
                        if (shouldUpdateView) {
                            ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                        }
                    }
                }
                if (slideDirection != 1) {
                    boolean shouldSlideHorizontally;
                    if (Math.abs(currentX - lastX) <= Math.abs(currentY - lastY)) {
                        Log.i("Handoff - ReceiveFileViewNew", "slid Fling X");
                        shouldSlideHorizontally = false;
                    } else if (host.mDisplayMetrics == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mDisplayMetrics is null");
                        shouldSlideHorizontally = false;
                    } else if (host.mLayoutParams == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mWindowLayoutParams is null");
                        shouldSlideHorizontally = false;
                    } else {
                        // Horizontal dragging is only allowed while x is left of the horizontally
                        // centred position widthPixels / 2 - mWindowWidth / 2.
                        shouldSlideHorizontally = host.mLayoutParams.x < host.mDisplayMetrics.widthPixels / 2 - host.mWindowWidth / 2;
                    }
                    if (shouldSlideHorizontally) {
                        slideDirection = 2;
                        host.mLayoutParams.x += (int) ((currentX - lastX) * 0.5f);
                        ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                    }
                }

                // lastX/lastY are updated after every move, whether or not the window moved, so
                // the next delta is measured from this event.
                lastX = currentX;
                lastY = currentY;
                moveX = currentX;
                moveY = currentY;
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.i("Handoff - ReceiveFileViewNew", "updateViewLayout ACTION_CANCEL");
                // A cancelled drag returns the window to its rest position on the axis it moved along.
                if (ReceiveFileView.sScreenshotLayout.isAttachedToWindow()) {
                    // Axis 1 animates y back to mWindowY, and axis 2 animates x back to mWindowX
                    // with the last argument false; with no locked axis nothing moves. Both
                    // animators are stored in mTranslationYAnim, and cancel then returns false.
                    if (slideDirection == 1) {
                        host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                            host.mLayoutParams.y, host.mWindowY, true);
                        if (host.mTranslationYAnim != null) {
                            host.mTranslationYAnim.start();
                        }
                    } else if (slideDirection == 2) {
                        host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                            host.mLayoutParams.x, host.mWindowX, false);
                        if (host.mTranslationYAnim != null) {
                            host.mTranslationYAnim.start();
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                float deltaX = 0;
                float deltaY = 0;

                deltaX = moveX - downX;
                deltaY = moveY - downY;
                // The larger displacement picks the axis: dx 30 and dy 120 is vertical. Equal
                // magnitudes, including a tap with no moves, match no branch and return false.
                if (Math.abs(deltaX) < Math.abs(deltaY)) {
                    // Slide down.
                    if (moveY - downY > 0) {
                        Log.i("Handoff - ReceiveFileViewNew", "MotionEvent.ACTION_UP : down");
                        boolean isShowing = ReceiveFileView.sScreenshotLayout.isAttachedToWindow();
                        if (!isShowing) {
                            Log.i("Handoff - ReceiveFileViewNew", "sScreenshotLayout don't isAttachedToWindow");
                            return true;
                        }
                        // A downward drag must exceed slideDistanceY to dismiss; otherwise the
                        // window animates back to mWindowY.
                        boolean isSlideToBottom = Math.abs(moveY - downY) > slideDistanceY;
                        if (isSlideToBottom) {
                            // Until the preview is ready the window cannot be dismissed: it
                            // springs back and the touch is reported unhandled.
                            if (!host.mIsPreviewReady) {
                                Log.e("Handoff - ReceiveFileViewNew", TextHelper.startBuilder("mIsTransferComplete :").append(host.mIsPreviewReady).toString());
                                host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                                    host.mLayoutParams.y, host.mWindowY, true);
                                if (host.mTranslationYAnim != null) {
                                    host.mTranslationYAnim.start();
                                }
                                return false;
                            }
                            // The exit style only reaches the window once it is pushed through
                            // updateViewLayout, which happens before message 6 is posted.
                            host.mLayoutParams.windowAnimations = R.style.Animation_ScreenShotDown;
                            ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                            if (host.mHandler != null) {
                                host.mHandler.sendEmptyMessage(6);
                            }
                        }
                        else {
                            host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                                host.mLayoutParams.y, host.mWindowY, true);
                            if (host.mTranslationYAnim != null) {
                                host.mTranslationYAnim.start();
                            }
                        }

                        return true;
                    } else if (moveY - downY < 0) {
                        Log.i("Handoff - ReceiveFileViewNew", "MotionEvent.ACTION_UP : up");
                        boolean isShowing = ReceiveFileView.sScreenshotLayout.isAttachedToWindow();
                        if (!isShowing) {
                            return true;
                        }
                        // Upward dismissal follows the same rules as downward, with its own exit
                        // style, and posts message 5 after message 6.
                        boolean isSlideOverTop = Math.abs(moveY - downY) > slideDistanceY;
                        if (isSlideOverTop) {
                            Log.i("Handoff - ReceiveFileViewNew", "removeView : up");
                            if (!host.mIsPreviewReady) {
                                Log.e("Handoff - ReceiveFileViewNew", TextHelper.startBuilder("mIsTransferComplete :").append(host.mIsPreviewReady).toString());
                                host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                                    host.mLayoutParams.y, host.mWindowY, true);
                                if (host.mTranslationYAnim != null) {
                                    host.mTranslationYAnim.start();
                                }
                                return false;
                            }
                            host.mLayoutParams.windowAnimations = R.style.Animation_ScreenShotUp;
                            ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                            if (host.mHandler != null) {
                                host.mHandler.sendEmptyMessage(6);
                                host.mHandler.sendEmptyMessage(5);
                            }
                        } else {
                            host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                                host.mLayoutParams.y, host.mWindowY, true);
                            if (host.mTranslationYAnim != null) {
                                host.mTranslationYAnim.start();
                            }
                        }
                        return true;
                    }
                } else if (deltaX > 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
                    Log.i("Handoff - ReceiveFileViewNew", "MotionEvent.ACTION_UP : right");
                    boolean isShowing = ReceiveFileView.sScreenshotLayout.isAttachedToWindow();
                    if (!isShowing) {
                        return true;
                    }
                    // Right dismissal does not wait for mIsPreviewReady; y is reset to mWindowY
                    // before the exit style is applied, then messages 6 and 12 are posted.
                    boolean isSlideOverRight = Math.abs(moveX - downX) > slideDistanceX;
                    if (isSlideOverRight) {
                        Log.i("Handoff - ReceiveFileViewNew", "removeView : right");
                        host.mLayoutParams.y = host.mWindowY;
                        host.mLayoutParams.windowAnimations = R.style.Animation_ScreenShotLongRight;
                        ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                        if (host.mHandler != null) {
                            host.mHandler.sendEmptyMessage(6);
                            host.mHandler.sendEmptyMessage(12);
                        }
                    } else {
                        host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                            host.mLayoutParams.x, host.mWindowX, false);
                        if (host.mTranslationYAnim != null) {
                            host.mTranslationYAnim.start();
                        }
                    }
                    return true;
                } else if (deltaX < 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
                    Log.i("Handoff - ReceiveFileViewNew", "MotionEvent.ACTION_UP : left");
                    boolean isShowing = ReceiveFileView.sScreenshotLayout.isAttachedToWindow();
                    if (!isShowing) {
                        return true;
                    }
                    boolean isSlideOverLeft = Math.abs(moveX - downX) > slideDistanceX;
                    if (isSlideOverLeft) {
                        // Left dismissal only changes the animation style when mIsRTL is set;
                        // messages 6 and 12 are posted either way.
                        if (host.mIsRTL) {
                            host.mLayoutParams.windowAnimations = R.style.Animation_ScreenShotLongLeft;
                            ReceiveFileView.sWindowManager.updateViewLayout(ReceiveFileView.sScreenshotLayout, host.mLayoutParams);
                        }
                        Log.i("Handoff - ReceiveFileViewNew", "removeView : left");
                        if (host.mHandler != null) {
                            host.mHandler.sendEmptyMessage(6);
                            host.mHandler.sendEmptyMessage(12);
                        }
                    } else {
                        host.mTranslationYAnim = ReceiveFileView.createTranslationAnimator(host,
                            host.mLayoutParams.x, host.mWindowX, false);
                        if (host.mTranslationYAnim != null) {
                            host.mTranslationYAnim.start();
                        }
                    }
                    return true;
                }
                // Reached when the release matched no axis branch, for example with zero
                // displacement.
                break;
            default:
                break;
        }

        return false;
    }
}
