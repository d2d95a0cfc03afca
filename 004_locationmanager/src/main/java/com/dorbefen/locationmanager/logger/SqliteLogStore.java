/*
 * Reads and clears the Android SQLite database that logback's database appender writes to, turning
 * stored log events into readable text. dumpLog opens the database read-only and first loads every
 * exception trace line into a map keyed by event id. It then walks the event table in id order,
 * and formatRow turns each row into one line with that event's trace appended. clearLog opens the
 * database read-write and deletes from the event table, then from the exception and property
 * tables. Both lock on the handle they opened and close it before returning, and all literal text
 * comes from StringDecoder.off at run time.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SqliteLogStore {

    private static final String SEPARATOR = StringDecoder.off(StringEncoder.on(""));
    private static final String END_MARKER = StringDecoder.off(StringEncoder.on(""));

    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * The static block below sets this shared formatter to the device's default time zone, so
     * dumped timestamps are in local time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.off(StringEncoder.on("")), Locale.ENGLISH);

    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * formatRow finds each of these columns by its resolved name, not by position, so reordering
     * this array does not change the output.
     */
    private static final String[] eventColumns = {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()};

    /**
     * Returns the whole log as one string, or null when the database handle is not open after
     * openDatabase.
     */
    public static String dumpLog() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.off(StringEncoder.on(""))));
            return null;
        }
        StringBuffer buf = new StringBuffer();
        Cursor c = null;
        synchronized (db) {
            try {
                // Ordering by event id keeps all trace lines of one event next to each other,
                // which the grouping loop relies on.
                c = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null, null, null, null, ColumnName.EVENT_ID + StringDecoder.off(StringEncoder.on("")), null);
                // Read all exception trace lines, grouped by event id
                Map<Long, String> exceptions = new HashMap<>();
                long lastEventId = 0;
                while (c.moveToNext()) {
                    long eventId = c.getInt(0);
                    // A change of id means the buffer holds every line of the previous event. For
                    // ids 5, 5, 7, the third row stores event 5 with two lines and starts a new
                    // group for 7.
                    if (lastEventId != 0 && eventId != lastEventId) {
                        exceptions.put(lastEventId, buf.toString());
                        buf.setLength(0);
                    }
                    buf.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + StringDecoder.off(StringEncoder.on("")));
                    lastEventId = eventId;
                }
                // Stores the last group, which the loop never flushes; lastEventId still 0 means
                // no trace rows were read.
                if (lastEventId != 0) {
                    exceptions.put(lastEventId, buf.toString());
                }
                // The same buffer is reused for the output text, so leftover trace text must be
                // cleared first.
                buf.setLength(0);
                c.close();
                c = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT), eventColumns, null, null, null, null, ColumnName.EVENT_ID + StringDecoder.off(StringEncoder.on("")), null);

                while (c.moveToNext()) {
                    String row = formatRow(c, exceptions);
                    buf.append(row);
                }
                c.close();
            } finally {
                // Closes the cursor and the database even when a query throws, so neither handle
                // leaks.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                db.close();
            }
        }
        return buf.toString();
    }

    /**
     * Returns true when deleting from the event table reports a non-negative row count; the other
     * two tables are cleared only in that case.
     */
    public static boolean clearLog() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.off(StringEncoder.on(""))));
            return false;
        }
        int result = -1;
        synchronized (db) {
            result = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (result >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(StringDecoder.off(StringEncoder.on(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.off(StringEncoder.on(""))));
            }
        }
        db.close();
        return (result >= 0);
    }

    /**
     * Builds one output line from the cursor's current row: the formatted timestamp, the level,
     * the last piece of the caller class name, the method, and the message. The event's exception
     * text is added when the map holds its id, and every line ends with the same decoded
     * terminator.
     */
    private static String formatRow(Cursor c, Map<Long, String> exceptions) {
        StringBuffer buf = new StringBuffer(1024);
        try {
            long eventId = c.getInt(c.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));

            // Date
            buf.append(dateFormat.format(c.getLong(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP))))).append(StringDecoder.off(StringEncoder.on("")));
            // Level
            buf.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringDecoder.off(StringEncoder.on("")));
            buf.append(StringDecoder.off(StringEncoder.on("")));
            // Class
            String[] className = c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(StringDecoder.off(StringEncoder.on("")));
            // Only the element after the final split match is kept; when no match exists, the
            // whole name is the single element.
            if (className.length > 0) {
                buf.append(className[className.length - 1]);
            }
            buf.append(StringDecoder.off(StringEncoder.on("")));
            // Method
            buf.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            buf.append(StringDecoder.off(StringEncoder.on("")));
            // Message
            buf.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            // Exception
            if (exceptions.containsKey(eventId)) {
                buf.append(StringDecoder.off(StringEncoder.on("")));
                buf.append(exceptions.get(eventId));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            buf.append(TSLog.error(StringDecoder.off(StringEncoder.on("")) + e.getMessage()));
        }
        buf.append(StringDecoder.off(StringEncoder.on("")));
        return buf.toString();
    }

    /**
     * The file path comes from TSLog, and the flags choose read-only access for dumping or
     * read-write access for clearing.
     */
    private static SQLiteDatabase openDatabase(int flags) {
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, flags);
    }
}
