/*
 * Stores location records in one SQLite table and hands them back as LocationModel objects, using
 * a flag column to mark which rows have been handed out. The database is opened lazily through
 * openDatabase, which every public method calls first; each method then does its work inside a
 * block synchronized on that SQLiteDatabase, so callers on different threads take turns on the
 * same handle. Reads that hand rows out (allWithLocking, first) set the flag to 1 under the same
 * lock. The unlock methods reset it to 0, and the destroy methods delete rows by id. Each persist
 * call inserts one row and may then call trim, with a limit taken from TSConfig.
 */
package com.dorbefen.locationmanager.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite-backed implementation of {@link LocationDAO}.
 */
public class SqliteLocationDAO implements LocationDAO {

    private static final String TABLE_NAME = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""));

    /**
     * Kept so openDatabase can reach DatabaseHelper again and TSConfig can be read for sort order,
     * row limits and JSON rendering.
     */
    private Context context;
    /**
     * Cached handle shared by every method; null until the first open succeeds, and reopened by
     * openDatabase whenever it has been closed.
     */
    private SQLiteDatabase database;

    /**
     * Opens the database at once, so an open failure is logged at construction; later calls still
     * try to open again.
     */
    public SqliteLocationDAO(Context context) {
        super();
        this.context = context;

        openDatabase();
    }

    /**
     * Returns the cached handle, opening it if it is null or closed. Callers check only for null,
     * so any non-null return is used as is.
     */
    private SQLiteDatabase openDatabase() {
        // After close() or a closed handle, isOpen() is false, so the next call fetches a fresh
        // writable database instead of using the stale one.
        if ((database == null) || !database.isOpen()) {
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                database = dbHelper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));

            } catch (SQLiteCantOpenDatabaseException e) {
                // A failed open is logged and swallowed; the field keeps its previous value, which
                // is null if no open has ever worked.
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Reads every row, with no selection and no limit, in an order set by config, without touching
     * the flag column.
     */
    @Override
    public List<LocationModel> all() {
        Cursor c = null;
        List<LocationModel> result = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) { return result; }

        synchronized (db) {
            try {
                // The sort direction comes from TSConfig and is appended to a fixed column
                // expression, so changing the config changes the order on the next read.
                String orderBy = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                String limit = null;
                // A null limit makes the query return all matching rows.
                c = db.query(false, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, null, null, null, null, orderBy, limit);
                while (c.moveToNext()) {
                    LocationModel record = cursorToModel(c);
                    result.add(record);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Like all(), but filtered by a selection and capped by batchSize, and every row returned is
     * flagged with 1 before the lock is released.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer batchSize) {
        Cursor c = null;
        List<LocationModel> result = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) { return result; }

        String limit = null;
        // A batchSize of zero or less leaves limit null, so the query is uncapped; for example, 0
        // reads every matching row and 50 reads at most 50.
        if (batchSize > 0) {
            limit = batchSize.toString();
        }
        // Reading the rows and flagging them happen under one lock, so no other caller through
        // this handle can run between the query and the update.
        synchronized (db) {
            try {
                String selection = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""));
                String orderBy = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                c = db.query(false, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, selection, null, null, null, orderBy, limit);
                // The ids collected here are joined into the update's WHERE clause, so only the
                // rows just returned are flagged.
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    // Column 0 of the result is read as the row id, so the table's first column
                    // must hold the integer id.
                    ids.add(c.getInt(0));
                    LocationModel record = cursorToModel(c);
                    result.add(record);
                }
                // Lock the records
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 1);

                // The WHERE clause is a fixed prefix, the ids joined with a fixed separator, then
                // a fixed suffix. For ids [4, 7, 9] the middle part is 4, the separator, 7, the
                // separator, 9.
                int locked = db.update(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), values, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TextUtils.join(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), ids) + DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null);

                TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+locked+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Fetches the first matching record and locks it.
     */
    @Nullable
    @Override
    public LocationModel first() {
        // Returns null when the database cannot be opened or the query finds no row.
        Cursor c = null;
        LocationModel result = null;

        SQLiteDatabase db = openDatabase();
        if (db == null) { return result; }

        synchronized (db) {
            try {
                String orderBy = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TSConfig.getInstance(context).getLocationsOrderDirection();

                // The selection and the limit here are fixed strings; orderBy follows the same
                // config direction as all().
                c = db.query(false, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, null, null, orderBy, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")));
                // Only the first row is read, and only that row's id is flagged, using the id
                // taken from the model just built.
                if (c.moveToFirst()) {
                    result = cursorToModel(c);
                    // Lock the record
                    ContentValues values = new ContentValues();
                    values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 1);

                    int locked = db.update(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), values, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + result.id, null);

                    TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+locked+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Sets the flag to 0 for one record, binding its id as a string argument, and reports true
     * only when exactly one row changed.
     */
    @Override
    public boolean unlock(LocationModel locationModel) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        boolean result = false;
        synchronized (db) {
            // The transaction is marked successful without checking the count, so the update is
            // committed even when no row matched.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 0);

            int unlocked = db.update(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), values, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), new String[]{locationModel.id.toString()});

            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + locationModel.getUUID()));

            // A record whose row was already deleted gives a count of 0, so this returns false.
            result = (unlocked == 1);
        }
        return result;
    }

    /**
     * Sets the flag to 0 for a batch of records, matched by id through the same joined-id clause
     * as allWithLocking.
     */
    @Override
    public boolean unlock(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        // The ids are gathered before taking the lock, so a long list does not extend the time the
        // lock is held.
        List<Integer> ids = new ArrayList<>();

        for (LocationModel r : records) {
            ids.add(r.id);
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 0);
        Integer unlocked = null;

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            unlocked = db.update(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), values, DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TextUtils.join(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), ids) + DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null);

            // Succeeds only when the changed-row count equals the list size. For example, with 3
            // records and 2 rows still present, 2 does not equal 3, so it returns false and logs
            // an error.
            result = (unlocked == records.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+unlocked+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            } else {
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+unlocked+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            }
            // The update is committed whether or not the counts matched, so rows that did match
            // stay unflagged.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return result;
    }

    /**
     * Sets the flag to 0 on every row in the table, with no WHERE clause.
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 0);
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            int unlocked = db.update(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            // update returns a count of affected rows, so this reports that the call finished
            // rather than how many rows changed.
            result = (unlocked >= 0);
        }
        return result;
    }

    /**
     * Inserts a location as a new row and then applies the configured row limit; returns false on
     * a failed insert or on any exception.
     */
    @Override
    public boolean persist(TSLocation location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        try {
            ContentValues values = toValues(location);
            long insertId;

            // Only the insert runs under the lock; the trim below takes the lock again by itself.
            synchronized (db) {
                db.beginTransaction();

                insertId = db.insert(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, values);
                TSLog.logger.info(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + location.getUUID()));

                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // SQLiteDatabase.insert returns -1 on failure, so any other value means the row was
            // written.
            if (insertId > -1) {
                int maxRows = TSConfig.getInstance(context).getMaxRecordsToPersist();
                // A negative maxRows from config skips trimming; zero or more passes that number
                // to trim.
                if (maxRows >= 0) {
                    trim(maxRows);
                }
                return true;
            }
            TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+insertId));
            return false;
        } catch (Exception e) {
            // Exceptions from toValues, the insert or trim all end here and are turned into a
            // false result.
            TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores a raw JSON object and returns the UUID it was stored under, or null when the database
     * cannot be opened, the JSON cannot be read or updated, or the insert fails.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }

        // A fresh UUID is made up front but is used only when the JSON lacks the key checked
        // below.
        String uuid = String.valueOf(UUID.randomUUID());
        // When the key is missing, the generated UUID is written into the caller's JSON object, so
        // the object is changed before toValues serializes it.
        if (!json.has(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")))) {
            try {
                json.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
                return null;
            }
        } else {
            // When the key is present, its existing string value becomes the returned UUID.
            try {
                uuid = json.getString(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
                return null;
            }
        }
        // toValues logs and swallows its own JSON errors, so the insert may go ahead with only
        // some of the values filled in.
        ContentValues values = toValues(json);
        long insertId;

        synchronized (db) {
            db.beginTransaction();

            insertId = db.insert(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // The row limit is applied the same way as in persist(TSLocation): a negative config value
        // skips trim.
        if (insertId > -1) {
            TSLog.logger.info(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + uuid));
            int maxRows = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxRows >= 0) {
                trim(maxRows);
            }
            return uuid;
        } else {
            TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+insertId));
            return null;
        }

    }

    /**
     * Deletes rows using a WHERE clause built from fixed text around maxRows; persist calls it
     * after each successful insert.
     */
    public void trim(int maxRows) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+maxRows));

            // maxRows is joined into the clause as text, not bound as an argument, so only the int
            // value passed in can appear there.
            String query = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+maxRows+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""));
            db.delete(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), query, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes rows using a WHERE clause built from fixed text around maxRows, inside its own
     * transaction.
     */
    @Override
    public void prune(int maxRows) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        synchronized (db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+maxRows+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));

            // The clause is built the same way as in trim, with different fixed text around the
            // number.
            db.delete(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+maxRows+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes one record's row, binding its id as a string argument, and returns true only when
     * exactly one row was removed.
     */
    @Override
    public boolean destroy(LocationModel locationModel) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        int deleted = 0;
        synchronized (db) {
            db.beginTransaction();

            String[] whereArgs = new String[]{locationModel.id.toString()};
            deleted = db.delete(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), whereArgs);

            // A count other than 1 is logged as an error, but the transaction is still committed.
            if (deleted == 1) {
                TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+locationModel.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+locationModel.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (deleted == 1);
    }

    /**
     * Deletes a batch of rows by id in one statement, using the same joined-id clause as
     * allWithLocking and unlock(List).
     */
    @Override
    public void destroyAll(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : records) {
            ids.add(record.id);
        }

        Integer deleted = 0;
        synchronized (db) {
            db.beginTransaction();

            deleted = db.delete(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")) + TextUtils.join(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), ids) + DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), null);

            // The models are marked destroyed only when every row was deleted. If the counts
            // differ, no model is marked, even though the rows that did match are removed when the
            // transaction commits.
            if (deleted == records.size()) {
                TSLog.logger.debug(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+deleted+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
                for (LocationModel record : records) {
                    record.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))+deleted+DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * A null WHERE clause makes delete remove every row; the result is true whenever the database
     * could be opened.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        synchronized (db) {
            db.beginTransaction();
            String where = null;
            String[] args = null;
            db.delete(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), where, args);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Runs a fixed raw query and returns the integer in the first column of its first row, or -1
     * when the database cannot be opened.
     */
    @Override
    public int count() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return -1; }

        Cursor cursor = null;
        String query = DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                // The return happens inside try, so the finally block still closes the cursor
                // before the value reaches the caller.
                return cursor.getInt(0);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Closes the shared handle only if it is open; the field is not cleared, and openDatabase
     * reopens it on the next call.
     */
    @Override
    public void close() {
        if ((database != null) && database.isOpen()) {
            TSLog.logger.info(TSLog.ok(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            database.close();
        }
    }

    /**
     * Builds a model bound to this DAO from one integer column and three string columns, each
     * found by name on the current cursor row.
     */
    private LocationModel cursorToModel(Cursor cursor) {
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")))),
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")))),
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")))),
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))))
        );
    }

    /**
     * Builds insert values from the JSON text, one string field read from the JSON, and a flag
     * column set to 0.
     */
    private ContentValues toValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), json.toString());
            values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), json.getString(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first(""))));
            values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 0);

        } catch (JSONException e) {
            // If the string field cannot be read, the JSON text is already in values, so the
            // caller gets a partly filled set instead of an exception.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Builds insert values from a location: the JSON rendered with the current config, its UUID,
     * its timestamp, and the flag column set to 0, so new rows always start unflagged.
     */
    private ContentValues toValues(TSLocation tsLocation) {
        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), tsLocation.renderJson(TSConfig.getInstance(context)).toString());
        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), tsLocation.getUUID());
        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), tsLocation.getTimestamp());
        values.put(DatabaseHelper.StringCodec.all(DatabaseHelper.StringSource.first("")), 0);

        return values;
    }
}
