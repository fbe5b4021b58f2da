/*
 * Opens OneHopConnectActivity screens for continuity flows. Each public launcher builds an
 * explicit intent to that activity, picks the screen with an action string plus optional extras,
 * and starts it from the shared context. Every intent carries FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when an activity is started from a non-activity context. A missing activity is
 * only logged.
 */
package app.onehop2;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.ui.OneHopConnectActivity;

import app.handoff11.AppLogger;

import nfc.BaseStore;

import util.LogUtils;

/**
 * Process-wide singleton. The context is read once from OneHopApplication.themeContext when the
 * instance is created, and every launch below uses it.
 */
public final class OneHopViewManager {
    public static volatile OneHopViewManager instance;

    public Context context = OneHopApplication.themeContext;

    public BaseStore callback;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check under the class lock keeps two threads from both creating
     * one.
     */
    public static OneHopViewManager getInstance() {
        LogUtils.checkModuleLoggable("OnehopViewManager");
        if (instance == null) {
            synchronized (OneHopViewManager.class) {
                if (instance == null) {
                    instance = new OneHopViewManager();
                }
            }
        }
        return instance;
    }

    public final void startRetouchActivity() {
        LogUtils.checkModuleLoggable("OnehopViewManager");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OneHopConnectActivity.class);
        intent.setAction("com.huawei.pcassistant.ACTION_CONTINUTIY_RETOUCH");
        // Only ActivityNotFoundException is caught and logged; any other launch error propagates
        // to the caller, as in the launchers below.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
        }
    }

    public final void showExceedSizeFailed(long maxSize) {
        LogUtils.checkModuleLoggable("OnehopViewManager");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OneHopConnectActivity.class);
        intent.setAction("com.huawei.pcassistant.ACTION_EXCEED_SIZE_FAILED");
        // The size limit reaches the activity as the long extra maxSize.
        intent.putExtra("maxSize", maxSize);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
        }
    }

    public final void showContinuityFailed() {
        LogUtils.checkModuleLoggable("OnehopViewManager");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OneHopConnectActivity.class);
        intent.setAction("com.huawei.pcassistant.ACTION_CONTINUTIY_FAIL");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
        }
    }

    /**
     * Shows the notice that the page in front does not support continuity.
     */
    public final void notifyPageUnSupportContinuityFail() {
        LogUtils.checkModuleLoggable("OnehopViewManager");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OneHopConnectActivity.class);
        intent.setAction("com.huawei.pcassistant.ACTION_PAGE_UNSUPPORT_CONTINUITY_FAILED");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
        }
    }

    /**
     * Unlike the other launchers, it skips the loggable check and uses ActivityOptions to start
     * the activity on the display returned by AppLogger.getDisplayId. causeOfDownload is passed
     * through unchanged as an int extra.
     */
    public final void startDownloadActivity(String
                                                    sourcePkgName, String
                                                    sourceAppName, int
                                                    causeOfDownload) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, OneHopConnectActivity.class);
        intent.setAction("com.huawei.pcassistant.ACTION_CONTINUITY_DOWNLOAD");
        intent.putExtra("SOURCE_PKG_NAME", sourcePkgName);
        intent.putExtra("SOURCE_APP_NAME", sourceAppName);
        intent.putExtra("EXTRA_CAUSE_OF_DOWNLOAD", causeOfDownload);
        try {
            Context context = this.context;
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            activityOptions.setLaunchDisplayId(AppLogger.getDisplayId());
            context.startActivity(intent, activityOptions.toBundle());
        } catch (ActivityNotFoundException e) {
            Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
        }
    }
}
