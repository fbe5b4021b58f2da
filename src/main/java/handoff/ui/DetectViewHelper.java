/*
 * Supplies a clickable span that, when tapped, posts message 0 to the handler given at
 * construction; HandoffDetectView passes its ViewHandler, which shows the permission view on that
 * message.
 */
package handoff.ui;

import android.os.Handler;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import util.LogUtils;

/**
 * 发现页面辅助类
 */
public final class DetectViewHelper {
    private static final String TAG = "handoff-DetectViewHelper";

    public Handler handler;

    public DetectViewHelper(Handler handler) {
        this.handler = handler;
    }

    /**
     * 检测页面显示允许权限页面
     */
    public final class ShowPermissionSpan
            extends ClickableSpan {
        @Override
        public final void onClick(View widget) {
            DetectViewHelper.this.handler.sendEmptyMessage(0);
            LogUtils.logInfo(DetectViewHelper.TAG, "show permission view");
        }

        @Override
        public final void updateDrawState(TextPaint textPaint) {
            if (textPaint == null) {
                Log.e(DetectViewHelper.TAG, "textPaint is null on updateDrawState");
                return;
            }
            // Overriding without calling super skips ClickableSpan's default link colour and
            // underline, so only appearance set by other spans applies to the text.
            textPaint.setUnderlineText(false);
        }
    }
}
