/*
 * Supplies one shared SQLiteOpenHelper for this data layer and builds and migrates its database at
 * schema version 4. Each database name, SQL statement and log text is made at run time by passing
 * a value from GeofenceDAO$GeofenceDAO$Encoded.create through SQLiteLocationDAO.validate. The
 * framework calls onCreate when the database has no file yet, onUpgrade when the stored version is
 * lower than 4 and onDowngrade when it is higher. onDowngrade ends by calling onCreate.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the one helper that getInstance hands out; it stays null until the first getInstance
     * call.
     */
    private static DatabaseHelper instance;

    private static final String databaseName;

    /**
     * Passed to the superclass, which compares it with the version stored in the file to choose
     * between onCreate, onUpgrade and onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String createTableSql;
    private static final String createIndexSql;

    /**
     * Resolved when the class loads, like the fields set in the static block below.
     */
    public static final String upgradeSqlA = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
    public static final String upgradeSqlB = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
    private static final String upgradeSqlH;
    private static final String upgradeSqlI;
    private static final String upgradeSqlJ;
    private static final String upgradeSqlK;
    private static final String upgradeSqlL;
    private static final String upgradeSqlM;

    static {
        // These assignments run during class initialization, so an exception from validate here
        // surfaces as an initializer error on first use of DatabaseHelper.
        databaseName                = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        createTableSql              = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        createIndexSql              = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlH                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlI                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlJ                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlK                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlL                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        upgradeSqlM                 = SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""));
        instance = null;
    }
    /**
     * The first call builds the helper from the application context, so it does not keep an
     * Activity alive. Later calls return that same object and ignore their context argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance. It passes a null cursor factory, which
     * gives the default cursors.
     */
    private DatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")), null, DATABASE_VERSION);
    }

    /**
     * Runs two statements and then logs two debug lines. onDowngrade also calls it after its own
     * statements.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
        db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
        TSLog.logger.debug(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
        TSLog.logger.debug(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
    }

    /**
     * Logs the old and new versions, then migrates. For example, oldVersion 2 runs the guarded
     * statement in case 2 and then both statements in case 3. oldVersion 1 runs all five
     * statements, and any other value runs none.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")),
                SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""))
                + oldVersion + SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")) + newVersion);
        // Cases fall through so every later upgrade step is applied as well
        switch(oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
            case 2:
                // An SQLiteException here is only logged with its message, so the migration goes
                // on to the case 3 steps.
                try {
                    db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")),
                            SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""))
                            + e.getMessage());
                }
            case 3:
                // Unlike the guarded statements, a failure here is not caught, so the exception
                // leaves onUpgrade.
                db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
                try {
                    db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")),
                            SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create(""))
                            + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses steps by the target version: 1 runs both statements, 2 runs only the second, and any
     * other value runs neither. onCreate then runs in every case.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.validate(GeofenceDAO$GeofenceDAO$Encoded.create("")));
                break;
            default:
                break;
        }
        onCreate(db);
    }
}
