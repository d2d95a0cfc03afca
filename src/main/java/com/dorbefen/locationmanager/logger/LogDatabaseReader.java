/*
 * Turns the log database into one text dump and can also empty it. getLog opens the file read-only
 * and first gathers every exception trace line into a map keyed by event id. It then walks the
 * event rows ordered on the timestamp column and has formatRow render each one, adding the event's
 * trace when the map holds one. clear opens the same file read-write and deletes the rows of the
 * event, exception and property tables. Both methods open their own connection through
 * openDatabase and close it before returning.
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

public class LogDatabaseReader {
    private static final String fixedText = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String extraText = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * Projection for the event query; formatRow looks each value up by column name, so the order
     * here does not change the output.
     */
    private static final String[] columns = {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
    };
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")), Locale.ENGLISH);

    static {
        // Timestamps are rendered in the device's default time zone, fixed when the class is
        // loaded.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String getLog() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""))));
            // Callers get null, not an empty string, when the database could not be opened.
            return null;
        }

        synchronized (db) {

            StringBuffer sb = null;
            Cursor cursor = null;
            try {
                sb = new StringBuffer();

                // No projection is given, so all columns come back; the loop below reads column 0
                // as the event id, relying on that being the first column of the exception table.
                cursor = db.query(
                        false, nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")),
                        null);

                Map<Long, String> exceptionMap = new HashMap<>();

                // Zero marks that no event has been seen yet, so the first row never triggers a
                // flush.
                long id = 0;
                long lastId = 0;
                while (cursor.moveToNext()) {
                    id = cursor.getInt(0);
                    // Rows of one event are adjacent because the query orders on the event id.
                    // Example: ids 5, 5, 7 store both lines of event 5 when the 7 arrives, and
                    // event 7 is stored after the loop.
                    if ((lastId != 0) && (id != lastId)) {
                        // save buffer: record change means we collected the entire
                        // trace for an event.

                        exceptionMap.put(lastId, sb.toString());
                        sb.setLength(0);
                    }
                    sb.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE)))
                            + TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
                    lastId = id;
                }

                if (lastId != 0) {
                    exceptionMap.put(lastId, sb.toString());
                }
                // The same buffer collects the output next, so the last trace must not stay in it.
                sb.setLength(0);
                cursor.close();

                cursor = db.query(
                        false, nameResolver.getTableName(TableName.LOGGING_EVENT),
                        columns,
                        null, null, null, null,
                        ColumnName.TIMESTMP + TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")),
                        null
                );

                while (cursor.moveToNext()) {
                    sb.append(formatRow(cursor, exceptionMap));
                }
                cursor.close();
            } finally {
                // Runs even when a query throws, so the cursor and the connection are closed in
                // every case.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
            return sb.toString();
        }
    }

    public static boolean clear() {
        SQLiteDatabase wdb = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        int deletedRows = 0;
        if (!wdb.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""))));
            return false;
        }

        synchronized (wdb) {
            deletedRows += wdb.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);

            // delete returns the number of removed rows; the exception and property tables are
            // emptied only in this non-negative branch, and the same test decides the return
            // value.
            if (deletedRows >= 0) {
                wdb.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                wdb.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""))));
            } else {
                TSLog.logger.error(TSLog.error(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""))));
            }
        }
        wdb.close();
        return (deletedRows >= 0);
    }

    @SuppressWarnings("StringBufferMayBeStringBuilder")
    private static String formatRow(Cursor cursor, Map<Long, String> exceptionMap) {
        // Builds one output line: formatted timestamp, level, the last piece of the split caller
        // class name, caller method and message, followed by the stored trace when one exists for
        // this event id.
        StringBuffer sb = new StringBuffer(1024);

        try {
            long eventId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            sb.append(dateFormat.format(
                    new Long(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)))))
            ).append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));

            sb.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING))))
                    .append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
            sb.append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));

            String[] callerClassSegments = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
            if(callerClassSegments.length > 0) {
                sb.append(callerClassSegments[callerClassSegments.length-1]);
            }
            sb.append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
            sb.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            sb.append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
            sb.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            if (exceptionMap.containsKey(eventId)) {
                sb.append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
                sb.append(exceptionMap.get(eventId));
            }
        } catch (IllegalStateException e) {
            // A failed column read is reported inside the output itself, so one bad row does not
            // abort the whole dump.
            e.printStackTrace();
            sb.append(TSLog.error(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")) + e.getMessage()));
        }
        sb.append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
        return sb.toString();
    }

    private static SQLiteDatabase openDatabase(int mode) {
        // The path comes from TSLog.getDatabaseFile, so reading and clearing work on the same
        // file.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, mode);
    }
}
