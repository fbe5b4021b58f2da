/*
 * Reads the screen orientation from the held Context's resource Configuration and returns
 * undefined when the context, resources or configuration is missing.
 */
package app.handoff9;

import android.content.Context;
import android.content.res.Configuration;

import app.handoff2.TextHelper;

/**
 * 屏幕方向提供类
 */
public final class OrientationProvider {
    /**
     * Tag passed to the debug log call in getOrientation.
     */
    public static final String LOG_TAG = TextHelper.appendSimpleName(OrientationProvider.class,
            TextHelper.startBuilder("handoff-"));
    public Context context;

    public OrientationProvider(Context context) {
        this.context = context;
    }

    /**
     * 获取屏幕方向
     * @return orientation 取自 Configuration.orientation，无法获取时为0
     */
    public final int getOrientation() {
        // Starts as undefined (0). A null context or resources returns 0 without logging; a null
        // configuration returns 0 and is still logged.
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (context != null && context.getResources() != null) {
            Configuration configuration = context.getResources().getConfiguration();
            orientation = configuration == null ? Configuration.ORIENTATION_UNDEFINED : configuration.orientation;
            TextHelper.logDebugStringInt("orientation = ", orientation, LOG_TAG);
        }
        return orientation;
    }
}
