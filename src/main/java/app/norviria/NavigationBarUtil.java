package app.norviria;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, read from the framework's dimension resources; 0 when the context
 * is missing or the framework has no such resource.
 */
public final class NavigationBarUtil {
    private NavigationBarUtil() {
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        if (context == null) {
            NorviRiaLogger.logInfo("NavigationBarUtil", "context is null");
            return 0;
        }
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(name, "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}
