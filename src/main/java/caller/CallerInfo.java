package caller;

import android.content.Context;
import android.os.Binder;

import com.huawei.pcassistant.common.OneHopApplication;

/**
 * Who asked for a connection: the package of the process calling in over binder, or this app's
 * own package when the call did not come over binder.
 */
public final class CallerInfo {
    private CallerInfo() {
    }

    public static String getCallerPackage() {
        Context context = OneHopApplication.themeContext;
        if (context == null) {
            return "";
        }
        String name = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        return name == null ? context.getPackageName() : name;
    }
}
