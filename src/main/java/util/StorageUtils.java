/*
 * Reports storage and memory sizes. Available storage is the data partition's free bytes,
 * formatted as text. Total storage is rounded to a marketed capacity: either the eMMC size from
 * SystemInfo or the data partition's total bytes. The rounding starts at 4,000,000,000 bytes and
 * doubles until the value is no more than 1.5 times the step. Both memory getters share
 * readMemoryInfo and return 0 when ActivityManager is unavailable.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.huawei.android.util.SystemInfo;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;

/**
 * 系统信息工具类
 *
 */
public final class StorageUtils {
    public static final String TAG = TextHelper.appendSimpleName(StorageUtils.class, TextHelper.startBuilder("Handoff-"));

    public static final long BASE_STORAGE_SIZE_BYTES;

    public static final long KILOBYTES_EQUALS_BYTES;

    static {
        // Decimal units: the base is 4 GB, and the eMMC value is converted from kilobytes with a
        // factor of 1000, not 1024.
        BASE_STORAGE_SIZE_BYTES = 4000000000L;
        KILOBYTES_EQUALS_BYTES = 1000L;
    }

    /**
     * 获取可用存储空间
     *
     * @param context 上下文
     * @return 存储空间（带单位）
     */
    public static String getAvailableStorageText(Context context) {
        // Free bytes of the data partition, reported as-is without rounding.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getAvailableBytes();
        return Formatter.formatFileSize(context, blockSize);
    }

    /**
     * 获取存储总容量，按规格大小取整
     *
     * @param context 上下文
     * @return 存储空间（带单位）
     */
    public static String getStorageSizeText(Context context) {
        if (context == null) {
            AppLogger.warn(TAG, "context is null,please check it");
            return "unknown";
        }
        // 获取手机emmc大小
        String emmc = SystemInfo.getDeviceEmmc();
        long mem = 0L;
        // A missing or "0" eMMC value falls back to measuring the data partition.
        if (TextUtils.isEmpty(emmc) || "0".equals(emmc)) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            mem = stat.getTotalBytes();
            long temp = BASE_STORAGE_SIZE_BYTES;
            // Doubles while the total exceeds 1.5 times the step. For example, 100e9 bytes passes
            // 6e9, 12e9, 24e9, 48e9 and 96e9, then stops at 128e9. Totals below 6e9 stay at 4e9.
            while (mem > (temp * 3) >> 1) {
                temp <<= 1;
            }
            mem = temp;
        } else {
            try {
                // For example, "250000000" KB is 250e9 bytes, which rounds to 256e9 because
                // 1.5×128e9 = 192e9 is below it. A non-numeric value returns null, unlike the
                // "unknown" returned for a null context.
                long temp = Long.parseLong(emmc) * KILOBYTES_EQUALS_BYTES;
                mem = BASE_STORAGE_SIZE_BYTES;
                while (temp > (mem * 3) >> 1) {
                    mem <<= 1;
                }
            } catch (NumberFormatException ex) {
                Log.e(TAG, "NumberFormatException");
                return null;
            }
        }
        return Formatter.formatFileSize(context, mem);
    }

    /**
     * 获取总内存大小（字节），取不到内存信息时为0
     */
    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = readMemoryInfo(context);
        return info == null ? 0L : info.totalMem;
    }

    /**
     * 获取可用内存大小（字节），取不到内存信息时为0
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo info = readMemoryInfo(context);
        return info == null ? 0L : info.availMem;
    }

    private static ActivityManager.MemoryInfo readMemoryInfo(Context context) {
        if (context == null) {
            Log.e(TAG, "readMemoryInfo: context is null");
            return null;
        }
        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        // The instanceof test also covers a null service.
        if (!(service instanceof ActivityManager)) {
            Log.e(TAG, "readMemoryInfo: no activity manager");
            return null;
        }
        // getMemoryInfo fills in this object in place, and the filled object is what gets
        // returned.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) service).getMemoryInfo(info);
        return info;
    }

    /**
     * 获取总存储大小（字节）
     */
    public static long getTotalStorageBytes() {
        // Raw total bytes of the data partition, without the rounding that getStorageSizeText
        // applies.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes();
    }
}
