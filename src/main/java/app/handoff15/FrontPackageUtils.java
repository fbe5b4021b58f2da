/*
 * Works out which package is in the foreground. It starts from the power-kit foreground package
 * and prefers the top activity of a visible split or multi-window task. When collabService is set
 * and in multi-display cast, its current package replaces the default. In that case the visible
 * tasks are first filtered against the cast task list before their window mode is checked.
 */
package app.handoff15;

import android.app.ActivityManager;
import android.util.Log;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;

import java.util.List;

import app.device.HandoffUtils;
import handoff7.PowerKitManager;
import handoff8.FilterPredicate;
import util.LogUtils;

public final class FrontPackageUtils {
    /**
     * Set from outside; while null, no cast override or task filtering takes place.
     */
    public static HandoffMultiCastBaseManager collabService;

    /**
     * Removes in place every task that FilterPredicate matches against the cast task list, so the
     * list must be mutable; it is left unchanged when the cast list is null or empty.
     */
    public static void filterHwPcFreeFormTasks(List<ActivityManager.RunningTaskInfo> tasks) {
        if (tasks == null || tasks.size() == 0) {
            Log.e("handoff-frontPackageUtils", "empty or invalid tasks.");
            return;
        }
        List<String> castList = HandoffUtils.getTaskList();
        if (castList == null || castList.size() == 0) {
            LogUtils.logInfo("handoff-frontPackageUtils", "filterHwPcFreeFormTask: all task is empty.");
        } else {
            tasks.removeIf(new FilterPredicate(castList, 3));
        }
    }

    /**
     * Precedence runs from the foreground package, to the cast package while casting, to the
     * package of the first visible task when its window mode is one of the listed values.
     */
    public static String getFrontPackageName() {
        String topPkg = PowerKitManager.getInstance().getForegroundPackage();
        HandoffMultiCastBaseManager handoffMultiCastBaseManager = collabService;
        if (handoffMultiCastBaseManager != null && handoffMultiCastBaseManager.isInMultiDisplayCast) {
            topPkg = handoffMultiCastBaseManager.currentPackageName;
        }
        String splitTopPkg = null;
        try {
            List<ActivityManager.RunningTaskInfo> visibleTasks = ActivityManagerEx.getVisibleTasks();
            HandoffMultiCastBaseManager handoffMultiCastBaseManager2 = collabService;
            if (handoffMultiCastBaseManager2 != null && handoffMultiCastBaseManager2.isInMultiDisplayCast) {
                filterHwPcFreeFormTasks(visibleTasks);
            }
            if (visibleTasks == null || visibleTasks.size() == 0) {
                LogUtils.logInfo("handoff-frontPackageUtils", "checkSplitResult visibleTasks is invalid ");
            } else {
                ActivityManager.RunningTaskInfo taskInfo = visibleTasks.get(0);
                // windowMode is read by reflection; a non-Integer value leaves 0, which is not in
                // the accepted list, so the result falls back to topPkg.
                Object object = taskInfo.getClass().getField("windowMode").get(taskInfo);
                int windowMode = 0;
                if (object instanceof Integer) {
                    windowMode = ((Integer) object).intValue();
                } else {
                    LogUtils.logInfo("handoff-frontPackageUtils", "checkSplitResult object is not instanceof ");
                }
                LogUtils.logInfo("handoff-frontPackageUtils", "checkSplitResult windowMode:" + windowMode);
                if (windowMode == 3 || windowMode == 4 || windowMode == 100 || windowMode == 101 || windowMode == 102) {
                    splitTopPkg = taskInfo.topActivity.getPackageName();
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoExtAPIException | NoSuchMethodError e) {
            // Any reflection or extension-API failure leaves splitTopPkg null, so the method
            // returns topPkg.
            Log.e("handoff-frontPackageUtils", "checkSplitResult NoSuchFieldException or IllegalAccessException or NoExtAPIException");
        }
        String tmpFrontPkg = splitTopPkg;
        if (splitTopPkg != null) {
            return tmpFrontPkg;
        }
        return topPkg;
    }
}
