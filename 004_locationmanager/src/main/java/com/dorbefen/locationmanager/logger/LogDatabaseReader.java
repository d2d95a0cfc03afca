/*
 * Reads the log events that logback's database appender keeps in SQLite, turns them into one text
 * report, and can also empty those tables. readLogs makes two passes while locked on one opened
 * connection. First it gathers every exception trace line into a map keyed by event ID. Then it
 * walks the event rows in timestamp order and hands each row, with that map, to formatEvent. Both
 * public methods open their own connection through openDatabase and close it before returning, and
 * every literal fragment they use in queries, report text and log calls comes from
 * Decryptor.decrypt at run time.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LogDatabaseReader {
    private static final String separator = Decryptor.decrypt(StringCipher.initialize(""));
    private static final String lineSeparator = Decryptor.decrypt(StringCipher.initialize(""));

    /**
     * Projection for the event query; formatEvent looks each column up by name, so their order
     * here does not matter, but every column it reads must appear in this list.
     */
    private static final String[] eventColumns = new String[]{
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };

    /**
     * Maps logback's table and column enums to the names used in the SQL calls below; one instance
     * is shared by all methods.
     */
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * Formats the millisecond timestamps in formatEvent; the pattern is decoded once at class
     * load, and the fixed English locale keeps any locale-dependent text in it the same on every
     * device.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Decryptor.decrypt(StringCipher.initialize("")), Locale.ENGLISH);
    static {
        // The zone is read once at class load, so a later change of the device zone is not
        // reflected until the class is loaded again.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns null when the connection is not open, otherwise the concatenated entries, which is
     * an empty string when the event table has no rows.
     */
    public static String readLogs() {
        // Open database in READ_ONLY mode
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(Decryptor.decrypt(StringCipher.initialize(""))));
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Cursor cursor = null;
        synchronized (db) {
            try {
                // Read all log-event exceptions into a buffered map.  The map's key is the event ID, referring back to log-event table.
                cursor = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null, null, null, null, ColumnName.EVENT_ID.toString() + Decryptor.decrypt(StringCipher.initialize("")), null);
                // Zero stands for "no row read yet", both for the boundary test and for the final
                // flush.
                long eventId = 0;
                long previousEventId = 0;
                Map<Long, String> exceptions = new HashMap<>();

                while (cursor.moveToNext()) {
                    eventId = (long)cursor.getInt(0);
                    // Example: for trace rows with IDs 5, 5, 7, the buffer holding both lines of
                    // event 5 is stored under key 5 and cleared when the first 7 arrives, and 7's
                    // line starts a new buffer.
                    if (previousEventId != 0 && eventId != previousEventId) {
                        exceptions.put(previousEventId, sb.toString());
                        sb.setLength(0);
                    }
                    String message = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE)));
                    sb.append(message + Decryptor.decrypt(StringCipher.initialize("")));
                    previousEventId = eventId;
                }
                // The loop stores a group only when a later ID follows it, so the last group is
                // saved here; with no rows eventId stays 0 and the map stays empty.
                if (eventId != 0) {
                    exceptions.put(eventId, sb.toString());
                }
                // The same buffer is reused for the report, so it must be emptied before the
                // second pass.
                sb.setLength(0);
                cursor.close();

                // Read all log-event entries from DB and format each one with its exception trace
                cursor = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT), eventColumns, null, null, null, null, ColumnName.TIMESTMP.toString() + Decryptor.decrypt(StringCipher.initialize("")), null);

                // Each event row is formatted together with its trace, if it has one, and appended
                // in timestamp order.
                while (cursor.moveToNext()) {
                    sb.append(formatEvent(cursor, exceptions));
                }
                cursor.close();
            } finally {
                // Closes the cursor if an exception left it open; the connection is closed on
                // every path.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
        }
        return sb.toString();
    }

    /**
     * Returns true when the delete on the event table reports zero or more rows; the exception and
     * property tables are emptied only after that delete succeeds.
     */
    public static boolean clearLogs() {
        int rows = -1;
        // Open database in READ_WRITE mode
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(Decryptor.decrypt(StringCipher.initialize(""))));
            return false;
        }
        synchronized (db) {
            // A null where clause deletes every row, and the result is the count removed, so an
            // already empty table still yields 0 and counts as success.
            if ((rows = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null)) >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(Decryptor.decrypt(StringCipher.initialize(""))));
            } else {
                TSLog.logger.error(TSLog.error(Decryptor.decrypt(StringCipher.initialize(""))));
            }
        }
        db.close();
        return (rows >= 0);
    }
    /**
     * Builds one entry from the cursor's current row: the timestamp, the level, the last piece of
     * the caller class, the method and the message, then the trace when the map has one, then a
     * closing fragment.
     */
    private static String formatEvent(Cursor cursor, Map<Long, String> exceptions) {
        StringBuffer sb = new StringBuffer(1024);
        try {
            long eventId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            sb
                .append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)))))
                .append(Decryptor.decrypt(StringCipher.initialize("")));
            sb
                .append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING))))
                .append(Decryptor.decrypt(StringCipher.initialize("")))
                .append(Decryptor.decrypt(StringCipher.initialize("")));

            // String.split drops trailing empty strings, so a value made only of delimiters gives
            // an empty array; the length check then leaves the class part out instead of throwing.
            String[] parts = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(Decryptor.decrypt(StringCipher.initialize("")));
            if (parts.length > 0) {
                sb.append(parts[parts.length-1]);
            }
            sb
                .append(Decryptor.decrypt(StringCipher.initialize("")))
                .append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))))
                .append(Decryptor.decrypt(StringCipher.initialize("")))
                .append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            // Events that had no trace rows have no key in the map, so nothing extra is added for
            // them.
            if (exceptions.containsKey(eventId)) {
                sb.append(Decryptor.decrypt(StringCipher.initialize("")));
                sb.append(exceptions.get(eventId));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            sb.append(TSLog.error(Decryptor.decrypt(StringCipher.initialize("")) + e.getMessage()));
        }
        sb.append(Decryptor.decrypt(StringCipher.initialize("")));
        return sb.toString();
    }

    /**
     * Opens the file that TSLog supplies with the given mode flags; each caller must close the
     * returned connection.
     */
    private static SQLiteDatabase openDatabase(int flags) {
        File file = TSLog.getDatabaseFile();
        return SQLiteDatabase.openDatabase(file.getPath(), null, flags);
    }
}
