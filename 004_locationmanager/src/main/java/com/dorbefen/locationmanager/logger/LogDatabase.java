/*
 * Turns the SQLite file that Logback's database appender writes into one text export, and can
 * empty its tables. exportLog first reads the LOGGING_EVENT_EXCEPTION rows and groups their trace
 * lines by event id, then reads LOGGING_EVENT in event-id order and hands each row to formatRow,
 * which appends that event's grouped trace if one exists. Every public call opens its own
 * connection through openDatabase and closes it before returning. Table and column names come from
 * Logback's DefaultDBNameResolver.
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

/**
 * Reads and clears the log tables of Logback's database.
 */
public class LogDatabase {
    private static final String logTag = StringCipher.start(Strings$TSLog.encoded(""));
    private static final String logPrefix = StringCipher.start(Strings$TSLog.encoded(""));

    /**
     * Turns Logback's TableName and ColumnName values into the table and column names used in the
     * queries below.
     */
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * Static and shared by every formatRow call. The block below sets it to the device's default
     * time zone as of class load.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringCipher.start(Strings$TSLog.encoded("")), Locale.ENGLISH);
    /**
     * Column projection for the LOGGING_EVENT query, taken straight from the enum names rather
     * than through nameResolver.
     */
    private static final String[] columnNames = new String[] {
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Return the entire log contents from the LOGGING_EVENT table of database.
     */
    public static String exportLog() {
        // Opened read-only because the export only queries. A closed handle makes the method log
        // an error and return null instead of text.
        SQLiteDatabase database = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!database.isOpen()) {
            TSLog.logger.error(TSLog.error(StringCipher.start(Strings$TSLog.encoded(""))));
            return null;
        }

        StringBuffer sb = new StringBuffer();
        Cursor cursor = null;

        synchronized(database) {
            try {
                // 1st, query LOGGING_EVENT_EXCEPTION table for trace info.
                cursor = database.query(false,
                    nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                    null, null, null, null, null,
                    ColumnName.EVENT_ID + StringCipher.start(Strings$TSLog.encoded("")),
                    null
                );
                // Sequence trace-lines together by EVENT_ID number.
                Map<Long, String> stackTrace = new HashMap<>();
                // Zero means no event has been read yet, so the first row never flushes an empty
                // buffer.
                long lastEventId = 0L;
                while (cursor.moveToNext()) {
                    // Column 0 is read as the event id. It is narrowed through getInt, the same
                    // way formatRow reads its id, so the map keys match on lookup.
                    long eventId = cursor.getInt(0);
                    // When the id changes, the finished trace is stored under the previous id. For
                    // ids 5, 5, 7, both lines of 5 are stored when 7 arrives, and 7 is stored
                    // after the loop.
                    if ((lastEventId != 0) && (eventId != lastEventId)) {
                        stackTrace.put(lastEventId, sb.toString());
                        sb.setLength(0);
                    }
                    sb.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + StringCipher.start(Strings$TSLog.encoded("")));
                    lastEventId = eventId;
                }
                if (lastEventId != 0) {
                    stackTrace.put(lastEventId, sb.toString());
                }
                // The buffer is emptied here so the same StringBuffer can collect the formatted
                // rows of the second query.
                sb.setLength(0);
                cursor.close();

                // 2nd: Query LOGGING_EVENT table and merge with trace info retrieved above
                cursor = database.query(false,
                    nameResolver.getTableName(TableName.LOGGING_EVENT),
                    columnNames,
                    null, null, null, null,
                    ColumnName.EVENT_ID + StringCipher.start(Strings$TSLog.encoded("")),
                    null
                );

                while (cursor.moveToNext()) {
                    sb.append(formatRow(cursor, stackTrace));
                }
                cursor.close();
            } finally {
                // Runs if a query throws and leaves a cursor open. The database is closed on every
                // path out of the try.
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
                database.close();
            }
        }
        return sb.toString();
    }

    /**
     * Truncate the LOGGING_EVENT_EXCEPTION, LOGGING_EVENT_PROPERTY and LOGGING_EVENT tables.
     */
    public static boolean clearLog() {
        SQLiteDatabase database = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!database.isOpen()) {
            TSLog.logger.error(TSLog.error(StringCipher.start(Strings$TSLog.encoded(""))));
            return false;
        }
        // The starting value -1 makes the method return false if the first delete never assigns a
        // count.
        int result = -1;
        // Synchronize on the database while deleting.
        synchronized (database) {
            // LOGGING_EVENT is deleted first. The other two tables are only deleted when this
            // returns a count of zero or more.
            result = database.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (result >= 0) {
                database.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                database.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(StringCipher.start(Strings$TSLog.encoded(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.start(Strings$TSLog.encoded(""))));
            }
        }
        // Closed after the lock is released. The result reflects only the first delete.
        database.close();
        return (result >= 0);
    }

    /**
     * Builds one output line from a cursor row: timestamp, level, last segment of the caller
     * class, caller method, message, then the grouped trace when the map holds the event's id.
     */
    private static String formatRow(Cursor row, Map<Long, String> stackTrace) {
        StringBuffer sb = new StringBuffer(1024);
        try {
            long eventId = row.getInt(row.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            sb.append(dateFormat.format(row.getLong(row.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP))))).append(StringCipher.start(Strings$TSLog.encoded("")));
            sb.append(row.getString(row.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringCipher.start(Strings$TSLog.encoded("")));
            sb.append(StringCipher.start(Strings$TSLog.encoded("")));
            // String.split can return an empty array, for example when the name consists only of
            // separator matches. The length check stops the last-segment index from going out of
            // bounds.
            String[] className = row.getString(row.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(StringCipher.start(Strings$TSLog.encoded("")));
            if (className.length > 0) {
                sb.append(className[className.length - 1]);
            }
            sb.append(StringCipher.start(Strings$TSLog.encoded("")));
            sb.append(row.getString(row.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            sb.append(StringCipher.start(Strings$TSLog.encoded("")));
            sb.append(row.getString(row.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            if (stackTrace.containsKey(eventId)) {
                sb.append(StringCipher.start(Strings$TSLog.encoded("")));
                sb.append(stackTrace.get(eventId));
            }
        } catch(IllegalStateException e) {
            e.printStackTrace();
            sb.append(TSLog.error(StringCipher.start(Strings$TSLog.encoded("")) + e.getMessage()));
        }
        // Every row, including a failed one, ends with the same suffix.
        sb.append(StringCipher.start(Strings$TSLog.encoded("")));
        return sb.toString();
    }

    private static SQLiteDatabase openDatabase(int flags) {
        // Opens the file named by TSLog.getDatabaseFile() with no cursor factory, passing the
        // caller's access flags through.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, flags);
    }
}
