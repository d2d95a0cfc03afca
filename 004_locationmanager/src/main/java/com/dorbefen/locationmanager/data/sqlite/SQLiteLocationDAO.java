/*
 * Stores location records in a SQLite table and hands them out as LocationModel objects, setting
 * an integer column to 1 on rows returned by allWithLocking and first and back to 0 in unlock.
 * Every operation gets its handle from dbh(), which opens or reopens the writable database through
 * LocationDatabaseHelper, and then synchronizes on that database object so reads, updates and
 * deletes from different threads run one at a time. Inserts turn a TSLocation or JSONObject into
 * ContentValues through getContentValues, commit them, and then call shrink with
 * Settings.getMaxRecordsToPersist() when that value is not negative. hydrate turns cursor rows
 * back into models. Every table name, column name and SQL fragment is produced at runtime by
 * decrypt, which builds its lookup tables in initTables on first use and depends on the method it
 * is called from.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Used only to look up the shared LocationDatabaseHelper instance whenever dbh() has to open
     * the database again.
     */
    private Context context;

    /**
     * Cached handle. It stays null if the first open fails, and dbh() replaces it whenever it has
     * been closed.
     */
    private SQLiteDatabase _dbh;

    private static final String TAG = decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""));

    /**
     * Opens the database right away, so an open failure is logged when the DAO is built rather
     * than on its first query.
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        dbh();
    }

    /**
     * Returns the cached handle while it is open. Otherwise it asks the helper for a writable
     * database. On SQLiteCantOpenDatabaseException it logs the error and returns whatever _dbh
     * held before, which may be null or a closed handle.
     */
    private SQLiteDatabase dbh() {
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    @Override
    public List<LocationModel> all() {
        Cursor cursor = null;
        List<LocationModel> models = new ArrayList<LocationModel>();
        SQLiteDatabase db = dbh();
        synchronized(db) {
            try {
                // The direction from Settings.getLocationsOrderDirection() is concatenated
                // straight into the ORDER BY text, so it must be valid SQL on its own.
                cursor = db.query(false, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, null, null, null, null, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + Settings.getLocationsOrderDirection(), null);
                while (cursor.moveToNext()) {
                    models.add(hydrate(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return models;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor cursor = null;
        List<LocationModel> models = new ArrayList<LocationModel>();
        SQLiteDatabase db = dbh();
        String sqlLimit = null;
        if (limit > 0) {
            sqlLimit = limit.toString();
        }
        synchronized(db) {
            try {
                // Reading the rows and flagging them share one synchronized block, so another
                // caller using this DAO cannot fetch the same rows before they are updated.
                cursor = db.query(false, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, null, null, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + Settings.getLocationsOrderDirection(), sqlLimit);

                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    // Takes the row id from column 0 of the result set, so the table's first
                    // column has to be the integer id.
                    ids.add(cursor.getInt(0));
                    models.add(hydrate(cursor));
                }

                ContentValues values = new ContentValues();
                values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 1);
                // The WHERE text is a decoded prefix, then the ids joined with a decoded
                // separator, then a decoded suffix. For ids [3, 7, 9] the join gives the three
                // numbers with that separator between them. The integer column is set to 1 on
                // those rows, and the logged count is the number of rows changed.
                int update = db.update(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), ids) + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null);
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + update + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));

            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return models;
    }

    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel record = null;
        SQLiteDatabase db = dbh();
        synchronized(db) {
            try {
                cursor = db.query(false, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, null, null,
                        decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + Settings.getLocationsOrderDirection(), decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")));
                if (cursor.moveToFirst()) {
                    record = hydrate(cursor);

                    ContentValues values = new ContentValues();
                    values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 1);
                    int update = db.update(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + record.id, null);
                    TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + update + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return record;
    }

    @Override
    public boolean unlock(LocationModel model) {
        int update = 0;
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 0);
            update = db.update(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), new String[] { model.id.toString() });
            // endTransaction on Android commits only if setTransactionSuccessful ran first.
            // Without this line, the update would be rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + model.getUUID()));
        }
        return update == 1;
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = dbh();
        List<Integer> ids = new ArrayList<Integer>();

        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 0);
        Integer rowsAffected = 0;
        synchronized(db) {
            db.beginTransaction();
            rowsAffected = db.update(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), ids) + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null);
            boolean success = (rowsAffected == models.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (rowsAffected == models.size());
    }

    @Override
    public boolean unlock() {
        int update = 0;
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 0);
            update = db.update(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (update >= 0);
    }

    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = dbh();
        try {
            ContentValues values = getContentValues(tsLocation);
            long id;
            synchronized(db) {
                db.beginTransaction();
                id = db.insert(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, values);
                TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + tsLocation.getUUID()));

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (id > -1) {
                // A negative setting turns trimming off, and 0 is passed on to shrink unchanged.
                // shrink runs after this method's transaction has been committed and takes the
                // database lock again itself.
                int max = Settings.getMaxRecordsToPersist();
                if (max>=0) {
                    shrink(max);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + id));
                return false;
            }
        } catch (Exception exception) {
            TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + exception.getMessage()));
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public String persist(JSONObject tsLocation) {
        SQLiteDatabase db = dbh();

        String uuid = String.valueOf(UUID.randomUUID());
        if (!tsLocation.has(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")))) {
            try {
                tsLocation.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
                return null;
            }
        } else {
            try {
                uuid = tsLocation.getString(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
                return null;
            }
        }

        // This overload of getContentValues logs any JSONException instead of throwing it, so the
        // insert may go ahead with only part of the values set.
        ContentValues values = getContentValues(tsLocation);
        long id;
        synchronized(db) {
            db.beginTransaction();
            id = db.insert(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (id > -1) {
            TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + uuid));
            int max = Settings.getMaxRecordsToPersist();
            if (max>=0) {
                shrink(max);
            }
            return uuid;
        }
        TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + id));
        return null;
    }

    /**
     * Trims the stored records to the given maximum.
     */
    public void shrink(int max)
    {
        // Runs in its own transaction. persist calls it only after its insert has been committed.
        SQLiteDatabase db = dbh();

        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + max));
            // max is concatenated into the WHERE text between two decoded fragments, not bound as
            // an argument.
            String whereClause = decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + max + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int max)
    {
        SQLiteDatabase db = dbh();

        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + max + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + max + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }

    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = dbh();
        int rowsAffected = 0;
        synchronized(db) {
            db.beginTransaction();
            rowsAffected = db.delete(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), new String[]{model.id.toString()});
            if (rowsAffected == 1) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + model.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (rowsAffected == 1);
    }

    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = dbh();
        List<Integer> ids = new ArrayList<Integer>();

        for (LocationModel model : models) {
            ids.add(model.id);
        }
        synchronized(db) {
            db.beginTransaction();
            Integer rowsAffected = db.delete(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), ids) + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null);
            if (rowsAffected == models.size()) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
                for (LocationModel m : models) {
                    m.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            db.delete(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        int count;
        String query = decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""));
        synchronized(db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return count;
    }

    @Override
    public void close() {
        if (_dbh != null && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            _dbh.close();
        }
    }

    /**
     * Hydrate a LocationModel from SQLite Cursor
     */
    private LocationModel hydrate(Cursor cursor) {
        return new LocationModel(this, cursor.getInt(cursor.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")))));
    }

    /**
     * @return ContentValues for a location given as JSONObject
     */
    private ContentValues getContentValues(JSONObject location)
    {
        ContentValues values = new ContentValues();
        try {
            values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), location.toString());
            values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), location.getString(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock(""))));
            values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Writes the rendered JSON text, the uuid, the timestamp, and then the integer value 0.
     */
    private ContentValues getContentValues(TSLocation location)
    {
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), location.renderJson().toString());
        values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), location.getUUID());
        values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), location.getTimestamp());
        values.put(decrypt(GeofenceDAO$GeofenceDAO$StringCodec.unlock("")), 0);
        return values;
    }

    /**
     * Java uses only the low five bits of a shift distance, so x << -distance is x << (32 -
     * distance). A distance of 8 becomes a right shift by 8 combined with a left shift by 24.
     */
    private static final int rotateRight(int x, int distance) {
        return (x >>> distance) | (x << -distance);
    }

    /**
     * Replaces each of the four bytes of word through sbox. The & 0xFF masks keep every index
     * within 0 to 255. fallback is read from sbox[14] before the try block, so sbox must have at
     * least 15 entries even for the fallback path.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return  (sbox[word & 0xFF] & 0xFF) |
                    ((sbox[word >> 8 & 0xFF] & 0xFF) << 8) |
                    ((sbox[word >> 16 & 0xFF] & 0xFF) << 16) |
                    (sbox[word >> 24 & 0xFF] << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Slot layout: 0 is sbox, 1 to 4 are the four round tables, 5 is the expanded key, 6 is the
     * four-word key, and 7 is the stack depth set by findCallerIndex. decrypt casts each slot by
     * position, so this order must not change.
     */
    private static Object[] cipherTables;

    // Builds the S-box, round tables and expanded key used by decrypt().
    private static final void initTables() {
        int[] powTable = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];

        // Each step XORs x with its own left shift and then XORs with 0x11B whenever bit 7 was
        // set, which clears bit 8 and keeps x below 256. From x = 1 this gives 3, then 5, then 15.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powTable[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11B);
        }
        sbox[0] = 0x63;
        try {
            // Fills sbox at the positions listed in powTable, each value taken from the mirrored
            // entry powTable[255 - i] and folded with shifted copies of itself. sbox[0] is
            // assigned before the loop.
            for (int i = 0; i < 255; i++) {
                int b = powTable[255 - i];
                b |= b << 8;
                sbox[powTable[i]] = (byte) ((b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7)) ^ 0x63);
            }

            // The four tables hold the same word rotated by 0, 8, 16 and 24 bits. u >>> (0 - 8)
            // shifts right by 24 because only the low five bits of the distance count.
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xFF;
                int u = (s << 1) ^ ((s >>> 7) * 0x11B);
                u = (((u ^ s) << 24) ^ (s << 16) ^ (s << 8) ^ u) & ~0;
                table0[i] = u;
                table1[i] = (u << 8) | (u >>> (0 - 8));
                table2[i] = (u << 16) | (u >>> (0 - 16));
                table3[i] = (u << 24) | (u >>> (0 - 24));
            }

            // Each entry doubles the previous one with the same reduction step, giving 1, 2, 4 up
            // to 128. The next is 256 XOR 0x11B, which is 0x1B.
            int p = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = p;
                p = (p << 1) ^ ((p >>> 7) * 0x11B);
            }
        } catch (Exception e) {}

        byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // keySize is 4 words, rounds is 10, and xk gets (10 + 1) << 2 = 44 words.
        int keySize = 128 >> 5;
        int rounds = keySize + 6;

        int[] xk = new int[(rounds + 1) << 2];

        try {
            // Packs each group of four key bytes into one int with the lowest byte first.
            for (int i = 0, j = 0; j < 16; i++, j += 4) {
                xk[i] = (keyBytes[j] & 0xFF)
                        | ((keyBytes[j + 1] & 0xFF) << 8)
                        | ((keyBytes[j + 2] & 0xFF) << 16)
                        | ((keyBytes[j + 3]) << 24);
            }

            // Each new word is the word four places back XORed with the previous word. At every
            // fourth position the previous word is first rotated by 8, passed through subWord, and
            // XORed with rcon[i / 4 - 1]; for example, i = 8 uses rcon[1], which is 2.
            for (int i = keySize, offset = (rounds + 1) << 2; i < offset; i++) {
                int temp = xk[i - 1];

                if ((i % keySize == 0)) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / keySize) - 1];
                } else if (keySize > 6 && (i % keySize == 4)) {
                    temp = subWord(sbox, temp);
                }

                xk[i] = xk[i - keySize] ^ temp;
            }
        } catch (Exception e) {}

        int[] key = new int[]{
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000
        };

        // Slot 7 starts as null and is filled in by findCallerIndex straight after.
        cipherTables = new Object[]{sbox, table0, table1, table2, table3, xk, key, null};

        findCallerIndex();
    }

    /**
     * Walks the current stack from index 1 and hashes each frame's class name plus method name. It
     * stores the first index whose hash equals the constant in verifiers, and decrypt later reads
     * its caller's frame at that depth. If a frame's names cannot be read, slot 7 becomes 4; any
     * other failure sets it to 3.
     */
    private static final void findCallerIndex() {
        try {
            int[] verifiers = new int[] {
                -1511493225
            };

            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int index = 1, len = elements.length; index < len; index++) {
                StringBuilder buff = new StringBuilder();
                try {
                    buff.append(elements[index].getClassName()).append(elements[index].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (verifiers[0] == buff.toString().hashCode()) {
                        cipherTables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    // Decodes an obfuscated string constant; the key depends on the calling stack frame.
    static final String decrypt(String msg) {
        if (cipherTables == null) initTables();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The frame at the stored depth supplies the hash that seeds all four state words. Moving
        // a decrypt call into another method or class, or wrapping it in a helper, changes that
        // frame and therefore changes the output for the same input.
        StackTraceElement caller = elements[((Integer) cipherTables[7]).intValue()];
        int hash = (caller.getClassName() + caller.getMethodName()).hashCode();
        int xor0 = hash ^ ((int[])cipherTables[6])[0];
        int xor1 = hash ^ ((int[])cipherTables[6])[1];
        int xor2 = hash ^ ((int[])cipherTables[6])[2];
        int xor3 = hash ^ ((int[])cipherTables[6])[3];

        int[] xk = (int[])cipherTables[5];
        int[] t0 = (int[])cipherTables[1];
        int[] t1 = (int[])cipherTables[2];
        int[] t2 = (int[])cipherTables[3];
        int[] t3 = (int[])cipherTables[4];
        byte[] sbox = (byte[])cipherTables[0];

        char[] chars = msg.toCharArray();
        try {
            for (int index = 0, len = chars.length; index < len; index++) {
                // At the start of each block of 8 chars, the state is XORed with xk[0..3] and run
                // through 8 table rounds: two per pass, at i = 4, 12, 20 and 28. One more table
                // round uses xk[36..39], and a final sbox round uses xk[40..43]. The result
                // becomes the new state, so each block depends on the block before it.
                if ((index % 8 == 0)) {
                    int s0 = xor0 ^ xk[0];
                    int s1 = xor1 ^ xk[1];
                    int s2 = xor2 ^ xk[2];
                    int s3 = xor3 ^ xk[3];

                    int i;
                    for (i = 4; i < 36; i += 8) {
                        int u0 = t0[s0 & 0xFF] ^ t1[(s1 >> 8) & 0xFF] ^ t2[(s2 >> 16) & 0xFF] ^ t3[(s3 >>> 24)] ^ xk[i];
                        int u1 = t0[s1 & 0xFF] ^ t1[(s2 >> 8) & 0xFF] ^ t2[(s3 >> 16) & 0xFF] ^ t3[(s0 >>> 24)] ^ xk[i + 1];
                        int u2 = t0[s2 & 0xFF] ^ t1[(s3 >> 8) & 0xFF] ^ t2[(s0 >> 16) & 0xFF] ^ t3[(s1 >>> 24)] ^ xk[i + 2];
                        int u3 = t0[s3 & 0xFF] ^ t1[(s0 >> 8) & 0xFF] ^ t2[(s1 >> 16) & 0xFF] ^ t3[(s2 >>> 24)] ^ xk[i + 3];

                        s0 = t0[u0 & 0xFF] ^ t1[(u1 >> 8) & 0xFF] ^ t2[(u2 >> 16) & 0xFF] ^ t3[(u3 >>> 24)] ^ xk[i + 4];
                        s1 = t0[u1 & 0xFF] ^ t1[(u2 >> 8) & 0xFF] ^ t2[(u3 >> 16) & 0xFF] ^ t3[(u0 >>> 24)] ^ xk[i + 5];
                        s2 = t0[u2 & 0xFF] ^ t1[(u3 >> 8) & 0xFF] ^ t2[(u0 >> 16) & 0xFF] ^ t3[(u1 >>> 24)] ^ xk[i + 6];
                        s3 = t0[u3 & 0xFF] ^ t1[(u0 >> 8) & 0xFF] ^ t2[(u1 >> 16) & 0xFF] ^ t3[(u2 >>> 24)] ^ xk[i + 7];
                    }

                    int u0 = t0[s0 & 0xFF] ^ t1[(s1 >> 8) & 0xFF] ^ t2[(s2 >> 16) & 0xFF] ^ t3[(s3 >>> 24)] ^ xk[i];
                    int u1 = t0[s1 & 0xFF] ^ t1[(s2 >> 8) & 0xFF] ^ t2[(s3 >> 16) & 0xFF] ^ t3[(s0 >>> 24)] ^ xk[i + 1];
                    int u2 = t0[s2 & 0xFF] ^ t1[(s3 >> 8) & 0xFF] ^ t2[(s0 >> 16) & 0xFF] ^ t3[(s1 >>> 24)] ^ xk[i + 2];
                    int u3 = t0[s3 & 0xFF] ^ t1[(s0 >> 8) & 0xFF] ^ t2[(s1 >> 16) & 0xFF] ^ t3[(s2 >>> 24)] ^ xk[i + 3];

                    xor0 = (sbox[u0 & 0xFF] & 0xFF) ^ ((sbox[(u1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(u3 >>> 24)] << 24) ^ xk[i + 4];
                    xor1 = (sbox[u1 & 0xFF] & 0xFF) ^ ((sbox[(u2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(u0 >>> 24)] << 24) ^ xk[i + 5];
                    xor2 = (sbox[u2 & 0xFF] & 0xFF) ^ ((sbox[(u3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(u1 >>> 24)] << 24) ^ xk[i + 6];
                    xor3 = (sbox[u3 & 0xFF] & 0xFF) ^ ((sbox[(u0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(u2 >>> 24)] << 24) ^ xk[i + 7];
                }

                // Each char is XORed with 16 bits of the state, the high half at even positions
                // and the low half at odd ones. The compound assignment keeps only the low 16
                // bits. For index 9, 9 % 8 is 1, so it takes the low half of xor0 from the block
                // that began at index 8.
                switch (index % 8) {
                    case 0:
                        chars[index] ^= xor0 >> 16;
                        break;
                    case 1:
                        chars[index] ^= xor0;
                        break;
                    case 2:
                        chars[index] ^= xor1 >> 16;
                        break;
                    case 3:
                        chars[index] ^= xor1;
                        break;
                    case 4:
                        chars[index] ^= xor2 >> 16;
                        break;
                    case 5:
                        chars[index] ^= xor2;
                        break;
                    case 6:
                        chars[index] ^= xor3 >> 16;
                        break;
                    case 7:
                        chars[index] ^= xor3;
                        break;
                }
            }
        } catch (Exception e) {}
        // The output always has the same length as msg, one char out for each char in.
        return (new String(chars));
    }
}
