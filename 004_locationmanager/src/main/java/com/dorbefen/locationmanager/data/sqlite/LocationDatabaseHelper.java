/*
 * Keeps one shared SQLiteOpenHelper for the process and builds, upgrades or rebuilds the schema
 * that the database's stored version calls for. getInstance creates the helper on first use, tied
 * to the application context. Android's SQLiteOpenHelper then calls onCreate for a new database,
 * onUpgrade when the stored version is lower than DATABASE_VERSION, and onDowngrade when it is
 * higher. Each SQL and log string is resolved through
 * GeofenceDAO$GeofenceDAO$StringUnlocker.unlock and then SQLiteLocationDAO.onCreate.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * SQLiteOpenHelper for creating/upgrading/downgrading our sqlite3 database
 *
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each static string is resolved once, when the class loads; the methods below resolve their
     * own strings inline at each call.
     */
    public static final String TAG = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    public static final String DATABASE_NAME = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    /**
     * Passed to the superclass as the schema version; raising it makes existing databases run
     * onUpgrade with their stored version as oldVersion, so each new step needs a matching case
     * there.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String createLocationTableSql = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));

    private static final String createGeofenceTableSql = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));

    private static final String createIndexSql = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    private static final String createTableSql  = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));

    private static final String upgradeSql1 = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    private static final String upgradeSql2 = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    private static final String upgradeSql3 = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));

    private static final String downgradeSql1 = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));
    private static final String downgradeSql2 = SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""));

    /**
     * Shared by every caller; set only inside createInstance, under the class lock.
     */
    private static LocationDatabaseHelper instance = null;

    /**
     * Obtain a singleton SQLiteOpenHelper instance for acquiring read/write connections
     *
     * @return SQLiteOpenHelper instance
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        // This unlocked check skips the lock once the helper exists; createInstance checks again
        // under the lock, so two racing first calls still build just one helper.
        if (instance == null) {
            // The application context lives as long as the process, so the shared helper never
            // holds on to a short-lived context such as an Activity.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet; existing installs reach their schema
        // through onUpgrade, so a change here needs a matching upgrade step.
        db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
        db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
    }

    /**
     * Applies the upgrade steps starting at oldVersion; each case falls through to the next.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")),
                SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""))
                + oldVersion + SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")) + newVersion);
        // The cases have no breaks, so execution falls through: oldVersion 2 runs the case 2
        // statement and then both case 3 statements, while oldVersion 3 runs only the case 3 pair.
        switch (oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")),
                            SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""))
                            + e.getMessage());
                }
            case 3:
                // Not wrapped like its neighbours, so an SQLiteException here propagates out of
                // onUpgrade and the later statements do not run.
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")),
                            SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock(""))
                            + e.getMessage());
                }
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so this override is what lets an older app
     * version open a newer database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Falls through as in onUpgrade: newVersion 1 runs both statements, newVersion 2 runs only
        // the second, and any other value runs neither.
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDAO$GeofenceDAO$StringUnlocker.unlock("")));
                break;
        }
        // Runs after the switch whatever newVersion is, rebuilding the schema through onCreate.
        onCreate(db);
    }
}
