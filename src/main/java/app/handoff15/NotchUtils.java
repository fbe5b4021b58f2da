/*
 * Applies side display mode 1 to a window's attributes through the LayoutParamsEx wrapper. If that
 * API is missing at runtime, the NoSuchMethodError or NoExtAPIException is caught and logged, and
 * a null window is only logged.
 */
package app.handoff15;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.WindowManagerEx;

public final class NotchUtils {
    /**
     * 设置窗口的侧边显示模式
     * @param window  window
     */
    public static void applyDisplaySideMode(Window window) {
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            try {
                WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(layoutParams);
                layoutParamsEx.setDisplaySideMode(1);
            } catch (NoSuchMethodError e) {
                Log.e("handoff -  NotchUtils", "NoSuchMethodError e:" + e.getMessage());
            } catch (NoExtAPIException e) {
                Log.e("handoff -  NotchUtils", "NoExtAPIException e:" + ((Throwable) e).getMessage());
            }
        } else {
            Log.e("handoff -  NotchUtils", "setDisplaySideMode window is NULL");
        }
    }
}
