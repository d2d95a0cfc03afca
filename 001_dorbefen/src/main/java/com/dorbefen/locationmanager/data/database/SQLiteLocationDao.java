/*
 * Stores location records in SQLite through the writable database that DatabaseHelper supplies,
 * and reads them back as LocationModel objects. Every operation first calls openDatabase, which
 * reopens the cached handle when it is null or closed; when that gives null, the operation returns
 * an empty list, null, false, -1 or nothing. Each query and write runs while synchronized on the
 * database object, and every write except the marking updates in allWithLocking and first runs
 * inside a transaction. allWithLocking and first set a column to 1 on the rows they return, and
 * the unlock methods set a column to 0, so fetched records can be flagged until released. Both
 * persist methods insert a row built with a 0 in one column and then trim the table to the
 * configured maximum.
 */
package com.dorbefen.locationmanager.data.database;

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
 * SQLite-backed {@link LocationDAO}.
 */

public class SQLiteLocationDao implements LocationDAO{
    private static final String decodedConstant = StringDecoderB.decrypt(StringDecoderA.decrypt(""));

    private Context context;
    /**
     * Cached handle shared by every method; openDatabase replaces it once it has been closed, so a
     * close() call does not stop later use.
     */
    private SQLiteDatabase database;

    /**
     * Opens the database straight away; a failure here is only logged, and every later call tries
     * to open it again.
     */
    public SQLiteLocationDao(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Returns the cached handle if it is open; otherwise asks DatabaseHelper for a writable
     * database. On SQLiteCantOpenDatabaseException the error is logged and the field keeps its
     * previous value, so it is null when no open has ever worked. Other exceptions reach the
     * caller.
     */
    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Reads every row with no selection, ordered by a fixed column expression followed by the
     * direction string from TSConfig, and maps each row through cursorToModel.
     */
    @Override
    public List<LocationModel> all() {
        Cursor c = null;
        List<LocationModel> results = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) { return results; }
        // Locking on the database object makes this read wait for any write another method of this
        // DAO is doing on the same handle.
        synchronized (db) {
            try {
                c = db.query(false,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")),
                        null,   // columns,  [null for all]
                        null, // selection, [null for all]
                        null,   // selectionArgs,
                        null,   // groupBy,
                        null,   // having,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        null
                );
                while(c.moveToNext()) {
                    LocationModel model = cursorToModel(c);
                    results.add(model);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return results;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor c = null;
        List<LocationModel> results = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) { return results; }

        String sqlLimit = null;
        if (limit > 0) {
            // For example a limit of 50 becomes the LIMIT text "50"; null tells query to apply no
            // limit.
            sqlLimit = limit.toString();
        }
        synchronized(db) {
            try {
                c = db.query(false,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")),
                        null,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")),
                        null,
                        null, // no groupBy
                        null, // no having
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        sqlLimit
                );
                List<Integer> ids = new ArrayList<>();
                while(c.moveToNext()) {
                    // The id is read by position from column 0, because all columns are selected,
                    // while cursorToModel looks columns up by name.
                    ids.add(c.getInt(0));
                    LocationModel model = cursorToModel(c);
                    results.add(model);
                }
                ContentValues v = new ContentValues();
                v.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 1);
                // TextUtils.join puts the separator between each id, so ids 3, 7 and 9 become one
                // string that sits between a fixed prefix and suffix in the WHERE clause.
                String where = StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TextUtils.join(StringDecoderB.decrypt(StringDecoderA.decrypt("")), ids) + StringDecoderB.decrypt(StringDecoderA.decrypt(""));
                // This update runs outside a transaction, unlike the unlock and delete methods.
                int affected = db.update(StringDecoderB.decrypt(StringDecoderA.decrypt("")), v, where, null);
                // Logs how many rows the update changed, which can be fewer than the rows read.
                TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return results;
    }

    /**
     * Fetches the first LocationModel from SQLite and locks it.
     * @return {LocationModel}
     */
    @Override
    @Nullable
    public LocationModel first() {
        Cursor c = null;
        LocationModel model = null;

        SQLiteDatabase db = openDatabase();
        if (db == null) { return model; }
        synchronized(db) {
            try {
                // Same selection and order as allWithLocking, with a fixed LIMIT string.
                c = db.query(false,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")),
                        null,
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")),
                        null,
                        null, // no groupBy
                        null, // no having
                        StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        StringDecoderB.decrypt(StringDecoderA.decrypt(""))
                );
                // moveToFirst is false when nothing matches, and the method then returns null
                // without any update.
                if (c.moveToFirst()) {
                    model = cursorToModel(c);
                    ContentValues v = new ContentValues();
                    v.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 1);
                    // The id is appended straight into the WHERE clause rather than passed as a
                    // bound argument.
                    String where = StringDecoderB.decrypt(StringDecoderA.decrypt("")) + model.id;
                    int affected = db.update(StringDecoderB.decrypt(StringDecoderA.decrypt("")), v, where, null);
                    TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return model;
    }

    /**
     * Unlocks a {@link LocationModel}.
     * @param   model {@link LocationModel}
     * @return  boolean.
     */
    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        int affected = 0;
        synchronized(db) {
            db.beginTransaction();
            ContentValues v = new ContentValues();
            v.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 0);
            affected = db.update(StringDecoderB.decrypt(StringDecoderA.decrypt("")), v, StringDecoderB.decrypt(StringDecoderA.decrypt("")), new String[]{model.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + model.getUUID()));
        }
        return affected == 1;
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        List<Integer> ids = new ArrayList<>();
        for(LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues v = new ContentValues();
        v.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 0);
        String where = StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TextUtils.join(StringDecoderB.decrypt(StringDecoderA.decrypt("")), ids) + StringDecoderB.decrypt(StringDecoderA.decrypt(""));

        synchronized(db) {
            db.beginTransaction();
            Integer affected = db.update(StringDecoderB.decrypt(StringDecoderA.decrypt("")), v, where, null);
            boolean success = affected == models.size();
            if (success) {
                TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            }
            // The transaction commits even when the count does not match, so rows that did match
            // stay changed.
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;
        }
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        int affected = 0;
        synchronized(db) {
            db.beginTransaction();
            ContentValues v = new ContentValues();
            v.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 0);
            affected = db.update(StringDecoderB.decrypt(StringDecoderA.decrypt("")), v, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // update returns the number of changed rows, which is never below 0, so this is true
        // whenever the handle was obtained and no exception was thrown.
        return affected >= 0;
    }

    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        try {
            ContentValues values = contentValuesFromLocation(tsLocation);

            long rowId;
            synchronized(db) {
                db.beginTransaction();
                rowId = db.insert(StringDecoderB.decrypt(StringDecoderA.decrypt("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + tsLocation.getUUID()));

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // SQLiteDatabase.insert returns -1 when the insert fails, so any row id of 0 or more
            // means the row was stored.
            if(rowId>-1) {
                // SQL above successful.
                // Trim the queue to max records if needed.
                int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
                // maxDays holds getMaxRecordsToPersist and is passed as the row limit. A negative
                // value skips trimming, while 0 still calls trimToMaxRecords.
                if (maxDays >= 0) { trimToMaxRecords(maxDays); }
                return true;
            } else { // Insert failed?
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + rowId));
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String persist(JSONObject jsonObject) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }

        String uuid = String.valueOf(UUID.randomUUID());
        if (!jsonObject.has(StringDecoderB.decrypt(StringDecoderA.decrypt("")))) {
            try {
                jsonObject.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
                return null;
            }
        } else {
            try {
                uuid = jsonObject.getString(StringDecoderB.decrypt(StringDecoderA.decrypt("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
                return null;
            }
        }

        // This runs after the UUID step, so the object already holds the key when its values are
        // copied.
        ContentValues values = contentValuesFromJson(jsonObject);

        // The 0 is always replaced by the insert result before it is read.
        long rowId = 0;
        synchronized(db) {
            db.beginTransaction();
            rowId = db.insert(StringDecoderB.decrypt(StringDecoderA.decrypt("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if(rowId>-1) {
            TSLog.logger.info(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + uuid));
            // Trim the queue to max records if needed.
            int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxDays >= 0) { trimToMaxRecords(maxDays); }
            return uuid;
        } else { // Insert failed?
            TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + rowId));
        }
        return null;
    }

    /**
     * Trims the queue to max records.
     * @param maxRows max # of rows allowed in queue
     */
    public void trimToMaxRecords(int maxRows) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + maxRows));
            String sql = StringDecoderB.decrypt(StringDecoderA.decrypt(""))+maxRows+StringDecoderB.decrypt(StringDecoderA.decrypt(""));
            db.delete(StringDecoderB.decrypt(StringDecoderA.decrypt("")), sql, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int threshold) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + threshold + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            String sql = StringDecoderB.decrypt(StringDecoderA.decrypt("")) + threshold + StringDecoderB.decrypt(StringDecoderA.decrypt(""));
            db.delete(StringDecoderB.decrypt(StringDecoderA.decrypt("")), sql, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Destroys a LocationModel.
     * @param model {@link LocationModel}
     */
    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        int affected = 0;
        synchronized(db) {
            db.beginTransaction();
            affected = db.delete(StringDecoderB.decrypt(StringDecoderA.decrypt("")), StringDecoderB.decrypt(StringDecoderA.decrypt("")), new String[]{model.id.toString()});
            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + model.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return affected == 1;
    }

    /**
     * Destroy LocationModels.
     * @param models {@link LocationModel}[]
     */
    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        List<Integer> ids = new ArrayList<>();
        for(LocationModel model : models) {
            ids.add(model.id);
        }

        synchronized(db) {
            db.beginTransaction();
            String where = StringDecoderB.decrypt(StringDecoderA.decrypt("")) + TextUtils.join(StringDecoderB.decrypt(StringDecoderA.decrypt("")), ids) + StringDecoderB.decrypt(StringDecoderA.decrypt(""));
            Integer affected = db.delete(StringDecoderB.decrypt(StringDecoderA.decrypt("")), where, null);
            if (affected == models.size()) {
                TSLog.logger.debug(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
                for(LocationModel model : models) {
                    model.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecoderB.decrypt(StringDecoderA.decrypt("")) + affected + StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Clears the LocationModel queue
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        synchronized(db) {
            db.beginTransaction();
            db.delete(StringDecoderB.decrypt(StringDecoderA.decrypt("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * @return number read from the first column of the count query, or -1 without a database
     */
    @Override
    public int count() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return -1; }

        Cursor c = null;
        String sql = StringDecoderB.decrypt(StringDecoderA.decrypt(""));
        synchronized(db) {

            try {
                c = db.rawQuery(sql, null);
                c.moveToFirst();

                return c.getInt(0);
            } finally {
                if (c!= null) {
                    c.close();
                }
            }
        }
    }

    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            database.close();
        }
    }

    /**
     * Converts a Cursor to a LocationModel instance
     * @param c Cursor containing location record
     * @return LocationModel
     */
    private LocationModel cursorToModel(Cursor c) {
        LocationModel model = new LocationModel(
                this,
                c.getInt(c.getColumnIndex(StringDecoderB.decrypt(StringDecoderA.decrypt("")))),
                c.getString(c.getColumnIndex(StringDecoderB.decrypt(StringDecoderA.decrypt("")))),
                c.getString(c.getColumnIndex(StringDecoderB.decrypt(StringDecoderA.decrypt("")))),
                c.getString(c.getColumnIndex(StringDecoderB.decrypt(StringDecoderA.decrypt(""))))
        );
        return model;
    }

    /**
     * Copies the whole JSON text, one value read from the object and a 0. If the key being read is
     * missing, the JSONException is logged and the values put before it stay, so the insert still
     * gets the JSON text.
     */
    private ContentValues contentValuesFromJson(JSONObject object) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), object.toString());
            values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), object.getString(StringDecoderB.decrypt(StringDecoderA.decrypt(""))));
            values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Builds an insert row from the location's JSON, rendered with the current TSConfig, plus its
     * UUID, its timestamp and a 0. It is used by persist(TSLocation).
     */
    private ContentValues contentValuesFromLocation(TSLocation tsLocation) {
        ContentValues values = new ContentValues();
        values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), tsLocation.renderJson(TSConfig.getInstance(context)).toString());
        values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), tsLocation.getUUID());
        values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), tsLocation.getTimestamp());
        values.put(StringDecoderB.decrypt(StringDecoderA.decrypt("")), 0);

        return values;
    }
}
