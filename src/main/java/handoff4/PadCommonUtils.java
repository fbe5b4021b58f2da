/*
 * Static helpers for the handoff pad side that wrap platform queries so callers get a plain value
 * instead of an exception. They read package state through PackageManager, screen and lock state
 * through PowerManager and KeyguardManager, flags from Settings.Global and system properties, and
 * the account login flag through a content provider. Most failures are logged and mapped to a
 * fixed fallback value, and each method documents its own choice. Some calls reach platform
 * internals by reflection and swallow every reflective failure. The only shared state is LOCK_OBJ,
 * which serializes the login query, plus masking and hashing helpers that shorten identifiers
 * before they are logged or compared.
 */
package handoff4;

import android.app.KeyguardManager;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import app.handoff15.HandoffManager;
import android.net.wifi.WifiManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;


import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.os.PowerManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.pgmng.plug.PowerKit;
import com.huawei.android.util.HwPCUtilsEx;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import app.projection.device.OneHopDeviceStatus;
import dragdrop.transfer.DragFileManager;
import handoff.stream.HandoffDataReceiver;
import handoff.stream.PrefixStreamChannel;
import stream.ByteChannel;
import util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PadCommonUtils {
    /**
     * Public lock held around the login content-provider query in isAccountLogin; other code
     * synchronizing on it is serialized with that query.
     */
    public static final Object LOCK_OBJ = new Object();

    private static final String TAG = "Handoff-PAD-CommonUtils";

    /**
     * Together with KEEP_END, sets how many leading and trailing characters maskMiddle keeps
     * visible; strings of 10 or fewer characters are left unmasked.
     */
    private static final int KEEP_START = 5;

    private static final int KEEP_END = 5;

    private static final String HASH_SHA_ALG = "SHA-512";

    /**
     * Number of decimal digits generatePinCode produces.
     */
    private static final int PIN_CODE_LEN = 6;

    /**
     * Pad character placed before single-digit hex bytes so each byte becomes exactly two hex
     * characters.
     */
    private static final char SHA_TRANS_DEFAULT_CODE = '0';

    public static final ChannelType DEFAULT_CHANNEL = ChannelType.DEFAULT_CHANNEL;

    /**
     * hashSha512 keeps only this many hex characters of the 128-character SHA-512 hex digest.
     */
    private static final int HASH_CODE_LEN = 32;

    /**
     * Value of the provider's "hasLogin" column that isAccountLogin treats as logged in.
     */
    private static final int HAS_LOGIN = 1;

    private static final String HAS_LOGIN_URI = "content://com.huawei.hwid.api.provider/has_login";

    /**
     * The ONE/TWO/THREE/SIX numbers and REPLACE_NUMBER are the length thresholds and kept-prefix
     * sizes used by maskName.
     */
    private static final int ONE_NUMBER = 1;

    private static final int TWO_NUMBER = 2;

    private static final int THREE_NUMBER = 3;

    private static final int SIX_NUMBER = 6;

    private static final String RANDOM_TYPE = "SHA1PRNG";

    /**
     * Settings.Global key read by isWifiRepeaterOn, where 1 means on.
     */
    private static final String WIFI_REPEATER_STR = "wifi_repeater_on";

    /**
     * Settings.Global key read by isKidsModeRunning, where 1 means running.
     */
    private static final String KIDS_MODE_ON    = "hwkidsmode_running";

    /**
     * Connection type compared against HandoffConnMgr.mConnectType in isDesktopMode.
     */
    private static final int DESKTOPMODE = 2;

    private static final int REPLACE_NUMBER = 4;

    /**
     * op is passed unchanged as the PackageManager component enabled state; DONT_KILL_APP keeps
     * the owning app process alive while the state changes.
     */
    public static void setComponentEnabled(Context context, Class<?> clazz, int op) {
        if (context != null) {
            ComponentName component = new ComponentName(context, clazz);
            PackageManager packgeManager = context.getPackageManager();
            packgeManager.setComponentEnabledSetting(component, op, PackageManager.DONT_KILL_APP);
        } else {
            Log.e(TAG, "setComponentEnabledSetting get context or clazz null error.");
        }
    }

    /**
     * Appends one map per remaining row, starting from the cursor's current position, and neither
     * rewinds nor closes the cursor, so the caller owns it. rows must be non-null. Duplicate
     * column names overwrite earlier values in the same map.
     */
    public static void readCursorRows(Cursor cursor, List<Map<String, Object>> rows) {
        if (cursor == null) {
            return;
        }
        int colCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < colCount; i++) {
                int type = cursor.getType(i);
                Object value = null;
                // Integers become Long and floats become Float; every other type, including null
                // and blob, falls to getString.
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        value = cursor.getFloat(i);
                        break;
                    default:
                        value = cursor.getString(i);
                        break;
                }
                map.put(cursor.getColumnName(i), value);
            }

            rows.add(map);
        }
    }

    /**
     * Only a missing target activity is caught; the intent itself is passed through without a
     * check.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        if (context == null) {
            Log.e(TAG, "startActivity:context is null or intent is null");
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "startActivity:ActivityNotFoundException");
        }
    }

    /**
     * Calls a static method found by reflection, so the receiver is null. Every reflective
     * failure, including an exception thrown inside the target, is logged and ignored, leaving
     * callers with no result to check.
     */
    public static void updateAppMagicWinStatus(int pid, int appId, int deviceId, int windowMode) {
        try {
            Class<?> winCls = Class.forName("com.huawei.android.magicwin.HwVelteLioManagerEx");
            Method method = winCls.getMethod("updateAppMagicWinStatusInMultiDevice", new Class[] {
                    int.class,
                    int.class,
                    int.class,
                    int.class
            });
            method.invoke(null, pid, appId, deviceId, windowMode);
        } catch (ClassNotFoundException e) {
            LogUtils.logInfo(TAG, "updateAppMagicWinStatusInMultiDevice ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.logInfo(TAG, "updateAppMagicWinStatusInMultiDevice NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.logInfo(TAG, "updateAppMagicWinStatusInMultiDevice IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.logInfo(TAG, "updateAppMagicWinStatusInMultiDevice InvocationTargetException");
        }
    }

    /**
     * wake up screen
     * param wakeUpTime wake up time, in ms
     * param wakeUpTag wake up reason tag to record wake up causation
     * param context context
     */
    public static void wakeLockScreen(Context context, Long wakeUpTime, String wakeUpTag) {
        if (context == null) {
            Log.e(TAG, "wakeUpScreen get context null error.");
            return;
        }
        LogUtils.logInfo(TAG, "wakeLockScreen, wakeUpTime:" + wakeUpTime + ", wakeUpTag:" + wakeUpTag);

        Object obj = context.getSystemService(Context.POWER_SERVICE);
        PowerManager pm = null;
        if (obj instanceof PowerManager) {
            pm = (PowerManager) obj;
        }
        if (pm != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken rather than only
            // keeping it on.
            final int flag = (PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP);
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(flag, wakeUpTag);
            // The timed acquire releases the lock by itself once wakeUpTime has passed.
            mWakeLock.acquire(wakeUpTime);
        }
    }

    /**
     * Unlike wakeLockScreen, this wakes the device directly through PowerManagerEx without holding
     * any wake lock, using the current uptime as the event time.
     */
    public static void wakeUpScreen(Context context) {
        if (context == null) {
            Log.e(TAG, "wakeUpScreen get context null error.");
            return;
        }

        Object obj = context.getSystemService(Context.POWER_SERVICE);
        if (obj instanceof PowerManager) {
            PowerManager pm = (PowerManager) obj;
            PowerManagerEx.wakeUp(pm, SystemClock.uptimeMillis(), "HwPCAssistantVerifySuccess");
        } else {
            Log.e(TAG, "systemService is null");
        }
    }

    /**
     * Example: "ABCDEFGHIJKL" (12 chars) becomes "ABCDE******HIJKL"; a 10-character string is
     * returned unchanged, and null returns null.
     */
    public static String maskMiddle(String secret) {
        if (secret == null) {
            return secret;
        }

        int len = secret.length();

        if (len <= KEEP_START + KEEP_END) {
            return secret;
        }

        return secret.substring(0, KEEP_START) + "******" + secret.substring(len - KEEP_END);
    }

    /**
     * check if package name has been installed.
     * @param context context
     * @param packageName packageName
     * @return true/false
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "context or packageName is null");
            return false;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 asks only for basic package info; an absent package throws
            // NameNotFoundException, which falls through to return false.
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkAppInstalled getPackageInfo NameNotFoundException");
        }
        return false;
    }

    /**
     * generate six bit random Numeric
     * @return pin code
     */
    public static String generatePinCode() {
        // Returns the empty string when the SHA1PRNG provider is unavailable, so callers must
        // check for "" rather than null.
        String pinCode = "";
        try {
            SecureRandom secureRandom = SecureRandom.getInstance(RANDOM_TYPE);
            StringBuilder code = new StringBuilder();
            int i = 0;
            while (i < PIN_CODE_LEN) {
                // Each iteration appends one digit 0-9, so leading zeros are kept, e.g. "042917".
                code.append(secureRandom.nextInt(10));
                i++;
            }
            pinCode = code.toString();
            LogUtils.logInfo(TAG, "Generate pin code");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Generate pin code failed.");
        }
        return pinCode;
    }

    /**
     * get application label
     * @param context context
     * @param packageName packageName
     * @return appName
     */
    public static String getAppName(Context context, String packageName) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        // Stays "" when the package is not found; a null packageName is passed to PackageManager
        // as is.
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            String errorLog = TextHelper.concatThreeStrings("getAppName failed, packageName: ", packageName,
                    " is not found");
            Log.e(TAG, errorLog);
        }
        return appName;
    }

    /**
     * Get available storage space in bytes.
     *
     * @return available storage space in bytes
     */
    public static long getAvailableStorageSpace(String path) {
        // Returns 0 for a null path or a path StatFs rejects, which callers cannot tell apart from
        // a full disk.
        long availableSpace = 0;
        if (path != null) {
            try {
                StatFs statFs = new StatFs(path);
                availableSpace = statFs.getAvailableBytes();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getAvailableStorageSpace failed");
            }
        }
        return availableSpace;
    }

    /**
     * Null or empty input gives an empty Optional, as does a missing SHA-512 provider. Otherwise
     * the 64-byte digest becomes 128 lowercase hex characters, and only the first 32 are returned,
     * so the result is a prefix of the hash rather than the full digest.
     */
    public static Optional<String> hashSha512(String input) {
        if (TextUtils.isEmpty(input)) {
            return Optional.empty();
        }
        Optional<String> result = Optional.empty();
        if (!TextUtils.isEmpty(input)) {
            try {
                MessageDigest sha = MessageDigest.getInstance(HASH_SHA_ALG);
                sha.update(input.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = transformIntHexString(sha.digest());
                result = Optional.of(hexString.toString());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "MessageDigest getInstance fail: ");
            }
        }
        if (!result.isPresent()) {
            return Optional.empty();
        }
        String hashStr = result.get();
        if (TextUtils.isEmpty(hashStr)) {
            return Optional.empty();
        }
        if (hashStr.length() >= HASH_CODE_LEN) {
            hashStr = hashStr.substring(0, HASH_CODE_LEN);
            return Optional.of(hashStr);
        }
        return Optional.of(hashStr);
    }

    /**
     * If the remote configuration cannot be fetched, the scale comes from a freshly constructed
     * Configuration with its default value.
     */
    public static float getFontSize() {
        Configuration curConfig = new Configuration();
        try {
            curConfig.updateFrom(ActivityManagerEx.getConfiguration());
        } catch (RemoteException exe) {
            Log.e(TAG, "Unable to retrieve font size");
        }
        LogUtils.logInfo(TAG, TextHelper.startBuilder("getFontSize, Font size is ").append(curConfig.fontScale).toString());

        return curConfig.fontScale;
    }

    /**
     * Returns null when the top-activity bundle carries no ActivityInfo or an empty package name.
     */
    public static String getCurrentPackageName() {
        String curPackageName = null;
        Bundle activityBundle = ActivityManagerEx.getTopActivity();
        ActivityInfo activityInfo = (ActivityInfo) activityBundle.getParcelable("activityInfo");
        if (activityInfo != null && !TextUtils.isEmpty(activityInfo.packageName)) {
            curPackageName = activityInfo.packageName;
        }
        TextHelper.logDebugStrings("curPackageName is ", curPackageName, TAG);
        return curPackageName;
    }

    /**
     * Keeps at most the first six characters and passes them with a six-asterisk suffix to
     * SinkLogHelper.concatStrings; shorter ids such as "abc" are kept whole. Returns null for null
     * input.
     */
    public static String getPartNetworkId(String networkId) {
        String partNetworkId = null;

        if (networkId == null) {
            Log.w(TAG, "getPartNetworkIdString: networkdId is null");
            return partNetworkId;
        }

        String localNetworkId6 = networkId;
        if (networkId.length() >= 6) {
            localNetworkId6 = networkId.substring(0, 6);
        }
        partNetworkId = SinkLogHelper.concatStrings(localNetworkId6, "******");
        return partNetworkId;
    }

    /**
     * Turns each digest byte into two lowercase hex characters, e.g. 0x0A becomes "0a" and -1
     * becomes "ff".
     */
    private static StringBuilder transformIntHexString(byte[] messageDigest) {
        StringBuilder hexString = new StringBuilder();
        for (byte hashCode : messageDigest) {
            // Masking with 0xFF stops sign extension, so a negative byte maps to 128-255 instead
            // of a negative int with a long hex string.
            int hexCode = hashCode & 0xFF;
            String hexStr = Integer.toHexString(hexCode);
            if (hexStr.length() == 1) {
                hexString.append(SHA_TRANS_DEFAULT_CODE);
            }
            hexString.append(hexStr);
        }
        return hexString;
    }

    /**
     * check whether worlds account is login
     * @param context context
     * @return true/false
     */
    public static boolean isAccountLogin(Context context) {
        // A null context reports logged in, the opposite of a null cursor, which reports logged
        // out.
        if (context == null) {
            Log.e(TAG, "isAccountLogin: true. context is null");
            return true;
        }
        Context appContext = context.getApplicationContext();
        ContentResolver resolver = appContext.getContentResolver();
        int isLogin = 0;
        Cursor cursor = null;

        try {
            // Only the query runs under LOCK_OBJ; reading the rows and closing the cursor happen
            // outside the lock.
            synchronized (LOCK_OBJ) {
                cursor = resolver.query(Uri.parse(HAS_LOGIN_URI), null, null, null, null);
            }
            List<Map<String, Object>> cursorRows = new ArrayList<>();
            // readCursorRows returns at once on a null cursor, so calling it before the null check
            // is harmless.
            readCursorRows(cursor, cursorRows);
            if (cursor == null) {
                Log.e(TAG, "isAccountLogin: false. cursor is null");
                return false;
            }
            // The first row whose "hasLogin" value is a Long decides the result; any other value
            // type is skipped.
            for (Map<String, Object> map : cursorRows) {
                if (map == null) {
                    continue;
                }
                Object item = map.get("hasLogin");
                if (item instanceof Long) {
                    isLogin = ((Long) item).intValue();
                    break;
                }
            }
        } catch (IllegalArgumentException ex) {
            LogUtils.checkModuleLoggable(TAG);
        } finally {
            // The cursor is closed here on every path, including the early return for a null
            // cursor and the IllegalArgumentException path, which leaves isLogin at 0.
            if (cursor != null) {
                cursor.close();
            }
        }
        SinkLogHelper.logStringAndFlag("isAccountLogin: ", isLogin == HAS_LOGIN, TAG);
        return isLogin == HAS_LOGIN;
    }

    /**
     * judge whether specified application is installed and enable
     * @param context context
     * @param packageName name of package
     * @return true means that this app is installed
     */
    public static boolean isAppExist(Context context, String packageName) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages whose data is kept after uninstall,
            // so the enabled check below is what excludes them.
            info = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "app is not exist!");
        }
        boolean isAppExist = (info != null) && info.enabled;
        SinkLogHelper.logStringAndFlag("isAppExist = ", isAppExist, TAG);
        return isAppExist;
    }

    /**
     * True only when PowerKit is available and reports package type 5 for the top app; a missing
     * instance or a RemoteException gives false.
     */
    public static boolean isForegroundAppSpecialType() {
        String foreGroundApp;
        PowerKit instance;
        try {
            instance = PowerKit.getInstance();
            if (instance != null) {
                ContextThemeWrapper context = OneHopApplication.themeContext;
                foreGroundApp = instance.getTopFrontApp(context);
                int appPkgType = instance.getPkgType(context, foreGroundApp);
                LogUtils.logInfo(TAG, "foreGroundApp:" + foreGroundApp + " appPkgType:" + appPkgType);
                if (appPkgType == 5) {
                    return true;
                }
            }
            return false;
        } catch (RemoteException e) {
            Log.e(TAG, "get foreGroundApp failed");
            return false;
        }
    }

    public static boolean isInstantShareWorking() {
        // Either of the two system properties being true counts as working; both default to false
        // when unset.
        boolean isSending = SystemPropertiesEx.getBoolean("instantshare.sending", false);
        boolean isReceiving = SystemPropertiesEx.getBoolean("instantshare.receiving", false);
        boolean status = isSending || isReceiving;

        StringBuilder logInfo = TextHelper.startBuilder("instant share is working ");
        TextHelper.logDebugBuilderBoolean(logInfo, status, TAG);

        return status;
    }

    public static boolean isKidsModeRunning(Context context) {
        if (context == null) {
            return false;
        }

        int kidsModeStatus = Settings.Global.getInt(context.getContentResolver(), KIDS_MODE_ON, 0);

        boolean isKidsModeOn = (kidsModeStatus == 1);

        SinkLogHelper.logStringAndFlag("KidsMode is running ", isKidsModeOn, TAG);
        return isKidsModeOn;
    }

    /**
     * Delegates to HwPCUtilsEx and only adds a log line.
     */
    public static boolean isPcCastMode() {
        boolean isPcMode = HwPCUtilsEx.isPcCastMode();
        SinkLogHelper.logStringAndFlag("PcMode is running ", isPcMode, TAG);
        return isPcMode;
    }

    /**
     * Reads the connect type straight from the HandoffConnMgr singleton with no synchronization,
     * so it reflects whatever value is current at the moment of the call.
     */
    public static boolean isDesktopMode() {
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        return connMgr.mConnectType == DESKTOPMODE;
    }

    /**
     * getRunningDeviceType is called twice, so the two comparisons may see different values if the
     * type changes in between.
     */
    public static boolean isSpecialState() {
        return OneHopDeviceStatus.getRunningDeviceType() == 2
                || OneHopDeviceStatus.getRunningDeviceType() == 8;
    }

    /**
     * Returns true when the screen is not interactive or the keyguard is locked. A null context
     * leaves isInteractive false, so the result is true, as is an unlocked but dark screen.
     */
    public static boolean isScreenLockedOrOff(Context context) {
        boolean isInteractive = false;

        if (context == null) {
            Log.e(TAG, "isInteractive context is null");
        } else {
            Object localPowerManager = context.getSystemService(Context.POWER_SERVICE);
            if (localPowerManager instanceof PowerManager) {
                PowerManager powerManager = (PowerManager) localPowerManager;
                isInteractive = powerManager.isInteractive();
            }
        }

        boolean isKeyguardLocked = false;
        if (context == null) {
            Log.e(TAG, "isInteractive context is null");
        } else {
            Object keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager instanceof KeyguardManager) {
                KeyguardManager tempKeyguardManager = (KeyguardManager) keyguardManager;
                isKeyguardLocked = tempKeyguardManager.isKeyguardLocked();
            }
        }
        return !isInteractive || isKeyguardLocked;
    }

    /**
     * read through reflection whether the lock pattern is drawn visibly
     * param context Context
     * @return whether the pattern is visible, true when it cannot be read
     */
    public static boolean isVisiblePatternEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isVisiblePatternEnabled error, context is null.");
            return true;
        }

        boolean isEnabled = true;

        try {
            Class<?> lockPatternUtils = Class.forName("com.android.internal.widget.LockPatternUtils");
            Constructor<?> localConstructor = lockPatternUtils.getConstructor(Context.class);
            // getDeclaredMethod finds only a method declared on LockPatternUtils itself, taking
            // one int, and 0 is passed as that argument below.
            Method localMethod = lockPatternUtils.getDeclaredMethod("isVisiblePatternEnabled", int.class);
            Object localLockPatternUtils = localConstructor.newInstance(context);

            Object obj = localMethod.invoke(localLockPatternUtils, 0);

            // A non-Boolean return leaves isEnabled at its default of true.
            if (obj instanceof Boolean) {
                isEnabled = (boolean) obj;
                LogUtils.logInfo(TAG, "isVisiblePatternEnabled, isEnabled: " + isEnabled);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "isVisiblePatternEnabled, ClassNotFoundException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "isVisiblePatternEnabled, IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isVisiblePatternEnabled, NoSuchMethodException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "isVisiblePatternEnabled, InvocationTargetException");
        } catch (InstantiationException e) {
            Log.e(TAG, "isVisiblePatternEnabled, InstantiationException");
        }

        return isEnabled;
    }

    /**
     * judge whether wifi repeater is on
     */
    public static boolean isWifiRepeaterOn(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return false;
        }

        // A missing setting reads as 0, so only an explicit 1 reports the repeater as on.
        final int bridgeStatus = Settings.Global.getInt(context.getContentResolver(), WIFI_REPEATER_STR, 0);
        TextHelper.logDebugStringInt("bridgeStatus:", bridgeStatus, TAG);
        return (bridgeStatus == 1);
    }

    /**
     * wrap ByteChannel
     */
    public static HandoffDataReceiver wrapChannel(ByteChannel channel) {
        if (channel == null) {
            Log.e(TAG, "channel is null");
            return null;
        }
        // Wraps the raw channel in PrefixStreamChannel first, then hands that to
        // HandoffDataReceiver, so the receiver reads through the prefix layer.
        PrefixStreamChannel prefixStreamChannel = new PrefixStreamChannel(channel);
        return new HandoffDataReceiver(prefixStreamChannel);
    }

    /**
     * The offset is added as an absolute value, e.g. a base of 1000 with offset -3 gives 1003.
     */
    public static int getErrorCodeWithOffset(int sessionId, int moduleCode, int offset) {
        int baseCode = HwErrorCodeParseUtil.getErrorCodeOffset(sessionId, moduleCode);
        return baseCode + Math.abs(offset);
    }


    /**
     * Whether the package's enabled setting is not disabled; a missing package counts as not
     * enabled.
     */
    public static boolean isAppEnabled(Application application, String packageName) {
        try {
            int state = application.getPackageManager().getApplicationEnabledSetting(packageName);
            // States such as DISABLED_USER or DISABLED_UNTIL_USED give false even though the
            // package exists.
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "isAppEnabled: package not found");
            return false;
        }
    }

    public static void enableApp(Application application, String packageName) {
        try {
            // Flags 0 leaves out DONT_KILL_APP, so the platform may stop the target app when its
            // state changes; permission and unknown-package failures are only logged.
            application.getPackageManager().setApplicationEnabledSetting(packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "enableApp failed");
        }
    }

    /**
     * The connected peer's Bluetooth address on the sink side, null when none.
     */
    public static String getRemoteDeviceId() {
        return HandoffSinkConnManager.getInstance().remoteMac;
    }

    /**
     * Whether the paired peer is a pad.
     */
    public static boolean isRemotePad() {
        // The paired-device type comes from HandoffManager using the application theme context and
        // is tested by isTypeTwoOrEight.
        return isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext));
    }

    public static boolean isWifiDisabled(Context context) {
        Object service = context.getSystemService(Context.WIFI_SERVICE);
        // A service that is not a WifiManager counts as Wi-Fi disabled, while isHotspotOn treats
        // the same case as hotspot off.
        return !(service instanceof WifiManager) || !((WifiManager) service).isWifiEnabled();
    }

    public static boolean isHotspotOn(Context context) {
        Object service = context.getSystemService(Context.WIFI_SERVICE);
        return service instanceof WifiManager && ((WifiManager) service).isWifiApEnabled();
    }

    /**
     * Stops the phone's hotspot after delayMillis; tag names the caller in the log.
     */
    public static void stopHotspot(Context context, long delayMillis, String tag) {
        LogUtils.logInfo(tag, "stopHotspot delay " + delayMillis);
        // The tethering stop runs later on the main thread, and the context stays referenced until
        // the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> HotspotUtils.stopTethering(context), delayMillis);
    }

    /**
     * Shared by isRemotePad for the paired-device type code; isSpecialState compares the same two
     * codes separately.
     */
    public static boolean isTypeTwoOrEight(int type) {
        return type == 2
                || type == 8;
    }

    /**
     * mask user name
     * @param userName username to mask
     * @return masked user name
     */
    public static String maskName(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        String maskedName;
        String maskedLastChar;
        String maskedFirstChar;
        try {
            int length = userName.length();
            // Lengths 1 and 2 both yield the first character wrapped in asterisks: "a" gives
            // "**a**" and "ab" also gives "**a**".
            if (length == ONE_NUMBER) {
                maskedFirstChar = "**" + userName + "**";
            } else if (length == TWO_NUMBER) {
                maskedFirstChar = userName.substring(0, ONE_NUMBER);
                maskedLastChar = "**" + maskedFirstChar + "**";
                return maskedLastChar;
            } else if (length <= REPLACE_NUMBER) {
                maskedLastChar = userName.substring(length - ONE_NUMBER, length);
                maskedFirstChar = userName.substring(0, ONE_NUMBER);
                maskedName = maskedFirstChar + "***" + maskedLastChar;
                return maskedName;
            } else if (length <= SIX_NUMBER) {
                maskedLastChar = userName.substring(length - TWO_NUMBER, length);
                maskedFirstChar = userName.substring(0, TWO_NUMBER);
                maskedName = maskedFirstChar + "***" + maskedLastChar;
                return maskedName;
            } else {
                maskedLastChar = userName.substring(length - THREE_NUMBER, length);
                maskedFirstChar = userName.substring(0, THREE_NUMBER);
                maskedName = maskedFirstChar + "***" + maskedLastChar;
                return maskedName;
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, "Character string subscript out of range");
            return "";
        }
        // Reached only from the length-1 branch, which assigns maskedFirstChar without returning.
        return maskedFirstChar;
    }

    /**
     * show pop tips for share
     * param result result of share
     */
    public static void showShareTip(Context context, String result) {
        if (context == null || TextUtils.isEmpty(result)) {
            Log.e(TAG, "param is wrong");
            return;
        }
        // The brand check only chooses which of two fixed titles is shown; result is checked for
        // emptiness but does not appear in the toast.
        boolean isBrandCust = DragFileManager.isBrandCust();
        final String widgetTitle =  isBrandCust ? "Instant Share" : "Huawei Share";
        // The toast is posted to the main looper so it can be shown from a caller on any thread.
        new Handler(Looper.getMainLooper()).post(
                () -> android.widget.Toast.makeText(context, widgetTitle, android.widget.Toast.LENGTH_SHORT).show());
    }
}
