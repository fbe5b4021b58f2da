/*
 * Keeps per-key connection counts (total, success, cancel) in a private preferences file and hands
 * them out for reporting. Each key has the form mode_businessType_connType, built by toKey, and
 * the set of known keys is stored under SAVE_ALL_KEY. Each count is stored under the key plus a
 * suffix from statKey. saveStats adds new counts onto the stored ones, loadStats rebuilds
 * ConnectionInfo objects from them, and takeAndClearStats reads everything, wipes the file and
 * records the report time. saveStats and takeAndClearStats lock the same class monitor, so a save
 * never lands between the read and the wipe.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import app.handoff.dfx.ConnectionInfo;
import app.intent.ExtractorFunction;
import app.handoff11.AppLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ConnectPreferences {
    private static final String PREFERENCE = "onehop_connect_preference";
    private static final String SAVE_ALL_KEY = "SAVE_ALL_KEY";

    private static final String LAST_REPORT_TIME = "LAST_REPORT_TIME";

    /**
     * Returns the counts gathered since the last call and starts a fresh period; after the clear,
     * the returned map is the only copy of those counts.
     */
    public static synchronized Map<String, ConnectionInfo> takeAndClearStats() {
        final SharedPreferences sharedPreferences =
                OneHopApplication.themeContext.getSharedPreferences(PREFERENCE,
                        Context.MODE_PRIVATE);
        final Map<String, ConnectionInfo> value = loadStats(sharedPreferences);
        // Directly clear the sharedPreferences
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The clear also drops SAVE_ALL_KEY, so the next saveStats writes plain values instead
            // of adding to old ones.
            editor.clear();
            editor.commit();
        }
        // Save the reporting time
        {
            // Written in a second commit after the clear, so the report time is the only entry
            // left in the file.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(LAST_REPORT_TIME, AppLogger.formatTime(System.currentTimeMillis()));
            editor.commit();
        }
        return value;
    }

    /**
     * Not synchronized itself; takeAndClearStats calls it while holding the class lock. Counts
     * that are missing read as 0.
     */
    public static Map<String, ConnectionInfo> loadStats(SharedPreferences sharedPreferences) {
        final Set<String> keys = sharedPreferences.getStringSet(SAVE_ALL_KEY, new HashSet<>());
        final Map<String, ConnectionInfo> result = new HashMap<>();
        for (final String key : keys) {
            final ConnectionInfo info = new ConnectionInfo();
            if (!TextUtils.isEmpty(key)) {
                try {
                    // Example: "-1_0_2" gives the parts -1, 0 and 2, which go to mode,
                    // businessType and connType. Any other number of parts leaves those three
                    // fields as ConnectionInfo sets them.
                    final List<Integer> startTypeClzList = Arrays.stream(key.split("_"))
                            .map(part -> (Integer) ExtractorFunction.PARSE_INT.apply(part)).collect(Collectors.toList());
                    if (!startTypeClzList.isEmpty() && startTypeClzList.size() == 3) {
                        info.mode = startTypeClzList.get(0);
                        info.businessType = startTypeClzList.get(1);
                        info.connType = startTypeClzList.get(2);
                    }
                } catch (NumberFormatException numberFormatException) {
                    Log.e("Handoff-PreferenceConnectUtils", // NON-NLS
                            "splitTransformation error, numberFormatException :" // NON-NLS
                                    + numberFormatException); // NON-NLS
                }
            }
            info.count = sharedPreferences.getInt(statKey(key, "allCount"), 0);
            info.successCount = sharedPreferences.getInt(statKey(key, "successCount"), 0);
            info.cancelCount = sharedPreferences.getInt(statKey(key, "cancelCount"), 0);
            result.put(key, info);
        }
        return result;
    }

    /**
     * Update statistics
     *
     * @param info the statistics to add, by key
     */
    public static synchronized void saveStats(final Map<String, ConnectionInfo> info) {
        // Adds each entry's counts onto the stored ones; an empty map writes nothing at all.
        if (info.isEmpty()) {
            return;
        }
        Log.i("Handoff-PreferenceConnectUtils", // NON-NLS
                "saveCollaborationInfo...."); // NON-NLS
        SharedPreferences sharedPreferences = OneHopApplication.themeContext
                .getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place. The copy
        // gains the new keys and is written back whole.
        final Set<String> cacheKeys =
                new HashSet<>(sharedPreferences.getStringSet(SAVE_ALL_KEY, new HashSet<>()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, ConnectionInfo> entry : info.entrySet()) {
            final String key = entry.getKey();
            final int connCount = entry.getValue().count;
            final int cancelCount = entry.getValue().cancelCount;
            final int successCount = entry.getValue().successCount;
            // Old values come from the committed file, not from the pending editor. Example: a
            // stored allCount of 5 plus a count of 2 writes 7.
            if (!cacheKeys.isEmpty() && cacheKeys.contains(key)) {
                editor.putInt(statKey(key, "allCount"),
                        connCount + sharedPreferences.getInt(statKey(key, "allCount"), 0));
                editor.putInt(statKey(key, "cancelCount"),
                        cancelCount
                                + sharedPreferences.getInt(statKey(key, "cancelCount"), 0));
                editor.putInt(statKey(key, "successCount"),
                        successCount
                                + sharedPreferences.getInt(statKey(key, "successCount"), 0));
            } else {
                // A key not in the set starts from the given counts and overwrites any leftover
                // value stored under the same name.
                editor.putInt(statKey(key, "allCount"), connCount);
                editor.putInt(statKey(key, "cancelCount"), cancelCount);
                editor.putInt(statKey(key, "successCount"), successCount);
            }
        }
        cacheKeys.addAll(info.keySet());
        editor.putStringSet(SAVE_ALL_KEY, cacheKeys);
        editor.commit();
    }

    /**
     * Example: mode 2, businessType 1 and connType 4 give "2_1_4", or "-1_1_4" when isUnknownInfo
     * is true. Excluded types give the empty string.
     */
    public static String toKey(ConnectionInfo connectInfo, boolean isUnknownInfo) {
        final int businessType = connectInfo.businessType;
        // only business types 0 and 1 get a key
        if (businessType != 0 && businessType != 1) {
            return "";
        }
        final int connType = connectInfo.connType;
        // connection types 3 and 6 get no key
        if (connType == 3 || connType == 6) {
            return "";
        }
        if (isUnknownInfo) {
            // the mode is written as -1
            return String.format(Locale.ENGLISH, "%s%s%s%s%s", -1, "_", // NON-NLS
                    businessType, "_", connType); // NON-NLS
        }
        return String.format(Locale.ENGLISH, "%s%s%s%s%s", connectInfo.mode, "_", // NON-NLS
                businessType, "_", connType); // NON-NLS
    }

    /**
     * Joins the key and the remark with a percent sign, e.g. "2_1_4%successCount". The "%" is
     * passed as an argument, so the format string holds only %s specifiers.
     */
    public static String statKey(String key, String remark) {
        return String.format(Locale.ENGLISH, "%s%s%s", key, "%", remark); // NON-NLS
    }
}
