package belnevex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.handoff2.TextHelper;

import java.util.Optional;

/**
 * BelneVex database helper class.
 *
 * @see belnevex.BelneVexManager
 */
public final class BelneVexDbHelper extends SQLiteOpenHelper {
    // Name of table, field to store device id / name
    static final String TABLE_NAME = "t_belnevex_device";
    static final String DEVICE_ID = "device_id";
    static final String DEVICE_NAME = "device_name";
    static final String DEVICE_TYPE = "device_type";

    private static final String DATABASE_NAME = "belnevex.db";

    // Version history of upgrade
    // Version 2 : Add device type info.
    private static final int DATABASE_VERSION = 2;

    // TAG of log
    private static final String LOG_TAG = TextHelper.appendSimpleName(BelneVexDbHelper.class,
        TextHelper.startBuilder("BelneVex-"));

    // Database pointer of this class
    public SQLiteDatabase database;

    /**
     * Constructor.
     *
     * @param context Context
     * @see android.content.Context
     */
    protected BelneVexDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * When the database is first created.
     *
     * @see android.database.sqlite.SQLiteDatabase
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        StringBuilder tableBuilder = new StringBuilder();
        tableBuilder.append("CREATE TABLE IF NOT EXISTS ")
            .append(TABLE_NAME)
            .append("(")
            .append(DEVICE_ID).append(" varchar(64) PRIMARY KEY, ")
            .append(DEVICE_NAME).append(" varchar(200)")
            .append(")");
        db.execSQL(tableBuilder.toString());

        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * Database version history.
     *
     * <p>For differences between versions, please refer to comments on DATABASE_VERSION.
     *
     * @see SQLiteDatabase
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        final int version1 = 1;
        for (int i = oldVersion; i < newVersion; ++i) {
            switch (i) {
                case version1:
                    StringBuilder insertBuilder = new StringBuilder();
                    insertBuilder.append("ALTER TABLE ").append(TABLE_NAME)
                        .append(" ADD COLUMN ").append(DEVICE_TYPE).append(" varchar(8)");
                    db.execSQL(insertBuilder.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Query devices by {@value BelneVexDbHelper#DEVICE_ID}.
     *
     * @param columns       columns to query
     * @param selectionArgs selection args to query
     * @return Cursor of this query action
     * @see android.database.Cursor
     * @see android.database.sqlite.SQLiteDatabase
     */
    protected Optional<Cursor> queryDevices(String[] columns, String[] selectionArgs) {
        if (database == null) {
            Log.w(LOG_TAG, "Database is null");
            return Optional.empty();
        }
        return Optional.ofNullable(database.query(TABLE_NAME,
            columns, DEVICE_ID + " = ?", selectionArgs, null, null, null, null));
    }
}
