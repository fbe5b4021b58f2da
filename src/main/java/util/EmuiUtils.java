/*
 * Gathers app and device facts (packed app version, brand, device name, beta and test user flags,
 * 5 GHz support, companion package availability, Bluetooth name) from PackageManager, system
 * properties and Settings. getAppVersionCode and parseVersionCode pack a four-part dotted version
 * into one int with eight bits per part, and compareVersion compares only the top sixteen bits of
 * two such values. isCompanionAppAvailable first reads the static flag isEmuiAboveLimit, which is
 * not assigned anywhere in this class. Lookups that fail end in a fallback value such as -1, "" or
 * false and a log line.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.system.BuildEx;

import app.handoff11.AppLogger;

/**
 * EMUI版本工具类
 *
 */
public final class EmuiUtils {
    /**
     * Shift counts that place the four version parts in descending bytes: part 0 in bits 24-31,
     * part 1 in bits 16-23, part 2 in bits 8-15 and part 3 in the lowest byte.
     */
    private static final int TIMES_MOVE_EIGHT = 8;

    private static final int TIMES_MOVE_SIXTEEN = 16;

    private static final int TIMES_MOVE_TWENTY_FOUR = 24;

    /**
     * 获取App版本号
     *
     * @param context 上下文
     * @return 应用程序版本号
     */
    public static int getAppVersionCode(Context context) {
        // Stays -1 unless versionName has exactly four dot-separated numeric parts. The sum is
        // assigned only after all four parses succeed, so a failed parse leaves -1.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String[] versions = packageInfo.versionName.split("\\.");
            if (versions.length == 4) {
                versionCode =
                        (Integer.parseInt(versions[0]) << TIMES_MOVE_TWENTY_FOUR)
                                + (Integer.parseInt(versions[1]) << TIMES_MOVE_SIXTEEN)
                                + (Integer.parseInt(versions[2]) << TIMES_MOVE_EIGHT)
                                + Integer.parseInt(versions[3]);
            }

            AppLogger.info("Handoff-EmuiUtils", "versionName is "
                    + packageInfo.versionName
                    + ", self versionCode is "
                    + versionCode);
        } catch (PackageManager.NameNotFoundException | NumberFormatException | IndexOutOfBoundsException e) {
            // Reached when the app's own package lookup fails or a part is not a number; the
            // method still returns -1.
            AppLogger.warn("Handoff-EmuiUtils", "fail to get app version error.");
        }

