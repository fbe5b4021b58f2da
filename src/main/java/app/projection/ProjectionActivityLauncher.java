/*
 * Builds and launches the intent for ProjectionBaseActivity, the single activity behind the
 * projection screens. buildActivityIntent picks the screen from a type string, records it with the
 * intent in ProjectionUiState, and adds the extras the screen needs. startBaseActivity then starts
 * it as a new task. startCommonActivity and startLoadingActivity are shortcuts that combine the
 * two calls.
 */
package app.projection;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import projection.ui.ProjectionUiState;

import util.LogUtils;

import app.handoff2.TextHelper;

/**
 * 投屏界面展示
 */
public final class ProjectionActivityLauncher {

    public static final String LOG_TAG = TextHelper.appendSimpleName(ProjectionActivityLauncher.class,
            TextHelper.startBuilder("VeldaLin:"));


    /**
     * show common activity
     *
     * @param context context
     * @param param   param
     */
    public static void startCommonActivity(Context context, String param) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        // param chooses which dialog the common screen opens; see buildActivityIntent.
        Intent intent = buildActivityIntent("startCommonActivity", param);
        startBaseActivity(context, intent);
    }

    /**
     * show loading activity
     *
     * @param context context
     */
    public static void startLoadingActivity(Context context) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        Intent intent = buildActivityIntent("startLoadingActivity", null);
        startBaseActivity(context, intent);
    }

    /**
     * start projection base activity
     *
     * @param context context
     * @param intent intent
     */
    public static void startBaseActivity(Context context, Intent intent) {
        // A null context ends the call. When called from the shortcuts, the intent has already
        // been recorded in ProjectionUiState.
        if (context == null) {
            Log.w(LOG_TAG, "startBaseActivity context is null");
            return;
        }
        try {
            // setFlags replaces any flags on the intent. NEW_TASK lets a non-activity context
            // start it, and CLEAR_TASK empties that task first, so the projection screen becomes
            // its root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing activity is logged and otherwise ignored, while the UI state still points
            // at this intent.
            Log.e(LOG_TAG, "start base activity failed: activity not found.");
        }
    }

    /**
     * build intent of the specified Activity type
     *
     * @param type  activity type
     * @param param param if has any
     * @return built intent
     */
    public static Intent buildActivityIntent(String type, String param) {
        LogUtils.checkModuleLoggable(LOG_TAG);

        Intent intent = new Intent();
        // Every type targets the same explicit component; only ProjectionUiState.uiStatus and the
        // extras differ.
        intent.setComponent(new ComponentName("com.huawei.pcassistant",
                "com.huawei.pcassistant.continuity.veldalin.ui.ProjectionBaseActivity"));
        switch (type) {
            case "startSearchingActivity":
                // For each known type, uiStatus is set to the type string itself.
                ProjectionUiState.getInstance().uiStatus = "startSearchingActivity";
                break;
            case "startCommonActivity":
                ProjectionUiState.getInstance().uiStatus = "startCommonActivity";
                // Worked case: param showProjectionConfirmDialog gives
                // jumpActivity=showProjectionConfirmDialog and no other extra.
                if ("showProjectionOpenWlanDialog".equals(param)) {
                    intent.putExtra("jumpActivity", "showProjectionOpenWlanDialog");
                } else if ("showProjectionConfirmDialog".equals(param)) {
                    intent.putExtra("jumpActivity", "showProjectionConfirmDialog");
                } else {
                    // Any other param, including null, is treated as a failure type. For example,
                    // param type_first_projection_failed gives
                    // jumpActivity=showProjectionFailedDialog and
                    // key_failed_dialog_type=type_first_projection_failed.
                    intent.putExtra("jumpActivity", "showProjectionFailedDialog");
                    intent.putExtra("key_failed_dialog_type", param);
                }
                break;
            case "startLoadingActivity":
                ProjectionUiState.getInstance().uiStatus = "startLoadingActivity";
                break;
            case "startConnectingActivity":
                ProjectionUiState.getInstance().uiStatus = "startConnectingActivity";
                intent.putExtra("key_connecting_tv_name", param);
                break;
            default:
                // An unknown type still returns an intent for the same component, but uiStatus
                // keeps its previous value.
                Log.e(LOG_TAG, "unknown activity type");
                break;
        }
        // The intent is stored even for unknown types, replacing any earlier one.
        ProjectionUiState.getInstance().intent = intent;
        return intent;
    }
}
