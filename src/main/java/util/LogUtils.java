/*
 * Gates Android logging on vendor switches. The static block reads three boolean fields from
 * android.util.Log by reflection, plus a user-type property. logInfo, logVerbose and logDebug
 * print only when one of those switches allows it, while the warn and error methods always print.
 * LogSwitchObserver re-evaluates the switches when notified, either forcing remote logging on or
 * rerunning initLogFields. All state is static and shared by every caller.
 */
package util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;

import java.lang.reflect.Field;

import app.handoff2.TextHelper;

/**
 * 日志工具类
 */
public final class LogUtils {
    public static boolean hwLogEnabled;

    public static boolean hwModuleLogEnabled;

    public static boolean hwInfoEnabled;

    public static boolean remoteLogEnabled;

    /**
     * Context read by the observer; while it is null, onChange returns without changing any
     * switch.
     */
    public static Context context;

    /**
     * Created during class initialization with new Handler(), which binds to the current thread's
     * Looper and throws if that thread has none, so the first use of LogUtils must happen on a
     * Looper thread.
     */
    public static LogSwitchObserver observer = new LogSwitchObserver();

    static {
        initLogFields();
    }

    /**
     * 通过反射机制获取系统日志开关的初始状态
     */
    public static void initLogFields() {
        try {
            // All three lookups happen before any flag is assigned, so if any field is missing no
            // flag changes, and remoteLogEnabled also keeps its old value.
            Field hwLogField = Log.class.getField("HWLog");
            Field hwModuleLogField = Log.class.getField("HWModuleLog");
            Field hwInfoField = Log.class.getField("HWINFO");
            hwLogEnabled = hwLogField.getBoolean(null);
            hwModuleLogEnabled = hwModuleLogField.getBoolean(null);
            hwInfoEnabled = hwInfoField.getBoolean(null);
            int usertype = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
            // Uses the same user-type test as EmuiUtils.isTestUser: 3 or 5 enables remote logging,
            // and an unset property reads as 0 and disables it.
            remoteLogEnabled = (usertype == 3 || usertype == 5);
            logInfo("Handoff-Log", "HWLog:" + hwLogEnabled +
                    " HWModuleLog:" + hwModuleLogEnabled +
                    " HWINFO:" + hwInfoEnabled);
        } catch (IllegalArgumentException exception) {
            Log.e("Handoff-Log", TextHelper.startBuilder("getLogField--IllegalArgumentException")
                    .append(exception.getMessage())
                    .toString());
        } catch (IllegalAccessException exception) {
            Log.e("Handoff-Log", TextHelper.startBuilder("getLogField--IllegalAccessException")
                    .append(exception.getMessage())
                    .toString());
        } catch (NoSuchFieldException exception) {
            Log.e("Handoff-Log", TextHelper.startBuilder("getLogField--NoSuchFieldException")
                    .append(exception.getMessage())
                    .toString());
        }
    }

    /**
     * INFO日志
     *
     * @param tag 标签
     * @param msg 日志信息字符串
     */
    public static void logInfo(String tag, String msg) {
        // Module logging here checks the fixed tag "Handoff-Log" at INFO, not the caller's tag as
        // logVerbose and logDebug do; any one of the three switches is enough to print.
        boolean moduleSwitch = hwModuleLogEnabled && Log.isLoggable("Handoff-Log", Log.INFO);
        if (hwLogEnabled || moduleSwitch || remoteLogEnabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * VERBOSE日志
     *
     * @param tag 标签
     * @param msg 日志信息字符串
     */
    public static void logVerbose(String tag, String msg) {
        boolean moduleSwitch = hwModuleLogEnabled && Log.isLoggable(tag, Log.VERBOSE);
        if (hwLogEnabled || moduleSwitch || remoteLogEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * DEBUG日志
     *
     * @param tag 标签
     * @param msg 日志信息字符串
     */
    public static void logDebug(String tag, String msg) {
        boolean moduleSwitch = hwModuleLogEnabled && Log.isLoggable(tag, Log.DEBUG);
        if (hwLogEnabled || moduleSwitch || remoteLogEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * WARN日志
     *
     * @param tag 标签
     * @param msg 日志信息字符串
     */
    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * ERROR日志
     *
     * @param tag 标签
     * @param msg 日志信息字符串
     */
    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Check if module is loggable at DEBUG.
     *
     * @param tag 标签
     */
    public static void checkModuleLoggable(String tag) {
        if (hwModuleLogEnabled) {
            Log.isLoggable(tag, Log.DEBUG);
        }
    }

    /**
     * 输出文件传输ERROR日志
     *
     * @param msg 日志信息
     */
    public static void logFileTransportError(String msg) {
        Log.e("HandoffFileTransportUtils", msg);
    }

    /**
     * 输出分布式文件管理ERROR日志
     *
     * @param msg 日志信息
     */
    public static void logDfsError(String msg) {
        Log.e("handoff-dfs-DistributedFileManager", msg);
    }

    /**
     * 远程日志开关观察者
     */
    public static final class LogSwitchObserver extends ContentObserver {

        /**
         * 普通构造器
         */
        public LogSwitchObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (context == null) {
                return;
            }
            String remoteLogState = null;
            try {
                remoteLogState = Settings.Global.getString(context.getContentResolver(), "hiview_remote_log_state");
            } catch (IllegalStateException error) {
                Log.e("Handoff-Log", "get remote log state error");
            }
            logInfo("Handoff-Log", "onChange remoteLogState: " + remoteLogState);
            // A value starting with "9" turns remote logging on. Any other value, or null after a
            // failed read, reruns initLogFields, which recomputes remoteLogEnabled from the user
            // type and so can turn it back off.
            if (!TextUtils.isEmpty(remoteLogState) && remoteLogState.startsWith("9")) {
                remoteLogEnabled = true;
            } else {
                initLogFields();
            }
        }
    }
}
