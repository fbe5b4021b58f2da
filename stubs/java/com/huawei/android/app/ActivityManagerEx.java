// Stand-in for the vendor framework class com.huawei.android.app.ActivityManagerEx (not available off the phone): activity manager extras for casting and multi-display; no cast display exists here.
package com.huawei.android.app;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityManagerEx {
    /** Notifiers registered by reason, so a run can drive them. */
    public static final Map<String, IHwActivityNotifierEx> NOTIFIERS = new ConcurrentHashMap<>();

    public static volatile Messenger multiDisplayMessenger;

    public static boolean isMirrorCast(String castType) {
        return false;
    }

    /** Id of the virtual display of a cast; -1 as no such display exists. */
    public static int getVirtualDisplayId(String castType) {
        return -1;
    }

    public static int getCurrentUser() {
        return 0;
    }

    public static boolean isCastMode(int mode) {
        return false;
    }

    public static void registerMultiDisplayMessenger(Messenger messenger) {
        multiDisplayMessenger = messenger;
    }

    public static void unregisterMultiDisplayMessenger(Messenger messenger) {
        if (multiDisplayMessenger == messenger) {
            multiDisplayMessenger = null;
        }
    }

    public static void moveStacksToDisplay(int fromDisplayId, int toDisplayId, boolean isOnTop) {
    }

    public static void registerHwActivityNotifier(IHwActivityNotifierEx notifier, String reason) {
        if (notifier != null && reason != null) {
            NOTIFIERS.put(reason, notifier);
        }
    }

    public static void unregisterHwActivityNotifier(IHwActivityNotifierEx notifier) {
        NOTIFIERS.values().remove(notifier);
    }

    public static boolean isPadCastMaxSizeEnable() {
        return false;
    }

    public static boolean isDisplayHoldScreen(int displayId) {
        return false;
    }

    /** Info of the top activity ("activityInfo", "orientation", ...) as the system reports it; empty until a run puts the top app's. */
    public static final Bundle TOP_ACTIVITY = new Bundle();

    public static Bundle getTopActivity() {
        return new Bundle(TOP_ACTIVITY);
    }

    public static int getTopFocusedDisplayId() {
        return 0;
    }

    public static List<ActivityManager.RunningTaskInfo> getVisibleTasks() {
        return new ArrayList<>();
    }

    public static Configuration getConfiguration() throws RemoteException {
        return new Configuration(Resources.getSystem().getConfiguration());
    }
}
