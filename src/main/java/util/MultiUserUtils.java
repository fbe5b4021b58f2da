/*
 * Handles multi-user state for the process. A lazily created singleton holds a broadcast receiver
 * that, on a user switch, clears notifications, unregisters itself and kills the current process.
 * It also checks whether the process uid and the current user count as primary or owner.
 * receiverRegistered must be set by whoever registers the receiver, because the receiver
 * unregisters itself only when that flag is true.
 */
package util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.handoff15.NotificationUtils;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

/**
 * MultiUser 管理类
 *
 */
public final class MultiUserUtils {

    public static volatile MultiUserUtils instance;

    public boolean receiverRegistered = false;

    /**
     * 获取 MultiUser 管理类实例
     *
     * @return 返回一个 MultiUserUtils 实例
     */
    public static MultiUserUtils getInstance() {
        // Double-checked locking: the volatile field publishes a fully constructed instance, and
        // the second null check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (MultiUserUtils.class) {
                if (instance == null) {
                    instance = new MultiUserUtils();
                }
            }
        }
        return instance;
    }

    public BroadcastReceiver userSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e("handoff-MultiUserUtils", "intent is null");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.e("handoff-MultiUserUtils", "getAction is null");
                return;
            }

            LogUtils.checkModuleLoggable("handoff-MultiUserUtils");
            // Order matters because exitProcess ends the process: notifications are cancelled and
            // the receiver unregistered first, since nothing after exitProcess can be relied on to
            // run.
            if (action.equals("android.intent.action.USER_SWITCHED")) {
                NotificationUtils.getInstance(context).cancelAll();
                // 注销用户切换监听
                MultiUserUtils multiUserUtils = MultiUserUtils.getInstance();
                LogUtils.checkModuleLoggable("handoff-MultiUserUtils");
                if (context == null) {
                    Log.e("handoff-MultiUserUtils", "mContext is null");
                } else if (multiUserUtils.receiverRegistered) {
                    // The flag is cleared before unregistering, so an IllegalArgumentException
                    // from an already removed receiver does not leave it set.
                    multiUserUtils.receiverRegistered = false;
                    try {
                        context.unregisterReceiver(multiUserUtils.userSwitchReceiver);
                    } catch (IllegalArgumentException exception) {
                        LogUtils.logInfo("handoff-MultiUserUtils", "unregisterBroadCastReceiver IllegalArgumentException");
                    }
                }
                // Logs the user handle extra, or -1 when it is absent.
                TextHelper.logWarnStringInt("exit process! Receive ACTION_USER_SWITCHED UserId is",
                        CollaborationUtils.readIntExtra(intent, "android.intent.extra.user_handle", -1),
                        "handoff-MultiUserUtils");
                exitProcess();
            } else {
                Log.w("handoff-MultiUserUtils", "don't know action :" + action);
            }
        }
    };

    /**
     * Kills the current process by its own pid; if a SecurityException is thrown, it is logged and
     * the method returns normally.
     */
    public void exitProcess() throws RuntimeException {
        try {
            int processId = Process.myPid();
            Process.killProcess(processId);
        } catch (SecurityException exception) {
            Log.e("handoff-MultiUserUtils", "System.exit SecurityException");
        }
    }

    public boolean isPrimaryUserProcess() {
        int processUid = Process.myUid();
        LogUtils.logInfo("handoff-MultiUserUtils",
                TextHelper.buildStringIntString("current processUid:", processUid, " UserHandle:")
                        .append(Process.myUserHandle())
                        .toString());
        // Decided from the uid value alone: uids below 1000000 count as primary.
        return processUid < 1000000;
    }

    /**
     * 如果当前用户为机主则返回true
     *
     * @param context 上下文
     * @return 如果是机主返回true，否则返回false
     */
    public boolean isOwnerUser(Context context) {
        if (context == null) {
            Log.e("handoff-MultiUserUtils", "isOwnerUser : context is null !");
            return false;
        }

        // If the reflective call fails, currentUserId keeps its initial 0, so the method returns
        // true in that case.
        int currentUserId = 0;
        try {
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            currentUserId = (int) method.invoke(context);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            Log.e("handoff-MultiUserUtils", TextHelper.startBuilder("get current user Exception :")
                    .append(exception.getMessage())
                    .toString());
        }

        TextHelper.logDebugStringInt("isOwnerUser currentUserId:",
                currentUserId,
                "handoff-MultiUserUtils");
        return currentUserId == 0;
    }
}
