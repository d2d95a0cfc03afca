/*
 * Keeps one process-wide SQLite open helper at schema version 4, whose create, upgrade and
 * downgrade hooks run SQL statements decoded from text at run time. Callers get it through
 * getInstance, which keeps only the application context. SQLiteOpenHelper compares the stored
 * version with 4 and calls onCreate, onUpgrade or onDowngrade; a downgrade runs its own steps and
 * then onCreate.
 */
package com.dorbefen.locationmanager.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper  {
    // Database Version
    private static final int DATABASE_VERSION = 4;
    public static final String LOG_TAG = StringCodec.all(StringSource.first(""));
    /**
     * The constructor decodes its own name argument and does not read this field.
     */
    public static final String DATABASE_NAME = StringCodec.all(StringSource.first(""));

    // Decoded when the class loads; not read within this class.
    private static final String FIRST_TEXT = StringCodec.all(StringSource.first(""));
    private static final String SECOND_TEXT = StringCodec.all(StringSource.first(""));
    private static final String THIRD_TEXT = StringCodec.all(StringSource.first(""));
    private static final String FOURTH_TEXT = StringCodec.all(StringSource.first(""));
    private static final String FIFTH_TEXT = StringCodec.all(StringSource.first(""));

    private static final String SIXTH_TEXT = StringCodec.all(StringSource.first(""));

    private static final String SEVENTH_TEXT = StringCodec.all(StringSource.first(""));

    private static final String EIGHTH_TEXT = StringCodec.all(StringSource.first(""));
    private static final String NINTH_TEXT = StringCodec.all(StringSource.first(""));

    /**
     * Set once by createInstance and shared by every caller afterwards.
     */
    private static DatabaseHelper instance = null;

    /**
     * Checks without a lock and takes the synchronized path only while the helper is still unset.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Synchronized on the class, with a second null check, so two threads that both passed the
     * first check still build one helper.
     */
    private static synchronized DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, StringCodec.all(StringSource.first("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringCodec.all(StringSource.first("")));
        db.execSQL(StringCodec.all(StringSource.first("")));

        TSLog.logger.debug(StringCodec.all(StringSource.first("")));
        TSLog.logger.debug(StringCodec.all(StringSource.first("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringCodec.all(StringSource.first("")), StringCodec.all(StringSource.first("")) + oldVersion + StringCodec.all(StringSource.first("")) + newVersion);
        // Cases fall through so every step after the old version is applied.
        switch (oldVersion) {
            // Example: from version 2, the case 2 and case 3 steps run; from version 1, all four
            // statements run.
            case 1:
                db.execSQL(StringCodec.all(StringSource.first("")));
            case 2:
                // A failure here is logged and swallowed, so the upgrade goes on to the version 3
                // steps.
                try  {
                    db.execSQL(StringCodec.all(StringSource.first("")));
                } catch (SQLiteException e) {
                    Log.i(StringCodec.all(StringSource.first("")), StringCodec.all(StringSource.first("")) + e.getMessage());
                }
            case 3:
                // Not guarded, so an SQLiteException here ends the upgrade and reaches the caller.
                db.execSQL(StringCodec.all(StringSource.first("")));
                try {
                    db.execSQL(StringCodec.all(StringSource.first("")));
                } catch (SQLiteException e) {
                    Log.i(StringCodec.all(StringSource.first("")), StringCodec.all(StringSource.first("")) + e.getMessage());

                }
        }
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Also falls through: newVersion 1 runs both statements, 2 runs only the second, and any
        // other value runs neither.
        switch (newVersion) {
            case 1:
                db.execSQL(StringCodec.all(StringSource.first("")));
            case 2:
                db.execSQL(StringCodec.all(StringSource.first("")));

        }
        // Runs the two creation statements after the downgrade steps.
        onCreate(db);
    }
}
