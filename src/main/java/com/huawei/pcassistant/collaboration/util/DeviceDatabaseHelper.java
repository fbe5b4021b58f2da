/*
 * Manages the collaboration.db SQLite file, whose single table t_profile_device stores one row per
 * device_id. onCreate builds the table. insertDevice opens the database, upserts a row and closes
 * it again. queryDevice opens the database and hands back an open cursor for the caller to read
 * and close. Both methods store the opened handle in the shared db field.
 */
package com.huawei.pcassistant.collaboration.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Optional;

import app.handoff2.TextHelper;
import util.LogUtils;

/**
 * 设备表(t_profile_device)的sqlite数据帮助类
 */
public final class DeviceDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Log tag built by TextHelper from the prefix "handoff-" and this class.
     */
    public static final String LOG_TAG = TextHelper.appendSimpleName(DeviceDatabaseHelper.class, TextHelper.startBuilder("handoff-"));
    public SQLiteDatabase db;

    public DeviceDatabaseHelper(Context context) {
        // Database file collaboration.db at schema version 2, with the default cursor factory.
        super(context, "collaboration.db", null, 2);
    }

    /**
     * The body is empty, so a version change leaves the existing table and rows as they are.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        LogUtils.logInfo(LOG_TAG, "create device table");
        try {
            // IF NOT EXISTS makes a repeated call harmless. device_id as PRIMARY KEY is what lets
            // insertDevice replace a row instead of duplicating it.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_profile_device(device_id varchar(64) PRIMARY KEY, device_name varchar(200), device_type varchar(8), device_auth_id varchar(64), device_br_mac varchar(64))");
        } catch (SQLException e) {
            Log.e(LOG_TAG, "db.execSQL exception!");
        }
    }

    /**
     * insert设备信息到设备表中, 冲突时替换已有记录
     *
     * @param cv 要插入的设备信息
     */
    public final void insertDevice(ContentValues cv) {
        try {
            db = getWritableDatabase();
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so inserting a device_id that already exists
            // deletes the old row and writes the new values.
            db.insertWithOnConflict("t_profile_device", null, cv, 5);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "insertDevice Exception!");
        } finally {
            // Runs even after an exception, so each insert closes the handle it opened.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 查询设备
     *
     * @param columns       要查询的列
     * @param selection     查询的选择条件
     * @param selectionArgs 查询参数
     * @return 查询到的cursor
     */
    public final Optional<Cursor> queryDevice(String[] columns, String selection, String[] selectionArgs) {
        try {
            db = getWritableDatabase();
            // Only the table, columns, selection and its arguments are given; grouping, ordering
            // and limit are not used.
            Cursor cursor = db.query("t_profile_device", columns, selection, selectionArgs, null, null, null, null);
            // The database is left open because the cursor reads from it; the caller owns the
            // cursor and must close it.
            return Optional.ofNullable(cursor);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "queryDevice Exception!");
            return Optional.empty();
        }
    }

}
