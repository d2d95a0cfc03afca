/*
 * Reads and empties the SQLite log store written in logback's database layout, taking table and
 * column names from logback's default name resolver. dumpLogs opens the file read-only and first
 * groups every exception trace line by event id into a map. It then walks the events in timestamp
 * order and passes each row, with that map, to formatEvent, which builds one text line per event.
 * clearLogs opens the file read-write, deletes the event rows and then the exception and property
 * rows. Both methods open the file through openDatabase and close it before returning, and every
 * literal text they use is produced at run time by StringDecoder.decode.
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

public class LogDatabase
{
    /**
     * Maps logback's TableName and ColumnName enums to the names used in the schema; both queries
     * and every column lookup in formatEvent go through it.
     */
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * Shared by every formatEvent call to render the stored timestamps; the pattern comes from a
     * decoded constant and the zone is set in the static block.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")), Locale.ENGLISH);

    private static final String textOne = TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""));
    private static final String textTwo = TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""));

    /**
     * Projection for the second query in dumpLogs; formatEvent finds each value by column name,
     * not by position, so the order here does not matter.
     */
    private static final String[] eventColumns = {
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        // Timestamps follow the device's default time zone as it is when the class loads; later
        // zone changes are not picked up.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns the contents of the log database as formatted lines.
     *
     * @return the formatted log, or null if the database could not be opened
     */
    public static String dumpLogs()
    {
        // Read-only is enough because the dump only queries; the handle is closed in the finally
        // block on every path past the open check.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""))));
            return null;
        }

        StringBuffer result     = new StringBuffer();
        Cursor cursor           = null;

        synchronized (db) {
            try {
                // Cache all exceptions individually.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")), null
                );
                // Maps event id to its full trace text. The query orders rows by event id, so all
                // lines of one event are adjacent, and the shared result buffer collects them
                // until the id changes.
                Map<Long,String> eventExceptions = new HashMap<>();
                // Zero marks that no row has been read yet, so the first row does not store an
                // empty trace.
                long previousEventId = 0;
                while (cursor.moveToNext()) {
                    long eventId = cursor.getInt(0);
                    // Example: ids 5, 5, 7 store the two lines of event 5 when 7 arrives, and
                    // event 7's line is stored after the loop.
                    if ((previousEventId != 0) && (eventId != previousEventId)) {
                        eventExceptions.put(previousEventId, result.toString());
                        result.setLength(0);
                    }
                    String traceLine = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE)));
                    result.append(traceLine + TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
                    previousEventId = eventId;
                }
                // Add last exception.
                if (previousEventId != 0) {
                    eventExceptions.put(previousEventId, result.toString());
                }
                // The same buffer later holds the output, so it is emptied once the last trace is
                // stored.
                result.setLength(0);
                cursor.close();

                // Second pass reads the events ordered by timestamp and appends one formatted line
                // per row.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT),
                        eventColumns,
                        null, null, null, null,
                        ColumnName.TIMESTMP + TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")), null);
                while (cursor.moveToNext()) {
                    result.append(formatEvent(cursor, eventExceptions));
                }
                cursor.close();
            } finally {
                // Also runs when a query throws, so the cursor and database are closed on every
                // path; cursors already closed above are skipped.
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
                db.close();
            }
        }
        // Gives an empty string when there are no events.
        return result.toString();
    }

    /**
     * Returns false when the database can't be opened; otherwise returns whether the event delete
     * gave a non-negative row count.
     */
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""))));
            return false;
        }
        int count = 0;
        synchronized(db) {
            count = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            // The exception and property tables are emptied only after the event delete; a count
            // of 0 on an empty table still counts as success.
            if (count >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode(""))));
            }
        }
        // Closed after the lock is released, once all deletes have finished.
        db.close();

        return (count >= 0);
    }

    /**
     * Composes a single line for a logging event, followed by its cached exception trace if there is one.
     *
     * @param cursor cursor positioned on a logging event row
     * @param exceptionIdx exception traces keyed by event id
     * @return the formatted event
     */
    private static String formatEvent(Cursor cursor, Map<Long,String> exceptionIdx)
    {
        // Initial capacity only; the buffer grows for longer messages.
        StringBuffer event = new StringBuffer(1024);
        try {
            // Read as int but held as long so that containsKey boxes it to Long and matches the
            // keys stored by dumpLogs; an int would box to Integer and never match.
            long eventId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            event.append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP))))).append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            event.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            event.append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            // Only the last segment of the caller class name is kept.
            String[] parts = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            // split returns an empty array when the name consists only of separators, so this
            // guard keeps the index parts.length-1 in range.
            if (parts.length > 0) {
                event.append(parts[parts.length-1]);
            }
            event.append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            event.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            event.append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
            event.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            // Only events that had exception rows get their trace appended.
            if (exceptionIdx.containsKey(eventId)) {
                event.append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
                event.append(exceptionIdx.get(eventId));
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            event.append(TSLog.error(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")) + ex.getMessage()));
        }
        // Every event ends with this decoded terminator, whether or not formatting failed.
        event.append(TSLog$TSLog$TextDecoder.decode(StringDecoder.decode("")));
        return event.toString();
    }

    /**
     * Opens the file at TSLog's database path with no cursor factory and the given open flags.
     */
    private static SQLiteDatabase openDatabase(int flags) {
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, flags);
    }
}