        return versionCode;
    }

    /**
     * 获取App版本名称
     *
     * @param context 上下文
     * @return 应用程序版本名称
     */
    public static String getAppVersionName(Context context) {
        // A null context yields "" before the PackageManager is touched, and a failed lookup also
        // leaves "".
        if (context == null) {
            return "";
        }
        String appVersionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException | IndexOutOfBoundsException e) {
            AppLogger.warn("Handoff-EmuiUtils", "fail to get app version error.");
        }
        return appVersionName;
    }

    /**
     * 获取手机品牌。如果品牌已定制则返回"useBrandCust"
     *
     * @return 品牌
     */
    public static String getBrand() {
        // The customization check runs first, so a customized device returns "useBrandCust" even
        // when its OS brand is "harmony".
        if (isBrandCustomized()) {
            return "useBrandCust";
        }
        if ("harmony".equals(BuildEx.getOsBrand())) {
            return "HarmonyOS";
        }
        return Build.BRAND;
    }

    /**
     * 获取设备名称
     *
     * @param context 上下文
     * @return 设备名称
     */
    public static String getDeviceName(Context context) {
        if (context == null) {
            return "";
        }
        // Falls back in order: the global "unified_device_name" setting, then the marketing-name
        // property, then Build.MODEL. Each null or empty result moves on to the next source.
        String deviceName = Settings.Global.getString(context.getContentResolver(), "unified_device_name");
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = SystemPropertiesEx.get("ro.config.marketing_name", "");
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.MODEL;
        }
        return deviceName;
    }

    /**
     * 将版本名称字符串转化为版本代码
     *
     * @param versionName 版本名称
     * @return 版本代码
     */
    public static int parseVersionCode(String versionName) {
        // Uses the same packing as getAppVersionCode. Null input, or a string without exactly four
        // parts such as "1.2.3", returns -1.
        int versionCode = -1;
        try {
            if (versionName == null) {
                Log.w("Handoff-EmuiUtils", "getVersion: version code is null");
                return -1;
            }
            String[] versions = versionName.split("\\.");
            if (versions.length == 4) {
                versionCode = (Integer.parseInt(versions[0]) << TIMES_MOVE_TWENTY_FOUR)
                        + (Integer.parseInt(versions[1]) << TIMES_MOVE_SIXTEEN)
                        + (Integer.parseInt(versions[2]) << TIMES_MOVE_EIGHT)
                        + Integer.parseInt(versions[3]);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            AppLogger.warn("Handoff-EmuiUtils", "fail to get app version error.");
        }

        return versionCode;
    }

    /**
     * 判断是否品牌已定制
     *
     * @return true：品牌已定制 false：品牌未定制
     */
    public static boolean isBrandCustomized() {
        boolean isBrandCast = false;
        try {
            // Defaults to false when the property is unset. A NoExtAPIException from the extension
            // API also leaves false. The result is logged on every call.
            isBrandCast = com.huawei.android.os.SystemPropertiesEx.getBoolean("hw_sc.product.useBrandCust", false);
        } catch (NoExtAPIException e) {
            Log.e("Handoff-EmuiUtils", "no ext api exception");
        }
        SinkLogHelper.logStringAndFlag("brand cast result : ", isBrandCast, "Handoff-EmuiUtils");
        return isBrandCast;
    }

    /**
     * 日志系统灌入的usertype判断，以便区分用户版本是否Beta版本
     *
     * @return true beta版本，false 发布版本
     */
    public static boolean isBetaUser() {
        // An unset property reads as 0, which gives false. Only user type 3 counts as beta here.
        final int type = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
        LogUtils.checkModuleLoggable("Handoff-EmuiUtils");
        return type == 3;
    }

    /**
     * 筛选是否为测试用户版本
     *
     * @return 是否为测试用户
     */
    public static boolean isTestUser() {
        final int usertype = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
        // Accepts types 3 and 5, so every user that isBetaUser reports as beta is also a test
        // user.
        return (usertype == 3 || usertype == 5);
    }

    /**
     * 协碰版本比较
     *
     * @param context  上下文
     * @param version  待比较版本
     * @param orgValue 为2时视为版本一致
     * @return 返回比较结果：-1,0,1
     */
    public static int compareVersion(Context context, int version, int orgValue) {
        int retStatus = 0;
        // 比较版本的前16位，得出一致性结果
        int otherVersion = version & 0XFFFF0000;
        int localVersion = getAppVersionCode(context) & 0XFFFF0000;

        // orgValue 2 forces 0 whatever the two versions are.
        if (otherVersion == localVersion || orgValue == 2) {
            retStatus = 0;
        } else if (otherVersion < localVersion) {
            retStatus = -1;
        } else {
            retStatus = 1;
        }
        return retStatus;
    }

    /**
     * 判断5G WIFI是否可用
     *
     * @param context 上下文
     * @return 返回查询结果
     */
    public static boolean is5GHzSupported(Context context) {
        Object service = context.getSystemService(Context.WIFI_SERVICE);
        // The instanceof test also turns a null service into false.
        if (service instanceof WifiManager) {
            WifiManager wifiManager = (WifiManager) service;
            return wifiManager.is5GHzBandSupported();
        }
        return false;
    }

    /**
     * 查询伴随app
     *
     * @param context 上下文
     * @return 伴随app是否可用
     */
    public static boolean isCompanionAppAvailable(Context context) {
        boolean isMatched = false;
        // When this flag is true, the method returns true without any package lookup.
        if (isEmuiAboveLimit) {
            AppLogger.info("Handoff-EmuiUtils", "emui is greater than 8.1");
            return true;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a missing package. When this package
            // is absent, the exception is caught here and the nearby check below still runs.
            try {
                PackageInfo iConnectInfo = packageManager.getPackageInfo("com.huawei.iconnect", 0);
                // Any installed iconnect with versionCode 2 or above is enough on its own. An
                // older iconnect falls through to the nearby check.
                if (iConnectInfo != null && iConnectInfo.versionCode >= 2) {
                    AppLogger.info("Handoff-EmuiUtils", "iconnect version is match. version code is " + iConnectInfo.versionCode);
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.warn("Handoff-EmuiUtils", "iconnect package not found.");
            }
            // A missing nearby package throws NameNotFoundException, which the outer catch turns
            // into false.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.huawei.nearby", 0);
            if (packageInfo == null) {
                AppLogger.warn("Handoff-EmuiUtils", "fail to get nearby package.");
                return false;
            }

            // A nearby versionCode of at least 800400 is required, and Class.forName("h3.i") must
            // also load. A ClassNotFoundException is caught below and leaves isMatched false.
            if (packageInfo.versionCode >= 800400) {
                Class.forName("h3.i");
                isMatched = true;
            } else {
                AppLogger.warn("Handoff-EmuiUtils", "nearby version is too small. versionCode is "
                        + packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException
                | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("Handoff-EmuiUtils", AppLogger.getCallerPrefix() + "occur exception.", e);
        }
        return isMatched;
    }

    /**
     * 华为自定义蓝牙名称
     *
     * @param context 上下文
     * @return 设备的蓝牙名称
     */
    public static String getBluetoothName(Context context) {
        // Settings.Secure.getString returns null when the setting is absent, so callers can
        // receive null.
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
    }

    /**
     * Public mutable flags that start false. Only isInitialized is volatile, so writes to it are
     * visible across threads. Within this class, only isEmuiAboveLimit is read.
     */
    public static volatile boolean isInitialized;

    public static boolean isHuawei;

    public static boolean isEmuiAboveLimit;
}
