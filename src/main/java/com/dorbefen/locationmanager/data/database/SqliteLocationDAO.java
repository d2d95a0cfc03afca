/*
 * Stores location records in a SQLite table and hands them back as LocationModel objects. Each row
 * carries an integer flag: the locking reads set it to 1 for the rows they return, and the unlock
 * methods set it back to 0. Each query or write method gets its connection from getDatabase, which
 * opens or reopens it lazily, and returns an empty, null, false or -1 result when no connection is
 * available. It then runs its statements while synchronized on that connection, so calls from
 * several threads run one at a time. Writes use explicit transactions, and both persist methods
 * trim the table afterwards to the configured maximum.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDAO implements LocationDAO {

    /**
     * Decrypted once when the class loads, unlike the table, column and SQL text below, which is
     * decrypted again on every use.
     */
    private static final String TAG = StringCipher.decrypt(CipherText.of(""));

    /**
     * Application context.
     */
    private Context context;
    /**
     * Instance of the database.
     */
    private SQLiteDatabase database;

    /**
     * Opens the connection eagerly; a failed open is only logged by getDatabase, and every later
     * call tries again.
     */
    public SqliteLocationDAO(Context context) {
        this.context = context;
        getDatabase();
    }

    @Override
    public List<LocationModel> all() {
        Cursor cursor = null;
        List<LocationModel> models = new ArrayList<>();
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return models; }

        // Reads every row without touching the lock flag; the finally block closes the cursor even
        // when query or cursorToModel throws.
        synchronized (dbh) {
            try {
                // The order clause is the decrypted prefix concatenated with
                // getLocationsOrderDirection, read from TSConfig on each call, so a changed
                // setting applies to the next query.
                cursor = dbh.query(false, StringCipher.decrypt(CipherText.of("")), null, null, null, null, null, StringCipher.decrypt(CipherText.of("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), null);
                while (cursor.moveToNext()) {
                    models.add(cursorToModel(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return models;
    }

    /**
     * Queries up to {@code limit} records (all of them if the limit is not positive) and flags them as locked.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor cursor = null;
        List<LocationModel> models = new ArrayList<>();
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return models; }

        // A null limit makes SQLiteDatabase.query return all matching rows: limit 0 or -3 leaves
        // mLimit null, while limit 25 passes "25". The Integer is unboxed in the test, so a null
        // limit is not accepted.
        String mLimit = null;
        if (limit > 0) {
            mLimit = limit.toString();
        }

        synchronized (dbh) {
            try {
                // Unlike all(), this query passes a selection string, so only rows matching it are
                // fetched and then flagged.
                cursor = dbh.query(false, StringCipher.decrypt(CipherText.of("")), null, StringCipher.decrypt(CipherText.of("")), null, null, null, StringCipher.decrypt(CipherText.of("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), mLimit);
                // Collect location records into models while collecting their IDs
                List<Integer> ids = new ArrayList<>();
                // Column 0 of each row is kept as the id used by the update below; fetch and
                // update run under the same lock, so no other call synchronized on this connection
                // can fetch these rows in between.
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                    models.add(cursorToModel(cursor));
                }
                // The ids are joined with the decrypted separator and wrapped in the decrypted
                // prefix and suffix to form one where clause, so ids 3, 7 and 9 are all flagged by
                // a single statement.
                ContentValues values = new ContentValues();
                // Fetched rows get flag value 1, while the unlock methods write 0.
                values.put(StringCipher.decrypt(CipherText.of("")), 1);
                // Flag the fetched records by their ids.
                int updated = dbh.update(StringCipher.decrypt(CipherText.of("")), values, StringCipher.decrypt(CipherText.of("")) + TextUtils.join(StringCipher.decrypt(CipherText.of("")), ids) + StringCipher.decrypt(CipherText.of("")), null);
                TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + updated + StringCipher.decrypt(CipherText.of(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return models;
    }

    /**
     * Queries for the first record and flags it as locked.
     */
    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return null; }

        synchronized (dbh) {
            try {
                // The last argument is the decrypted limit string, and only the first row is read;
                // an empty result skips the update and returns null.
                cursor = dbh.query(false, StringCipher.decrypt(CipherText.of("")), null, StringCipher.decrypt(CipherText.of("")), null, null, null, StringCipher.decrypt(CipherText.of("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), StringCipher.decrypt(CipherText.of("")));
                if (cursor.moveToFirst()) {
                    LocationModel model = cursorToModel(cursor);
                    ContentValues values = new ContentValues();
                    values.put(StringCipher.decrypt(CipherText.of("")), 1);
                    // The where clause is the decrypted prefix with model.id appended, so only
                    // this row is flagged. Returning inside try still runs finally, which closes
                    // the cursor.
                    int updated = dbh.update(StringCipher.decrypt(CipherText.of("")), values, StringCipher.decrypt(CipherText.of("")) + model.id, null);
                    TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + updated + StringCipher.decrypt(CipherText.of(""))));
                    return model;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
    /**
     * Remove the locking flag on a location without destroying.
     */
    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }

        boolean success = true;
        synchronized (dbh) {
            dbh.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringCipher.decrypt(CipherText.of("")), 0);

            // The id is passed as a bound selection argument. Success means exactly one row
            // changed, so an id with no matching row returns false.
            int updated = dbh.update(StringCipher.decrypt(CipherText.of("")), values, StringCipher.decrypt(CipherText.of("")), new String[]{model.id.toString()});
            success = (updated == 1);

            // setTransactionSuccessful has to come before endTransaction, or the update is rolled
            // back when the transaction ends.
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + model.getUUID()));
        }
        return success;
    }
    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }

        boolean success = true;

        // Ids are collected outside the synchronized block, so only the update itself holds the
        // lock.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringCipher.decrypt(CipherText.of("")), 0);

        synchronized (dbh) {
            dbh.beginTransaction();
            Integer updated = dbh.update(StringCipher.decrypt(CipherText.of("")), values, StringCipher.decrypt(CipherText.of("")) + TextUtils.join(StringCipher.decrypt(CipherText.of("")), ids) + StringCipher.decrypt(CipherText.of("")), null);
            // Success needs one updated row per model. A list naming the same id twice, such as 4
            // and 4, updates one row against a size of 2 and returns false, though the row was
            // unlocked. The transaction is committed either way.
            success = (updated == models.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + updated + StringCipher.decrypt(CipherText.of(""))));;
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + updated + StringCipher.decrypt(CipherText.of(""))));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return success;
    }
    @Override
    public boolean unlock() {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }

        boolean success = true;
        synchronized (dbh) {
            dbh.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringCipher.decrypt(CipherText.of("")), 0);

            // A null where clause resets the flag on every row. update returns the changed-row
            // count, so an empty table gives 0 and still reports success.
            int updated = dbh.update(StringCipher.decrypt(CipherText.of("")), values, null, null);
            success = (updated >= 0);

            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }

        return success;
    }
    @Override
    public boolean persist(TSLocation location) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }

        try {
            // The location is rendered to values before the lock is taken, so JSON rendering does
            // not block other database calls.
            ContentValues values = locationToValues(location);

            long rowId;
            synchronized (dbh) {
                dbh.beginTransaction();
                rowId = dbh.insert(StringCipher.decrypt(CipherText.of("")), null, values);
                // This info line is written right after insert and before the row id is checked,
                // so it also appears for a failed insert.
                TSLog.logger.info(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + location.getUUID()));
                dbh.setTransactionSuccessful();
                dbh.endTransaction();
            }

            // SQLiteDatabase.insert returns -1 on failure, so a negative id means no row was
            // written, and trimming is skipped.
            if (rowId <= -1) {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + rowId));
                return false;
            }
            // A negative getMaxRecordsToPersist value turns trimming off; 0 or more is passed to
            // trimTo after each successful insert.
            int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxDays >= 0) {
                this.trimTo(maxDays);
            }
            return true;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Persists a JSONObject, assigning it a UUID when it has none.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return null; }

        // A fresh UUID is made on every call but used only when the JSON lacks the key; otherwise
        // the stored value read below replaces it. The put changes the caller's own JSONObject.
        String uuid  = String.valueOf(java.util.UUID.randomUUID());
        if (!json.has(StringCipher.decrypt(CipherText.of("")))) {
            // Merge a UUID into JSON data.
            try {
                json.put(StringCipher.decrypt(CipherText.of("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringCipher.decrypt(CipherText.of("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of(""))));
                return null;
            }
        }

        // jsonToValues logs a JSONException and carries on, so a row can be inserted with only the
        // columns put before the failure.
        ContentValues values = jsonToValues(json);

        long rowId;
        synchronized (dbh) {
            dbh.beginTransaction();
            rowId = dbh.insert(StringCipher.decrypt(CipherText.of("")), null, values);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }

        // As in the other persist method, -1 means the insert failed; here the caller gets null
        // instead of the UUID, and trimming is skipped.
        if (rowId <=  -1) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + rowId));
            return null;
        }
        TSLog.logger.info(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + uuid));

        int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
        if (maxDays >= 0) {
            this.trimTo(maxDays);
        }
        return uuid;
    }
    /**
     * Trims the stored records to the given maximum.
     */
    public void trimTo(int maxRecords) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return; }

        synchronized (dbh) {
            dbh.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringCipher.decrypt(CipherText.of("")) + maxRecords));
            // The where clause is the decrypted prefix, the number and the decrypted suffix; for
            // maxRecords 500 the text 500 is written into the statement. The deleted-row count is
            // neither checked nor returned.
            String where = StringCipher.decrypt(CipherText.of("")) + maxRecords + StringCipher.decrypt(CipherText.of(""));
            dbh.delete(StringCipher.decrypt(CipherText.of("")), where, null);

            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }
    @Override
    public void prune(int maxDays) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return; }

        synchronized (dbh) {
            dbh.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringCipher.decrypt(CipherText.of("")) + maxDays + StringCipher.decrypt(CipherText.of(""))));
            // maxDays is placed between a decrypted prefix and suffix in the same way, and the
            // deleted-row count is ignored.
            dbh.delete(StringCipher.decrypt(CipherText.of("")), StringCipher.decrypt(CipherText.of("")) + maxDays + StringCipher.decrypt(CipherText.of("")), null);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }
    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }
        boolean success = false;

        synchronized (dbh) {
            dbh.beginTransaction();
            // Deletes by bound id. Success only when one row was deleted, so destroying the same
            // model a second time returns false and logs an error.
            int deleted = dbh.delete(StringCipher.decrypt(CipherText.of("")), StringCipher.decrypt(CipherText.of("")), new String[]{model.id.toString()});
            if (deleted == 1) {
                success = true;
                TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + model.getUUID()));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return success;
    }

    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return; }

        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        synchronized (dbh) {
            dbh.beginTransaction();
            Integer deleted = dbh.delete(StringCipher.decrypt(CipherText.of("")), StringCipher.decrypt(CipherText.of("")) + TextUtils.join(StringCipher.decrypt(CipherText.of("")), ids) + StringCipher.decrypt(CipherText.of("")), null);
            // Models are flagged destroyed only when every id matched. If three models are passed
            // and only two rows are deleted, none of the three is flagged, though two rows are
            // gone. The transaction is committed in both branches.
            if (deleted == models.size()) {
                TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of("")) + deleted + StringCipher.decrypt(CipherText.of(""))));
                // Mark models as deleted.
                for (LocationModel model : models) {
                    model.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of("")) + deleted + StringCipher.decrypt(CipherText.of(""))));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase dbh = this.getDatabase();
        if (dbh == null) { return false; }
        synchronized (dbh) {
            dbh.beginTransaction();
            // A null where clause deletes every row. True is returned whenever a connection was
            // available, without checking the count.
            dbh.delete(StringCipher.decrypt(CipherText.of("")), null, null);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return true;
    }
    /**
     * @return count of records in the database.
     */
    @Override
    public int count() {
        SQLiteDatabase dbh = this.getDatabase();
        // -1 signals that no connection is available, as distinct from 0 for an empty table.
        if (dbh == null) { return -1; }
        Cursor cursor = null;
        String sql = StringCipher.decrypt(CipherText.of(""));
        synchronized (dbh) {
            try {
                // Only the first column of the first row is read. The finally block closes the
                // cursor after that value has been taken for the return.
                cursor = dbh.rawQuery(sql, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        // Reopens when the field is null or close() has closed it, so the DAO keeps working after
        // close(). The connection comes from the LocationDatabase singleton for this context.
        if (database == null || !database.isOpen()) {
            try {
                database = LocationDatabase.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringCipher.decrypt(CipherText.of(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decrypt(CipherText.of(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }
    @Override
    public void close() {
        // Only an open connection is closed, so repeated calls do nothing more. The field is kept,
        // so the next getDatabase call finds it closed and opens a new one.
        if (database != null ) {
            if (database.isOpen()) {
                TSLog.logger.info(TSLog.ok(StringCipher.decrypt(CipherText.of(""))));
                database.close();
            }
        }
    }
    private LocationModel cursorToModel(Cursor cursor) {
        // Columns are looked up by name, not by position, so the model does not depend on the
        // column order of the query. The DAO itself is passed in as the first argument.
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(StringCipher.decrypt(CipherText.of("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.decrypt(CipherText.of("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.decrypt(CipherText.of("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.decrypt(CipherText.of(""))))
        );
    }
    private ContentValues jsonToValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            // Stores the full JSON text, a string field read from the JSON in its own column, and
            // an initial flag of 0. If getString throws, the put of 0 is skipped as well.
            values.put(StringCipher.decrypt(CipherText.of("")), json.toString());
            values.put(StringCipher.decrypt(CipherText.of("")), json.getString(StringCipher.decrypt(CipherText.of(""))));
            values.put(StringCipher.decrypt(CipherText.of("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    private ContentValues locationToValues(TSLocation location) {
        ContentValues values = new ContentValues();
        // renderJson receives the current TSConfig, so the stored JSON reflects the settings at
        // the moment of persisting. The UUID and timestamp also get their own columns, and the
        // flag starts at 0, the value the unlock methods write.
        JSONObject json = location.renderJson(TSConfig.getInstance(context));

        values.put(StringCipher.decrypt(CipherText.of("")), json.toString());
        values.put(StringCipher.decrypt(CipherText.of("")), location.getUUID());
        values.put(StringCipher.decrypt(CipherText.of("")), location.getTimestamp());
        values.put(StringCipher.decrypt(CipherText.of("")), 0);

        return values;
    }
}
