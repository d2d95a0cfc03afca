/*
 * Keeps one process-wide SQLiteOpenHelper for the location data, which Android asks to build,
 * upgrade or downgrade the database file according to its stored version. Callers get the helper
 * through getInstance, and the framework calls onCreate, onUpgrade or onDowngrade when the
 * database is first opened. Every SQL statement, table name, file name and log text is built at
 * run time by passing a literal through StringDecoder.decode and then StringCipher.unlock.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

@SuppressWarnings("unused")
public class LocationDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A stored version of 2,
     * for example, makes onUpgrade run with oldVersion 2.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String LOCATIONS_TABLE = StringCipher.unlock(StringDecoder.decode(""));
    public static final String LOG_TABLE = StringCipher.unlock(StringDecoder.decode(""));

    private static final String createLocationsTableSql = StringCipher.unlock(StringDecoder.decode(""));

    private static final String createIndexSql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String insertLocationSql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String selectLocationsSql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String deleteLocationSql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String upgradeV2Sql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String upgradeV3Sql = StringCipher.unlock(StringDecoder.decode(""));

    private static final String downgradeSql = StringCipher.unlock(StringDecoder.decode(""));
    private static final String dropTableSql = StringCipher.unlock(StringDecoder.decode(""));

    /**
     * getInstance reads this without a lock, and createInstance checks it again while holding the
     * class lock before it builds a helper.
     */
    private static LocationDatabase instance = null;

    public static LocationDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is passed so that the cached helper does not keep a
            // shorter-lived context, such as an Activity, reachable.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabase createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The private constructor makes getInstance the only way to obtain a helper; the null factory
     * selects the default cursor.
     */
    private LocationDatabase(Context context) {
        super(context, StringCipher.unlock(StringDecoder.decode("")), null, DATABASE_VERSION);
    }

    /**
     * onDowngrade also calls this, so it runs after a downgrade's statements as well as on first
     * creation.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
        db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
        TSLog.logger.debug(StringCipher.unlock(StringDecoder.decode("")));
        TSLog.logger.debug(StringCipher.unlock(StringDecoder.decode("")));
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringCipher.unlock(StringDecoder.decode("")), StringCipher.unlock(StringDecoder.decode(""))
                + oldVersion
                + StringCipher.unlock(StringDecoder.decode(""))
                + newVersion);

        // Each case falls through so that every later upgrade step is applied as well.
        switch (oldVersion) {
            // Trace for oldVersion 1: the statements at 67, 71, 77 and 80 run in that order. A
            // value of 4 or more goes to default and runs nothing.
            case 1: {
                db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
            }
            case 2: {
                try {
                    db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.unlock(StringDecoder.decode("")), StringCipher.unlock(StringDecoder.decode("")) + e.getMessage());
                }
            }
            case 3: {
                db.execSQL(StringCipher.unlock(StringDecoder.decode("")));

                try {
                    db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.unlock(StringDecoder.decode("")), StringCipher.unlock(StringDecoder.decode("")) + e.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through, so newVersion 1 runs both statements and newVersion 2 runs only the
        // second.
        switch (newVersion) {
            case 1: {
                db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
            }
            case 2: {
                db.execSQL(StringCipher.unlock(StringDecoder.decode("")));
                break;
            }
            default:
                break;
        }
        // This runs whatever newVersion is, after any matching case.
        onCreate(db);
    }
}
