/*
 * Supplies one shared SQLite open helper for the app at schema version 4, which callers obtain
 * through getInstance. The Android framework then calls onCreate for a new database, onUpgrade
 * when the stored version is lower and onDowngrade when it is higher. Every SQL statement, the
 * database name and each log text are built by passing a literal through StringDecoderA.decrypt
 * and then StringDecoderB.decrypt.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database version.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String CREATE_TABLE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));

    public static final String CREATE_TABLE_LOCATION_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));

    public static final String CREATE_TABLE_GEOFENCE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));

    private static final String CREATE_INDEX_LOCATION_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String CREATE_INDEX_GEOFENCE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String ADD_COLUMN_ONE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String ADD_COLUMN_TWO_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String ADD_COLUMN_THREE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String DROP_TABLE_LOCATION_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String DROP_TABLE_GEOFENCE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
    private static final String DROP_TABLE_SQL = StringDecoderB.decrypt(StringDecoderA.decrypt(""));

    /**
     * Set at most once by createInstance and handed out to every caller afterwards.
     */
    private static DatabaseHelper instance = null;

    // Create helper as Singleton.
    public static DatabaseHelper getInstance(Context context) {
        // The unlocked check skips the lock on every call after the first; only a null instance
        // reaches the synchronized path.
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    private synchronized static DatabaseHelper createInstance(Context context) {
        // A second check under the lock, so two threads racing through the first check still get a
        // single helper.
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Private, so getInstance is the only way to build one; the application context is used so the
     * helper outlives any single screen.
     */
    private DatabaseHelper(Context context) {
        super(context, StringDecoderB.decrypt(StringDecoderA.decrypt("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements run in this order, and onDowngrade reuses this method to rebuild.
        db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
        db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));

        TSLog.logger.debug(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
        TSLog.logger.debug(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecoderB.decrypt(StringDecoderA.decrypt("")), StringDecoderB.decrypt(StringDecoderA.decrypt("")) + oldVersion + StringDecoderB.decrypt(StringDecoderA.decrypt("")) + newVersion);
        // Each case falls through so every later migration step also runs.
        switch(oldVersion) {
            // Example: oldVersion 2 starts at case 2 and then runs case 3, while oldVersion 4
            // matches no case and changes nothing.
            case 1:
                db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
            case 2:
                try {
                    db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoderB.decrypt(StringDecoderA.decrypt("")), StringDecoderB.decrypt(StringDecoderA.decrypt("")) + e.getMessage());
                }
            case 3:
                // Not guarded, so an exception here leaves onUpgrade and the framework keeps the
                // old version.
                db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
                try {
                    db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoderB.decrypt(StringDecoderA.decrypt("")), StringDecoderB.decrypt(StringDecoderA.decrypt("")) + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding replaces the default downgrade, which throws; newVersion 1 runs both
        // statements, 2 runs only the second.
        switch (newVersion) {
            case 1:
                db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
            case 2:
                db.execSQL(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
        }
        this.onCreate(db);
    }
}
