/*
 * Provides static window helpers for projection screens, plus one shared flag.
 * applyTransparentWindow shrinks an activity's window to zero size and, for
 * ProjectionBaseActivity, makes it ignore touches. setBottomGravity anchors a dialog at the bottom
 * centre. The WLAN dialog listeners write wlanOpenRequested.
 */
package app.projection;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionBaseActivity;

import app.handoff2.TextHelper;

/**
 * 弹窗工具类
 */
public final class DialogWindowUtils {
    public static final String LOG_TAG = TextHelper.appendSimpleName(
            DialogWindowUtils.class, TextHelper.startBuilder("VeldaLin:"));

    /**
     * 打开wlan的请求是否已经发送
     */
    public static boolean wlanOpenRequested = false;

    /**
     * applyTransparentWindow
     *
     * @param activity activity
     */
    public static void applyTransparentWindow(Activity activity) {
        // A missing window or missing attributes end the call with no change.
        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "window is null");
            return;
        }

        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams == null) {
            Log.w(LOG_TAG, "layoutParams is null");
            return;
        }

        // 投屏基础页面的窗口不接收触摸事件
        if (activity instanceof ProjectionBaseActivity) {
            // The assignment replaces every other window flag instead of adding this one.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        // 这里设置 宽和高为0
        layoutParams.width = 0;
        // Zero width and height keep the window from covering the screen, and alpha 1 leaves its
        // content fully opaque.
        layoutParams.height = 0;
        layoutParams.alpha = 1f;
        // Changes to the LayoutParams take effect only once they are passed back through
        // setAttributes.
        window.setAttributes(layoutParams);
    }

    /**
     * 弹窗底部居中显示
     * @param dialog dialog
     */
    public static void setBottomGravity(AlertDialog dialog){
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // BOTTOM combined with CENTER_HORIZONTAL places the dialog on the bottom edge, centred
        // across the width.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialogWindow.setAttributes(params);
    }
}
