package handoff;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.content.ContextEx;
import com.huawei.android.provider.SettingsEx;

/**
 * App-lock queries: the system keeps the locked packages of a user in the secure setting
 * app_lock_list, separated by ';'.
 */
public final class InstanceHolder {
    private static final String TAG = "Handoff-AppLock";

    private static final InstanceHolder INSTANCE = new InstanceHolder();

    private InstanceHolder() {
    }

    public static InstanceHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the package is under app lock for the context's user. A null context or package,
     * or an empty list, counts as not locked.
     */
    public boolean isLockedApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "isLockedApp: invalid params");
            return false;
        }
        String appLock = SettingsEx.Secure.getStringForUser(context.getContentResolver(), "app_lock_list",
                ContextEx.getUserId(context));
        if (TextUtils.isEmpty(appLock)) {
            return false;
        }
        for (String pkg : appLock.split(";")) {
            if (packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }
}
