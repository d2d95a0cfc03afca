/*
 * Keeps geofences in one SQLite table through a single process-wide instance, turning JSON objects
 * into rows and rows back into TSGeofence objects. Both create methods clear a shared error list
 * and then pass each object through insert, which checks the required fields and that at least one
 * transition flag is true before writing with replace-on-conflict. getErrors returns a copy of
 * that list. allWithinRadius loads every row, measures its distance from the given point in memory
 * and returns the nearest ones in order of distance.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The geofence store: one row per geofence, keyed by its identifier (adding a geofence of the same
 * identifier replaces it). Geofences are given as JSON objects with identifier, latitude, longitude,
 * radius, at least one of notifyOnEntry, notifyOnExit and notifyOnDwell set true, and optionally loiteringDelay.
 */
public class GeofenceDAO {
    static final String DATABASE_NAME = "geofences.db";
    static final String TABLE = "geofences";
    /**
     * insert refuses an object when any of these is missing or JSON null.
     */
    private static final String[] REQUIRED = {"identifier", "latitude", "longitude", "radius"};
    /**
     * The order must match the cursor indices read in allWithinRadius, from 0 for identifier to 7
     * for loitering_delay.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius",
            "notify_on_entry", "notify_on_exit", "notify_on_dwell", "loitering_delay"};

    private static GeofenceDAO instance;

    private final SQLiteOpenHelper helper;
    /**
     * Shared by both create overloads and cleared at the start of each, so it reflects only the
     * most recent create call.
     */
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived instance does not hold the
            // shorter-lived context passed in.
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising the version leaves the existing
        // table unchanged.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // identifier is the primary key, which lets CONFLICT_REPLACE in insert overwrite a
                // stored geofence that has the same identifier.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "identifier TEXT PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, "
                        + "radius REAL NOT NULL, notify_on_entry INTEGER NOT NULL, notify_on_exit INTEGER NOT NULL, "
                        + "notify_on_dwell INTEGER NOT NULL, loitering_delay INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /** Stores the geofence; false (see getErrors) when it lacks a field or has one of the wrong kind. */
    public synchronized boolean create(JSONObject geofence) {
        errors.clear();
        return insert(helper.getWritableDatabase(), geofence);
    }

    /** Stores each geofence that can be stored; returns how many were (see getErrors for the others). */
    public synchronized int create(JSONArray geofences) {
        errors.clear();
        SQLiteDatabase db = helper.getWritableDatabase();
        int inserted = 0;
        // All inserts share one transaction that is marked successful after the loop, so valid
        // rows are committed even when others are refused; an exception thrown mid-loop skips
        // setTransactionSuccessful, and endTransaction then rolls back every row.
        db.beginTransaction();
        try {
            for (int i = 0; i < geofences.length(); i++) {
                // optJSONObject returns null for an element that is not an object, which is
                // recorded as an error and skipped.
                JSONObject geofence = geofences.optJSONObject(i);
                if (geofence == null) {
                    errors.add("Not a geofence: " + geofences.opt(i));
                } else if (insert(db, geofence)) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    private boolean insert(SQLiteDatabase db, JSONObject geofence) {
        for (String field : REQUIRED) {
            if (geofence.isNull(field)) {
                errors.add("Geofence without " + field + ": " + geofence);
                return false;
            }
        }
        // optBoolean yields false for absent keys, so an object with none of the three flags is
        // refused here.
        if (!geofence.optBoolean("notifyOnEntry") && !geofence.optBoolean("notifyOnExit") && !geofence.optBoolean("notifyOnDwell")) {
            errors.add("Geofence without a transition to notify on (notifyOnEntry, notifyOnExit, notifyOnDwell): " + geofence);
            return false;
        }
        ContentValues values = new ContentValues();
        // getDouble throws JSONException when a value cannot be read as a number, for example a
        // latitude of "north", and the object is then refused with that message.
        try {
            values.put("identifier", geofence.getString("identifier"));
            values.put("latitude", geofence.getDouble("latitude"));
            values.put("longitude", geofence.getDouble("longitude"));
            values.put("radius", geofence.getDouble("radius"));
            values.put("notify_on_entry", geofence.optBoolean("notifyOnEntry"));
            values.put("notify_on_exit", geofence.optBoolean("notifyOnExit"));
            values.put("notify_on_dwell", geofence.optBoolean("notifyOnDwell"));
            // loiteringDelay falls back to 0 when it is absent or not numeric.
            values.put("loitering_delay", geofence.optInt("loiteringDelay"));
        } catch (JSONException e) {
            errors.add(e.getMessage() + ": " + geofence);
            return false;
        }
        // Returns false only when SQLite reports failure with -1; replacing a row that has a
        // duplicate identifier counts as success.
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public synchronized boolean destroy(String identifier) {
        // The identifier is bound as a parameter rather than placed in the SQL text; true only
        // when a row was removed.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public synchronized void destroyAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /** Why the last create refused geofences. */
    public synchronized Iterable<String> getErrors() {
        // Returns a copy, so a caller iterating the result is not affected when the next create
        // clears the list.
        return new ArrayList<>(errors);
    }

    /** The geofences whose centre lies within radius metres of the point, nearest first, at most limit of them. */
    public List<TSGeofence> allWithinRadius(long radius, double latitude, double longitude, int limit) {
        final Map<TSGeofence, Float> distances = new HashMap<>();
        float[] distance = new float[1];
        // Every row is loaded and filtered in memory; the query has no WHERE clause to narrow the
        // scan.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (c.moveToNext()) {
                TSGeofence geofence = new TSGeofence(c.getString(0), c.getDouble(1), c.getDouble(2), c.getFloat(3),
                        c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6) != 0, c.getInt(7));
                // distanceBetween writes metres into distance[0], and the same array is reused for
                // each row.
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                // A geofence exactly radius metres away is included, so radius 100 keeps one that
                // is 100.0 m off.
                if (distance[0] <= radius) {
                    distances.put(geofence, distance[0]);
                }
            }
        }
        List<TSGeofence> nearby = new ArrayList<>(distances.keySet());
        Collections.sort(nearby, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // A limit above the count returns every match and 0 returns an empty list, while a
        // negative limit makes subList throw; the copy detaches the result from nearby.
        return new ArrayList<>(nearby.subList(0, Math.min(limit, nearby.size())));
    }
}
