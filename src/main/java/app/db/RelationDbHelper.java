/*
 * Opens the database file wireless_projection_relation.db at schema version 1 for RelationDao and
 * creates the relation table inside a transaction on first open. An upgrade keeps the existing
 * table and rows unchanged.
 */
package app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import util.LogUtils;

public final class RelationDbHelper extends SQLiteOpenHelper {
    public RelationDbHelper(Context context) {

        // Raising this version number is what makes the platform call onUpgrade on an existing
        // database.
        super(context, "wireless_projection_relation.db", null,
            1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtils.logInfo("VeldaLin:DbHelper", "DbHelper enter onCreate");
        sqLiteDatabase.beginTransaction();
        try {
            // rtime holds the millisecond timestamp written by RelationDao.insert; _id is the only
            // key, so nfcsn values may repeat.
            sqLiteDatabase.execSQL("create table if not exists relation( _id integer "
                    + "primary key autoincrement, nfcsn varchar(200), deviceid varchar(200), "
                    + "devicename varchar(200), rtime integer);");
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException exception) {
            // The transaction then ends without success, so nothing is committed and the table is
            // not created.
            Log.w("VeldaLin:DbHelper", "DbHelper onCreate exception");
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Commits an empty transaction, so an upgrade changes no tables or rows.
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalStateException exception) {
            Log.w("VeldaLin:DbHelper", "DbHelper onUpgrade exception");
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }
}
