package compat;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op calls used by the permission checks: the app op behind a permission, and a proxy note of
 * an op for a package.
 */
public final class AppOpsCompat {
    private AppOpsCompat() {
    }

    /**
     * The app op of a permission, or null when the permission has none.
     */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    /**
     * MODE_IGNORED (1) when there is no app-op service.
     */
    public static int noteProxyOpNoThrow(AppOpsManager appOpsManager, String op, String proxiedPackageName) {
        if (appOpsManager == null) {
            return AppOpsManager.MODE_IGNORED;
        }
        return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName);
    }
}
