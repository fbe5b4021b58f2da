/*
 * Keeps a table named relation that maps an nfcsn key to a device id and device name, stamped with
 * the insert time in rtime. A single process-wide instance, built on the application context,
 * holds one writable database opened through RelationDbHelper, and every method works on that
 * shared handle. insert, delete and getDeviceId first pass the key through isValidInput, which
 * rejects empty strings and any '*' or '?' after NFKC normalization. getAll and hasDeviceId scan
 * the whole table. findOldestNfcsn chains a scan of a caller's cursor with getDeviceId and then
 * delete to evict one entry.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.LogUtils;

public final class RelationDao {
    /**
     * volatile makes the double-checked locking in getInstance work, so a thread that sees a
     * non-null value also sees a fully built object.
     */
    public static volatile RelationDao instance;

    public SQLiteDatabase database;

    public RelationDao(Context context) {
        RelationDbHelper dbHelper = new RelationDbHelper(context);
        // Opening the writable database runs RelationDbHelper.onCreate on first use, so the
        // relation table exists before any query here.
        this.database = dbHelper.getWritableDatabase();
    }

    public static RelationDao getInstance(Context context) {
        if (instance == null) {
            synchronized (RelationDao.class) {
                if (instance == null) {
                    // The application context is kept instead of the caller's context, so the
                    // long-lived singleton does not hold on to a short-lived component.
                    instance = new RelationDao(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * insert
     *
     * @param nfcsn String
     * @param deviceId String
     * @param deviceName String
     */
    public void insert(String nfcsn, String deviceId, String deviceName) {
        // deviceName is only checked for emptiness, so it may contain '*' or '?', unlike the two
        // key fields.
        if (!isValidInput(nfcsn) || !isValidInput(deviceId) || TextUtils.isEmpty(deviceName)) {
            Log.w("VeldaLin:SqliteUtils", "insert: invalid input");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("nfcsn", nfcsn);
        values.put("deviceid", deviceId);
        values.put("devicename", deviceName);
        // Epoch milliseconds; findOldestNfcsn treats the smallest value as the oldest entry.
        values.put("rtime", System.currentTimeMillis());
        // The schema has no unique constraint on nfcsn, so inserting the same key twice leaves two
        // rows.
        this.database.insert("relation", null, values);
    }

    /**
     * delete
     *
     * @param nfcsn String
     * @return int
     */
    public int delete(String nfcsn) {
        if (!isValidInput(nfcsn)) {
            Log.w("VeldaLin:SqliteUtils", "delete: invalid input");
            return -1;
        }
        String whereClause = "nfcsn = ?";
        String[] whereArgs = new String[]{nfcsn};
        int count = this.database.delete("relation", whereClause, whereArgs);
        // Maps the row count to 0 when at least one row went and -1 when none matched; for example
        // two rows with the same nfcsn give count 2 and return 0, so callers cannot tell how many
        // were removed.
        return count == 0 ? -1 : 0;
    }

    /**
     * isValidInput
     *
     * @param val String
     * @return boolean
     */
    public boolean isValidInput(String val) {
        if (TextUtils.isEmpty(val)) {
            Log.w("VeldaLin:SqliteUtils", "empty input");
            return false;
        }
        // NFKC folds compatibility forms, so a fullwidth asterisk or question mark becomes '*' or
        // '?' and is caught too; the normalized string is only checked, and callers still store
        // their original value.
        val = Normalizer.normalize(val, Normalizer.Form.NFKC);
        Pattern pattern = Pattern.compile("[*?]");
        Matcher match = pattern.matcher(val);
        boolean isLegal = !match.find();
        if (!isLegal) {
            Log.w("VeldaLin:SqliteUtils", "invalid input");
        }
        return isLegal;
    }

    /**
     * getAll
     *
     * @return Map<String, List<String>>
     */
    public Map<String, List<String>> getAll() {
        // Keys are nfcsn values, and each value list holds deviceid then devicename; when several
        // rows share an nfcsn, the row read last wins.
        Map<String, List<String>> map = new HashMap<>(10);
        try (Cursor cursor = this.database.query("relation", null,
            null, null, null,
            null, null)) {
            // An empty table returns the empty map.
            if (cursor == null || !cursor.moveToFirst()) {
                return map;
            }
            while (!cursor.isAfterLast()) {
                List<String> value = new ArrayList<>(10);
                value.add(cursor.getString(cursor.getColumnIndex("deviceid")));
                value.add(cursor.getString(cursor.getColumnIndex("devicename")));
                map.put(cursor.getString(cursor.getColumnIndex("nfcsn")), value);
                cursor.moveToNext();
            }
        } catch (CursorIndexOutOfBoundsException exception) {
            // Returns whatever entries were collected before the exception.
            Log.w("VeldaLin:SqliteUtils", "getAll has CursorIndexOutOfBoundsException");
        }
        return map;
    }

    /**
     * getDeviceId
     *
     * @param nfcsn String
     * @return String
     */
    public String getDeviceId(String nfcsn) {
        if (!isValidInput(nfcsn)) {
            Log.w("VeldaLin:SqliteUtils", "Invalid input when get deviceId.");
            return "";
        }
        String sql = "select deviceid from relation where nfcsn = ?";
        try (Cursor cursor = this.database.rawQuery(sql, new String[]{nfcsn})) {
            // If several rows share the key, only the first row the cursor returns is used; no
            // match gives the empty string, as invalid input does.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("deviceid"));
            }
        } catch (CursorIndexOutOfBoundsException exception) {
            Log.w("VeldaLin:SqliteUtils", "getDeviceId has CursorIndexOutOfBoundsException");
        }
        return "";
    }

    /**
     * hasDeviceId
     *
     * @param deviceId String
     * @return boolean
     */
    public boolean hasDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // Loads every row and compares deviceid in Java with an exact, case-sensitive equals
        // instead of a WHERE clause.
        try (Cursor cursor = this.database.query("relation", null, null, null, null, null, null)) {
            if (cursor == null || cursor.getColumnCount() == 0 || !cursor.moveToFirst()) {
                return false;
            }
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex("deviceid")).equals(deviceId)) {
                    return true;
                }
                cursor.moveToNext();
            }
        } catch (CursorIndexOutOfBoundsException exception) {
            Log.w("VeldaLin:SqliteUtils", "hasDeviceId has CursorIndexOutOfBoundsException");
        }
        return false;
    }

    // With at least 10 rows, removes the relation with the oldest rtime and returns its device id.
    public String findOldestNfcsn(Cursor cursor) {
        // The cursor must come from a query that includes the rtime and nfcsn columns; the method
        // moves it but leaves closing it to the caller.
        int num = cursor.getCount();
        LogUtils.logInfo("VeldaLin:SqliteUtils", "sql num " + num);
        cursor.moveToFirst();
        String oldNfcsn = "";
        if (num < 10) {
            return oldNfcsn;
        }
        // time of 0 marks "nothing seen yet", so the first row sets the starting minimum; for
        // rtimes 500, 300, 400 the row with 300 is chosen.
        long time = 0;
        while (!cursor.isAfterLast()) {
            long tempTime = cursor.getLong(cursor.getColumnIndex("rtime"));
            if (time == 0) {
                time = tempTime;
                oldNfcsn = cursor.getString(cursor.getColumnIndex("nfcsn"));
            } else if (tempTime < time) {
                time = tempTime;
                oldNfcsn = cursor.getString(cursor.getColumnIndex("nfcsn"));
            }
            cursor.moveToNext();
        }
        // The device id must be read before delete removes the row, because the lookup goes
        // through the same table.
        String deviceId = getDeviceId(oldNfcsn);
        // Removes every row carrying that nfcsn, not only the oldest one.
        delete(oldNfcsn);
        return deviceId;
    }
}
